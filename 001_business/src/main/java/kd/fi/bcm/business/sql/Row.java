/*
 * Values are found by position through the shared metadata, so the array must match its column
 * order and length. Name lookups return null for unknown columns instead of throwing.
 */
package kd.fi.bcm.business.sql;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of a result set: the members of the dimensions, then the measure values.
 */
public class Row implements Serializable {

    private static final long serialVersionUID = 1L;

    private final MDResultSetMetaData metaData;
    private final Object[] values;

    public Row(MDResultSetMetaData metaData, Object[] values) {
        this.metaData = metaData;
        this.values = values;
    }

    public int getColIndex(String name) {
        return metaData.getColIndex(name);
    }

    public Object getOriginalValue(String name) {
        int i = getColIndex(name);
        return i < 0 ? null : values[i];
    }

    /**
     * Index lookups skip the name check, so an index outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public Object getOriginalValue(int index) {
        return values[index];
    }

    public String getString(String name) {
        Object v = getOriginalValue(name);
        return v == null ? null : v.toString();
    }

    public String getString(int index) {
        return values[index] == null ? null : values[index].toString();
    }

    /**
     * Null and unknown columns read as zero. Any other non-BigDecimal is parsed from its text, so
     * "12.5" gives 12.5 and non-numeric text throws NumberFormatException.
     */
    public BigDecimal getBigDecimal(String name) {
        Object v = getOriginalValue(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    /** All columns as text, empty values as null. */
    public List<String> getStrValues() {
        List<String> list = new ArrayList<>(values.length);
        for (int i = 0; i < values.length; i++) {
            list.add(getString(i));
        }
        return list;
    }
}
