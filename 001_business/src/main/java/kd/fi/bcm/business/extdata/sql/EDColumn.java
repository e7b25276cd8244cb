package kd.fi.bcm.business.extdata.sql;

/**
 * One column of extended data: its member number, data type and (for a save) its value; in a
 * result set's metadata it also knows its position.
 */
public class EDColumn {

    /**
     * Null until set by a caller; the metadata constructor never sets it.
     */
    private Long id;
    private final String mdName;
    private final String dataType;
    private final Object value;
    /**
     * Position among a result's columns. Only code in this package sets it, so a column built for
     * a save keeps 0.
     */
    private int colIndex;

    public EDColumn(String mdName, String dataType, Object value) {
        this.mdName = mdName;
        this.dataType = dataType;
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMdName() {
        return mdName;
    }

    public String getDataType() {
        return dataType;
    }

    public Object getValue() {
        return value;
    }

    public int getColIndex() {
        return colIndex;
    }

    void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }
}
