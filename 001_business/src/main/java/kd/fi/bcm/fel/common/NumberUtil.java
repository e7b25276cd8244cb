package kd.fi.bcm.fel.common;

import kd.fi.bcm.common.util.NumberUtils;

public class NumberUtil {

    /** True when the text is a plain decimal number (what new BigDecimal accepts). */
    public static boolean isNumeric(String str) {
        return NumberUtils.isNumber(str);
    }

    public static boolean isNumberable(Object value) {
        // A Number counts directly. Any other non-null value is judged by its toString text.
        return value instanceof Number || value != null && isNumeric(value.toString());
    }
}
