/*
 * Small string checks: blank text, equality that accepts null, and a test for a positive whole
 * number.
 */
package kd.fi.bcm.spread.common.util;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {

    public static boolean isEmptyString(String str) {
        return StringUtils.isBlank(str);
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    /** True for a positive whole number written in digits. */
    public static boolean checkNumber(String str) {
        // Leading zeros and surrounding spaces are allowed, so " 007 " passes, while 0, -5 and 1.0
        // fail.
        return str != null && str.trim().matches("0*[1-9]\\d*");
    }
}
