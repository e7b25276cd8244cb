package kd.fi.bcm.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.util.BCMNumberRule;

public class DimensionUtils {
    private DimensionUtils() {
    }

    /** Null when the text is a valid member number, else what is wrong with it. */
    public static String checkNumber(String number) {
        if (number == null || number.trim().isEmpty()) {
            return ResManager.loadKDString("编码不能为空。", "DimensionUtils_0", "fi-bcm-common");
        }
        return BCMNumberRule.checkNumber(number) ? null
                : ResManager.loadKDString("编码只能由字母、数字和下划线组成，以字母或数字开头，长度不超过50。", "DimensionUtils_1", "fi-bcm-common");
    }
}
