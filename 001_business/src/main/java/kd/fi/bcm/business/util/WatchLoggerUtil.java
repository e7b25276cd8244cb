package kd.fi.bcm.business.util;

import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

public class WatchLoggerUtil {

    private WatchLoggerUtil() {
    }

    /** Debug tracing is on when the system parameter bcm_debug_log is set to true. */
    public static boolean isDebug() {
        // A missing property or anything but a case-insensitive "true" means off.
        return Boolean.parseBoolean(System.getProperty("bcm_debug_log", "false"));
    }
}
