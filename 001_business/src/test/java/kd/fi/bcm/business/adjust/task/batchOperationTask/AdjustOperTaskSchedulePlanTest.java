/*
 * Exercises the continue, share and mix batch operations on adjustments against the demo model,
 * through the synchronous dispatch entry points. Each test writes its own adjustments with
 * distinct ids into the shared model store and reads results back through the query service. The
 * store is loaded once and never reset, so ids must not collide across tests. Test order is left
 * unspecified. Refusals are checked through the failed log text of the returned record log.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.DemoModel;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/** The batch operations on adjustments (continue, share, mix), as the adjustment list starts them through the schedule plan. */
class AdjustOperTaskSchedulePlanTest {

    /**
     * Process, audit trail and intercompany member ids used in the entry rows.
     */
    private static final long ADJ = 9325L, CADJ = 9336L, MANUAL_JOURNAL = 9342L, IC_NONE = 9349L;

    @BeforeAll
    static void model() throws Exception {
        // Loads the demo model once for all tests; every test adds rows on top of it.
        DemoModel.load();
    }

    /** An adjustment of the group's M_M01 with one entry per organisation given (debit, then credit). */
    private static long adjustment(long id, String process, String status, String entrySource, long... orgs) {
        DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        adjust.set("id", id);
        adjust.set("number", "ADJ-" + id);
        adjust.set("name", "Accrual");
        adjust.set("model", DemoModel.MODEL);
        adjust.set("scenario", DemoModel.MRPT);
        adjust.set("year", DemoModel.FY2024);
        adjust.set("period", DemoModel.M01);
        adjust.set("process", process);
        // An adjustment over several organisations belongs to the group G01. A single one belongs
        // to that organisation. An empty orgs array fails on orgs[0].
        adjust.set("entity", orgs.length > 1 ? DemoModel.G01 : orgs[0]);
        adjust.set("journaltype", "1");
        adjust.set("status", status);
        adjust.set("sourcetype", "0");
        adjust.set("entrysource", entrySource);
        adjust.set("multiplecurrency", "0");
        adjust.set("audittrail", MANUAL_JOURNAL);
        SaveServiceHelper.save(new DynamicObject[]{adjust});
        for (int i = 0; i < orgs.length; i++) {
            DynamicObject entry = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
            // Entry ids follow the header id (9701 with two orgs gives entries 9702 and 9703),
            // which is why test ids are spaced by ten.
            entry.set("id", id + 1 + i);
            entry.set("adjust", id);
            entry.set("groupnum", "1");
            entry.set("dseq", i + 1);
            entry.set("entrysource", "3");
            entry.set("entity", orgs[i]);
            // In a group adjustment, any organisation other than E01 is mapped to the G01_E02 OLAP
            // org.
            entry.set("olaporg", orgs.length > 1 ? "G01_" + (orgs[i] == DemoModel.E01 ? "E01" : "E02") : "E01");
            entry.set("merge", orgs.length > 1 ? DemoModel.G01 : 0L);
            entry.set("scenario", DemoModel.MRPT);
            entry.set("year", DemoModel.FY2024);
            entry.set("period", DemoModel.M01);
            // The entry's process member follows the header's process text: "CADJ" selects CADJ,
            // anything else ADJ.
            entry.set("process", "CADJ".equals(process) ? CADJ : ADJ);
            entry.set("account", DemoModel.A1001);
            entry.set("audittrail", MANUAL_JOURNAL);
            entry.set("internalcompany", IC_NONE);
            entry.set("currency", DemoModel.CNY);
            entry.set("isdefaultcurrency", true);
            // The first entry debits 100 and later entries credit 100, so summoney is +100 then
            // -100. A two-org adjustment therefore balances.
            entry.set("debit", i == 0 ? new BigDecimal("100") : BigDecimal.ZERO);
            entry.set("credit", i == 0 ? BigDecimal.ZERO : new BigDecimal("100"));
            entry.set("summoney", i == 0 ? new BigDecimal("100") : new BigDecimal("-100"));
            SaveServiceHelper.save(new DynamicObject[]{entry});
        }
        return id;
    }

    private static AdjustOperationContext ctx(long periodId) {
        return new AdjustOperationContext(DemoModel.MODEL, DemoModel.MRPT, DemoModel.FY2024, periodId);
    }

