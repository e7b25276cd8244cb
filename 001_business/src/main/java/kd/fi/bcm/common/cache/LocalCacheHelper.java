package kd.fi.bcm.common.cache;

/** Puts a value straight into this process's common cache. */
public class LocalCacheHelper {
    private LocalCacheHelper() {
    }

    public static void put(String key, Object value) {
        GlobalCacheServiceHelper.getCommonCache().put(key, value);
    }
}
