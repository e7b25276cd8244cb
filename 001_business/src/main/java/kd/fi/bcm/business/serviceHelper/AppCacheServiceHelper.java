/*
 * Caches values in a static ConcurrentHashMap within this process. Each entry is an array of the
 * value and its expiry time in milliseconds. Expired entries are only dropped when get reads them.
 * Cube measures and template-dispense entries use key prefixes so they can be cleared per cube.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The module's application cache: values by key, with an optional time to live in seconds.
 */
public class AppCacheServiceHelper {

    private static final String MEASURES = "cubeMeasures_";
    private static final String TEMPLATE_DISPENSE = "templateDispense_";
    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>(64);

    private AppCacheServiceHelper() {
    }

    public static void put(String key, Object value) {
        put(key, value, 0);
    }

    public static void put(String key, Object value, int timeToLiveSeconds) {
        // A time to live of zero or less never expires; 30 seconds gives now + 30000 ms.
        long expiry = timeToLiveSeconds <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeToLiveSeconds * 1000L;
        CACHE.put(key, new Object[]{value, expiry});
    }

    public static Object get(String key) {
        Object[] entry = CACHE.get(key);
        if (entry == null) {
            return null;
        }
        if ((Long) entry[1] < System.currentTimeMillis()) {
            // The two-argument remove deletes only the entry that was read, so a value put by
            // another thread in between survives.
            CACHE.remove(key, entry);
            return null;
        }
        return entry[0];
    }

    public static <T> T get(String key, Class<T> type) {
        // A stored value of another type throws ClassCastException; null passes through.
        return type.cast(get(key));
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }

    /** The measures of the cube, read from OLAP once and kept until cleared. */
    @SuppressWarnings("unchecked")
    public static Set<String> getCacheMeasures(String cube) {
        Set<String> measures = (Set<String>) get(MEASURES + cube);
        if (measures == null) {
            // On a miss the measures are read from OLAP and cached with no expiry; two threads may
            // both read, and the later put wins.
            measures = OlapServiceHelper.getCubeMeasures(cube);
            put(MEASURES + cube, measures);
        }
        return measures;
    }

    public static void clearMeasureCache(String cube) {
        remove(MEASURES + cube);
    }

    /** Key under which template dispensing of a cube is cached. */
    public static String getTemplateDispenseKey(String cube, String key) {
        return TEMPLATE_DISPENSE + cube + "_" + key;
    }

    public static void removeTemplateDispenseCache(String cube) {
        // The trailing "_" in the prefix keeps cube "A" from clearing keys of cube "AB", because
        // "templateDispense_AB_x" does not start with "templateDispense_A_".
        CACHE.keySet().removeIf(k -> k.startsWith(TEMPLATE_DISPENSE + cube + "_"));
    }
}