    private static AdjRecordLog continueIntoM02() {
        // Continues E01's adjustments into M02 with no extra parameters.
        return AdjustOperTaskSchedulePlan.dispatchContinueTaskSync(ctx(DemoModel.M02), AdjustOperTypeEnum.PERIODCONTINUEOPERATION,
                new HashSet<>(Collections.singleton(DemoModel.E01)), new HashMap<>());
    }

    private static AdjRecordLog run(AdjustOperTypeEnum type, long... ids) {
        Map<String, Object> params = new HashMap<>();
        // Every batch run happens in M01 with the group G01 as merge organisation.
        params.put("mergeorg", DemoModel.G01);
        return AdjustOperTaskSchedulePlan.dispatchOperTaskSync(ctx(DemoModel.M01), type,
                Arrays.stream(ids).boxed().collect(Collectors.toList()), params, null);
    }

    @Test
    void periodContinueCopiesTheAuditedAdjustmentIntoTheNextPeriodOnce() {
        // Status "D" is the audited state this test continues.
        long src = adjustment(9601L, "ADJ", "D", "0", DemoModel.E01);
        continueIntoM02();
        QFilter inM02 = new QFilter("period", "=", DemoModel.M02).and("extend", "=", src);
        DynamicObjectCollection copies = QueryServiceHelper.query("bcm_rptadjust", "id,number,status,sourcetype,extend,extendfrom", inM02.toArray());
        assertEquals(1, copies.size());
        DynamicObject copy = copies.get(0);
        // The copy points back to its source by id (extend) and by number (extendfrom). It gets a
        // fresh number, status "A" and source type "3".
        assertEquals(src, copy.getLong("extend"));
        assertEquals("ADJ-9601", copy.getString("extendfrom"));
        assertEquals("A", copy.getString("status"));
        assertEquals("3", copy.getString("sourcetype"));
        assertNotEquals("ADJ-9601", copy.getString("number"));
        DynamicObjectCollection entries = QueryServiceHelper.query("bcm_rptadjustdata", "debit,period,account,entity",
                new QFilter("adjust", "=", copy.getLong("id")).toArray());
        assertEquals(1, entries.size());
        assertEquals(0, new BigDecimal("100").compareTo(entries.get(0).getBigDecimal("debit")));
        assertEquals(DemoModel.M02, entries.get(0).getLong("period"));
        assertEquals(DemoModel.E01, entries.get(0).getLong("entity"));

        // A second continue adds no copy. Instead the failed log carries the message that nothing
        // is left to continue.
        AdjRecordLog again = continueIntoM02();
        assertEquals(1, QueryServiceHelper.query("bcm_rptadjust", "id", inM02.toArray()).size());
        assertTrue(again.getRecordLogDy().getString("failedlog").contains("不存在可延续的分录"));
    }

    @Test
    void shareCopiesAnAuditedGroupAdjustmentToTheGroupAndLinksBoth() {
        // A two-org CADJ adjustment in status "D", which the share operation accepts.
        long src = adjustment(9701L, "CADJ", "D", "0", DemoModel.E01, DemoModel.E02);
        run(AdjustOperTypeEnum.SHAREOPERATION, src);
        DynamicObjectCollection shares = QueryServiceHelper.query("bcm_rptadjust", "id,entity,sourcetype,entrysource,extendfrom,status",
                new QFilter("extendfrom", "=", "ADJ-9701").toArray());
        assertEquals(1, shares.size());
        DynamicObject copy = shares.get(0);
        assertEquals(DemoModel.G01, copy.getLong("entity"));
        assertEquals("4", copy.getString("sourcetype"));
        DynamicObjectCollection entries = QueryServiceHelper.query("bcm_rptadjustdata", "entity,merge,olaporg,summoney",
                new QFilter("adjust", "=", copy.getLong("id")).toArray(), "olaporg");
        assertEquals(2, entries.size());
        assertEquals("G01_E01", entries.get(0).getString("olaporg"));
        assertEquals(DemoModel.G01, entries.get(1).getLong("merge"));
        DynamicObject srcRow = BusinessDataServiceHelper.loadSingle(src, "bcm_rptadjust");
        // The share is linked both ways: the source's shareentry row names the copy.
        assertEquals(copy.getLong("id"), srcRow.getDynamicObjectCollection("shareentry").get(0).getLong("shareadjust"));

        // Three inputs, each of which the share refuses: the share copy itself, a
        // single-organisation ADJ adjustment, and a CADJ one in status "B". The failed log
        // collects one refusal for each.
        String refused = run(AdjustOperTypeEnum.SHAREOPERATION, copy.getLong("id"), adjustment(9711L, "ADJ", "D", "0", DemoModel.E01),
                adjustment(9721L, "CADJ", "B", "0", DemoModel.E01, DemoModel.E02)).getRecordLogDy().getString("failedlog");
        assertTrue(refused.contains("只允许源调整抵消进行共享操作"), refused);
        assertTrue(refused.contains("单体过程分录不支持执行拆分共享操作"), refused);
        assertTrue(refused.contains("只允许共享审核状态的调整抵消"), refused);
    }

