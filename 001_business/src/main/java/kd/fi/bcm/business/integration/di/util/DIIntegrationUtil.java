package kd.fi.bcm.business.integration.di.util;

import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;

public class DIIntegrationUtil {

    private static final String IMPORT_TABLE = "t_bcm_diimp_";
    private static final String COMPARE_TABLE = "t_bcm_dicmp_";

    private DIIntegrationUtil() {
    }

    /**
     * The import and compare tables routed to a scheme, year and period. p1 tells whether the route
     * and both tables exist; otherwise p2 holds the names to create, numbered after the last route.
     */
    public static Pair<Boolean, Pair<String, String>> getLevelTable(long schemeId, String yearNum, String periodNum) {
        // Matches year and period by number.
        QFilter qf = new QFilter("scheme", "=", schemeId).and("year", "=", yearNum).and("period", "=", periodNum);
        DynamicObject route = QueryServiceHelper.queryOne("di_tableroute", "imptable,comptable", qf.toArray());
        if (route != null) {
            String imp = route.getString("imptable");
            String cmp = route.getString("comptable");
            // True only when both routed tables exist. A route with a missing table returns its
            // names with false, so they are recreated under the same names.
            if (DB.exitsTable(BCMConstant.DBROUTE, imp) && DB.exitsTable(BCMConstant.DBROUTE, cmp)) {
                return Pair.onePair(true, Pair.onePair(imp, cmp));
            }
            return Pair.onePair(false, Pair.onePair(imp, cmp));
        }
        // Scans the routes of every scheme, so numbers never repeat across schemes. With no routes
        // the first tables are numbered 1; if the highest order is 7, t_bcm_diimp_8 and
        // t_bcm_dicmp_8 are returned.
        int order = 0;
        for (DynamicObject row : QueryServiceHelper.query("di_tableroute", "order", null)) {
            order = Math.max(order, row.getInt("order"));
        }
        order++;
        return Pair.onePair(false, Pair.onePair(IMPORT_TABLE + order, COMPARE_TABLE + order));
    }

    public static void dropTable(String tableName) {
        // Dropping a table that does not exist does nothing.
        if (DB.exitsTable(BCMConstant.DBROUTE, tableName)) {
            DB.execute(BCMConstant.DBROUTE, "drop table " + tableName);
        }
    }

    /**
     * Whether the scheme has a special mapping.
     */
    public static boolean getSpecialMappingStatus(long schemeId) {
        QFilter qf = new QFilter("scheme", "=", schemeId).and("mappedtype", "=", DimMappTypeEnum.SPECIAL.getCode());
        return QueryServiceHelper.exists("bcm_isdimmap", qf.toArray());
    }

    public static String getBaseEntListNumberById(long id) {
        DynamicObject baseEnt = QueryServiceHelper.queryOne("bcm_isbaseentlist", "number", new QFilter("id", "=", id).toArray());
        return baseEnt == null ? null : baseEnt.getString("number");
    }

    /**
     * Indexed by scope code. Slot 0 is never selected.
     */
    private static final String[] SCOPE_SYMBOLS = {"in", "in", "between", "like", "in", "not in", "not between", "not like", "not in"};

    /**
     * The source members of a member mapping, joined with commas, keyed by the symbol of its scope
     * (1 equal, 2 between, 3 like, 4 in, 5 not equal, 6 not between, 7 not like, 8 not in).
     */
    public static Map<String, String> getSrcNumber(DynamicObjectCollection srcMapEntry) {
        Map<String, String> result = new HashMap<>(4);
        if (srcMapEntry == null || srcMapEntry.isEmpty()) {
            return result;
        }
        StringJoiner joiner = new StringJoiner(",");
        for (DynamicObject entry : srcMapEntry) {
            joiner.add(entry.getString("srcmembnumber"));
        }
        // The first entry's scope decides the symbol for all members. A scope of 0, below 0 or
        // above 8 falls back to "in". For example, members A and B with scope 2 give {"between":
        // "A,B"}.
        int scope = srcMapEntry.get(0).getInt("scope");
        result.put(scope > 0 && scope < SCOPE_SYMBOLS.length ? SCOPE_SYMBOLS[scope] : "in", joiner.toString());
        return result;
    }
}
