/*
 * Saves one bcm_errorlog row per call, stamped with the current user and time; the shorter form
 * stores no error message.
 */
package kd.fi.bcm.business.log;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Error log of a model (bcm_errorlog): the business step, what it worked on and the error.
 */
public class ErrorLogServiceHelper {

    private ErrorLogServiceHelper() {
    }

    public static void saveErrorLog(long modelId, String bizType, String content) {
        // The long model id is boxed for the four-argument form, with the error left null.
        saveErrorLog(modelId, bizType, content, null);
    }

    public static void saveErrorLog(Long modelId, String bizType, String content, String error) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_errorlog");
        log.set("model", modelId);
        log.set("biztype", bizType);
        log.set("content", content);
        log.set("errormsg", error);
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", TimeServiceHelper.now());
        // Each call saves its own single row at once.
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
