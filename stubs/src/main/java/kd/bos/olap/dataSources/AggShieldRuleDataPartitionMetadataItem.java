// Stand-in for the host platform's kd.bos.olap.dataSources.AggShieldRuleDataPartitionMetadataItem: a shield rule over partition values.
package kd.bos.olap.dataSources;

import java.util.List;

public class AggShieldRuleDataPartitionMetadataItem extends MetadataItem {
    private final List<String> values;

    public AggShieldRuleDataPartitionMetadataItem(String name, List<String> values) {
        setName(name);
        this.values = values;
    }

    public List<String> getValues() {
        return values;
    }
}
