/*
 * Imports a single CNY to USD rate for E02 in M_M03 twice. The second import must update the first
 * rather than add a row, both in bcm_exchagerate and in the cube. ctx builds the fixed model,
 * scenario, year, period and entity. importRate wraps one rate in a Guava table keyed by source,
 * then target.
 */
package kd.fi.bcm.business.exchangeRate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.DemoModel;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.model.ResultBox;

/**
 * The import of system rates into a rate entity's exchange rates: each source/target pair becomes a rate row (or updates the
 * one there is) and its closing rate is written to the cube (Account=ClosingRate, Process=source, Currency=target).
 */
class ExchageRateServiceHelperTest {

    @BeforeAll
    static void model() throws Exception {
        DemoModel.load();
        // Adds a process CNY, an account ClosingRate and an audit trail ATNone to the demo model
        // before any import; the ids are used as they stand.
        DemoModel.addMember("bcm_processmembertree", "Process", 9107L, 9319L, 9390L, "CNY");
        DemoModel.addMember("bcm_accountmembertree", "Account", 9102L, 9305L, 9391L, "ClosingRate");
        DemoModel.addMember("bcm_audittrialmembertree", "AuditTrail", 9108L, 9339L, 9392L, "ATNone");
    }

    private static FixedItem ctx() {
        return FixedItem.newOne(SimpleItem.newOne(DemoModel.MODEL, DemoModel.MODEL_NUM), SimpleItem.newOne(DemoModel.MRPT, "MRpt"),
                SimpleItem.newOne(DemoModel.FY2024, "FY2024"), SimpleItem.newOne(DemoModel.M03, "M_M03"), SimpleItem.newOne(DemoModel.E02, "E02"));
    }

    private static ResultBox importRate(String rate) {
        FixedItem ctx = ctx();
        Table<String, String, BigDecimal> rates = HashBasedTable.create();
        // The row key is the source currency and the column key the target.
        rates.put("CNY", "USD", new BigDecimal(rate));
        return ExchageRateServiceHelper.sysImportRate(ctx, rates);
    }

    @Test
    void importedRatesAreStoredOnceAndWrittenToTheCube() {
        // 0.14 is imported first, then 0.15; only one row remains and it holds 0.15, so a repeated
        // import overwrites.
        assertTrue(importRate("0.14").isSuccess());
        assertTrue(importRate("0.15").isSuccess());
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_exchagerate", "periodend,source.number,target.number,precision",
                new QFilter("entity", "=", DemoModel.E02).and("period", "=", DemoModel.M03).toArray());
        assertEquals(1, rows.size());
        assertEquals(0, new BigDecimal("0.15").compareTo(rows.get(0).getBigDecimal("periodend")));
        assertEquals("CNY", rows.get(0).getString("source.number"));
        // Precision 15 is checked on the stored row, although the imported value has only two
        // decimals.
        assertEquals(15, rows.get(0).getInt("precision"));
        // The cube holds the closing rate with Process set to the source CNY and Currency set to
        // the target USD.
        assertEquals(0, new BigDecimal("0.15").compareTo(DemoModel.get("Entity=E02", "Account=ClosingRate", "Process=CNY", "Currency=USD",
                "Period=M_M03", "Scenario=MRpt")));
    }

    @Test
    void theModelsRateFormulasAreCalculated() {
        // Only the success flag of the formula calculation is checked.
        assertTrue(ExchageRateServiceHelper.calcaluateRateFormula(ctx()).isSuccess());
    }
}
