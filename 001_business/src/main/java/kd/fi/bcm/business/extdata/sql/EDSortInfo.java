package kd.fi.bcm.business.extdata.sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.SortInfo;

/**
 * How extended data rows are ordered: the sort fields, how a dimension shows (number or name),
 * the consolidation scheme for organisation order, and an optional top-N field.
 */
public class EDSortInfo {

    private List<SortInfo> sortInfos = new ArrayList<>();
    /**
     * Filled through the map the getter returns; no setter replaces it.
     */
    private Map<String, PositionInfo.FloatMemDisplayPattern> showType = new HashMap<>();
    /**
     * 0 when never set.
     */
    private long cslschemeId;
    private String topField;
    private int topCount;

    public List<SortInfo> getSortInfos() {
        return sortInfos;
    }

    public void setSortInfos(List<SortInfo> sortInfos) {
        this.sortInfos = sortInfos;
    }

    public Map<String, PositionInfo.FloatMemDisplayPattern> getShowType() {
        return showType;
    }

    public long getCslschemeId() {
        return cslschemeId;
    }

    public void setCslschemeId(long cslschemeId) {
        this.cslschemeId = cslschemeId;
    }

    public String getTopField() {
        return topField;
    }

    public int getTopCount() {
        return topCount;
    }

    /**
     * Field and count are set together. Until this is called, topField is null and topCount is 0.
     */
    public void setTop(String topField, int topCount) {
        this.topField = topField;
        this.topCount = topCount;
    }
}
