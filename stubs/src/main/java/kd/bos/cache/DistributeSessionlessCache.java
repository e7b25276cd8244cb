// Stand-in for the host platform's kd.bos.cache.DistributeSessionlessCache: an in-memory shared cache of values and lists with expiry.
package kd.bos.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {
    private final Map<String, Object[]> entries = new ConcurrentHashMap<>(); // key -> {value, expiry millis}

    private Object live(String key) {
        Object[] e = entries.get(key);
        if (e != null && (Long) e[1] < System.currentTimeMillis()) {
            entries.remove(key, e);
            return null;
        }
        return e == null ? null : e[0];
    }

    private static long expiry(int timeout, TimeUnit unit) {
        return timeout <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + unit.toMillis(timeout);
    }

    public void put(String key, String value) {
        put(key, value, 0, TimeUnit.SECONDS);
    }

    /** A timeout of 0 or less keeps the value until it is replaced. */
    public void put(String key, String value, int timeout, TimeUnit unit) {
        entries.put(key, new Object[]{value, expiry(timeout, unit)});
    }

    public String get(String key) {
        return (String) live(key);
    }

    /** Appends the values to the list at {@code key}; the list's expiry restarts. */
    @SuppressWarnings("unchecked")
    public synchronized void addList(String key, String[] values, int timeout, TimeUnit unit) {
        Object old = live(key);
        List<String> list = old instanceof List ? (List<String>) old : new ArrayList<>();
        for (String v : values) {
            list.add(v);
        }
        entries.put(key, new Object[]{list, expiry(timeout, unit)});
    }

    @SuppressWarnings("unchecked")
    public synchronized void removeListObject(String key, int index) {
        Object old = live(key);
        if (old instanceof List && index >= 0 && index < ((List<String>) old).size()) {
            ((List<String>) old).remove(index);
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized String[] getList(String key) {
        Object old = live(key);
        return old instanceof List ? ((List<String>) old).toArray(new String[0]) : new String[0];
    }
}
