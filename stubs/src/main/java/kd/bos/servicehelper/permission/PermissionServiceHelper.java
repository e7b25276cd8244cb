// Stand-in for the host platform's kd.bos.servicehelper.permission.PermissionServiceHelper: permissions granted in the store
// (entity perm_grant: user, app, entity, permitem, dimtype, dimid; an empty value or 0 in a grant stands for any).
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {
    /** 1 when the user holds the permission item on the entity for the dimension object, else 0. */
    public static int checkPermission(long userId, String dimType, long dimId, String appId, String entity, String permItem) {
        return granted(userId, appId, entity, permItem, dimType, dimId) ? 1 : 0;
    }

    public static boolean checkPermission(Long userId, String appId, String entity, String permItem) {
        return granted(userId, appId, entity, permItem, null, 0L);
    }

    private static boolean granted(long userId, String appId, String entity, String permItem, String dimType, long dimId) {
        for (DynamicObject g : OrmEngine.query("perm_grant", "app,entity,permitem,dimtype,dimid", new QFilter[]{new QFilter("user", "=", userId)}, null, -1)) {
            if (any(g.getString("app"), appId) && any(g.getString("entity"), entity) && any(g.getString("permitem"), permItem)
                    && (dimType == null || any(g.getString("dimtype"), dimType) && (g.getLong("dimid") == 0L || g.getLong("dimid") == dimId))) {
                return true;
            }
        }
        return false;
    }

    private static boolean any(String granted, String asked) {
        return granted == null || granted.isEmpty() || granted.equals(asked);
    }
}
