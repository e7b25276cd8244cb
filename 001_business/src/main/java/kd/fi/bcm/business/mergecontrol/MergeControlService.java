/*
 * Drives merge and calculation runs for one slice of model, scenario, year and period. orgsOf
 * picks a run's orgs, and checkOrgs, execAllMerge, syncExecuteCalculate and stageOp all start from
 * it. Each merge or calculation call makes one progress id shared by every context it creates;
 * saveOrgCacheByCalc gathers calculated org numbers under such an id in the app cache, and
 * sendMessageByCalc reads and drops them to write the operation log. saveProgressInfo opens a task
 * row in status "Z", which checkUpChk closes as "C" or "E".
 */
package kd.fi.bcm.business.mergecontrol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.csl.DetailOrgCslExecuteService;
import kd.fi.bcm.business.allinone.service.csl.UnitOrgCslExecuteService;
import kd.fi.bcm.business.allinone.service.mc.McCalculateExecuteService;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.helper.CheckServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.verify.OlapDataVerifyServiceHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.model.ResultBox;

/**
 * The tasks of merge runs (bcm_mergeprogress rows: one task of a type on an organization, with
 * its state and result), the intercompany difference check after a run, and what a run calculated.
 */
public class MergeControlService {

    private static final String PROGRESS = "bcm_mergeprogress";
    /**
     * Cache key prefix; the progress id is appended, giving each run its own entry.
     */
    private static final String CALC_CACHE = "bcm_mergecalcorgs_";
    /**
     * The one shared instance; the class has no instance fields, and the calculated orgs live in
     * the app cache.
     */
    private static final MergeControlService INSTANCE = new MergeControlService();

    public static MergeControlService getInstance() {
        return INSTANCE;
    }

    /**
     * Merge and calculation use the same checks; op only names the operation in the messages.
     */
    public ResultBox checkMerge(FixedItem fixedItem, OpItemEnum op) {
        return checkOrgs(fixedItem, op);
    }

    public ResultBox checkCalculate(FixedItem fixedItem, OpItemEnum op) {
        return checkOrgs(fixedItem, op);
    }

    /** An organization can be merged or calculated unless archived, submitted or its period is closed. */
    private static ResultBox checkOrgs(FixedItem fixedItem, OpItemEnum op) {
        ResultBox result = ResultBox.of();
        for (SimpleItem org : orgsOf(fixedItem)) {
            McStatus status = McStatus.getMcStatus(fixedItem.getModelId(), org.getId(), fixedItem.getScenarioId(),
                    fixedItem.getFyId(), fixedItem.getPeriodId());
            // The first matching reason wins, in the order archived, submitted, period not open;
            // the period check runs only when the org is neither archived nor submitted.
            String reason = status.getArchive().isArchive() ? ResManager.loadKDString("已归档", "MergeControlService_1", "fi-bcm-business", new Object[0])
                    : status.getFlow().isSubmit() ? ResManager.loadKDString("已提交", "MergeControlService_2", "fi-bcm-business", new Object[0])
                    : !OlapDataVerifyServiceHelper.checkPeriodOpenStatus(fixedItem.getModelId(), fixedItem.getModelNum(),
                    org.getNumber(), fixedItem.getScenarioId(), fixedItem.getFyId(), fixedItem.getPeriodId())
                    ? ResManager.loadKDString("期间未开启", "MergeControlService_3", "fi-bcm-business", new Object[0]) : null;
            // Every blocked org adds its own error rather than stopping the loop, so one result
            // lists them all; an empty result means all may proceed.
            if (reason != null) {
                result.addError(String.format(ResManager.loadKDString("组织%1$s%2$s，不能%3$s。", "MergeControlService_4",
                        "fi-bcm-business", new Object[0]), org.getNumber(), reason, op.getName()));
            }
        }
        return result;
    }

