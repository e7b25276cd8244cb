/*
 * Calculates expressions for E01 on MRpt, FY2024, M_M03 and CNY with CalculateService. Each
 * expression is registered first and returns an ExpressStatus handle; batchCalculate then runs
 * them, and evalExpress reads a handle's result. That result is a value, null, or the Exception
 * the expression produced. The setup writes two cells that the V calls and the check formulas
 * read. The check tests save formulas under templates and run them with the template number set on
 * the context.
 */
package kd.fi.bcm.business.formula.calculate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.DemoModel;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;

/** Report formulas calculated for a company's report (book cells in their order, a cycle refused), and the check formulas of its template run on them. */
class CalculateServiceTest {

    @BeforeAll
    static void model() throws Exception {
        DemoModel.load();
        // 70 for E01 and 5 for E02 on A1001, ERAdj and EntityInput.
        DemoModel.put(70, "Entity=E01", "Account=A1001", "InternalCompany=ICNone", "Scenario=MRpt", "Year=FY2024",
                "Period=M_M03", "Currency=CNY", "Process=ERAdj", "AuditTrail=EntityInput");
        DemoModel.put(5, "Entity=E02", "Account=A1001", "InternalCompany=ICNone", "Scenario=MRpt", "Year=FY2024",
                "Period=M_M03", "Currency=CNY", "Process=ERAdj", "AuditTrail=EntityInput");
    }

    /**
     * Each call returns a fresh context, so a property set in one test does not carry into
     * another.
     */
    private static CalContext ctx() {
        return new CalContext(DemoModel.MODEL_NUM, "E01", "FY2024", "M_M03", "MRpt", "CNY");
    }

    @Test
    void formulasAreCalculatedOrReportTheirFault() {
        CalculateService service = new CalculateService(ctx());
        // ROUND(10/3,2) is 3.33 and the IF gives 1, so 4.33.
        ExpressStatus round = service.addCalculateExpress("ROUND(10/3,2)+IF(2>1,1,0)");
        // Short aliases read E01's 70, so ROUND(70/3,1) is 23.3; the full names read E02's 5, so
        // the total is 28.3.
        ExpressStatus v = service.addCalculateExpress("ROUND(V(\"A.A1001\",\"BP.ERAdj\")/3,1)+V(\"Account.A1001\",\"Process.ERAdj\",\"Entity.E02\")");
        // No cell is saved for A2001, so the result is null, not 0.
        ExpressStatus noCell = service.addCalculateExpress("V(\"A.A2001\",\"BP.ERAdj\")");
        // E01 and E02 are summed in model MOD01: 70 + 5 = 75.
        ExpressStatus dm = service.addCalculateExpress("V_DM_V(\"MOD01\",\"E.{E01;E02},A.A1001,BP.ERAdj\",\"\",\"\")");
        // Here the context has no external data provider, and the result is an Exception whose
        // message contains "missing".
        ExpressStatus mf = service.addCalculateExpress("Mf(\"B1\")+1");
        // An unparsable expression does not stop batchCalculate; its handle returns an Exception.
        ExpressStatus broken = service.addCalculateExpress("ROUND(1,");
        service.batchCalculate();
        assertEquals(0, new BigDecimal("4.33").compareTo(new BigDecimal(service.evalExpress(round).toString())));
        assertEquals(0, new BigDecimal("28.3").compareTo(new BigDecimal(service.evalExpress(v).toString())), String.valueOf(service.<Object>evalExpress(v)));
        assertEquals(null, service.<Object>evalExpress(noCell));
        assertEquals(0, new BigDecimal("75").compareTo(new BigDecimal(service.evalExpress(dm).toString())), String.valueOf(service.<Object>evalExpress(dm)));
        Object mfValue = service.evalExpress(mf);
        assertTrue(mfValue instanceof Exception && ((Exception) mfValue).getMessage().contains("missing"), String.valueOf(mfValue));
        assertTrue(service.<Object>evalExpress(broken) instanceof Exception);
    }

