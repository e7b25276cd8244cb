/*
 * A plain serializable holder whose getters hand out the stored map and lists themselves, so
 * callers change them in place. Only the fixed-member setter builds its own map instead of keeping
 * the caller's.
 */
package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * A float base point: the range it expands in (rows, or columns when horizontal), the fixed members
 * of its lines by position, and the member scopes of its float dimensions.
 */
public class BasePointInfo implements Serializable {

    private String dynaRange;
    private boolean directHoriz;
    private Map<String, List<IDimMember>> fixMemberPosition = new LinkedHashMap<>();
    private List<BasePointInnerLineInfo> basePointInnerLineInfo = new ArrayList<>();

    public String getDynaRange() {
        return dynaRange;
    }

    public void setDynaRange(String dynaRange) {
        this.dynaRange = dynaRange;
    }

    public boolean isDirectHoriz() {
        return directHoriz;
    }

    public void setDirectHoriz(boolean directHoriz) {
        this.directHoriz = directHoriz;
    }

    public Map<String, List<IDimMember>> getFixMemberPosition() {
        return fixMemberPosition;
    }

    /**
     * Copies each DimMember list into a new ArrayList typed for IDimMember, inside a new
     * LinkedHashMap that keeps the argument's iteration order. Later changes to the argument's map
     * or lists do not reach this object, and a null argument throws NullPointerException.
     */
    public void setFixMemberPosition(Map<String, List<DimMember>> fixMemberPosition) {
        this.fixMemberPosition = new LinkedHashMap<>();
        fixMemberPosition.forEach((k, v) -> this.fixMemberPosition.put(k, new ArrayList<>(v)));
    }

    public List<BasePointInnerLineInfo> getBasePointInnerLineInfo() {
        return basePointInnerLineInfo;
    }

    public void setBasePointInnerLineInfo(List<BasePointInnerLineInfo> basePointInnerLineInfo) {
        this.basePointInnerLineInfo = basePointInnerLineInfo;
    }
}
