/*
 * Runs the consolidation of demo group G01 through MergeControlHelper. report() writes a value
 * into the demo cube at IRpt and EntityInput for a given company. execMerge() starts the run for
 * one period, and merge() polls the control status until G01 ends. Each test uses its own period
 * (M01, M02 or M03), so values written by one test never enter the sums of another.
 */
package kd.fi.bcm.business.mergecontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.DemoModel;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.model.ResultBox;

/**
 * The consolidation run of a group (children first, then the group): the reports of its two companies are summed into
 * the group's SRPT and make its IRpt; the run's intercompany check fails the group when the companies' trades do not offset.
 */
class MergeControlHelperTest {

    @BeforeAll
    static void model() throws Exception {
        DemoModel.load();
    }

    /**
     * Scenario, year, currency, process and audit trail are fixed; only company, account, partner
     * and period vary.
     */
    private static void report(String org, String account, String ic, String period, int value) {
        DemoModel.put(value, "Entity=" + org, "Account=" + account, "InternalCompany=" + ic, "Scenario=MRpt", "Year=FY2024",
                "Period=" + period, "Currency=CNY", "Process=IRpt", "AuditTrail=EntityInput");
    }

    private static ResultBox execMerge(long periodId, String period) {
        FixedItem item = FixedItem.newOne(SimpleItem.newOne(DemoModel.MODEL, DemoModel.MODEL_NUM), SimpleItem.newOne(DemoModel.MRPT, "MRpt"),
                SimpleItem.newOne(DemoModel.FY2024, "FY2024"), SimpleItem.newOne(periodId, period));
        // The org list holds G01 alone, and the MergeCondition is a default one.
        item.setOrgList(Collections.singletonList(SimpleItem.newOne(DemoModel.G01, "G01")));
        return MergeControlHelper.execMerge(item, new MergeCondition());
    }

    /** Runs the merge of G01 and waits for its end; answers the calculation status of G01. */
    private static String merge(long periodId, String period) throws InterruptedException {
        ResultBox box = execMerge(periodId, period);
        assertTrue(box.isSuccess());
        // The row must belong to this run's progress id, taken from box.getData(), and must have
        // ended as C or E.
        QFilter done = new QFilter("orgnumber", "=", "G01").and("period", "=", periodId).and("progressid", "=", box.getData())
                .and("calculatestatus", "in", new String[]{"C", "E"});
        // Up to 300 polls of 100 ms, about 30 seconds, before the run counts as not ended.
        for (int i = 0; i < 300; i++) {
            DynamicObject row = QueryServiceHelper.queryOne("bcm_mergecontrolstatus", "calculatestatus", done.toArray());
            if (row != null) {
                return row.getString("calculatestatus");
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the merge did not end");
    }

    @Test
    void mergeSumsTheCompaniesIntoTheGroup() throws Exception {
        report("E01", "A1001", "ICNone", "M_M01", 100);
        report("E02", "A1001", "ICNone", "M_M01", 50);
        report("E02", "A2001", "ICNone", "M_M01", 30);
        // Status C here; the failing test below expects E.
        assertEquals("C", merge(DemoModel.M01, "M_M01"));
        // 150 is E01's 100 plus E02's 50 on A1001.
        assertEquals(new BigDecimal("150"), DemoModel.get("Entity=G01", "Process=SRPT", "Account=A1001", "Period=M_M01"));
        assertEquals(new BigDecimal("30"), DemoModel.get("Entity=G01", "Process=SRPT", "Account=A2001", "Period=M_M01"));
        assertEquals(new BigDecimal("150"), DemoModel.get("Entity=G01", "Process=IRpt", "AuditTrail=EntityInput", "Account=A1001", "Period=M_M01"));
        // The company's own IRpt value stays 100 after the merge.
        assertEquals(new BigDecimal("100"), DemoModel.get("Entity=E01", "Process=IRpt", "Period=M_M01"));
    }

    @Test
    void intercompanyTradesThatDoNotOffsetFailTheGroup() throws Exception {
        // E01 books 100 against E02 and E02 books -80 against E01; the 20 that does not offset
        // fails the group with status E.
        report("E01", "A1001", "E02", "M_M02", 100);
        report("E02", "A2001", "E01", "M_M02", -80);
        assertEquals("E", merge(DemoModel.M02, "M_M02"));
        // The sum is still written: 100 + (-80) = 20, with the 100 kept under partner E02.
        assertEquals(new BigDecimal("20"), DemoModel.get("Entity=G01", "Process=SRPT", "Period=M_M02"));
        assertEquals(new BigDecimal("100"), DemoModel.get("Entity=G01", "Process=SRPT", "InternalCompany=E02", "Period=M_M02"));
        assertFalse(DemoModel.get("Entity=G01", "Process=IRpt", "Period=M_M02") == null);
    }

    @Test
    void aGroupWhosePeriodIsNotOpenIsNotMerged() {
        ResultBox box = execMerge(DemoModel.M03, "M_M03");
        assertFalse(box.isSuccess());
        // M03 is not open for G01, so execMerge refuses at once and returns no progress id.
        assertTrue(box.getErrorList().get(0).getMessage().contains("G01期间未开启"), box.getErrorList().get(0).getMessage());
        assertEquals(null, box.getData());
    }
}
