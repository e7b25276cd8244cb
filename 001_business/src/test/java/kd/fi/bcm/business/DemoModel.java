package kd.fi.bcm.business;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.starter.Start;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.AggOprtEnum;

/** The sample model of 002_formplugin/samples/model.json in the store, with its cube (the start builds it as the module does). */
public final class DemoModel {
    public static final String MODEL_NUM = "MOD01";
    /**
     * Ids of the sample data rows; tests pass them straight to services, so they must match
     * model.json.
     */
    public static final long MODEL = 9100L, G01 = 9302L, E01 = 9303L, E02 = 9304L, A1001 = 9306L, MRPT = 9309L, FY2024 = 9311L,
            M01 = 9313L, M02 = 9314L, M03 = 9315L, CNY = 9317L;
    /**
     * Read and written only under the class lock.
     */
    private static boolean loaded;
    private static final Set<String> files = new HashSet<>();

    private DemoModel() {
    }

    public static synchronized void load() throws Exception {
        // Runs on every call, before the loaded check, so each caller gets a request context with
        // user 1 even once the data is in.
        Store.init();
        RequestContext.create(true).setUserId("1");
        if (loaded) {
            return;
        }
        // Resolved against the working directory, which must sit beside 002_formplugin.
        Start.loadData("../002_formplugin/samples/model.json");
        // Set only after loading returns, so a load that throws is tried again on the next call.
        loaded = true;
    }

    /** The sample model, then the rows of a data file of the tests, loaded once however many tests use it. */
    public static synchronized void load(String file) throws Exception {
        load();
        // Keyed by the path string, so one file given under two spellings is loaded twice.
        if (files.add(file)) {
            Start.loadData(file);
        }
    }

    /** Adds a member under a dimension's root when it is missing: its row (the member cache reloads) and the cube member. */
    public static synchronized void addMember(String entity, String dimNum, long dimId, long rootId, long id, String number) {
        // An existing id returns at once, even if its number differs from the one asked for.
        if (QueryServiceHelper.exists(entity, new QFilter("id", "=", id).toArray())) {
            return;
        }
        DynamicObject m = BusinessDataServiceHelper.newDynamicObject(entity);
        m.set("id", id);
        m.set("number", number);
        m.set("name", number);
        m.set("model", MODEL);
        m.set("parent", rootId);
        m.set("dimension", dimId);
        // E.g. Entity!E03 for dimension Entity and member E03.
        m.set("longnumber", dimNum + "!" + number);
        m.set("level", 2);
        m.set("isleaf", true);
        m.set("storagetype", "1");
        m.set("aggoprt", "1");
        SaveServiceHelper.save(new DynamicObject[]{m});
        // Cache keys start with MOD01#entity, so this drops every cached entry for that entity.
        GlobalCacheServiceHelper.getDimMemberCache().invalidateStartsWithKey(MODEL_NUM + "#" + entity);
        OlapServiceHelper.createMember(MODEL_NUM, dimNum, number, AggOprtEnum.ADD.getIntSign(), dimNum);
    }

    /** Writes the money of the cell given as "Dimension=member" pairs (the others at their default members). */
    public static void put(Object value, String... cell) {
        SaveCommandInfo info = new SaveCommandInfo();
        String[] dims = new String[cell.length];
        String[] mems = new String[cell.length];
        for (int i = 0; i < cell.length; i++) {
            // Each pair needs an '=', or indexing throws ArrayIndexOutOfBoundsException; a member
            // is cut at any second '='.
            dims[i] = cell[i].split("=")[0];
            mems[i] = cell[i].split("=")[1];
        }
        info.setDimensions(dims);
        info.setMeasures(new String[]{"FMONEY"});
        // Try-with-resources closes the connection even when the write throws.
        try (OlapConnection conn = OlapServiceHelper.getOlapConnection(MODEL_NUM)) {
            conn.Open();
            new OlapCommand(conn, info).CreateWriter().write(dims, mems, new String[]{"FMONEY"}, new Object[]{value});
        }
    }

    /** The money of the cells matching the "Dimension=member" filters, summed; null when there is none. */
    public static BigDecimal get(String... filter) {
        SelectCommandInfo q = new SelectCommandInfo();
        q.addDims("Entity");
        for (String f : filter) {
            q.addFilter(f.split("=")[0], f.split("=")[1]);
        }
        q.addMeasures("FMONEY");
        Map<String, Object> rows = OlapServiceHelper.queryData(q, MODEL_NUM);
        // Starts null, so no matching value returns null, not zero; null values are skipped: 10,
        // null and 2.5 sum to 12.5.
        BigDecimal sum = null;
        for (Object v : rows.values()) {
            sum = v == null ? sum : sum == null ? new BigDecimal(v.toString()) : sum.add(new BigDecimal(v.toString()));
        }
        return sum;
    }
}
