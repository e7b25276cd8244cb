/*
 * A model dimension as sent to the client, filled from one bcm_dimension row by
 * ExcelSerivce.getDimensionByModelId.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * 体系维度
 */
public class AbstractDimension extends NamedItem {

    private String shortNumber;
    private int dseq;
    /**
     * Entity holding this dimension's members, copied from the row's membermodel column.
     */
    private String memberEntity;

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public String getMemberEntity() {
        return memberEntity;
    }

    public void setMemberEntity(String memberEntity) {
        this.memberEntity = memberEntity;
    }
}
