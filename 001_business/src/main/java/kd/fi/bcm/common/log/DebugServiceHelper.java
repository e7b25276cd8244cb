package kd.fi.bcm.common.log;

/** Switches for extra diagnostic logging, set as system properties. */
public class DebugServiceHelper {
    private DebugServiceHelper() {
    }

    /** Whether calculations log their intermediate results ("bcm.debug"). */
    public static boolean isDebugModel() {
        return Boolean.getBoolean("bcm.debug");
    }

    /** Whether investment eliminations log their intermediate results ("bcm.debug.invelim"). */
    public static boolean isDebugInvElim() {
        return isDebugModel() || Boolean.getBoolean("bcm.debug.invelim");
    }
}
