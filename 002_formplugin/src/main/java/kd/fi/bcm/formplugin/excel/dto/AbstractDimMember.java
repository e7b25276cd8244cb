/*
 * A dimension member node that also holds its dimension's id, which getMemberByModelId sets on
 * each member.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * 维度成员
 */
public class AbstractDimMember extends TreeItem {

    private long dimensionId;

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }
}
