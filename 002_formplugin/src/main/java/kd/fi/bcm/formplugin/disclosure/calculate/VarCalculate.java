package kd.fi.bcm.formplugin.disclosure.calculate;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.disclosure.model.DatasetFilterItem;

/**
 * Variable module: shows the one value its dataset gives, under "singleValue".
 */
public class VarCalculate extends AbstractCalculate {

    public VarCalculate(Long dmModelId, Object sourceData, JSONObject moduleProperties, List<DatasetFilterItem> filterItems) {
        super(dmModelId, sourceData, moduleProperties, filterItems);
    }

    @Override
    protected Map<String, Object> getSingleValue() {
        Map<String, Object> returnData = new HashMap<>(2);
        // A missing value shows as an empty string.
        returnData.put(CalculateHelper.SINGLE_VALUE, sourceData == null ? "" : sourceData);
        return returnData;
    }

    /**
     * A multi-value dataset answers one value per item; the item the module's formula names is
     * shown, the first one when the module names none.
     */
    @Override
    protected Map<String, Object> getMultiValue() {
        Object value = sourceData;
        // An empty map or a value that is not a map is shown as it stands.
        if (sourceData instanceof Map && !((Map<?, ?>) sourceData).isEmpty()) {
            Map<?, ?> values = (Map<?, ?>) sourceData;
            // Keys are compared as strings, so a map keyed by numbers never matches and falls to
            // the first value.
            Object key = String.valueOf(datasetMultiId);
            // The fallback is whichever value the map's iteration yields first.
            value = values.containsKey(key) ? values.get(key) : values.values().iterator().next();
        }
        Map<String, Object> returnData = new HashMap<>(2);
        returnData.put(CalculateHelper.SINGLE_VALUE, value == null ? "" : value);
        return returnData;
    }
}
