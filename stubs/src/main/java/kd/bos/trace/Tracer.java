// Stand-in for the host platform's kd.bos.trace.Tracer: spans, reported to stderr when system property "kd.trace.enable" is true.
package kd.bos.trace;

public class Tracer {
    public static boolean isTracing() {
        return Boolean.getBoolean("kd.trace.enable");
    }

    public static TraceSpan create(String type, String name) {
        return new TraceSpan(type, name, isTracing());
    }
}
