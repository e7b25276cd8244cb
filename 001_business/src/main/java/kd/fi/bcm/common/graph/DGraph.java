package kd.fi.bcm.common.graph;

import java.util.List;

/** A directed graph of named nodes. */
public interface DGraph {
    void add(String node);

    void add(Edge edge);

    /** The nodes of a path from the source to the target along the edges; empty when there is none. */
    List<String> visit(String source, String target);
}