    /**
     * Merges each organization of the run with everything below it, children before parents:
     * detail organizations by DetailOrgCslExecuteService, the others by UnitOrgCslExecuteService.
     * Runs in the background; the result is the progress id of the run.
     */
    public Long execAllMerge(FixedItem fixedItem, MergeCondition condition) {
        // The id exists before the thread starts, so the caller can follow the run at once.
        long progressId = ID.genLongId();
        // Orgs are merged one after another in one background thread, each with its whole subtree
        // before the next org starts.
        ThreadPoolService.runInThread(() -> orgsOf(fixedItem).forEach(org -> merge(fixedItem,
                MemberReader.findEntityMemberById(fixedItem.getModelId(), org.getId()), progressId, org.getId(), true)));
        return progressId;
    }

    /**
     * Post-order recursion: for a parent P with children A and B the order is A, B, then P, so a
     * parent merges after everything below it. Only the top node gets isEntry true, and every node
     * of the tree carries the top org as entryOrgId.
     */
    private static void merge(FixedItem fixedItem, IDNumberTreeNode node, long progressId, long entryOrgId, boolean isEntry) {
        node.getChildren().forEach(child -> merge(fixedItem, child, progressId, entryOrgId, false));
        ExecuteContext ctx = newContext(fixedItem, SimpleItem.newOne(node.getId(), node.getNumber()), true, progressId, entryOrgId);
        ctx.setEntryCtx(isEntry);
        ctx.setMergeAll(true);
        OrgNode orgNode = new OrgNode(node, MergeControlHelper.getMergeSource(fixedItem.getModelId(), fixedItem.getScenarioId(),
                fixedItem.getFyId(), fixedItem.getPeriodId(), node.getId()));
        (node.isLeaf() ? new DetailOrgCslExecuteService(orgNode) : new UnitOrgCslExecuteService(orgNode)).executeService(ctx);
    }

    public MergeCondition getDefaultCalculateCondition() {
        return new MergeCondition();
    }

    /**
     * Returns before the run ends and, unlike execAllMerge, hands back no progress id.
     */
    public void executeCalculate(FixedItem fixedItem, MergeCondition condition) {
        ThreadPoolService.runInThread(() -> syncExecuteCalculate(fixedItem, condition));
    }

    /** Calculates each organization of the run in its own currency, in this thread. */
    public void syncExecuteCalculate(FixedItem fixedItem, MergeCondition condition) {
        long progressId = ID.genLongId();
        for (SimpleItem org : orgsOf(fixedItem)) {
            // isCsl false marks a calculation context; each org is its own entry org.
            ExecuteContext ctx = newContext(fixedItem, org, false, progressId, org.getId());
            ctx.setEntryCtx(true);
            new McCalculateExecuteService().executeService(ctx);
        }
    }

    /**
     * A flow operation on the organizations (with includeson "1" also on those below them): commit
     * marks the flow of their EC row (isEc "EC") or parent currency row as submitted ("B").
     */
    public ResultBox stageOp(FixedItem fixedItem, Map<String, Object> condition) {
        ResultBox result = ResultBox.of();
        // Only commit is handled; any other type returns at once with the raw type value as its
        // error and changes nothing.
        if (!StageOpTypeEnum.COMMIT.getCode().equals(condition.get("stageoptype"))) {
            return result.addError(String.valueOf(condition.get("stageoptype")));
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (SimpleItem org : orgsOf(fixedItem)) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(fixedItem.getModelId(), org.getId());
            List<IDNumberTreeNode> nodes = new ArrayList<>(Collections.singletonList(node));
            if ("1".equals(condition.get("includeson"))) {
                nodes.addAll(node.getAllChildren());
            }
            for (IDNumberTreeNode n : nodes) {
                MergeData data = MergeStatusService.getInstance().getOrInitMcData(fixedItem.getModelId(), fixedItem.getScenarioId(),
                        fixedItem.getFyId(), fixedItem.getPeriodId(), n.getId(), null);
                // Archived orgs are reported and skipped while the others are still committed, so
                // the result can carry errors after some rows were saved.
                if (data.getMergeStatus().getArchive().isArchive()) {
                    result.addError(String.format(ResManager.loadKDString("组织%s已归档，不能提交。", "MergeControlService_5",
                            "fi-bcm-business", new Object[0]), n.getNumber()));
                    continue;
                }
                // Any isEc value other than "EC" picks the parent currency row.
                DynamicObject row = "EC".equals(condition.get("isEc")) ? data.getEcData() : data.getPcData();
                // An org without the chosen row is skipped with no error.
                if (row != null) {
                    row.set("flowstatus", "B");
                    rows.add(row);
                }
            }
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.update(rows.toArray(new DynamicObject[0]));
        }
        return result;
    }

