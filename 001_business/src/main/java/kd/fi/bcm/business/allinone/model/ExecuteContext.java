package kd.fi.bcm.business.allinone.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;

/**
 * What one merge, calculation or conversion run works on (model, organization, year, period,
 * scenario), how it was started, which steps it skips, and the messages it collects.
 */
public class ExecuteContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SimpleItem model;
    private final SimpleItem org;
    private final SimpleItem fy;
    private final SimpleItem period;
    /**
     * The scenario is the only part of the run's scope that can be replaced after construction.
     */
    private SimpleItem scenario;
    private final boolean csl;

    /**
     * Stays 0 until set.
     */
    private long progressId;
    private long entryOrgId;
    private boolean entryCtx;
    private boolean mergeAll;
    // Options of runs started elsewhere (from a report, forced, skipping steps): no run here sets them.
    private boolean mergeSum;
    private boolean cslInOne;
    private boolean fromRpt;
    private boolean containNotMergeMember;
    private boolean forceExec;
    private boolean skipEcRule;
    private boolean skipPcRule;
    private boolean skipIntrElim;
    private boolean skipCommPaperElim;
    private boolean skipCheck;
    private boolean skipInvElim;
    /**
     * Final but mutable: callers fill the returned map directly.
     */
    private final Map<String, Collection<String>> tmpscope = new HashMap<>(8);
    /**
     * Final but mutable: callers fill the returned list directly.
     */
    private final List<Long> tempids = new ArrayList<>(4);
    /**
     * Null until setNowPaths is called.
     */
    private List<Pair<Long, String>> nowPaths;
    /**
     * A LinkedHashSet drops repeated messages and keeps them in the order first seen.
     */
    private final Set<String> errorMsg = new LinkedHashSet<>();

    public ExecuteContext(SimpleItem model, SimpleItem org, SimpleItem fy, SimpleItem period, SimpleItem scenario,
            boolean isCsl) {
        this.model = model;
        this.org = org;
        this.fy = fy;
        this.period = period;
        this.scenario = scenario;
        this.csl = isCsl;
    }

    public SimpleItem getModel() { return model; }
    public SimpleItem getOrg() { return org; }
    public SimpleItem getFy() { return fy; }
    public SimpleItem getPeriod() { return period; }
    public SimpleItem getScenario() { return scenario; }
    public void setScenario(SimpleItem scenario) { this.scenario = scenario; }
    /** A consolidation run (into the parent), not a calculation of the organization alone. */
    public boolean isCsl() { return csl; }

    public long getProgressId() { return progressId; }
    public void setProgressId(long progressId) { this.progressId = progressId; }
    /** The organization the run was started on. */
    public long getEntryOrgId() { return entryOrgId; }
    public void setEntryOrgId(long entryOrgId) { this.entryOrgId = entryOrgId; }
    /** The context of the organization the run was started on, which closes the run. */
    public boolean isEntryCtx() { return entryCtx; }
    public void setEntryCtx(boolean entryCtx) { this.entryCtx = entryCtx; }
    public boolean isMergeAll() { return mergeAll; }
    public void setMergeAll(boolean mergeAll) { this.mergeAll = mergeAll; }
    public boolean isMergeSum() { return mergeSum; }
    public boolean isCslInOne() { return cslInOne; }
    public boolean isFromRpt() { return fromRpt; }
    public boolean isContainNotMergeMember() { return containNotMergeMember; }
    public boolean isForceExec() { return forceExec; }
    public boolean isSkipEcRule() { return skipEcRule; }
    public boolean isSkipPcRule() { return skipPcRule; }
    public boolean isSkipIntrElim() { return skipIntrElim; }
    public boolean isSkipCommPaperElim() { return skipCommPaperElim; }
    public boolean isSkipCheck() { return skipCheck; }
    public boolean isSkipInvElim() { return skipInvElim; }

    /** Extra dimension members of a run started from a report: dimension number to members. */
    public Map<String, Collection<String>> getTmpscope() { return tmpscope; }
    /** Conversion templates to convert with; empty converts by the organization's own settings. */
    public List<Long> getTempids() { return tempids; }
    /** Conversion path: (currency id, currency number) from the source to the target currency. */
    public List<Pair<Long, String>> getNowPaths() { return nowPaths; }
    public void setNowPaths(List<Pair<Long, String>> nowPaths) { this.nowPaths = nowPaths; }

    /**
     * A null set adds nothing.
     */
    public void appendErrorMsg(Set<String> msg) {
        if (msg != null) {
            errorMsg.addAll(msg);
        }
    }

    /**
     * Returns the live set, so changes by the caller show in this context.
     */
    public Set<String> getErrorMsg() { return errorMsg; }
}
