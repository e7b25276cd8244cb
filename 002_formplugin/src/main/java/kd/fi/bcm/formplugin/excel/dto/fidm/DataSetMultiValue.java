/*
 * Holds one multi-value entry of a dataset as a NamedItem with a formula and its ordering, and has
 * no logic beyond getters and setters.
 */
package kd.fi.bcm.formplugin.excel.dto.fidm;

import kd.fi.bcm.formplugin.excel.dto.NamedItem;

/**
 * 数据集多值项
 */
public class DataSetMultiValue extends NamedItem {

    private String formulaType;
    private String formulaText;
    /**
     * A primitive long, so an entry with no single-value link set reads as 0.
     */
    private long dataSetSingleId;
    /**
     * An int that starts at 0 for every new instance, so entries whose dseq was never set all
     * share the same value.
     */
    private int dseq;

    public String getFormulaType() {
        return formulaType;
    }

    public void setFormulaType(String formulaType) {
        this.formulaType = formulaType;
    }

    public String getFormulaText() {
        return formulaText;
    }

    public void setFormulaText(String formulaText) {
        this.formulaText = formulaText;
    }

    public long getDataSetSingleId() {
        return dataSetSingleId;
    }

    public void setDataSetSingleId(long dataSetSingleId) {
        this.dataSetSingleId = dataSetSingleId;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }
}
