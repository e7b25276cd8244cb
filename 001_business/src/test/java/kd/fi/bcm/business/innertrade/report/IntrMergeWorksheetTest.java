/*
 * Generates the intercompany worksheet of G01 for FY2024 M_M03 from the demo model file. It then
 * checks the SAMT and BAMT formula columns of each row, keyed by INTR_001.
 */
package kd.fi.bcm.business.innertrade.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.business.DemoModel;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;

/** The intercompany worksheet of a group: the seller's bills paired with the buyer's, its formula columns worked out on each row. */
class IntrMergeWorksheetTest {

    @Test
    void theFormulaColumnsReadTheSellersAmountAndShareItOutByTheBuyersLines() throws Exception {
        DemoModel.load("src/test/resources/intr-worksheet.json");
        IntrMergeParam param = new IntrMergeParam(Pair.onePair(DemoModel.MODEL, DemoModel.MODEL_NUM), 9900L,
                Tuple.create(DemoModel.G01, "G01", MemberReader.findEntityMemberById(DemoModel.MODEL, DemoModel.G01).getLongNumber()),
                Pair.onePair(DemoModel.MRPT, "MRpt"), Pair.onePair(DemoModel.FY2024, "FY2024"), Pair.onePair(DemoModel.M03, "M_M03"),
                Pair.onePair(DemoModel.CNY, "CNY"));
        param.setModelNumber(DemoModel.MODEL_NUM);
        // A TreeMap sorts the rows by INTR_001 so the expected string holds whatever order the
        // table returns; a repeated key would keep only its last row.
        Map<String, String> rows = new TreeMap<>();
        for (IntrRow r : IntrMergeHelper.generateData(param).getTable().getRows()) {
            rows.put((String) r.getData().get("INTR_001"), num(r.getData().get("SAMT")) + "/" + num(r.getData().get("BAMT")));
        }
        // Both B1 and B2 show equal seller and buyer amounts, 100 and 50.
        assertEquals("{B1=100/100, B2=50/50}", rows.toString());
    }

    /**
     * Non-decimal values, null included, go through String.valueOf, so a missing amount shows as
     * "null".
     */
    private static String num(Object v) {
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v);
    }
}
