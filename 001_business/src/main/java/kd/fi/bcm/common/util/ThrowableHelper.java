package kd.fi.bcm.common.util;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ThrowableHelper {
    private ThrowableHelper() {
    }

    /** The whole stack trace as text. */
    public static String toString(Throwable t) {
        return ExceptionUtils.getStackTrace(t);
    }

    /** The message of the innermost cause with its first frames. */
    public static String generateFirstThreadCauseMessageInfo(Throwable t, int frames) {
        return generatekernelMessageInfo(ExceptionUtils.getRootCause(t), frames);
    }

    /** The throwable's own text with its first frames. */
    public static String generatekernelMessageInfo(Throwable t, int frames) {
        // String.valueOf gives the class name and message, as toString does.
        StringBuilder text = new StringBuilder(String.valueOf(t));
        StackTraceElement[] trace = t.getStackTrace();
        // Frames beyond the trace are cut off. A frames value of zero or below gives only the
        // header line.
        for (int i = 0; i < Math.min(frames, trace.length); i++) {
            text.append("\n\tat ").append(trace[i]);
        }
        return text.toString();
    }
}
