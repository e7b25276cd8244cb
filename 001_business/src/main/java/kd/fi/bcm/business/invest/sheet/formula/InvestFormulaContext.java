/*
 * Carries the fixed model, scenario, year and period ids of a formula walk. It also holds the
 * merge org and consolidation scheme, which are set after construction and may stay null. The
 * model number and the merge member are looked up through MemberReader on each call, not stored.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Model, scenario, year and period of an investment formula walk, with the merge node and
 * consolidation scheme it runs under.
 */
public class InvestFormulaContext {

    private final long modelId;
    private final long scenarioId;
    private final long fyId;
    private final long periodId;
    /**
     * Unset after construction; setMergeOrgId must be called before queryMergeOrg, which otherwise
     * passes null to the lookup.
     */
    private Long mergeOrgId;
    private Long cslschemeId;

    public InvestFormulaContext(long modelId, long scenarioId, long fyId, long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.fyId = fyId;
        this.periodId = periodId;
    }

    public long getModelId() {
        return modelId;
    }

    public String getModelNum() {
        return MemberReader.findModelNumberById(modelId);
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

    public Long getMergeOrgId() {
        return mergeOrgId;
    }

    public void setMergeOrgId(Long mergeOrgId) {
        this.mergeOrgId = mergeOrgId;
    }

    public Long getCslschemeId() {
        return cslschemeId;
    }

    public void setCslschemeId(Long cslschemeId) {
        this.cslschemeId = cslschemeId;
    }

    /** The merge node's entity member. */
    public IDNumberTreeNode queryMergeOrg() {
        // Resolves the model number first, then finds the entity member of that model with the
        // merge org id.
        return MemberReader.findEntityMemberById(getModelNum(), mergeOrgId);
    }
}
