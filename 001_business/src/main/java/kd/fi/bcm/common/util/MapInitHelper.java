package kd.fi.bcm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapInitHelper {
    private MapInitHelper() {
    }

    /** A map of the given key, value, key, value ... in that order. */
    @SuppressWarnings("unchecked")
    public static <V> Map<String, V> ofMap(Object... keysAndValues) {
        Map<String, V> map = new LinkedHashMap<>();
        // An odd trailing key that has no value is dropped.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            // A key that is not a String throws ClassCastException. A repeated key keeps its first
            // position and takes the last value.
            map.put((String) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }
}
