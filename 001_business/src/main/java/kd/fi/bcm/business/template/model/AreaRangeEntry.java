package kd.fi.bcm.business.template.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A data area of a template sheet and the dimensions on its rows and columns.
 */
public class AreaRangeEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /** A dimension laid out on the rows or columns of an area. */
    public static class DimEntry implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Dimension dimension;

        public DimEntry(Dimension dimension) {
            this.dimension = dimension;
        }

        public Dimension getDimension() {
            return dimension;
        }
    }

    private final String areaRange;
    /**
     * Both lists start empty and are filled through the getters in layout order. The getters
     * return the live lists.
     */
    private final List<DimEntry> rowDimEntries = new ArrayList<>(4);
    private final List<DimEntry> colDimEntries = new ArrayList<>(4);

    public AreaRangeEntry(String areaRange) {
        this.areaRange = areaRange;
    }

    public String getAreaRange() {
        return areaRange;
    }

    public List<DimEntry> getRowDimEntries() {
        return rowDimEntries;
    }

    public List<DimEntry> getColDimEntries() {
        return colDimEntries;
    }
}
