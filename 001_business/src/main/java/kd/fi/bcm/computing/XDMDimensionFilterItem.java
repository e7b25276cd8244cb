/*
 * A mutable holder for one XDMScopeInfo condition. An item built with no arguments starts with an
 * empty values list, and its name and condition are null.
 */
package kd.fi.bcm.computing;

import java.util.ArrayList;
import java.util.List;

/** One condition on an extended data model field or dimension: name, operator (in, like, &gt; ...) and values. */
public class XDMDimensionFilterItem {

    private String name;
    private String condition;
    private List<Object> values = new ArrayList<>();

    public XDMDimensionFilterItem() {
    }

    public XDMDimensionFilterItem(String name, String condition, List<Object> values) {
        this.name = name;
        this.condition = condition;
        // The list is stored as given, not copied, so the caller and this item share it.
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public List<Object> getValues() {
        return values;
    }

    public void setValues(List<Object> values) {
        // The new list replaces the old one by reference, with no copy made.
        this.values = values;
    }
}
