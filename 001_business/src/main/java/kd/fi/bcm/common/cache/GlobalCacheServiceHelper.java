/*
 * Holds one BcmMemoryCache for each CacheTypeEnum constant, created when the class loads, and
 * offers getters and get-or-load helpers for the common, dimension member and template model
 * caches.
 */
package kd.fi.bcm.common.cache;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.fi.bcm.common.enums.CacheTypeEnum;

/** The module's process-wide caches, one per CacheTypeEnum. */
public class GlobalCacheServiceHelper {
    private static final Map<CacheTypeEnum, BcmMemoryCache> CACHES = new EnumMap<>(CacheTypeEnum.class);

    static {
        // Every constant gets its cache here, so getCache never returns null for a non-null type.
        for (CacheTypeEnum type : CacheTypeEnum.values()) {
            CACHES.put(type, new BcmMemoryCache());
        }
    }

    private GlobalCacheServiceHelper() {
    }

    public static BcmMemoryCache getCache(CacheTypeEnum type) {
        return CACHES.get(type);
    }

    public static BcmMemoryCache getCommonCache() {
        return getCache(CacheTypeEnum.CommonCache);
    }

    public static BcmMemoryCache getDimMemberCache() {
        return getCache(CacheTypeEnum.DimMemberCache);
    }

    public static void invalidateAnyCache(CacheTypeEnum type) {
        // Clears every key of that cache type at once, not one model's keys.
        getCache(type).invalidateAll();
    }

    public static <T> T getOrLoadFromCommonCache(String key, Supplier<?> loader) {
        return getCommonCache().getOrLoad(key, loader);
    }

    /** Values derived from dimension members; dropped with the model's member cache. */
    public static <T> T getOrLoadNode(String key, Supplier<?> loader) {
        return getDimMemberCache().getOrLoad(key, loader);
    }

    /** A value under a key that names no model. */
    public static <T> T getOrLoadNodeFixKey(String key, Supplier<?> loader) {
        // Same cache as getOrLoadFromCommonCache, so keys of both share one namespace.
        return getCommonCache().getOrLoad(key, loader);
    }

    public static <T> T getImmutableTemplateModelOn(String templateId, Supplier<?> loader) {
        return getCache(CacheTypeEnum.TemplateModelReadCache).getOrLoad(templateId, loader);
    }

    public static String packAboutDimCacheKey(String modelNum, String dimNum) {
        // Example: model "M1" and dimension "D1" give "M1#D1".
        return modelNum + "#" + dimNum;
    }
}
