/*
 * Holds the coordinates of one relation rule run. Model, scenario, year and period are fixed at
 * construction, while the caller sets the merge node number and the two stock-calculation flags
 * afterwards.
 */
package kd.fi.bcm.business.invest.invratio.model;

/**
 * What a relation rule run works on: model, scenario, year, period and the merge node, and which
 * stock calculations ran before it.
 */
public class InvRelationRuleContext {

    private final long modelId;
    private final long scenarioId;
    private final long fyId;
    private final long periodId;
    /**
     * InvRelationExcRuleService resolves this number to the entity member that every rule is bound
     * to, so it has to be set before rules run.
     */
    private String orgUnitNumber;
    /**
     * Both flags default to false; if neither is set true, InvRelationExcRuleService runs no
     * rules.
     */
    private boolean calcStaticstock;
    private boolean calcdynamicStock;

    public InvRelationRuleContext(long modelId, long scenarioId, long fyId, long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.fyId = fyId;
        this.periodId = periodId;
    }

    public long getModelId() {
        return modelId;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public long getFyId() {
        return fyId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public String getOrgUnitNumber() {
        return orgUnitNumber;
    }

    public void setOrgUnitNumber(String orgUnitNumber) {
        this.orgUnitNumber = orgUnitNumber;
    }

    public boolean isCalcStaticstock() {
        return calcStaticstock;
    }

    public void setCalcStaticstock(boolean calcStaticstock) {
        this.calcStaticstock = calcStaticstock;
    }

    public boolean isCalcdynamicStock() {
        return calcdynamicStock;
    }

    public void setCalcdynamicStock(boolean calcdynamicStock) {
        this.calcdynamicStock = calcdynamicStock;
    }
}
