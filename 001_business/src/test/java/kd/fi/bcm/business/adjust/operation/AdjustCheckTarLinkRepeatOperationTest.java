package kd.fi.bcm.business.adjust.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.DemoModel;

/** The check of adjustments against the target side of the linkage mappings. */
class AdjustCheckTarLinkRepeatOperationTest {

    @BeforeAll
    static void model() throws Exception {
        DemoModel.load();
    }

    @Test
    void refusesWhenNoEnabledMappingOfTheScenarioHasATargetRow() {
        DynamicObject disabled = BusinessDataServiceHelper.newDynamicObject("bcm_linkagemapping");
        disabled.set("id", 9971L);
        disabled.set("number", "LM-OFF");
        disabled.set("model", DemoModel.MODEL);
        disabled.set("scenario", DemoModel.MRPT);
        disabled.set("status", "0");
        DynamicObject row = disabled.getDynamicObjectCollection("entryentity").addNew();
        row.set("groupnum", "1");
        row.set("linkagetype", "1");
        row.set("account", DemoModel.A1001);
        SaveServiceHelper.save(new DynamicObject[]{disabled});
        KDBizException e = assertThrows(KDBizException.class, () -> new AdjustCheckTarLinkRepeatOperation(DemoModel.MODEL, DemoModel.MRPT,
                DemoModel.FY2024, DemoModel.M01, Collections.singletonList(9601L)).excute());
        assertEquals("无可用联动配置信息。", e.getMessage());
    }
}
