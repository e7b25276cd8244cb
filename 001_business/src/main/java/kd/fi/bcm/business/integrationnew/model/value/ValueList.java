/*
 * Gathers value items in insertion order. getValues returns the held list itself, so changes made
 * through it show here.
 */
package kd.fi.bcm.business.integrationnew.model.value;

import java.util.ArrayList;
import java.util.List;

/**
 * The values one mapped row produced.
 */
public class ValueList {

    private final List<ValueItem> values = new ArrayList<>(16);

    public void addValue(ValueItem item) {
        values.add(item);
    }

    public List<ValueItem> getValues() {
        return values;
    }
}
