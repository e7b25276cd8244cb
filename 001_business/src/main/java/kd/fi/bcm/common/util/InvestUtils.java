package kd.fi.bcm.common.util;

import java.math.BigDecimal;

public class InvestUtils {
    private InvestUtils() {
    }

    /** The value as a number; empty values give 0. */
    public static BigDecimal convertToBigDecimal(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        // A BigDecimal comes back as the same object. Any other value is parsed from its trimmed
        // text, so "1,000" or "abc" throw NumberFormatException.
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }
}
