/*
 * Builds two direct rate legs for E01 in M_M03, CNY to USD and USD to EUR, plus one triangle
 * definition for CNY to EUR. calcTriangleRate then runs three ways: normally, after the computed
 * row is edited to look direct, and with the CNY source locked to a currency. rate saves one
 * bcm_exchagerate row with the given closing rate, average and precision, and 1 in the other rate
 * columns. cnyToEur reads the CNY to EUR rows back.
 */
package kd.fi.bcm.business.exchangeRate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.DemoModel;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.model.ResultBox;

/**
 * The triangle rates of a rate entity: a source currency with no rate to a target gets one through the currency between them
 * (the product of the two legs, at the wider precision), written to the rate rows and the cube; a direct rate is not overwritten.
 */
class ExchangeRateShareSceneHelperTest {
    /**
     * Member ids added in setup, used as they stand: SRC_CNY and SRC_USD are process members used
     * as rate sources, USD and EUR currency members used as targets.
     */
    private static final long SRC_CNY = 9390L, SRC_USD = 9393L, USD = 9318L, EUR = 9394L;
    /**
     * The six rate accounts, in the order the setup loop assigns their ids.
     */
    private static final String[] RATES = {"BOYRate", "ClosingRate", "AverageRate", "UserdefinedRate", "BOYAverageRate", "BOYUserdefinedRate"};

    @BeforeAll
    static void model() throws Exception {
        DemoModel.load();
        DemoModel.addMember("bcm_processmembertree", "Process", 9107L, 9319L, SRC_CNY, "CNY");
        DemoModel.addMember("bcm_processmembertree", "Process", 9107L, 9319L, SRC_USD, "USD");
        DemoModel.addMember("bcm_currencymembertree", "Currency", 9106L, 9316L, EUR, "EUR");
        DemoModel.addMember("bcm_audittrialmembertree", "AuditTrail", 9108L, 9339L, 9392L, "ATNone");
        for (int i = 0; i < RATES.length; i++) {
            // ClosingRate gets 9391 and the rest get 9395 + i, so BOYRate is 9395 and AverageRate
            // is 9397, clear of EUR at 9394.
            long id = i == 1 ? 9391L : 9395L + i;
            DemoModel.addMember("bcm_accountmembertree", "Account", 9102L, 9305L, id, RATES[i]);
            // rates keep their own decimal places in the cube, not the currency's
            DynamicObject account = BusinessDataServiceHelper.loadSingle(id, "bcm_accountmembertree");
            // Every rate account gets scale 10 before any rate is computed.
            account.set("scale", 10);
            SaveServiceHelper.save(new DynamicObject[]{account});
        }
    }

