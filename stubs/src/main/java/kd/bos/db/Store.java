// Stand-in for the host platform's data store: one in-process H2 database for every route, the thread-bound
// transactions of TX, and the entity metadata with its tables.
//
// Entity metadata: every classpath resource metadata/*.json (folders and jars) holding a "table" key describes one entity:
//   {"number": "bcm_model", "table": "t_bcm_model", "pk": "fid",
//    "fields": {"number": "string", "name": "localestring", "model": "basedata:bcm_model", "amount": "decimal@famount"},
//    "entries": {"entryentity": {"table": "t_bcm_model_entry", "fields": {...}, "entries": {...}}}}
// Field types: string, text, combo, localestring (text of the default language), integer, long, decimal, boolean (char '1'/'0'),
// date, basedata:<entity> (the id of the referenced row), mulbasedata:<entity>[@table] (rows fpkid, fid, fbasedataid of table
// <table>_<field> by default). A column defaults to f<field>, f<field>id for basedata; "@column" names another one.
// A column's default value is the kind's zero ('0' for boolean, '' for text); "=value" at the end gives another one
// (e.g. "enable": "boolean=1"), for the host's column defaults that rows inserted with SQL rely on.
// Every entity has "id" (column "pk", default fid); an entry has "id" (pk, default fentryid, fdetailid in an entry of an entry),
// "seq" (fseq) and the id of its parent row ("parent", default the parent's pk column). A table with localestring fields
// also gets <table>_l (fpkid, its pk, flocaleid and those columns) for the translations callers write with SQL.
package kd.bos.db;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import org.apache.commons.io.IOUtils;

