// Stand-in for the host platform's kd.bos.algo.dataset.AbstractRow: a row of values over a RowMeta.
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.Date;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class AbstractRow implements Row {
    private final RowMeta meta;
    private final Object[] values;

    public AbstractRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    /** A copy that stays valid after the data set moves on. */
    public AbstractRow persist() {
        return new AbstractRow(meta, values.clone());
    }

    public Object get(int index) { return values[index]; }

    public Object get(String field) { return values[meta.getFieldIndex(field)]; }

    public String getString(String field) { return str(get(field)); }

    public String getString(int index) { return str(get(index)); }

    public Long getLong(String field) { return lng(get(field)); }

    public Long getLong(int index) { return lng(get(index)); }

    public Integer getInteger(String field) {
        return getInteger(meta.getFieldIndex(field));
    }

    public Integer getInteger(int index) {
        Object v = get(index);
        return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public Boolean getBoolean(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    public Date getDate(String field) { return (Date) get(field); }

    private static String str(Object v) {
        return v == null ? null : v.toString();
    }

    private static Long lng(Object v) {
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
