package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;

import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

/** A member and the range code around it (itself, children, descendants ...); custom for a user-defined range. */
public class DynaMembScopeInfo implements Serializable {

    private IDimMember member;
    private int rangeId;
    /**
     * False by default; true marks a user-defined range instead of a standard range code.
     */
    private boolean custom;

    public IDimMember getMember() {
        return member;
    }

    public void setMember(DimMember member) {
        // Takes a DimMember, though it is read back as IDimMember.
        this.member = member;
    }

    public int getRangeId() {
        return rangeId;
    }

    public void setRangeId(int rangeId) {
        this.rangeId = rangeId;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }
}
