// Stand-in for the host platform's kd.bos.trace.TraceSpan: a timed span with tags, printed to stderr on close when tracing.
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

public class TraceSpan implements AutoCloseable {
    private final String type;
    private final String name;
    private final boolean report;
    private final long start = System.currentTimeMillis();
    private final Map<String, String> tags = new LinkedHashMap<>();

    TraceSpan(String type, String name, boolean report) {
        this.type = type;
        this.name = name;
        this.report = report;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    @Override
    public void close() {
        if (report) {
            System.err.println("trace " + type + "." + name + " " + (System.currentTimeMillis() - start) + "ms " + tags);
        }
    }
}
