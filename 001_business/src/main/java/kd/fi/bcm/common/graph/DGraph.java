package kd.fi.bcm.common.graph;

import java.util.List;

/** A directed graph of named nodes. */
public interface DGraph {
    void add(String node);

    void add(Edge edge);

    /** The nodes between the source and the target: reached from the source and leading on to the target by an edge each. */
    List<String> visit(String source, String target);
}
