/*
 * Reads and changes the status of disclosure models by id. The update loads the models, sets their
 * status and saves them all in one call.
 */
package kd.fi.bcm.business.disclosure;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Enabling and disabling disclosure models (fidm_model status "1" enabled, "0" disabled).
 */
public class DiscModelService {

    public static Map<Long, DynamicObject> getDiscModelStatus(Object[] ids) {
        // Keyed by id; an id that matches no model is absent from the map.
        Map<Long, DynamicObject> map = new HashMap<>(ids.length);
        for (DynamicObject m : BusinessDataServiceHelper.load("fidm_model", "id,number,status", new QFilter[]{new QFilter("id", "in", ids)})) {
            map.put(m.getLong("id"), m);
        }
        return map;
    }

    public static void updateDiscModelStatus(String status, Object[] ids) {
        DynamicObject[] models = BusinessDataServiceHelper.load("fidm_model", "id,status", new QFilter[]{new QFilter("id", "in", ids)});
        // Only the loaded models are changed, so an id with no model is passed over without an
        // error.
        for (DynamicObject m : models) {
            m.set("status", status);
        }
        SaveServiceHelper.save(models);
    }
}
