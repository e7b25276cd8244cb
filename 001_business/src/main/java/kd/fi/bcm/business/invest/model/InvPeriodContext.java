/*
 * Abstract base that fixes the model, scenario, year and period ids of a calculation and resolves
 * the model number once. Year and period numbers are looked up again on each call.
 */
package kd.fi.bcm.business.invest.model;

import java.io.Serializable;

import kd.fi.bcm.common.cache.MemberReader;

/** Model, scenario, year and period an investment calculation runs in, with the model number. */
public abstract class InvPeriodContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long modelId;
    private final long scenarioId;
    private final long fyId;
    private final long periodId;
    private final String modelNum;

    protected InvPeriodContext(long modelId, long scenarioId, long fyId, long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.fyId = fyId;
        this.periodId = periodId;
        // Resolved once here so that getFyNum and getPeriodNum can look up members by model number
        // without repeating this lookup.
        this.modelNum = MemberReader.findModelNumberById(modelId);
    }

    public long getModelId() {
        return modelId;
    }

    public String getModelNum() {
        return modelNum;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public long getFyId() {
        return fyId;
    }

    /**
     * Looks the year member up on every call from modelNum and fyId; nothing is cached.
     */
    public String getFyNum() {
        return MemberReader.findFyMemberById(modelNum, fyId).getNumber();
    }

    public long getPeriodId() {
        return periodId;
    }

    public String getPeriodNum() {
        return MemberReader.findPeriodMemberById(modelNum, periodId).getNumber();
    }
}
