/*
 * Consolidation scheme node with parent id and leaf flag, filled from bcm_cslscheme rows in number
 * order.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * 合并方案
 */
public class CslScheme extends NamedItem {

    private long parentId;
    private boolean isLeaf;

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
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
}
