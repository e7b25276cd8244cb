/*
 * Checks the continue operation end to end. One automatic journal header and its single entry are
 * saved for E02 in period M02, and the continue task is dispatched synchronously for M03. The copy
 * is then found by its extend column, which points back at the source id. The header assertions
 * cover the audit-trail swap, period, entity, status, entry source, and a new id and number. The
 * entry assertions cover the moved period and the unchanged debit.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.DemoModel;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/** The clone every continue runs: a fresh header in the target period, an automatic journal turned into a manual one. */
class CloneOperationTaskTest {

    /**
     * Ids of process, audit-trail and internal-company members in the demo model, used as they
     * stand; the source carries AUTO_JOURNAL and the copy must carry MANUAL_JOURNAL.
     */
    private static final long ADJ = 9325L, MANUAL_JOURNAL = 9342L, AUTO_JOURNAL = 9343L, IC_NONE = 9349L;

    @BeforeAll
    static void model() throws Exception {
        // Loads the shared demo model once, before any row saved below refers to its members.
        DemoModel.load();
    }

    @Test
    void continuedAutoJournalBecomesAFreshManualJournalInTheNextPeriod() {
        // The source header has journal type "1", status "D" and audit trail AUTO_JOURNAL in M02;
        // its fixed id 9961 is what the copy's extend column is later matched against.
        DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        adjust.set("id", 9961L);
        adjust.set("number", "AUTO-9961");
        adjust.set("name", "Auto");
        adjust.set("model", DemoModel.MODEL);
        adjust.set("scenario", DemoModel.MRPT);
        adjust.set("year", DemoModel.FY2024);
        adjust.set("period", DemoModel.M02);
        adjust.set("process", "ADJ");
        adjust.set("entity", DemoModel.E02);
        adjust.set("journaltype", "1");
        adjust.set("status", "D");
        adjust.set("sourcetype", "0");
        adjust.set("entrysource", "0");
        adjust.set("multiplecurrency", "0");
        adjust.set("audittrail", AUTO_JOURNAL);
        SaveServiceHelper.save(new DynamicObject[]{adjust});
        // The header's single entry is linked through adjust = 9961, with debit 70, credit 0 and
        // summoney 70; the copy must carry this amount into M03.
        DynamicObject entry = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        entry.set("id", 9962L);
        entry.set("adjust", 9961L);
        entry.set("groupnum", "1");
        entry.set("dseq", 1);
        entry.set("entrysource", "3");
        entry.set("entity", DemoModel.E02);
        entry.set("olaporg", "E02");
        entry.set("scenario", DemoModel.MRPT);
        entry.set("year", DemoModel.FY2024);
        entry.set("period", DemoModel.M02);
        entry.set("process", ADJ);
        entry.set("account", DemoModel.A1001);
        entry.set("audittrail", AUTO_JOURNAL);
        entry.set("internalcompany", IC_NONE);
        entry.set("currency", DemoModel.CNY);
        entry.set("isdefaultcurrency", true);
        entry.set("debit", new BigDecimal("70"));
        entry.set("credit", BigDecimal.ZERO);
        entry.set("summoney", new BigDecimal("70"));
        SaveServiceHelper.save(new DynamicObject[]{entry});

        // The context names the target period M03, only E02 is in the entity set, and the
        // extra-parameter map is empty.
        AdjustOperTaskSchedulePlan.dispatchContinueTaskSync(new AdjustOperationContext(DemoModel.MODEL, DemoModel.MRPT, DemoModel.FY2024, DemoModel.M03),
                AdjustOperTypeEnum.PERIODCONTINUEOPERATION, new HashSet<>(Collections.singleton(DemoModel.E02)), new HashMap<>());
        // Copies are found only through extend = 9961, so exactly one row means the journal was
        // neither skipped nor cloned twice.
        DynamicObjectCollection copies = QueryServiceHelper.query("bcm_rptadjust", "id,number,status,audittrail,entrysource,period,entity",
                new QFilter("extend", "=", 9961L).toArray());
        assertEquals(1, copies.size());
        DynamicObject copy = copies.get(0);
        assertEquals(MANUAL_JOURNAL, copy.getLong("audittrail"));
        assertEquals(DemoModel.M03, copy.getLong("period"));
        assertEquals(DemoModel.E02, copy.getLong("entity"));
        assertEquals("A", copy.getString("status"));
        assertEquals("0", copy.getString("entrysource"));
        // The copy must be a new record, so both its id and its number must differ from the
        // source's.
        assertTrue(copy.getLong("id") != 9961L && !"AUTO-9961".equals(copy.getString("number")));
        DynamicObjectCollection entries = QueryServiceHelper.query("bcm_rptadjustdata", "debit,period",
                new QFilter("adjust", "=", copy.getLong("id")).toArray());
        assertEquals(1, entries.size());
        assertEquals(DemoModel.M03, entries.get(0).getLong("period"));
        // compareTo is used rather than equals, so a stored scale such as 70.00 still matches 70.
        assertEquals(0, new BigDecimal("70").compareTo(entries.get(0).getBigDecimal("debit")));
    }
}
