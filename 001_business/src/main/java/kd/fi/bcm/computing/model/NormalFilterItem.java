/*
 * One condition on a column: the column and operator are fixed when the item is built. The
 * compared value is either set once through setValue, as for =, or collected in order through
 * addValue, as for in.
 */
package kd.fi.bcm.computing.model;

import java.util.ArrayList;
import java.util.List;

/** A condition of a field against a value (=) or a value list (in). */
public class NormalFilterItem {

    private final String col;
    private final String condition;
    /**
     * Stays null until setValue is called; WhenFilterItem.addATNormal puts the audit trail code
     * here.
     */
    private String value;
    private final List<String> values = new ArrayList<>();

    public NormalFilterItem(String col, String condition) {
        this.col = col;
        this.condition = condition;
    }

    public String getCol() {
        return col;
    }

    public String getCondition() {
        return condition;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<String> getValues() {
        return values;
    }

    public void addValue(String value) {
        values.add(value);
    }
}
