// Stand-in for the host platform's kd.bos.db.DB: runs SQL on the one in-process store (every route), inside the thread's
// transaction when one is open; adapts on the way the dialect H2 lacks (DELETE without FROM, INSERT without INTO, the
// "if not exists (select 1 from ksql_indexes where ksql_indname = 'x') create index / alter table add constraint" guard).
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.SqlParameter;
import kd.bos.orm.impl.OrmEngine;

public class DB {
    private static final Pattern DELETE_NO_FROM = Pattern.compile("^(\\s*delete)\\s+(?!from\\b)", Pattern.CASE_INSENSITIVE);
    private static final Pattern INSERT_NO_INTO = Pattern.compile("^(\\s*insert)\\s+(?!into\\b)", Pattern.CASE_INSENSITIVE);
    private static final Pattern INDEX_GUARD = Pattern.compile(
            "^\\s*if\\s+not\\s+exists\\s*\\(\\s*select\\s+1\\s+from\\s+ksql_indexes\\s+where\\s+ksql_indname\\s*=\\s*'[^']*'\\s*\\)\\s*"
                    + "(create\\s+index|alter\\s+table\\s+\\S+\\s+add\\s+constraint)\\s+", Pattern.CASE_INSENSITIVE);

    private static final Pattern ADD_PK = Pattern.compile("^\\s*alter\\s+table\\s+(\\S+)\\s+add\\s+constraint\\s+.*primary\\s+key\\s*\\(([^)]*)\\)",
            Pattern.CASE_INSENSITIVE);

    static String adapt(String sql) {
        String s = sql.trim();
        if (s.endsWith(";")) s = s.substring(0, s.length() - 1);
        s = INDEX_GUARD.matcher(s).replaceFirst("$1 if not exists ");
        s = INSERT_NO_INTO.matcher(s).replaceFirst("$1 into ");
        return DELETE_NO_FROM.matcher(s).replaceFirst("$1 from ");
    }

    static Object[] values(Object params) {
        if (params == null) return new Object[0];
        if (params instanceof SqlParameter[]) {
            SqlParameter[] ps = (SqlParameter[]) params;
            Object[] vs = new Object[ps.length];
            for (int i = 0; i < ps.length; i++) vs[i] = ps[i].getValue();
            return vs;
        }
        return params instanceof List ? ((List<?>) params).toArray() : (Object[]) params;
    }

    static void bind(PreparedStatement ps, Object[] vs) throws SQLException {
        for (int i = 0; i < vs.length; i++) {
            Object v = vs[i];
            if (v instanceof Date && !(v instanceof java.sql.Timestamp)) v = new java.sql.Timestamp(((Date) v).getTime());
            else if (v instanceof Boolean) v = (Boolean) v ? "1" : "0";
            ps.setObject(i + 1, v);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, (Object[]) null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        OrmEngine.clearCaches();
        String adapted = adapt(sql);
        return Store.run(conn -> {
            java.util.regex.Matcher pk = ADD_PK.matcher(adapted);
            if (pk.find()) {
                // H2 keys only columns that refuse null; the host's tables are made so.
                for (String col : pk.group(2).split(",")) {
                    try (PreparedStatement ps = conn.prepareStatement("ALTER TABLE " + pk.group(1) + " ALTER COLUMN " + col.trim() + " SET NOT NULL")) {
                        ps.execute();
                    }
                }
            }
            try (PreparedStatement ps = conn.prepareStatement(adapted)) {
                bind(ps, values(params));
                return ps.execute();
            }
        });
    }

    public static boolean execute(DBRoute route, String sql, SqlParameter[] params) {
        return execute(route, sql, values(params));
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        OrmEngine.clearCaches();
        return Store.run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(adapt(sql))) {
                for (Object[] p : params) {
                    bind(ps, values(p));
                    ps.addBatch();
                }
                return params.isEmpty() ? new int[0] : ps.executeBatch();
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /**
     * Here algoKey and route are ignored, and every row is read into memory before the DataSet is
     * returned. The platform's DataSet instead reads from the database as it is iterated and must
     * be closed.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Store.run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(adapt(sql))) {
                bind(ps, values(params));
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    int n = md.getColumnCount();
                    String[] names = new String[n];
                    DataType[] types = new DataType[n];
                    for (int i = 0; i < n; i++) {
                        names[i] = md.getColumnLabel(i + 1).toLowerCase(Locale.ENGLISH);
                        types[i] = DataType.of(md.getColumnType(i + 1));
                    }
                    RowMeta meta = RowMetaFactory.createRowMeta(names, types);
                    List<Object[]> rows = new ArrayList<>();
                    while (rs.next()) {
                        Object[] row = new Object[n];
                        for (int i = 0; i < n; i++) row[i] = read(rs.getObject(i + 1));
                        rows.add(row);
                    }
                    return new DataSet(meta, rows);
                }
            }
        });
    }

    /** A value read from the store in the plain Java type the callers use. */
    public static Object read(Object v) throws SQLException {
        if (v instanceof BigDecimal) return Store.plain((BigDecimal) v);
        if (v instanceof java.sql.Timestamp) return new Date(((java.sql.Timestamp) v).getTime());
        if (v instanceof java.sql.Clob) return ((java.sql.Clob) v).getSubString(1, (int) ((java.sql.Clob) v).length());
        return v;
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return getTables(route).stream().anyMatch(t -> t.equalsIgnoreCase(table));
    }

    public static List<String> getTables(DBRoute route) {
        return Store.run(conn -> {
            List<String> names = new ArrayList<>();
            try (ResultSet rs = conn.getMetaData().getTables(null, "PUBLIC", null, new String[]{"TABLE"})) {
                while (rs.next()) names.add(rs.getString("TABLE_NAME").toLowerCase(Locale.ENGLISH));
            }
            return names;
        });
    }

    public static List<String> getColumnNames(DBRoute route, String table) {
        List<String> names = new ArrayList<>();
        for (FieldInfo f : getFieldInfo(route, table)) names.add(f.getFieldName());
        return names;
    }

    public static List<FieldInfo> getFieldInfo(DBRoute route, String table) {
        return Store.run(conn -> columns(conn, table));
    }

    private static List<FieldInfo> columns(Connection conn, String table) throws SQLException {
        List<FieldInfo> fields = new ArrayList<>();
        try (ResultSet rs = conn.getMetaData().getColumns(null, "PUBLIC", table.toUpperCase(Locale.ENGLISH), null)) {
            while (rs.next()) {
                String type = rs.getString("TYPE_NAME").toLowerCase(Locale.ENGLISH);
                type = type.equals("character varying") ? "varchar" : type.equals("character") ? "char" : type.equals("timestamp") ? "datetime" : type;
                if (type.equals("numeric") || type.equals("decimal")) {
                    type = "decimal(" + rs.getInt("COLUMN_SIZE") + "," + rs.getInt("DECIMAL_DIGITS") + ")";
                }
                fields.add(new FieldInfo(rs.getString("COLUMN_NAME").toLowerCase(Locale.ENGLISH), type));
            }
        }
        return fields;
    }
}
