// Stand-in for the host platform's kd.bos.olap.dataSources.DimensionFilterItem: the members a query keeps of one dimension.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DimensionFilterItem {
    private String name;
    private List<String> values;

    public DimensionFilterItem(String name, String... values) {
        this.name = name;
        this.values = new ArrayList<>(Arrays.asList(values));
    }

    public String getName() {
        return name;
    }

    public List<String> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return name + " in " + values;
    }
}
