/*
 * Builds, for one parameter, a new bcm_adjustbiztypeconfig record bound to a model, with one entry
 * per text value of the parameter. The record is created only in memory and returned in a
 * one-element array, and saving it is left to the caller.
 */
package kd.fi.bcm.business.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.config.ConfigEnum;

/**
 * The business type settings of a parameter (bcm_adjustbiztypeconfig: model, number and one entry
 * per business type value).
 */
public class BatchConfigModel {

    private final ConfigEnum config;

    public BatchConfigModel(ConfigEnum config) {
        this.config = config;
    }

    public String getNumber() {
        return config.getNumber();
    }

    public DynamicObject[] toDy(Object modelId) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_adjustbiztypeconfig");
        // The model id is accepted as any object and read through its text, so a Long or a numeric
        // string both work; text that is not a number throws NumberFormatException.
        dy.set("model", Long.valueOf(modelId.toString()));
        dy.set("number", config.getNumber());
        DynamicObjectCollection entries = dy.getDynamicObjectCollection("entryentity");
        for (String value : config.getTextConfig()) {
            DynamicObject entry = entries.addNew();
            entry.set("businesstypevalue", value);
            entry.set("isshow", true);
            entry.set("presetname", value);
            entry.set("showname", value);
        }
        return new DynamicObject[]{dy};
    }
}
