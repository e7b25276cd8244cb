package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One position of an adjustment's entry tree: the entries sharing a group number and dseq ("1",
 * "1-2": child 2 of 1). The default currency entries and the other currency ones sit on the same
 * node; renumbering rewrites the dseq of every entry in the tree.
 */
public class DseqTreeNode {

    private static final String SEP = "-";

    private final String dseq;
    private final List<DynamicObject> defaultData = new ArrayList<>(2);
    private final List<DynamicObject> otherData = new ArrayList<>(2);
    private final List<DseqTreeNode> children = new ArrayList<>(4);

    /** The root of a group. */
    public DseqTreeNode() {
        // The empty dseq is never written, because updateDseq only renames the children.
        this.dseq = "";
    }

    /** A node without entries standing for the missing parent of the node with this dseq. */
    public DseqTreeNode(String childDseq) {
        // "1-2-3" gives a placeholder "1-2"; a top-level dseq gives null.
        this.dseq = parentOf(childDseq);
    }

    public DseqTreeNode(DynamicObject entry) {
        this.dseq = entry.getString("dseq");
        // The currency flag picks the list here. Later adds name their list explicitly.
        if (entry.getBoolean("isdefaultcurrency")) {
            defaultData.add(entry);
        } else {
            otherData.add(entry);
        }
    }

    private static String parentOf(String dseq) {
        if (dseq == null) {
            return null;
        }
        // Splits at the last "-": "1-2" gives "1", and "1" gives null.
        int i = dseq.lastIndexOf(SEP);
        return i < 0 ? null : dseq.substring(0, i);
    }

    public String getDseq() {
        return dseq;
    }

    /** The dseq of the parent, or null for a top node. */
    public String getParentDseq() {
        return parentOf(dseq);
    }

    public boolean hasDefaultData() {
        return !defaultData.isEmpty();
    }

    public void addSameDseqData(DynamicObject entry) {
        defaultData.add(entry);
    }

    public void addOtherCurrencyData(DynamicObject entry) {
        otherData.add(entry);
    }

    public void addChild(DseqTreeNode child) {
        children.add(child);
    }

    /** Sets the field on every entry of the node. */
    public void updateField(String field, Object value) {
        defaultData.forEach(e -> e.set(field, value));
        otherData.forEach(e -> e.set(field, value));
    }

    /** The smallest display order of the node's entries or, for a node without any, of its subtree. */
    private int showSeq() {
        int min = Integer.MAX_VALUE;
        for (DynamicObject e : defaultData) {
            min = Math.min(min, e.getInt("showseq"));
        }
        for (DynamicObject e : otherData) {
            min = Math.min(min, e.getInt("showseq"));
        }
        // Only a node with no entries of its own looks at its subtree. An empty subtree keeps
        // MAX_VALUE and sorts last.
        if (min == Integer.MAX_VALUE) {
            for (DseqTreeNode child : children) {
                min = Math.min(min, child.showSeq());
            }
        }
        return min;
    }

    /** Renumbers the subtree below this node in display order: 1, 2 ... at the top, then "1-1", "1-2" ... */
    public void updateDseq() {
        renumber("");
    }

    private void renumber(String newDseq) {
        // List.sort is stable, so children with equal display order keep their insertion order.
        children.sort(Comparator.comparingInt(DseqTreeNode::showSeq));
        int index = 1;
        for (DseqTreeNode child : children) {
            // Example: children with showseq 7 and 3 become "2" and "1"; under parent "1" they
            // would be "1-2" and "1-1".
            String childDseq = newDseq.isEmpty() ? String.valueOf(index) : newDseq + SEP + index;
            index++;
            // Written to both currency lists, so every currency at one position keeps the same
            // dseq.
            child.updateField("dseq", childDseq);
            child.renumber(childDseq);
        }
    }
}
