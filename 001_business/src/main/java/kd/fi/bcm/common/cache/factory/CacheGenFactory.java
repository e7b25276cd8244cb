/*
 * Hands out the shared common memory cache by delegating to GlobalCacheServiceHelper; the class
 * cannot be instantiated.
 */
package kd.fi.bcm.common.cache.factory;

import kd.fi.bcm.common.cache.BcmMemoryCache;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

public class CacheGenFactory {
    private CacheGenFactory() {
    }

    public static BcmMemoryCache getCommonCache() {
        return GlobalCacheServiceHelper.getCommonCache();
    }
}
