/*
 * Runs currency conversion for organisation E02 one period at a time and reads the results back
 * from two places: the converted amounts in the cube and the calculation-status row. convert
 * builds the execute context and calls the service. cny and status only read, so they must run
 * after convert for the same period. M_M01 is converted first and must succeed; M_M02 is converted
 * next and must fail with a single error.
 */
package kd.fi.bcm.business.allinone.service.mc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.Store;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.starter.Start;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;

/**
 * The conversion of one organisation into its parent's currency: E02 keeps its books in USD under G01 in CNY; the rates of
 * G01's scheme (closing 7, average 6.5, M_M01 only) convert each account at its own rate; a period without a rate fails.
 */
class McConvertExecuteServiceTest {

    /**
     * Ids from the loaded JSON model, used as they stand.
     */
    private static final long MODEL = 33100L, E02 = 33304L, MRPT = 33309L, FY2024 = 33311L, M01 = 33313L, M02 = 33314L;

    @BeforeAll
    static void model() throws Exception {
        // Store initialisation, request context and data load must run in this order before any
        // service call, so the data lands in the initialised store under user 1.
        Store.init();
        RequestContext.create(true).setUserId("1");
        Start.loadData("src/test/resources/convert-org.json");
    }

    private static ExecuteContext convert(long periodId, String period) {
        ExecuteContext ctx = new ExecuteContext(new SimpleItem(MODEL, "MOD33"), new SimpleItem(E02, "E02"), new SimpleItem(FY2024, "FY2024"),
                new SimpleItem(periodId, period), new SimpleItem(MRPT, "MRpt"), false);
        // The progress id is set to the period id, so each converted period gets its own progress.
        ctx.setProgressId(periodId);
        ctx.setEntryOrgId(E02);
        ctx.setEntryCtx(true);
        new McConvertExecuteService().executeService(ctx);
        return ctx;
    }

    private static String cny(String account, String period) {
        SelectCommandInfo q = new SelectCommandInfo();
        q.addDims("Entity");
        q.addFilter("Entity", "E02");
        q.addFilter("Account", account);
        q.addFilter("Period", period);
        q.addFilter("Process", "IRpt");
        q.addFilter("Currency", "CNY");
        q.addMeasures("FMONEY");
        Object v = OlapServiceHelper.queryData(q, "MOD33").get("E02");
        // Returns null when the cube has no value for E02; otherwise trailing zeros are dropped so
        // that 70.00 compares equal to "70".
        return v == null ? null : new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
    }

    private static String status(long periodId) {
        // The status row is chosen by model, period, organisation number E02 and currency number
        // CNY; queryOne is expected to find it, so getString is called on the result directly.
        return QueryServiceHelper.queryOne("bcm_mergecontrolstatus", "calculatestatus", new QFilter("model", "=", MODEL).and("period", "=", periodId)
                .and("orgnumber", "=", "E02").and("currencynumber", "=", "CNY").toArray()).getString("calculatestatus");
    }

    @Test
    void theOrgIsConvertedAtEachAccountsRateAndAPeriodWithoutARateFails() {
        assertEquals(Collections.emptySet(), convert(M01, "M_M01").getErrorMsg());
        assertEquals("70", cny("A1001", "M_M01"));
        assertEquals("26", cny("A2001", "M_M01"));
        assertEquals("C", status(M01));

        // M_M02 has no rate, so conversion reports that E02 lacks a USD to CNY rate, writes no CNY
        // amount, and leaves status "E" instead of "C".
        assertEquals(Collections.singleton("组织E02缺少USD到CNY的汇率。"), convert(M02, "M_M02").getErrorMsg());
        assertNull(cny("A1001", "M_M02"));
        assertEquals("E", status(M02));
    }
}
