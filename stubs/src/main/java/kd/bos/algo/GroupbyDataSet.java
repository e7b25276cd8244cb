// Stand-in for the host platform's kd.bos.algo.GroupbyDataSet: groups rows by key fields and sums fields.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private final String[] keys;
    private final List<String[]> aggs = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.meta = source.getRowMeta();
        this.rows = new ArrayList<>(source.rest());
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        aggs.add(new String[]{field, alias});
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : rows) {
            List<Object> key = new ArrayList<>();
            for (String k : keys) key.add(r[meta.getFieldIndex(k)]);
            groups.computeIfAbsent(key, x -> new ArrayList<>()).add(r);
        }
        if (keys.length == 0 && groups.isEmpty()) groups.put(new ArrayList<>(), new ArrayList<>());
        String[] names = new String[keys.length + aggs.size()];
        DataType[] types = new DataType[names.length];
        for (int i = 0; i < keys.length; i++) {
            names[i] = meta.getField(meta.getFieldIndex(keys[i])).getName();
            types[i] = meta.getField(meta.getFieldIndex(keys[i])).getDataType();
        }
        for (int i = 0; i < aggs.size(); i++) {
            names[keys.length + i] = aggs.get(i)[1];
            types[keys.length + i] = DataType.BigDecimalType;
        }
        List<Object[]> out = new ArrayList<>();
        for (Map.Entry<List<Object>, List<Object[]>> g : groups.entrySet()) {
            Object[] o = new Object[names.length];
            for (int i = 0; i < keys.length; i++) o[i] = g.getKey().get(i);
            for (int i = 0; i < aggs.size(); i++) o[keys.length + i] = aggregate(aggs.get(i), g.getValue());
            out.add(o);
        }
        return new DataSet(RowMetaFactory.createRowMeta(names, types), out);
    }

    private BigDecimal aggregate(String[] agg, List<Object[]> group) {
        int idx = meta.getFieldIndex(agg[0]);
        BigDecimal sum = BigDecimal.ZERO;
        for (Object[] r : group) {
            Object v = r[idx];
            if (v != null) sum = sum.add(v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString()));
        }
        return sum;
    }
}
