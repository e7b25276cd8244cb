/*
 * Loads the sample model once. Each test then saves headers and entries with fixed ids straight
 * into the store and checks what the adjustment helper reports on them: number clashes scoped to
 * the period, adjustments grouped by organisation, linkage adjustments judged by their source's
 * status, and the amount and balance rules. Saved rows stay in the store after a test, and each
 * test uses ids of its own.
 */
package kd.fi.bcm.business.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.DemoModel;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;

/** Saving adjustments and finding them again: numbers, the per-organisation queries, status and balance rules. */
class AdjustmentServiceHelperTest {

    /**
     * Process member ids written on entries: CADJ for a header whose process is "CADJ", and ADJ
     * for every other header.
     */
    private static final long ADJ = 9325L, CADJ = 9336L;

    @BeforeAll
    static void model() throws Exception {
        DemoModel.load();
    }

    /**
     * Saves a header on M03 of FY2024 and, only when linkSource is 0, one entry per organisation
     * with ids following the header's. For example, id 9911 with E01 and E02 gets entries 9912 and
     * 9913. At least one org is needed, because a single-org header reads orgs[0].
     */
    private static DynamicObject adjustment(long id, String process, String status, String entrySource, long linkSource, long... orgs) {
        DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        adjust.set("id", id);
        adjust.set("number", "SH-" + id);
        adjust.set("name", "Accrual");
        adjust.set("model", DemoModel.MODEL);
        adjust.set("scenario", DemoModel.MRPT);
        adjust.set("year", DemoModel.FY2024);
        adjust.set("period", DemoModel.M03);
        adjust.set("process", process);
        // Several organisations make a group adjustment held on G01, and its entries then carry
        // merge G01 and an olaporg prefixed G01_. A single-organisation entry gets merge 0 and
        // olaporg E01.
        adjust.set("entity", orgs.length > 1 ? DemoModel.G01 : orgs[0]);
        adjust.set("status", status);
        adjust.set("entrysource", entrySource);
        adjust.set("linkagelinksource", linkSource);
        SaveServiceHelper.save(new DynamicObject[]{adjust});
        for (int i = 0; i < orgs.length && linkSource == 0; i++) {
            DynamicObject entry = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
            entry.set("id", id + 1 + i);
            entry.set("adjust", id);
            entry.set("entity", orgs[i]);
            entry.set("olaporg", orgs.length > 1 ? "G01_" + (orgs[i] == DemoModel.E01 ? "E01" : "E02") : "E01");
            entry.set("merge", orgs.length > 1 ? DemoModel.G01 : 0L);
            entry.set("isdefaultcurrency", true);
            entry.set("scenario", DemoModel.MRPT);
            entry.set("year", DemoModel.FY2024);
            entry.set("period", DemoModel.M03);
            entry.set("process", "CADJ".equals(process) ? CADJ : ADJ);
            entry.set("account", DemoModel.A1001);
            SaveServiceHelper.save(new DynamicObject[]{entry});
        }
        return adjust;
    }

    @Test
    void savedAdjustmentsAreFoundByNumberAndGroupedByTheirOrganisation() {
        adjustment(9901L, "ADJ", "B", "0", 0L, DemoModel.E01);
        adjustment(9911L, "CADJ", "D", "0", 0L, DemoModel.E01, DemoModel.E02);
        // The number lookup is scoped to model, year, scenario and period: SH-9901 is found in M03
        // but not in M02.
        assertTrue(AdjustmentServiceHelper.newAdjustNumberIsExist(DemoModel.MODEL, DemoModel.FY2024, DemoModel.MRPT, DemoModel.M03, "SH-9901"));
        // Passing the adjustment's own id leaves it out, so it does not clash with itself; any
        // other id, here 1, sees SH-9901 as taken.
        assertFalse(AdjustmentServiceHelper.adjustNumberIsExist(9901L, DemoModel.MODEL, DemoModel.FY2024, DemoModel.MRPT, DemoModel.M03, "SH-9901"));
        assertTrue(AdjustmentServiceHelper.adjustNumberIsExist(1L, DemoModel.MODEL, DemoModel.FY2024, DemoModel.MRPT, DemoModel.M03, "SH-9901"));
        assertFalse(AdjustmentServiceHelper.newAdjustNumberIsExist(DemoModel.MODEL, DemoModel.FY2024, DemoModel.MRPT, DemoModel.M02, "SH-9901"));

        // Adjustments are grouped by the header's entity. The group adjustment 9911 lands under
        // G01, not under E01 where one of its entries sits, and no other key appears.
        Map<Long, Set<Object>> byOrg = AdjustmentServiceHelper.collectAdjust(DemoModel.MODEL, DemoModel.MRPT, DemoModel.FY2024, DemoModel.M03,
                new HashSet<>(Arrays.asList(DemoModel.E01, DemoModel.G01)), null);
        assertEquals(Collections.singleton(9901L), byOrg.get(DemoModel.E01));
        assertEquals(Collections.singleton(9911L), byOrg.get(DemoModel.G01));
        assertEquals(2, byOrg.size());
    }

