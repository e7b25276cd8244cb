package kd.fi.bcm.business.report.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

/**
 * A page cache for work done outside a form: a plain map.
 */
public class NoPluginCache implements IPageCache {

    /**
     * Entries live as long as this object. HashMap is not synchronized, so an instance shared by
     * threads needs outside locking.
     */
    private final Map<String, String> cache = new HashMap<>(16);

    @Override
    public String get(String key) {
        return cache.get(key);
    }

    @Override
    public void put(String key, String value) {
        cache.put(key, value);
    }

    @Override
    public void remove(String key) {
        cache.remove(key);
    }
}
