/*
 * Drives InvElimSpreadGenerateJobHandler as a scheduled task on a model built from scratch. The
 * setup starts the store and a request context and saves model INV01 with its scenario, year
 * FY2026, period M01 and process EJE. Each test saves a merge unit, an elimination template
 * assigned to it and a stored sheet of that template. run() then serializes the unit's FixedItem
 * and its sheets into the task parameters, executes the task and returns its custom data.
 * Afterwards the tests check the SUCCESS template ids, DEAL_COUNT, the written adjustment row and
 * the sheet's from field.
 */
package kd.fi.bcm.business.invest.taskjob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.enums.invest.SheetStatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * The scheduled run of the elimination spread of the chosen sheets of a merge unit: the sheet templates generate their
 * entries over the unit's relations, the sheets whose template generated are taken over by hand, and a unit without
 * relations generates nothing and leaves its sheets as they were.
 */
class InvElimSpreadGenerateJobHandlerTest {

    /**
     * Fresh ids on each run keep the model and its members apart from rows left by other runs.
     */
    private static final long MODEL = GlobalIdUtil.genGlobalLongId();
    private static final long SCENARIO = GlobalIdUtil.genGlobalLongId();
    private static final long YEAR = GlobalIdUtil.genGlobalLongId();
    private static final long PERIOD = GlobalIdUtil.genGlobalLongId();
    private static final long EJE = GlobalIdUtil.genGlobalLongId();

    @BeforeAll
    static void aModelPeriod() {
        Store.init();
        // A request context with user 1 exists before anything is saved; run() hands
        // RequestContext.get() to the task.
        RequestContext.create(true).setUserId("1");
        SaveServiceHelper.save(new DynamicObject[]{member("bcm_model", MODEL, "INV01"), member("bcm_scenemembertree", SCENARIO, "Actual"),
                member("bcm_fymembertree", YEAR, "FY2026"), member("bcm_periodmembertree", PERIOD, "M01"), member("bcm_processmembertree", EJE, "EJE")});
    }

