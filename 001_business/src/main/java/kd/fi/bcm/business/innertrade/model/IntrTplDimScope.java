/*
 * Holds a dimension scope resolved for a template: the ids of all members, the ids of the chosen
 * members, enum values, a display mode and a fix flag. Each of these is set through a setter.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum;

public class IntrTplDimScope implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The two id sets are stored independently of each other; memberIds is not derived from
     * allMemberIds.
     */
    private Set<Long> allMemberIds;
    private IntrDimDisplayModeEnum displayMode;
    private List<Object> enumList;
    private boolean fix;
    private Set<Long> memberIds;

    public Set<Long> getAllMemberIds() {
        return allMemberIds;
    }

    public void setAllMemberIds(Set<Long> allMemberIds) {
        this.allMemberIds = allMemberIds;
    }

    public void setDisplayMode(IntrDimDisplayModeEnum displayMode) {
        this.displayMode = displayMode;
    }

    public List<Object> getEnumList() {
        return enumList;
    }

    public void setEnumList(List<Object> enumList) {
        this.enumList = enumList;
    }

    public void setFix(boolean fix) {
        this.fix = fix;
    }

    public Set<Long> getMemberIds() {
        return memberIds;
    }

    public void setMemberIds(Set<Long> memberIds) {
        this.memberIds = memberIds;
    }
}
