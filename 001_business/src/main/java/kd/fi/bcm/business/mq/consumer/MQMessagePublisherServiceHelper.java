package kd.fi.bcm.business.mq.consumer;

import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.CacheTypeEnum;

/**
 * Cache invalidation messages of this module. Every node runs in this one process, so a message
 * is handled at once, as its consumer would.
 */
public class MQMessagePublisherServiceHelper {

    /**
     * Only static helpers; the class is never instantiated.
     */
    private MQMessagePublisherServiceHelper() {
    }

    /** Members of a dimension changed: the member caches are dropped. */
    public static void publishClearDimMemberCache(String cube, String dimNumber) {
        // The whole DimMemberCache type is invalidated, whatever cube and dimension changed.
        GlobalCacheServiceHelper.invalidateAnyCache(CacheTypeEnum.DimMemberCache);
    }

    /** Orgs changed: cached template dispensing of the cube is dropped. */
    public static void publishInvalidateTemplateDispense(String cube) {
        // Only the dispensing cache entry of this cube is removed.
        AppCacheServiceHelper.removeTemplateDispenseCache(cube);
    }
}
