/*
 * Holds one output cell. setProperty records one member per dimension in insertion order, and
 * setting a dimension again replaces its earlier member. The amount is set separately.
 */
package kd.fi.bcm.business.integrationnew.model.value;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One value to write: the target member per dimension and the amount.
 */
public class ValueItem {

    private final Map<String, String> properties = new LinkedHashMap<>(16);
    private BigDecimal value;

    public void setProperty(String dimension, String member) {
        properties.put(dimension, member);
    }

    /**
     * Returns null for a dimension that was never set.
     */
    public String getProperty(String dimension) {
        return properties.get(dimension);
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }
}
