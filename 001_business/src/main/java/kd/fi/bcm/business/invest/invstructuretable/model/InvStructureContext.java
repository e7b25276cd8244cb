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
public class InvStructureContext {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(InvStructureContext.class);

    private final long modelId;
    private final long scenarioId;
    private final long fyId;
    private final long periodId;
    private final String modelNum;
    private Long mergeOrgId;
    private Long shareCaseId;
    private Set<Long> effectiveOrg = Collections.emptySet();
    private Date[] startAndEnd;
    private final Date curDate = TimeServiceHelper.now();
    private final Map<String, OrgPathNode> orgPathNodes = new HashMap<>(16);

    public InvStructureContext(long modelId, long scenarioId, long fyId, long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.fyId = fyId;
        this.periodId = periodId;
        this.modelNum = MemberReader.findModelNumberById(modelId);
    }

    public void addTag(String tag, Supplier<?> value) {
        if (WatchLoggerUtil.isDebug()) {
            LOG.info(tag + " : " + value.get());
        }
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

    public String getFyNum() {
        return MemberReader.findFyMemberById(modelNum, fyId).getNumber();
    }

    public long getPeriodId() {
        return periodId;
    }

    public String getPeriodNum() {
        return MemberReader.findPeriodMemberById(modelNum, periodId).getNumber();
    }

    public void setMergeOrgId(Long mergeOrgId) {
        this.mergeOrgId = mergeOrgId;
    }

    public IDNumberTreeNode queryMergeOrg() {
        return MemberReader.findEntityMemberById(modelNum, mergeOrgId);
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
        if (startAndEnd == null) {
            startAndEnd = PeriodUtils.calcStartAndEndDate(modelId, fyId, periodId);
        }
        return startAndEnd;
    }

    public Map<String, ChangeTypeModel> invChangetypeModel() {
        return InvestServiceHelper.getInvChangetypeModel(modelId);
    }

    /** Paths of every node of the organisation (effective ones when they are known). */
    public OrgPathNode queryOrgPathNode(String number) {
        return orgPathNodes.computeIfAbsent(number, num -> new OrgPathNode().mergeAllOrgNode(
                MemberReader.findEntityMemberByPredicate(modelNum, num,
                        n -> effectiveOrg.isEmpty() || effectiveOrg.contains(n.getId()))));
    }
}
