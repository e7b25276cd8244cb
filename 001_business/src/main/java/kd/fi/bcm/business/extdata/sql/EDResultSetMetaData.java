package kd.fi.bcm.business.extdata.sql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The columns of an extended data result: the selected dimensions first, then the selected
 * extended fields.
 */
public class EDResultSetMetaData {

    private final List<EDColumn> columns = new ArrayList<>();

    /**
     * Null groups are skipped. A column's index is its position across all groups: dims {a,b} and
     * fields {c} give c index 2.
     */
    public EDResultSetMetaData(String[]... names) {
        for (String[] group : names) {
            if (group != null) {
                for (String name : group) {
                    EDColumn c = new EDColumn(name, null, null);
                    c.setColIndex(columns.size());
                    columns.add(c);
                }
            }
        }
    }

    public List<EDColumn> getColMetaDatas() {
        return Collections.unmodifiableList(columns);
    }

    /** Position of a column by member number, -1 when absent. */
    public int getColIndex(String name) {
        for (EDColumn c : columns) {
            // If a member number is selected twice, the first match wins.
            if (c.getMdName().equals(name)) {
                return c.getColIndex();
            }
        }
        return -1;
    }
}
