/*
 * Describes one dimension entry of a report: its own id, display order, dimension type string,
 * dimension id and member id, with plain accessors that store and return values unchecked.
 */
package kd.fi.bcm.formplugin.excel.dto.fidm;

/**
 * 报表维度
 */
public class TemplateDimension  {
    //主键
    private  long id;
    // 显示顺序
    private  int dseq;
    //维度类型
    private String dimensionType;
    //维度ID
    private long dimensionId;
    //成员
    private long memberId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public String getDimensionType() {
        return dimensionType;
    }

    public void setDimensionType(String dimensionType) {
        this.dimensionType = dimensionType;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    /**
     * Returns the raw member id, 0 if never set; nothing here checks that it belongs to
     * dimensionId.
     */
    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }
}
