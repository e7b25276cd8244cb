package kd.fi.bcm.business.allinone.service;

import java.util.Arrays;
import java.util.List;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.thread.AbortThreadHelper;
import kd.fi.bcm.business.allinone.service.thread.JVMShutdownHook;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.script.AggScriptBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;

/**
 * One step (calculation, conversion, consolidation) of a merge run on one organization. The run
 * reads the merge state, then, unless the step is skipped, runs before, main part and after; the
 * after part runs in every case. Errors are collected, not thrown, and decide the final state.
 */
public abstract class AbstractExecuteService {

    protected final WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, getClass());
    /** Every error of the run, one line each; empty when the run succeeded. */
    protected final StringBuilder logCollector = new StringBuilder();
    protected ExecuteContext _ctx;
    protected OrgNode orgNode;
    protected McStatus status;
    /** Whether the model has extended models to convert along with the organization's data. */
    protected boolean isExistExtDimension;

    public void executeService(ExecuteContext ctx) {
        _ctx = ctx;
        // Only the entry step registers the progress for shutdown monitoring. afterExecuteService
        // removes it again, and that always runs once the try is entered.
        if (ctx.isEntryCtx()) {
            JVMShutdownHook.addMonitorProgress(ctx.getProgressId());
        }
        long modelId = ctx.getModel().getId();
        // Both the model parameter and at least one extended model are needed.
        isExistExtDimension = ConfigServiceHelper.getBoolParam(modelId, "isConvertExtend")
                && !ExtConvertServiceHelper.getConvertExtModels(modelId).isEmpty();
        status = getStatus();
        try {
            if (!willSkipExecuteService()) {
                beforeExecuteService();
                doExecuteService();
            }
        } catch (Exception e) {
            logger.error(e);
            collectLog(e);
        } finally {
            // Runs also for a skipped or failed step. An aborted step that collected nothing is
            // logged as success.
            afterExecuteService();
        }
    }

    protected void beforeExecuteService() {
        logger.info(String.format("org[%s] start [%s]", _ctx.getOrg().getNumber(), operateType()));
    }

    protected abstract void doExecuteService();

    /** Writes the result of the step to the operation log of the model; the entry step ends the run. */
    protected void afterExecuteService() {
        if (_ctx.isEntryCtx()) {
            JVMShutdownHook.removeMonitorProgress(_ctx.getProgressId());
        }
        // E.g. one collected error "x" gives "fail: x" followed by a line break.
        String result = logCollector.length() == 0 ? "success" : "fail: " + logCollector;
        ServiceFactory.getService(ILogService.class).addLog(OperationLogUtil.buildLogInfo(operateType(),
                _ctx.getOrg().getNumber() + " " + result, _ctx.getModel().getId(), "bcm_mergecontrolstatus"));
    }

    /** A run whose progress was aborted does no more work. */
    protected boolean willSkipExecuteService() {
        // Checked once, before the step starts. An abort during doExecuteService does not stop it
        // here.
        return AbortThreadHelper.isAbortMergerProcess(_ctx.getProgressId());
    }

    protected String operateType() {
        return OpItemEnum.EXEC_ALLMERGE.getName();
    }

    public McStatus getStatus() {
        return loadMergeData().getMergeStatus();
    }

    /** The status rows of the organization in its own and its parent's currency. */
    protected MergeData loadMergeData() {
        return MergeStatusService.getInstance().getOrInitMcData(_ctx.getModel().getId(),
                _ctx.getScenario().getId(), _ctx.getFy().getId(), _ctx.getPeriod().getId(),
                _ctx.getOrg().getId(), null);
    }

    protected void collectLog(Exception e) {
        // An exception without a message is logged by its toString, e.g. its class name.
        logCollector.append(e.getMessage() == null ? e.toString() : e.getMessage()).append('\n');
    }

    protected BizRuleExecuteService getBizRuleExecuteService() {
        return new BizRuleExecuteService(_ctx);
    }

    protected void executeBizRule(String process, String currency) {
        executeBizRule(Arrays.asList(process), currency);
    }

    protected void executeBizRule(List<String> processes, String currency) {
        getBizRuleExecuteService().executeRule(processes, currency);
    }

    /** Rules of the processes run for each merged child relation (child id, parent_child). */
    protected void executeMultiOrgBizRule(List<String> processes, String currency, PairList<Long, String> orgs) {
        // With no child relations, no rules are run.
        if (!orgs.isEmpty()) {
            getBizRuleExecuteService().executeRule(processes, currency, orgs);
        }
    }

    /** Scope every aggregation of this step adds: the organization itself in its own currency. */
    protected IAggSpecialScopeAdd addSpecialDimensionScope() {
        return ss -> {
            // orgNode is not set in this class, so a subclass must set it before any aggregation.
            ss.addDimensionScope(PresetConstant.ENTITY_DIM, orgNode.getNumber());
            ss.addDimensionScope(PresetConstant.CURRENCY_DIM, orgNode.getEC());
        };
    }

    /**
     * Aggregates the given members from their children for the year, period and scenario of the
     * run, the step's own scope and the scope the caller adds last.
     */
    protected void executeAggRule(PairList<String, String> aggDims, IAggSpecialScopeAdd scopeAdd) {
        AggScriptBuilder ss = new AggScriptBuilder(_ctx.getModel().getNumber());
        aggDims.forEach(p -> ss.addAggMember(p.p1, p.p2));
        ss.addDimensionScope(PresetConstant.FY_DIM, _ctx.getFy().getNumber());
        ss.addDimensionScope(PresetConstant.PERIOD_DIM, _ctx.getPeriod().getNumber());
        ss.addDimensionScope(PresetConstant.SCENE_DIM, _ctx.getScenario().getNumber());
        // The step's own scope is added before the caller's, and the caller's scope is added last.
        addSpecialDimensionScope().addScope(ss);
        scopeAdd.addScope(ss);
        OlapServiceHelper.excuteAggScript(_ctx.getModel().getNumber(), ss);
    }

    /** Members always aggregated: the audit trail total when the model has that dimension. */
    protected PairList<String, String> getNormalAggDims(boolean withAuditTrail, String modelNumber) {
        PairList<String, String> dims = new PairList<>();
        // Only when asked for and when the model has the audit trail dimension; otherwise the list
        // is empty.
        if (withAuditTrail && MemberReader.isExistAuditTrailDimension(modelNumber)) {
            dims.addPair(PresetConstant.AUDITTRIAL_DIM, "ATTotal");
        }
        return dims;
    }

    protected String packCacheKey(String orgNumber) {
        // E.g. progress 1001 and organization "A01" give "bcm_allinone_1001_A01".
        return "bcm_allinone_" + _ctx.getProgressId() + "_" + orgNumber;
    }
}
