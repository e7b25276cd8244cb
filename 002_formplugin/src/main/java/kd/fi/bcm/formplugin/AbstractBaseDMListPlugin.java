package kd.fi.bcm.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Base of the disclosure (FIDM/FAR) lists: the list works on a disclosure model rather than a
 * consolidation model, and has no model field of its own.
 */
public abstract class AbstractBaseDMListPlugin extends AbstractBaseListPlugin {

    public Long getDMModelId() {
        // The page cache entry read here is dmmodelid; the base list's cached KEY_MODEL_ID is not
        // consulted.
        return DMModelContext.resolve(getView().getFormShowParameter().getCustomParam("dmmodelid"),
                getView().getFormShowParameter().getCustomParam(KEY_MODEL_ID), getPageCache().get("dmmodelid"));
    }

    public DynamicObject getDMModel() {
        Long id = getDMModelId();
        return LongUtil.isvalidLong(id) ? BusinessDataServiceHelper.loadSingleFromCache(id, "fidm_model") : null;
    }

    /**
     * Overridden so member F7 filters, the permission map and operation logs of the base run
     * against the disclosure model.
     */
    @Override
    public long getModelId() {
        Long id = getDMModelId();
        return id == null ? 0L : id;
    }

    /**
     * With an empty sign, restoring user choices skips the model field.
     */
    @Override
    public String getModelSign() {
        return "";
    }
}
