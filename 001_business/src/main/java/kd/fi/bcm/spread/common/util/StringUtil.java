package kd.fi.bcm.spread.common.util;

public class StringUtil {

    public static boolean isEmptyString(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** True for a positive whole number written in digits. */
    public static boolean checkNumber(String str) {
        return str != null && str.trim().matches("0*[1-9]\\d*");
    }
}
