// Stand-in for the host platform's kd.bos.servicehelper.user.UserServiceHelper: users from the store (entity bos_user) and the request context.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** id, number and name of the user; empty when the user is not stored. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        Map<String, Object> info = new HashMap<>();
        for (DynamicObject u : OrmEngine.query("bos_user", "id,number,name", new QFilter[]{new QFilter("id", "=", userId)}, null, 1)) {
            info.put("id", u.get("id"));
            info.put("number", u.get("number"));
            info.put("name", u.get("name"));
        }
        return info;
    }

    public static String getUsernameByUserid(long userId) {
        return (String) getUserInfoByID(userId).get("name");
    }
}
