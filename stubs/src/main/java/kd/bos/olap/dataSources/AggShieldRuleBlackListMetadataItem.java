// Stand-in for the host platform's kd.bos.olap.dataSources.AggShieldRuleBlackListMetadataItem: a shield rule over dimensions.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class AggShieldRuleBlackListMetadataItem extends MetadataItem {
    private List<String> dimensionList = new ArrayList<>();

    public AggShieldRuleBlackListMetadataItem(String name) {
        setName(name);
    }

    public List<String> getDimensionList() {
        return dimensionList;
    }

    public void setDimensionList(List<String> dimensionList) {
        this.dimensionList = dimensionList;
    }
}
