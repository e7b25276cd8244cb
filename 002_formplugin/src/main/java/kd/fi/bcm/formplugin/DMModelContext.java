package kd.fi.bcm.formplugin;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Resolves the disclosure model of a page for the form and list bases.
 */
final class DMModelContext {

    private DMModelContext() {
    }

    static Long resolve(Object dmModelParam, Object modelParam, String cached, String appId) {
        for (Object candidate : new Object[]{dmModelParam, modelParam, cached}) {
            if (candidate != null && LongUtil.isvalidLong(LongUtil.toLong(candidate))) {
                return LongUtil.toLong(candidate);
            }
        }
        QFilter filter = StringUtils.isEmpty(appId) ? null : new QFilter("app", "=", appId);
        DynamicObjectCollection models = QueryServiceHelper.query("fidm_model", "id",
                filter == null ? new QFilter[0] : filter.toArray(), "number", 1);
        return models.isEmpty() ? 0L : models.get(0).getLong("id");
    }
}
