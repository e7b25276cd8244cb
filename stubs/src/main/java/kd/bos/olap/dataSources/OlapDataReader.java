// Stand-in for the host platform's kd.bos.olap.dataSources.OlapDataReader: forward-only rows of a select (members, then measure values).
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class OlapDataReader implements AutoCloseable {
    private final List<String> dimensions;
    private final List<String> measures;
    private final List<Object[]> rows;
    private int at = -1;

    OlapDataReader(List<String> dimensions, List<String> measures, List<Object[]> rows) {
        this.dimensions = new ArrayList<>(dimensions);
        this.measures = new ArrayList<>(measures);
        this.rows = rows;
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public List<String> getMeasures() {
        return measures;
    }

    public boolean next() {
        if (at + 1 >= rows.size()) {
            at = rows.size();
            return false;
        }
        at++;
        return true;
    }

    private Object[] row() {
        if (at < 0 || at >= rows.size()) {
            throw new IllegalStateException("reader is not on a row");
        }
        return rows.get(at);
    }

    /** The member of the i-th query dimension on the current row. */
    public String getMember(int i) {
        return (String) row()[i];
    }

    public String getMember(String dimension) {
        return getMember(dimensions.indexOf(dimension));
    }

    /** The value of the i-th query measure on the current row (null when empty). */
    public Object getValue(int i) {
        return row()[dimensions.size() + i];
    }

    @Override
    public void close() {
        at = rows.size();
    }
}
