/*
 * Tree node for an org, keeping its id, number, a changeable display name and a report edit status
 * string, with an ordered list of children. Children are added only as OrgTreeNode, yet the list
 * is exposed as ITreeNode so generic tree code can walk it. isLeaf from ITreeNode stays true until
 * a child is added.
 */
package kd.fi.bcm.business.tree.dimension;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.tree.ITreeNode;

/**
 * An org in an org tree, with the label of its report status appended to its name.
 */
public class OrgTreeNode implements ITreeNode<Object> {

    private final String id;
    private final String number;
    private String name;
    private String reportEditStatus;
    private final List<ITreeNode<Object>> children = new ArrayList<>(8);

    public OrgTreeNode(String id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getReportEditStatus() {
        return reportEditStatus;
    }

    public void setReportEditStatus(String reportEditStatus) {
        this.reportEditStatus = reportEditStatus;
    }

    @Override
    public List<ITreeNode<Object>> getChildren() {
        return children;
    }

    public int getChildSize() {
        return children.size();
    }

    /**
     * Appends in call order; nothing checks for duplicates or cycles.
     */
    public void addChild(OrgTreeNode child) {
        children.add(child);
    }
}