    @Test
    void bookCellsUseOtherCellsAndTheSheetsValues() {
        CalContext ctx = ctx();
        Map<String, Object> sheet = new HashMap<>();
        sheet.put("B1", new BigDecimal("100"));
        // The provider answers from the map, where only B1 is known.
        ctx.setExternalDataProvider(new IExternalDataProvider() {
            @Override
            public Object get(String key) {
                return sheet.get(key);
            }

            @Override
            public boolean containsKey(String key) {
                return sheet.containsKey(key);
            }
        });
        CalculateService service = new CalculateService(ctx);
        // A1 is ROUND(100/3,1) = 33.3, and A2 reads that rounded value: 33.3 × 2 + 100 = 166.6.
        ExpressStatus a1 = service.addCalculateExpress4Book("ROUND(B1/3,1)", "A1");
        ExpressStatus a2 = service.addCalculateExpress4Book("A1*2+B1", "A2");
        // Z1 and Z2 are neither cells nor sheet keys. The sum is 0 by default, but after
        // isDistinguish0AndNull is set the same handle gives null, so the property takes effect
        // when the result is read.
        ExpressStatus empty = service.addCalculateExpress4Book("Z1+Z2", "A3");
        // C1 and C2 depend on each other, and C1's result is the Exception carrying the cycle
        // message.
        ExpressStatus c1 = service.addCalculateExpress4Book("C2+1", "C1");
        service.addCalculateExpress4Book("C1+1", "C2");
        service.batchCalculate();
        assertEquals(0, new BigDecimal("33.3").compareTo(new BigDecimal(service.evalExpress(a1).toString())));
        assertEquals(0, new BigDecimal("166.6").compareTo(new BigDecimal(service.evalExpress(a2).toString())));
        assertEquals(0, BigDecimal.ZERO.compareTo(new BigDecimal(service.evalExpress(empty).toString())));
        assertEquals("公式存在循环依赖，无法计算！", service.<Exception>evalExpress(c1).getMessage());
        ctx.setProperty("isDistinguish0AndNull", true);
        assertEquals(null, service.<Object>evalExpress(empty));
    }

    @Test
    void nonBatchCalculationFollowsAChainOfBookCellsWhateverTheirOrder() {
        // queues are kept in hash order: over many services some pass ends on a queue still waiting for another
        for (int run = 0; run < 30; run++) {
            CalculateService service = new CalculateService(ctx());
            ExpressStatus last = service.addCalculateExpress4Book("1+1", "C1");
            for (int i = 2; i <= 6; i++) {
                last = service.addCalculateExpress4Book("C" + (i - 1) + "+1", "C" + i);
            }
            // Without batching, the chain C1 = 2 up to C6 = 7 must still resolve to 7.
            service.batchCalculate(false);
            assertEquals("7", String.valueOf(service.<Object>evalExpress(last)));
        }
    }

    /**
     * allowamount 0.01 is the tolerance; operator and chkeffecttype are codes passed through as
     * given.
     */
    private static void chk(DynamicObject template, String left, String right, int operator, String effect) {
        DynamicObject f = BusinessDataServiceHelper.newDynamicObject("bcm_chkformula");
        f.set("model", DemoModel.MODEL);
        f.set("template", template.getPkValue());
        f.set("lformula", left);
        f.set("rformula", right);
        f.set("operator", operator);
        f.set("allowamount", new BigDecimal("0.01"));
        f.set("chkeffecttype", effect);
        SaveServiceHelper.save(new DynamicObject[]{f});
    }

    /**
     * The template number is passed to the check through the context property "temp".
     */
    private static CheckResultenum check(String template) {
        CalContext ctx = ctx();
        ctx.setProperty("temp", template);
        return ChkCheckServiceHelper.check(ctx);
    }

    private static DynamicObject template(String number) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
        t.set("number", number);
        t.set("model", DemoModel.MODEL);
        SaveServiceHelper.save(new DynamicObject[]{t});
        return t;
    }

    @Test
    void checkFormulasPassRemindOrFailTheReport() {
        DynamicObject passing = template("CHK01");
        // 3.33 × 3 = 9.99 is 0.01 from 10, within the tolerance, and the V call reads 70, so CHK01
        // succeeds.
        chk(passing, "ROUND(10/3,2)*3", "10", 0, "1");
        chk(passing, "V(\"A.A1001\",\"BP.ERAdj\")", "70", 0, "1");
        assertEquals(CheckResultenum.SUCCESS, check("CHK01"));
        DynamicObject remind = template("CHK02");
        // 9.99 against 11 does not hold; with these codes CHK02 gives REMIND and CHK03 gives FAIL.
        chk(remind, "ROUND(10/3,2)*3", "11", 0, "2");
        chk(remind, "5", "3", 2, "1");
        assertEquals(CheckResultenum.REMIND, check("CHK02"));
        DynamicObject failing = template("CHK03");
        chk(failing, "4", "3", 4, "2");
        chk(failing, "2", "3", 3, "1");
        assertEquals(CheckResultenum.FAIL, check("CHK03"));
        DynamicObject uncalculable = template("CHK04");
        // Mf cannot be calculated without a provider. With effect "2" this gives REMIND rather
        // than an exception.
        chk(uncalculable, "Mf(\"B1\")", "0", 0, "2");
        assertEquals(CheckResultenum.REMIND, check("CHK04"));
        // A template number with no saved formulas gives SUCCESS.
        assertEquals(CheckResultenum.SUCCESS, check("CHK99"));
    }
}
