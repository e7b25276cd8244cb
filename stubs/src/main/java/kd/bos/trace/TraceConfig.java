// Stand-in for the host platform's kd.bos.trace.TraceConfig: trace types named in system property "kd.trace.types" (comma list, "*" all).
package kd.bos.trace;

import java.util.Arrays;

public class TraceConfig {
    public static boolean isTypeEnable(String type) {
        String types = System.getProperty("kd.trace.types", "");
        return "*".equals(types.trim()) || Arrays.asList(types.split("\\s*,\\s*")).contains(type);
    }
}
