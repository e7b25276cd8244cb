package kd.fi.bcm.business.carry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.DemoModel;

/** The begin-of-year carry of the sample model, whose only fiscal year has no year before it to carry from. */
class CarryServiceHelperTest {

    @Test
    void theFirstFiscalYearHasNothingToCarryFrom() throws Exception {
        DemoModel.load();
        KDBizException e = assertThrows(KDBizException.class, () -> CarryServiceHelper.carryYear(DemoModel.MODEL, DemoModel.MRPT, DemoModel.FY2024,
                DemoModel.M01, Collections.singleton(DemoModel.E01)));
        assertEquals("所选财年为当前体系的第一个财年，请选择其他财年后重试。", e.getMessage());
    }
}
