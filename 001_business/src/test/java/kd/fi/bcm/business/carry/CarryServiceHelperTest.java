/*
 * Calls carryYear twice on a freshly loaded model: first for FY2023, which must throw, then for
 * FY2024 with both E01 and E02. get reads FY2024 M_M01 CNY amounts from the cube for one entity,
 * account and audit trail. The carry records are read from bcm_carryentity, sorted by org number.
 * Store, context and data are set up inside the single test.
 */
package kd.fi.bcm.business.carry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.Store;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.starter.Start;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;

/**
 * The begin-of-year carry of a model with two fiscal years (src/test/resources/carry-model.json): FY2023 M_M12 balances go to FY2024
 * M_M01; the first fiscal year has no year before it to carry from.
 */
class CarryServiceHelperTest {
    /**
     * Model and member ids from carry-model.json, used as they stand.
     */
    private static final long MODEL = 49100L, MRPT = 49309L, FY2023 = 76311L, FY2024 = 49311L, M01 = 49313L, E01 = 49303L, E02 = 49304L;

    /**
     * Sums FMONEY across every returned row, skipping null values; the result stays null when no
     * row has a value, so a missing carry can be told apart from zero.
     */
    private static BigDecimal get(String entity, String account, String auditTrail) {
        SelectCommandInfo q = new SelectCommandInfo();
        q.addDims("Entity");
        for (String f : new String[]{"Entity=" + entity, "Account=" + account, "Year=FY2024", "Period=M_M01", "AuditTrail=" + auditTrail, "Currency=CNY"}) {
            q.addFilter(f.split("=")[0], f.split("=")[1]);
        }
        q.addMeasures("FMONEY");
        Map<String, Object> rows = OlapServiceHelper.queryData(q, "MOD36");
        BigDecimal sum = null;
        for (Object v : rows.values()) {
            sum = v == null ? sum : sum == null ? new BigDecimal(v.toString()) : sum.add(new BigDecimal(v.toString()));
        }
        return sum;
    }

    @Test
    void theBalancesOfTheYearBeforeAreCarriedAndRecorded() throws Exception {
        Store.init();
        RequestContext.create(true).setUserId("1");
        Start.loadData("src/test/resources/carry-model.json");
        // FY2023 is the first fiscal year, so there is nothing before it to carry from; the
        // message asks for another fiscal year.
        KDBizException e = assertThrows(KDBizException.class, () -> CarryServiceHelper.carryYear(MODEL, MRPT, FY2023, M01, Collections.singleton(E01)));
        assertEquals("所选财年为当前体系的第一个财年，请选择其他财年后重试。", e.getMessage());

        // Both companies are carried in one call.
        CarryServiceHelper.carryYear(MODEL, MRPT, FY2024, M01, new HashSet<>(Arrays.asList(E01, E02)));
        assertEquals(0, new BigDecimal("500").compareTo(get("E01", "A1001", "EntityInput")));
        assertEquals(0, new BigDecimal("300").compareTo(get("E02", "A1001", "EntityInput")));
        // The carried A2001 balance of E01 keeps its sign: -200.
        assertEquals(0, new BigDecimal("-200").compareTo(get("E01", "A2001", "EntityInput")));
        // Nothing lands in audit trail CWP, so get returns null rather than zero.
        assertNull(get("E01", "A1001", "CWP"));
        DynamicObjectCollection records = QueryServiceHelper.query("bcm_carryentity", "org.number,period.number,lastperiod.number",
                new QFilter("model", "=", MODEL).toArray(), "org.number");
        // There is one record per company, sorted by org number, so E01 comes first and records
        // M_M12 as the last period carried from.
        assertEquals(2, records.size());
        assertEquals("E01", records.get(0).getString("org.number"));
        assertEquals("M_M12", records.get(0).getString("lastperiod.number"));
    }
}
