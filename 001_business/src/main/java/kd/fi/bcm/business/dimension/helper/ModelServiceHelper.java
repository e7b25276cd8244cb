/*
 * Finds which application a model belongs to by reading the model's report type through the data
 * cache.
 */
package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * Model facts.
 */
public class ModelServiceHelper {

    /** The application a model belongs to (its report type). */
    public static ApplicationTypeEnum getModelApp(Long modelId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "bcm_model", "reporttype");
        // A missing model passes an empty report type to getApplication.
        return ApplicationTypeEnum.getApplication(model == null ? "" : model.getString("reporttype"));
    }
}
