package kd.fi.bcm.formplugin.dimension.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.DMModelContext;

/**
 * Models of a page's application and the disclosure models the current user may work on.
 */
public class ModelUtil {

    public static ApplicationTypeEnum queryApp(IFormView view) {
        return ApplicationTypeEnum.getApplication(view.getFormShowParameter().getAppId());
    }

    /**
     * The disclosure models of the application the current user is granted (manages); all of them
     * when every model of the application is granted.
     */
    public static HasPermDimObjResult getHasPermModel(ApplicationTypeEnum app) {
        // A null app passes null on. appFilter then selects apptype "1" and "3".
        String appNumber = app == null ? null : app.getAppnum();
        Set<Long> granted = MemberPermHelper.getDisModelAdmin(appNumber);
        Set<Long> all = new HashSet<>(16);
        QueryServiceHelper.query("fidm_model", "id", DMModelContext.appFilter(appNumber).toArray())
                .forEach(row -> all.add(row.getLong("id")));
        // The all-granted flag needs at least one model: with none, it is false even though
        // granted trivially covers them. The granted set is passed on either way.
        return new HasPermDimObjResult(!all.isEmpty() && granted.containsAll(all), granted);
    }
}
