// Stand-in for the host platform's kd.bos.olap.dataSources.MemberMetadataItem: a member, optionally with its factor list.
package kd.bos.olap.dataSources;

import java.util.List;

public class MemberMetadataItem extends MetadataItem {
    private List<AggFactorMetadataItem> factors;

    public List<AggFactorMetadataItem> getFactors() {
        return factors;
    }

    public void setFactors(List<AggFactorMetadataItem> factors) {
        this.factors = factors;
    }
}
