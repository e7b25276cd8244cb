package kd.fi.bcm.formplugin.disclosure.util;

import java.math.BigDecimal;
import java.text.CollationKey;
import java.text.Collator;
import java.util.Locale;
import java.util.Map;

/**
 * Lenient conversions of text read from html, Word or module data: a blank or unreadable value
 * gives zero (or the given default) instead of an exception.
 */
public class TypeUtils {

    /**
     * A single shared Collator. Collation keys are built under its lock because Collator is not
     * meant for concurrent use.
     */
    private static final Collator PINYIN = Collator.getInstance(Locale.CHINA);

    public static BigDecimal convertValueToDecimal(String value) {
        try {
            // Trimmed before parsing: " 12.5 " gives 12.5, "abc" gives 0.
            return value == null || value.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    public static double convertValueToDoule(String value) {
        return convertValueToDecimal(value).doubleValue();
    }

    public static int convertValueToInt(String value, int defaultVal) {
        try {
            // intValue drops the fraction: "12.9" gives 12 and "-3.7" gives -3. Values outside the
            // int range keep only their low 32 bits.
            return value == null || value.trim().isEmpty() ? defaultVal : new BigDecimal(value.trim()).intValue();
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    public static int convertValueToInt(String value) {
        return convertValueToInt(value, 0);
    }

    public static int convertValueToInt(Object value) {
        // Goes through toString, so a BigDecimal 7.5 gives 7.
        return value == null ? 0 : convertValueToInt(value.toString(), 0);
    }

    public static String getMapValueString(Map map, String key) {
        // A null map, an absent key or a null value all give "".
        Object value = map == null ? null : map.get(key);
        return value == null ? "" : value.toString();
    }

    /**
     * A key whose natural String order follows the Chinese (pinyin) collation of the text, so
     * String.compareTo on two keys sorts the texts by pinyin.
     */
    public static String toPinYinString(String value) {
        // Null gives "", which sorts before every non-empty key.
        if (value == null) {
            return "";
        }
        CollationKey key;
        synchronized (PINYIN) {
            key = PINYIN.getCollationKey(value);
        }
        StringBuilder sb = new StringBuilder();
        // The mask keeps each char in 0..255, one char per key byte. String.compareTo then orders
        // keys by their unsigned bytes, and a shorter key that is a prefix sorts first.
        for (byte b : key.toByteArray()) {
            sb.append((char) (b & 0xFF));
        }
        return sb.toString();
    }
}
