package kd.fi.bcm.business.adjust.convert;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.DemoModel;

/** The rate of an adjustment row's conversion path: a path the model cannot resolve fails with the path and what it lacks. */
class AdjustConvertServiceTest {

    @Test
    void aPathWithoutAChangeTypeOrAnOrgIsRefused() throws Exception {
        DemoModel.load();
        AdjustConvertService service = new AdjustConvertService(DemoModel.MODEL, DemoModel.MRPT, DemoModel.FY2024, DemoModel.M03);
        AdjustConvertPathNode path = new AdjustConvertPathNode();
        path.setCvtOrg(0L);
        path.setSrcCurrency(DemoModel.CNY);
        path.setTarCurrency(9318L);
        path.setDimComb("Account", DemoModel.A1001);
        KDBizException e = assertThrows(KDBizException.class, () -> service.resolveConvertPathRate(path));
        String msg = e.getMessage();
        assertTrue(msg.startsWith("组织:,CNY->USD,Account:A1001折算失败,失败原因为：[") && msg.endsWith("]不能为空。"), msg);
        assertTrue(msg.contains("组织, 变动类型") || msg.contains("变动类型, 组织"), msg);
    }
}
