package kd.fi.bcm.common.util;

import java.util.regex.Pattern;

public class ChineseUtil {
    private static final Pattern CHINESE = Pattern.compile("[\u4e00-\u9fa5]");

    private ChineseUtil() {
    }

    /** Whether the text has a Chinese (CJK unified) character. */
    public static boolean hasChinese(String text) {
        return text != null && CHINESE.matcher(text).find();
    }
}
