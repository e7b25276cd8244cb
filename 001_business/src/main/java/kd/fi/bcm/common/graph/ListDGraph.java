package kd.fi.bcm.common.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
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

    /** A shortest path (fewest edges), found breadth first. */
    @Override
    public List<String> visit(String source, String target) {
        Map<String, String> cameFrom = new HashMap<>();
        Deque<String> todo = new ArrayDeque<>();
        cameFrom.put(source, null);
        todo.add(source);
        while (!todo.isEmpty()) {
            String node = todo.poll();
            if (node.equals(target)) {
                List<String> path = new ArrayList<>();
                for (String n = target; n != null; n = cameFrom.get(n)) {
                    path.add(n);
                }
                Collections.reverse(path);
                return path;
            }
            for (String next : edges.getOrDefault(node, Collections.emptySet())) {
                if (!cameFrom.containsKey(next)) {
                    cameFrom.put(next, node);
                    todo.add(next);
                }
            }
        }
        return new ArrayList<>();
    }
}