    private static DynamicObject member(String entity, long id, String number) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        o.set("number", number);
        o.set("name", number);
        // The model itself has no model field; every other member points at MODEL.
        if (!"bcm_model".equals(entity)) {
            o.set("model", MODEL);
        }
        return o;
    }

    /** An audited direct-holding elimination template with one credit line of 100, and a stored sheet of it for the unit. */
    private static DynamicObject[] templateAndSheet(long unit, long template, long sheetId) {
        // Each call saves a new relation type numbered "1", the type that the first test's
        // relation carries.
        DynamicObject direct = member("bcm_invrelatype", GlobalIdUtil.genGlobalLongId(), "1");
        direct.set("categorized", "1");
        DynamicObject tmpl = BusinessDataServiceHelper.newDynamicObject("bcm_invelimtemplate");
        tmpl.set("id", template);
        tmpl.set("model", MODEL);
        tmpl.set("billno", "T" + template);
        // Bill status C, with the relation type and the EJE process; the single line credits (dc
        // 1) the constant expression 100.
        tmpl.set("billstatus", "C");
        tmpl.set("invrelatypebase", direct.getLong("id"));
        tmpl.set("process", EJE);
        DynamicObject line = tmpl.getDynamicObjectCollection("entryentity").addNew();
        line.set("dc", 1);
        line.set("ruleexpression", "100");
        // The assign row links the template to the unit by its bill number "T" followed by the
        // template id.
        DynamicObject assign = BusinessDataServiceHelper.newDynamicObject("bcm_invelimtplassign");
        assign.set("model", MODEL);
        assign.set("entity", unit);
        assign.set("tplnumber", "T" + template);
        DynamicObject sheet = period(BusinessDataServiceHelper.newDynamicObject("bcm_invlimsheetentity"));
        sheet.set("id", sheetId);
        sheet.set("entity", unit);
        sheet.set("template", template);
        // The sheet starts as STORAGE; the first test expects HAND after a generating run, the
        // second expects it unchanged.
        sheet.set("from", SheetStatusEnum.STORAGE.status());
        return new DynamicObject[]{direct, tmpl, assign, sheet};
    }

    /**
     * Sets model, scenario, year and period on a sheet or relation so that both match the run's
     * FixedItem.
     */
    private static DynamicObject period(DynamicObject o) {
        o.set("model", MODEL);
        o.set("scenario", SCENARIO);
        o.set("year", YEAR);
        o.set("period", PERIOD);
        return o;
    }

    /** The task run on the stored sheets of the unit, as the sheet list starts it; its feedback. */
    private static Map<String, Object> run(long unit, String number) {
        // The FixedItem carries model, scenario, year, period and unit as id and number pairs, the
        // same ones the setup saved.
        FixedItem item = FixedItem.newOne(new SimpleItem(MODEL, "INV01"), new SimpleItem(SCENARIO, "Actual"),
                new SimpleItem(YEAR, "FY2026"), new SimpleItem(PERIOD, "M01"), new SimpleItem(unit, number));
        // Every sheet of the unit is loaded with only id, template and from, and that list is what
        // the task receives.
        List<DynamicObject> sheets = Arrays.asList(BusinessDataServiceHelper.load("bcm_invlimsheetentity",
                "id,template,from", new QFilter("entity", "=", unit).toArray()));
        Map<String, Object> params = new HashMap<>();
        // Both parameters are passed as serialized bytes; the sheets are copied into an ArrayList
        // first.
        params.put(InvElimSpreadGenerateJobHandler.PARAM_FIXED_ITEM, ObjectSerialUtil.toByteSerialized(item));
        params.put(InvElimSpreadGenerateJobHandler.SHEET_LIST, ObjectSerialUtil.toByteSerialized(new ArrayList<>(sheets)));
        InvElimSpreadGenerateJobHandler task = new InvElimSpreadGenerateJobHandler();
        task.execute(RequestContext.get(), params);
        // getCustomData holds the feedback that execute wrote.
        return task.getCustomData();
    }

    private static String from(long sheetId) {
        return BusinessDataServiceHelper.loadSingle(sheetId, "bcm_invlimsheetentity").getString("from");
    }

    @Test
    void aSheetWhoseTemplateGeneratesIsTakenOverByHand() {
        // Every id here is new, so this test's group, subsidiary and sheet share nothing with the
        // other test.
        long group = GlobalIdUtil.genGlobalLongId();
        long sub = GlobalIdUtil.genGlobalLongId();
        long holder = GlobalIdUtil.genGlobalLongId();
        long template = GlobalIdUtil.genGlobalLongId();
        long sheet = GlobalIdUtil.genGlobalLongId();
        DynamicObject child = member("bcm_entitymembertree", sub, "C21");
        child.set("parent", group);
        child.set("isleaf", true);
        // The child gets a join record (change type "1") effective 1 January 2026, before the M01
        // being generated.
        DynamicObject joined = child.getDynamicObjectCollection("bizchangerds").addNew();
        joined.set("changetype", "1");
        joined.set("bizeffdate", new GregorianCalendar(2026, Calendar.JANUARY, 1).getTime());
        // A direct relation of 80% in M01: the group's internal company holds C21, and the
        // relation lists the template among its elimination templates.
        DynamicObject relation = period(BusinessDataServiceHelper.newDynamicObject("bcm_invrelation"));
        relation.set("orgunit", group);
        relation.set("shareholder", holder);
        relation.set("investeecompany", sub);
        relation.set("invrelatype", "1");
        relation.set("isdelete", "0");
        relation.set("confirmscale", new BigDecimal("80"));
        relation.getDynamicObjectCollection("invelimtemplate").addNew().set("fbasedataid", template);
        SaveServiceHelper.save(new DynamicObject[]{member("bcm_entitymembertree", group, "G02"), child,
                member("bcm_icmembertree", holder, "G02"), relation});
        SaveServiceHelper.save(templateAndSheet(group, template, sheet));

        Map<String, Object> result = run(group, "G02");
        // The template generated, so its id is the single SUCCESS entry and one sheet was dealt
        // with.
        assertEquals(Collections.singleton(template), result.get(InvElimSpreadGenerateJobHandler.SUCCESS));
        assertEquals(1, result.get(InvElimSpreadGenerateJobHandler.DEAL_COUNT));
        // The adjustment row sits under an adjust of the group; compareTo ignores the scale of the
        // stored 100.
        DynamicObject written = QueryServiceHelper.queryOne("bcm_rptadjustdata", "credit,entity,process.number", new QFilter("adjust.entity", "=", group).toArray());
        assertEquals(0, new BigDecimal("100").compareTo(written.getBigDecimal("credit")));
        assertEquals("EJE", written.getString("process.number"));
        // The line is written on the investee C21, not on the group.
        assertEquals(sub, written.getLong("entity"));
        // After generating, the sheet's from turns from STORAGE to HAND.
        assertEquals(SheetStatusEnum.HAND.status(), from(sheet));
    }

    @Test
    void aUnitWithoutRelationsGeneratesNothingAndKeepsItsSheets() {
        long unit = GlobalIdUtil.genGlobalLongId();
        long sheet = GlobalIdUtil.genGlobalLongId();
        // Unit G01 gets no child and no relation, so its template has nothing to generate over.
        SaveServiceHelper.save(new DynamicObject[]{member("bcm_entitymembertree", unit, "G01")});
        SaveServiceHelper.save(templateAndSheet(unit, GlobalIdUtil.genGlobalLongId(), sheet));

        Map<String, Object> result = run(unit, "G01");
        // SUCCESS is empty, DEAL_COUNT is 0 and the sheet keeps STORAGE.
        assertTrue(((Collection<?>) result.get(InvElimSpreadGenerateJobHandler.SUCCESS)).isEmpty());
        assertEquals(0, result.get(InvElimSpreadGenerateJobHandler.DEAL_COUNT));
        assertEquals(SheetStatusEnum.STORAGE.status(), from(sheet));
    }
}
