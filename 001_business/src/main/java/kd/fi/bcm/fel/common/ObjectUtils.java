package kd.fi.bcm.fel.common;

public class ObjectUtils {

    /**
     * Null-safe: two nulls count as equal, while null and a value do not.
     */
    public static boolean notEqual(Object a, Object b) {
        return org.apache.commons.lang3.ObjectUtils.notEqual(a, b);
    }

    /** Null, an empty text, array, collection or map. */
    public static boolean isEmpty(Object value) {
        return org.apache.commons.lang3.ObjectUtils.isEmpty(value);
    }
}
