// Stand-in for the host platform's kd.bos.cache.ThreadCache: a per-thread key/value cache.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    public static <T> T get(String key) {
        return (T) CACHE.get().get(key);
    }

    /**
     * The cached value, or the supplier's value, cached for later calls on this thread. Typed as
     * the caller takes it: callers cast it or assign it.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<?> supplier) {
        Map<String, Object> map = CACHE.get();
        if (map.containsKey(key)) {
            return (T) map.get(key);
        }
        Object value = supplier.get();
        map.put(key, value);
        return (T) value;
    }

    /** As get(String, Supplier), keyed by the text of the given key. */
    public static <T> T get(Object key, Supplier<?> supplier) {
        return get(key.toString(), supplier);
    }

    public static void put(String key, Object value) {
        CACHE.get().put(key, value);
    }

    public static boolean exists(String key) {
        return CACHE.get().containsKey(key);
    }

    public static void remove(String key) {
        CACHE.get().remove(key);
    }
}
