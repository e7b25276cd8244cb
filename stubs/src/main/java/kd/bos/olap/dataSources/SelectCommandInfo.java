// Stand-in for the host platform's kd.bos.olap.dataSources.SelectCommandInfo: a cube query (row dimensions, measures, member filters).
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectCommandInfo extends CommandInfo {
    private List<String> dimensions = new ArrayList<>();
    private List<String> measures = new ArrayList<>();
    private final List<DimensionFilterItem> filter = new ArrayList<>();
    private int top;
    private boolean excludeDynamicCalcResult;
    private boolean includeDynamicMemberWhenNullFilter;
    public void addDims(String... dims) {
        dimensions.addAll(Arrays.asList(dims));
    }

    public void setDimensions(List<String> dimensions) {
        this.dimensions = dimensions;
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public void addMeasures(String... names) {
        measures.addAll(Arrays.asList(names));
    }

    public void setMeasures(List<String> measures) {
        this.measures = measures;
    }

    public List<String> getMeasures() {
        return measures;
    }

    public void addFilter(String dim, String... members) {
        filter.add(new DimensionFilterItem(dim, members));
    }

    public List<DimensionFilterItem> getFilter() {
        return filter;
    }

    /** At most this many rows; 0 means no limit. */
    public void setTop(int top) {
        this.top = top;
    }

    public int getTop() {
        return top;
    }

    /** True reads only stored cells: members computed from factors are not returned. */
    public void setExcludeDynamicCalcResult(boolean exclude) {
        this.excludeDynamicCalcResult = exclude;
    }

    public boolean getExcludeDynamicCalcResult() {
        return excludeDynamicCalcResult;
    }

    /** True also returns computed members of row dimensions that have no filter. */
    public void setIncludeDynamicMemberWhenNullFilter(boolean include) {
        this.includeDynamicMemberWhenNullFilter = include;
    }

    public boolean getIncludeDynamicMemberWhenNullFilter() {
        return includeDynamicMemberWhenNullFilter;
    }

    @Override
    public String toString() {
        return "select " + dimensions + " measures " + measures + " where " + filter + (top > 0 ? " top " + top : "")
                + (excludeDynamicCalcResult ? " excludeDynamic" : "");
    }
}
