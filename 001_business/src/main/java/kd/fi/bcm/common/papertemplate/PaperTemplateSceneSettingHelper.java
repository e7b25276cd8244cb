package kd.fi.bcm.common.papertemplate;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.RangeEnum;

public class PaperTemplateSceneSettingHelper {
    private PaperTemplateSceneSettingHelper() {
    }

    /** How a scene range of a paper template is shown: "name(number) range", marked when excepted. */
    public static String formateDisplay(String number, String name, String scope, String isExcept) {
        String range = scope == null || scope.isEmpty() ? "" : " " + RangeEnum.getRangeByVal(Integer.valueOf(scope)).getName();
        String text = name + "(" + number + ")" + range;
        if (PaperTemplateScenarioSettingConstant.ExceptEnum.NOT_APPLICABLE.getCode().equals(isExcept)) {
            text = ResManager.loadKDString("不适用", "PaperTemplateSceneSettingHelper_0", "fi-bcm-common") + ":" + text;
        }
        return text;
    }
}
