package kd.fi.bcm.formplugin.disclosure.template;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * 附注 报告模板
 */
public class DiscTemplateUtil {

    /**
     * Static helpers only; no instances.
     */
    private DiscTemplateUtil() {
    }

    /**
     * Saves a copy of the template under a new id, number and name; the copy starts disabled and is created and
     * modified by the current user now.
     */
    public static void copyTempalte(DynamicObject templateDy, String newNumber, String newName) {
        DynamicObject newTemplate = (DynamicObject) new CloneUtils(true, true).clone(templateDy);
        long userId = RequestContext.get().getCurrUserId();
        // One Date for both stamps, so createtime and modifytime of the copy are equal.
        Date now = new Date();
        // A fresh global id, so the copy does not carry the source template's id.
        newTemplate.set("id", GlobalIdUtil.genGlobalLongId());
        newTemplate.set("number", newNumber);
        newTemplate.set("name", newName);
        newTemplate.set("status", "0");
        newTemplate.set("creator", userId);
        newTemplate.set("createtime", now);
        newTemplate.set("modifier", userId);
        newTemplate.set("modifytime", now);
        SaveServiceHelper.save(new DynamicObject[]{newTemplate});
    }
}
