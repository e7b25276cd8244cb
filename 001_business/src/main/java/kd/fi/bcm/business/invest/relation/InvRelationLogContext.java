/*
 * Immutable carrier of the five ids that saveLogs stamps on every pending log row; it has no
 * behaviour beyond its getters.
 */
package kd.fi.bcm.business.invest.relation;

/**
 * Where relation changes are logged: model, scenario, year, period and the merge node (base id).
 */
public class InvRelationLogContext {

    private final long modelId;
    private final long scenarioId;
    private final long yearId;
    private final long periodId;
    /**
     * Written to the orgunit field of each log, so the logs of a run belong to this merge node.
     */
    private final long orgUnitId;

    public InvRelationLogContext(long modelId, long scenarioId, long yearId, long periodId, long orgUnitId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.orgUnitId = orgUnitId;
    }

    public long getModelId() {
        return modelId;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public long getYearId() {
        return yearId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public long getOrgUnitId() {
        return orgUnitId;
    }
}