public final class Store {
    private static final String URL = "jdbc:h2:mem:kdbos;DB_CLOSE_DELAY=-1";
    private static final Map<String, MainEntityType> ENTITIES = new ConcurrentHashMap<>();
    private static final Set<String> READ = new HashSet<>();
    private static final ThreadLocal<Deque<Frame>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);
    private static volatile boolean started;
    private static final List<String> KINDS = java.util.Arrays.asList("string", "text", "combo", "localestring", "integer", "long", "decimal",
            "boolean", "date", "basedata", "mulbasedata");

    /** A transaction: its connection and whether it must roll back. */
    static final class Frame {
        final Connection conn;
        boolean rollback;
        Frame(Connection conn) { this.conn = conn; }
    }

    public interface Work<T> {
        T run(Connection conn) throws SQLException;
    }

    private Store() {
    }

    public static Connection open() {
        try {
            return DriverManager.getConnection(URL, "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the work on the thread's transaction connection, or on a connection of its own (auto-commit). */
    public static <T> T run(Work<T> work) {
        if (!started) init();
        Deque<Frame> frames = FRAMES.get();
        try {
            if (!frames.isEmpty()) return work.run(frames.peek().conn);
            try (Connection conn = open()) {
                return work.run(conn);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    static Frame current() {
        return FRAMES.get().peek();
    }

    static Frame begin() {
        if (!started) init();
        try {
            Connection conn = open();
            conn.setAutoCommit(false);
            Frame f = new Frame(conn);
            FRAMES.get().push(f);
            return f;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    static void end(Frame f) {
        FRAMES.get().remove(f);
        try (Connection conn = f.conn) {
            if (f.rollback) conn.rollback();
            else conn.commit();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Reads every entity metadata file on the classpath and creates the tables; a file read before is skipped. Runs on first use. */
    public static synchronized void init() {
        started = true;
        try {
            Enumeration<URL> roots = Store.class.getClassLoader().getResources("metadata");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("jar".equals(root.getProtocol())) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                        String n = en.nextElement().getName();
                        if (n.startsWith("metadata/") && n.endsWith(".json") && n.indexOf('/', 9) < 0) {
                            read(root.toString() + n.substring(8), Store.class.getClassLoader().getResource(n));
                        }
                    }
                } else {
                    File[] files = new File(root.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                    for (File f : files == null ? new File[0] : files) read(f.getPath(), f.toURI().toURL());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("entity metadata: " + e.getMessage(), e);
        }
    }

    private static void read(String key, URL url) throws Exception {
        if (!READ.add(key)) return;
        String text;
        try (InputStream in = url.openStream()) {
            text = IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        if (!text.trim().startsWith("{")) return;
        JSONObject js = JSON.parseObject(text, Feature.OrderedField);
        if (!js.containsKey("table")) return;
        if (js.getString("number") == null) throw new IllegalStateException(key + ": entity metadata without \"number\"");
        MainEntityType type = new MainEntityType(js.getString("number"));
        List<String> ddl = new ArrayList<>();
        define(type, js, null, ddl);
        try (Connection conn = open(); Statement st = conn.createStatement()) {
            for (String sql : ddl) st.execute(sql);
        }
        ENTITIES.put(type.getName(), type);
    }

    private static void define(DynamicObjectType type, JSONObject js, DynamicObjectType parent, List<String> ddl) {
        String table = js.getString("table");
        String pk = js.getString("pk") != null ? js.getString("pk") : parent == null ? "fid" : parent.getParent() == null ? "fentryid" : "fdetailid";
        String parentCol = parent == null ? null : js.getString("parent") != null ? js.getString("parent") : parent.getPkColumn();
        type.setTable(table, pk, parentCol, parent);
        type.addProperty(new DynamicProperty("id", "long", pk, null));
        ddl.add("CREATE TABLE IF NOT EXISTS " + table + " (" + pk + " BIGINT PRIMARY KEY)");
        if (parent != null) {
            type.addProperty(new DynamicProperty("seq", "integer", "fseq", null));
            ddl.add(addColumn(table, "fseq", "integer"));
            ddl.add(addColumn(table, parentCol, "long"));
        }
        JSONObject fields = js.getJSONObject("fields");
        for (String name : fields == null ? new HashSet<String>() : fields.keySet()) {
            if (type.getProperty(name) != null) continue;
            String spec = fields.getString(name);
            String dflt = spec.contains("=") ? spec.substring(spec.indexOf('=') + 1) : null;
            spec = dflt == null ? spec : spec.substring(0, spec.indexOf('='));
            String at = spec.contains("@") ? spec.substring(spec.indexOf('@') + 1) : null;
            spec = at == null ? spec : spec.substring(0, spec.indexOf('@'));
            String kind = spec.contains(":") ? spec.substring(0, spec.indexOf(':')) : spec;
            String ref = spec.contains(":") ? spec.substring(spec.indexOf(':') + 1) : null;
            if (!KINDS.contains(kind)) throw new IllegalStateException(type.getName() + "." + name + ": unknown field type " + kind);
            if ("mulbasedata".equals(kind)) {
                DynamicProperty p = type.addProperty(new DynamicProperty(name, kind, null, ref));
                DynamicObjectType item = new DynamicObjectType(type.getName() + "." + name);
                String t = at != null ? at : table + "_" + name;
                item.setTable(t, "fpkid", pk, type);
                item.addProperty(new DynamicProperty("id", "long", "fpkid", null));
                item.addProperty(new DynamicProperty("fbasedataid", "basedata", "fbasedataid", ref));
                ddl.add("CREATE TABLE IF NOT EXISTS " + t + " (fpkid BIGINT PRIMARY KEY)");
                ddl.add(addColumn(t, pk, "long"));
                ddl.add(addColumn(t, "fbasedataid", "long"));
                p.setItemType(item);
                continue;
            }
            String col = at != null ? at : "f" + name.toLowerCase() + ("basedata".equals(kind) ? "id" : "");
            type.addProperty(new DynamicProperty(name, kind, col, ref));
            ddl.add(addColumn(table, col, kind));
            if (dflt != null) ddl.add("ALTER TABLE " + table + " ALTER COLUMN " + col + " SET DEFAULT '" + dflt.replace("'", "''") + "'");
            if ("localestring".equals(kind)) {
                ddl.add("CREATE TABLE IF NOT EXISTS " + table + "_l (fpkid VARCHAR PRIMARY KEY)");
                ddl.add(addColumn(table + "_l", pk, "long"));
                ddl.add(addColumn(table + "_l", "flocaleid", "string"));
                ddl.add(addColumn(table + "_l", col, kind));
            }
        }
        JSONObject entries = js.getJSONObject("entries");
        for (String name : entries == null ? new HashSet<String>() : entries.keySet()) {
            DynamicObjectType item = new DynamicObjectType(name);
            define(item, entries.getJSONObject(name), type, ddl);
            type.addProperty(new DynamicProperty(name, "entry", null, null)).setItemType(item);
        }
    }

    private static String addColumn(String table, String col, String kind) {
        String sql;
        switch (kind) {
            case "integer": sql = "INT DEFAULT 0"; break;
            case "long": case "basedata": sql = "BIGINT DEFAULT 0"; break;
            case "decimal": sql = "DECIMAL(38,10) DEFAULT 0"; break;
            case "boolean": sql = "CHAR(1) DEFAULT '0'"; break;
            case "date": sql = "TIMESTAMP"; break;
            default: sql = "VARCHAR DEFAULT ''";
        }
        return "ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + col + " " + sql;
    }

    /** The entity's metadata; fails naming the entity when no metadata file describes it. */
    public static MainEntityType entity(String number) {
        MainEntityType t = ENTITIES.get(number);
        if (t == null) {
            init();
            t = ENTITIES.get(number);
        }
        if (t == null) throw new IllegalStateException("no entity metadata for '" + number + "' (metadata/" + number + ".json)");
        return t;
    }

    /** A decimal read from the store, without the trailing zeros of the column's scale. */
    public static BigDecimal plain(BigDecimal d) {
        BigDecimal s = d.stripTrailingZeros();
        return s.scale() < 0 ? s.setScale(0) : s;
    }
}
