/*
 * Gathers, per consolidation scheme id, the nodes on the upward paths of one or more tree nodes of
 * an organisation, each id kept only once. Two instances can then be compared to find the
 * ancestors they share per scheme. getCommonPathNode narrows those shared ancestors to the numbers
 * that InvDynamicStockRatioHelper.findHighLevel picks.
 */
package kd.fi.bcm.business.invest.invstructuretable.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * The upward paths (the node itself and all its parents) of an organisation's nodes, kept per
 * consolidation scheme.
 */
public class OrgPathNode {

    /**
     * Maps a scheme id to the nodes of all merged paths, each id once; the order within a list
     * follows hash-set iteration, not tree depth.
     */
    private final Map<Long, List<IDNumberTreeNode>> csl2Path = new HashMap<>(4);

    public OrgPathNode mergeOrgNode(IDNumberTreeNode node) {
        // Missing or not-found nodes are ignored, so merging the result of a failed lookup leaves
        // the paths unchanged.
        if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
            return this;
        }
        Long cslId = node.getProperty("cslscheme.id");
        List<IDNumberTreeNode> path = csl2Path.computeIfAbsent(cslId, k -> new ArrayList<>());
        // Ids already on the path are skipped, so two nodes that share parents add those parents
        // only once.
        Set<Long> ids = path.stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet());
        for (IDNumberTreeNode p : initParentOrgsStatic(node, new HashSet<>())) {
            if (ids.add(p.getId())) {
                path.add(p);
            }
        }
        return this;
    }

    public OrgPathNode mergeAllOrgNode(Collection<IDNumberTreeNode> nodes) {
        nodes.forEach(this::mergeOrgNode);
        return this;
    }

    public boolean isEmpty() {
        return csl2Path.isEmpty();
    }

    /** Per scheme both paths share: the common parents. */
    public Map<Long, List<IDNumberTreeNode>> getCommonPathList(OrgPathNode other) {
        Map<Long, List<IDNumberTreeNode>> result = new HashMap<>(4);
        csl2Path.forEach((cslId, path) -> {
            // Schemes that only one side has are left out, and so are schemes with no shared node.
            List<IDNumberTreeNode> otherPath = other.csl2Path.get(cslId);
            if (otherPath == null) {
                return;
            }
            Set<Long> otherIds = otherPath.stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet());
            List<IDNumberTreeNode> common = path.stream().filter(n -> otherIds.contains(n.getId())).collect(Collectors.toList());
            if (!common.isEmpty()) {
                result.put(cslId, common);
            }
        });
        return result;
    }

    /** Numbers of the lowest common parents, one set over all schemes. */
    public Set<String> getCommonPathNode(OrgPathNode other) {
        Set<String> numbers = new HashSet<>(4);
        getCommonPathList(other).values().forEach(common ->
                InvDynamicStockRatioHelper.findHighLevel(common).forEach(n -> numbers.add(n.getNumber())));
        return numbers;
    }

    /**
     * The ids of all nodes across every scheme, merged into one set.
     */
    public Set<Long> allIdPath() {
        Set<Long> ids = new HashSet<>(16);
        csl2Path.values().forEach(path -> path.forEach(n -> ids.add(n.getId())));
        return ids;
    }

    /** Adds the node and all its parents to the set and returns it. */
    public static Set<IDNumberTreeNode> initParentOrgsStatic(IDNumberTreeNode node, Set<IDNumberTreeNode> parents) {
        // Stops at null or at the not-found marker, and returns the same set it was given, so
        // callers can collect into their own set.
        for (IDNumberTreeNode n = node; n != null && n != IDNumberTreeNode.NotFoundTreeNode; n = n.getParent()) {
            parents.add(n);
        }
        return parents;
    }

    @Override
    public String toString() {
        return csl2Path.toString();
    }
}
