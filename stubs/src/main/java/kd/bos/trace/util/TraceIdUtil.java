// Stand-in for the host platform's kd.bos.trace.util.TraceIdUtil: new trace ids (random hex).
package kd.bos.trace.util;

import java.util.concurrent.ThreadLocalRandom;

public class TraceIdUtil {
    public static String createTraceIdString() {
        return Long.toHexString(ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE);
    }
}
