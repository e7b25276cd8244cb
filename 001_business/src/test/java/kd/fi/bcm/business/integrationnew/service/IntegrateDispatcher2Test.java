/*
 * Drives the IntegrateDispatcher2 entry points with a task that pairs company E01 with one scheme
 * on MRpt, FY2024, M_M03 and CNY. The tests then read the execute record and collect log it
 * leaves, or the exception it raises. A control-status row saved for E01 is removed in finally, so
 * it does not stay in the store after the first test. The GL test loads its scheme from a data
 * file and catches the failure thrown on another thread through the default uncaught-exception
 * handler.
 */
package kd.fi.bcm.business.integrationnew.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.starter.Start;
import kd.fi.bcm.business.DemoModel;
import kd.fi.bcm.common.Pair;

/** Collecting data of an integration scheme for a company: companies that may not be collected are refused and logged. */
class IntegrateDispatcher2Test {

    @BeforeAll
    static void model() throws Exception {
        DemoModel.load();
    }

    private static DynamicObject save(String entity, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    /**
     * Orgs and schemes are immutable single-element sets, and the one org–scheme pair carries both
     * ids and numbers.
     */
    private static IntegrateEntity task(long scheme, String schemeNum) {
        IntegrateEntity task = new IntegrateEntity();
        task.setModel(Pair.onePair(DemoModel.MODEL, DemoModel.MODEL_NUM));
        task.setScene(Pair.onePair(DemoModel.MRPT, "MRpt"));
        task.setYear(Pair.onePair(DemoModel.FY2024, "FY2024"));
        task.setPeriod(Pair.onePair(DemoModel.M03, "M_M03"));
        task.setCurrency(Pair.onePair(DemoModel.CNY, "CNY"));
        task.setOrgs(Collections.singleton(DemoModel.E01));
        task.setSchemes(Collections.singleton(scheme));
        task.setOrgSchemePairs(Collections.singletonList(Pair.onePair(Pair.onePair(DemoModel.E01, "E01"), Pair.onePair(scheme, schemeNum))));
        return task;
    }

    @Test
    void aCompanyWhoseFlowIsSubmittedIsNotCollected() {
        long scheme = save("bcm_isscheme", "number", "GL01", "model", DemoModel.MODEL).getLong("id");
        // A status row for E01 at M03 with currency number EC and flow status "B", at company
        // level rather than group level.
        DynamicObject flow = save("bcm_mergecontrolstatus", "model", DemoModel.MODEL, "scenario", DemoModel.MRPT, "year", DemoModel.FY2024,
                "period", DemoModel.M03, "orgnumber", "E01", "currencynumber", "EC", "flowstatus", "B");
        try {
            // submitTask2 returns true even though E01 is not collected; the refusal is recorded
            // in the execute record and its log.
            assertTrue(IntegrateDispatcher2.submitTask2(task(scheme, "GL01"), true, null));
        } finally {
            DeleteServiceHelper.delete("bcm_mergecontrolstatus", new QFilter("id", "=", flow.getLong("id")).toArray());
        }

        DynamicObject rec = QueryServiceHelper.queryOne("bcm_isschemeexecuterec", "id,collectstatus,org.number",
                new QFilter("scheme", "=", scheme).toArray());
        // One execute record with collect status 4 for E01, and one log with step "A".
        assertEquals(4, rec.getInt("collectstatus"));
        assertEquals("E01", rec.getString("org.number"));
        DynamicObjectCollection logs = QueryServiceHelper.query("bcm_isschemecollectlog", "error,collectorstate,step",
                new QFilter("executerec", "=", rec.getLong("id")).toArray());
        assertEquals(1, logs.size());
        assertEquals("当前组织报表的智能合并默认币流程已提交或已归档，不能执行采集。", logs.get(0).getString("error"));
        assertEquals("A", logs.get(0).getString("step"));
    }

    @Test
    void aCallWithoutExecuteNumberIsRefused() {
        DynamicObject exe = BusinessDataServiceHelper.newDynamicObject("bcm_isscheme");
        exe.set("number", "");
        KDBizException e = assertThrows(KDBizException.class,
                () -> IntegrateDispatcher2.submitTaskByExecute(Collections.singletonMap("data", exe)));
        // The expected message is fixed text built when the request is converted to json.
        assertEquals("convert Objct [微服务调用集成接口，参数[exeNumber]中未定义] to json error!", e.getMessage());
    }

    @Test
    void theLedgerBalancesOfAMappedSchemeAreAskedOfTheGeneralLedger() throws Exception {
        // Scheme 47751 with number GL47, used in the task below, comes from this data file.
        Start.loadData("src/test/resources/gl-scheme.json");
        // the dispatcher runs the scheme's GL service on a pool thread; what it throws ends here
        BlockingQueue<Throwable> thrown = new LinkedBlockingQueue<>();
        Thread.setDefaultUncaughtExceptionHandler((t, ex) -> thrown.add(ex));
        assertTrue(IntegrateDispatcher2.submitTask2(task(47751L, "GL47"), true, null));
        // Waits up to 10 seconds; if nothing is thrown, poll returns null and the assertion fails
        // with "null". The expected text carries E01, 202403 and CNY from the task's slice, plus
        // [ENDBAL] and [1001].
        Throwable e = thrown.poll(10, TimeUnit.SECONDS);
        assertTrue(e != null && e.getMessage().startsWith("总账服务不可用：E01|null|01|null|202403|CNY|1|null|[ENDBAL]|[]|[1001]"), String.valueOf(e));
    }

    @Test
    void aQueuedCollectionReusesTheExecuteRecordOfItsCompanyAndScheme() {
        long scheme = save("bcm_isscheme", "number", "GL02", "model", DemoModel.MODEL).getLong("id");
        // An execute record already exists for E01, this scheme, FY2024, M03 and CNY.
        save("bcm_isschemeexecuterec", "model", DemoModel.MODEL, "scheme", scheme, "org", DemoModel.E01, "fy", DemoModel.FY2024,
                "period", DemoModel.M03, "currency", DemoModel.CNY);
        IntegrateEntity task = task(scheme, "GL02");
        // Replaces the immutable singleton from task with a mutable copy.
        task.setSchemes(new HashSet<>(task.getSchemes()));
        // the records are settled first; the notices and the message queue that follow are not here
        assertThrows(RuntimeException.class, () -> IntegrateDispatcher2.submitTaskDistribute(task, false, false, null));
        // There is still exactly one record for the scheme, so the existing one was reused rather
        // than a second added.
        assertEquals(1, QueryServiceHelper.query("bcm_isschemeexecuterec", "id", new QFilter("scheme", "=", scheme).toArray()).size());
    }
}
