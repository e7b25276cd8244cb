/*
 * Static access to template models: reads go through TemplateUtil, and invalidation clears three
 * entries per template id: the id as text, the app-cache key that ReportRedisCache derives from
 * it, and the global template-model read cache entry.
 */
package kd.fi.bcm.business.serviceHelper;

import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.CacheTypeEnum;

public class TemplateServiceHelper {

    private TemplateServiceHelper() {
    }

    public static TemplateModel getTemplateModelById(Object templateId) {
        return TemplateUtil.getTemplateModel(templateId);
    }

    /** Drops the cached models (full and simple) of the templates. */
    public static void removeTemplateModelCacheByIds(long modelId, Object[] templateIds) {
        for (Object id : templateIds) {
            AppCacheServiceHelper.remove(String.valueOf(id));
            // The id must parse as a long; a non-numeric id throws NumberFormatException after its
            // first entry is already removed.
            AppCacheServiceHelper.remove(ReportRedisCache.getAppCacheKey(Long.valueOf(id.toString())));
            GlobalCacheServiceHelper.getCache(CacheTypeEnum.TemplateModelReadCache).invalidateByKey(String.valueOf(id));
        }
    }
}
