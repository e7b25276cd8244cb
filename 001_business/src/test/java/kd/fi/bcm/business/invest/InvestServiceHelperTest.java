package kd.fi.bcm.business.invest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.fi.bcm.business.DemoModel;
import kd.fi.bcm.common.Pair;

/** The year and period an investment formula names, against the period it runs in (FY2024 M_M02 of the sample model). */
class InvestServiceHelperTest {

    @BeforeAll
    static void theSampleModel() throws Exception {
        DemoModel.load();
    }

    /**
     * This resolves the named year and period against FY2024 M_M02. A null or empty year means the
     * current year, and LastPeriod steps back one, so M_M02 becomes M_M01.
     */
    private static String cvt(String year, String period) {
        Pair<String, String> p = InvestServiceHelper.cvtPeriodAndYear(DemoModel.MODEL, DemoModel.MRPT, DemoModel.FY2024, DemoModel.M02, year, period);
        return p.p1 + "/" + p.p2;
    }

    @Test
    void currentLastAndNamedPeriodsResolve() {
        assertEquals("FY2024/M_M02", cvt(null, "CurrentPeriod"));
        assertEquals("FY2024/M_M02", cvt("CurrentYear", ""));
        assertEquals("FY2024/M_M01", cvt("", "LastPeriod"));
        // A year and period given by number pass through unchanged.
        assertEquals("FY2024/M_M03", cvt("FY2024", "M_M03"));
    }
}
