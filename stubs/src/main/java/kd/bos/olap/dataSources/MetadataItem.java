// Stand-in for the host platform's kd.bos.olap.dataSources.MetadataItem: one named item of a metadata command.
package kd.bos.olap.dataSources;

import kd.bos.olap.common.PropertyBag;

public abstract class MetadataItem {
    private String name;
    private final PropertyBag properties = new PropertyBag();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PropertyBag getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ", " + properties + ")";
    }
}
