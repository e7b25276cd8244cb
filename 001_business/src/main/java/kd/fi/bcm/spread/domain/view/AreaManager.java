/*
 * Keeps the data areas of a report as a set of PositionInfo.
 */
package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/** The data areas of a report, in sheet order. */
public class AreaManager implements Serializable {

    /**
     * Ordered by insertion and free of duplicates by PositionInfo equality; setPostionInfoSet
     * replaces it with the caller's set, which may not keep order.
     */
    private Set<PositionInfo> postionInfoSet = new LinkedHashSet<>();

    public Set<PositionInfo> getPostionInfoSet() {
        return postionInfoSet;
    }

    public void setPostionInfoSet(Set<PositionInfo> postionInfoSet) {
        this.postionInfoSet = postionInfoSet;
    }
}
