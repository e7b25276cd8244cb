/*
 * Extends the period context of a shareholding structure run with the merge node, the share case
 * and the set of effective organisations. It also keeps derived values: the period's start and end
 * dates, computed on first use; the time the context was created; and a cached org path per
 * organisation number. addTag logs name and value pairs only in debug mode, and it calls the value
 * supplier only then.
 */
package kd.fi.bcm.business.invest.invstructuretable.model;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.invest.model.InvPeriodContext;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.PeriodUtils;

/**
 * Model, scenario, year and period of a shareholding structure calculation, with the merge node,
 * share case and effective organisations it runs for. Trace tags are written to the log in debug
 * mode only (their text is built lazily).
 */
public class InvStructureContext extends InvPeriodContext {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(InvStructureContext.class);

    private Long mergeOrgId;
    private Long shareCaseId;
    /**
     * Empty means no restriction, so queryOrgPathNode then takes every node of an organisation.
     */
    private Set<Long> effectiveOrg = Collections.emptySet();
    private Date[] startAndEnd;
    /**
     * Captured once when the context is built, so all callers see the same current date.
     */
    private final Date curDate = TimeServiceHelper.now();
    /**
     * Cache keyed by organisation number and filled by queryOrgPathNode; nothing in this class
     * clears it.
     */
    private final Map<String, OrgPathNode> orgPathNodes = new HashMap<>(16);

    public InvStructureContext(long modelId, long scenarioId, long fyId, long periodId) {
        super(modelId, scenarioId, fyId, periodId);
    }

    public void addTag(String tag, Supplier<?> value) {
        // The supplier runs only in debug mode, so costly values are not built otherwise.
        if (WatchLoggerUtil.isDebug()) {
            LOG.info(tag + " : " + value.get());
        }
    }

    public void setMergeOrgId(Long mergeOrgId) {
        this.mergeOrgId = mergeOrgId;
    }

    /**
     * Looks up the member by the id set through setMergeOrgId, so that setter has to be called
     * first.
     */
    public IDNumberTreeNode queryMergeOrg() {
        return MemberReader.findEntityMemberById(getModelNum(), mergeOrgId);
    }

    public Long getShareCaseId() {
        return shareCaseId;
    }

    public void setShareCaseId(Long shareCaseId) {
        this.shareCaseId = shareCaseId;
    }

    public Set<Long> getEffectiveOrg() {
        return effectiveOrg;
    }

    public void setEffectiveOrg(Set<Long> effectiveOrg) {
        this.effectiveOrg = effectiveOrg;
    }

    public Date curDate() {
        return curDate;
    }

    public Date getStartDate() {
        return startAndEnd()[0];
    }

    public Date getEndDate() {
        return startAndEnd()[1];
    }

    private Date[] startAndEnd() {
        // Computed on the first call to getStartDate or getEndDate and reused after that; index 0
        // holds the start date and index 1 the end date.
        if (startAndEnd == null) {
            startAndEnd = PeriodUtils.calcStartAndEndDate(getModelId(), getFyId(), getPeriodId());
        }
        return startAndEnd;
    }

    public Map<String, ChangeTypeModel> invChangetypeModel() {
        // Not cached in this class; each call goes through InvestServiceHelper.
        return InvestServiceHelper.getInvChangetypeModel(getModelId());
    }

    /** Paths of every node of the organisation (effective ones when they are known). */
    public OrgPathNode queryOrgPathNode(String number) {
        // Cached per number on the first call, so setEffectiveOrg has to come before it; a later
        // change to the effective orgs does not affect paths already cached.
        return orgPathNodes.computeIfAbsent(number, num -> new OrgPathNode().mergeAllOrgNode(
                MemberReader.findEntityMemberByPredicate(getModelNum(), num,
                        n -> effectiveOrg.isEmpty() || effectiveOrg.contains(n.getId()))));
    }
}
