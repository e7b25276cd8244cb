/*
 * Converts the extended data of org E01 from CNY to USD and reads back the USD rows of period
 * M_M01. One test runs the conversion through an ExecuteContext and then again through a single
 * ExtConvertBaseUnit. The other converts, locks the org's ext data, converts again and unlocks.
 * Both expect the same two rows each time, so a rerun neither doubles nor drops the converted
 * rows.
 */
package kd.fi.bcm.business.serviceHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.starter.Start;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.extend.ExtConvertBaseUnit;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.extdata.ExtDataLockServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;

/**
 * The currency conversion of extended data (src/test/resources/extconvert-model.json): E01's rows of EM1 go from CNY to USD at the
 * closing rate 0.5 (f2) and the average rate 0.4 (f3); a rerun replaces the converted rows, but not those of a locked org.
 */
class ExtConvertServiceHelperTest {
    /**
     * Ids from the loaded model file for the model, org, year, period and scenario.
     */
    private static final long MODEL = 69100L, E01 = 69303L, FY2024 = 69311L, M01 = 69313L, MRPT = 69309L;

    /**
     * Lists each USD row as textext1=numext1/numext2, ordered by textext1 so the order is fixed.
     */
    private static List<String> usdRows() {
        List<String> rows = new ArrayList<>();
        for (DynamicObject d : QueryServiceHelper.query("bcm_extenddata", "textext1,numext1,numext2", new QFilter("modelnumber", "=", "MOD60")
                .and("currency", "=", "USD").and("period", "=", "M_M01").toArray(), "textext1")) {
            // stripTrailingZeros alone would print 50 as 5E+1; toPlainString keeps it as "50", and
            // a stored 4.00 prints as "4".
            rows.add(d.getString("textext1") + "=" + d.getBigDecimal("numext1").stripTrailingZeros().toPlainString() + "/"
                    + d.getBigDecimal("numext2").stripTrailingZeros().toPlainString());
        }
        return rows;
    }

    @Test
    void theCompanysRowsAreConvertedAndAConversionAgainReplacesThem() throws Exception {
        // Each test sets up the store, the user and the model file itself instead of sharing a
        // @BeforeAll.
        Store.init();
        RequestContext.create(true).setUserId("1");
        Start.loadData("src/test/resources/extconvert-model.json");
        ExecuteContext ctx = new ExecuteContext(SimpleItem.newOne(MODEL, "MOD60"), SimpleItem.newOne(E01, "E01"), SimpleItem.newOne(FY2024, "FY2024"),
                SimpleItem.newOne(M01, "M_M01"), SimpleItem.newOne(MRPT, "MRpt"), true);
        // The conversion path, from the CNY member to the USD member.
        ctx.setNowPaths(Arrays.asList(Pair.onePair(69317L, "CNY"), Pair.onePair(69318L, "USD")));
        ExtConvertServiceHelper.convertExtModels(ctx, false);
        assertEquals("[a=50/12, b=20/4]", usdRows().toString());

        ExtConvertServiceHelper.convertExtModel(Collections.singletonList(new ExtConvertBaseUnit(new BaseData(MODEL, MRPT, FY2024, M01),
                SimpleVo.newOne("E01", E01), "ERpt", "CNY", "USD", Collections.singletonList(SimpleVo.newOne("EM1", 69611L)))));
        // The same two rows after the second conversion path: the earlier converted rows were
        // replaced, not added to.
        assertEquals("[a=50/12, b=20/4]", usdRows().toString());
    }

    @Test
    void aLockedOrgKeepsItsConvertedRows() throws Exception {
        Store.init();
        RequestContext.create(true).setUserId("1");
        Start.loadData("src/test/resources/extconvert-model.json");
        List<ExtConvertBaseUnit> units = Collections.singletonList(new ExtConvertBaseUnit(new BaseData(MODEL, MRPT, FY2024, M01),
                SimpleVo.newOne("E01", E01), "ERpt", "CNY", "USD", Collections.singletonList(SimpleVo.newOne("EM1", 69611L))));
        ExtConvertServiceHelper.convertExtModel(units);
        // The lock matches the unit's ext model, org, scenario, year and period, and the USD
        // member of the path.
        ExtDataLockServiceHelper.lockMultiExtData(MODEL, Collections.singleton(69611L), E01, MRPT, FY2024, M01, 69318L);
        ExtConvertServiceHelper.convertExtModel(units);
        // Unlocked before asserting, so the check sees the rows left by the run made while the
        // lock held.
        ExtDataLockServiceHelper.unlockMulExtData(MODEL, Collections.singleton(69611L), E01, MRPT, FY2024, M01, 69318L);
        assertEquals("[a=50/12, b=20/4]", usdRows().toString());
    }
}