    @Test
    void linkageAdjustmentsFollowTheirSourceStatus() {
        DynamicObject saved = adjustment(9921L, "ADJ", "B", "0", -1L, DemoModel.E01);
        DynamicObject audited = adjustment(9931L, "ADJ", "D", "0", -1L, DemoModel.E01);
        DynamicObject onSaved = adjustment(9941L, "ADJ", "D", "2", 9921L, DemoModel.E01);
        DynamicObject onAudited = adjustment(9951L, "ADJ", "B", "2", 9931L, DemoModel.E01);
        // With the last argument true, a linkage adjustment (entry source 2) is judged by its
        // source. So 9951 passes while itself saved, because 9931 is audited, and 9941 fails while
        // itself audited, because 9921 is only saved.
        assertTrue(AdjustmentServiceHelper.checkAdjustStatus(audited, RptAdjustStatusEnum.AUDIT, true));
        assertFalse(AdjustmentServiceHelper.checkAdjustStatus(saved, RptAdjustStatusEnum.AUDIT, true));
        assertTrue(AdjustmentServiceHelper.checkAdjustStatus(onAudited, RptAdjustStatusEnum.AUDIT, true));
        assertFalse(AdjustmentServiceHelper.checkAdjustStatus(onSaved, RptAdjustStatusEnum.AUDIT, true));

        OperationResult result = new OperationResult();
        result.getSuccessPkIds().addAll(Arrays.asList(9941L, 9951L));
        // A failing id is taken out of the result's success list and reported by its source's
        // number, so only 9951 remains and the error names SH-9921.
        Map<Long, Boolean> ok = AdjustmentServiceHelper.batchCheckSourceAdjust(Arrays.asList(onSaved, onAudited), RptAdjustStatusEnum.AUDIT, result);
        assertFalse(ok.get(9941L));
        assertTrue(ok.get(9951L));
        assertEquals(Collections.singletonList(9951L), result.getSuccessPkIds());
        assertTrue(result.getAllErrorInfo().get(0).getMessage().contains("SH-9921"), result.getAllErrorInfo().get(0).getMessage());
    }

    @Test
    void amountsMustFitAndEntriesBalancePerGroup() {
        // Up to 15 integer digits are accepted: 123456789012345.12 gives true and the 16-digit
        // 1234567890123456 gives false.
        assertTrue(AdjustmentServiceHelper.checkAmountOutOfRange(new BigDecimal("123456789012345.12")));
        assertFalse(AdjustmentServiceHelper.checkAmountOutOfRange(new BigDecimal("1234567890123456")));
        DynamicObject d1 = line("1", "100", "0"), c1 = line("1", "0", "100"), d2 = line("2", "50", "0"), c2 = line("2", "0", "40");
        // Group 1 balances, 100 against 100. Adding group 2, 50 against 40, makes the check with
        // "1" fail, yet with "2" that same unbalanced pair is accepted.
        assertTrue(AdjustmentServiceHelper.checkAdjustDataBalance(DemoModel.MODEL, "1", Arrays.asList(d1, c1), 0L, false));
        assertFalse(AdjustmentServiceHelper.checkAdjustDataBalance(DemoModel.MODEL, "1", Arrays.asList(d1, c1, d2, c2), 0L, false));
        assertTrue(AdjustmentServiceHelper.checkAdjustDataBalance(DemoModel.MODEL, "2", Arrays.asList(d2, c2), 0L, false));
        // The test expects the linkage line to be left out of the sum: 100 debit against 60 + 40
        // credit balances, where counting its 30 would give 130.
        DynamicObject linked = line("1", "0", "30");
        linked.set("entrysource", "2");
        assertTrue(AdjustmentServiceHelper.checkAdjustDataBalance(DemoModel.MODEL, "1", Arrays.asList(d1, line("1", "0", "60"), line("1", "0", "40"), linked), 0L, false));
    }

    /**
     * An unsaved entry with no id, in the given group, on the default currency, with row type 0
     * and entry source 3.
     */
    private static DynamicObject line(String group, String debit, String credit) {
        DynamicObject entry = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        entry.set("groupnum", group);
        entry.set("isdefaultcurrency", true);
        entry.set("entryrowtype", 0);
        entry.set("entrysource", "3");
        entry.set("debit", new BigDecimal(debit));
        entry.set("credit", new BigDecimal(credit));
        return entry;
    }
}