    private static void rate(long source, long target, String closing, String average, int precision) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
        r.set("model", DemoModel.MODEL);
        r.set("scene", DemoModel.MRPT);
        r.set("fy", DemoModel.FY2024);
        r.set("period", DemoModel.M03);
        r.set("entity", DemoModel.E01);
        r.set("source", source);
        r.set("target", target);
        // Columns not under test are set to 1 in both legs.
        for (String col : new String[]{"beginyear", "boyaveragerate", "boyuserdefinedrate", "userdefine"}) {
            r.set(col, BigDecimal.ONE);
        }
        r.set("periodend", new BigDecimal(closing));
        r.set("average", new BigDecimal(average));
        r.set("precision", precision);
        r.set("fromid", 0L);
        SaveServiceHelper.save(new DynamicObject[]{r});
    }

    private static ResultBox calc() {
        return ExchangeRateShareSceneHelper.calcTriangleRate(FixedItem.newOne(SimpleItem.newOne(DemoModel.MODEL, DemoModel.MODEL_NUM),
                SimpleItem.newOne(DemoModel.MRPT, "MRpt"), SimpleItem.newOne(DemoModel.FY2024, "FY2024"), SimpleItem.newOne(DemoModel.M03, "M_M03"),
                SimpleItem.newOne(DemoModel.E01, "E01")));
    }

    /**
     * Filters by entity E01, period M03, source SRC_CNY and target EUR.
     */
    private static DynamicObjectCollection cnyToEur() {
        return QueryServiceHelper.query("bcm_exchagerate", "id,periodend,average,beginyear,precision,triangle", new QFilter("entity", "=", DemoModel.E01)
                .and("period", "=", DemoModel.M03).and("source", "=", SRC_CNY).and("target", "=", EUR).toArray());
    }

    @Test
    void aTriangleRateGoesThroughTheCurrencyBetweenAndADirectRateIsKept() {
        // Leg one, CNY to USD, has precision 4; leg two, USD to EUR, has precision 6.
        rate(SRC_CNY, USD, "0.14", "0.13", 4);
        rate(SRC_USD, EUR, "0.9", "0.8", 6);
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("bcm_trianglebaseinfo");
        info.set("model", DemoModel.MODEL);
        info.set("source", SRC_CNY);
        info.set("target", EUR);
        info.set("sort", 1);
        SaveServiceHelper.save(new DynamicObject[]{info});

        assertTrue(calc().isSuccess());
        // Running the calculation twice must still leave one row, so a rerun updates the computed
        // rate.
        assertTrue(calc().isSuccess());
        DynamicObjectCollection rows = cnyToEur();
        assertEquals(1, rows.size());
        // Worked example: closing 0.14 × 0.9 = 0.126, compared at scale 6, the larger of the legs'
        // precisions 4 and 6.
        assertEquals(new BigDecimal("0.126000"), rows.get(0).getBigDecimal("periodend").setScale(6));
        // Worked example: average 0.13 × 0.8 = 0.104.
        assertEquals(0, new BigDecimal("0.104").compareTo(rows.get(0).getBigDecimal("average")));
        // The begin-of-year rate of the computed row is expected to be zero, not the product of
        // the legs' 1s.
        assertEquals(0, BigDecimal.ZERO.compareTo(rows.get(0).getBigDecimal("beginyear")));
        assertEquals(6, rows.get(0).getInt("precision"));
        // The route is recorded as the chain of currency numbers joined by " -> ".
        assertEquals("CNY -> USD -> EUR", rows.get(0).getString("triangle"));
        assertEquals(0, new BigDecimal("0.126").compareTo(DemoModel.get("Entity=E01", "Account=ClosingRate", "Process=CNY", "Currency=EUR",
                "Period=M_M03")));

        // Clearing the recorded route and setting closing to 0.2 makes the row count as a direct
        // rate, which the next run must not overwrite.
        DynamicObject direct = BusinessDataServiceHelper.loadSingle(rows.get(0).getLong("id"), "bcm_exchagerate");
        direct.set("triangle", "");
        direct.set("periodend", new BigDecimal("0.2"));
        SaveServiceHelper.update(new DynamicObject[]{direct});
        ResultBox box = calc();
        // The message says a CNY to EUR rate already exists and, since it is not locked, it is not
        // overwritten.
        assertEquals("CNY到EUR已经存在汇率，非锁定不覆盖。", box.getErrorList().get(0).getMessage());

        // a source locked to a currency goes through it: without the two locked legs nothing is computed
        DynamicObject cny = BusinessDataServiceHelper.loadSingle(SRC_CNY, "bcm_processmembertree");
        // lockcurr takes a currency member id, used as it stands.
        cny.set("lockcurr", 9317L);
        SaveServiceHelper.save(new DynamicObject[]{cny});
        try {
            assertEquals("CNY->EUR的中间币已锁定CNY，不存在锁定方向的汇率数据。", calc().getErrorList().get(0).getMessage());
        } finally {
            cny.set("lockcurr", null);
            SaveServiceHelper.save(new DynamicObject[]{cny});
        }
        // After both runs, the hand-set 0.2 is still in place.
        assertEquals(0, new BigDecimal("0.2").compareTo(cnyToEur().get(0).getBigDecimal("periodend")));
    }
}
