/*
 * Prepares integration schemes for a year and period through the service DIDataHandleFactory
 * returns for a type. The tests check the route row, the real column names of the tables it
 * builds, its label rows, and the error log on failure. Schemes are saved row by row, and a second
 * createPlan on the same scheme and period must reuse what the first one built.
 */
package kd.fi.bcm.business.integration.di.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.DemoModel;
import kd.fi.bcm.common.BCMConstant;

/** Preparing a model-to-model (DICM) integration scheme for a period: its import and compare tables are built once and routed. */
class DIModelDataHandleServiceTest {

    @BeforeAll
    static void model() throws Exception {
        DemoModel.load();
    }

    /**
     * The values are name/value pairs, so their count must be even, or values[i + 1] goes out of
     * range.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    /**
     * Each scheme gets metric amount, text field memo, base fields acct and org, and one dimension
     * map whose number is the mapping text, with mappedtype "1".
     */
    private static long scheme(String number, String mapping) {
        long id = save("bcm_isscheme", "number", number, "model", DemoModel.MODEL, "singlemetric", "amount", "textfield", "memo").getLong("id");
        save("bcm_isbaseentlist", "number", "acct", "scheme", id);
        save("bcm_isbaseentlist", "number", "org", "scheme", id);
        save("bcm_isdimmap", "number", mapping, "scheme", id, "mappedtype", "1");
        return id;
    }

    /**
     * Names are lowercased and sorted so comparisons do not depend on the database's case or
     * column order.
     */
    private static Set<String> columns(String table) {
        Set<String> cols = new TreeSet<>();
        DB.getColumnNames(BCMConstant.DBROUTE, table).forEach(c -> cols.add(c.toLowerCase()));
        return cols;
    }

    @Test
    void theSchemesTablesAreBuiltOnceAndRouted() {
        long id = scheme("DICM01", "Account-ACCT");
        IDIDataHandleService service = DIDataHandleFactory.getDataHandleService("DICM");
        service.createPlan(id, DemoModel.FY2024, DemoModel.M01);
        DynamicObject route = QueryServiceHelper.queryOne("di_tableroute", "imptable,comptable,year,period",
                new QFilter("scheme", "=", id).toArray());
        assertEquals("FY2024", route.getString("year"));
        assertEquals("M_M01", route.getString("period"));
        String imp = route.getString("imptable");
        assertTrue(imp.startsWith("t_bcm_diimp_"), imp);
        // The base fields acct and org, the metric amount and the text memo become f-prefixed
        // columns beside fid, fexecuteid and fdatafrom.
        assertEquals("[facct, famount, fdatafrom, fexecuteid, fid, fmemo, forg]", columns(imp).toString());
        Set<String> cmp = columns(route.getString("comptable"));
        // The mapping Account-ACCT gives the source column facct_s and the target faccount_t. org
        // is not in any mapping, so forg_s is absent.
        assertTrue(cmp.contains("facct_s") && cmp.contains("faccount_t") && cmp.contains("famount_sum_s") && cmp.contains("fimpid"), cmp.toString());
        assertTrue(!cmp.contains("forg_s"), cmp.toString());
        assertEquals(2, QueryServiceHelper.query("di_tablelabel", "attrname", new QFilter("scheme", "=", id).toArray()).size());

        // A row is put into the import table before the second createPlan; the test then expects
        // one route row and the row still there, so the table is reused, not rebuilt.
        DB.execute(BCMConstant.DBROUTE, "insert into " + imp + " (fid, fexecuteid) values (1, 1)");
        DIDataHandleFactory.getDataHandleService("DICM").createPlan(id, DemoModel.FY2024, DemoModel.M01);
        assertEquals(1, QueryServiceHelper.query("di_tableroute", "id", new QFilter("scheme", "=", id).toArray()).size());
        assertTrue(DB.queryDataSet("t", BCMConstant.DBROUTE, "select fid from " + imp).hasNext());
    }

    @Test
    void aBrokenMappingFailsThePlanAndIsLogged() {
        // The mapping "Account" has no "-" part, and the plan fails.
        long id = scheme("DICM02", "Account");
        KDBizException e = assertThrows(KDBizException.class,
                () -> DIDataHandleFactory.getDataHandleService("DICM").createPlan(id, DemoModel.FY2024, DemoModel.M02));
        assertTrue(e.getMessage().startsWith("创建表失败："), e.getMessage());
        assertEquals(null, QueryServiceHelper.queryOne("di_tableroute", "id", new QFilter("scheme", "=", id).toArray()));
        // The log entry starts with scheme number, year and period joined as "DICM02|FY2024M_M02".
        assertTrue(QueryServiceHelper.exists("bcm_errorlog", new QFilter("content", "like", "DICM02|FY2024M_M02%").toArray()));
    }

    @Test
    void theSourceFieldsOfASchemeOnATableAreListedOnce() {
        long id = save("bcm_isscheme", "number", "AUTO05", "model", DemoModel.MODEL, "datasrctype", "1", "extendstable", "t_bcm_isdimmap").getLong("id");
        // Runs twice for a scheme whose source table is t_bcm_isdimmap; the set of field numbers
        // must equal that table's lowercased columns.
        new DIBaseEntAutoCreateService(id).excute();
        new DIBaseEntAutoCreateService(id).excute();
        Set<String> fields = new TreeSet<>();
        QueryServiceHelper.query("bcm_isbaseentlist", "number", new QFilter("scheme", "=", id).toArray()).forEach(r -> fields.add(r.getString("number")));
        assertEquals(columns("t_bcm_isdimmap"), fields);
    }

    @Test
    void aSecondPeriodOfADiSchemeKeepsTheLabelsOfTheFirstPeriodsTable() {
        // For both DI and DICM, the label rows of the M01 import table must still number 2 after a
        // plan for M02.
        for (String type : new String[]{"DI", "DICM"}) {
            long id = scheme(type + "07", "Account-ACCT");
            DIDataHandleFactory.getDataHandleService(type).createPlan(id, DemoModel.FY2024, DemoModel.M01);
            String imp = QueryServiceHelper.queryOne("di_tableroute", "imptable", new QFilter("scheme", "=", id).toArray()).getString("imptable");
            DIDataHandleFactory.getDataHandleService(type).createPlan(id, DemoModel.FY2024, DemoModel.M02);
            assertEquals(2, QueryServiceHelper.query("di_tablelabel", "attrname", new QFilter("tablename", "=", imp).toArray()).size(), type);
        }
    }
}
