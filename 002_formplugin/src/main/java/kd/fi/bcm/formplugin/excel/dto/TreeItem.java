/*
 * Named node of a tree sent as a flat list: each item points to its parent by id and carries its
 * level, leaf flag and dseq order, all filled by ExcelSerivce.members.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * 树形节点(上级、级次、叶子、顺序)
 */
public class TreeItem extends NamedItem {

    private long parentId;
    private int level;
    private boolean isLeaf;
    private int dseq;

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * getIsLeaf makes the bean property name isLeaf, not leaf.
     */
    public boolean getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }
}
