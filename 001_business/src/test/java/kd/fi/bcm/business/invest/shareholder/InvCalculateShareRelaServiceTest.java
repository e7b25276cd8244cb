/*
 * Exercises the share-ratio recalculation against the demo model. The setup adds merge node G71
 * with entities E71 to E73 and their internal companies, a share case SC01 bound to G71, and five
 * dated equity changes. Each test runs InvCalculateShareRelaService with its own period, flags and
 * calc type, then reads back the bcm_invrelation or bcm_dynamicstockratio rows it wrote. All tests
 * share the rows saved once in the setup. The third test also edits a stored ratio and saves a
 * precision setting, which it deletes again in a finally block.
 */
package kd.fi.bcm.business.invest.shareholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.DemoModel;
import kd.fi.bcm.business.invest.shareholder.model.InvRelationSearchConfig;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * The static shareholding recalculation of a merge node: the equity changes of its share case up to the period end give
 * every holder -> investee pair its direct ratio, and an investee reached over several paths its summed (A) and strongest (M)
 * ratios; a run with calc type 2 keeps ratios changed by hand; a bad precision setting fails the case with its number.
 */
class InvCalculateShareRelaServiceTest {

    /** A merge node G71 of its own with E71, E72 and E73, and their internal companies. */
    private static final long G71 = 9710L, E71 = 9711L, E72 = 9712L, E73 = 9713L, IC_E71 = 9721L, IC_E72 = 9722L;
    /**
     * Fresh global ids on each run, so the case and both change types do not clash with rows left
     * by an earlier run.
     */
    private static final long CASE = GlobalIdUtil.genGlobalLongId(), INIT = GlobalIdUtil.genGlobalLongId(), BUY = GlobalIdUtil.genGlobalLongId();

    @BeforeAll
    static void aShareCaseOfG71() throws Exception {
        // The demo model is loaded before any member is added, since every member below is added
        // into its dimension trees.
        DemoModel.load();
        // G71 is added under parent 9301L of dimension 9101L; the loop below hangs E71 to E73
        // under it.
        DemoModel.addMember("bcm_entitymembertree", "Entity", 9101L, 9301L, G71, "G71");
        // For i = 1 to 3 this adds entities 9711 to 9713 under G71 and internal companies 9721 to
        // 9723, both numbered E71 to E73, so relations() shows holders by the same numbers as
        // investees.
        for (int i = 1; i <= 3; i++) {
            DemoModel.addMember("bcm_entitymembertree", "Entity", 9101L, G71, G71 + i, "E7" + i);
            DemoModel.addMember("bcm_icmembertree", "InternalCompany", 9109L, 9345L, 9720L + i, "E7" + i);
        }
        DynamicObject sharecase = BusinessDataServiceHelper.newDynamicObject("bcm_invsharecase");
        sharecase.set("id", CASE);
        sharecase.set("number", "SC01");
        sharecase.set("name", "SC01");
        sharecase.set("model", DemoModel.MODEL);
        // The case set binds SC01 to G71 in the MRPT scenario, which is how the service finds a
        // case for the node.
        DynamicObject set = BusinessDataServiceHelper.newDynamicObject("bcm_invsharecaseset");
        set.set("model", DemoModel.MODEL);
        set.set("scenario", DemoModel.MRPT);
        set.set("org", G71);
        set.set("sharecase", CASE);
        // Changes as holder>investee, scale and day of 2024: E71>E72 60 on day 1; E71>E73 10 on
        // day 1, then 30 on day 5; E72>E73 40 on day 10; E72>E71 50 on day 33, which is 2 February
        // and so after the end of M01.
        SaveServiceHelper.save(new DynamicObject[]{sharecase, set, changeType(INIT, "BD001"), changeType(BUY, "BD011"), change(IC_E71, E72, "60", 1),
                change(IC_E71, E73, "10", 1), change(IC_E71, E73, "30", 5), change(IC_E72, E73, "40", 10), change(IC_E72, E71, "50", 33)});
    }

