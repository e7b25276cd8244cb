/*
 * Values are appended with addValue in the order of the metadata's columns. Reads by name go
 * through EDResultSetMetaData.getColIndex to a position. Nothing checks that the number of values
 * matches the number of columns.
 */
package kd.fi.bcm.business.extdata.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of extended data: values in column order, and the stored row's id.
 */
public class EDRow {

    private final EDResultSetMetaData metaData;
    private final List<Object> values = new ArrayList<>();
    private long pkId;
    private String spkId;

    public EDRow(EDResultSetMetaData metaData) {
        this.metaData = metaData;
    }

    public EDResultSetMetaData getMetaData() {
        return metaData;
    }

    public void addValue(Object value) {
        values.add(value);
    }

    public List<Object> getValues() {
        return values;
    }

    public Object getValue(int index) {
        // A position out of range, including the -1 for an unknown column name, gives null rather
        // than an exception. So a missing column looks the same as a null value.
        return index < 0 || index >= values.size() ? null : values.get(index);
    }

    /** The value of a column, as read. */
    public Object getOriginalValue(String col) {
        return getValue(metaData.getColIndex(col));
    }

    public String getString(String col) {
        Object v = getOriginalValue(col);
        return v == null ? null : v.toString();
    }

    public java.math.BigDecimal getBigDecimal(String col) {
        Object v = getOriginalValue(col);
        // Values that are not BigDecimal are parsed from their text: the Integer 12 becomes 12 and
        // the text "12.50" becomes 12.50. Text that is not a number throws NumberFormatException.
        return v == null ? null : v instanceof java.math.BigDecimal ? (java.math.BigDecimal) v : new java.math.BigDecimal(v.toString());
    }

    public long getPkId() {
        return pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

    public String getSpkId() {
        return spkId;
    }

    public void setSpkId(String spkId) {
        this.spkId = spkId;
    }

    /** The row as column=value pairs in column order. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (EDColumn c : metaData.getColMetaDatas()) {
            // The builder holds only "{" until the first pair is added, so this check puts the
            // separator before every pair except the first.
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(c.getMdName()).append('=').append(getValue(c.getColIndex()));
        }
        return sb.append('}').toString();
    }
}
