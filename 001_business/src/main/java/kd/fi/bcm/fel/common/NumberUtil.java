package kd.fi.bcm.fel.common;

import java.math.BigDecimal;

public class NumberUtil {

    /** True when the text is a plain decimal number (what new BigDecimal accepts). */
    public static boolean isNumeric(String str) {
        if (str == null || str.trim().isEmpty()) {
            return false;
        }
        try {
            new BigDecimal(str.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isNumberable(Object value) {
        return value instanceof Number || value != null && isNumeric(value.toString());
    }
}
