// Stand-in for the host platform's kd.bos.olap.dataSources.FixedDimension: a dimension with one member for every saved cell.
package kd.bos.olap.dataSources;

public class FixedDimension {
    private final String name;
    private final String value;

    public FixedDimension(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
