/*
 * Builds a model with one scenario, year, period and the EJE process, then three merge units, each
 * with a subsidiary, a shareholder and an audited elimination template. It runs
 * InvElimGenerateService for each unit. The units differ in one way apiece: G11 has an investment
 * relation and the template assigned to it, G12 has no relation, and G13's template is assigned to
 * its subsidiary instead of the unit. The generation returns a count paired with a message, and on
 * success it writes adjustment data whose credit and process are read back.
 */
package kd.fi.bcm.business.invest.elimination;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Investment eliminations of a merge unit on its organisation dimension (as the consolidation run generates them): an
 * audited template assigned to the unit generates its line over each relation of its relation type; a unit without
 * relations, or without an assigned template, generates nothing.
 */
class InvElimGenerateServiceTest {

    /**
     * Fresh global ids per run keep these rows apart from any already in the store.
     */
    private static final long MODEL = GlobalIdUtil.genGlobalLongId();
    private static final long SCENARIO = GlobalIdUtil.genGlobalLongId();
    private static final long YEAR = GlobalIdUtil.genGlobalLongId();
    private static final long PERIOD = GlobalIdUtil.genGlobalLongId();
    private static final long EJE = GlobalIdUtil.genGlobalLongId();
    /**
     * Ids of the three merge units, set in aModelPeriod.
     */
    private static long related, unrelated, unassigned;

    @BeforeAll
    static void aModelPeriod() {
        Store.init();
        RequestContext.create(true).setUserId("1");
        // The model and its members are saved with explicit ids so the relations and the generator
        // can refer to them.
        SaveServiceHelper.save(new DynamicObject[]{member("bcm_model", MODEL, "INV02"), member("bcm_scenemembertree", SCENARIO, "Actual"),
                member("bcm_fymembertree", YEAR, "FY2026"), member("bcm_periodmembertree", PERIOD, "M01"), member("bcm_processmembertree", EJE, "EJE")});
        related = unitWithTemplate("G11", true, true);
        unrelated = unitWithTemplate("G12", false, true);
        unassigned = unitWithTemplate("G13", true, false);
    }

    /**
     * Sets id, number and name from the arguments; every entity but bcm_model also gets the model
     * reference.
     */
    private static DynamicObject member(String entity, long id, String number) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        o.set("number", number);
        o.set("name", number);
        if (!"bcm_model".equals(entity)) {
            o.set("model", MODEL);
        }
        return o;
    }

    /** A merge unit with a sub joined this year, held 80% by the unit's company; assigned (or not) an audited template of 100. */
    private static long unitWithTemplate(String number, boolean withRelation, boolean assigned) {
        long group = GlobalIdUtil.genGlobalLongId();
        long sub = GlobalIdUtil.genGlobalLongId();
        long holder = GlobalIdUtil.genGlobalLongId();
        long template = GlobalIdUtil.genGlobalLongId();
        // The subsidiary is a leaf under the unit, with a join record of change type "1".
        DynamicObject child = member("bcm_entitymembertree", sub, number + "S");
        child.set("parent", group);
        child.set("isleaf", true);
        DynamicObject joined = child.getDynamicObjectCollection("bizchangerds").addNew();
        joined.set("changetype", "1");
        joined.set("bizeffdate", new GregorianCalendar(2026, Calendar.JANUARY, 1).getTime());
        // A relation type numbered "1" (categorized "1") on which the template is based; the
        // relation below names the type by this number.
        DynamicObject direct = member("bcm_invrelatype", GlobalIdUtil.genGlobalLongId(), "1");
        direct.set("categorized", "1");
        DynamicObject tmpl = BusinessDataServiceHelper.newDynamicObject("bcm_invelimtemplate");
        tmpl.set("id", template);
        tmpl.set("model", MODEL);
        tmpl.set("billno", "T" + template);
        // The template has billstatus "C" and process EJE, and its single line has dc 1 and the
        // constant expression 100.
        tmpl.set("billstatus", "C");
        tmpl.set("invrelatypebase", direct.getLong("id"));
        tmpl.set("process", EJE);
        DynamicObject line = tmpl.getDynamicObjectCollection("entryentity").addNew();
        line.set("dc", 1);
        line.set("ruleexpression", "100");
        DynamicObject assign = BusinessDataServiceHelper.newDynamicObject("bcm_invelimtplassign");
        assign.set("model", MODEL);
        // An unassigned unit gets the assignment on its subsidiary, so the template exists but the
        // unit itself has none.
        assign.set("entity", assigned ? group : sub);
        // The assignment names the template by bill number, so this must match billno.
        assign.set("tplnumber", "T" + template);
        SaveServiceHelper.save(new DynamicObject[]{member("bcm_entitymembertree", group, number), child,
                member("bcm_icmembertree", holder, number), direct, tmpl, assign});
        if (withRelation) {
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("bcm_invrelation");
            relation.set("model", MODEL);
            relation.set("scenario", SCENARIO);
            relation.set("year", YEAR);
            relation.set("period", PERIOD);
            relation.set("orgunit", group);
            relation.set("shareholder", holder);
            relation.set("investeecompany", sub);
            relation.set("invrelatype", "1");
            relation.set("isdelete", "0");
            // The relation runs from the shareholder to the subsidiary at 80 percent within the
            // unit, for the model's single period.
            relation.set("confirmscale", new BigDecimal("80"));
            SaveServiceHelper.save(new DynamicObject[]{relation});
        }
        return group;
    }

    private static Pair<Integer, String> generate(long unit) {
        return new InvElimGenerateService(MODEL, SCENARIO, YEAR, PERIOD, unit, 0L, true).generate();
    }

    @Test
    void anAssignedTemplateGeneratesItsLineOverTheRelation() {
        Pair<Integer, String> result = generate(related);
        // One entry is expected, and the returned message is shown if the count differs.
        assertEquals(1, result.p1.intValue(), String.valueOf(result.p2));
        DynamicObject written = QueryServiceHelper.queryOne("bcm_rptadjustdata", "credit,entity,process.number", new QFilter("adjust.entity", "=", related).toArray());
        // The line's dc 1 puts its amount on the credit side, and the amount stays 100 rather than
        // 80 percent of it; compareTo ignores scale.
        assertEquals(0, new BigDecimal("100").compareTo(written.getBigDecimal("credit")));
        // The process comes from the template.
        assertEquals("EJE", written.getString("process.number"));
    }

    @Test
    void noRelationOrNoAssignedTemplateGeneratesNothing() {
        Pair<Integer, String> noRelation = generate(unrelated);
        // Without a relation the count is -1 and the message is null.
        assertEquals(-1, noRelation.p1.intValue());
        assertNull(noRelation.p2);
        // With the template assigned only to the subsidiary, the count is also -1.
        assertEquals(-1, generate(unassigned).p1.intValue());
    }
}
