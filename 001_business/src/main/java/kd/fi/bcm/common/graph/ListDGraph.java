package kd.fi.bcm.common.graph;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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

    @Override
    public boolean visit(String source, String target) {
        Set<String> seen = new HashSet<>();
        Deque<String> todo = new ArrayDeque<>();
        todo.push(source);
        while (!todo.isEmpty()) {
            String node = todo.pop();
            if (node.equals(target)) {
                return true;
            }
            if (seen.add(node)) {
                edges.getOrDefault(node, new HashSet<>()).forEach(todo::push);
            }
        }
        return false;
    }
}
