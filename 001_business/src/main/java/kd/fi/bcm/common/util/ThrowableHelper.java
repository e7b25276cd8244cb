package kd.fi.bcm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableHelper {
    private ThrowableHelper() {
    }

    /** The whole stack trace as text. */
    public static String toString(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** The message of the innermost cause with its first frames. */
    public static String generateFirstThreadCauseMessageInfo(Throwable t, int frames) {
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return generatekernelMessageInfo(cause, frames);
    }

    /** The throwable's own text with its first frames. */
    public static String generatekernelMessageInfo(Throwable t, int frames) {
        StringBuilder text = new StringBuilder(String.valueOf(t));
        StackTraceElement[] trace = t.getStackTrace();
        for (int i = 0; i < Math.min(frames, trace.length); i++) {
            text.append("\n\tat ").append(trace[i]);
        }
        return text.toString();
    }
}
