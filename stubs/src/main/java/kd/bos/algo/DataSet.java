// Stand-in for the host platform's kd.bos.algo.DataSet: an in-memory row set read once from start to end; its operations
// (where, filter, select, orderBy, groupBy, leftJoin, distinct ...) hand out new row sets over the rows not read yet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import kd.bos.algo.dataset.AbstractRow;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() { return meta; }

    /** The rows not read yet. */
    public List<Object[]> rest() { return rows.subList(cursor, rows.size()); }

    public boolean hasNext() { return cursor < rows.size(); }

    public Row next() {
        if (!hasNext()) throw new java.util.NoSuchElementException();
        return new AbstractRow(meta, rows.get(cursor++));
    }

    public Iterator<Row> iterator() { return this; }

    public boolean isEmpty() { return !hasNext(); }

    public void close() { cursor = rows.size(); }

    public DataSet copy() { return new DataSet(meta, new ArrayList<>(rest())); }

    private DataSet take(List<Object[]> out) {
        cursor = rows.size();
        return new DataSet(meta, out);
    }

    Function<String, Object> reader(Object[] row) {
        return name -> row[meta.getFieldIndex(name)];
    }

    public DataSet where(String expr) {
        Expr e = Expr.parse(expr);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (Expr.truth(e.eval(reader(r)))) out.add(r);
        }
        return take(out);
    }

    public DataSet filter(FilterFunction f) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (f.test(new AbstractRow(meta, r))) out.add(r);
        }
        return take(out);
    }

    /** Fields as "expression [as alias]" (or "expression alias"). */
    public DataSet select(String... exprs) {
        List<String> parts = new ArrayList<>();
        for (String s : exprs) parts.addAll(Expr.splitTop(s));
        String[] names = new String[parts.size()];
        Expr[] es = new Expr[parts.size()];
        DataType[] types = new DataType[parts.size()];
        for (int i = 0; i < names.length; i++) {
            String[] ea = alias(parts.get(i));
            es[i] = Expr.parse(ea[0]);
            names[i] = ea[1];
            int src = meta.indexOf(ea[0]);
            types[i] = src >= 0 ? meta.getField(src).getDataType() : DataType.AnyType;
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            Object[] o = new Object[names.length];
            for (int i = 0; i < o.length; i++) o[i] = es[i].eval(reader(r));
            out.add(o);
        }
        cursor = rows.size();
        return new DataSet(RowMetaFactory.createRowMeta(names, types), out);
    }

    /** Splits "expr as alias" into the expression and the field name. */
    public static String[] alias(String s) {
        s = s.trim();
        String low = s.toLowerCase(Locale.ENGLISH);
        int as = low.lastIndexOf(" as ");
        if (as > 0) return new String[]{s.substring(0, as).trim(), s.substring(as + 4).trim()};
        int sp = s.lastIndexOf(' ');
        if (sp > 0 && s.substring(sp + 1).matches("[A-Za-z_][\\w$]*") && !s.substring(0, sp).trim().matches("(?is).*[=<>+*/%(,-]|.*\\b(and|or|not|is|in|like|when|then|else)$")) {
            return new String[]{s.substring(0, sp).trim(), s.substring(sp + 1)};
        }
        return new String[]{s, s};
    }

    /** Fields as "name [asc|desc]". */
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = null;
        for (String f : fields) {
            String[] p = f.trim().split("\\s+");
            int idx = meta.getFieldIndex(p[0]);
            Comparator<Object[]> c = (a, b) -> Expr.compare(a[idx], b[idx]);
            if (p.length > 1 && "desc".equalsIgnoreCase(p[1])) c = c.reversed();
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        List<Object[]> out = new ArrayList<>(rest());
        if (cmp != null) out.sort(cmp);
        return take(out);
    }

    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] r : rest()) seen.putIfAbsent(Arrays.asList(r), r);
        return take(new ArrayList<>(seen.values()));
    }

    /** The first n rows in the given order. */
    public DataSet topBy(int n, String[] fields) {
        List<Object[]> r = orderBy(fields).rest();
        return new DataSet(meta, new ArrayList<>(r.subList(0, Math.min(n, r.size()))));
    }

    public GroupbyDataSet groupBy() {
        return groupBy(null);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        GroupbyDataSet g = new GroupbyDataSet(this, fields == null ? new String[0] : fields);
        cursor = rows.size();
        return g;
    }

    public DataSet[] splitByGroup(String[] fields) {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : rest()) {
            List<Object> key = new ArrayList<>();
            for (String f : fields) key.add(r[meta.getFieldIndex(f)]);
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
        }
        cursor = rows.size();
        return groups.values().stream().map(l -> new DataSet(meta, l)).toArray(DataSet[]::new);
    }

    /** Sets each field (added when new) to its expression over the row. */
    public DataSet updateFields(String[] fields, String[] exprs) {
        List<Field> fs = new ArrayList<>(Arrays.asList(meta.getFields()));
        int[] idx = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            idx[i] = meta.indexOf(fields[i]);
            if (idx[i] < 0) {
                idx[i] = fs.size();
                fs.add(new Field(fields[i], DataType.AnyType));
            }
        }
        RowMeta m = new RowMeta(fs.toArray(new Field[0]));
        Expr[] es = Arrays.stream(exprs).map(Expr::parse).toArray(Expr[]::new);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            Object[] o = Arrays.copyOf(r, fs.size());
            for (int i = 0; i < idx.length; i++) o[idx[i]] = es[i].eval(reader(r));
            out.add(o);
        }
        cursor = rows.size();
        return new DataSet(m, out);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }
}