    /**
     * An org list with entries wins; when it is null or empty the run covers only the single org.
     */
    private static List<SimpleItem> orgsOf(FixedItem fixedItem) {
        return fixedItem.getOrgList() == null || fixedItem.getOrgList().isEmpty()
                ? Collections.singletonList(fixedItem.getOrg()) : fixedItem.getOrgList();
    }

    /**
     * Every context carries the run's progress id and its entry org, so work from one run can be
     * grouped by them.
     */
    private static ExecuteContext newContext(FixedItem fixedItem, SimpleItem org, boolean isCsl, long progressId, long entryOrgId) {
        ExecuteContext ctx = new ExecuteContext(fixedItem.getModel(), org, fixedItem.getFy(), fixedItem.getPeriod(),
                fixedItem.getScenario(), isCsl);
        ctx.setProgressId(progressId);
        ctx.setEntryOrgId(entryOrgId);
        return ctx;
    }

    public DynamicObject saveProgressInfo(FixedItem fixedItem, Long orgId, String taskType) {
        return saveProgressInfo(fixedItem, orgId, taskType, true);
    }

    /**
     * Starts a task of the type on the organization; isUpdate reuses the organization's row of that
     * task in the same slice instead of adding a new one.
     */
    public DynamicObject saveProgressInfo(FixedItem fixedItem, Long orgId, String taskType, boolean isUpdate) {
        DynamicObject task = null;
        if (isUpdate) {
            QFilter qf = new QFilter("model", "=", fixedItem.getModelId()).and("scenario", "=", fixedItem.getScenarioId())
                    .and("year", "=", fixedItem.getFyId()).and("period", "=", fixedItem.getPeriodId())
                    .and("org", "=", orgId).and("tasktype", "=", taskType);
            task = BusinessDataServiceHelper.loadSingle(PROGRESS, "id,status,message,creator,createtime,endtime", qf.toArray());
        }
        // With no row found, or isUpdate false, a new row gets the key fields; a reused row
        // already has them.
        if (task == null) {
            task = BusinessDataServiceHelper.newDynamicObject(PROGRESS);
            task.set("model", fixedItem.getModelId());
            task.set("scenario", fixedItem.getScenarioId());
            task.set("year", fixedItem.getFyId());
            task.set("period", fixedItem.getPeriodId());
            task.set("org", orgId);
            task.set("tasktype", taskType);
        }
        // New or reused, the row restarts as "Z" with the message, creator, start time and end
        // time reset, so a rerun starts from a blank task.
        task.set("status", "Z");
        task.set("message", null);
        task.set("creator", RequestContext.get().getCurrUserId());
        task.set("createtime", TimeServiceHelper.now());
        task.set("endtime", null);
        // The returned row's id is what checkUpChk loads as taskId.
        SaveServiceHelper.save(new DynamicObject[]{task});
        return task;
    }

