/*
 * A HashMap guarded by locking on itself, holding any value under a string key; getOrLoad fills it
 * on a miss, and the invalidate methods drop one key, a key prefix or everything.
 */
package kd.fi.bcm.common.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** An in-process cache of loaded values by key; a loader may itself read the cache. Values come back as the caller types them. */
public class BcmMemoryCache {
    private final Map<String, Object> map = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getOrLoad(String key, Supplier<?> loader) {
        synchronized (map) {
            // A hit is decided by containsKey, so a loaded null is cached too. The lock is
            // released before the loader runs, so the loader can read or fill this cache without
            // holding it.
            if (map.containsKey(key)) {
                return (T) map.get(key);
            }
        }
        Object value = loader.get();
        put(key, value);
        return (T) value;
    }

    public Object getIfPresent(String key) {
        synchronized (map) {
            return map.get(key);
        }
    }

    public void put(String key, Object value) {
        synchronized (map) {
            map.put(key, value);
        }
    }

    public void replaceCache(String key, Object value) {
        put(key, value);
    }

    public void invalidateByKey(String key) {
        synchronized (map) {
            map.remove(key);
        }
    }

    public void invalidateStartsWithKey(String prefix) {
        synchronized (map) {
            // Example: prefix "M1#" drops "M1#dimensions" but keeps "M10#x".
            map.keySet().removeIf(k -> k.startsWith(prefix));
        }
    }

    public void invalidateAll() {
        synchronized (map) {
            map.clear();
        }
    }
}
