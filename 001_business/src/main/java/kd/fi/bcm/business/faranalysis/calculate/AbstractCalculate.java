/*
 * Chooses the result shape from the dataset type and hands off to one of three hooks that
 * subclasses override. The default hooks wrap the source data unchanged in an immutable
 * single-entry map, so a subclass that needs extra keys must build its own map.
 */
package kd.fi.bcm.business.faranalysis.calculate;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Works out a module's display data from its dataset result, by dataset type: "1" single value,
 * "2" multi-row, "3" multi-value; other types give null.
 */
public abstract class AbstractCalculate {

    protected final String datasetType;
    protected final Object sourceData;
    protected final Object property;
    protected final Map<String, Object> params;

    protected AbstractCalculate(String datasetType, Object sourceData, Object property, Map<String, Object> params) {
        this.datasetType = datasetType;
        this.sourceData = sourceData;
        this.property = property;
        this.params = params;
    }

    public Map<String, Object> calculate() {
        // A null type is mapped to an empty string, which falls through to default. Switching on a
        // null String would throw NullPointerException.
        switch (datasetType == null ? "" : datasetType) {
            case "1":
                return getSingleValue();
            case "2":
                // Empty or non-list data never reaches getMultiRow. For example, an empty list
                // gives {"data": []}.
                return sourceData instanceof List && !((List<?>) sourceData).isEmpty() ? getMultiRow() : Collections.singletonMap("data", Collections.emptyList());
            case "3":
                return getMultiValue();
            default:
                return null;
        }
    }

    public Map<String, Object> getSingleValue() {
        return Collections.singletonMap("value", sourceData);
    }

    public Map<String, Object> getMultiRow() {
        return Collections.singletonMap("data", sourceData);
    }

    public Map<String, Object> getMultiValue() {
        return Collections.singletonMap("value", sourceData);
    }
}
