/*
 * Bundles the filters for a report count: identifiers fixed at construction, two mutable skip
 * flags and an org set that callers may fill or replace. The first constructor serves the current
 * request user, with empty template and org sets. The second takes an explicit user, a template
 * set and one org, and always leaves query templates out.
 */
package kd.fi.bcm.business.template.model;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;

/**
 * Which templates and orgs to count reports for: model, scenario, year, period, currency, orgs,
 * user and templates, and which checks to skip.
 */
public class RightVersionTemplateParams {

    private final Long modelId;
    private final Long scenarioId;
    private final Long yearId;
    private final Long periodId;
    private final Long currencyId;
    private final Long userId;
    private final Set<Long> templateIds;
    private final boolean query;
    private Set<Long> orgIds = new HashSet<>(16);
    private boolean unCheckUserPerm;
    private boolean unCheckTplDisOrg;

    public RightVersionTemplateParams(Long modelId, Long scenarioId, Long yearId, Long periodId, Long currencyId, boolean query) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.currencyId = currencyId;
        this.query = query;
        // The user comes from the request context at construction, so this constructor needs a
        // live request context.
        this.userId = RequestContext.get().getCurrUserId();
        this.templateIds = new HashSet<>(16);
    }

    public RightVersionTemplateParams(Long modelId, Long orgId, Long scenarioId, Long yearId, Long periodId, Long currencyId, Long userId,
            Set<Long> templateIds) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.currencyId = currencyId;
        this.query = false;
        this.userId = userId;
        // A null template set becomes an empty one, which by the getter's rule means all
        // templates; a given set is kept by reference, so later changes to it show here.
        this.templateIds = templateIds == null ? new HashSet<>(16) : templateIds;
        // The single org goes into the default set; a null orgId is added as an element like any
        // other.
        this.orgIds.add(orgId);
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public Long getYearId() {
        return yearId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public Long getUserId() {
        return userId;
    }

    /** The templates to count; empty means all. */
    public Set<Long> getTemplateIds() {
        return templateIds;
    }

    /** Whether query templates count too, not only weaving ones. */
    public boolean isQuery() {
        return query;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    /**
     * Replaces the set by reference; passing null makes getOrgIds return null.
     */
    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public boolean isUnCheckUserPerm() {
        return unCheckUserPerm;
    }

    public void setUnCheckUserPerm(boolean unCheckUserPerm) {
        this.unCheckUserPerm = unCheckUserPerm;
    }

    public boolean isUnCheckTplDisOrg() {
        return unCheckTplDisOrg;
    }

    public void setUnCheckTplDisOrg(boolean unCheckTplDisOrg) {
        this.unCheckTplDisOrg = unCheckTplDisOrg;
    }
}
