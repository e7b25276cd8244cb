package kd.fi.bcm.business.innertrade.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.DemoModel;

/** The eliminations of an internal trade template's enabled settings for merge unit G01 (the worksheet's generate action). */
class AdjustRecordServiceTest {

    private static long template;

    @BeforeAll
    static void aTemplateWithAnEnabledSetting() throws Exception {
        DemoModel.load();
        DynamicObject tmpl = BusinessDataServiceHelper.newDynamicObject("bcm_papertemplate");
        tmpl.set("number", "IT45");
        tmpl.set("name", "IT45");
        tmpl.set("model", DemoModel.MODEL);
        SaveServiceHelper.save(new DynamicObject[]{tmpl});
        template = tmpl.getLong("id");
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("bcm_adjsetting");
        setting.set("number", "ADJ45");
        setting.set("name", "Sales");
        setting.set("model", DemoModel.MODEL);
        setting.set("templateid", template);
        setting.set("status", "1");
        setting.set("businesstype", "B1");
        DynamicObject line = setting.getDynamicObjectCollection("entryentity").addNew();
        line.set("account", DemoModel.A1001);
        line.set("debit", "AMT");
        SaveServiceHelper.save(new DynamicObject[]{setting});
    }

    @Test
    void aTemplateWithoutAStoredWorksheetGeneratesNoEntries() {
        AdjustICContext ac = new AdjustICContext(DemoModel.MODEL, Collections.singleton(template), DemoModel.MRPT, DemoModel.FY2024,
                DemoModel.M03, DemoModel.CNY, DemoModel.G01, Collections.<Long>emptySet());
        Map<String, String> result = new AdjustRecordService(ac).generateAdjustInfo();
        assertEquals("0", result.get("code"), result.get("message"));
        assertEquals("成功生成0条分录。", result.get("message"));
    }
}
