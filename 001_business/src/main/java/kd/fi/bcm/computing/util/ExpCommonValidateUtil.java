/*
 * Tells whether the text holds any Chinese character, by delegating to ChineseUtil.
 */
package kd.fi.bcm.computing.util;

import kd.fi.bcm.common.util.ChineseUtil;

public class ExpCommonValidateUtil {

    public static boolean isContainChinese(String str) {
        return ChineseUtil.hasChinese(str);
    }
}
