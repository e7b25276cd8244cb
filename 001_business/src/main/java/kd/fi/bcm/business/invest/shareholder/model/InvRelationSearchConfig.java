/*
 * Holds the five ids of a shareholding relation search, fixed at construction. It turns the model,
 * scenario, year and period ids into member numbers on demand through MemberReader. Each number
 * getter first resolves the model number, because the member lookups are keyed by it, and nothing
 * is cached, so every call repeats the lookups.
 */
package kd.fi.bcm.business.invest.shareholder.model;

import java.io.Serializable;

import kd.fi.bcm.common.cache.MemberReader;

/**
 * Where shareholding relations are searched: model, scenario, year, period and the merge org.
 */
public class InvRelationSearchConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The ids are boxed Longs that the constructor stores unchecked, so any of them can be null;
     * the number getters pass them straight to MemberReader.
     */
    private final Long modelId;
    private final Long scenarioId;
    private final Long fyId;
    private final Long periodId;
    private final Long mergeOrgId;

    public InvRelationSearchConfig(Long modelId, Long scenarioId, Long fyId, Long periodId, Long mergeOrgId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.fyId = fyId;
        this.periodId = periodId;
        this.mergeOrgId = mergeOrgId;
    }

    public Long getModelId() {
        return modelId;
    }

    /**
     * Looked up on every call; getScenariodNum, getFyNum and getPeriodNum each call it again
     * before their own member lookup.
     */
    public String getModelNum() {
        return MemberReader.findModelNumberById(modelId);
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public String getScenariodNum() {
        return MemberReader.findScenaMemberById(getModelNum(), scenarioId).getNumber();
    }

    public Long getFyId() {
        return fyId;
    }

    public String getFyNum() {
        return MemberReader.findFyMemberById(getModelNum(), fyId).getNumber();
    }

    public Long getPeriodId() {
        return periodId;
    }

    public String getPeriodNum() {
        return MemberReader.findPeriodMemberById(getModelNum(), periodId).getNumber();
    }

    public Long getMergeOrgId() {
        return mergeOrgId;
    }
}