    @Test
    void mixMergesSavedAdjustmentsIntoANewOneAndRefusesAuditedOnes() {
        long a = adjustment(9801L, "ADJ", "B", "0", DemoModel.E01);
        long b = adjustment(9811L, "ADJ", "B", "0", DemoModel.E01);
        // Two adjustments in saved status "B" are mixed.
        run(AdjustOperTypeEnum.MIX_OPERATION, a, b);
        // After the mix both sources are gone.
        assertEquals(0, QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter("id", "in", Arrays.asList(a, b)).toArray()).size());
        DynamicObjectCollection mixed = QueryServiceHelper.query("bcm_rptadjust", "id,status,sourcetype",
                new QFilter("name", "=", "Accrual_融合").toArray());
        assertEquals(1, mixed.size());
        assertEquals("A", mixed.get(0).getString("status"));
        DynamicObjectCollection entries = QueryServiceHelper.query("bcm_rptadjustdata", "groupnum,entrysource",
                new QFilter("adjust", "=", mixed.get(0).getLong("id")).toArray(), "groupnum");
        assertEquals(2, entries.size());
        // Ordered by groupnum, the first entry shows the source's group number prefixed to the
        // source's number.
        assertEquals("1_ADJ-9801", entries.get(0).getString("groupnum"));
        assertEquals("3", entries.get(1).getString("entrysource"));

        long audited = adjustment(9821L, "ADJ", "D", "0", DemoModel.E01);
        String refused = run(AdjustOperTypeEnum.MIX_OPERATION, audited, adjustment(9831L, "ADJ", "B", "0", DemoModel.E01))
                .getRecordLogDy().getString("failedlog");
        // With one audited adjustment in the batch, the failed log names it.
        assertTrue(refused.contains("ADJ-9821") && refused.contains("不为保存或者打回"), refused);
        // Both inputs are kept, so one refused input stops the whole mix.
        assertEquals(2, QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter("id", "in", Arrays.asList(9821L, 9831L)).toArray()).size());
    }

    @Test
    void mixRefusesManualAdjustmentsOfAnotherJournalType() {
        long a = adjustment(9841L, "ADJ", "B", "0", DemoModel.E01);
        DynamicObject other = BusinessDataServiceHelper.loadSingle(adjustment(9851L, "ADJ", "B", "0", DemoModel.E01), "bcm_rptadjust");
        // The journal type is changed after creation, so the pair differs only in that field.
        other.set("journaltype", "2");
        SaveServiceHelper.save(new DynamicObject[]{other});
        String refused = run(AdjustOperTypeEnum.MIX_OPERATION, a, 9851L).getRecordLogDy().getString("failedlog");
        assertTrue(refused.contains("ADJ-9851") && refused.contains("分录类型"), refused);
        assertEquals(2, QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter("id", "in", Arrays.asList(a, 9851L)).toArray()).size());
    }

    @Test
    void aFailingChildTaskIsReportedToTheCaller() {
        // The second child task throws, and its message must reach the caller inside the
        // RuntimeException that the waiting call raises.
        RuntimeException e = assertThrows(RuntimeException.class, () -> ThreadPoolService.runInWaiting4AdjustChildTaskThread(() -> { },
                () -> { throw new IllegalStateException("group 2 failed"); }));
        assertTrue(String.valueOf(e.getMessage()).contains("group 2 failed"), String.valueOf(e));
    }
}
