package kd.fi.bcm.common.util;

import java.util.regex.Pattern;

public class NumberUtils {
    /**
     * A bare sign or "." does not match, and neither do separators, hex or "NaN".
     */
    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?");

    private NumberUtils() {
    }

    /** Whether the text is a decimal number, e.g. "12", "-3.5", "1e3". */
    public static boolean isNumber(String text) {
        return text != null && NUMBER.matcher(text.trim()).matches();
    }

    /**
     * The text has already matched NUMBER, so the parse cannot fail. "-0" is not negative.
     */
    public static boolean isNegativeNumber(String text) {
        return isNumber(text) && new java.math.BigDecimal(text.trim()).signum() < 0;
    }
}
