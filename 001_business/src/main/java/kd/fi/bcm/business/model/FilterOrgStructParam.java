/*
 * Names the model, scenario, year and period whose merge structure is filtered, plus flags that
 * steer the filter. The year can be given either as an id or as a number. getYearId and getYearNum
 * derive the missing form on first call through MemberReader, using the model number found from
 * modelId, and cache it in its field. The setters for the flags and the special date return this
 * so they can be chained; setSortedDictionary does not.
 */
package kd.fi.bcm.business.model;

import java.util.Date;
import java.util.Map;

import kd.fi.bcm.common.cache.MemberReader;

/**
 * Which merge structure to read orgs from (model, scenario, year, period) and how.
 */
public class FilterOrgStructParam {

    private final Long modelId;
    private final Long scenarioId;
    /**
     * Not final, because getYearId fills it lazily when only yearNum was given.
     */
    private Long yearId;
    private String yearNum;
    private final Long periodId;
    /**
     * Both flags default to true. The four-argument constructor keeps the defaults, and the
     * six-argument one overrides both.
     */
    private boolean autoDelChild = true;
    private boolean checkStructInfo = true;
    /**
     * Defaults to false. sortedDictionary stays null until something calls setSortedDictionary.
     */
    private boolean openSortedDictionary;
    private Map<String, Object> sortedDictionary;
    private Date specialLastDate;

    public FilterOrgStructParam(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
    }

    public FilterOrgStructParam(Long modelId, Long scenarioId, String yearNum, Long periodId) {
        // The cast to Long is needed because a bare null would match both the Long and the String
        // constructor and would not compile.
        this(modelId, scenarioId, (Long) null, periodId);
        this.yearNum = yearNum;
    }

    public FilterOrgStructParam(Long modelId, Long scenarioId, Long yearId, Long periodId, boolean autoDelChild, boolean checkStructInfo) {
        this(modelId, scenarioId, yearId, periodId);
        this.autoDelChild = autoDelChild;
        this.checkStructInfo = checkStructInfo;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public Long getYearId() {
        // Built with yearNum "Y1" and no id, the first call looks up the year member and stores
        // its id, and later calls return the stored id. If neither form was given, the result is
        // null.
        if (yearId == null && yearNum != null) {
            yearId = MemberReader.findFyMemberByNum(MemberReader.findModelNumberById(modelId), yearNum).getId();
        }
        return yearId;
    }

    public String getYearNum() {
        // Mirrors getYearId: the number is derived from the id once and then cached.
        if (yearNum == null && yearId != null) {
            yearNum = MemberReader.findFyMemberById(MemberReader.findModelNumberById(modelId), yearId).getNumber();
        }
        return yearNum;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public boolean isAutoDelChild() {
        return autoDelChild;
    }

    public FilterOrgStructParam setAutoDelChild(boolean autoDelChild) {
        this.autoDelChild = autoDelChild;
        return this;
    }

    public boolean isCheckStructInfo() {
        return checkStructInfo;
    }

    public FilterOrgStructParam setCheckStructInfo(boolean checkStructInfo) {
        this.checkStructInfo = checkStructInfo;
        return this;
    }

    public boolean isOpenSortedDictionary() {
        return openSortedDictionary;
    }

    public FilterOrgStructParam setOpenSortedDictionary(boolean openSortedDictionary) {
        this.openSortedDictionary = openSortedDictionary;
        return this;
    }

    /** A date to read the structure at instead of the period's last day. */
    public Date getSpecialLastDate() {
        return specialLastDate;
    }

    public FilterOrgStructParam setSpecialLastDate(Date specialLastDate) {
        this.specialLastDate = specialLastDate;
        return this;
    }

    /** Filled while filtering when the sorted dictionary is open. */
    public Map<String, Object> getSortedDictionary() {
        return sortedDictionary;
    }

    public void setSortedDictionary(Map<String, Object> sortedDictionary) {
        this.sortedDictionary = sortedDictionary;
    }
}
