/*
 * Builds an unsaved adjustment row whose header holds only its pre-conversion currency. It expects
 * the sample model's rate difference service to refuse the row with the exact message that no
 * exchange change type was found.
 */
package kd.fi.bcm.business.adjust.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.DemoModel;

/** The rate differences of converted adjustment rows need the model's exchange change type; the sample model has none. */
class AdjustRateDiffCreateServiceTest {

    @Test
    void rateDifferencesWithoutAnExchangeChangeTypeAreRefused() throws Exception {
        DemoModel.load();
        AdjustRateDiffCreateService service = new AdjustRateDiffCreateService(DemoModel.MODEL, DemoModel.MRPT, DemoModel.FY2024, DemoModel.M03);
        // Neither the header nor the row is saved; the row refers to the header object itself, not
        // to an id.
        DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        adjust.set("cvtbeforecurrency", DemoModel.CNY);
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        row.set("adjust", adjust);
        KDBizException e = assertThrows(KDBizException.class, () -> service.createRateDiffSingleElim(Collections.singletonList(row), true));
        assertEquals("没有找到用于生成汇率差的变动类型，请联系管理员在维度管理-变动类型中处理。", e.getMessage());
    }
}
