package kd.fi.bcm.formplugin.excel.dto.fidm;

/**
 * 数据集多值项
 */
public class DataSetMultiValue {

    private long id;
    private String number;
    private String name;
    private String formulaType;
    private String formulaText;
    private long dataSetSingleId;
    private int dseq;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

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
