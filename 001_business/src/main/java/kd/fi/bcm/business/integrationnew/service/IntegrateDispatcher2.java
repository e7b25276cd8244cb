/*
 * Dispatches integration tasks for org–scheme pairs of one model, scene, year and period. Each
 * entry point first drops pairs that fail the permission, period, merge-flow or version checks,
 * writing FAIL execution records and collect logs for them. Under a distributed lock it then
 * creates or resets the bcm_isschemeexecuterec records of the remaining pairs. For those pairs it
 * clears target data for replace-import schemes, writes bcm_integration_notice rows, and hands one
 * runner per service class to a thread pool, waiting on a CountDownLatch when the call is
 * synchronous. submitTaskDistribute publishes the non-EASREPProduct pairs to a message queue, and
 * submitTaskConsume later runs them against the records already registered.
 */
package kd.fi.bcm.business.integrationnew.service;

import com.google.common.collect.Sets;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.thread.ManagedThreadFeature;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.IRunner;
import kd.fi.bcm.business.allinone.service.thread.JVMShutdownHook;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.integration.IntegrationServiceHelper;
import kd.fi.bcm.business.integration.mapping.MappingContext;
import kd.fi.bcm.business.integration.mapping.MappingService;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.ctx.IntegrateContext;
import kd.fi.bcm.business.integrationnew.util.ISImportModeUtil;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.CustOperationContexts;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.integration.CheckStatusEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.integration.ExecuteOperationEnum;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.enums.integration.NoticeStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.mq.MQCommonPublisher;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * The class holds no instance state: every member is static. The counters for one submission are
 * local maps handed to each runner through its context.
 */
public class IntegrateDispatcher2 {

    /**
     * Custom-parameter key read from the entity. When present, its value is copied into a new
     * execution record's batch field and into every context.
     */
    private final static String BATCHNAME = "batchname";
    /**
     * Custom-parameter key. When the entity carries it, data clearing before collection is skipped
     * and the value is copied into each context.
     */
    private final static String SELECT_TEMPLATE = "selecttemplate";

    /**
     * Custom-parameter keys that carry ids between the entity, the published message and each
     * context: the schedule log id, the notice call id and the notice row id.
     */
    private final static String SCHEDULELOGID="scheduleLogId";
    private final static String CALLID="callId";
    private final static String NOTICELOGID="noticeLogId";
    /**
     * Shared logger for failures in the locked record block and for per-pair clearing failures.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(IntegrateDispatcher2.class);

    static {
        // Runs once when the class is initialised, so the shutdown hook is registered before any
        // static method of this class submits work.
        addHook();
    }

    /**
     * Wraps one service context in a runner and passes it to ThreadPoolService. When a latch is
     * given, it is counted down in the finally block, so a synchronous caller's count drops by one
     * per runner whether the service finishes or throws.
     */
    private static void execute(IIntegrateContext ctx, CountDownLatch downLatch) {
        String src = (String) ctx.getCustomParam("issrc");
        IRunner runner = () -> {
            try {
                // Called inside the runner, so it takes effect where the service itself runs
                // rather than on the submitting thread.
                CustOperationContexts.setCustFormIdForIntegrate();
                IntegrationNewServiceHelper.execute(ctx);
            } finally {
                if(downLatch != null)
                    downLatch.countDown();
            }
        };
        // Contexts whose issrc parameter is exactly "NGACC" go to the GL integrate pool. Every
        // other value, null included, goes to the general integrate pool.
        if ("NGACC".equals(src))
            ThreadPoolService.runInGlIntegrateThread(runner);
        else
            ThreadPoolService.runInIntegrateThread(runner);

    }

    /**
     * Registers a shutdown action that loads every execution record still in RUNNING status, marks
     * it FAIL, sets its end time and writes one failure collect log per record. Work cut off by
     * shutdown therefore does not stay shown as running.
     */
    private static void addHook() {
        JVMShutdownHook.addHook(() -> {
                new ManagedThreadFeature().start();
                QFilter statusFilter = new QFilter("collectstatus", "=", Integer.toString(CollectStatusEnum.RUNNING.getValue()));
                DynamicObject[] exeObjs = BusinessDataServiceHelper.load(
                        "bcm_isschemeexecuterec", "id, org, scheme, model, fy, period, collectstatus, modifydate, modifier, endtime", new QFilter[] { statusFilter });
                for (DynamicObject dynObj : exeObjs) {
                    dynObj.set("collectstatus", Integer.valueOf(CollectStatusEnum.FAIL.getValue()));
                    // A null modifydate is replaced with the current time, so the end time copied
                    // on the next line is never null. An existing modifydate is kept and becomes
                    // the end time.
                    dynObj.set("modifydate", (dynObj.getDate("modifydate") == null) ? new Date() : dynObj.getDate("modifydate"));
                    dynObj.set("endtime", dynObj.getDate("modifydate"));
                }
                OperateOption op = OperateOption.create();
                op.setVariableValue("updateModifyDate", "false");
                SaveServiceHelper.save(exeObjs, op);
                // Uses the array overload of writeExecuteLogs, which reads model, year, period and
                // currency from each record instead of from an entity.
                writeExecuteLogs(exeObjs, ResManager
                        .loadKDString("集成服务关闭或停止，任务执行失败。", "IntegrateDispatcher2_5", "fi-bcm-business", new Object[0]));

        });
    }

