/*
 * Gives the current user's id from the platform request context.
 */
package kd.fi.bcm.common.util;

import kd.bos.context.RequestContext;

public class UserUtils {
    private UserUtils() {
    }

    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
