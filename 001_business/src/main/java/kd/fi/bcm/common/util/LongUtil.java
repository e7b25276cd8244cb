package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class LongUtil {
    private LongUtil() {
    }

    /** The value as a Long: numbers by their long value, a record (basedata value) by its id, text parsed; null or empty text gives 0. */
    public static Long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        // A record counts by its primary key, which goes through these same rules again.
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            // Decimals are cut to a whole number, so 2.9 gives 2.
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        // Text that is not a whole number, such as "1.5" or "abc", throws NumberFormatException.
        return text.isEmpty() ? 0L : Long.valueOf(text);
    }

    /** Whether the value is an id: a number other than 0. */
    public static boolean isvalidLong(Object value) {
        if (value == null) {
            return false;
        }
        // Text that is not a number counts as no id instead of failing.
        try {
            return toLong(value) != 0L;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Gives one Long per value, in iteration order, and null values give 0. A null collection
     * throws.
     */
    public static List<Long> toLongList(Collection<?> values) {
        List<Long> list = new ArrayList<>(values.size());
        values.forEach(v -> list.add(toLong(v)));
        return list;
    }
}
