/*
 * Mutable settings for one dynamic shareholding run; callers set them one by one and later read
 * them back.
 */
package kd.fi.bcm.business.invest.model;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Parameters of a dynamic shareholding calculation.
 */
public class InvDynamicStockParam {

    private Long mergeId;
    /** 2: keep manual changes of the change-type rows */
    private int calType;
    /**
     * Starts as an immutable empty set, so the getter gives an empty set rather than null until a
     * setter replaces it.
     */
    private Set<String> orgUnitNumLists = Collections.emptySet();
    /**
     * Stays null until setShareCaseId is called, so shareCaseId() returns null before then.
     */
    private Long shareCaseId;
    /** base merge node id -> its share case id */
    private Map<Long, Long> orgToCaseMap = Collections.emptyMap();

    public Long mergeId() {
        return mergeId;
    }

    public void setMergeId(Long mergeId) {
        this.mergeId = mergeId;
    }

    public int calType() {
        return calType;
    }

    public void setCalType(int calType) {
        this.calType = calType;
    }

    public Set<String> getOrgUnitNumLists() {
        return orgUnitNumLists;
    }

    public void setOrgUnitNumLists(Set<String> orgUnitNumLists) {
        this.orgUnitNumLists = orgUnitNumLists;
    }

    public Long shareCaseId() {
        return shareCaseId;
    }

    /**
     * Takes a primitive long, so once it is called the stored case id is never null.
     */
    public void setShareCaseId(long shareCaseId) {
        this.shareCaseId = shareCaseId;
    }

    public Map<Long, Long> getOrgToCaseMap() {
        return orgToCaseMap;
    }

    public void setOrgToCaseMap(Map<Long, Long> orgToCaseMap) {
        this.orgToCaseMap = orgToCaseMap;
    }
}
