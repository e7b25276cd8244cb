package kd.fi.bcm.spread.domain.view.builder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

/** A data area of a report: its range (A1:D9), its float base points and whether it shows extended-model data. */
public class PositionInfo implements Serializable {

    /** How the members of a float row are shown. */
    public enum FloatMemDisplayPattern {
        NUMBER, NAME, SIMPLENAME
    }

    /**
     * Range text such as A1:D9.
     */
    private String areaRange;
    /**
     * True marks an area that getFirstUnExtendInfo skips.
     */
    private boolean extendInfo;
    private List<BasePointInfo> basePoints = new ArrayList<>();

    public String getAreaRange() {
        return areaRange;
    }

    public void setAreaRange(String areaRange) {
        this.areaRange = areaRange;
    }

    public boolean isExtendInfo() {
        return extendInfo;
    }

    public void setExtendInfo(boolean extendInfo) {
        this.extendInfo = extendInfo;
    }

    public List<BasePointInfo> getBasePoints() {
        return basePoints;
    }

    public void setBasePoints(List<BasePointInfo> basePoints) {
        // Stored as given, not copied.
        this.basePoints = basePoints;
    }
}
