package kd.fi.bcm.common.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A directed graph kept as adjacency lists. */
public class ListDGraph implements DGraph {
    private final Map<String, Set<String>> edges = new LinkedHashMap<>();

    @Override
    public void add(String node) {
        edges.computeIfAbsent(node, k -> new LinkedHashSet<>());
    }

    @Override
    public void add(Edge edge) {
        add(edge.getTo());
        edges.computeIfAbsent(edge.getFrom(), k -> new LinkedHashSet<>()).add(edge.getTo());
    }

    /** The nodes between: each one reached from the source by an edge that has an edge on to the target. */
    @Override
    public List<String> visit(String source, String target) {
        List<String> between = new ArrayList<>();
        for (String next : edges.getOrDefault(source, Collections.emptySet())) {
            if (!next.equals(target) && edges.getOrDefault(next, Collections.emptySet()).contains(target)) {
                between.add(next);
            }
        }
        return between;
    }
}
