/*
 * Runs batch adjustment operations on selected entry ids and records the outcome in one shared
 * AdjRecordLog. The helper splits the ids into groups, and each group gets its own task from
 * AdjustOperTaskStrategy with a cloned context. One group runs on the current thread; several run
 * in the child pool. The continue path first finds the source year and period, drops orgs locked
 * by merge control, and takes per-org locks. It then gathers audited source entries not yet
 * continued into the current period, stores the source coordinates in userDefineParam and hands
 * the ids to the same dispatch.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustApplicationLocker;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.IRunner;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperationStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang3.tuple.Pair;

public class AdjustOperTaskSchedulePlan {

    /**
     * 调整操作任务分配器 : 异步控制1
     */
    public static void dispatchOperTaskUnSync(AdjustOperationContext ctx, AdjustOperTypeEnum adjustOperType, List<Long> pkIds, Map<String, Object> userDefineParam) {
        // A null log is passed, so the sync method builds and starts its own record; the caller
        // gets nothing back and sees results only through that record.
        ThreadPoolService.runInAdjustOperThread(() -> dispatchOperTaskSync(ctx, adjustOperType, pkIds, userDefineParam, null));
    }

    /**
     * 调整操作任务分配器 : 同步控制2
     * 1 -> N :在线程池中处理子任务
     */
    public static AdjRecordLog dispatchOperTaskSync(AdjustOperationContext ctx, AdjustOperTypeEnum adjustOperType, List<Long> pkIds, Map<String, Object> userDefineParam, AdjRecordLog log) {
        // A null id list returns an empty, unloaded log with no record or audit entry; an empty
        // list still goes through the full path below.
        if (pkIds == null) return new AdjRecordLog();
        // When the continue path calls in, its log is reused, so the count it set is kept;
        // otherwise the count is the number of ids given.
        if (log == null) log = buildAdjRecordLog(ctx, adjustOperType, pkIds.size());
        try {
            // A fresh strategy instance is made here only to read isForceBatch, which is passed to
            // the helper that decides how the ids are grouped.
            List<List<Long>> groupList = AdjustQueryServiceHelper.batchHandlerAdjustDataList(pkIds,
                    AdjustOperTaskStrategy.getStrategy(adjustOperType).isForceBatch());
            List<IRunner> taskList = new ArrayList<>(16);
            for (List<Long> group : groupList) {
                // A final copy is needed because log is reassigned above, and a lambda may only
                // capture effectively final locals.
                final AdjRecordLog finalLog = log;
                taskList.add(() -> {
                    try {
                        // Each group gets its own task instance and its own clone of ctx, so
                        // parallel groups share only finalLog and the userDefineParam map.
                        IBatchOperationTask operTask = AdjustOperTaskStrategy.getStrategy(adjustOperType);
                        if (operTask != null) {
                            operTask.setLog(finalLog);
                            operTask.setAdjustOperTypeEnum(adjustOperType);
                            operTask.set_ctx((AdjustOperationContext) ctx.clone());
                            operTask.setPkIds(group);
                            operTask.setUserDefineParam(userDefineParam);
                            operTask.doJob();
                        }
                    } catch (Throwable e) {
                        // A failing group only adds its error to the shared log; the other groups
                        // still run.
                        finalLog.addErrorMsg(AdjustmentServiceHelper.toString_Adj(e));
                    }
                });
            }
            // A single group runs directly on the current thread; several are submitted to the
            // child-task pool through the waiting variant.
            if (taskList.size() == 1) {
                taskList.get(0).doRun();
            } else {
                ThreadPoolService.runInWaiting4AdjustChildTaskThread(taskList.toArray(new IRunner[0]));
            }

        } catch (Throwable t) {
            log.addErrorMsg(AdjustmentServiceHelper.toString_Adj(t));
        } finally { // 任务结束
            // Status compares expected count with successes. For example, count 10 with 9
            // successes gives error status, and count 0 with 0 successes gives success.
            log.setStatus(log.getCount() <= log.getSuccessConut().get() ? //
                    AdjustOperationStatusEnum.SUCCESSSTATUS.getStatus() : AdjustOperationStatusEnum.ERRORSTATUS.getStatus());
            log.endLog();

            // 添加审计日志 ("分摊操作", "操作成功：5条，操作失败1条；", modelId, currentBillTypeId)
            ILogService logService = ServiceFactory.getService(ILogService.class);
            // The audit entry uses the record's failedlog text as its description and is written
            // even when the dispatch threw.
            AppLogInfo logInfo = OperationLogUtil.buildLogInfo(
                    adjustOperType.getName(),
                    log.getRecordLogDy().getString("failedlog"),
                    ctx.getModelId(),
                    "bcm_rptadjustentry_list");
            logService.addLog(logInfo);
        }
        return log;
    }

    /**
     * 延续任务 :
     * 按所选组织查询可延续的分录，再分配给调整操作任务处理。
     */
    public static void dispatchContinueTaskUnSync(AdjustOperationContext ctx, AdjustOperTypeEnum adjustOperType, Set<Long> selectOrgs, Map<String, Object> userDefineParam) {
        ThreadPoolService.runInAdjustOperThread(() -> dispatchContinueTaskSync(ctx, adjustOperType, selectOrgs, userDefineParam));
    }

    public static AdjRecordLog dispatchContinueTaskSync(AdjustOperationContext ctx, AdjustOperTypeEnum adjustOperType, Set<Long> selectOrgs, Map<String, Object> userDefineParam) {
        // The size starts at 0 because the number of continuable entries is known only after the
        // query; it is set before dispatch.
        AdjRecordLog log = buildAdjRecordLog(ctx, adjustOperType, 0);
        AdjustApplicationLocker locker = new AdjustApplicationLocker(AdjustLockOperTypeEnum.OrgEntryDataLocker);
        try {
            log.startLog();

            //调整延续
            long srcScene = ctx.getScenarioId();
            // userDefineParam must not be null here, but both special period keys may be absent.
            String specialFirstPeriod = (String) userDefineParam.get("specialFirstPeriod");
            String specialLastPeriod = (String) userDefineParam.get("specialLastPeriod");
            // The current period counts as a year start if it equals the special first period or
            // the model treats it as the first period.
            boolean isFirstPeriod = StringUtil.equals(ctx.getPeriodNum(), specialFirstPeriod) || PeriodUtils.isFirstPeriod(ctx.getModelNum(), ctx.getPeriodNum());
            // Any type other than period continue is treated as a year journal type.
            JournalTypeEnum journalType = (AdjustOperTypeEnum.PERIODCONTINUEOPERATION == adjustOperType) ? JournalTypeEnum.PERIOD : JournalTypeEnum.YEAR;
            long srcYear;
            long srcPeriod;
            // 期操作 && 非年初，直接延续上期存在的。年操作或期操作在年初延续是找上年的结转版本中期末数据
            if (AdjustOperTypeEnum.PERIODCONTINUEOPERATION == adjustOperType && !isFirstPeriod) {
                // 获取上个期间
                String[] yearAndPeriod = PeriodUtils.getLastPeriodIncludeYear(ctx.getModelNum(), ctx.getFyNum(), ctx.getPeriodNum(), true);
                // Period continue in mid-year takes the directly preceding period as its source.
                srcYear = MemberReader.findFyMemberByNum(ctx.getModelNum(), yearAndPeriod[0]).getId();
                srcPeriod = MemberReader.findPeriodMemberByNum(ctx.getModelNum(), yearAndPeriod[1]).getId();
            } else {
                // Year continue, or period continue at a year start, takes the last carry version
                // instead: its right side is a year number and its left side a period id.
                Pair<Long, String> carryList = CarryServiceHelper.getCarryLast(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
                srcYear = MemberReader.findFyMemberByNum(ctx.getModelNum(), carryList.getRight()).getId();
                srcPeriod = carryList.getLeft();
            }
            if (StringUtils.isNotEmpty(specialLastPeriod)) {
                // A special last period replaces only the source period; the source year found
                // above is kept.
                srcPeriod = MemberReader.findPeriodMemberByNum(ctx.getModelNum(), specialLastPeriod).getId();
            }
            // The lock group joins model, scenario, year, period and operation name. Two continues
            // of the same org in the same period and type therefore collide, while different
            // periods do not.
            String groupId = String.format("%s_%s_%s_%s_%s", ctx.getModelNum(), ctx.getScenariodNum(), ctx.getFyNum(), ctx.getPeriodNum(), adjustOperType.getName());
            // Merge-locked orgs are silently removed from the caller's own set, and only the
            // remaining orgs get lock keys.
            selectOrgs.removeIf(selectOrg -> {
                //删除已经被合并锁定的组织
                if (MergeControlHelper.isQuoteLocked(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), selectOrg)) {
                    return true;
                }
                locker.addPreparedLockKey(groupId, selectOrg.toString());
                return false;
            });
            // If any lock request fails, the whole run stops before querying. The first failed
            // key, an org id string, is turned back into an entity number for the message, and the
            // finally block still calls batchRelease.
            Optional<String> errorLockerOp = locker.batchRequest().entrySet().stream().filter(p -> !p.getValue()).map(Map.Entry::getKey).findFirst();
            if (errorLockerOp.isPresent()) {
                throw new KDBizException(String.format(ResManager.loadKDString("当期%s组织正在被延续，请等待其他进程执行完在操作。", "AdjustOperTaskSchedulePlan_1", "fi-bcm-business"), BcmThreadCache.findNodeById(ctx.getModelNum(), "Entity", LongUtil.toLong(errorLockerOp.get())).getNumber()));
            }
            // Only audited entries of the matching journal type, in the source scenario, year and
            // period, for the remaining orgs are taken.
            Set<Long> toContinueAdjustIds = AdjustQueryServiceHelper.queryAdjustIds(ctx.getModelId(), srcScene, srcYear, srcPeriod, selectOrgs, new QFBuilder("adjust.journaltype", "=", journalType.getKey()).add("adjust.status", "=", RptAdjustStatusEnum.AUDIT.status()).toList());
            if (!toContinueAdjustIds.isEmpty()) {
                // Entries already continued into the current period are dropped by matching their
                // extend value against source ids. For example, sources {1,2,3} with an existing
                // continued extend of 2 leave {1,3}.
                QFBuilder currQF = new QFBuilder();
                currQF.add("model", "=", ctx.getModelId());
                currQF.add("scenario", "=", ctx.getScenarioId());
                currQF.add("year", "=", ctx.getFyId());
                currQF.add("period", "=", ctx.getPeriodId());
                currQF.add("sourcetype", "=", Integer.toString(ElimRptAdjSourceTypeEnum.CONTINUE.getValue()));
                try (DataSet ds = AdjustQueryServiceHelper.queryAdjustElimDataSet(Collections.singleton("extend"), currQF, null, -1)) {
                    ds.forEachRemaining(row -> toContinueAdjustIds.remove(row.getLong("extend")));
                }
            }
            // Nothing left to continue is only a warning; dispatch still runs with an empty list.
            if (toContinueAdjustIds.isEmpty()) {
                log.addWarningMsg(String.format(ResManager.loadKDString("%s操作 : 不存在可延续的分录。", "AdjustOperTaskSchedulePlan_2", "fi-bcm-business"), adjustOperType.getName()));
            }
            // This count is what the success count is measured against when the final status is
            // set.
            log.setCount(toContinueAdjustIds.size());
            // The source coordinates are placed here so that ContinueOperationTask can read them
            // back as boxed Longs.
            userDefineParam.put("srcScene", srcScene);
            userDefineParam.put("srcYear", srcYear);
            userDefineParam.put("srcPeriod", srcPeriod);
            log = dispatchOperTaskSync(ctx, adjustOperType, new ArrayList<>(toContinueAdjustIds), userDefineParam, log);
        }catch (Throwable t) {
            log.addErrorMsg(AdjustmentServiceHelper.toString_Adj(t));
        } finally { // 任务结束
            log.endLog();
            // Locks are released only after the whole dispatch has returned, including any
            // parallel groups.
            locker.batchRelease();
        }
        return log;
    }

    /**
     * Creates the persistent operation record for the context's model, scenario, year and period
     * with the expected size, and returns the log already started.
     */
    private static AdjRecordLog buildAdjRecordLog(AdjustOperationContext ctx, AdjustOperTypeEnum adjustOperType, int size) {
        AdjRecordLog log = new AdjRecordLog();
        log.loadRecord(AdjustOperationThreadHelper.createAdjustOperRecord(adjustOperType, ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), size));
        return log.startLog();
    }

}
