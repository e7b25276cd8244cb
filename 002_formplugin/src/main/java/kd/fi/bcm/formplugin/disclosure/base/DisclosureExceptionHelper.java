package kd.fi.bcm.formplugin.disclosure.base;

/**
 * Error text shown to the user for a failure: the title, the cause's message and at most the
 * given number of stack lines.
 */
public class DisclosureExceptionHelper {

    public static String buildExceptionMsg(String title, Throwable ex, int maxLines) {
        // Title, then a full-width colon "：", then the exception's class name.
        StringBuilder sb = new StringBuilder(title).append("：").append(ex.getClass().getName());
        // With a null message, only the class name follows the title.
        if (ex.getMessage() != null) {
            sb.append(": ").append(ex.getMessage());
        }
        StackTraceElement[] trace = ex.getStackTrace();
        // A maxLines of 0 or less adds no stack lines; maxLines 5 with a 3-frame trace adds 3.
        for (int i = 0; i < Math.min(maxLines, trace.length); i++) {
            sb.append("\n    at ").append(trace[i]);
        }
        return sb.toString();
    }
}
