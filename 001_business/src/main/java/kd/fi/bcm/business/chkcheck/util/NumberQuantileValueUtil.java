package kd.fi.bcm.business.chkcheck.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * Shows numbers with thousands separators: "1234567.5" gives "1,234,567.50"; text that is not a
 * number is returned as it is.
 */
public class NumberQuantileValueUtil {

    public static String change2QuantileValue(String value) {
        BigDecimal n = parse(value);
        // The result always has two decimals, rounded by DecimalFormat's default half-even
        // rounding.
        return n == null ? value : new DecimalFormat("#,##0.00").format(n);
    }

    /** As {@link #change2QuantileValue}, without trailing zeros: "1234.50" gives "1,234.5". */
    public static String change2QuantileValueNoEndZero(String value) {
        BigDecimal n = parse(value);
        // Up to ten decimals are kept, and trailing zeros are dropped.
        return n == null ? value : new DecimalFormat("#,##0.##########").format(n);
    }

    private static BigDecimal parse(String value) {
        try {
            // Null gives null. Blanks around the number are allowed.
            return value == null ? null : new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
