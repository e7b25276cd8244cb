/*
 * Investment worksheet entry that adds a balance type, a relation type number and a list of
 * InvSheetRow rows to PaperTmplAdjEntry, all exposed through plain getters and setters.
 */
package kd.fi.bcm.business.invest.model;

import java.util.List;

import kd.fi.bcm.business.papertemplate.PaperTmplAdjEntry;

/**
 * 投资底稿分录
 */
public class InvSheetEntry extends PaperTmplAdjEntry {
    private static final long serialVersionUID = 4050203100161651083L;
    private String balanceType;
    private String relationTypeNumber;
    /**
     * The setter stores the caller's list reference and the getter hands back the same reference,
     * so changes made through either side are shared; it is null until set.
     */
    private List<InvSheetRow> rowList;

    public String getBalanceType() {
        return balanceType;
    }

    public void setBalanceType(String balanceType) {
        this.balanceType = balanceType;
    }

    public String getRelationTypeNumber() {
        return relationTypeNumber;
    }

    public void setRelationTypeNumber(String relationTypeNumber) {
        this.relationTypeNumber = relationTypeNumber;
    }

    public List<InvSheetRow> getRowList() {
        return rowList;
    }

    public void setRowList(List<InvSheetRow> rowList) {
        this.rowList = rowList;
    }

}
