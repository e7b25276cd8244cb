/*
 * Saves two adjustments of E02 in M01 that differ only by source type, then runs the common entry
 * generation for E02 twice and checks which of them survive. Without a template type, the first
 * run leaves the source type 5 adjustment in place. With type 3, the second run deletes it along
 * with its entries and keeps the source type 0 one.
 */
package kd.fi.bcm.business.adjust.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.DemoModel;
import kd.fi.bcm.common.Pair;

/** Generating the entries of the common templates of an organisation. */
class AdjustBatchCreateCommonEntryOperationTest {

    @BeforeAll
    static void model() throws Exception {
        DemoModel.load();
    }

    /**
     * Saves header CE-id on M01 of FY2024 with status A, plus one default-currency entry of 10
     * whose id is one above the header's, so headers 9981 and 9991 get entries 9982 and 9992.
     */
    private static void adjustment(long id, String sourceType) {
        DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        adjust.set("id", id);
        adjust.set("number", "CE-" + id);
        adjust.set("model", DemoModel.MODEL);
        adjust.set("scenario", DemoModel.MRPT);
        adjust.set("year", DemoModel.FY2024);
        adjust.set("period", DemoModel.M01);
        adjust.set("process", "ADJ");
        adjust.set("entity", DemoModel.E02);
        adjust.set("status", "A");
        adjust.set("sourcetype", sourceType);
        SaveServiceHelper.save(new DynamicObject[]{adjust});
        DynamicObject entry = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        entry.set("id", id + 1);
        entry.set("adjust", id);
        entry.set("entity", DemoModel.E02);
        entry.set("olaporg", "E02");
        entry.set("scenario", DemoModel.MRPT);
        entry.set("year", DemoModel.FY2024);
        entry.set("period", DemoModel.M01);
        entry.set("process", 9325L);
        entry.set("account", DemoModel.A1001);
        entry.set("audittrail", 9343L);
        entry.set("internalcompany", 9349L);
        entry.set("currency", DemoModel.CNY);
        entry.set("isdefaultcurrency", true);
        entry.set("summoney", java.math.BigDecimal.TEN);
        SaveServiceHelper.save(new DynamicObject[]{entry});
    }

    @Test
    void regeneratingWithoutTemplatesClearsTheEarlierGeneratedEntriesOnly() {
        adjustment(9981L, "5");
        adjustment(9991L, "0");
        AdjustOperationContext ctx = new AdjustOperationContext(DemoModel.MODEL, DemoModel.MRPT, DemoModel.FY2024, DemoModel.M01);
        // This first run has no template type set, and the test expects it to leave 9981 alone.
        new AdjustBatchCreateCommonEntryOperation(ctx, DemoModel.E02).generate();
        assertTrue(QueryServiceHelper.exists("bcm_rptadjust", new QFilter("id", "=", 9981L).toArray()), "investment processes only");
        AdjustBatchCreateCommonEntryOperation op = new AdjustBatchCreateCommonEntryOperation(ctx, DemoModel.E02);
        // With type 3 the run acts on 9981; a result code of 0 is expected, and the message is
        // shown if not.
        op.setElimTemplateType(3);
        Pair<Integer, String> result = op.generate();
        assertEquals(0, result.p1.intValue(), result.p2);
        // Both the header and its entry rows are gone, while 9991, saved with source type 0, is
        // kept.
        assertFalse(QueryServiceHelper.exists("bcm_rptadjust", new QFilter("id", "=", 9981L).toArray()));
        assertFalse(QueryServiceHelper.exists("bcm_rptadjustdata", new QFilter("adjust", "=", 9981L).toArray()));
        assertTrue(QueryServiceHelper.exists("bcm_rptadjust", new QFilter("id", "=", 9991L).toArray()));
    }
}
