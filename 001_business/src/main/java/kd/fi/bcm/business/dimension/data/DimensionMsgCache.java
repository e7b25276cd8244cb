/*
 * Reads all dimensions of one model with a single query in the constructor and then answers
 * number-to-id lookups from memory. Dimensions added or changed after construction are not seen.
 */
package kd.fi.bcm.business.dimension.data;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A model's dimensions read once: number to id.
 */
public class DimensionMsgCache {

    private final Map<String, Long> dimIds = new HashMap<>();

    public DimensionMsgCache(Long modelId) {
        QueryServiceHelper.query("bcm_dimension", "id,number", new QFilter[]{new QFilter("model", "=", modelId)})
                .forEach(d -> dimIds.put(d.getString("number"), d.getLong("id")));
    }

    /**
     * Returns null when the model has no dimension with this number.
     */
    public Long getDimId(String number) {
        return dimIds.get(number);
    }
}
