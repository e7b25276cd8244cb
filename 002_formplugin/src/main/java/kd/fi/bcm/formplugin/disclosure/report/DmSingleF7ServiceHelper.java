/*
 * Resolves a disclosure model (fidm_model) to the consolidation model id in its "model" field,
 * then reads that model's bcm_dimension rows ordered by dseq. Each row becomes a map with the keys
 * listed in getDimList's comment. An unknown disclosure model yields an empty list, so callers
 * simply get no dimensions.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Dimension lookups of a disclosure model, taken from the consolidation model behind it.
 */
public class DmSingleF7ServiceHelper {

    /**
     * The dimensions (id, number, name, shortNumber, memberModel) of the source model, in
     * display order.
     */
    public static List<Map<String, Object>> getDimList(Long dmModelId) {
        DynamicObject dmModel = QueryServiceHelper.queryOne("fidm_model", "model", new QFilter("id", "=", dmModelId).toArray());
        List<Map<String, Object>> result = new ArrayList<>(16);
        if (dmModel == null) {
            return result;
        }
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,number,name,shortnumber,membermodel",
                new QFilter("model", "=", dmModel.getLong("model")).toArray(), "dseq")) {
            Map<String, Object> item = new HashMap<>(8);
            // Id is stored as a Long while the other values are strings; callers compare it
            // through String.valueOf.
            item.put("id", dim.getLong("id"));
            item.put("number", dim.getString("number"));
            item.put("name", dim.getString("name"));
            // The camel-case key "shortNumber" is the one that DatasetServiceHelper and
            // ModuleServiceHelper read.
            item.put("shortNumber", dim.getString("shortnumber"));
            item.put("memberModel", dim.getString("membermodel"));
            result.add(item);
        }
        return result;
    }
}
