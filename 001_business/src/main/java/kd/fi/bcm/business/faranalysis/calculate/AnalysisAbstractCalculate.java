/*
 * The constructor copies each row map once. Any string holding a semicolon is cut into a number,
 * kept in the row, and a name, stored in multiDataNameMap. getDataSet builds a typed data set from
 * those copies on every call. axisSeries reads that data set to sum values into x axis and legend
 * buckets, showing names through getMemberName. Subclasses choose which property keys name the x,
 * value and legend columns.
 */
package kd.fi.bcm.business.faranalysis.calculate;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Base of the analysis chart calculations over multi-row datasets. Row values "number;name" are
 * kept as the number, with the name remembered under "column_number"; the rows are read as a
 * data set, numbers as decimals.
 */
public abstract class AnalysisAbstractCalculate extends AbstractCalculate {

    /**
     * Keyed as column + "_" + number. When one number appears with different names in a column,
     * the last row read wins.
     */
    protected final Map<String, String> multiDataNameMap = new HashMap<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();

    @SuppressWarnings("unchecked")
    protected AnalysisAbstractCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
        super(datasetType, sourceData, property, params);
        // Non-list data leaves rows empty. Every list element must be a Map, or the cast throws
        // ClassCastException.
        if (sourceData instanceof List) {
            for (Object o : (List<Object>) sourceData) {
                Map<String, Object> row = new LinkedHashMap<>();
                ((Map<String, Object>) o).forEach((k, v) -> {
                    if (v instanceof String && ((String) v).contains(";")) {
                        // The limit of 2 keeps any later semicolons in the name. For example,
                        // "1001;Cash;Bank" gives the number "1001" and the name "Cash;Bank".
                        String[] parts = ((String) v).split(";", 2);
                        multiDataNameMap.put(k + "_" + parts[0], parts[1]);
                        row.put(k, parts[0]);
                    } else {
                        row.put(k, v);
                    }
                });
                rows.add(row);
            }
        }
    }

    /** The data set column of a configured column; blank for none. */
    protected String getDataSetColumnName(String column) {
        return column == null ? "" : column.trim();
    }

    protected DataSet getDataSet() {
        // The columns are the union over all rows, in first-seen order. A row that lacks a column
        // gets null in that slot.
        Set<String> cols = new LinkedHashSet<>();
        rows.forEach(r -> cols.addAll(r.keySet()));
        List<Field> fields = new ArrayList<>(cols.size());
        for (String c : cols) {
            boolean numeric = rows.stream().map(r -> r.get(c)).anyMatch(v -> v instanceof Number);
            fields.add(new Field(c, numeric ? DataType.BigDecimalType : DataType.StringType));
        }
        List<Object[]> data = new ArrayList<>(rows.size());
        for (Map<String, Object> r : rows) {
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < values.length; i++) {
                Object v = r.get(fields.get(i).getName());
                // Going through toString keeps the printed value, so a Double 0.1 becomes exactly
                // 0.1 rather than its binary expansion.
                values[i] = v instanceof Number ? new BigDecimal(v.toString()) : v;
            }
            data.add(values);
        }
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), data);
    }

    /** The member's name (or its number when no name was given). */
    protected String getMemberName(Row row, String column) {
        String number = row.getString(column);
        // For example, column "org" with number "1001" looks up "org_1001". When no name is
        // stored, the number itself is returned.
        return multiDataNameMap.getOrDefault(column + "_" + number, number);
    }

    protected BigDecimal convertValueToDecimal(String value) {
        // Null or blank text counts as zero. Other non-numeric text throws NumberFormatException.
        return value == null || value.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.trim());
    }

    /**
     * The x axis members and, per legend member (one unnamed series without a legend), the summed
     * values in axis order: {"xAxis": [...], "series": [{"name", "data"}]}.
     */
    protected Map<String, Object> axisSeries(String xKey, String valueKey, String legendKey) {
        JSONObject prop = (JSONObject) property;
        String x = getDataSetColumnName(prop.getString(xKey));
        String y = getDataSetColumnName(prop.getString(valueKey));
        String legend = legendKey == null ? "" : getDataSetColumnName(prop.getString(legendKey));
        Map<String, Object> result = new HashMap<>(4);
        List<String> axis = new ArrayList<>();
        Map<String, Map<String, BigDecimal>> series = new LinkedHashMap<>();
        // Without an x or value column, the result is {"xAxis": [], "series": []}.
        if (!x.isEmpty() && !y.isEmpty()) {
            for (Row r : getDataSet()) {
                String xName = getMemberName(r, x);
                if (!axis.contains(xName)) {
                    axis.add(xName);
                }
                String sName = legend.isEmpty() ? "" : getMemberName(r, legend);
                // Duplicate pairs of x member and legend member are summed. For example, rows (A,
                // s1, 5) and (A, s1, 3) give 8 for A in series s1.
                series.computeIfAbsent(sName, k -> new HashMap<>()).merge(xName, convertValueToDecimal(r.getString(y)), BigDecimal::add);
            }
        }
        List<Map<String, Object>> list = new ArrayList<>(series.size());
        series.forEach((name, values) -> {
            Map<String, Object> s = new HashMap<>(2);
            s.put("name", name);
            List<BigDecimal> data = new ArrayList<>(axis.size());
            // Gaps are filled with zero so that every series is as long as the axis. For example,
            // with axis [A, B] and a series holding only B=4, the data is [0, 4].
            axis.forEach(a -> data.add(values.getOrDefault(a, BigDecimal.ZERO)));
            s.put("data", data);
            list.add(s);
        });
        result.put("xAxis", axis);
        result.put("series", list);
        return result;
    }
}
