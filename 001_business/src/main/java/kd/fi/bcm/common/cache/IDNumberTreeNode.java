/*
 * Nodes are built with their scalar fields and then linked by package-level calls: addChild sets
 * parent and child together, setBaseTreeNode pairs a shared member with its base, and putProperty
 * and setCurrency fill extra fields. Readers walk up through getParent, which gives
 * NotFoundTreeNode above a root, and down through getChildren or the depth-first getAllChildren.
 */
package kd.fi.bcm.common.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * A member of a dimension tree as read from its member entity: the node knows its parent, children,
 * dimension, storage type and the member's other fields (getProperty).
 */
public class IDNumberTreeNode implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Returned by lookups that find nothing, in place of null: id -1, empty number, no parent, and
     * -1 as aggregation and storage codes.
     */
    public static final IDNumberTreeNode NotFoundTreeNode = new IDNumberTreeNode(-1L, "", "", -1, -1, null, null, true, null, -1L, "");

    private final Long id;
    private final String number;
    private final String name;
    private final String aggOprt;
    private final String storageType;
    private final String longNumber;
    private IDNumberTreeNode parent;
    private final boolean leaf;
    private final Long copyfromId;
    private final Long dimId;
    private final String dimNumber;
    private final List<IDNumberTreeNode> children = new ArrayList<>();
    private final List<IDNumberTreeNode> shareNodes = new ArrayList<>();
    private final Map<String, Object> properties = new HashMap<>();
    private IDNumberTreeNode baseTreeNode;
    private String currency;

    public IDNumberTreeNode(Long id, String number, String name, int aggOprt, int storageType, String longNumber,
            IDNumberTreeNode parent, boolean leaf, Long copyfromId, Long dimId, String dimNumber) {
        this.id = id;
        this.number = number;
        this.name = name;
        // Both codes are kept as decimal text, e.g. 2 becomes "2", the form getAggOprt and
        // getStorageType look up by.
        this.aggOprt = String.valueOf(aggOprt);
        this.storageType = String.valueOf(storageType);
        this.longNumber = longNumber;
        this.parent = parent;
        this.leaf = leaf;
        this.copyfromId = copyfromId;
        this.dimId = dimId;
        this.dimNumber = dimNumber;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public Long getDimId() {
        return dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public Long getCopyfromId() {
        return copyfromId;
    }

    /** The name of the member's aggregation operator ("+", "-", "~"); null when it has none. */
    public String getAggOprt() {
        AggOprtEnum oprt = AggOprtEnum.getAggOprtEnumBySignNoThrow(aggOprt);
        return oprt == null ? null : oprt.name;
    }

    public StorageTypeEnum getStorageType() {
        return StorageTypeEnum.getEnumByIndex(storageType);
    }

    public boolean isLeaf() {
        // A node built as leaf still counts as non-leaf once a child is added to it.
        return leaf && children.isEmpty();
    }

    public boolean isShare() {
        return getStorageType() == StorageTypeEnum.SHARE;
    }

    public String getCurrency() {
        return currency;
    }

    void setCurrency(String currency) {
        this.currency = currency;
    }

    /** A field of the member (e.g. "drcrdirect", "cslscheme.id"), typed as the caller needs it. */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String key) {
        return (T) properties.get(key);
    }

    void putProperty(String key, Object value) {
        properties.put(key, value);
    }

    public IDNumberTreeNode getParent() {
        // Never null: a root's parent is NotFoundTreeNode, whose own parent is again
        // NotFoundTreeNode.
        return parent == null ? NotFoundTreeNode : parent;
    }

    public List<IDNumberTreeNode> getChildren() {
        return Collections.unmodifiableList(children);
    }

    void addChild(IDNumberTreeNode child) {
        // The child's parent is reassigned here, so both links agree for children added through
        // this method.
        child.parent = this;
        children.add(child);
    }

    /** The node a shared member was copied from; the node itself when it is not shared. */
    public IDNumberTreeNode getBaseTreeNode() {
        return baseTreeNode == null ? this : baseTreeNode;
    }

    void setBaseTreeNode(IDNumberTreeNode base) {
        this.baseTreeNode = base;
        // Registers the share on the base as well, so getShareNodes of the base lists it; calling
        // twice lists it twice.
        base.shareNodes.add(this);
    }

    public List<IDNumberTreeNode> getShareNodes() {
        return shareNodes;
    }

    /** parent number + "_" + own number, the key of a member under one particular parent. */
    public String getParent_SonNumber() {
        // Example: member B under A gives "A_B"; a root B gives "_B", since NotFoundTreeNode's
        // number is empty.
        return getParent().getNumber() + "_" + number;
    }

    public String getVirtualEntityForSearch() {
        return getParent_SonNumber();
    }

    public List<IDNumberTreeNode> getAllChildren() {
        return getAllChildren(2);
    }

    /** All descendants, depth first: 0 only the leaves, 1 only the non-leaf ones, 2 every one. */
    public List<IDNumberTreeNode> getAllChildren(int range) {
        List<IDNumberTreeNode> result = new ArrayList<>();
        collect(this, range, result);
        return result;
    }

    private static void collect(IDNumberTreeNode node, int range, List<IDNumberTreeNode> result) {
        for (IDNumberTreeNode child : node.children) {
            // range 2 takes every node; otherwise (range == 0) == isLeaf keeps leaves for 0 and
            // non-leaves for any other value. Recursion continues below nodes that are left out,
            // so range 0 on A with children B(C) and D gives C, D.
            if (range == 2 || (range == 0) == child.isLeaf()) {
                result.add(child);
            }
            collect(child, range, result);
        }
    }

    public Set<Long> getChildrenIds() {
        // LinkedHashSet keeps the children's order and drops duplicate ids.
        Set<Long> ids = new LinkedHashSet<>();
        children.forEach(c -> ids.add(c.getId()));
        return ids;
    }

    public Set<Long> getAllChildrenIds() {
        Set<Long> ids = new LinkedHashSet<>();
        getAllChildren().forEach(c -> ids.add(c.getId()));
        return ids;
    }

    /** Every descendant with its direct parent relation: (member id, parent_son number). */
    public PairList<Long, String> getMergeChildrenRelaWithParentPair() {
        PairList<Long, String> pairs = new PairList<>();
        // Each pair names the descendant's direct parent, not this node: under A with child B and
        // grandchild C the pairs are (B id, "A_B") and (C id, "B_C").
        getAllChildren().forEach(c -> pairs.addPair(c.getId(), c.getParent_SonNumber()));
        return pairs;
    }

    @Override
    public String toString() {
        return number;
    }
}
