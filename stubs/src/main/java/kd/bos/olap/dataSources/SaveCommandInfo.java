// Stand-in for the host platform's kd.bos.olap.dataSources.SaveCommandInfo: how a CellSet is saved (dimensions, fixed members, measures, increment).
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.olap.common.PropertyBag;

public class SaveCommandInfo extends CommandInfo {
    private final List<String> dimensions = new ArrayList<>();
    private final List<FixedDimension> fixedDimensions = new ArrayList<>();
    private final List<String> measures = new ArrayList<>();
    private boolean increment;
    private final PropertyBag properties = new PropertyBag();

    public void setDimensions(String[] dims) {
        dimensions.clear();
        addDimensions(dims);
    }

    public void addDimensions(String[] dims) {
        dimensions.addAll(Arrays.asList(dims));
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    /** {@code pair} is {dimension, member}. */
    public void addfixedDimension(String[] pair) {
        fixedDimensions.add(new FixedDimension(pair[0], pair[1]));
    }

    public List<FixedDimension> getFixedDimensions() {
        return fixedDimensions;
    }

    public void setMeasures(String[] names) {
        measures.clear();
        measures.addAll(Arrays.asList(names));
    }

    public List<String> getMeasures() {
        return measures;
    }

    /** True adds the saved numbers onto the stored ones; false replaces them. */
    public void setIncrement(boolean increment) {
        this.increment = increment;
    }

    public boolean isIncrement() {
        return increment;
    }

    /** Named options the save carries to the store, e.g. the source mark of its data. */
    public PropertyBag getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "save dims=" + dimensions + " fixed=" + fixedDimensions.stream().map(f -> f.getName() + "=" + f.getValue()).reduce((a, b) -> a + "," + b).orElse("")
                + " measures=" + measures + (increment ? " increment" : "");
    }
}
