// Stand-in for the host platform's kd.bos.olap.dataSources.MetadataCommandInfo: creates, alters, drops or repairs cube metadata.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.olap.metadata.OlapDataTypes;

public class MetadataCommandInfo extends CommandInfo {
    private CommandTypes action;
    private MetadataTypes metadataType;
    private String name;
    private String ownerUniqueName;
    private final PropertyBag properties = new PropertyBag();
    private final List<MetadataItem> items = new ArrayList<>();
    private final List<String> partitions = new ArrayList<>();
    private Boolean dimensionContinuousData;
    private Boolean allowNull;
    private String defaultMemberName;
    private OlapDataTypes dataType;
    private String memberAggShieldRule;

    public CommandTypes getAction() {
        return action;
    }

    public void setAction(CommandTypes action) {
        this.action = action;
    }

    public MetadataTypes getMetadataType() {
        return metadataType;
    }

    public void setMetadataType(MetadataTypes metadataType) {
        this.metadataType = metadataType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The owner: "cube" for dimensions and measures, "cube.dimension" for members, "cube.dimension@parent" for factors. */
    public String getOwnerUniqueName() {
        return ownerUniqueName;
    }

    public void setOwnerUniqueName(String ownerUniqueName) {
        this.ownerUniqueName = ownerUniqueName;
    }

    public PropertyBag getProperties() {
        return properties;
    }

    public List<MetadataItem> getItems() {
        return items;
    }

    public Boolean getDimensionContinuousData() {
        return dimensionContinuousData;
    }

    public void setDimensionContinuousData(boolean continuous) {
        this.dimensionContinuousData = continuous;
    }

    public Boolean getAllowNull() {
        return allowNull;
    }

    public void setAllowNull(boolean allowNull) {
        this.allowNull = allowNull;
    }

    public String getDefaultMemberName() {
        return defaultMemberName;
    }

    public void setDefaultMemberName(String defaultMemberName) {
        this.defaultMemberName = defaultMemberName;
    }

    public OlapDataTypes getDataType() {
        return dataType;
    }

    public void setDataType(OlapDataTypes dataType) {
        this.dataType = dataType;
    }

    public String getMemberAggShieldRule() {
        return memberAggShieldRule;
    }

    public void setMemberAggShieldRule(String rule) {
        this.memberAggShieldRule = rule;
    }

    public List<String> getPartitions() {
        return partitions;
    }

    public void addPartitions(String[] dims) {
        partitions.addAll(Arrays.asList(dims));
    }

    @Override
    public String toString() {
        return action + " " + metadataType + " " + (ownerUniqueName == null ? "" : ownerUniqueName + " ") + (name == null ? "" : name + " ")
                + properties + (items.isEmpty() ? "" : " items " + items);
    }
}