    /**
     * Checks the intercompany differences of the organization (with isMerge, of it and every
     * organization below it): in its own currency for check type "0", else in its parent's. The
     * task row ends as "C" when everything reconciles, otherwise "E" with what did not.
     */
    public void checkUpChk(FixedItem fixedItem, SimpleItem org, long taskId, boolean isMerge, String checkType) {
        IDNumberTreeNode node = MemberReader.findEntityMemberById(fixedItem.getModelId(), org.getId());
        List<IDNumberTreeNode> orgs = new ArrayList<>(Collections.singletonList(node));
        if (isMerge) {
            orgs.addAll(node.getAllChildren());
        }
        List<String> failed = new ArrayList<>();
        for (IDNumberTreeNode o : orgs) {
            // Check type "0" uses the org's own currency; every other value uses its parent's.
            String currency = "0".equals(checkType) ? o.getCurrency() : o.getParent().getCurrency();
            // Orgs with no currency are not checked and so count as reconciled.
            if (currency == null) {
                continue;
            }
            // The currency number is looked up as a member of the model so its id goes with the
            // number.
            CheckResult result = CheckServiceHelper.check(SimpleItem.toPair(fixedItem.getModel()),
                    SimpleItem.toPair(fixedItem.getScenario()), SimpleItem.toPair(fixedItem.getFy()),
                    SimpleItem.toPair(fixedItem.getPeriod()), Pair.onePair(o.getId(), o.getNumber()),
                    Pair.onePair(MemberReader.findCurrencyMemberByNum(fixedItem.getModelNum(), currency).getId(), currency));
            if (!result.getSuccess()) {
                // Each failure line is the org number and the check message, so two failed orgs A
                // and B give "A: msg" and "B: msg" joined by a newline.
                failed.add(o.getNumber() + ": " + result.getMessage());
            }
        }
        // The task row is reloaded by id and closed; with no failures the message is the empty
        // string.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, PROGRESS);
        task.set("status", failed.isEmpty() ? "C" : "E");
        task.set("message", String.join("\n", failed));
        task.set("endtime", TimeServiceHelper.now());
        SaveServiceHelper.update(task);
    }

    /** Records that the run calculated the organization. */
    public synchronized void saveOrgCacheByCalc(long progressId, String orgNumber, Long modelId) {
        // The method is synchronized on the shared instance, so the read, add and write back of
        // one call are not interleaved with another call on it.
        Set<String> orgs = calculatedOrgs(progressId, modelId);
        orgs.add(orgNumber);
        // The model id is stored with the set; calculatedOrgs ignores an entry of another model.
        AppCacheServiceHelper.put(CALC_CACHE + progressId, Pair.onePair(modelId, orgs));
    }

    /** Tells the operation log of the model which organizations the finished run calculated. */
    public synchronized void sendMessageByCalc(long progressId, long entryOrgId, FixedItem fixedItem) {
        Set<String> orgs = calculatedOrgs(progressId, fixedItem.getModelId());
        // The entry is removed as it is read, so a second call for the same run logs an empty
        // list.
        AppCacheServiceHelper.remove(CALC_CACHE + progressId);
        String entry = MemberReader.findEntityMemberById(fixedItem.getModelId(), entryOrgId).getNumber();
        // The log text is the slice info, the entry org number and the calculated numbers joined
        // by commas.
        ServiceFactory.getService(ILogService.class).addLog(OperationLogUtil.buildLogInfo(
                ResManager.loadKDString("合并计算完成", "MergeControlService_0", "fi-bcm-business", new Object[0]),
                fixedItem.getInfo() + " " + entry + ": " + String.join(",", orgs), fixedItem.getModelId(), PROGRESS));
    }

    /**
     * Returns a new modifiable set: empty when there is no entry or it belongs to another model,
     * else a copy of the cached numbers, so callers change nothing in the cache until they put the
     * set back.
     */
    @SuppressWarnings("unchecked")
    private static Set<String> calculatedOrgs(long progressId, Long modelId) {
        Pair<Long, Set<String>> cached = (Pair<Long, Set<String>>) AppCacheServiceHelper.get(CALC_CACHE + progressId);
        return cached == null || !cached.p1.equals(modelId) ? new LinkedHashSet<>() : new LinkedHashSet<>(cached.p2);
    }
}
