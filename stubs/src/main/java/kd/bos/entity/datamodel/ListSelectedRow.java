// Stand-in for the host platform's kd.bos.entity.datamodel.ListSelectedRow: one selected list row (its primary key and
// name); its string form is the primary key, which callers parse as the row id.
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {
    private final Object primaryKeyValue;
    private final String name;

    public ListSelectedRow(Object primaryKeyValue, String name) {
        this.primaryKeyValue = primaryKeyValue;
        this.name = name;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
