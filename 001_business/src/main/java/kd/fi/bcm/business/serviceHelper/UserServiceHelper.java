/*
 * Each method delegates to the platform class of the same name, called by its full name because
 * the simple name here resolves to this class.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.Map;

/**
 * The module's access to users, over the platform's user service.
 */
public class UserServiceHelper {

    private UserServiceHelper() {
    }

    public static Long getCurrentUserId() {
        return kd.bos.servicehelper.user.UserServiceHelper.getCurrentUserId();
    }

    public static Map<String, Object> getUserInfoByID(long userId) {
        return kd.bos.servicehelper.user.UserServiceHelper.getUserInfoByID(userId);
    }

    /**
     * The text id must parse as a long, or Long.parseLong throws NumberFormatException.
     */
    public static String getUsernameByUserid(String userId) {
        return kd.bos.servicehelper.user.UserServiceHelper.getUsernameByUserid(Long.parseLong(userId));
    }
}
