package kd.fi.bcm.common.graph;

/** A directed graph of named nodes. */
public interface DGraph {
    void add(String node);

    void add(Edge edge);

    /** Whether the target can be reached from the source along the edges. */
    boolean visit(String source, String target);
}
