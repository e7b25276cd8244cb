// Stand-in for the host platform's ORM engine: reads, writes and queries entities over their tables in the store.
// Queries read an entity's rows (flattened over the one entry the selectors or filters name), follow basedata references
// for property paths, filter with QFilter, sort and pick the selected fields.
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import kd.bos.algo.DataSet;
import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.Store;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class OrmEngine {
    private static final Map<String, Map<Object, DynamicObject>> CACHE = new ConcurrentHashMap<>();

    private OrmEngine() {
    }

    public static void clearCaches() {
        CACHE.clear();
    }

    public static void clearCache(String entity) {
        CACHE.remove(entity);
    }

    /** Evicts the cached objects with these ids of every entity stored in the table. */
    public static void evictTable(String table, Object[] pks) {
        for (Map.Entry<String, Map<Object, DynamicObject>> e : CACHE.entrySet()) {
            if (table.equalsIgnoreCase(Store.entity(e.getKey()).getTableName())) {
                for (Object pk : pks) e.getValue().remove(key(pk));
            }
        }
    }

    /** An id as the Long the store keys rows by. */
    static Object key(Object id) {
        return id instanceof Number ? (Object) ((Number) id).longValue() : Long.valueOf(id.toString().trim());
    }

    static List<Map<String, Object>> rows(String sql, Object... params) {
        return Store.run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    List<Map<String, Object>> out = new ArrayList<>();
                    while (rs.next()) {
                        Map<String, Object> r = new HashMap<>();
                        for (int i = 1; i <= md.getColumnCount(); i++) r.put(md.getColumnLabel(i).toLowerCase(Locale.ENGLISH), DB.read(rs.getObject(i)));
                        out.add(r);
                    }
                    return out;
                }
            }
        });
    }

    /** Rows of a table whose column is one of the values. */
    static List<Map<String, Object>> rowsIn(String table, String column, Collection<?> values, String order) {
        List<Map<String, Object>> out = new ArrayList<>();
        List<Object> vs = new ArrayList<>(values);
        for (int i = 0; i < vs.size(); i += 500) {
            List<Object> part = vs.subList(i, Math.min(vs.size(), i + 500));
            String marks = String.join(",", java.util.Collections.nCopies(part.size(), "?"));
            out.addAll(rows("SELECT * FROM " + table + " WHERE " + column + " IN (" + marks + ")" + (order == null ? "" : " ORDER BY " + order), part.toArray()));
        }
        return out;
    }

    static Object column(Map<String, Object> row, DynamicProperty p) {
        return row.get(p.getColumn().toLowerCase(Locale.ENGLISH));
    }

    /** A column value as the property's Java value; a reference answers its id. */
    static Object fromColumn(DynamicProperty p, Object v) {
        switch (p.getType()) {
            case "boolean": return Expr.truth(v);
            case "localestring": return new LocaleString(v == null ? "" : v.toString());
            case "integer": return v == null ? 0 : ((Number) v).intValue();
            case "long": case "basedata": return v == null ? 0L : ((Number) v).longValue();
            case "decimal": return v == null ? BigDecimal.ZERO : v;
            case "string": case "text": case "combo": return v == null ? "" : v.toString();
            default: return v;
        }
    }

    static Object toColumn(DynamicProperty p, Object v) {
        if (p.isRef()) {
            if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
            return v == null ? 0L : v;
        }
        if (v == null) return "string".equals(p.getType()) || "text".equals(p.getType()) || "combo".equals(p.getType()) || "localestring".equals(p.getType()) ? "" : null;
        switch (p.getType()) {
            case "boolean": return Expr.truth(v) ? "1" : "0";
            case "localestring": return v.toString();
            case "date": return new java.sql.Timestamp(((Date) v).getTime());
            default: return v;
        }
    }

    // ---- queries ----

    /** One row of a query: the entity's row and the row of the entry it is flattened over. */
    private static final class Ctx implements Function<String, Object> {
        final MainEntityType type;
        final Map<String, Object> head;
        final DynamicProperty entry;
        final Map<String, Object> entryRow;
        final Map<String, Map<Object, Map<String, Object>>> refs;

        Ctx(MainEntityType type, Map<String, Object> head, DynamicProperty entry, Map<String, Object> entryRow, Map<String, Map<Object, Map<String, Object>>> refs) {
            this.type = type;
            this.head = head;
            this.entry = entry;
            this.entryRow = entryRow;
            this.refs = refs;
        }

        public Object apply(String path) {
            String[] segs = path.trim().split("\\.");
            DynamicObjectType t = type;
            Map<String, Object> row = head;
            int i = 0;
            if (entry != null && (segs[0].equalsIgnoreCase(entry.getName()) || t.getProperty(segs[0]) == null && entry.getItemType().getProperty(segs[0]) != null)) {
                if (segs[0].equalsIgnoreCase(entry.getName())) i++;
                t = entry.getItemType();
                row = entryRow;
                if (row == null) return null;
                if (i == segs.length) return column(row, t.getProperty("id"));
            }
            for (; i < segs.length; i++) {
                String seg = segs[i];
                DynamicProperty p = t.getProperty(seg);
                if (p == null && seg.endsWith("_id")) p = t.getProperty(seg.substring(0, seg.length() - 3));
                if (p == null) throw new IllegalArgumentException("entity " + type.getName() + ": no property " + path);
                if (p.isCollection()) throw new IllegalArgumentException("entity " + type.getName() + ": " + path + " reads an entry other than " + (entry == null ? "none" : entry.getName()));
                Object v = fromColumn(p, column(row, p));
                if (!p.isRef() || i == segs.length - 1) return v instanceof LocaleString ? v.toString() : v;
                if (i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1])) return v;
                MainEntityType rt = Store.entity(p.getRefEntity());
                row = refs.computeIfAbsent(rt.getName(), k -> new HashMap<>()).computeIfAbsent(v, id -> {
                    List<Map<String, Object>> r = rows("SELECT * FROM " + rt.getTableName() + " WHERE " + rt.getPkColumn() + " = ?", id);
                    return r.isEmpty() ? null : r.get(0);
                });
                if (row == null) return null;
                t = rt;
            }
            return null;
        }
    }

    /** The entry (or multi-basedata field) that any of the paths reads, or null. */
    private static DynamicProperty entryOf(MainEntityType type, List<String> paths) {
        for (String path : paths) {
            String first = path.trim().split("\\.")[0];
            DynamicProperty p = type.getProperty(first);
            if (p != null && p.isCollection()) return p;
            if (p == null && !first.endsWith("_id")) {
                for (IDataEntityProperty ip : type.getProperties()) {
                    DynamicProperty e = (DynamicProperty) ip;
                    if (e.isCollection() && e.getItemType().getProperty(first) != null) return e;
                }
            }
        }
        return null;
    }

    private static List<String[]> selectors(String selectFields) {
        List<String[]> out = new ArrayList<>();
        for (String s : selectFields == null ? new ArrayList<String>() : Expr.splitTop(selectFields)) {
            if (!s.trim().isEmpty()) out.add(DataSet.alias(s));
        }
        return out;
    }

    private static List<Ctx> contexts(MainEntityType type, List<String> paths, QFilter[] filters) {
        List<String> all = new ArrayList<>(paths);
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) f.properties(all);
        }
        DynamicProperty entry = entryOf(type, all);
        Collection<?> ids = null;
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && f.onlyIds() != null) ids = f.onlyIds();
        }
        List<Map<String, Object>> heads = ids == null ? rows("SELECT * FROM " + type.getTableName() + " ORDER BY " + type.getPkColumn())
                : rowsIn(type.getTableName(), type.getPkColumn(), ids, type.getPkColumn());
        Map<Object, List<Map<String, Object>>> children = new HashMap<>();
        if (entry != null) {
            DynamicObjectType et = entry.getItemType();
            String order = et.getProperty("seq") != null ? et.getParentColumn() + ", fseq" : et.getParentColumn() + ", " + et.getPkColumn();
            for (Map<String, Object> r : rows("SELECT * FROM " + et.getTableName() + " ORDER BY " + order)) {
                children.computeIfAbsent(r.get(et.getParentColumn().toLowerCase(Locale.ENGLISH)), k -> new ArrayList<>()).add(r);
            }
        }
        Map<String, Map<Object, Map<String, Object>>> refs = new HashMap<>();
        List<Ctx> out = new ArrayList<>();
        for (Map<String, Object> h : heads) {
            List<Map<String, Object>> cs = entry == null ? null : children.get(h.get(type.getPkColumn().toLowerCase(Locale.ENGLISH)));
            if (cs == null || cs.isEmpty()) {
                out.add(new Ctx(type, h, entry, null, refs));
            } else {
                for (Map<String, Object> c : cs) out.add(new Ctx(type, h, entry, c, refs));
            }
        }
        List<Ctx> kept = new ArrayList<>();
        for (Ctx c : out) {
            boolean ok = true;
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                if (f != null && !f.test(c)) {
                    ok = false;
                    break;
                }
            }
            if (ok) kept.add(c);
        }
        return kept;
    }

    /** Rows of the entity passing the filters: the selected fields (named by alias or path), ordered, at most top (top < 0: all). */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBys, int top) {
        MainEntityType type = Store.entity(entity);
        if (selectFields != null && "*".equals(selectFields.trim())) {
            // every field of the entity itself, entries left out
            List<String> all = new ArrayList<>();
            for (IDataEntityProperty p : type.getProperties()) if (!((DynamicProperty) p).isCollection()) all.add(p.getName());
            selectFields = String.join(",", all);
        }
        List<String[]> sel = selectors(selectFields);
        List<String> paths = new ArrayList<>();
        List<Expr> exprs = new ArrayList<>();
        List<String> aggs = new ArrayList<>();
        for (String[] s : sel) {
            java.util.regex.Matcher m = AGGREGATE.matcher(s[0].trim());
            if (m.matches()) aggs.add(m.group(1).toLowerCase(Locale.ENGLISH));
        }
        boolean aggregate = !sel.isEmpty() && aggs.size() == sel.size();
        for (String[] s : sel) {
            Expr e = Expr.parse(aggregate ? s[0].trim().replaceFirst("^\\w+\\s*\\((.*)\\)$", "$1") : s[0]);
            e.names(paths);
            exprs.add(e);
        }
        List<String[]> orders = new ArrayList<>();
        for (String o : orderBys == null ? new String[0] : orderBys.split(",")) {
            if (o.trim().isEmpty()) continue;
            String[] p = o.trim().split("\\s+");
            String path = p[0];
            for (String[] s : sel) {
                if (s[1].equalsIgnoreCase(p[0])) path = s[0];
            }
            orders.add(new String[]{path, p.length > 1 ? p[1] : "asc"});
            paths.add(path);
        }
        List<Ctx> ctxs = contexts(type, paths, filters);
        Comparator<Ctx> cmp = null;
        for (String[] o : orders) {
            Comparator<Ctx> c = (a, b) -> Expr.compare(a.apply(o[0]), b.apply(o[0]));
            if ("desc".equalsIgnoreCase(o[1])) c = c.reversed();
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) ctxs.sort(cmp);
        if (!aggregate && top >= 0 && ctxs.size() > top) ctxs = ctxs.subList(0, top);
        DynamicObjectType rt = new DynamicObjectType(entity);
        for (String[] s : sel) {
            if (rt.getProperty(s[1]) == null) rt.addProperty(new DynamicProperty(s[1], "any", null, null));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rt, null);
        if (aggregate) {
            DynamicObject o = new DynamicObject(rt);
            for (int i = 0; i < sel.size(); i++) o.setRaw(rt.getProperty(sel.get(i)[1]).getName(), aggregate(aggs.get(i), exprs.get(i), ctxs), false);
            out.add(o);
            return out;
        }
        for (Ctx c : ctxs) {
            DynamicObject o = new DynamicObject(rt);
            for (int i = 0; i < sel.size(); i++) o.setRaw(rt.getProperty(sel.get(i)[1]).getName(), exprs.get(i).eval(c), false);
            out.add(o);
        }
        return out;
    }

    private static final java.util.regex.Pattern AGGREGATE = java.util.regex.Pattern.compile("(?i)(count|max|min|sum|avg)\\s*\\((.+)\\)");

    /** An aggregate (count, max, min, sum, avg) of the expression over the rows, nulls left out, as SQL gives it. */
    private static Object aggregate(String fn, Expr e, List<Ctx> ctxs) {
        List<Object> vs = new ArrayList<>();
        for (Ctx c : ctxs) {
            Object v = e.eval(c);
            if (v != null) vs.add(v);
        }
        if ("count".equals(fn)) return (long) vs.size();
        if (vs.isEmpty()) return null;
        if ("max".equals(fn) || "min".equals(fn)) {
            Object best = vs.get(0);
            for (Object v : vs) if ("max".equals(fn) ? Expr.compare(v, best) > 0 : Expr.compare(v, best) < 0) best = v;
            return best;
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (Object v : vs) sum = sum.add(new BigDecimal(v.toString()));
        return "sum".equals(fn) ? sum : sum.divide(BigDecimal.valueOf(vs.size()), 10, java.math.RoundingMode.HALF_UP);
    }

    /** The ids of the entity's rows passing the filters, in id order. */
    public static List<Object> ids(String entity, QFilter[] filters) {
        MainEntityType type = Store.entity(entity);
        LinkedHashMap<Object, Boolean> ids = new LinkedHashMap<>();
        for (Ctx c : contexts(type, new ArrayList<>(), filters)) ids.put(c.apply("id"), Boolean.TRUE);
        return new ArrayList<>(ids.keySet());
    }

    // ---- objects ----

    public static DynamicObject loadRef(String entity, Object id) {
        DynamicObject[] r = load(Store.entity(entity), Arrays.asList(id));
        return r.length == 0 ? null : r[0];
    }

    /** Whole objects (entries included; references read on first use) of the given ids, in the order of the ids. */
    public static DynamicObject[] load(DynamicObjectType type, Collection<?> ids) {
        if (type.getTableName() == null) throw new IllegalArgumentException(type.getName() + " is not a stored entity");
        List<DynamicObject> objs = build(type, rowsIn(type.getTableName(), type.getPkColumn(), ids, null), null);
        Map<Object, DynamicObject> byId = new HashMap<>();
        for (DynamicObject o : objs) byId.put(o.getPkValue(), o);
        List<DynamicObject> out = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject o = byId.get(key(id));
            if (o != null) out.add(o);
        }
        return out.toArray(new DynamicObject[0]);
    }

    private static List<DynamicObject> build(DynamicObjectType type, List<Map<String, Object>> rows, DynamicObjectCollection into) {
        List<DynamicObject> out = new ArrayList<>();
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (Map<String, Object> r : rows) {
            DynamicObject o = new DynamicObject(type);
            for (IDataEntityProperty ip : type.getProperties()) {
                DynamicProperty p = (DynamicProperty) ip;
                if (p.isCollection()) continue;
                Object v = fromColumn(p, column(r, p));
                o.setRaw(p.getName(), p.isRef() && Long.valueOf(0L).equals(v) ? null : v, p.isRef());
            }
            o.getDataEntityState().setFromDatabase(true);
            if (into != null) into.add(o);
            out.add(o);
            byId.put(o.getPkValue(), o);
        }
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (!p.isCollection() || byId.isEmpty()) continue;
            DynamicObjectType it = p.getItemType();
            String order = it.getProperty("seq") != null ? "fseq" : it.getPkColumn();
            Map<Object, List<Map<String, Object>>> groups = new LinkedHashMap<>();
            for (Map<String, Object> r : rowsIn(it.getTableName(), it.getParentColumn(), byId.keySet(), order)) {
                groups.computeIfAbsent(r.get(it.getParentColumn().toLowerCase(Locale.ENGLISH)), k -> new ArrayList<>()).add(r);
            }
            for (Map.Entry<Object, DynamicObject> e : byId.entrySet()) {
                List<Map<String, Object>> g = groups.get(e.getKey());
                if (g != null) build(it, g, e.getValue().getDynamicObjectCollection(p.getName()));
            }
        }
        return out;
    }

    public static Map<Object, DynamicObject> loadCached(MainEntityType type, Collection<?> ids) {
        Map<Object, DynamicObject> cache = CACHE.computeIfAbsent(type.getName(), k -> new ConcurrentHashMap<>());
        List<Object> missing = new ArrayList<>();
        for (Object id : ids) {
            if (!cache.containsKey(key(id))) missing.add(id);
        }
        if (!missing.isEmpty()) {
            for (DynamicObject o : load(type, missing)) cache.put(o.getPkValue(), o);
        }
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (Object id : ids) {
            if (cache.containsKey(key(id))) out.put(id, cache.get(key(id)));
        }
        return out;
    }

    /** Writes the objects (new ones get an id), replacing their entries' rows. */
    public static void save(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            DynamicObjectType t = o.getDynamicObjectType();
            if (t.getTableName() == null) throw new IllegalArgumentException(t.getName() + " is not a stored entity");
            write(o, null);
            clearCache(t.getName());
        }
    }

    private static void write(DynamicObject o, Object parentId) {
        DynamicObjectType t = o.getDynamicObjectType();
        Object id = o.getPkValue();
        if (id == null || id instanceof Number && ((Number) id).longValue() == 0L) {
            id = ID.genLongId();
            o.set("id", id);
        }
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.isCollection()) continue;
            cols.add(p.getColumn());
            vals.add(toColumn(p, o.getRaw(p.getName())));
        }
        if (t.getParentColumn() != null) {
            cols.add(t.getParentColumn());
            vals.add(parentId);
        }
        String sql = "MERGE INTO " + t.getTableName() + " (" + String.join(",", cols) + ") KEY (" + t.getPkColumn() + ") VALUES ("
                + String.join(",", java.util.Collections.nCopies(cols.size(), "?")) + ")";
        DB.execute(null, sql, vals.toArray());
        o.getDataEntityState().setFromDatabase(true);
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (!p.isCollection()) continue;
            deleteChildren(p.getItemType(), Arrays.asList(id));
            int seq = 0;
            for (DynamicObject c : o.getDynamicObjectCollection(p.getName())) {
                seq++;
                if (c.containsProperty("seq") && c.getInt("seq") == 0) c.set("seq", seq);
                write(c, id);
            }
        }
    }

    private static void deleteChildren(DynamicObjectType it, Collection<?> parentIds) {
        if (parentIds.isEmpty()) return;
        for (IDataEntityProperty ip : it.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (!p.isCollection()) continue;
            List<Object> childIds = new ArrayList<>();
            for (Map<String, Object> r : rowsIn(it.getTableName(), it.getParentColumn(), parentIds, null)) childIds.add(r.get(it.getPkColumn().toLowerCase(Locale.ENGLISH)));
            deleteChildren(p.getItemType(), childIds);
        }
        List<Object> ids = new ArrayList<>(parentIds);
        for (int i = 0; i < ids.size(); i += 500) {
            List<Object> part = ids.subList(i, Math.min(ids.size(), i + 500));
            DB.execute(null, "DELETE FROM " + it.getTableName() + " WHERE " + it.getParentColumn() + " IN ("
                    + String.join(",", java.util.Collections.nCopies(part.size(), "?")) + ")", part.toArray());
        }
    }

    /** Deletes the rows of the ids with their entries; answers how many rows went. */
    public static int delete(DynamicObjectType type, Collection<?> ids) {
        if (ids.isEmpty()) return 0;
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.isCollection()) deleteChildren(p.getItemType(), ids);
        }
        int n = 0;
        List<Object> all = new ArrayList<>(ids);
        for (int i = 0; i < all.size(); i += 500) {
            List<Object> part = all.subList(i, Math.min(all.size(), i + 500));
            n += Store.run(conn -> {
                try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + type.getTableName() + " WHERE " + type.getPkColumn() + " IN ("
                        + String.join(",", java.util.Collections.nCopies(part.size(), "?")) + ")")) {
                    for (int j = 0; j < part.size(); j++) ps.setObject(j + 1, part.get(j));
                    return ps.executeUpdate();
                }
            });
        }
        clearCaches();
        return n;
    }
}
