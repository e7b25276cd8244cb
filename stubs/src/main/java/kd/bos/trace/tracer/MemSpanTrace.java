// Stand-in for the host platform's kd.bos.trace.tracer.MemSpanTrace: an in-memory span; reports like TraceSpan.
package kd.bos.trace.tracer;

import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class MemSpanTrace implements AutoCloseable {
    private final TraceSpan span;

    private MemSpanTrace(TraceSpan span) {
        this.span = span;
    }

    public static MemSpanTrace create(String type, String name) {
        return new MemSpanTrace(Tracer.create(type, "mem." + name));
    }

    @Override
    public void close() {
        span.close();
    }
}
