package kd.fi.bcm.business.permission;

import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Function permissions of disclosure models: permission items (bcm_funpermitem), their users
 * (bcm_funpermuser) and the roles tied to a model (bcm_funpermrole).
 */
public class BcmFunPermissionHelper {

    private BcmFunPermissionHelper() {
    }

    public static void dmDeletePermByModelId(Long modelId, String app) {
        // Removes only the model's permission items of this application.
        DeleteServiceHelper.delete("bcm_funpermitem", new QFilter("fidmmodel", "=", modelId).and("app", "=", app).toArray());
    }

    public static void delDmPermUserByModelId(Long modelId) {
        // Unlike the item and role deletes, this one has no application condition, so the model's
        // users go for every application.
        DeleteServiceHelper.delete("bcm_funpermuser", new QFilter("fidmmodel", "=", modelId).toArray());
    }

    public static void delDmPermUserRoleByModelId(Long modelId, String appId) {
        DeleteServiceHelper.delete("bcm_funpermrole", new QFilter("fidmmodel", "=", modelId).and("app", "=", appId).toArray());
    }

    /** The id of the application with the number. */
    public static String getAppID(String appNumber) {
        return AppMetadataCache.getAppInfo(appNumber).getId();
    }
}
