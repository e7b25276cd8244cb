/*
 * Links a controlling organisation number to a growing list of merge nodes; callers add nodes
 * through the list the getter returns.
 */
package kd.fi.bcm.business.invest.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The merge nodes that a controlling (holding) organisation stands for.
 */
public class CtrlOrgPeekPool {

    private final String ctrlOrgNumber;
    private final List<MergeOrgNode> mergeOrgNodeList = new ArrayList<>(2);

    public CtrlOrgPeekPool(String ctrlOrgNumber) {
        this.ctrlOrgNumber = ctrlOrgNumber;
    }

    public String getCtrlOrgNumber() {
        return ctrlOrgNumber;
    }

    /**
     * Returns the field itself, so additions by callers change this pool.
     */
    public List<MergeOrgNode> getMergeOrgNodeList() {
        return mergeOrgNodeList;
    }
}