    /*
     * 为传入的集成方案执行记录写入失败的采集日志
     */
    private static void writeExecuteLogs(DynamicObject[] recDyns, String errorMsg) {
        // Builds one FAIL collect log per record and saves them all in a single batch at the end.
        List<DynamicObject> logs = new ArrayList<>(10);
        for (DynamicObject recDyn : recDyns) {

            DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");

            dyObj.set("id", Long.valueOf(GlobalIdUtil.genGlobalLongId()));
            dyObj.set("model", Long.valueOf(recDyn.getDynamicObject("model").getLong("id")));
            dyObj.set("fy", Long.valueOf(recDyn.getDynamicObject("fy").getLong("id")));
            dyObj.set("period", Long.valueOf(recDyn.getDynamicObject("period").getLong("id")));
            dyObj.set("currency", Long.valueOf(recDyn.getDynamicObject("currency").getLong("id")));
            // Takes org_id when it reads as non-zero, and falls back to reading org as a long only
            // when org_id gives 0. The scheme on the next line is resolved the same way.
            dyObj.set("org", Long.valueOf((recDyn.getLong("org_id") == 0L) ? recDyn.getLong("org") : recDyn.getLong("org_id")));
            dyObj.set("scheme", Long.valueOf((recDyn.getLong("scheme_id") == 0L) ? recDyn.getLong("scheme") : recDyn.getLong("scheme_id")));
            // Unused text fields are filled with a single space rather than left empty.
            dyObj.set("dimmembers", " ");
            dyObj.set("datafrom", " ");
            dyObj.set("error", errorMsg);
            dyObj.set("result", " ");
            // The collector is the user of the current RequestContext at the moment the log is
            // written.
            dyObj.set("collector", RequestContext.get().getUserId());
            dyObj.set("collectorstate", Integer.valueOf(CollectStatusEnum.FAIL.getValue()));
            dyObj.set("collecttime", TimeServiceHelper.now());
            dyObj.set("executerec", Long.valueOf(recDyn.getLong("id")));
            // The step is fixed to "A" here. The entity overload picks "A" or "B" from the
            // isEntryIntegrate parameter.
            dyObj.set("step", "A");

            logs.add(dyObj);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /**
     * Shortcut for the non-entry case: isEntryIntergate is passed as false.
     */
    public static boolean submitTask2(IntegrateEntity intEntity, boolean isSync,
                                      Consumer<IIntegrateContext> consumer) {
        return submitTask2(intEntity, isSync, false, consumer);
    }


    /**
     * 提交集成任务
     * isSync 是否同步，同步则回调，否则后台异步
     */
    public static boolean submitTask2(IntegrateEntity intEntity, boolean isSync, boolean isEntryIntergate,
                                      Consumer<IIntegrateContext> consumer) {
        /**
         * 1.仅有组织写入权限的用户方能执行接口集成；
         * 2.集成的任务中，组织&总账核算维度被“查看报表版本化”且状态为已提交或已归档的，将阻断任务执行；
         * 3.若启动“期间管理”配置项，而组织数据期间未打开的，需拦截执行动作
         */
        handleOrgWritePermission(intEntity);
        // Each handle* check replaces the entity's pair list with the pairs that pass and writes
        // FAIL records for the rest. The order therefore matters: write permission runs first, and
        // each later check filters only the pairs that survived the earlier ones.
        handlePeriodManager(intEntity);
        handleMergeECFlowstatusOfOrgs(intEntity);
        handleEntVersion(intEntity);
        // When every pair was rejected, the method returns true without taking the lock, creating
        // records or building a latch. The rejected pairs already have FAIL records.
        if (intEntity.getOrgSchemePairs().size() == 0) {
            return true;
        }

        Pair<Long, String> model = intEntity.getModel();
        Pair<Long, String> scene = intEntity.getScene();
        Pair<Long, String> year = intEntity.getYear();
        Pair<Long, String> period = intEntity.getPeriod();
        Pair<Long, String> currency = intEntity.getCurrency();
        Set<Long> orgSet = intEntity.getOrgs();
        Set<Long> schemeSet = intEntity.getSchemes();
        Boolean isFromSchedule = intEntity.getIsFromSchedule();
        Map<Long, String> orgNumMap = new HashMap(16);

        // The org id to number map is filled only for scheduled runs, and it is put into a context
        // only when it is non-empty.
        if(isFromSchedule) intEntity.getOrgSchemePairs().forEach(p -> orgNumMap.put(p.p1.p1, p.p1.p2));

        // Each org's own currency pair, looked up by org id. It is the currency used for orgs that
        // are not in the model's rate list.
        Map<Long, Pair<Long, String>> currencys = DimensionServiceHelper.getCurrencyDynaByOrgIds(model.p1,
                orgSet.toArray(new Long[0]));
        DynamicObject[] schemeArray = BusinessDataServiceHelper.load(schemeSet.toArray(),
                MetadataServiceHelper.getDataEntityType("bcm_isscheme"));
        // Schemes are keyed by id so each pair's scheme can be found through pair.p2.p1.
        Map<Long, DynamicObject> schemes = Stream.of(schemeArray).collect(Collectors.toMap((k) -> k.getLong("id"), (v) -> v));
        //key:schemeId, value:集成服务类列表
        Map<Long, List<Class<? extends AbstractIntegrateService>>> schemeServicesMapping = new HashMap();

        // The service classes of each scheme are resolved once, so the latch size and the
        // submission loop both use the same lists.
        schemes.values().forEach(scheme -> {
            List<Class<? extends AbstractIntegrateService>> integrateService = getIntegrateService(scheme);
            schemeServicesMapping.put(scheme.getLong("id"), integrateService);
        });

        // Stays null for asynchronous calls, and execute then skips the count-down.
        CountDownLatch downLatch = null;

        if (isSync) {
            int sizeCount;
            // The latch must count exactly one tick per service task submitted below, because each
            // runner counts down once in its finally block. The count is the service count of each
            // pair's scheme summed over all pairs; pairs removed later count their ticks down when
            // they are removed.
            sizeCount = intEntity.getOrgSchemePairs().stream().mapToInt(p -> schemeServicesMapping.get(p.p2.p1).size()).sum();


            // For example, two pairs whose schemes resolve to 3 and 2 service classes give a latch
            // of 5.
            downLatch = new CountDownLatch(sizeCount);
        }

        // key:orgnumber + schemenumber
        Map<String, DynamicObject> logSchemeMapping = new HashMap<>();
        // The lock name joins the model, scene, year and period numbers. Submissions for the same
        // four values exclude each other while records are written, whatever orgs they cover.
        // submitTaskDistribute and submitTask build the same name.
        DLock lock = DLock.create("IntegrateDispatcher2." + model.p2 + scene.p2 +
                year.p2 + period.p2);
        try {
            // 1000毫秒未获取到锁方案执行时，认为当前数据有其它用户正在集成，直接异常中断操作、友好提示。
            if (!lock.tryLock(1000L)) {
                throw new KDBizException(ResManager
                        .loadKDString("当前数据有其它用户正在集成，请稍后重试。", "IntegrationNewServiceHelper_16", "fi-bcm-business", new Object[0]));
            }

            // 组装并填充集成方案执行记录数据，已存在的直接更新，不存在则创建
            DynamicObject[] existLogs = getExecuteLogs(intEntity, currency.p1, model, year, period, orgSet, schemeSet, true);

            // Existing records come back from getExecuteLogs already reset to READY/LINEUP and
            // saved. They are indexed by org number followed by scheme number, the same key that
            // is built for each pair below.
            Stream.of(existLogs).forEach(v -> logSchemeMapping.put(v.getString("org.number") + v.getString("scheme.number"), v));

            List<DynamicObject> saveObj = new ArrayList<>();

            // Only pairs with no existing record get a new one. It is created in LINEUP status
            // with a fresh global id, so every pair has a record id before notice rows are
            // written.
            for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
                Pair<Long, String> schemePair = pair.p2;
                Pair<Long, String> org = pair.p1;
                String schemeKey = org.p2 + schemePair.p2;
                DynamicObject logDyn = logSchemeMapping.get(schemeKey);
                if (logDyn == null) {
                    DynamicObject dynaObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemeexecuterec");
                    dynaObj.set("id", Long.valueOf(GlobalIdUtil.genGlobalLongId()));
                    dynaObj.set("model", model.p1);
                    dynaObj.set("scheme", schemePair.p1);
                    dynaObj.set("org", org.p1);
                    dynaObj.set("scenario", scene.p1);
                    dynaObj.set("checkstatus", Integer.valueOf(CheckStatusEnum.READY.getValue()));

                    // This step value tells entry integration runs apart from action collect runs
                    // on the record.
                    dynaObj.set("step", isEntryIntergate ? ExecuteOperationEnum.ENTRY_INTEGRATION.getValue() : ExecuteOperationEnum.ACTION_COLLECT.getValue());
                    if (intEntity.getCustomParam(BATCHNAME) != null) {
                        dynaObj.set("batch", intEntity.getCustomParam(BATCHNAME));
                    }
                    dynaObj.set("collectstatus", Integer.valueOf(CollectStatusEnum.LINEUP.getValue()));
                    dynaObj.set("modifier", RequestContext.get().getUserId());
                    dynaObj.set("optime", new Date());
                    dynaObj.set("endtime", null);
                    dynaObj.set("fy", year.p1);
                    dynaObj.set("period", period.p1);
                    dynaObj.set("currency", currency.p1);
                    dynaObj.set("paramjson", " ");
                    saveObj.add(dynaObj);
                    logSchemeMapping.put(schemeKey, dynaObj);
                }

            }
            // New records are saved in one batch; existing ones were already saved inside
            // getExecuteLogs.
            if (saveObj.size() > 0)
                SaveServiceHelper.save(saveObj.toArray(new DynamicObject[0]));
        } catch (Throwable e) {
            // Every failure in the locked block, including the lock timeout thrown just above, is
            // logged and rethrown with the same busy message. The finally block releases the lock
            // in each case.
            log.error("update executeLog fail:", e);
            throw new KDBizException(ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。", "IntegrationNewServiceHelper_16", "fi-bcm-business", new Object[0]));
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }

        /*
         *在currency不确定时创建key，数字为service处理情况
         * schemeServices：服务数量
         * schemeServicesFail:未执行成功服务数量
         * schemeServicesFailMsg:未执行成功服务提示
         */
        Map<String, Integer> schemeServices = new ConcurrentHashMap<>(3);
        // Per-key failure counts, seeded with 0 further down before any runner is submitted. A
        // ConcurrentHashMap is used because the same instance goes to every runner of this call.
        Map<String, Integer> schemeServicesFail = new ConcurrentHashMap<>(3);
        // Per-key failure messages, seeded with an empty string further down.
        Map<String, String> schemeServicesFailMsg = new ConcurrentHashMap<>(3);
        // Passed to every context, with no keys preset here.
        Map<String, Integer> insertCount = new ConcurrentHashMap<>(3);

        // Orgs in the model's rate list take their currency from the entity's currency4Rate list,
        // read in order. All other orgs use their own currency from currencys.
        List<Long> rateOrgIdList = IntegrationUtil.getRateOrgIdList(model.p1);
        List<Pair<Long, String>> currency4Rate = intEntity.getCurrency4Rate();
        // cnt is the read position in currency4Rate. For XExtendProduct pairs it advances on every
        // pair; for other pairs it advances only when the org is in the rate list. Example: the
        // pairs (rate org, XExtendProduct), (plain org, other), (rate org, other) read indexes 0
        // and 1.
        int cnt = 0;
        Map<String, Pair<Long, String>> clearCurrencys = new HashMap<>();

        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNeed = new ArrayList<>(10);
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>(10);
        // Default message for pairs whose clearing fails. A KDBizException message replaces it,
        // and the last replacement is the one used for all failed pairs.
        String errorInfo = ResManager.loadKDString("执行采集前清数失败。", "IntegrateDispatcher2_7", "fi-bcm-business",
                new Object[0]);

        for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
            Pair<Long, String> schemePair = pair.p2;
            DynamicObject scheme = schemes.get(pair.p2.p1);
            // XExtendProduct schemes never clear data. They only record their currency and are
            // always kept.
            if (IntegrateProductEnum.XExtendProduct.getNumber().equals(scheme.getString("issrc.number"))) {
                orgSchemePairsNeed.add(pair);
                clearCurrencys.put(pair.p1.p2 + schemePair.p2, rateOrgIdList.contains(pair.p1.p1) ? currency4Rate.get(cnt)
                        : currencys.get(pair.p1.p1));
                cnt++;
                continue;
            }
            Pair<Long, String> org = pair.p1;
            Pair<Long, String> cur = rateOrgIdList.contains(org.p1) ? currency4Rate.get(cnt++)
                    : currencys.get(org.p1);
            clearCurrencys.put(org.p2 + schemePair.p2, cur);
            try {
                // When a template was selected, clearing is skipped and the pair is kept.
                if (intEntity.getCustomParam(SELECT_TEMPLATE) == null) {
                    clearDataByImportMode(model, schemePair, cur, year, period, org);
                }
            } catch (Exception e) {
                // Only business exceptions supply their own text. Any other exception keeps the
                // current message but still marks the pair as failed.
                if (e instanceof KDBizException) {
                    errorInfo = e.getMessage();
                }
                orgSchemePairsNotNeed.add(pair);
                log.error(String.format("org:[%1$s],scheme:[%2$s] clearDataByImportMode fail.", pair.p1.p2, pair.p2.p2), e);
            }

            // Failed pairs are added here as well and are removed in one step after the loop.
            orgSchemePairsNeed.add(pair);
        }

        if (orgSchemePairsNotNeed.size() > 0) {
            orgSchemePairsNeed.removeAll(orgSchemePairsNotNeed);
            // Removed pairs never reach execute, so their services' ticks are counted down here.
            // Without this, a synchronous caller would wait for them until the 60-second timeout.
            if (downLatch != null) {
                for (Pair<Pair<Long, String>, Pair<Long, String>> pair : orgSchemePairsNotNeed) {
                    for (int i = 0; i < schemeServicesMapping.get(pair.p2.p1).size(); i++) {
                        downLatch.countDown();
                    }
                }
            }
            // Failed pairs get FAIL records and collect logs with the chosen message before the
            // entity is narrowed to the kept pairs.
            writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed, errorInfo);
            intEntity.setOrgSchemePairs(orgSchemePairsNeed);
        }

        // The second pass reuses the currency chosen for each pair in the first pass, so services
        // run with the currency the pair was cleared with.
        // Pairs are grouped by org id, and the entity's pair list is narrowed to one org group per
        // iteration, so each org gets its own notice call id.
        Map<Long, List<Pair<Pair<Long, String>, Pair<Long, String>>>> pairMap = intEntity.getOrgSchemePairs().stream().collect(Collectors.groupingBy(l -> l.p1.p1));
        for (Map.Entry<Long, List<Pair<Pair<Long, String>, Pair<Long, String>>>> map : pairMap.entrySet()) {
            // The entity's pair list is overwritten for each group, so after the loop it holds
            // only the last group. That group is non-empty whenever any pair is left, which is
            // what the size check before waiting relies on.
            intEntity.setOrgSchemePairs(map.getValue());
            //记录集成结果通知状态
            createNoticeStatusLog(logSchemeMapping, false, intEntity);
            // createNoticeStatusLog stores a new call id in the entity only when it saved notice
            // rows. The lookup that follows maps execution record ids to notice row ids, so a
            // record without a row for this call gets no notice parameters.
            Long callId = (Long) intEntity.getCustomParam(CALLID);
            Map<Long, Long> noticeStatusLogMap = queryNoticeStatusLog(callId);
            for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
                DynamicObject scheme = schemes.get(pair.p2.p1);
                Pair<Long, String> schemePair = pair.p2;
                Pair<Long, String> org = pair.p1;
                // The system version and id come from the scheme's isscheme reference, and both
                // are null when that reference is unset.
                DynamicObject isSchemeSys = scheme.getDynamicObject("isscheme");
                Pair<Long, String> cur = clearCurrencys.get(org.p2 + schemePair.p2);

                List<Class<? extends AbstractIntegrateService>> services = schemeServicesMapping.get(scheme.getLong("id"));

                String schemeKey = org.p2 + schemePair.p2;
                DynamicObject logDyn = logSchemeMapping.get(schemeKey);

                // 获取该方案下执行服务的总数
                String serviceSchemeKey = schemeKey + cur.p2;
                // Seeded only when absent, so pairs that share a key never reset it. Example: org
                // "O1", scheme "S1" and currency "CNY" give "O1S1CNY", then "O1S1CNYfail" and
                // "O1S1CNYfailMsg".
                Integer serviceNumb = schemeServices.get(serviceSchemeKey);
                if (serviceNumb == null) {
                    schemeServices.put(serviceSchemeKey, services.size());
                }
                // 获取该方案下执行失败的总数
                String serviceSchemeKeyFail = serviceSchemeKey + "fail";
                Integer serviceNumbFail = schemeServicesFail.get(serviceSchemeKeyFail);
                if (serviceNumbFail == null) {
                    schemeServicesFail.put(serviceSchemeKeyFail, 0);
                }

                String serviceSchemeKeyFailMsg = serviceSchemeKeyFail + "Msg";
                String serviceNumbFailMsg = schemeServicesFailMsg.get(serviceSchemeKeyFailMsg);
                if (serviceNumbFailMsg == null) {
                    schemeServicesFailMsg.put(serviceSchemeKeyFailMsg, "");
                }

                // One context and one runner are created for each service class of the scheme, in
                // the order the list returns them.
                for (Class<? extends AbstractIntegrateService> as : services) {
                    try {

                        IntegrateContext context = new IntegrateContext(model, schemePair, cur, scene, year, period, org, as);
                        // BalType is set to the same value, 5, for every context.
                        context.putCustomParam("SYSTEM_VERSION", (isSchemeSys == null) ? null : isSchemeSys.getString("version"));
                        context.putCustomParam("SYSTEM_SSID", (isSchemeSys == null) ? null : Long.valueOf(isSchemeSys.getLong("id")));
                        context.putCustomParam("BalType", Integer.valueOf(5));
                        context.putCustomParam("issrc", scheme.getString("issrc.number"));
                        // The "currency" parameter is the entity's requested currency, while the
                        // context's own currency is the per-pair value cur chosen in the first
                        // pass.
                        context.putCustomParam("currency", currency);
                        // The whole org-to-currency map goes to every context, not only this org's
                        // entry.
                        context.putCustomParam("org2currency", currencys);
                        context.putCustomParam("scene", scene);
                        // All services of the pair share the same execution record object.
                        context.putCustomParam("log", logDyn);
                        context.putCustomParam("ssid", (isSchemeSys == null) ? null : Long.valueOf(isSchemeSys.getLong("id")));
                        // The same three map instances go to every context of this call, so the
                        // counts and messages under one key are visible to all of its services.
                        context.putCustomParam("servicenum", schemeServices);
                        context.putCustomParam("servicefailnum", schemeServicesFail);
                        context.putCustomParam("servicefailMsg", schemeServicesFailMsg);
                        context.putCustomParam("servicetotalnum", services.size());
                        context.putCustomParam("insertCount", insertCount);
                        // The middle library number is null when the scheme has no middlelib
                        // reference.
                        context.putCustomParam("middlelib", (scheme.get("middlelib") == null) ? null : ((DynamicObject) scheme.get("middlelib")).getString("number"));

                        //通知任务ID存入上下文
                        if (noticeStatusLogMap.get(logDyn.getLong("id")) != null) {
                            context.putCustomParam(NOTICELOGID, noticeStatusLogMap.get(logDyn.getLong("id")));
                            context.putCustomParam(CALLID, callId);
                        }
                        // The caller's consumer goes into every context of the call.
                        context.putCustomParam("consumer", consumer);
                        context.putCustomParam("isFromSchedule", isFromSchedule);
                        if(orgNumMap.size() > 0) context.putCustomParam("orgNumMap", orgNumMap);
                        context.putCustomParam("isEntryIntergate", isEntryIntergate);
                        if (intEntity.getCustomParam(BATCHNAME) != null) {
                            context.putCustomParam(BATCHNAME, intEntity.getCustomParam(BATCHNAME));
                        }
                        if (intEntity.getCustomParam(SELECT_TEMPLATE) != null) {
                            context.putCustomParam(SELECT_TEMPLATE, intEntity.getCustomParam(SELECT_TEMPLATE));
                        }
                        // A synchronous caller waits on the latch only after every group has been
                        // handed to execute.
                        execute(context, downLatch);

                    } catch (Exception e) {
                        // An error while building or handing over a context stops the whole loop
                        // and is rethrown as a business exception with a shortened cause message.
                        throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 50));
                    }
                }
            }
        }

        // Waits at most 60 seconds. The result is false when services are still outstanding at the
        // timeout, and nothing here cancels them. When no pair is left, true is returned without
        // waiting.
        if (isSync && intEntity.getOrgSchemePairs().size() > 0) {
            try {
                return downLatch.await(60L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        } else {
            return true;
        }
    }

    /**
     * Synchronous calls go straight to submitTask2. Otherwise EASREPProduct pairs run locally
     * through submitTask2, and the remaining pairs are checked, registered and published per org
     * for submitTaskConsume to run.
     */
    public static boolean submitTaskDistribute(IntegrateEntity intEntity, boolean isSync, boolean isEntryIntergate,
                                               Consumer<IIntegrateContext> consumer) {
        if (isSync) {
            return submitTask2(intEntity, isSync, isEntryIntergate, consumer);
        }

        // p1 holds the EASREPProduct pairs and p2 the rest, each in the entity's order.
        Pair<List<Pair<Pair<Long, String>, Pair<Long, String>>>, List<Pair<Pair<Long, String>, Pair<Long, String>>>> easOtherPair
                = getEasOtherPair(intEntity);
        if (easOtherPair.p1.size() > 0) {
            intEntity.setOrgSchemePairs(easOtherPair.p1);
            // Called with isSync false, so it does not wait, and its return value is ignored. Its
            // own narrowing of the entity's pair list is replaced on the next line.
            submitTask2(intEntity, isSync, isEntryIntergate, consumer);
        }
        intEntity.setOrgSchemePairs(easOtherPair.p2);

        if (intEntity.getOrgSchemePairs().size() == 0) {
            return true;
        }
        /**
         * 1.仅有组织写入权限的用户方能执行接口集成；
         * 2.集成的任务中，组织&总账核算维度被“查看报表版本化”且状态为已提交或已归档的，将阻断任务执行；
         * 3.若启动“期间管理”配置项，而组织数据期间未打开的，需拦截执行动作
         */
        handleOrgWritePermission(intEntity);
        // The same checks as in submitTask2 run here, but only on the non-EASREPProduct pairs,
        // because the EASREPProduct pairs were checked inside the call above.
        handlePeriodManager(intEntity);
        handleMergeECFlowstatusOfOrgs(intEntity);
        handleEntVersion(intEntity);
        if (intEntity.getOrgSchemePairs().size() == 0) {
            return true;
        }

        // key:orgnumber + schemenumber
        Map<String, DynamicObject> logSchemeMapping = new HashMap<>();
        // Uses the same lock name as the other submit paths, so local and distributed submissions
        // for the same model, scene, year and period never write records at the same time.
        DLock lock = DLock.create("IntegrateDispatcher2." + intEntity.getModel().p2 + intEntity.getScene().p2 +

                intEntity.getYear().p2 + intEntity.getPeriod().p2);
        try {
            // 1000毫秒未获取到锁方案执行时，认为当前数据有其它用户正在集成，直接异常中断操作、友好提示。
            if (!lock.tryLock(1000L)) {
                throw new KDBizException(ResManager
                        .loadKDString("当前数据有其它用户正在集成，请稍后重试。", "IntegrationNewServiceHelper_16", "fi-bcm-business", new Object[0]));
            }

            // 组装并填充集成方案执行记录数据，已存在的直接更新，不存在则创建
            DynamicObject[] existLogs = getExecuteLogs(intEntity, intEntity.getCurrency().p1, intEntity.getModel(), intEntity.getYear(), intEntity.getPeriod(), intEntity.getOrgs(), intEntity.getSchemes(), true);

            // Records already reset to LINEUP by getExecuteLogs are indexed, so only pairs without
            // one get a new record below.
            Stream.of(existLogs).forEach(v -> logSchemeMapping.put(v.getString("org.number")
                    + v.getString("scheme.number"), v));

            List<DynamicObject> saveObj = new ArrayList<>();

            for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
                Pair<Long, String> schemePair = pair.p2;
                Pair<Long, String> org = pair.p1;
                String schemeKey = org.p2 + schemePair.p2;
                DynamicObject logDyn = logSchemeMapping.get(schemeKey);
                if (logDyn == null) {
                    DynamicObject dynaObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemeexecuterec");
                    dynaObj.set("id", Long.valueOf(GlobalIdUtil.genGlobalLongId()));
                    dynaObj.set("model", intEntity.getModel().p1);
                    dynaObj.set("scheme", schemePair.p1);
                    dynaObj.set("org", org.p1);
                    dynaObj.set("scenario", intEntity.getScene().p1);
                    dynaObj.set("checkstatus", Integer.valueOf(CheckStatusEnum.READY.getValue()));

                    dynaObj.set("step", isEntryIntergate ? ExecuteOperationEnum.ENTRY_INTEGRATION.getValue() : ExecuteOperationEnum.ACTION_COLLECT.getValue());
                    if (intEntity.getCustomParam(BATCHNAME) != null) {
                        dynaObj.set("batch", intEntity.getCustomParam(BATCHNAME));
                    }
                    dynaObj.set("collectstatus", Integer.valueOf(CollectStatusEnum.LINEUP.getValue()));
                    dynaObj.set("modifier", RequestContext.get().getUserId());
                    dynaObj.set("optime", new Date());
                    dynaObj.set("endtime", null);
                    dynaObj.set("fy", intEntity.getYear().p1);
                    dynaObj.set("period", intEntity.getPeriod().p1);
                    dynaObj.set("currency", intEntity.getCurrency().p1);
                    dynaObj.set("paramjson", " ");
                    saveObj.add(dynaObj);
                    logSchemeMapping.put(schemeKey, dynaObj);
                }
            }

            if (saveObj.size() > 0)
                SaveServiceHelper.save(saveObj.toArray(new DynamicObject[0]));

        } catch (Throwable e) {
            log.error("update executeLog fail:", e);
            throw new KDBizException(ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。", "IntegrationNewServiceHelper_16", "fi-bcm-business", new Object[0]));

        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }

        // A schedule log id of null or 0 means the run was not started by a plan.
        Long scheduleLogId = (Long) intEntity.getCustomParam(SCHEDULELOGID);
        boolean isFromPlan = checkIsFromPlan(scheduleLogId);

        // For planned runs, one LINEUP schedule status row is written per execution record in the
        // mapping before anything is published, so the consuming side can find them by schedule
        // log id.
        if (isFromPlan) {
            createScheduleStatusLog(scheduleLogId, logSchemeMapping);//登记进度
        }

        // Grouping by org id gives one publish, and one notice call id, per org.
        Map<Long, List<Pair<Pair<Long, String>, Pair<Long, String>>>> pairMap = intEntity.getOrgSchemePairs().stream().collect(Collectors.groupingBy(l -> l.p1.p1));

        pairMap.values().forEach(pairlist -> {
            // The entity is narrowed before it is serialised, so each message carries only its
            // org's pairs. Notification rows are requested only when the run is not from a plan.
            intEntity.setOrgSchemePairs(pairlist);
            //记录集成结果通知状态
            createNoticeStatusLog(logSchemeMapping, !isFromPlan, intEntity);
            // The entity is serialised after createNoticeStatusLog, so the message includes any
            // CALLID it set. The isUseSpecialService flag is read from global config for each
            // publish.
            MQCommonPublisher.publishDataIntegration(ObjectSerialUtil.toByteSerialized(intEntity), isEntryIntergate, ConfigServiceHelper.getGlobalBoolParam("isUseSpecialService"));
        });

        // Always true: the outcome of distributed work is reported through execution records and
        // notice rows, not through the return value.
        return true;
    }

    /**
     * True only for a schedule log id that is non-null and non-zero.
     */
    private static boolean checkIsFromPlan(Long scheduleLogId) {
        return !(scheduleLogId == null || 0l == scheduleLogId);
    }

    /**
     * Writes one bcm_integration_notice row per entity pair that has an execution record and needs
     * notification or calculation, all under one new call id. Pairs that need neither get no row,
     * and when no row is written the call id is not put into the entity.
     */
    private static void createNoticeStatusLog(Map<String, DynamicObject> logSchemeMapping, boolean isNeedNotify, IntegrateEntity intEntity) {
        long callId = GlobalIdUtil.genGlobalLongId();//本次批量提交用同一个callId
        // Ids of the schemes flagged for calculation, taken from all schemes of the entity.
        Set<Long> needCalculateSchemes = getNeedCalculateSchemes(intEntity.getSchemes());//查询需要计算的方案
        //保存通知集成状态记录
        List<DynamicObject> logs = new ArrayList(logSchemeMapping.size());
        for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
            String schemeKey = pair.p1.p2 + pair.p2.p2;
            DynamicObject schemeLog = logSchemeMapping.get(schemeKey);
            boolean isNeedCalculate = needCalculateSchemes.contains(pair.p2.p1);
            if (schemeLog != null && (isNeedNotify || isNeedCalculate)) {
                DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_integration_notice");
                long schemeLogId = schemeLog.getLong("id");
                log.set("id", Long.valueOf(GlobalIdUtil.genGlobalLongId()));
                log.set("callid", Long.valueOf(callId));
                log.set("integrateexeclog", Long.valueOf(schemeLogId));
                log.set("userid", Long.valueOf(RequestContext.get().getCurrUserId()));
                log.set("noticestatus", isNeedNotify ? NoticeStatusEnum.NOT_NOTIFIED.getValue() : NoticeStatusEnum.NOT_NEED_NOTIFY.getValue());//有通知 无需通知
                log.set("calculatestatus", isNeedCalculate ? NoticeStatusEnum.NOT_CALCULATED.getValue() : NoticeStatusEnum.NOT_NEED_CALCULATE.getValue());//有计算
                // The notice row starts with RUNNING execution status and the current time as its
                // creation date.
                log.set("exestatus", Integer.valueOf(CollectStatusEnum.RUNNING.getValue()));
                log.set("createdate", new Date());
                logs.add(log);
            }
        }

        if (!logs.isEmpty()) {
            //本次集成结果通知标识
            intEntity.putCustomParam(CALLID, callId);
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Returns the subset of the given scheme ids whose calculate flag is true. An id not found in
     * bcm_isscheme is simply left out.
     */
    private static Set<Long> getNeedCalculateSchemes(Set<Long> schemes) {
        QFilter idQf = new QFilter("id", "in", schemes);
        QFilter calculateQf = new QFilter("calculate", "=", true);
        DynamicObjectCollection ids = QueryServiceHelper.query("bcm_isscheme", "id", new QFilter[]{idQf, calculateQf});
        Set<Long> resIds = new HashSet<>();
        ids.forEach(
                e -> resIds.add(e.getLong("id"))
        );
        return resIds;
    }

    /**
     * Rejects every pair whose org MergeControlHelper.isQuoteLocked reports as locked for the
     * entity's model, scene, year and period. The check runs once per pair, so an org with several
     * schemes is checked several times.
     */
    private static void handleEntVersion(IntegrateEntity intEntity) {
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = intEntity.getOrgSchemePairs();

        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNeed = new ArrayList<>();
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>();

        //查看报表版本化且状态为已提交或已归档
        orgSchemePairs.forEach(p -> {
            boolean isEnver = MergeControlHelper.isQuoteLocked(intEntity.getModel().p1, intEntity.getScene().p1, intEntity.getYear().p1, intEntity.getPeriod().p1, p.p1.p1);
            if (isEnver) {
                // Pairs are copied into new Pair objects rather than reused.
                orgSchemePairsNotNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
            } else {
                orgSchemePairsNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
            }
        });

        // The entity keeps only the unlocked pairs. writeNotNeedExecuteData does nothing when the
        // rejected list is empty.
        intEntity.setOrgSchemePairs(orgSchemePairsNeed);

        writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed, ResManager
                .loadKDString("当前组织未版本化，不能执行采集。", "IntegrateDispatcher2_6", "fi-bcm-business", new Object[0]));
    }

    //登记调度执行状态
    private static void createScheduleStatusLog(Long scheduleLogId, Map<String, DynamicObject> logSchemeMapping) {
        // Builds one LINEUP bcm_schedule_statuslog row per execution record, linked to the
        // schedule log id. Nothing is saved when the mapping is empty.
        List<DynamicObject> logs = new ArrayList(logSchemeMapping.size());
        logSchemeMapping.values().forEach(schemeLog -> {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_schedule_statuslog");
            long schemeLogId = schemeLog.getLong("id");
            log.set("id", Long.valueOf(GlobalIdUtil.genGlobalLongId()));
            log.set("integrateexeclog", Long.valueOf(schemeLogId));
            log.set("schedulelog", scheduleLogId);
            log.set("status", Integer.valueOf(CollectStatusEnum.LINEUP.getValue()));
            logs.add(log);
        });

        if (!logs.isEmpty()) {
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Maps execution record id to schedule status row id for one schedule log. A null or 0 id
     * gives an empty map, and when two rows point at one execution record, the last one loaded is
     * kept.
     */
    private static Map<Long, Long> queryScheduleStatusLog(Long scheduleLogId) {
        Map<Long, Long> scheduleLogMap = new HashMap(16);
        if (scheduleLogId != null && 0l != scheduleLogId) {
            QFBuilder builder = new QFBuilder("schedulelog", "=", scheduleLogId);
            DynamicObject[] logs = BusinessDataServiceHelper.load("bcm_schedule_statuslog", "id,integrateexeclog,status", builder.toArray());
            for (DynamicObject log : logs) {
                scheduleLogMap.put(log.getLong("integrateexeclog.id"), log.getLong("id"));
            }
        }
        return scheduleLogMap;
    }

    /**
     * Splits the entity's pairs by whether their scheme's source number equals
     * IntegrateProductEnum.EASREPProduct. EASREPProduct pairs are returned as p1 and the rest as
     * p2.
     */
    private static Pair<List<Pair<Pair<Long, String>, Pair<Long, String>>>, List<Pair<Pair<Long, String>, Pair<Long, String>>>>
    getEasOtherPair(IntegrateEntity intEntity) {
        Set<Long> schemes = new HashSet<>(intEntity.getSchemes());
        QFilter idQf = new QFilter("id", "in", schemes);
        QFilter srcQf = new QFilter("issrc.number", "=", IntegrateProductEnum.EASREPProduct.getNumber());
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isscheme", "id", new QFilter[]{idQf, srcQf});
        // A copy is cleared and refilled with the EASREPProduct scheme ids, so the entity keeps the
        // ids of every scheme for the records, notices and consumer of the other pairs.
        schemes.clear();
        for (DynamicObject dynamicObject : load) {
            schemes.add(dynamicObject.getLong("id"));
        }

        // Both lists keep the entity's pair order. A pair whose scheme id matches none of the
        // loaded ids goes to p2.
        List<Pair<Pair<Long, String>, Pair<Long, String>>> easList = new ArrayList<>();
        List<Pair<Pair<Long, String>, Pair<Long, String>>> otherList = new ArrayList<>();

        for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
            if (schemes.contains(pair.p2.p1)) {
                easList.add(pair);
            } else {
                otherList.add(pair);
            }
        }
        return Pair.onePair(easList, otherList);
    }

    /**
     * 消费分发的集成任务，按已登记的执行记录提交执行
     */
    public static boolean submitTaskConsume(IntegrateEntity intEntity, boolean isEntryIntergate) {
        // Runs on the consuming side against records already registered by submitTaskDistribute.
        // It runs no permission or period checks, takes no lock, builds no latch and returns
        // without waiting.
        Pair<Long, String> model = intEntity.getModel();
        Pair<Long, String> scene = intEntity.getScene();
        Pair<Long, String> year = intEntity.getYear();
        Pair<Long, String> period = intEntity.getPeriod();
        Pair<Long, String> currency = intEntity.getCurrency();
        Set<Long> orgSet = intEntity.getOrgs();
        Set<Long> schemeSet = intEntity.getSchemes();
        Boolean isFromSchedule = intEntity.getIsFromSchedule();
        Map<Long, String> orgNumMap = new HashMap(16);

        if(isFromSchedule) intEntity.getOrgSchemePairs().forEach(p -> orgNumMap.put(p.p1.p1, p.p1.p2));

        Map<Long, Pair<Long, String>> currencys = DimensionServiceHelper.getCurrencyDynaByOrgIds(model.p1,
                orgSet.toArray(new Long[0]));

        DynamicObject[] schemeArray = BusinessDataServiceHelper.load(schemeSet.toArray(),
                MetadataServiceHelper.getDataEntityType("bcm_isscheme"));
        //Map<主键值, 实体类>
        Map<Long, DynamicObject> schemes = Stream.of(schemeArray).collect(Collectors.toMap((k) -> k.getLong("id"), (v) -> v));
        Map<Long, List<Class<? extends AbstractIntegrateService>>> schemeServicesMapping = new HashMap();

        schemes.values().forEach(scheme -> {
            List<Class<? extends AbstractIntegrateService>> integrateService = getIntegrateService(scheme);
            schemeServicesMapping.put(scheme.getLong("id"), integrateService);
        });

        // With updateStatus false, the matching records are still reset in memory to READY/LINEUP
        // but are not saved here. Each context receives these reset objects as its log.
        DynamicObject[] existLogs = getExecuteLogs(intEntity, currency.p1, model, year, period, orgSet, schemeSet, false);
        Map<String, DynamicObject> logSchemeMapping = new HashMap<>();

        // key:orgnumber + schemenumber
        Stream.of(existLogs).forEach(v -> logSchemeMapping.put(v.getString("org.number")
                + v.getString("scheme.number"), v));


        Long scheduleLogId = (Long) intEntity.getCustomParam(SCHEDULELOGID);//如调度执行则有此参数值
        Map<Long, Long> scheduleStatusLogMap = queryScheduleStatusLog(scheduleLogId);//key:集成方案执行记录ID  value:集成调度状态记录ID

        //查询本次集成结果通知标识
        Long callId = (Long) intEntity.getCustomParam(CALLID);
        Map<Long, Long> noticeStatusLogMap = queryNoticeStatusLog(callId);//key:集成方案执行记录ID  value:集成结果通知状态记录ID

        Map<String, Integer> schemeServices = new ConcurrentHashMap<>(3);
        Map<String, Integer> schemeServicesFail = new ConcurrentHashMap<>(3);
        Map<String, String> schemeServicesFailMsg = new ConcurrentHashMap<>(3);
        Map<String, Integer> insertCount = new ConcurrentHashMap<>(3);

        List<Long> rateOrgIdList = IntegrationUtil.getRateOrgIdList(model.p1);

        List<Pair<Long, String>> currency4Rate = intEntity.getCurrency4Rate();
        // Same currency selection and cnt rule as in submitTask2, applied to the currency4Rate
        // list of the consumed entity.
        int cnt = 0;
        Map<String, Pair<Long, String>> clearCurrencys = new HashMap<>();

        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNeed = new ArrayList<>(10);
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>(10);
        String errorInfo = ResManager.loadKDString("执行采集前清数失败。", "IntegrateDispatcher2_7",
                "fi-bcm-business", new Object[0]);

        for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
            Pair<Long, String> schemePair = pair.p2;
            DynamicObject scheme = schemes.get(pair.p2.p1);
            if (IntegrateProductEnum.XExtendProduct.getNumber().equals(scheme.getString("issrc.number"))) {
                orgSchemePairsNeed.add(pair);
                clearCurrencys.put(pair.p1.p2 + schemePair.p2, rateOrgIdList.contains(pair.p1.p1) ? currency4Rate.get(cnt)
                        : currencys.get(pair.p1.p1));
                cnt++;
                continue;
            }
            Pair<Long, String> org = pair.p1;
            Pair<Long, String> cur = rateOrgIdList.contains(org.p1) ? currency4Rate.get(cnt++)
                    : currencys.get(org.p1);
            clearCurrencys.put(org.p2 + schemePair.p2, cur);

            try {
                if (intEntity.getCustomParam(SELECT_TEMPLATE) == null) {
                    //终态组织数据清理，根据接口采集范围（组织）和组织下方案的导入模式（覆盖导入）采集前清除该终态组织下采集范围内所有数据
                    clearDataByImportMode(model, schemePair, cur, year, period, org);
                }
            } catch (Exception e) {
                if (e instanceof KDBizException) {
                    errorInfo = e.getMessage();
                }
                orgSchemePairsNotNeed.add(pair);
                log.error(String.format("org:[%1$s],scheme:[%2$s] clearDataByImportMode fail.", pair.p1.p2, pair.p2.p2), e);
            }

            orgSchemePairsNeed.add(pair);
        }

        // Failed pairs are dropped with FAIL records; there is no latch to count down on this
        // path.
        if (orgSchemePairsNotNeed.size() > 0) {
            orgSchemePairsNeed.removeAll(orgSchemePairsNotNeed);
            writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed, errorInfo);
            intEntity.setOrgSchemePairs(orgSchemePairsNeed);
        }

        // Unlike submitTask2, all remaining pairs are handled in one pass with the call id that
        // came with the message.
        for (Pair<Pair<Long, String>, Pair<Long, String>> pair : intEntity.getOrgSchemePairs()) {
            DynamicObject scheme = schemes.get(pair.p2.p1);
            Pair<Long, String> schemePair = pair.p2;
            Pair<Long, String> org = pair.p1;
            DynamicObject isSchemeSys = scheme.getDynamicObject("isscheme");
            Pair<Long, String> cur = clearCurrencys.get(org.p2 + schemePair.p2);

            List<Class<? extends AbstractIntegrateService>> services = schemeServicesMapping.get(scheme.getLong("id"));

            String schemeKey = org.p2 + schemePair.p2;
            DynamicObject logDyn = logSchemeMapping.get(schemeKey);
            //在currency不确定时创建key
            String serviceSchemeKey = schemeKey + cur.p2;
            Integer serviceNumb = schemeServices.get(serviceSchemeKey);
            if (serviceNumb == null) {
                schemeServices.put(serviceSchemeKey, services.size());
            }
            // 获取该方案下执行失败的总数
            String serviceSchemeKeyFail = serviceSchemeKey + "fail";
            Integer serviceNumbFail = schemeServicesFail.get(serviceSchemeKeyFail);
            if (serviceNumbFail == null) {
                schemeServicesFail.put(serviceSchemeKeyFail, 0);
            }

            String serviceSchemeKeyFailMsg = serviceSchemeKeyFail + "Msg";
            String serviceNumbFailMsg = schemeServicesFailMsg.get(serviceSchemeKeyFailMsg);
            if (serviceNumbFailMsg == null) {
                schemeServicesFailMsg.put(serviceSchemeKeyFailMsg, "");
            }

            for (Class<? extends AbstractIntegrateService> as : services) {
                try {
                    IntegrateContext context = new IntegrateContext(model, schemePair, cur, scene, year, period, org, as);
                    context.putCustomParam("SYSTEM_VERSION", (isSchemeSys == null) ? null : isSchemeSys.getString("version"));
                    context.putCustomParam("SYSTEM_SSID", (isSchemeSys == null) ? null : Long.valueOf(isSchemeSys.getLong("id")));
                    context.putCustomParam("BalType", Integer.valueOf(5));
                    context.putCustomParam("issrc", scheme.getString("issrc.number"));
                    context.putCustomParam("currency", currency);
                    context.putCustomParam("org2currency", currencys);
                    context.putCustomParam("scene", scene);
                    context.putCustomParam("log", logDyn);
                    // The schedule status row id is passed only when one was found for this record
                    // under the message's schedule log id.
                    if (scheduleStatusLogMap.get(logDyn.getLong("id")) != null) {
                        context.putCustomParam("scheduleLog", scheduleStatusLogMap.get(logDyn.getLong("id")));
                    }

                    if (noticeStatusLogMap.get(logDyn.getLong("id")) != null) {
                        context.putCustomParam(NOTICELOGID, noticeStatusLogMap.get(logDyn.getLong("id")));
                        context.putCustomParam(CALLID, callId);
                    }
                    context.putCustomParam("ssid", (isSchemeSys == null) ? null : Long.valueOf(isSchemeSys.getLong("id")));
                    context.putCustomParam("servicenum", schemeServices);
                    context.putCustomParam("servicefailnum", schemeServicesFail);
                    context.putCustomParam("servicefailMsg", schemeServicesFailMsg);
                    context.putCustomParam("servicetotalnum", services.size());
                    context.putCustomParam("insertCount", insertCount);
                    context.putCustomParam("middlelib", (scheme.get("middlelib") == null) ? null : ((DynamicObject) scheme.get("middlelib")).getString("number"));
                    // No consumer reaches this side, so the parameter is set to null explicitly.
                    context.putCustomParam("consumer", null);
                    context.putCustomParam("isFromSchedule", isFromSchedule);
                    if(orgNumMap.size() > 0) context.putCustomParam("orgNumMap", orgNumMap);
                    context.putCustomParam("isEntryIntergate", isEntryIntergate);
                    if (intEntity.getCustomParam(BATCHNAME) != null) {
                        context.putCustomParam(BATCHNAME, intEntity.getCustomParam(BATCHNAME));
                    }
                    if (intEntity.getCustomParam(SELECT_TEMPLATE) != null) {
                        context.putCustomParam(SELECT_TEMPLATE, intEntity.getCustomParam(SELECT_TEMPLATE));
                    }
                    // The schedule log id itself is also passed on when present.
                    if (intEntity.getCustomParam(SCHEDULELOGID) != null) {
                        context.putCustomParam(SCHEDULELOGID, intEntity.getCustomParam(SCHEDULELOGID));
                    }

                    // No latch is passed, since nothing waits on consumed work.
                    execute(context, null);
                } catch (Exception e) {
                    throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 50));
                }
            }
        }
        return true;
    }

    /**
     * 按callId查询集成结果通知状态记录，key:集成方案执行记录ID value:通知状态记录ID
     */
    private static Map<Long, Long> queryNoticeStatusLog(Long callId) {
        Map<Long, Long> noticeLogMap = new HashMap(16);
        // A null or 0 call id gives an empty map without running a query.
        if (callId != null && 0l != callId) {
            QFBuilder builder = new QFBuilder("callid", "=", callId);
            DynamicObject[] logs = BusinessDataServiceHelper.load("bcm_integration_notice", "id,integrateexeclog", builder.toArray());
            for (DynamicObject log : logs) {
                noticeLogMap.put(log.getLong("integrateexeclog.id"), log.getLong("id"));
            }
        }
        return noticeLogMap;
    }

    /**
     * 终态组织数据清理
     */
    private static void clearDataByImportMode(Pair<Long, String> model, Pair<Long, String> schemePair, Pair<Long, String> cur,
                                              Pair<Long, String> year, Pair<Long, String> period, Pair<Long, String> org) {
        //根据接口采集范围和方案维度取出需要清除数据的成员，key：维度编码,value:集合 维度成员编码
        Map<String, Set<String>> dimMembers = getDimMembers(model, schemePair, cur, year, period, org);//根据接口采集范围确认默认值
        // getDimMembers returns null unless the scheme uses replace import and has a target
        // default entry for the import-mode dimension, and then nothing is cleared. Otherwise the
        // member sets are widened by the scheme's clear-data configs and cleared under the model
        // number, unless any dimension ends up with an empty set.
        if (!Objects.isNull(dimMembers)) {
            //根据范围获取维度下下级成员
            setMoreDimMembers(model, schemePair, dimMembers);
            //是否存在某一维度值为空，有为空维度值不做任何操作
            boolean isHaveEmptyDim = checkHaveEmptyDim(dimMembers);
            //根据方案维度的成员范围清除终态组织数据
            if (!isHaveEmptyDim) {
                IntegrationUtil.clearOlapData(model.p2, dimMembers);
            }
        }
    }

    /**
     * map的value是否存在空或长度为0
     */
    private static boolean checkHaveEmptyDim(Map<String, Set<String>> dimMembers) {
        // Example: {Entity: [O1], Currency: []} returns true at the second entry. A map with no
        // entries returns false.
        for (Map.Entry<String, Set<String>> map : dimMembers.entrySet()) {

            if (map.getValue() == null || map.getValue().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 按清数范围配置取下级成员，并入dimMembers
     */
    private static void setMoreDimMembers(Pair<Long, String> model, Pair<Long, String> schemePair, Map<String, Set<String>> dimMembers) {
        // For each clear-data config of the scheme, expands the configured member by its scope and
        // adds the resulting member numbers to the set for that dimension type. The set is created
        // when the dimension type is not yet present.
        QFilter qf = new QFilter("isscheme", "=", schemePair.p1);
        DynamicObject[] configs = BusinessDataServiceHelper.load("bcm_iscleardataconfig", "dimmemberid,dimtype,membernumber,scope", new QFilter[]{qf});
        if (configs == null || configs.length == 0) {
            return;
        }

        Map<String, DynamicObject> dimTypeMap = new HashMap<>();
        DynamicObject dimObj = null;
        Set<String> tempSet = null;

        for (DynamicObject dynamicObject : configs) {
            String dimtype = dynamicObject.getString("dimtype");
            long membId = dynamicObject.getLong("dimmemberid");
            int scope = dynamicObject.getInt("scope");
            String membernumber = dynamicObject.getString("membernumber");
            //缓存，减少数据库操作
            dimObj = dimTypeMap.get(dimtype);
            if (dimObj == null) {
                dimObj = IntegrationUtil.getDimPair(model.p1, dimtype);
                dimTypeMap.put(dimtype, dimObj);
            }
            List<Long> membIds = new ArrayList<>();
            membIds.add(Long.valueOf(membId));
            // A dimension type that resolves to nothing stops clearing for this pair with a
            // business exception. The caller records its message as the clearing failure.
            if (dimObj == null) {
                throw new KDBizException("dimObj is null,dimtype is "+dimtype);
            }
            Pair<Integer, Map<Object, DynamicObject>> member = getMember(dimObj, membIds);
            Set<String> queryMemberIdsByRange = new HashSet<>();
            // getMember reports where the id was found. A result of 1 means the dimension's own
            // member form, expanded with MEMBERPERM detail; a result of 2 means defined property
            // values, expanded by defined range.
            if (member.p1 == 1) {
                queryMemberIdsByRange = QueryMemberDetailsHelper
                        .queryMemberNumbersByRange(dimObj.getString("memberform"), membId, membernumber, scope, model.p1.toString(), DetailTypeEnum.MEMBERPERM);
            } else if (member.p1 == 2) {
                queryMemberIdsByRange = QueryMemberDetailsHelper
                        .getMemberIdsByDefinedRange4Number(dimObj.getString("memberform"), membId, membernumber, scope, model.p1.toString(), null);
            }
            // Expanded numbers are added to any existing set, so the defaults put in by
            // getDimMembers stay. A dimension type not yet present gets only the expanded members.
            tempSet = dimMembers.computeIfAbsent(dimtype, k -> new HashSet<>());
            tempSet.addAll(queryMemberIdsByRange);
        }
    }

    /**
     * 方案为覆盖导入模式时，依据组织、币别、年、期间及目标缺省维度默认值推断采集前需清除的维度成员；
     * 非覆盖导入或无目标缺省维度默认值时返回null
     */
    private static Map<String, Set<String>> getDimMembers(Pair<Long, String> model, Pair<Long, String> schemePair, Pair<Long, String> cur,
                                                          Pair<Long, String> year, Pair<Long, String> period, Pair<Long, String> org) {
        // Example: a leaf org O1 with currency CNY, multi-currency off, and target default values
        // {M1} for dimension D gives entity {O1}, currency {CNY}, the year and period numbers,
        // process {EIRpt} and D {M1}.
        Long schemaId = schemePair.p1;
        QFilter qf = new QFilter("scheme", "=", schemaId);
        qf.and("importmode", "=", ISImpModeEnum.REPLACEIMPORT.getCode());
        // Only a replace-import row for this scheme counts; when none exists, nothing is cleared.
        DynamicObject importModeObj = QueryServiceHelper.queryOne("bcm_isimportmode", "importmode, dimension.number", qf.toArray());
        if (Objects.isNull(importModeObj)) {
            return null;
        }
        //导入模式对应的维度
        String dimensionNum = importModeObj.getString("dimension.number");

        QFilter qFilter = new QFilter("scheme", "=", schemaId);
        qFilter.and("mappedtype", "=", "2");//指定值为2
        DynamicObject[] tarLackDimMaps = BusinessDataServiceHelper.load("bcm_isdimmap", "isdimmaptargentry,isdimmaptargentry.tagdimension,isdimmaptargentry.tagdimtype,isdimmaptargdefval,isdimmaptargdefval.targetmemnum", qFilter.toArray());
        // Looks for the target default entry of the import-mode dimension among the scheme's
        // dimension maps loaded above.
        Optional<DynamicObject> tarLack = ISImportModeUtil.getTarLackDimDefEntry(tarLackDimMaps, dimensionNum);
        if (!tarLack.isPresent()) {
            return null;
        }
        Set<String> tarLackValues = tarLack.get().getDynamicObjectCollection("isdimmaptargdefval").stream().map(t -> t.getString("targetmemnum")).collect(Collectors.toSet());
        Map<String, Set<String>> dimMembers = new HashMap<>(16);
        dimMembers.put(DimEntityNumEnum.ENTITY.getNumber(), Sets.newHashSet(org.p2));
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(schemaId, "bcm_isscheme");
        MappingService service = new MappingService(scheme);
        // OC is added only when the scheme's mapping reports multiple currencies and the model's
        // CM031 parameter is also on. Otherwise only the pair's currency number is cleared.
        if (service.isMultiCurrency() && ConfigServiceHelper.getBoolParam(model.p1, "CM031")) {
            dimMembers.put(DimEntityNumEnum.CURRENCY.getNumber(), Sets.newHashSet(cur.p2, "OC"));//【CM031】启用多币种管理时同时清除OC
        } else {
            dimMembers.put(DimEntityNumEnum.CURRENCY.getNumber(), Sets.newHashSet(cur.p2));
        }

        dimMembers.put(DimEntityNumEnum.YEAR.getNumber(), Sets.newHashSet(year.p2));
        dimMembers.put(DimEntityNumEnum.PERIOD.getNumber(), Sets.newHashSet(period.p2));
        // The org is read from the model's entity member tree. A non-leaf org clears CSTE as well
        // as EIRpt.
        IDNumberTreeNode orgNode = MemberReader.findMemberById(model.p1,
                "bcm_entitymembertree", org.p1);
        //按组织是否末级确定过程成员
        dimMembers.put(DimEntityNumEnum.PROCESS.getNumber(), orgNode.isLeaf() ? Sets.newHashSet("EIRpt")
                : Sets.newHashSet("EIRpt", "CSTE"));
        //目标缺省维度的默认值
        dimMembers.put(dimensionNum, tarLackValues);
        // Puts are applied in order, so the import-mode dimension's defaults and then the scenario
        // defaults replace any earlier entry under the same dimension number.
        Optional<DynamicObject> scenarioTarLack = ISImportModeUtil.getTarLackDimDefEntry(tarLackDimMaps, DimEntityNumEnum.SCENARIO.getNumber());
        if (scenarioTarLack.isPresent()) {
            Set<String> scenarioDefVal = scenarioTarLack.get().getDynamicObjectCollection("isdimmaptargdefval").stream().map(t -> t.getString("targetmemnum")).collect(Collectors.toSet());
            dimMembers.put(DimEntityNumEnum.SCENARIO.getNumber(), scenarioDefVal);
        }
        return dimMembers;
    }

    /**
     * Keeps only pairs whose org the current user may write. When the entity's model is in the set
     * returned by MemberPermHelper.getLimitedModelListByUser, the method returns without filtering
     * and writes no records.
     */
    private static void handleOrgWritePermission(IntegrateEntity intEntity) {
        //启用模型权限后，校验模型权限
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        if (modelIds.contains(intEntity.getModel().p1)) {
            return;
        }

        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = intEntity.getOrgSchemePairs();

        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNeed = new ArrayList<>(10);
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>(10);

        // Write permission is matched in one call against the model's entity dimension, for the
        // distinct org ids of all pairs.
        Long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", intEntity.getModel().p1,
                DimEntityNumEnum.ENTITY.getNumber());
        Set<Long> orgIds = orgSchemePairs.stream().map(x -> x.p1.p1).collect(Collectors.toSet());
        Set<Long> writePermissionIds = PermissionServiceImpl
                .getInstance(intEntity.getModel().p1)
                .matchWritePermMembers(orgDimId, "bcm_entitymembertree", orgIds);
        //具有写权限的组织 否则 不可采用
        orgSchemePairs.forEach(p -> {
            if (writePermissionIds.contains(p.p1.p1)) {
                orgSchemePairsNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
            } else {
                orgSchemePairsNotNeed.add(Pair.onePair(
                        Pair.onePair(p.p1.p1, p.p1.p2),
                        Pair.onePair(p.p2.p1, p.p2.p2)));
            }
        });

        intEntity.setOrgSchemePairs(orgSchemePairsNeed);

        writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed, ResManager
                .loadKDString("当前用户无此组织数据写入权限，无法进行操作。", "IntegrateDispatcher2_0", "fi-bcm-business", new Object[0]));
    }

    /**
     * Applies only when the model's CM012 parameter is on. Entry integration, flagged by an
     * isEntryIntegrate custom parameter of true, is exempt. Otherwise a pair is kept only when its
     * org number is among the orgs whose datastatus period is open for the entity's scene, year
     * and period.
     */
    private static void handlePeriodManager(IntegrateEntity intEntity) {
        //是否采用期间管理
        boolean periodManage = ConfigServiceHelper.getBoolParam(intEntity.getModel().p1, "CM012");

        if (!periodManage) {

            return;
        }

        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = intEntity.getOrgSchemePairs();

        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNeed = new ArrayList<>(10);
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>(10);

        if (intEntity.getCustomParam("isEntryIntegrate") == null || !(Boolean) intEntity.getCustomParam("isEntryIntegrate")) {
            // isEntryIntegrate为 true，即为分录集成，此时不受期间管理限制

            Set<String> orgnumberset = orgSchemePairs.stream().map(x -> (x.p1).p2).collect(Collectors.toSet());

            Set<String> periodOpenOrgSet = PeriodSettingHelper.batchSelectPeriodStatusOpen(intEntity.getModel().p1, orgnumberset,
                    intEntity.getScene().p1, intEntity.getYear().p1, intEntity.getPeriod().p1, "datastatus");

            //期间状态开放的组织 否则 不可采用
            orgSchemePairs.forEach(p -> {
                // Orgs are matched by number here, not by id as in the other checks.
                if (periodOpenOrgSet.contains(((Pair) p.p1).p2)) {
                    orgSchemePairsNeed.add(Pair.onePair(Pair.onePair(((Pair) p.p1).p1, ((Pair) p.p1).p2), Pair.onePair(((Pair) p.p2).p1, ((Pair) p.p2).p2)));
                } else {
                    orgSchemePairsNotNeed.add(Pair.onePair(
                            Pair.onePair(((Pair) p.p1).p1, ((Pair) p.p1).p2),
                            Pair.onePair(((Pair) p.p2).p1, ((Pair) p.p2).p2)));
                }
            });

            intEntity.setOrgSchemePairs(orgSchemePairsNeed);

            writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed, ResManager
                    .loadKDString("当前组织数据期间未开启或已关闭，无法进行操作。", "IntegrateDispatcher2_1", "fi-bcm-business", new Object[0]));

        }
    }

    /**
     * Rejects pairs whose org is in the set that IntegrationUtil.getMergeECFlowstatusOfOrgs
     * returns for the entity's model, scene, year, period and org set.
     */
    private static void handleMergeECFlowstatusOfOrgs(IntegrateEntity intEntity) {

        Set<Long> orgSet = IntegrationUtil.getMergeECFlowstatusOfOrgs(intEntity.getModel().p1, intEntity.getScene().p1,
                intEntity.getYear().p1, intEntity.getPeriod().p1,
                intEntity.getOrgs().toArray(new Long[0]));


        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = intEntity.getOrgSchemePairs();

        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNeed = new ArrayList<>();
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>();

        //判断组织报表的智能合并默认币流程是否提交或归档
        orgSchemePairs.forEach(p -> {
            if (orgSet.contains(p.p1.p1)) {
                orgSchemePairsNotNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
            } else {
                orgSchemePairsNeed.add(Pair.onePair(Pair.onePair(p.p1.p1, p.p1.p2), Pair.onePair(p.p2.p1, p.p2.p2)));
            }
        });

        intEntity.setOrgSchemePairs(orgSchemePairsNeed);

        writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed, ResManager
                .loadKDString("当前组织报表的智能合并默认币流程已提交或已归档，不能执行采集。", "IntegrateDispatcher2_2", "fi-bcm-business", new Object[0]));
    }

    /**
     * Marks rejected pairs as failed. Records are loaded by model, year, period and entity
     * currency, with in-lists of the rejected orgs and schemes. Pairs without a record get a new
     * FAIL record, and existing ones are updated to FAIL with the current time and user. One
     * collect log is written per pair, then the new records and every loaded record are saved. An
     * empty list does nothing.
     */
    private static void writeNotNeedExecuteData(IntegrateEntity intEntity, List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed, String errorMsg) {
        if (orgSchemePairsNotNeed.size() > 0) {
            // The in-filters on orgs and schemes can match combinations that are not among the
            // rejected pairs. Matching back to pairs is done by org number plus scheme number
            // below.
            Set<Long> orgs = orgSchemePairsNotNeed.stream().map(x -> x.p1.p1).collect(Collectors.toSet());
            Set<Long> schemes = orgSchemePairsNotNeed.stream().map(x -> x.p2.p1).collect(Collectors.toSet());


            QFBuilder filters = new QFBuilder();
            filters.add("model", "=", intEntity.getModel().p1);
            filters.add("fy", "=", intEntity.getYear().p1);
            filters.add("period", "=", intEntity.getPeriod().p1);
            filters.add("currency", "=", intEntity.getCurrency().p1);
            filters.add("scheme", "in", schemes);
            filters.add("org", "in", orgs);
            DynamicObject[] existRecs = BusinessDataServiceHelper.load("bcm_isschemeexecuterec", "id, org, scheme, collectstatus, modifydate, modifier, copyexe, paramjson, endtime", filters.toArray());

            Map<String, DynamicObject> recSchemeMapping = new HashMap<>();

            Stream.of(existRecs).forEach(v -> {
                recSchemeMapping.put(v.getString("org.number") + v.getString("scheme.number"), v);
            });

            List<DynamicObject> newReclist = new ArrayList<>();
            for (Pair<Pair<Long, String>, Pair<Long, String>> pair : orgSchemePairsNotNeed) {
                Pair<Long, String> schemePair = pair.p2;
                Pair<Long, String> org = pair.p1;
                String schemeKey = org.p2 + schemePair.p2;
                DynamicObject recDyn = recSchemeMapping.get(schemeKey);
                if (recDyn == null) {
                    DynamicObject dynaObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemeexecuterec");
                    // The id is assigned before saving so the collect log written below can refer
                    // to the new record.
                    dynaObj.set("id", Long.valueOf(GlobalIdUtil.genGlobalLongId()));
                    dynaObj.set("model", intEntity.getModel().p1);
                    dynaObj.set("scheme", schemePair.p1);
                    dynaObj.set("org", org.p1);
                    dynaObj.set("scenario", intEntity.getScene().p1);
                    dynaObj.set("collectstatus", Integer.valueOf(CollectStatusEnum.FAIL.getValue()));
                    dynaObj.set("modifier", RequestContext.get().getUserId());
                    dynaObj.set("modifydate", getCurrentDate());
                    dynaObj.set("endtime", getCurrentDate());
                    dynaObj.set("fy", intEntity.getYear().p1);
                    dynaObj.set("period", intEntity.getPeriod().p1);
                    dynaObj.set("currency", intEntity.getCurrency().p1);
                    dynaObj.set("paramjson", " ");
                    recDyn = dynaObj;
                    newReclist.add(dynaObj);
                } else {
                    recDyn.set("collectstatus", Integer.valueOf(CollectStatusEnum.FAIL.getValue()));
                    recDyn.set("modifydate", getCurrentDate());
                    recDyn.set("endtime", getCurrentDate());
                    recDyn.set("modifier", RequestContext.get().getUserId());
                }
                // Each collect log is saved at once, one save per pair, before the records
                // themselves are saved.
                writeExecuteLogs(intEntity, recDyn, errorMsg);
            }

            SaveServiceHelper.save(newReclist.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(recSchemeMapping.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * Writes and saves one FAIL collect log for one record. Model, year, period and currency come
     * from the entity; org and scheme come from the record.
     */
    private static void writeExecuteLogs(IntegrateEntity intEntity, DynamicObject recDyn, String errorMsg) {
        DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");
        dyObj.set("id", Long.valueOf(GlobalIdUtil.genGlobalLongId()));
        dyObj.set("model", intEntity.getModel().p1);
        dyObj.set("fy", intEntity.getYear().p1);
        dyObj.set("period", intEntity.getPeriod().p1);
        dyObj.set("currency", intEntity.getCurrency().p1);
        dyObj.set("org", Long.valueOf((recDyn.getLong("org_id") == 0L) ? recDyn.getLong("org") : recDyn.getLong("org_id")));
        dyObj.set("scheme", Long.valueOf((recDyn.getLong("scheme_id") == 0L) ? recDyn.getLong("scheme") : recDyn.getLong("scheme_id")));
        dyObj.set("dimmembers", " ");
        dyObj.set("datafrom", " ");
        dyObj.set("error", errorMsg);
        dyObj.set("result", " ");
        dyObj.set("collector", RequestContext.get().getUserId());
        dyObj.set("collectorstate", Integer.valueOf(CollectStatusEnum.FAIL.getValue()));
        dyObj.set("collecttime", TimeServiceHelper.now());
        dyObj.set("executerec", Long.valueOf(recDyn.getLong("id")));
        // The step is "B" only when the entity's isEntryIntegrate parameter is true. A missing
        // parameter gives "A".
        if (intEntity.getCustomParam("isEntryIntegrate") == null || !(Boolean) intEntity.getCustomParam("isEntryIntegrate")) {
            dyObj.set("step", "A");
        } else {
            dyObj.set("step", "B");
        }
        SaveServiceHelper.save(new DynamicObject[]{dyObj});
    }

    /**
     * Returns the current instant, reached by converting the local date-time through the system
     * default zone.
     */
    private static Date getCurrentDate() {
        return Date.from(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Loads records for the model, year, period and currency whose scheme and org are among the
     * given ids. It keeps only those that match a pair by both org id and scheme id. Kept records
     * are reset in memory to READY check status and LINEUP collect status, with a new operation
     * time, cleared modify and end dates and the current user. They are saved only when
     * updateStatus is true. Records outside the pairs are neither changed nor returned.
     */
    private static DynamicObject[] getExecuteLogs(IntegrateEntity intEntity, Long curId, Pair<Long, String> model, Pair<Long, String> fy, Pair<Long, String> period,
                                                  Set<Long> orgs, Set<Long> schemesIds, boolean updateStatus) {

        QFBuilder filters = new QFBuilder();
        filters.add("model", "=", model.p1);
        filters.add("fy", "=", fy.p1);
        filters.add("period", "=", period.p1);
        filters.add("currency", "=", curId);
        filters.add("scheme", "in", schemesIds);
        filters.add("org", "in", orgs);
        DynamicObject[] existLogs = BusinessDataServiceHelper.load("bcm_isschemeexecuterec", "id, org, scheme, checkstatus, collectstatus, modifydate, modifier, copyexe, paramjson, endtime, optime,exeip", filters.toArray());
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = intEntity.getOrgSchemePairs();
        List<DynamicObject> needSave = new ArrayList<>(10);
        for (DynamicObject log : existLogs) {

            for (Pair<Pair<Long, String>, Pair<Long, String>> pair : orgSchemePairs) {
                // Each loaded record is compared with every pair, so the work grows with records
                // times pairs.
                if (log.getLong("org.id") == pair.p1.p1.longValue() && log
                        .getLong("scheme.id") == pair.p2.p1.longValue()) {

                    log.set("checkstatus", Integer.valueOf(CheckStatusEnum.READY.getValue()));
                    log.set("collectstatus", Integer.valueOf(CollectStatusEnum.LINEUP.getValue()));
                    log.set("optime", new Date());
                    log.set("modifydate", null);
                    log.set("endtime", null);
                    log.set("modifier", RequestContext.get().getUserId());
                    needSave.add(log);

                }
            }

        }
        DynamicObject[] needSaveLog = needSave.toArray(new DynamicObject[0]);
        if (updateStatus) SaveServiceHelper.save(needSaveLog);
        return needSaveLog;
    }

    /**
     * Single-org variant used by submitTask. Every loaded record whose status is not ISCPROCESS is
     * reset to READY check and collect status with a new operation time; ISCPROCESS records keep
     * their values. All loaded records are saved and returned, whether changed or not.
     */
    public static DynamicObject[] getExecuteLogs(Pair<Long, String> currencyObj, Pair<Long, String> model, Pair<Long, String> fy, Pair<Long, String> period,
                                                 Long orgs, List<Long> schemes) {

        QFBuilder filters = new QFBuilder();
        filters.add("model", "=", model.p1);
        filters.add("fy", "=", fy.p1);
        filters.add("period", "=", period.p1);
        filters.add("currency", "=", currencyObj.p1);
        filters.add("scheme", "in", schemes);
        filters.add("org", "=", orgs);
        DynamicObject[] existLogs = BusinessDataServiceHelper.load("bcm_isschemeexecuterec", "id, org, scheme, checkstatus, collectstatus, modifydate, modifier, copyexe, paramjson, endtime, optime,exeip", filters.toArray());

        for (DynamicObject log : existLogs) {

            if (log.getInt("collectstatus") != CollectStatusEnum.ISCPROCESS.getValue()) {
                log.set("checkstatus", Integer.valueOf(CheckStatusEnum.READY.getValue()));
                log.set("collectstatus", Integer.valueOf(CollectStatusEnum.READY.getValue()));
                log.set("modifydate", null);
                log.set("optime", new Date());
                log.set("endtime", null);
                log.set("modifier", RequestContext.get().getUserId());
            }

        }
        SaveServiceHelper.save(existLogs);
        return existLogs;
    }

    /**
     * Runs the services of a collection of schemes for one org. It returns false and does nothing
     * else when the org is locked. Otherwise it resolves the currency, registers records under the
     * lock, writes notice rows and hands over one runner per service. When synchronous, it waits
     * up to 60 seconds.
     */
    public static boolean submitTask(boolean isSync, Long orgId, DynamicObjectCollection col, Pair<Long, String> currencyObj,
                                     Pair<Long, String> model, Pair<Long, String> scene, Pair<Long, String> currency, Pair<Long, String> fy, Pair<Long, String> period, Set<Long> templateIds, Consumer<IIntegrateContext> consumer) {

        boolean isInegrateAble = checkInegrateAble(model, scene, fy, period, orgId, currency, col);

        if (!isInegrateAble)
            return false;
        // The org is read by id; its number is used in record keys and in each context.
        DynamicObject orgDyn = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, number", QFilter.of("id = ? ", new Object[]{orgId}).toArray());
        Pair<Long, String> org = Pair.onePair(orgDyn.getLong("id"), orgDyn.getString("number"));

        // When the requested currency number is "EC" or "DC", the org's own currency member
        // replaces the currency argument. Any other number is used as passed.
        if ("EC".equals(currencyObj.p2) || "DC".equals(currencyObj.p2)) {
            DynamicObject currencyDynaByOrgId = getCurrencyDynaByOrgId(orgDyn.getLong("id"), "id, number");
            currency = Pair.onePair(currencyDynaByOrgId.getLong("id"), currencyDynaByOrgId.getString("number"));
        }

        // _currency holds the currency after that replacement and is the value each context
        // receives.
        Pair<Long, String> _currency = currency;
        Map<DynamicObject, List<Class<? extends AbstractIntegrateService>>> schemeServicesMapping = new HashMap();
        // An array holder lets the lambda add up the service count that sizes the latch. Example:
        // two schemes with 3 and 1 services give 4.
        final int[] countService = {0};
        List<Long> schemeIds = new ArrayList();
        col.forEach(
                scheme -> {
                    schemeIds.add(scheme.getLong("id"));
                    List<Class<? extends AbstractIntegrateService>> integrateService = getIntegrateService(scheme);
                    schemeServicesMapping.put(scheme, integrateService);
                    countService[0] = countService[0] + integrateService.size();
                }
        );

        // 任务启动前，先生成执行记录
        // key:orgnumber + schemenumber
        Map<String, DynamicObject> logSchemeMapping = new HashMap<>();
        DLock lock = DLock.create("IntegrateDispatcher2." + model.p2 + scene.p2 +
                fy.p2 + period.p2);
        try {
            // 1000毫秒未获取到锁方案执行时，认为当前数据有其它用户正在集成，直接异常中断操作、友好提示。
            if (!lock.tryLock(1000L)) {
                throw new KDBizException(ResManager
                        .loadKDString("当前数据有其它用户正在集成，请稍后重试。", "IntegrationNewServiceHelper_16", "fi-bcm-business", new Object[0]));
            }

            // Records are looked up and registered under the requested currencyObj id, not the
            // resolved currency.
            DynamicObject[] existLogs = getExecuteLogs(currencyObj, model, fy, period, orgId, schemeIds);
            Stream.of(existLogs).forEach(v -> logSchemeMapping.put(v.getString("org.number")
                    + v.getString("scheme.number"), v));

            List<DynamicObject> saveObj = new ArrayList<>();
            for (Map.Entry<DynamicObject, List<Class<? extends AbstractIntegrateService>>> entry : schemeServicesMapping.entrySet()) {
                DynamicObject scheme = entry.getKey();
                Pair<Long, String> schemePair = Pair.onePair(
                        scheme.getLong("id"), scheme.getString("number"));
                String schemeKey = org.p2 + schemePair.p2;
                DynamicObject logDyn = logSchemeMapping.get(schemeKey);
                if (logDyn == null) {
                    DynamicObject dynaObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemeexecuterec");

                    dynaObj.set("model", model.p1);
                    dynaObj.set("scheme", schemePair.p1);
                    dynaObj.set("org", org.p1);
                    dynaObj.set("scenario", scene.p1);
                    dynaObj.set("checkstatus", Integer.valueOf(CheckStatusEnum.READY.getValue()));
                    // New records here start in READY collect status, whereas submitTask2 uses
                    // LINEUP.
                    dynaObj.set("collectstatus", Integer.valueOf(CollectStatusEnum.READY.getValue()));
                    dynaObj.set("modifier", RequestContext.get().getUserId());
                    dynaObj.set("modifydate", new Date());
                    dynaObj.set("endtime", null);
                    dynaObj.set("optime", new Date());
                    dynaObj.set("fy", fy.p1);
                    dynaObj.set("period", period.p1);
                    dynaObj.set("currency", currencyObj.p1);
                    dynaObj.set("paramjson", " ");
                    saveObj.add(dynaObj);
                    logSchemeMapping.put(schemeKey, dynaObj);
                }

            }
            if (saveObj.size() > 0) SaveServiceHelper.save(saveObj.toArray(new DynamicObject[0]));


        } catch (Throwable e) {
            log.error("update executeLog fail:", e);
            throw new KDBizException(ResManager.loadKDString("当前数据有其它用户正在集成，请稍后重试。", "IntegrationNewServiceHelper_16", "fi-bcm-business", new Object[0]));

        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }

        Map<String, Integer> schemeServices = new ConcurrentHashMap<>(3);
        Map<String, Integer> schemeServicesFail = new ConcurrentHashMap<>(3);
        Map<String, String> schemeServicesFailMsg = new ConcurrentHashMap<>(3);
        CountDownLatch downLatch = null;
        if (isSync) {
            downLatch = new CountDownLatch(countService[0]);
        }
        // A minimal entity holding only this org's pairs is built so createNoticeStatusLog can be
        // reused. Notification is off, so rows are written only for schemes flagged for
        // calculation.
        IntegrateEntity intEntity = getIntegrateEntityBySingleOrg(col, org);
        createNoticeStatusLog(logSchemeMapping, false, intEntity);//记录集成结果通知状态
        Long callId = (Long) intEntity.getCustomParam(CALLID);
        Map<Long, Long> noticeStatusLogMap = queryNoticeStatusLog(callId);//key:集成方案执行记录ID  value:集成结果通知状态记录ID
        Map<String, Integer> insertCount = new ConcurrentHashMap<>(3);
        for (Map.Entry<DynamicObject, List<Class<? extends AbstractIntegrateService>>> entry : schemeServicesMapping.entrySet()) {
            DynamicObject scheme = entry.getKey();
            Pair<Long, String> schemePair = Pair.onePair(
                    scheme.getLong("id"), scheme.getString("number"));
            String schemeKey = org.p2 + schemePair.p2;
            DynamicObject logDyn = logSchemeMapping.get(schemeKey);
            // The counter key uses the resolved currency's number, the same one the contexts
            // carry.
            String serviceSchemeKey = schemeKey + currency.p2;
            Integer serviceNumb = schemeServices.get(serviceSchemeKey);
            if (serviceNumb == null) {
                schemeServices.put(serviceSchemeKey, entry.getValue().size());
            }
            // 获取该方案下执行失败的总数
            String serviceSchemeKeyFail = serviceSchemeKey + "fail";
            Integer serviceNumbFail = schemeServicesFail.get(serviceSchemeKeyFail);
            if (serviceNumbFail == null) {
                schemeServicesFail.put(serviceSchemeKeyFail, 0);
            }

            String serviceSchemeKeyFailMsg = serviceSchemeKeyFail + "Msg";
            String serviceNumbFailMsg = schemeServicesFailMsg.get(serviceSchemeKeyFailMsg);
            if (serviceNumbFailMsg == null) {
                schemeServicesFailMsg.put(serviceSchemeKeyFailMsg, "");
            }
            DynamicObject isSchemeSys = scheme.getDynamicObject("isscheme");
            for (Class<? extends AbstractIntegrateService> as : entry.getValue()) {
                try {
                    // This constructor also receives the template ids passed by the caller.
                    IntegrateContext context = new IntegrateContext(model, schemePair, _currency,
                            scene, fy, period, org, templateIds, as);
                    context.putCustomParam("SYSTEM_VERSION", (isSchemeSys == null) ? null : isSchemeSys.getString("version"));
                    context.putCustomParam("SYSTEM_SSID", (isSchemeSys == null) ? null : Long.valueOf(isSchemeSys.getLong("id")));
                    context.putCustomParam("issrc", scheme.getString("issrc.number"));
                    context.putCustomParam("BalType", Integer.valueOf(5));
                    // The "currency" parameter keeps the requested currencyObj, while the context
                    // itself uses the resolved currency.
                    context.putCustomParam("currency", currencyObj);
                    context.putCustomParam("scene", scene);
                    context.putCustomParam("log", logDyn);
                    context.putCustomParam("servicenum", schemeServices);
                    context.putCustomParam("consumer", consumer);
                    context.putCustomParam("insertCount", insertCount);
                    context.putCustomParam("servicefailnum", schemeServicesFail);
                    context.putCustomParam("servicefailMsg", schemeServicesFailMsg);
                    context.putCustomParam("servicetotalnum", entry.getValue().size());
                    if (noticeStatusLogMap.get(logDyn.getLong("id")) != null) {
                        context.putCustomParam(NOTICELOGID, noticeStatusLogMap.get(logDyn.getLong("id")));
                        context.putCustomParam(CALLID, callId);
                    }
                    execute(context, downLatch);
                } catch (Exception e) {
                    // On this path the full exception text goes into the business exception.
                    throw new KDBizException(ThrowableHelper.toString(e));
                }
            }
        }
        if (isSync) {
            try {
                return downLatch.await(60L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        } else {
            return true;
        }
    }

    /**
     * Builds an entity whose only content is one pair per scheme in the collection, each with the
     * given org.
     */
    private static IntegrateEntity getIntegrateEntityBySingleOrg(DynamicObjectCollection col, Pair<Long, String> orgPair) {
        IntegrateEntity intEntity = new IntegrateEntity();
        List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairs = new ArrayList<>(10);
        for (DynamicObject scheme : col) {
            orgSchemePairs.add(Pair.onePair(orgPair, Pair.onePair(Long.valueOf(scheme.getLong("id")), scheme.getString("number"))));
        }
        intEntity.setOrgSchemePairs(orgSchemePairs);
        return intEntity;
    }

    /**
     * When the org is locked for the model, scene, year and period, writes FAIL records and
     * collect logs for every scheme in the collection under the given currency and returns false.
     * Otherwise it returns true with nothing written.
     */
    private static boolean checkInegrateAble(Pair<Long, String> model, Pair<Long, String> scene, Pair<Long, String> fy, Pair<Long, String> period, Long orgId, Pair<Long, String> currency, DynamicObjectCollection col) {
        boolean versionedOrg = MergeControlHelper.isQuoteLocked(model.p1, scene.p1, fy.p1, period.p1, orgId);
        if (versionedOrg) {
            IntegrateEntity intEntity = new IntegrateEntity();
            intEntity.setModel(model);
            intEntity.setScene(scene);
            intEntity.setYear(fy);
            intEntity.setPeriod(period);
            intEntity.setCurrency(currency);
            List<Pair<Pair<Long, String>, Pair<Long, String>>> orgSchemePairsNotNeed = new ArrayList<>();
            // The org number used for record keys is read by id from the model's entity member
            // tree.
            IDNumberTreeNode member = MemberReader.findMemberById(model.p1,
                    "bcm_entitymembertree", orgId);
            Pair<Long, String> orgPair = Pair.onePair(orgId, member.getNumber());
            for (DynamicObject obj : col) {
                orgSchemePairsNotNeed.add(Pair.onePair(orgPair, Pair.onePair(Long.valueOf(obj.getLong("id")), obj.getString("number"))));
            }
            writeNotNeedExecuteData(intEntity, orgSchemePairsNotNeed, ResManager
                    .loadKDString("当前组织未版本化，不能执行采集。", "IntegrateDispatcher2_6", "fi-bcm-business", new Object[0]));
            return false;
        } else {
            return true;
        }
    }

    /**
     * A scheme's service classes come from a MappingContext built on the scheme object; runners
     * are created in the order of this list.
     */
    private static List<Class<? extends AbstractIntegrateService>> getIntegrateService(DynamicObject schemeObj) {
        MappingContext context = new MappingContext(schemeObj);
        return context.getIntegrateService();
    }

    /**
     * Reads the org's currency number and model, then finds the currency member with that number
     * in the same model. selectFields is the caller's field list for the returned object.
     */
    private static DynamicObject getCurrencyDynaByOrgId(Long orgId, String selectFields) {
        QFilter qFilter = new QFilter("id", "=", orgId);
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "currency.number, model", new QFilter[]{qFilter});
        QFilter filter1 = new QFilter("number", "=", org.getString("currency.number"));
        QFilter filter2 = new QFilter("model", "=", org.getLong("model"));
        DynamicObject currency = QueryServiceHelper.queryOne("bcm_currencymembertree", selectFields, new QFilter[]{filter1, filter2});
        return currency;
    }

    /**
     * Re-runs integration for the records that loadParam selects. Each record's org, currency,
     * period, year, model, scene and scheme are rebuilt into pairs and passed to submitTask
     * synchronously, with no templates and no consumer. Any exception, including one from
     * loadParam, is rethrown as a business exception carrying the original message.
     */
    public static String submitTaskByExecute(Map<String, Object> param) {
        try {
            loadParam(param, (logDyn) -> {
                DynamicObject orgDyn = logDyn.getDynamicObject("org");
                DynamicObject currencyDyn = logDyn.getDynamicObject("currency");
                DynamicObject periodDyn = logDyn.getDynamicObject("period");
                DynamicObject yearDyn = logDyn.getDynamicObject("fy");
                DynamicObject modelDyn = logDyn.getDynamicObject("model");
                DynamicObject sceneObj = logDyn.getDynamicObject("scenario");
                DynamicObject schemeDyn = logDyn.getDynamicObject("scheme");
                Pair<Long, String> orgPair = Pair.onePair(orgDyn.getLong("id"), orgDyn.getString("number"));
                Pair<Long, String> orginCurrencyPair;
                // The same pair serves as both the requested and the initial currency, so
                // submitTask may still replace it for "EC" or "DC".
                Pair<Long, String> currencyPair = orginCurrencyPair =
                        Pair.onePair(currencyDyn.getLong("id"), currencyDyn.getString("number"));
                Pair<Long, String> periodPair = Pair.onePair(periodDyn.getLong("id"), periodDyn.getString("number"));
                Pair<Long, String> yearPair = Pair.onePair(yearDyn.getLong("id"), yearDyn.getString("number"));
                Pair<Long, String> modelPair = Pair.onePair(modelDyn.getLong("id"), modelDyn.getString("number"));
                Pair<Long, String> scene = Pair.onePair(sceneObj.getLong("id"), sceneObj.getString("number"));
                Long schemeId = schemeDyn.getLong("id");
                Set<Long> templates = new HashSet<>();
                // The scheme is loaded in full by id and wrapped in a collection because
                // submitTask takes a collection.
                DynamicObject[] schemes = BusinessDataServiceHelper.load(new Object[]{
                        schemeId
                }, MetadataServiceHelper.getDataEntityType("bcm_isscheme"));
                DynamicObjectCollection _schemes = new DynamicObjectCollection();
                for (DynamicObject scheme : schemes) {
                    _schemes.add(scheme);
                }

                // Records in ISCPROCESS status are re-submitted and waited on.
                if (logDyn.getInt("collectstatus") == CollectStatusEnum.ISCPROCESS.getValue()) {
                    submitTask(true, orgPair.p1, _schemes, orginCurrencyPair, modelPair, scene,
                                             currencyPair, yearPair, periodPair, templates, null);
                } else if (logDyn.getInt("collectstatus") != CollectStatusEnum.SUCCESS.getValue()) {
                    logDyn.set("collectstatus", CollectStatusEnum.ISCFAIL);
                    SaveServiceHelper.save(new DynamicObject[]{
                            logDyn
                    });
                }
            });
            return "success";
        } catch (Exception e) {
            throw new KDBizException(String.format("convert Objct [%s] to json error!", new Object[]{
                    e.getMessage()
            }));
        }
    }

    /**
     * Selects records by matching the number of the "data" object in param against each record's
     * copyexe number. An empty number, or no matching record, throws. Otherwise only records in
     * ISCPROCESS status are handed to the consumer, and the rest are skipped.
     */
    private static void loadParam(Map<String, Object> param, Consumer<DynamicObject> exeConsumer) {
        String exeNumber = ((DynamicObject) param.get("data")).getString("number");
        if (StringUtils.isEmpty(exeNumber)) {
            throw new KDBizException(String.format(ResManager
                    .loadKDString("微服务调用集成接口，参数[%s]中未定义", "IntegrateDispatcher2_3", "fi-bcm-business", new Object[0]), new Object[]{"exeNumber"}));
        }

        QFBuilder builder = new QFBuilder();
        builder.add("copyexe.number", "=", exeNumber);
        DynamicObject[] dynaObjs = BusinessDataServiceHelper.load("bcm_isschemeexecuterec", "collectstatus, model, fy, period, currency, scheme, org, scenario", builder.toArray());
        if (dynaObjs != null && dynaObjs.length > 0) {
            Stream.of(dynaObjs).forEach(dynaObj -> {
                // Stored status values are mapped through CollectStatusEnum.getEnum before the
                // switch.
                CollectStatusEnum status = CollectStatusEnum.getEnum(dynaObj.getInt("collectstatus"));
                switch (status) {
                    case ISCPROCESS:
                        exeConsumer.accept(dynaObj);
                        break;
                    default:

                        break;
                }
            });
        } else {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("%1$s:无采集状态为[%2$s]的集成方案数据采集执行记录%3$s",
                                            "IntegrateDispatcher2_4", "fi-bcm-business", new Object[0]), new Object[]{
                            IntegrationServiceHelper.class.getName(),
                            CollectStatusEnum.READY.getName(), exeNumber
                    }));
        }
    }

    /**
     * Loads members by id from the dimension's member form, adding a dimension filter only for the
     * user-defined member tree. When nothing is found there, it loads from
     * bcm_definedpropertyvalue filtered by dimension and returns 2; otherwise it returns 1 with
     * the members found. Example: an id absent from the member form but present as a property
     * value gives 2.
     */
    public static Pair<Integer, Map<Object, DynamicObject>> getMember(DynamicObject dimObj, List<Long> membIds) {
        QFilter qf = new QFilter("id", "in", membIds);
        String memberform = dimObj.getString("memberform");
        Long dimId = dimObj.getLong("id");
        boolean isUserDefine = ("bcm_userdefinedmembertree".equalsIgnoreCase(memberform));
        Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache(
                memberform, "number,name", isUserDefine ? new QFilter[]{
                        qf,
                        new QFilter("dimension", "=", dimId)
                } : qf.toArray());

        if (result.isEmpty()) {
            result = BusinessDataServiceHelper.loadFromCache("bcm_definedpropertyvalue", "number,name,parentid",
                                                             new QFilter[]{
                                                                     qf,
                                                                     new QFilter("dimension", "=", dimId)
                                                             });

            return Pair.onePair(2, result);
        }
        return Pair.onePair(1, result);
    }
}
