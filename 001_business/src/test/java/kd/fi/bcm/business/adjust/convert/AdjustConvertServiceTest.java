/*
 * Converts the CNY adjustment rows of a separately loaded model into USD and checks each row's
 * rate and amount, then asks for the rate difference of the E01 rows. A second test hands the
 * converter a path with neither organisation nor change type and checks that the refusal message
 * names what is missing. Rows are compared as text keys, so number scale and row order do not
 * matter.
 */
package kd.fi.bcm.business.adjust.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.starter.Start;
import kd.fi.bcm.business.DemoModel;

/**
 * The conversion of adjustment rows into their currency at the rate their account and change type take, and the rate
 * differences it leaves; a path the model cannot resolve fails with the path and what it lacks.
 */
class AdjustConvertServiceTest {

    /** Model MOD31 of adjust-convert.json: CNY rows of E01 and E02 in M_M03 to convert into USD (closing 0.5, average 0.4). */
    private static final long MODEL31 = 319100L, MRPT31 = 319309L, FY31 = 319311L, M03_31 = 319315L;

    /**
     * Drops trailing zeros so 50.00 and 50 compare equal; a missing amount or rate shows as null.
     */
    private static String money(BigDecimal b) {
        return b == null ? "null" : b.stripTrailingZeros().toPlainString();
    }

    /**
     * One row as entity, account, change type, rate and converted sum, e.g. E01 A1001 CTEnd 0.5
     * 50.
     */
    private static String row(DynamicObject e) {
        return e.getDynamicObject("entity").getString("number") + " " + e.getDynamicObject("account").getString("number") + " "
                + e.getDynamicObject("changetype").getString("number") + " " + money(e.getBigDecimal("rate")) + " " + money(e.getBigDecimal("summoney"));
    }

    @Test
    void rowsAreConvertedAtTheirAccountsRateAndTheirRateDifferencesAdded() throws Exception {
        Store.init();
        RequestContext.create(true).setUserId("1");
        Start.loadData("src/test/resources/adjust-convert.json");
        // Only ids are selected here; the next load fetches the complete rows by those ids, and
        // the converter's changes are read back from those same objects.
        DynamicObject[] ids = BusinessDataServiceHelper.load("bcm_rptadjustdata", "id", new QFilter("adjust", "in", Arrays.asList(31100L, 31110L)).toArray());
        List<DynamicObject> rows = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(Arrays.stream(ids).map(d -> d.get("id")).toArray(),
                EntityMetadataCache.getDataEntityType("bcm_rptadjustdata"))));
        new AdjustConvertService(MODEL31, MRPT31, FY31, M03_31).batchConvert(rows);
        // A1001 rows take the closing rate 0.5 and A2001 rows the average 0.4; the list is sorted,
        // so the order the service returns does not matter.
        assertEquals(Arrays.asList("E01 A1001 CTEnd 0.5 50", "E01 A2001 CTEnd 0.4 -40", "E02 A1001 CTEnd 0.5 10", "E02 A2001 CTEnd 0.4 -8"),
                rows.stream().map(AdjustConvertServiceTest::row).sorted().collect(Collectors.toList()));

        List<DynamicObject> e01 = rows.stream().filter(e -> e.getDynamicObject("entity").getString("number").equals("E01")).collect(Collectors.toList());
        List<DynamicObject> withDiff = new AdjustRateDiffCreateService(MODEL31, MRPT31, FY31, M03_31).createRateDiffSingleElim(e01, false);
        // The E01 rows net 50 − 40 = 10. The one expected difference row, of type 2 on FX with no
        // rate, carries −10, so the three rows sum to zero.
        assertEquals(Arrays.asList("E01 A1001 FX null -10"),
                withDiff.stream().filter(e -> e.getInt("entryrowtype") == 2).map(AdjustConvertServiceTest::row).collect(Collectors.toList()));
    }

    @Test
    void aPathWithoutAChangeTypeOrAnOrgIsRefused() throws Exception {
        DemoModel.load();
        AdjustConvertService service = new AdjustConvertService(DemoModel.MODEL, DemoModel.MRPT, DemoModel.FY2024, DemoModel.M03);
        AdjustConvertPathNode path = new AdjustConvertPathNode();
        // Org 0 and a combination that names only Account leave both required parts empty.
        path.setCvtOrg(0L);
        path.setSrcCurrency(DemoModel.CNY);
        path.setTarCurrency(9318L);
        path.setDimComb("Account", DemoModel.A1001);
        KDBizException e = assertThrows(KDBizException.class, () -> service.resolveConvertPathRate(path));
        String msg = e.getMessage();
        // The message starts with the path (an empty org, the currencies, Account:A1001) and ends
        // with the bracketed list of missing parts. That list's order is not fixed, so both orders
        // are accepted.
        assertTrue(msg.startsWith("组织:,CNY->USD,Account:A1001折算失败,失败原因为：[") && msg.endsWith("]不能为空。"), msg);
        assertTrue(msg.contains("组织, 变动类型") || msg.contains("变动类型, 组织"), msg);
    }
}
