/*
 * Checks whether an array is null or empty, by delegating to Commons Lang ArrayUtils.
 */
package kd.fi.bcm.fel.common;

public class ArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return org.apache.commons.lang3.ArrayUtils.isEmpty(array);
    }
}
