package kd.fi.bcm.computing.util;

import java.util.regex.Pattern;

public class ExpCommonValidateUtil {

    private static final Pattern CHINESE = Pattern.compile("[\u4e00-\u9fa5]");

    public static boolean isContainChinese(String str) {
        return str != null && CHINESE.matcher(str).find();
    }
}
