/*
 * Converts the demo model's data from CNY to USD and checks the rate lookup behind it: the base
 * formula's rate scheme, rate rows taken from other rows, special rates per period and formula
 * targets. The tests run in a fixed order and build on each other's saved rows. Order 1 saves the
 * base formula, order 4 adds the M02 rate row that order 5 relies on, and accounts' exchange types
 * persist between tests. The model is loaded once, so a test run alone or reordered sees different
 * data.
 */
package kd.fi.bcm.business.convert.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.DemoModel;
import kd.fi.bcm.business.convert.convertor.AbstractConvertor;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.exception.CvtExchangeException;
import kd.fi.bcm.business.convert.factor.CvtEquation;
import kd.fi.bcm.business.convert.factor.CvtFactor;
import kd.fi.bcm.business.convert.factor.CvtFactorExpress;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;

/**
 * Currency conversion of an entity's data (as the adjustment formulas and the investment jobs start it): the rate scheme comes
 * from the model's base conversion formula, the rate row from the exchange rates of the scheme's entity (source currency as a
 * Process member, target as a Currency member), and each account converts at its closing or average rate.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConvertServiceHelperTest {
    /**
     * Member ids of the USD currency, the CNY source currency and account A2001.
     */
    private static final long USD = 9318L, SRC_CNY = 9390L, A2001 = 9307L;

    @BeforeAll
    static void model() throws Exception {
        DemoModel.load();
        // Adds the CNY member under Process, since rate rows name their source currency as a
        // Process member.
        DemoModel.addMember("bcm_processmembertree", "Process", 9107L, 9319L, SRC_CNY, "CNY");
    }

    /**
     * Saves a G01 rate row from CNY to USD with two-decimal precision. A null rate is stored as
     * null, and a non-zero fromId points the row at another rate row.
     */
    private static long rate(long periodId, String periodend, String average, long fromId) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
        r.set("model", DemoModel.MODEL);
        r.set("scene", DemoModel.MRPT);
        r.set("fy", DemoModel.FY2024);
        r.set("period", periodId);
        r.set("entity", DemoModel.G01);
        r.set("source", SRC_CNY);
        r.set("target", USD);
        r.set("periodend", periodend == null ? null : new BigDecimal(periodend));
        r.set("average", average == null ? null : new BigDecimal(average));
        r.set("fromid", fromId);
        r.set("precision", 2);
        SaveServiceHelper.save(new DynamicObject[]{r});
        return r.getLong("id");
    }

    private static BaseData base(long periodId) {
        return new BaseData(DemoModel.MODEL, DemoModel.MRPT, DemoModel.FY2024, periodId);
    }

    private static void account(long id, ExchangeEnum exc) {
        DynamicObject acct = BusinessDataServiceHelper.loadSingle(id, "bcm_accountmembertree");
        // The account converts at the rate chosen by its exchange type: closing, average or
        // user-defined.
        acct.set("exchange", exc.index);
        SaveServiceHelper.save(new DynamicObject[]{acct});
    }

    private static void cell(String account, int value) {
        // Writes an entity-input CNY value for E02 in M_M03.
        DemoModel.put(value, "Entity=E02", "Account=" + account, "InternalCompany=ICNone", "Scenario=MRpt", "Year=FY2024", "Period=M_M03",
                "Currency=CNY", "Process=IRpt", "AuditTrail=EntityInput");
    }

    private static BigDecimal usd(String account) {
        return DemoModel.get("Entity=E02", "Account=" + account, "Period=M_M03", "Currency=USD", "Process=IRpt");
    }

    private static Set<String> convert(String period) {
        // Returns the messages of the conversion; an empty set means it ran without a problem.
        return ConvertServiceHelper.convert4ProcessSpilt(DemoModel.MODEL, "MRpt", "FY2024", period, "E02", "IRpt", "USD", true);
    }

    @Test
    @Order(1)
    void aModelWithoutARateSchemeRefusesTheConversion() {
        // Before any base conversion formula exists, no rate scheme can be found and the
        // conversion throws.
        CvtExchangeException e = assertThrows(CvtExchangeException.class,
                () -> ConvertUtil.convert(base(DemoModel.M01), "E01", "CNY", "USD", "A1001", null, ExchangeEnum.TERMINAL, ChangewayEnum.End, BigDecimal.TEN));
        assertTrue(e.getMessage().contains("找不到通用汇率方案"), e.getMessage());
        // Saves the base formula that every later test needs: rate scheme G01, any scenario,
        // automatic conversion on.
        DynamicObject formula = BusinessDataServiceHelper.newDynamicObject("bcm_basecvtformula");
        formula.set("model", DemoModel.MODEL);
        formula.set("scenario", 0L);
        formula.set("exchangerate", DemoModel.G01);
        formula.set("isautoconvert", true);
        SaveServiceHelper.save(new DynamicObject[]{formula});
    }

    @Test
    @Order(2)
    void convertWritesTheEntityDataAtTheAccountsRatesAndStopsWhenOneIsMissing() {
        account(DemoModel.A1001, ExchangeEnum.TERMINAL);
        account(A2001, ExchangeEnum.AVERAGE);
        // With closing 0.5 and average 0.4, A1001 gives 100 × 0.5 = 50 and A2001 gives 30 × 0.4 =
        // 12. The CNY source stays at 100.
        rate(DemoModel.M03, "0.5", "0.4", 0L);
        cell("A1001", 100);
        cell("A2001", 30);
        assertEquals(Collections.emptySet(), convert("M_M03"));
        assertEquals(0, new BigDecimal("50").compareTo(usd("A1001")));
        assertEquals(0, new BigDecimal("12").compareTo(usd("A2001")));
        assertEquals(0, new BigDecimal("100").compareTo(DemoModel.get("Entity=E02", "Account=A1001", "Period=M_M03", "Currency=CNY", "Process=IRpt")));
        // the rate row has no user-defined rate: the conversion reports it and writes nothing
        account(A2001, ExchangeEnum.CUSTOM);
        cell("A1001", 200);
        // A1001 now holds 200 in CNY, yet its USD value stays 50. The missing user-defined rate
        // for A2001 stops the whole write, not just that account.
        Set<String> msgs = convert("M_M03");
        assertTrue(msgs.size() == 1 && msgs.iterator().next().contains("科目[A2001]"), msgs.toString());
        assertEquals(0, new BigDecimal("50").compareTo(usd("A1001")));
        // Restores the average type because the account's setting outlives this test.
        account(A2001, ExchangeEnum.AVERAGE);
    }

    @Test
    @Order(3)
    void aMissingRateIsReportedAndNothingIsWritten() {
        // M02 has no rate row yet; the row is only added by order 4.
        assertEquals(Collections.singleton("组织E02缺少CNY到USD的汇率。"), convert("M_M02"));
        assertNull(DemoModel.get("Entity=E02", "Period=M_M02", "Currency=USD"));
    }

    @Test
    @Order(4)
    void aRateTakenFromAnotherRowDividesAndAMissingAverageRateIsRefused() {
        // The M02 row has closing rate 4 and no average. The M01 row has no rates of its own and
        // takes them from the M02 row.
        long base = rate(DemoModel.M02, "4", null, 0L);
        rate(DemoModel.M01, null, null, base);
        RateModel rm = ConvertUtil.getExchangeRateDetail(base(DemoModel.M01), "E01", "CNY", "USD");
        assertEquals(false, rm.isMultiply());
        // A borrowed rate divides rather than multiplies: 100 / 4 = 25.00, with two decimals from
        // the row's precision.
        assertEquals(new BigDecimal("25.00"), ConvertUtil.convert(base(DemoModel.M01), "E01", "CNY", "USD", "A1001", null, ExchangeEnum.TERMINAL,
                ChangewayEnum.End, new BigDecimal("100")));
        CvtExchangeException e = assertThrows(CvtExchangeException.class,
                () -> ConvertUtil.getRate("A2001", "YTD", ExchangeEnum.AVERAGE, ChangewayEnum.End, rm));
        assertTrue(e.getMessage().contains("科目[A2001],变动类型[YTD]"), e.getMessage());
        // With no change way, the conversion yields zero.
        assertEquals(BigDecimal.ZERO, ConvertUtil.convert(base(DemoModel.M01), "E01", "CNY", "USD", "A1001", null, ExchangeEnum.TERMINAL, null, BigDecimal.TEN));
    }

    @Test
    @Order(5)
    void aSpecialRateOfThePeriodTakesAnotherSchemeWhoseRatesAreShared() {
        // An active special rate with execution order 1 makes E01 the rate scheme in M02 and turns
        // automatic conversion off.
        DynamicObject special = BusinessDataServiceHelper.newDynamicObject("bcm_specialrate");
        special.set("model", DemoModel.MODEL);
        special.set("status", "1");
        special.set("executionorder", 1);
        special.set("exchangerate", DemoModel.E01);
        special.set("isautoconvert", false);
        DynamicObject effective = special.getDynamicObjectCollection("effective").addNew();
        effective.set("effectiveyear", DemoModel.FY2024);
        effective.set("effectiveperiod", DemoModel.M02);
        effective.set("applytype", "1");
        SaveServiceHelper.save(new DynamicObject[]{special});
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(DemoModel.E01, "bcm_entitymembertree");
        // The E01 scheme shares its rates across scenes, so its row saved with scene 0 serves
        // MRpt.
        scheme.set("issharescene", true);
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        DynamicObject share = BusinessDataServiceHelper.newDynamicObject("bcm_rateplanscenes");
        share.set("rateplan", DemoModel.E01);
        share.set("scene", DemoModel.MRPT);
        SaveServiceHelper.save(new DynamicObject[]{share});
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
        r.set("model", DemoModel.MODEL);
        r.set("scene", 0L);
        r.set("fy", DemoModel.FY2024);
        r.set("period", DemoModel.M02);
        r.set("entity", DemoModel.E01);
        r.set("source", SRC_CNY);
        r.set("target", USD);
        r.set("periodend", new BigDecimal("0.2"));
        r.set("precision", 2);
        SaveServiceHelper.save(new DynamicObject[]{r});

        // The special scheme's closing rate of 0.2 multiplies: 100 × 0.2 = 20.00.
        assertEquals(new BigDecimal("20.00"), ConvertUtil.convert(base(DemoModel.M02), "E01", "CNY", "USD", "A1001", null, ExchangeEnum.TERMINAL,
                ChangewayEnum.End, new BigDecimal("100")));
        assertEquals(false, ExchangeQueryHelper.getAutoConvert(base(DemoModel.M02), DemoModel.E01));
        // in another period the special rate does not apply: the base formula's scheme G01 gives the rate
        assertEquals(new BigDecimal("25.00"), ConvertUtil.convert(base(DemoModel.M01), "E02", "CNY", "USD", "A1001", null, ExchangeEnum.TERMINAL,
                ChangewayEnum.End, new BigDecimal("100")));
    }

    @Test
    @Order(6)
    void aLookupOfSeveralOrgsTakesTheSpecialRateOfTheHighestOrder() {
        // A second special rate for M02, with order 2, names G01.
        DynamicObject special = BusinessDataServiceHelper.newDynamicObject("bcm_specialrate");
        special.set("model", DemoModel.MODEL);
        special.set("status", "1");
        special.set("executionorder", 2);
        special.set("exchangerate", DemoModel.G01);
        DynamicObject effective = special.getDynamicObjectCollection("effective").addNew();
        effective.set("effectiveyear", DemoModel.FY2024);
        effective.set("effectiveperiod", DemoModel.M02);
        effective.set("applytype", "1");
        SaveServiceHelper.save(new DynamicObject[]{special});
        // Both special rates cover M02; the lookup for E01 returns G01, the scheme of the higher
        // execution order.
        assertEquals(DemoModel.G01, ExchangeQueryHelper.queryOrgRate(base(DemoModel.M02),
                Collections.singleton(new SimpleVo("E01", DemoModel.E01))).get(DemoModel.E01).p2);
    }

    private static CvtFactor factor(String name, String account) {
        // A factor's params are the entity and the account of its cell.
        CvtFactor f = new CvtFactor(name, null);
        f.setParams(new String[]{"E02", account});
        return f;
    }

    @Test
    @Order(7)
    void formulaTargetsWithNoValueToReadAreClearedOrZeroed() {
        List<String> saved = new ArrayList<>();
        // The proxy context records each saved pair as "[dims]=value". It answers Entity and
        // Account as the selected dimensions, no fixed dimensions, and null for every other call.
        ICvtContext ctx = (ICvtContext) Proxy.newProxyInstance(ICvtContext.class.getClassLoader(), new Class<?>[]{ICvtContext.class}, (p, m, a) -> {
            if ("addSaveValPair".equals(m.getName())) {
                saved.add(Arrays.toString((String[]) ((Pair<?, ?>) a[0]).p1) + "=" + ((Pair<?, ?>) a[0]).p2);
            }
            return "getSelectDimKes".equals(m.getName()) ? new String[]{"Entity", "Account"} : "getFixDims".equals(m.getName()) ? new String[0] : null;
        });
        new AbstractConvertor(ctx) {
            @Override
            protected String[] getAccountTypeEnumFilterVals() {
                return new String[0];
            }

            @Override
            public void beforeConvert() {
                // the right side's cell A3001 has no value: nothing was read for the formulas
                equations.add(new CvtEquation(factor("T", "A1001"), null));
                // The right side reads cell A3001 through factor S. Because calculateEquation gets
                // an empty value map, S has nothing to read.
                equations.add(new CvtEquation(factor("T", "A2001"), new CvtFactorExpress("S*2", Collections.singletonMap("S", factor("S", "A3001")))));
                calculateEquation(new HashMap<>());
            }
        }.beforeConvert();
        // The target without a right side is cleared to null. The target whose expression had
        // nothing to read is saved as 0. Both are saved in equation order.
        assertEquals(Arrays.asList("[E02, A1001]=null", "[E02, A2001]=0"), saved);
    }
}
