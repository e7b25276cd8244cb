package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LongUtil {
    private LongUtil() {
    }

    /** The value as a Long: numbers by their long value, text parsed; null or empty text gives 0. */
    public static Long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : Long.valueOf(text);
    }

    /** Whether the value is an id: a number other than 0. */
    public static boolean isvalidLong(Object value) {
        if (value == null) {
            return false;
        }
        try {
            return toLong(value) != 0L;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static List<Long> toLongList(Collection<?> values) {
        List<Long> list = new ArrayList<>(values.size());
        values.forEach(v -> list.add(toLong(v)));
        return list;
    }
}
