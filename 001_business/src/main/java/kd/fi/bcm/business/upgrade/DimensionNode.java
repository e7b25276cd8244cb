/*
 * Turns flat member rows into a DimensionTree keyed by member number, each node holding a
 * DimensionNode with the member's id and number. createDimTreeWithShareRef indexes the rows by id
 * and groups children by parent. The recursive build then walks down from the root, taking a
 * shared member's children from the member it copies and fetching that member on demand.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A stored member (id, number) in a dimension tree.
 */
public class DimensionNode {

    private final Long id;
    private final String number;

    public DimensionNode(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Builds the tree of members (id, number, parent, copyfrom) under their root, children in the
     * given order. A shared member (copyfrom set) carries the children of the member it shares; that
     * member is fetched when it was not given.
     */
    public static DimensionTree<String, DimensionNode> createDimTreeWithShareRef(DynamicObject[] members, StoredMemberFetch fetch) {
        Map<Long, DynamicObject> byId = new LinkedHashMap<>(members.length);
        Map<Long, List<DynamicObject>> children = new LinkedHashMap<>(members.length);
        for (DynamicObject m : members) {
            byId.put(m.getLong("id"), m);
        }
        DynamicObject root = null;
        for (DynamicObject m : members) {
            long parent = m.getLong("parent");
            // A row whose parent is 0 or not among the given rows is a root candidate; only the
            // first one is kept, so the other candidates and their subtrees are left out.
            if (parent == 0L || !byId.containsKey(parent)) {
                root = root == null ? m : root;
            } else {
                children.computeIfAbsent(parent, k -> new ArrayList<>()).add(m);
            }
        }
        // Returns null for an empty array, since no root candidate was found.
        if (root == null) {
            return null;
        }
        return build(root, byId, children, fetch, new HashSet<>());
    }

    private static DimensionTree<String, DimensionNode> build(DynamicObject m, Map<Long, DynamicObject> byId,
            Map<Long, List<DynamicObject>> children, StoredMemberFetch fetch, Set<Long> path) {
        long id = m.getLong("id");
        DimensionTree<String, DimensionNode> tree = new DimensionTree<>(m.getString("number"), new DimensionNode(id, m.getString("number")));
        // path holds the ids on the current branch; a member met again on it becomes a leaf and is
        // not expanded, so a shared member that copies an ancestor cannot recurse forever.
        if (!path.add(id)) {
            return tree;
        }
        long copyFrom = m.getLong("copyfrom");
        long source = id;
        if (copyFrom != 0L) {
            if (!byId.containsKey(copyFrom)) {
                for (DynamicObject fetched : fetch.fetch(Collections.singletonList(copyFrom))) {
                    byId.put(fetched.getLong("id"), fetched);
                }
                // Rows whose parent is the copied member were root candidates earlier because that
                // parent was not given; they are attached here, so given rows 5 and 6 with parent
                // 9 become the children of copied member 9.
                for (DynamicObject given : byId.values()) {
                    if (given.getLong("parent") == copyFrom) {
                        children.computeIfAbsent(copyFrom, k -> new ArrayList<>()).add(given);
                    }
                }
            }
            // From here on the copied member's children stand in for this member's own, so a
            // shared member's own child rows are not used.
            source = copyFrom;
        }
        for (DynamicObject child : children.getOrDefault(source, Collections.emptyList())) {
            tree.getChildren().add(build(child, byId, children, fetch, path));
        }
        // Removing the id on the way back up lets the same member appear again on separate
        // branches, as shared members need.
        path.remove(id);
        return tree;
    }
}