    /**
     * An enabled change type of the model; INIT (BD001) is used for the opening holdings and BUY
     * (BD011) for the purchase in the second test.
     */
    private static DynamicObject changeType(long id, String number) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bcm_invchangetype");
        o.set("id", id);
        o.set("number", number);
        o.set("name", number);
        o.set("model", DemoModel.MODEL);
        o.set("change", "0");
        o.set("enable", true);
        return o;
    }

    /** An equity change of the case on the given day of 2024 (an initial holding). */
    private static DynamicObject change(long holder, long investee, String scale, int dayOfYear) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bcm_invsharerela");
        o.set("model", DemoModel.MODEL);
        o.set("sharecase", CASE);
        o.set("shareholder", holder);
        o.set("investeecompany", investee);
        o.set("sharescale", new BigDecimal(scale));
        // The calendar starts on 1 January and DAY_OF_YEAR moves it forward: day 5 is 5 January,
        // day 40 is 9 February.
        GregorianCalendar day = new GregorianCalendar(2024, Calendar.JANUARY, 1);
        day.set(Calendar.DAY_OF_YEAR, dayOfYear);
        o.set("investdate", day.getTime());
        // Every change starts as an opening holding; the second test replaces this type with BUY
        // afterwards.
        o.set("invchangetype", INIT);
        return o;
    }

    /**
     * Runs G71 in M01 of FY2024 with the static flag on and the dynamic flag off, as the messages
     * checked in the first test report; calc type 2 keeps ratios changed by hand, calc type 1
     * recomputes them.
     */
    private static List<String> run(int calcType) {
        InvRelationSearchConfig config = new InvRelationSearchConfig(DemoModel.MODEL, DemoModel.MRPT, DemoModel.FY2024, DemoModel.M01, G71);
        return new InvCalculateShareRelaService(config, true, false, calcType, 1, Collections.singleton(G71)).doCalculate();
    }

    /** "holder>investee:type" -> confirmed ratio of G71's relations in M01. */
    private static Map<String, String> relations() {
        Map<String, String> result = new HashMap<>();
        // Only rows of org unit G71 in M01 are read, so rows of other periods or nodes never enter
        // the map.
        for (DynamicObject r : QueryServiceHelper.query("bcm_invrelation", "shareholder.number,investeecompany.number,invrelatype,confirmscale",
                new QFilter("orgunit", "=", G71).and("period", "=", DemoModel.M01).toArray())) {
            // Trailing zeros are stripped so a stored 60.0000 equals the expected "60"; a second
            // row with the same key would overwrite the first.
            result.put(r.getString("shareholder.number") + ">" + r.getString("investeecompany.number") + ":" + r.getString("invrelatype"),
                    r.getBigDecimal("confirmscale").stripTrailingZeros().toPlainString());
        }
        return result;
    }

    @Test
    void theRatiosOfTheMergeNodeFollowItsLatestChangesAndPaths() {
        List<String> messages = run(1);
        // The two messages say that the static recalculation of case SC01 succeeded and that no
        // dynamic recalculation ran.
        assertTrue(messages.contains("方案SC01,静态股比重算成功。"), messages.toString());
        assertTrue(messages.contains("不执行动态股比重算。"), messages.toString());
        Map<String, String> expected = new HashMap<>();
        // Type 1 holds the latest direct ratio up to the period end: E71>E73 is 30 from day 5, not
        // 10 from day 1, and E72>E71 from day 33 is absent.
        expected.put("E71>E72:1", "60");
        expected.put("E71>E73:1", "30");
        // Type 2 sums the paths: 30 directly plus 60% of 40 via E72, so 30 + 24 = 54.
        expected.put("E71>E73:2", "54");
        // Type 3 keeps the stronger path: the direct 30 beats the 24 via E72.
        expected.put("E71>E73:3", "30");
        // E72 reaches E73 only directly, so it gets a direct row alone.
        expected.put("E72>E73:1", "40");
        assertEquals(expected, relations());
    }

    @Test
    void theDynamicRatiosOfAPeriodGroupItsChangesByChangeType() {
        // A purchase on day 40 (9 February, inside M02) that raises E71's holding of E72 from 60
        // by 15 to 75.
        DynamicObject bought = change(IC_E71, E72, "75", 40);
        bought.set("changescale", new BigDecimal("15"));
        bought.set("invchangetype", BUY);
        // Each of G71, E71 and E72 gets a BD001 record effective 1 January 2024, before the
        // purchase.
        DynamicObject[] members = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,bizchangerds.changetype,bizchangerds.bizeffdate",
                new QFilter("id", "in", new Long[]{G71, E71, E72}).toArray());
        for (DynamicObject m : members) {
            DynamicObject joined = m.getDynamicObjectCollection("bizchangerds").addNew();
            joined.set("changetype", "BD001");
            joined.set("bizeffdate", new GregorianCalendar(2024, Calendar.JANUARY, 1).getTime());
        }
        SaveServiceHelper.save(members);
        SaveServiceHelper.save(new DynamicObject[]{bought});
        InvRelationSearchConfig config = new InvRelationSearchConfig(DemoModel.MODEL, DemoModel.MRPT, DemoModel.FY2024, DemoModel.M02, G71);
        // The flags are swapped for M02: static off, dynamic on.
        List<String> messages = new InvCalculateShareRelaService(config, false, true, 1, 1, Collections.singleton(G71)).doCalculate();
        assertTrue(messages.contains("方案SC01,动态股比重算成功。"), messages.toString());
        // queryOne takes the first level-2 row of G71 in M02.
        DynamicObject group = QueryServiceHelper.queryOne("bcm_dynamicstockratio", "openscale,changescale,sharescale,invchangetype.number",
                new QFilter("merge", "=", G71).and("period", "=", DemoModel.M02).and("level", "=", "2").toArray());
        // Opening 60 plus change 15 gives the closing 75 of the purchase.
        assertEquals("60/15/75", group.getBigDecimal("openscale").stripTrailingZeros().toPlainString() + "/"
                + group.getBigDecimal("changescale").stripTrailingZeros().toPlainString() + "/" + group.getBigDecimal("sharescale").stripTrailingZeros().toPlainString());
    }

    @Test
    void aHandChangedRatioStaysWithCalcType2AndABadPrecisionFailsTheCase() {
        // A first static run writes the E72>E73 direct row that is edited next.
        run(1);
        // IC_E72 holds only E73, so the holder and type 1 pick that single direct row.
        DynamicObject direct = BusinessDataServiceHelper.loadSingle("bcm_invrelation", "id,confirmscale,ismodified",
                new QFilter("orgunit", "=", G71).and("shareholder", "=", IC_E72).and("invrelatype", "=", "1").toArray());
        direct.set("confirmscale", new BigDecimal("45"));
        // The ismodified flag marks the 45 as set by hand; calc type 2 leaves such a row, as the
        // next assert shows.
        direct.set("ismodified", true);
        SaveServiceHelper.save(new DynamicObject[]{direct});
        run(2);
        assertEquals("45", relations().get("E72>E73:1"));
        // Calc type 1 recomputes it from the changes, back to 40.
        run(1);
        assertEquals("40", relations().get("E72>E73:1"));

        // A relation setting of the model whose accuracy "two" the run cannot use as a precision,
        // so the next run throws.
        DynamicObject set = BusinessDataServiceHelper.newDynamicObject("bcm_invrelationset");
        set.set("model", DemoModel.MODEL);
        set.set("accuracy", "two");
        SaveServiceHelper.save(new DynamicObject[]{set});
        try {
            KDBizException e = assertThrows(KDBizException.class, () -> run(1));
            // The message begins with the case number and says its static recalculation failed;
            // the cause follows the colon.
            assertTrue(e.getMessage().startsWith("方案SC01静态股比重算失败："), e.getMessage());
        } finally {
            // Deleting the setting in finally keeps it from failing later runs on the same model,
            // even when an assert above fails.
            DeleteServiceHelper.delete("bcm_invrelationset", new QFilter("model", "=", DemoModel.MODEL).toArray());
        }
    }

    @Test
    void missingChoicesAndAnOrgWithoutCaseAreReported() {
        InvRelationSearchConfig noPeriod = new InvRelationSearchConfig(DemoModel.MODEL, DemoModel.MRPT, DemoModel.FY2024, 0L, DemoModel.G01);
        InvCalculateShareRelaService service = new InvCalculateShareRelaService(noPeriod, true, true, 1, 1, new HashSet<>(Collections.singleton(DemoModel.G01)));
        // The check rejects period id 0 with one message saying that model, scenario, year and
        // period must not be empty.
        assertEquals(Collections.singletonList("体系，情景，财年，期间不能为空。"), service.doCheck());
        // When the check fails, doCalculate returns no messages.
        assertTrue(service.doCalculate().isEmpty());
        InvRelationSearchConfig g01 = new InvRelationSearchConfig(DemoModel.MODEL, DemoModel.MRPT, DemoModel.FY2024, DemoModel.M01, DemoModel.G01);
        // G01 passes the check but has no share case set, so the run yields no messages.
        assertTrue(new InvCalculateShareRelaService(g01, true, true, 1, 1, Collections.singleton(DemoModel.G01)).doCalculate().isEmpty());
    }
}
