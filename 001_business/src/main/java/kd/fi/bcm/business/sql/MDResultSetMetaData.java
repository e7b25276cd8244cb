/*
 * Column list shared by Row and the result sets. One list holds all names and dimCount splits it:
 * indexes below dimCount are dimension members, the rest are measures.
 */
package kd.fi.bcm.business.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Columns of a result set: the selected dimensions, then the measures.
 */
public class MDResultSetMetaData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> columns = new ArrayList<>(16);
    private final int dimCount;

    public MDResultSetMetaData(List<String> dimensions, List<String> measures) {
        columns.addAll(dimensions);
        columns.addAll(measures);
        dimCount = dimensions.size();
    }

    /**
     * Linear search returning -1 for an unknown name; a duplicated name resolves to its first
     * position.
     */
    public int getColIndex(String name) {
        return columns.indexOf(name);
    }

    public String getColName(int index) {
        return columns.get(index);
    }

    public int getColumnCount() {
        return columns.size();
    }

    public int getDimCount() {
        return dimCount;
    }

    /**
     * Both getters return subList views backed by the column list, not copies.
     */
    public List<String> getDimensions() {
        return columns.subList(0, dimCount);
    }

    public List<String> getMeasures() {
        return columns.subList(dimCount, columns.size());
    }
}
