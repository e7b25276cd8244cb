/*
 * Carries out, recalls and re-runs investment change-case page dimension schemes against the OLAP
 * cube, and keeps their run records, logs and account scopes in step. verifyChangeCase filters the
 * scheme map in place, getPageDimRunLogDys turns each remaining scheme's case entries into run
 * records with "Dim@Number" source and target strings, and runFromRecords replays records into one
 * shared CellSet before a single saveData call. A recall finds every stored run record writing
 * into the same model, entity, scenario, year and period as the recalled schemes, nulls the
 * recalled cells and replays the rest. Each public flow ends by checking currency conversion,
 * patching the logs, and saving records, logs and schemes in one transaction.
 */
package kd.fi.bcm.business.invest.changecase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.invest.InvCaseHandleRunStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.compress.utils.Lists;

public class InvCasePageDimRunService {

    /**
     * Resource project name passed to ResManager for every message built in this class.
     */
    private static final String SYSTEM_TYPE = "fi-bcm-business";
    /**
     * Run-record entity that this class queries, creates and deletes; selectAll reads its property
     * list.
     */
    private static final String ENTITY_NAME = "bcm_invcasepagedimrun";
    /**
     * Property read from run records to get the scheme id; runFromRecords and the scope builders
     * key their scope maps by it.
     */
    private static final String PAGE_DIM_ID = "pagedim_id";
    /**
     * Separates dimension entries inside the sourcedim and targetdim strings, used together with
     * FIELD_VALUE_SPLIT, e.g. "Account@A001,Currency@CNY".
     */
    private static final String DIM_SPLIT = ",";
    /**
     * Split at each occurrence, so every entry yields the dimension number at index 0 and the
     * member number at index 1.
     */
    private static final String FIELD_VALUE_SPLIT = "@";
    /**
     * Field of each run record holding the case entry's multiplier string, which runFromRecords
     * trims and parses as a BigDecimal.
     */
    public static final String COMPUTE_TYPE = "computetype";
    /**
     * Run-record field referencing the scheme; the recall query filters it with "in" over the
     * requested scheme ids.
     */
    private static final String PAGE_DIM = "pagedim";

    /**
     * Supplies the model, scenario and fiscal year; new run records take their model, scenario and
     * year numbers from it, and recall rejects schemes of another model.
     */
    private ExecuteContext ctx;

    public InvCasePageDimRunService(ExecuteContext ctx) {
        this.ctx = ctx;
    }

    /**
     * 执行页面维度方案流水
     */
    public void doExecute(Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase, List<DynamicObject> log, List<DynamicObject> allPageDimRun) {

        // 转换检测 删除数据不检测
        Map<Long, String> convertedAll = signalConverted(allPageDimRun);

        // 有要执行的数据
        if (!allPageDimRun.isEmpty()) {
            // Conversion is checked on the new records before the run. The run adds onto stored
            // cells (increment true); the supplier runs after the empty recall step and writes
            // each scheme's fresh account scope into the objects of dimAndCase.p1 that are saved
            // below.
            runFromRecords(allPageDimRun, Collections.emptyList(), dimAndCase.p1, Boolean.TRUE, () -> buildDim2ScopeMapAndMemberScope(dimAndCase, allPageDimRun));
        }
        // A conversion failure turns an existing log of the same scheme into a conversion-failure
        // log, or adds a new one when the scheme has no log.
        logConvertedResult(dimAndCase, log, convertedAll);
        // 方案日志的状态改成 已执行状态
        try (TXHandle tx = TX.required()) {
            // Run records, logs and schemes are saved together and rolled back together on any
            // exception; the cube write made by runFromRecords comes before this transaction
            // begins.
            try {
                SaveServiceHelper.save(allPageDimRun.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(log.toArray(new DynamicObject[0]));
                // 取得被修改的方案页面维度信息（取得修改后的scope信息），更新进DB
                Collection<DynamicObject> dimPageObjects = dimAndCase.p1.values();
                SaveServiceHelper.save(dimPageObjects.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }


    /**
     * 逐条撤回 页面维度方案执行流水
     *
     * @param dimAndCase 页面维度方案与变动案例的映射
     * @param log        撤回的日志记录
     * @param pageIds    页面维度方案的id_s
     */
    public void doRecall(Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase, List<DynamicObject> log, List<Long> pageIds) {
        // Collects the ids of the recalled schemes' stored run records so they can be deleted
        // inside the transaction below.
        List<Long> delLogIds = Lists.newArrayList();
        // 转换检测 删除数据不检测
        Map<Long, String> converted = recallOrReRunByPageDimIds(pageIds, (delIds, runLogs) -> {
            // Removing the recalled records leaves runLogs holding only other schemes' records
            // that share a cell block, and those are replayed to rebuild the cells.
            delLogIds.addAll(delIds);
            runLogs.removeIf(next -> delIds.contains(next.getLong("id")));
        });

        // 取得被删除的方案页面维度信息（取得修改后的scope信息），更新进DB
        Collection<DynamicObject> dimPageObjects = dimAndCase.p1.values();
        logConvertedResult(dimAndCase, log, converted);
        // The recall step works on freshly loaded scheme objects, so the scopes of the objects
        // saved here are cleared explicitly; a recalled scheme keeps no account scope.
        dimPageObjects.forEach(dy -> {
            DynamicObjectCollection dimScope = dy.getDynamicObjectCollection("dimscope");
            dimScope.clear();
        });
        // 方案日志的状态
        try (TXHandle tx = TX.required()) {
            try {
                // Deletes the recalled run records; the logs and the cleared schemes are saved in
                // the same transaction.
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(ENTITY_NAME),
                        delLogIds.toArray(new Long[]{}));
                SaveServiceHelper.save(log.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(dimPageObjects.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 合并后的页面维度方案重跑
     *
     * @param dimAndCase 页面维度方案与变动案例的映射
     */
    public void reRunAfterMerge(Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase) {
        // Shared by both verification passes, so messages from the first pass are still in it
        // during the second.
        Set<String> dealInfo = new HashSet<>(16);
        // 基于检测逻辑差异处理方式定义为一个 BiFunction 函数式排除执行无效的数据
        Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> newDimAndCase = new Pair<>(new HashMap<>(dimAndCase.p1), dimAndCase.p2);

        // First pass runs no extra check and works on a copy of p1, so a scheme failing here is
        // dropped only from the copy; the survivors are the schemes whose stored runs get
        // recalled.
        List<DynamicObject> logList = verifyChangeCase(newDimAndCase, dealInfo, (dimPageObject, caseObject) -> null);
        // Marks every surviving scheme RECALL and adds recall logs to this first list, which the
        // next assignment replaces.
        List<Long> pageIds = getRecallPageDimIds(newDimAndCase, logList);
        // Second pass works on the original map and also rejects disabled cases;
        // getPageDimRunLogDys then sets the survivors to SUCCESS on the same objects the copy
        // holds.
        logList = verifyChangeCase(dimAndCase, dealInfo, (dimPageObject, caseObject) -> reRunCheck(dealInfo, dimPageObject, caseObject));
        List<DynamicObject> allPageDimRun = getPageDimRunLogDys(dimAndCase, logList);
        // 转换检测 删除数据不检测
        Map<Long, String> convertedAll = signalConverted(allPageDimRun);

        List<Long> delLogIds = Lists.newArrayList();
        // Every stored run record of the recalled page dimensions is cleared and deleted, and the
        // records of other page dimensions writing into the same cells are replayed. New records
        // from allPageDimRun replace the deleted ones.
        recallOrReRunByPageDimIds(pageIds, (delIds, runLogs) -> {
            delLogIds.addAll(delIds);
            runLogs.removeIf(next -> delIds.contains(next.getLong("id")));
        });
        // Clears the scopes of all recalled schemes in the copy, because the recall step changed
        // only its own loaded objects; re-run schemes get a new scope from the supplier below, the
        // rest stay empty.
        newDimAndCase.p1.values().forEach(dy -> dy.getDynamicObjectCollection("dimscope").clear());
        // 有要执行的数据
        if (!allPageDimRun.isEmpty()) {
            // The run adds onto the cells left by the recall (increment = true). Cells cleared by
            // the recall and then written by the run end up holding only the new amounts.
            runFromRecords(allPageDimRun, Collections.emptyList(), newDimAndCase.p1, Boolean.TRUE, () -> buildDim2ScopeMapAndMemberScope(dimAndCase, allPageDimRun));
        }

        // Conversion failures of the new records are written into the second-pass logs, the list
        // that gets saved.
        logConvertedResult(dimAndCase, logList, convertedAll);
        // 方案日志的状态改成 已执行状态
        try (TXHandle tx = TX.required()) {
            try {
                // Old run records of the recalled schemes are deleted before the new ones are
                // saved, within one transaction.
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(ENTITY_NAME),
                        delLogIds.toArray(new Long[]{}));
                SaveServiceHelper.save(allPageDimRun.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
                // 取得被修改的方案页面维度信息（取得修改后的scope信息），更新进DB
                Collection<DynamicObject> dimPageObjects = newDimAndCase.p1.values();
                // Saves every scheme that passed the first pass, including ones rejected by the
                // second pass, which keep their RECALL status and empty scope.
                SaveServiceHelper.save(dimPageObjects.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Check meant to be passed as otherCheck for a recall: a scheme whose status is not SUCCESS
     * gets a FAIL log and a message in dealInfo, otherwise null lets it through; verifyChangeCase
     * drops any scheme that receives a log.
     */
    public DynamicObject recallCheck(Set<String> dealInfo, DynamicObject dimPageObject, DynamicObject caseObject) {
        // 仅执行成功的才可进行回滚
        if (!InvCaseHandleRunStatusEnum.SUCCESS.getIndex().equals(dimPageObject.getString("status"))) {
            long dimPageId = dimPageObject.getLong("id");
            String msg = String.format(ResManager.loadKDString("方案%1$s：源[%2$s|%3$s] 至 目标[%4$s|%5$s]非执行成功状态。", "InvCasePageDimRunService_0", SYSTEM_TYPE, new Object[0]),
                    InvCasePageDimService.getCaseNumber(dimPageObject),
                    InvCasePageDimService.getSrcOrgNumber(dimPageObject),
                    InvCasePageDimService.getSrcPeriodNumber(dimPageObject),
                    dimPageObject.getString("tarorgnumber"),
                    InvCasePageDimService.getTarPeriodNumber(dimPageObject));
            dealInfo.add(msg);
            return InvChangeHandleServiceHelper.buildLogDynamicObject(dimPageId, caseObject.getLong("id"), InvCaseHandleRunStatusEnum.FAIL, msg);
        }
        return null;
    }

    /**
     * Check for a first execution: a scheme already at SUCCESS gets a FAIL log, anything else
     * falls through to the disabled-case check of reRunCheck.
     */
    public DynamicObject executeCheck(Set<String> dealInfo, DynamicObject dimPageObject, DynamicObject caseObject) {
        long dimPageId = dimPageObject.getLong("id");
        // 已执行成功的不可再次执行
        if (InvCaseHandleRunStatusEnum.SUCCESS.getIndex().equals(dimPageObject.getString("status"))) {
            String msg = String.format(ResManager.loadKDString("方案%1$s：源[%2$s|%3$s] 至 目标[%4$s|%5$s]已执行。", "InvCasePageDimRunService_1", SYSTEM_TYPE, new Object[0]), InvCasePageDimService.getCaseNumber(dimPageObject),
                    InvCasePageDimService.getSrcOrgNumber(dimPageObject),
                    InvCasePageDimService.getSrcPeriodNumber(dimPageObject),
                    dimPageObject.getString("tarorgnumber"),
                    InvCasePageDimService.getTarPeriodNumber(dimPageObject));
            dealInfo.add(msg);
            return InvChangeHandleServiceHelper.buildLogDynamicObject(dimPageId, caseObject.getLong("id"), InvCaseHandleRunStatusEnum.FAIL, msg);
        }
        // 校验方案是否启用
        return reRunCheck(dealInfo, dimPageObject, caseObject);
    }

    /**
     * Builds one run record per case entry of each scheme, in the entries' sort order, then marks
     * the scheme SUCCESS and adds a success log. If a configured target member, or its matching
     * source member, no longer exists, the scheme gets a FAIL log instead, its records built so
     * far are dropped and its status is left as it was. The scheme stays in dimAndCase.p1, so
     * later steps walking that map still see it.
     */
    public List<DynamicObject> getPageDimRunLogDys(Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase, List<DynamicObject> log) {
        Long modelId = this.ctx.getModel().getId();
        String scenarioNum = ctx.getScenario().number;
        String yearNum = ctx.getFy().number;
        // The model number fills each record's model field and is passed to the entry-to-node and
        // currency helpers.
        String modelNum = MemberReader.findModelNumberById(modelId);

        Iterator<Map.Entry<Long, DynamicObject>> iterator = dimAndCase.p1.entrySet().iterator();

        List<DynamicObject> allPageDimRun = Lists.newArrayList();
        l1:
        while (iterator.hasNext()) {
            Map.Entry<Long, DynamicObject> next = iterator.next();
            DynamicObject dimPageObject = next.getValue();

            long dimPageId = dimPageObject.getLong("id");

            // p2 is keyed like p1, so the same key gives the case of each scheme.
            DynamicObject caseObject = dimAndCase.p2.get(next.getKey());


            // Loads the case's entries ordered by sort together with their single-mapping rows;
            // each row carries a dimension, a member and an issrc flag.
            DynamicObject[] entries = BusinessDataServiceHelper.load("bcm_invchangecaseentry",
                    "invchangecase,computetype,sort,issinglemapentry,issinglemapentry.membid,issinglemapentry.dimid,issinglemapentry.dimnumber,issinglemapentry.memnumber,issinglemapentry.issrc",
                    new QFilter[]{new QFilter("invchangecase", "=", caseObject.getLong("id"))},
                    "sort");
            // 一个方案下会有多个基础案例，每个基础案例会产出一个流水，但是使用同一套维度
            List<DynamicObject> currentDimRun = Lists.newArrayList();

            for (DynamicObject entry : entries) {
                DynamicObject pageDimRun = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                currentDimRun.add(pageDimRun);
                pageDimRun.set("model", modelNum);
                pageDimRun.set("scenario", scenarioNum);
                pageDimRun.set("year", yearNum);
                pageDimRun.set("pagedim", dimPageObject);

                String computeType = entry.getString("computetype");
                pageDimRun.set("computetype", computeType);
                // 以维表编码为key
                DynamicObjectCollection dimEntry = entry.getDynamicObjectCollection("issinglemapentry");

                // Rows flagged issrc describe the source side, the rest the target side; only
                // dimensions present on the target side are walked below, so a row that exists
                // only on the source side has no effect.
                List<DynamicObject> srcEntry = dimEntry.stream().filter(e -> e.getBoolean("issrc")).collect(Collectors.toList());
                List<DynamicObject> trgEntry = dimEntry.stream().filter(e -> !e.getBoolean("issrc")).collect(Collectors.toList());

                Map<String, IDNumberTreeNode> srcNodes = InvChangeHandleServiceHelper.tranEntryToNode(srcEntry, modelNum);
                Map<String, IDNumberTreeNode> trgNodes = InvChangeHandleServiceHelper.tranEntryToNode(trgEntry, modelNum);
                String tarProcess = "";
                String tarCurrency = "";

                List<String> sourceDim = Lists.newArrayList();
                List<String> targetDim = Lists.newArrayList();

                for (Map.Entry<String, IDNumberTreeNode> stringIDNumberTreeNodeEntry : trgNodes.entrySet()) {
                    IDNumberTreeNode srcNode = srcNodes.get(stringIDNumberTreeNodeEntry.getKey());
                    // An empty joiner means both the target member and any configured source
                    // member still exist.
                    StringJoiner msg = checkDimDelete(stringIDNumberTreeNodeEntry, srcNode);
                    // 配置的维度成员已被删除时记录失败日志
                    if (msg.length() != 0) {
                        dimPageObject.set("modifier", RequestContext.get().getCurrUserId());
                        dimPageObject.set("modifydate", TimeServiceHelper.now());
                        Object sort = entry.get("sort");
                        String name = caseObject.getLocaleString("name").getLocaleValue();
                        Object number = caseObject.get("number");
                        log.add(InvChangeHandleServiceHelper.buildLogDynamicObject(dimPageId,
                                caseObject.getLong("id"),
                                InvCaseHandleRunStatusEnum.FAIL,
                                String.format(ResManager.loadKDString("模板%1$s(%2$s) 第%3$s行配置的%4$s已被维度删除,请重新配置。", "InvCasePageDimRunService_12", SYSTEM_TYPE, new Object[0]),
                                        number,
                                        name,
                                        sort,
                                        msg)));
                        //中断退出
                        continue l1;
                    }
                    // 目标币种维
                    if ("Currency".equals(stringIDNumberTreeNodeEntry.getKey())) {
                        // The target currency is kept out of targetDim here; a single Currency
                        // entry is appended after tranCurrency resolves it.
                        tarCurrency = stringIDNumberTreeNodeEntry.getValue().getNumber();
                        continue;
                    }
                    // 目标过程维
                    if ("Process".equals(stringIDNumberTreeNodeEntry.getKey())) {
                        // Process is remembered for the entity and currency choice below and is
                        // still written to both dimension strings.
                        tarProcess = stringIDNumberTreeNodeEntry.getValue().getNumber();
                    }
                    // Entries use FIELD_VALUE_SPLIT, e.g. "Account@A001" for the target and
                    // "Account@A002" for its source, or the target member again when no source row
                    // exists.
                    targetDim.add(stringIDNumberTreeNodeEntry.getKey() + FIELD_VALUE_SPLIT + stringIDNumberTreeNodeEntry.getValue().getNumber());
                    // 如果没在源的维表中找到，则源与目标一致
                    sourceDim.add(stringIDNumberTreeNodeEntry.getKey() + FIELD_VALUE_SPLIT
                            + (Objects.isNull(srcNode) ? stringIDNumberTreeNodeEntry.getValue().getNumber() : srcNode.getNumber()));
                }


                // 目标维度处理
                // 目标法人
                String tarOrgNumber = TransMemberUtil.isSpecialEntity(tarProcess) ? InvCasePageDimService.getTarParentOrgNumber(dimPageObject) + "_" + InvCasePageDimService.getTarOrgNumber(dimPageObject) : InvCasePageDimService.getTarParentOrgNumber(dimPageObject);
                // When isSpecialEntity accepts the target process, the target entity is the parent
                // org number, an underscore and the org number, e.g. P1_E2; otherwise it is the
                // parent org number alone.
                pageDimRun.set("entity", tarOrgNumber);
                // 源法人
                sourceDim.add("Entity" + FIELD_VALUE_SPLIT + InvCasePageDimService.getSrcOrgNumber(dimPageObject));
                // 目标期间
                pageDimRun.set("period", InvCasePageDimService.getTarPeriodNumber(dimPageObject));
                // 源期间
                sourceDim.add("Period" + FIELD_VALUE_SPLIT + InvCasePageDimService.getSrcPeriodNumber(dimPageObject));
                // 目标币种处理
                // 判断是否为子过程，获取对应的法人进行传递
                Long tarOrgId = TransMemberUtil.isSpecialEntity(tarProcess) ? InvCasePageDimService.getTarOrgId(dimPageObject) : InvCasePageDimService.getTarParentOrgId(dimPageObject);
                // tranCurrency resolves the configured target currency for the chosen org and
                // process; the result goes into both strings, so source cells are read in the
                // target currency.
                tarCurrency = InvChangeHandleServiceHelper.tranCurrency(modelNum, tarOrgId, tarCurrency, tarProcess);
                // 目标币种
                targetDim.add("Currency" + FIELD_VALUE_SPLIT + tarCurrency);
                // 源币种
                sourceDim.add("Currency" + FIELD_VALUE_SPLIT + tarCurrency);
                // 源维度
                pageDimRun.set("sourcedim", String.join(DIM_SPLIT, sourceDim));
                // 目标维度
                pageDimRun.set("targetdim", String.join(DIM_SPLIT, targetDim));
            }
            // Reached only when every entry of the scheme passed the deletion check.
            allPageDimRun.addAll(currentDimRun);
            // 更改方案执行状态
            dimPageObject.set("status", InvCaseHandleRunStatusEnum.SUCCESS.getIndex());
            dimPageObject.set("modifier", RequestContext.get().getCurrUserId());
            dimPageObject.set("modifydate", TimeServiceHelper.now());
            // One success log per scheme, however many entries the case has.
            log.add(InvChangeHandleServiceHelper.buildLogDynamicObject(dimPageId,
                    caseObject.getLong("id"),
                    InvCaseHandleRunStatusEnum.SUCCESS,
                    ""));
        }
        return allPageDimRun;
    }

    /**
     * Returns the deleted sides of one target dimension joined with "、". A source node that is
     * null is not counted as deleted, because the target member then serves as the source.
     */
    private StringJoiner checkDimDelete(Map.Entry<String, IDNumberTreeNode> stringIDNumberTreeNodeEntry, IDNumberTreeNode srcNode) {
        StringJoiner msg = new StringJoiner("、");
        if (stringIDNumberTreeNodeEntry.getValue() == IDNumberTreeNode.NotFoundTreeNode) {
            String s = ResManager.loadKDString("目标：%1$s", "InvCasePageDimRunService_10", SYSTEM_TYPE, new Object[0]);
            msg.add(String.format(s, stringIDNumberTreeNodeEntry.getKey()));
        }
        if (srcNode == IDNumberTreeNode.NotFoundTreeNode) {
            String s = ResManager.loadKDString("源：%1$s", "InvCasePageDimRunService_11", SYSTEM_TYPE, new Object[0]);
            msg.add(String.format(s, stringIDNumberTreeNodeEntry.getKey()));
        }
        return msg;
    }

    /**
     * Runs the shared checks on each scheme and stops at its first failure: target parent org and
     * source org valid in the merge structure for their periods, target period open for both
     * target parent org and target org, default-currency report neither archived nor submitted,
     * then otherCheck. A failing scheme is removed from dimAndCase.p1 itself and gets a FAIL log;
     * the returned list holds only these failure logs.
     */
    public List<DynamicObject> verifyChangeCase(Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase, Set<String> dealInfo, BinaryOperator<DynamicObject> otherCheck) {
        Long modelId = this.ctx.getModel().id;
        List<DynamicObject> log = Lists.newArrayList();
        // Org ids that remain valid in each period, keyed by period id.
        Map<Long, List<Long>> versionOrgMap = pickVersionOrgIds(dimAndCase);
        // 逐条校验，未通过的从待处理集合中移除
        Iterator<Map.Entry<Long, DynamicObject>> iterator = dimAndCase.p1.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, DynamicObject> next = iterator.next();
            DynamicObject dimPageObject = next.getValue();
            long pk = dimPageObject.getLong("id");
            DynamicObject caseObject = dimAndCase.p2.get(next.getKey());

            long tarPeriodId = InvCasePageDimService.getTarPeriodId(dimPageObject);
            long tarParentOrgId = InvCasePageDimService.getTarParentOrgId(dimPageObject);
            long srcPeriodId = InvCasePageDimService.getSrcPeriodId(dimPageObject);
            long srcOrgId = InvCasePageDimService.getSrcOrgId(dimPageObject);
            long caseId = caseObject.getLong("id");
            long scenarioId = InvCasePageDimService.getScenarioId(dimPageObject);
            long yearId = InvCasePageDimService.getYearId(dimPageObject);

            // A period missing from the map counts as having no valid orgs, so the scheme fails.
            if (!versionOrgMap.getOrDefault(tarPeriodId, new ArrayList<>()).contains(tarParentOrgId)) {
                String msg = ResManager.loadKDString("目标组织已失效，无法进行操作。", "InvCasePageDimRunService_2", SYSTEM_TYPE, new Object[0]);
                dealInfo.add(msg);
                iterator.remove();
                log.add(InvChangeHandleServiceHelper.buildLogDynamicObject(pk,
                        caseId,
                        InvCaseHandleRunStatusEnum.FAIL,
                        msg));
                continue;
            }
            if (!versionOrgMap.getOrDefault(srcPeriodId, new ArrayList<>()).contains(srcOrgId)) {

                String msg = ResManager.loadKDString("源组织已失效，无法进行操作。", "InvCasePageDimRunService_3", SYSTEM_TYPE, new Object[0]);
                dealInfo.add(msg);
                iterator.remove();
                log.add(InvChangeHandleServiceHelper.buildLogDynamicObject(pk,
                        caseId,
                        InvCaseHandleRunStatusEnum.FAIL,
                        msg));
                continue;
            }
            DynamicObject tarParentOrg = dimPageObject.getDynamicObject("tarparentorg");
            DynamicObject tarOrg = dimPageObject.getDynamicObject("tarorg");
            String tarParentOrgNumber = tarParentOrg.getString("number");
            String tarOrgNumber = tarOrg.getString("number");
            String tarPeriodNumber = InvCasePageDimService.getTarPeriodNumber(dimPageObject);

            // 目标期间是否打开：如果关闭/未开启，不可执行操作
            if (!PeriodSettingHelper.checkPeriodStatus(modelId, tarParentOrgNumber, scenarioId, yearId, tarPeriodId, "datastatus")) {
                String msg = String.format(ResManager.loadKDString("组织%1$s数据期间%2$s已关闭或未开启，无法进行操作。", "InvCasePageDimRunService_4", SYSTEM_TYPE, new Object[0]), tarParentOrgNumber, tarPeriodNumber);
                dealInfo.add(msg);
                iterator.remove();
                log.add(InvChangeHandleServiceHelper.buildLogDynamicObject(pk, caseId, InvCaseHandleRunStatusEnum.FAIL, msg));
                continue;
            }
            // Repeats the open-period check for the target org number; either org being closed
            // blocks the scheme.
            if (!PeriodSettingHelper.checkPeriodStatus(modelId, tarOrgNumber, scenarioId, yearId, tarPeriodId, "datastatus")) {
                String msg = String.format(ResManager.loadKDString("组织%1$s数据期间%2$s已关闭或未开启，无法进行操作。", "InvCasePageDimRunService_4", SYSTEM_TYPE, new Object[0]), tarOrgNumber, tarPeriodNumber);
                dealInfo.add(msg);
                iterator.remove();
                log.add(InvChangeHandleServiceHelper.buildLogDynamicObject(pk, caseId, InvCaseHandleRunStatusEnum.FAIL, msg));
                continue;
            }
            // 目标组织默认币报表已归档或已提交时不可执行操作
            McStatus mcStatus = McStatus.getMcStatus(modelId, tarParentOrgId, scenarioId, yearId, tarPeriodId);
            // Archive and submit status come from the target parent org's default-currency report
            // for the target period.
            if (mcStatus.getArchive().isArchive()) {
                String msg = String.format(ResManager.loadKDString("组织%1$s的默认币报表流程状态为“已归档”，不可执行操作。", "InvCasePageDimRunService_5", SYSTEM_TYPE, new Object[0]), tarParentOrgNumber);
                dealInfo.add(msg);
                iterator.remove();
                log.add(InvChangeHandleServiceHelper.buildLogDynamicObject(pk, caseId, InvCaseHandleRunStatusEnum.FAIL, msg));
                continue;
            }
            if (mcStatus.getFlow().isSubmit()) {
                String msg = String.format(ResManager.loadKDString("组织%1$s的默认币报表状态为“已提交”，不可执行操作。", "InvCasePageDimRunService_6", SYSTEM_TYPE, new Object[0]), tarParentOrgNumber);
                dealInfo.add(msg);
                iterator.remove();
                log.add(InvChangeHandleServiceHelper.buildLogDynamicObject(pk, caseId, InvCaseHandleRunStatusEnum.FAIL, msg));
                continue;
            }
            // The caller's extra check runs only after all built-in checks pass; a non-null result
            // is taken as its failure log.
            DynamicObject result = otherCheck.apply(dimPageObject, caseObject);
            if (Objects.nonNull(result)) {
                iterator.remove();
                log.add(result);
            }
        }
        return log;
    }

    /**
     * Collects the ids of all schemes left in p1 and marks each RECALL with a recall log. A scheme
     * from another model aborts the whole call with an exception, after the schemes iterated
     * before it have already been marked.
     */
    public List<Long> getRecallPageDimIds(Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase, List<DynamicObject> log) {
        List<Long> pageIds = Lists.newArrayList();
        Long modelId = this.ctx.getModel().id;
        Iterator<Map.Entry<Long, DynamicObject>> iterator = dimAndCase.p1.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<Long, DynamicObject> next = iterator.next();
            DynamicObject dimPageObject = next.getValue();
            long pageId = dimPageObject.getLong("id");
            // 撤回的模型和当前的模型不一致，需要给予提示
            if (modelId != InvCasePageDimService.getModelId(dimPageObject)) {
                throw new KDBizException(ResManager.loadKDString("撤回的体系和当前的体系不同，请检查。", "InvCasePageDimRunService_7", SYSTEM_TYPE, new Object[0]));
            }
            pageIds.add(pageId);
            dimPageObject.set("status", InvCaseHandleRunStatusEnum.RECALL.getIndex());
            dimPageObject.set("modifier", RequestContext.get().getCurrUserId());
            dimPageObject.set("modifydate", TimeServiceHelper.now());
            log.add(InvChangeHandleServiceHelper.buildLogDynamicObject(pageId, InvCasePageDimService.getCaseId(dimPageObject), InvCaseHandleRunStatusEnum.RECALL, ""));
        }
        return pageIds;
    }

    /**
     * 将页面维度方案执行数据去除
     *
     * @param pageDimIds               页面维度方案ids
     * @param recallOrReRunAction 撤回或者重跑
     */
    private Map<Long, String> recallOrReRunByPageDimIds(Collection<Long> pageDimIds, BiConsumer<List<Long>, DynamicObjectCollection> recallOrReRunAction) {
        // Loads every stored run record of the requested schemes with all fields; queried records
        // carry the scheme as an id value, read with getLong below.
        DynamicObjectCollection recallObjects = QueryServiceHelper.query(ENTITY_NAME, selectAll(),
                new QFBuilder(PAGE_DIM, "in", pageDimIds).toArray());
        List<Long> ids = new ArrayList<>(recallObjects.size());
        // Collects the record ids while grouping the records by model, entity, scenario, year and
        // period joined with "_", e.g. M1_E1_S1_Y1_P1.
        Map<String, List<DynamicObject>> collect = recallObjects.stream().peek(dy -> ids.add(dy.getLong("id")))
                .collect(Collectors.groupingBy(dy -> {
                    StringJoiner joiner = new StringJoiner("_");
                    for (String dim1 : commDim) {
                        joiner.add(dy.getString(dim1));
                    }
                    return joiner.toString();
                }));
        // Builds one AND group per distinct key and ORs them, so the next query finds every run
        // record of any scheme that writes into the same cell blocks, the recalled ones included.
        QFBuilder qfBuilder = null;
        for (Map.Entry<String, List<DynamicObject>> stringListEntry : collect.entrySet()) {
            DynamicObject dynamicObject = stringListEntry.getValue().get(0);
            QFBuilder group = new QFBuilder();
            for (String dim : commDim) {
                group.and(dim, "=", dynamicObject.getString(dim));
            }
            if (qfBuilder == null) {
                qfBuilder = group;
            } else {
                qfBuilder.or(group);
            }
        }
        // No stored records for these schemes: nothing to recall and no conversion messages.
        if (qfBuilder == null) {
            return Collections.emptyMap();
        }
        DynamicObjectCollection runObjects = QueryServiceHelper.query(ENTITY_NAME, selectAll(),
                qfBuilder.toArray());
        List<Long> allPageDims = runObjects.stream()
                .map(dynamicObject -> dynamicObject.getLong("pagedim"))
                .collect(Collectors.toList());
        // Loads scheme and case objects for every scheme involved, so runFromRecords can read
        // their stored scopes.
        Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase = InvChangeHandleServiceHelper.getDim2CaseMap(allPageDims.toArray());
        // The action must run before the replay: it removes the recalled records from runObjects,
        // leaving only those of other schemes to be written back.
        recallOrReRunAction.accept(ids, runObjects);
        if (runObjects.isEmpty() && recallObjects.isEmpty()) {
            return Collections.emptyMap();
        }
        // Conversion is checked for both the replayed and the recalled records.
        Map<Long, String> convertedRun = signalConverted(runObjects);
        Map<Long, String> convertedRecall = signalConverted(recallObjects);
        // Recalled cells are nulled first, then the other records are replayed into the same cell
        // set, and the save runs with increment set to false, unlike the execute path.
        runFromRecords(runObjects, recallObjects, dimAndCase.p1, Boolean.FALSE,
                () -> buildDim2ScopeMapAndDelMemberScope(runObjects, dimAndCase.p1));
        return buildResult(convertedRun, convertedRecall, pageDimIds);
    }

    /**
     * Groups the source org (field org) under the source period and the target parent org under
     * the target period, then keeps per period the ids of the orgs still in that list after
     * filterOrgsByMergeStruct runs over it with the context's model, scenario and year. Schemes
     * sharing a period share one list.
     */
    private Map<Long, List<Long>> pickVersionOrgIds(Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase) {
        Map<Long, List<DynamicObject>> periodGroup = new HashMap<>(16);
        for (Map.Entry<Long, DynamicObject> entry : dimAndCase.p1.entrySet()) {
            DynamicObject dimPageObject = entry.getValue();
            long srcPeriodId = InvCasePageDimService.getSrcPeriodId(dimPageObject);
            DynamicObject org = dimPageObject.getDynamicObject("org");
            putOrg2Group(periodGroup, srcPeriodId, org);

            long tarPeriodId = InvCasePageDimService.getTarPeriodId(dimPageObject);
            DynamicObject parentOrg = dimPageObject.getDynamicObject("tarparentorg");
            putOrg2Group(periodGroup, tarPeriodId, parentOrg);
        }
        Map<Long, List<Long>> versionOrgMap = new HashMap<>(periodGroup.size());
        periodGroup.forEach((periodId, list) -> {
            FilterOrgStructParam orgParam = new FilterOrgStructParam(ctx.getModel().getId(),
                    ctx.getScenario().getId(),
                    ctx.getFy().getId(),
                    periodId);
            EntityVersioningUtil.filterOrgsByMergeStruct(orgParam, list);
            List<Long> versionOrgIds = list.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
            versionOrgMap.put(periodId, versionOrgIds);
        });
        return versionOrgMap;
    }

    /**
     * A null org is skipped, so its period may have no entry and the scheme then fails the org
     * check; the period argument is used for source and target periods alike.
     */
    private void putOrg2Group(Map<Long, List<DynamicObject>> periodGroup, long srcPeriodId, DynamicObject org) {
        if (Objects.nonNull(org)) {
            List<DynamicObject> list = periodGroup.computeIfAbsent(srcPeriodId, (v) -> new ArrayList<>());
            list.add(org);
        }
    }

    /**
     * Rejects a scheme whose case status equals the disabled index of CHKFormulaStatusEnum, adding
     * the message to dealInfo and returning a FAIL log; otherwise returns null.
     */
    private DynamicObject reRunCheck(Set<String> dealInfo, DynamicObject dimPageObject, DynamicObject caseObject) {
        long dimPageId = dimPageObject.getLong("id");
        // 案例未启用
        if (caseObject.getString("status").equals(CHKFormulaStatusEnum.disable.getIndex())) {
            String msg = String.format(ResManager.loadKDString("方案%1$s未启用，不可执行操作。", "InvCasePageDimRunService_8", SYSTEM_TYPE, new Object[0]), caseObject.getString("number"));
            dealInfo.add(msg);
            return InvChangeHandleServiceHelper.buildLogDynamicObject(dimPageId, caseObject.getLong("id"), InvCaseHandleRunStatusEnum.FAIL, msg);
        }
        return null;
    }

    /**
     * Builds one CellSet shared by the recall and run steps, so each write sees the earlier writes
     * of the same call. Recalled records null their target cells first, run records then add their
     * amounts on top, and one saveData call stores the cell set with isIncrement deciding the save
     * mode.
     */
    private void runFromRecords(Collection<DynamicObject> runObjects, Collection<DynamicObject> recallObjects, Map<Long, DynamicObject> pageDims,
                                boolean isIncrement, Supplier<Map<Long, List<String>>> dimPage2ScopeRunSupplier) {
        long modelId = this.ctx.getModel().getId();
        // The model number comes from the first run record, or from the first recalled record when
        // there are no run records.
        AnalysisParam analysisParam = new AnalysisParam(modelId, !runObjects.isEmpty() ? runObjects : recallObjects);

        // Reads each recalled scheme's stored account scope and clears it from the scheme object;
        // every recalled record's scheme must be present in pageDims.
        Map<Long, List<String>> dimPage2ScopeRecall = buildDim2ScopeMapAndDelMemberScope(recallObjects, pageDims);
        recallObjects.forEach(dy -> {
            long pageDimId = dy.getLong(PAGE_DIM_ID);
            recallOneRecord(analysisParam, dy, dimPage2ScopeRecall.getOrDefault(pageDimId, Collections.emptyList()));
        });

        // Invoked only after the recall loop has taken and cleared the recalled schemes' scopes.
        Map<Long, List<String>> dimPage2ScopeRun = dimPage2ScopeRunSupplier.get();
        runObjects.forEach(dy -> {
            long pageDimId = dy.getLong(PAGE_DIM_ID);
            // Money of each source row times the record's computetype, e.g. 250 with computetype "
            // -1 " gives -250 after trimming.
            analysisOneRecord(analysisParam, dy, dimPage2ScopeRun.getOrDefault(pageDimId, Collections.emptyList()),
                    (computeType, mdResultSet) -> mdResultSet.getRow().getBigDecimal(FacTabFieldDefEnum.FIELD_MONEY.getField())
                            .multiply(new BigDecimal(computeType.trim()))
            );
        });
        CellSet cellSets = analysisParam.cellSets;
        SaveCommandInfo info = new SaveCommandInfo();
        String modelNumber = analysisParam.modelNumber;
        info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        info.setDimensions(analysisParam.dimKeys);
        // True on the execute and re-run paths, false when replaying after a recall.
        info.setIncrement(isIncrement);
        // Tags the save with source S5 through OlapCommandUtil before writing the cell set.
        OlapCommandUtil.addSourceMeasure(modelNumber, info, OlapSourceEnum.S5);
        OlapServiceHelper.saveData(info, cellSets, modelNumber);
    }

    /**
     * Maps each record's scheme id to the account numbers stored in the scheme's first dimscope
     * row, GZip-decompressed and split on ";", then clears the scheme's dimscope. A scheme met
     * again finds an empty collection, and putIfAbsent keeps its first entry.
     */
    private Map<Long, List<String>> buildDim2ScopeMapAndDelMemberScope(Collection<DynamicObject> recallObjects, Map<Long, DynamicObject> pageDims) {
        Map<Long, List<String>> dimPage2Scope = new HashMap<>(16);

        for (DynamicObject recallObject : recallObjects) {
            long pageDimId = recallObject.getLong(PAGE_DIM_ID);
            DynamicObject pageDimDy = pageDims.get(pageDimId);

            DynamicObjectCollection dimMemNumberDys = pageDimDy.getDynamicObjectCollection("dimscope");
            dimMemNumberDys.forEach(dimMemNumbers -> {
                String dimMemZip = dimMemNumbers.getString("memnumbers");
                String dimMemUncompress = ObjectSerialUtil.uncompress4GZip(dimMemZip);
                List<String> dimMemNumberList = com.google.common.collect.Lists.newArrayList(dimMemUncompress.split(";"));
                dimPage2Scope.putIfAbsent(pageDimId, dimMemNumberList);
            });
            dimMemNumberDys.clear();
        }

        return dimPage2Scope;
    }

    /**
     * Collects the scheme ids of the new run records, so each scheme is handled once however many
     * entries its case has.
     */
    private Map<Long, List<String>> buildDim2ScopeMapAndMemberScope(Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase,
                                                                    List<DynamicObject> allPageDimRun) {
        Set<Long> pageDimIdsRun = allPageDimRun.stream().map(dy -> dy.getLong(PAGE_DIM_ID)).collect(Collectors.toSet());
        return buildDim2ScopeMapAndMemberScope(dimAndCase, pageDimIdsRun, this.ctx.getModel().getId());
    }

    /**
     * Replaces each scheme's dimscope with one row holding its case's expanded account numbers,
     * joined with ";" and GZip-compressed, and maps the scheme id to that list. Expansion happens
     * once per case id and is shared by schemes of the same case. A case without scope rows gives
     * an empty list, no dimscope row and no account filter when the records run.
     */
    private Map<Long, List<String>> buildDim2ScopeMapAndMemberScope(Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase,
                                                                    Set<Long> pageDimIdsRun, long modelId) {
        Map<Long, List<String>> dimPage2Scope = new HashMap<>(16);
        Map<Long, List<String>> case2Scope = new HashMap<>(16);

        pageDimIdsRun.forEach(pageDimId -> {
            DynamicObject pageDimDy = dimAndCase.p1.get(pageDimId);
            DynamicObject caseDy = dimAndCase.p2.get(pageDimId);
            DynamicObjectCollection dimScopePages = pageDimDy.getDynamicObjectCollection("dimscope");
            dimScopePages.clear();
            long caseId = caseDy.getLong("id");
            DynamicObjectCollection dimScopeCase = caseDy.getDynamicObjectCollection("dimscope");
            if (!case2Scope.containsKey(caseId)) {
                List<String> scopeNumbers = new ArrayList<>();
                dimScopeCase.stream().forEach(scope -> {
                    long memberId = scope.getLong("memberid");
                    int scopeValue = scope.getInt("scope");
                    fillScopeNumber(modelId, scopeNumbers, memberId, scopeValue);
                });
                case2Scope.put(caseId, scopeNumbers);
            }
            List<String> memNumberList = case2Scope.get(caseId);
            dimPage2Scope.put(pageDimId, memNumberList);
            if (!memNumberList.isEmpty()) {
                // The new row takes the dimension of the case's first scope row; a non-empty list
                // can only come from scope rows, so such a row exists.
                Object dimension = dimScopeCase.stream().findFirst().map(scope -> scope.get("dimension")).get();
                DynamicObject newMember = dimScopePages.addNew();
                newMember.set("dimension", dimension);
                String memNumbers = String.join(";", memNumberList);
                newMember.set("memnumbers", ObjectSerialUtil.compress4GZip(memNumbers));
            }
        });
        return dimPage2Scope;
    }

    /**
     * Loads the scope member as an account by id and adds to scopeNumbers the number of each
     * member that MembRangeItem matches for the range given by scopeValue.
     */
    private void fillScopeNumber(long modelId, List<String> scopeNumbers, long memberId, int scopeValue) {
        String entityNum = DimEntityNumEnum.ACCOUNT.getEntityNum();
        DynamicObject member = BusinessDataServiceHelper.loadSingle(memberId, entityNum,
                "id,number,longnumber");
        new MembRangeItem(entityNum, memberId, member.getString("number"),
                RangeEnum.getRangeByVal(scopeValue), false, modelId).matchItems(c -> scopeNumbers.add(c.number));
    }

    /**
     * Reads the source cells described by the record's sourcedim, scenario, year and account
     * scope, maps each row to a target cell and adds getMoney's result into the shared cell set.
     * Source rows landing on one target cell accumulate, e.g. 100 and 50 to the same target give
     * 150.
     */
    private void analysisOneRecord(AnalysisParam analysisParam, DynamicObject dynamicObject, List<String> scopeNumbers, BiFunction<String, MDResultSet, BigDecimal> getMoney) {
        String computeType = dynamicObject.getString("computetype");

        String keyEntity = "Entity";
        String targetEntity = dynamicObject.getString("entity");
        String keyPeriodDimensionNum = "Period";
        String targetPeriod = dynamicObject.getString("period");
        String sourceDim = dynamicObject.getString("sourcedim");
        String targetDim = dynamicObject.getString("targetdim");

        // 查询条件
        SQLBuilder sql = new SQLBuilder(analysisParam.modelNumber);
        // 度量
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        sql.setIncludeNull(false);
        // 添加查询维度
        sql.addSelectField(analysisParam.dimKeys);

        // sourcedim already holds Entity, Period and Currency entries, so these filters fix the
        // source org, period and currency.
        String[] sourceDimSplit = sourceDim.split(DIM_SPLIT);
        for (String oneDim : sourceDimSplit) {
            String[] keyAndNumber = oneDim.split(FIELD_VALUE_SPLIT);
            sql.addFilter(keyAndNumber[0], keyAndNumber[1]);
        }

        // 查询条件
        sql.addFilter("Scenario", dynamicObject.getString("scenario"));
        sql.addFilter("Year", dynamicObject.getString("year"));

        if (!scopeNumbers.isEmpty()) {
            sql.addFilter("Account", scopeNumbers.toArray(new String[]{}));
        }

        MDResultSet mdResultSet = OlapServiceHelper.queryData(sql);

        // Target entity and period come from the record fields; targetdim entries are put
        // afterwards and would override them for the same dimension.
        Map<String, String> targetDim2Member = new HashMap<>(16);
        targetDim2Member.put(keyEntity, targetEntity);
        targetDim2Member.put(keyPeriodDimensionNum, targetPeriod);

        // 源与目标维度的映射
        String[] targetDimSplit = targetDim.split(DIM_SPLIT);
        for (String oneDim : targetDimSplit) {
            String[] keyAndNumber = oneDim.split(FIELD_VALUE_SPLIT);
            targetDim2Member.put(keyAndNumber[0], keyAndNumber[1]);
        }

        while (mdResultSet.next()) {
            CellSet cellSets = analysisParam.cellSets;
            String[] dimKeys = analysisParam.dimKeys;
            Long modelId = analysisParam.modelId;

            String[] memberValues = new String[dimKeys.length];
            String[] srcMemberValues = new String[dimKeys.length];

            // A dimension without a target mapping keeps the source member, so unmapped dimensions
            // pass straight through.
            for (int i = 0; i < dimKeys.length; i++) {
                // 从映射中获取指定维度的维值
                String memberConfig = targetDim2Member.get(dimKeys[i]);
                // The source member is also kept for the source-side type check below.
                String srcMemberNumber = mdResultSet.getString(dimKeys[i]);
                srcMemberValues[i] = srcMemberNumber;
                if (Objects.nonNull(memberConfig)) {
                    memberValues[i] = memberConfig;
                } else {
                    memberValues[i] = srcMemberNumber;
                }
            }

            Object originalValue = mdResultSet.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField());
            BigDecimal changeMoney = null;
            // 当属性非数值，或者金额无效时不参与变更
            if (!isNotNumberDataType(dimKeys, modelId, srcMemberValues) && originalValue instanceof Number) {
                changeMoney = getMoney.apply(computeType, mdResultSet);
            }
            // 查询目标位置的金额
            BigDecimal money = (BigDecimal) cellSets.get(memberValues);
            // 最终的金额
            BigDecimal finalMoney = getFinalMoney(money, changeMoney);
            // 非法的数据不填写
            if (!isNotNumberDataType(dimKeys, modelId, memberValues)) {
                cellSets.set(memberValues, FacTabFieldDefEnum.FIELD_MONEY.getField(), finalMoney);
            }
        }
    }

    /**
     * Finds the cube cells the record wrote, by its entity, scenario, year, period, each targetdim
     * entry and the account scope, and sets each found cell to null in the shared cell set;
     * dimensions not named in these filters match any member.
     */
    private void recallOneRecord(AnalysisParam analysisParam, DynamicObject dynamicObject, List<String> scopeNumbers) {
        // 查询条件
        SQLBuilder sql = new SQLBuilder(analysisParam.modelNumber);
        // 度量
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        sql.setIncludeNull(false);
        // 添加查询维度
        sql.addSelectField(analysisParam.dimKeys);

        // 查询条件
        sql.addFilter("Entity", dynamicObject.getString("entity"));
        sql.addFilter("Scenario", dynamicObject.getString("scenario"));
        sql.addFilter("Year", dynamicObject.getString("year"));
        sql.addFilter("Period", dynamicObject.getString("period"));
        String targetDim = dynamicObject.getString("targetdim");
        // Only target-side entries narrow the query, including Currency and Process when
        // configured.
        String[] sourceDimSplit = targetDim.split(DIM_SPLIT);
        for (String oneDim : sourceDimSplit) {
            String[] keyAndNumber = oneDim.split(FIELD_VALUE_SPLIT);
            sql.addFilter(keyAndNumber[0], keyAndNumber[1]);
        }

        if (!scopeNumbers.isEmpty()) {
            sql.addFilter("Account", scopeNumbers.toArray(new String[]{}));
        }

        MDResultSet mdResultSet = OlapServiceHelper.queryData(sql);
        while (mdResultSet.next()) {
            CellSet cellSets = analysisParam.cellSets;
            String[] dimKeys = analysisParam.dimKeys;
            String[] memberValues = new String[dimKeys.length];

            for (int i = 0; i < dimKeys.length; i++) {
                // 取查询结果中的维度成员
                String memberNumber = mdResultSet.getString(dimKeys[i]);
                memberValues[i] = memberNumber;
            }
            // getFinalMoney treats this null as an absent value when a later record writes into
            // the same cell.
            cellSets.set(memberValues, FacTabFieldDefEnum.FIELD_MONEY.getField(), null);
        }
    }


    /**
     * 当源或目标金额科目时文本或日期或占比或枚举时
     *
     * @param dimKeys      模型维度
     * @param modelId      模型id
     * @param memberValues 维度成员编码
     * @return 目标科目是否非数值
     */
    private boolean isNotNumberDataType(String[] dimKeys, Long modelId, String[] memberValues) {
        // The type map is rebuilt on every call, keyed by dimension and member number joined with
        // "_", e.g. Account_A01.
        Map<String, DataTypeEnum> dataTypeCache = getDataTypeCache(modelId, Arrays.asList(dimKeys));
        // True on the first member typed text, date, proportion or enum; a member without a type
        // entry counts as numeric.
        for (int i = 0; i < dimKeys.length; i++) {
            String key = dimKeys[i] + "_" + memberValues[i];
            DataTypeEnum dataTypeEnum = dataTypeCache.get(key);
            if (Objects.nonNull(dataTypeEnum) && (dataTypeEnum.getOIndex().equals(DataTypeEnum.TXT.getOIndex()) || dataTypeEnum.getOIndex().equals(DataTypeEnum.DATETP.getOIndex())
                    || dataTypeEnum.getOIndex().equals(DataTypeEnum.PROPORTION.getOIndex())
                    || dataTypeEnum.getOIndex().equals(DataTypeEnum.ENUMTP.getOIndex()))) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, DataTypeEnum> getDataTypeCache(Long modelId, List<String> dims) {
        Map<String, DataTypeEnum> dataTypeCache = new HashMap<>();
        for (String dim : dims) {
            // Only dimensions listed by getDataTypePerSetDims for the model, or whose member
            // entity is the user-defined member tree, contribute types.
            if (!DataTypeEnum.getDataTypePerSetDims(modelId).contains(dim) && !ChkCheckServiceHelper.getDimMembEntityNumByDimNum(dim).equals("bcm_userdefinedmembertree")) {
                continue;
            }
            Map<String, DataTypeEnum> dataTypeMap = MemberReader.getMemberDataType(modelId, DimEntityNumEnum.getEntieyNumByNumber(dim), dim);
            dataTypeCache.putAll(dataTypeMap);
        }
        return dataTypeCache;
    }

    /**
     * Names of all properties of the run-record entity joined with ",", so queried records carry
     * every field needed for replay and recall.
     */
    private String selectAll() {
        StringJoiner selectProp = new StringJoiner(",");
        MetadataServiceHelper.getDataEntityType(ENTITY_NAME).getProperties().forEach(field -> selectProp.add(field.getName()));
        return selectProp.toString();
    }

    /**
     * Adds the change onto the current cell value: null and 30 gives 30, 100 and 30 gives 130, and
     * a null change returns the current value unchanged, null included.
     */
    private BigDecimal getFinalMoney(BigDecimal money, BigDecimal changeMoney) {
        if (Objects.isNull(money) && Objects.nonNull(changeMoney)) {
            return changeMoney;
        } else if (Objects.nonNull(money) && Objects.nonNull(changeMoney)) {
            return money.add(changeMoney);
        } else {
            return money;
        }
    }

    /**
     * Runs the process-split conversion check for each run record with the entity, currency,
     * process and period parsed from its sourcedim, and maps scheme id to the failure text.
     * Several failing records of one scheme are joined with "、", the newest message first. A
     * dimension absent from sourcedim is passed as null.
     */
    private Map<Long, String> signalConverted(List<DynamicObject> pageDimRun) {
        Map<Long, String> resultMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : pageDimRun) {
            String orgNum = null;
            String tarCurrency = null;
            String process = null;
            String period = null;
            long pk = pageDimFromRunLog(dynamicObject);

            String modelNum = dynamicObject.getString("model");
            String scenarioNum = dynamicObject.getString("scenario");
            String yearNum = dynamicObject.getString("year");
            String sourceDim = dynamicObject.getString("sourcedim");
            String[] dimMem2Num = sourceDim.split(DIM_SPLIT);

            for (String s : dimMem2Num) {
                // Matched by prefix, so any entry whose dimension number starts with one of these
                // words sets that value, and a later match overwrites an earlier one.
                if (s.startsWith("Entity")) {
                    String[] split = s.split(FIELD_VALUE_SPLIT);
                    orgNum = split[1];
                }
                if (s.startsWith("Currency")) {
                    String[] split = s.split(FIELD_VALUE_SPLIT);
                    tarCurrency = split[1];
                }
                if (s.startsWith("Process")) {
                    String[] split = s.split(FIELD_VALUE_SPLIT);
                    process = split[1];
                }
                if (s.startsWith("Period")) {
                    String[] split = s.split(FIELD_VALUE_SPLIT);
                    period = split[1];
                }
            }

            Set<String> rs = ConvertServiceHelper.convert4ProcessSpilt(MemberReader.findModelIdByNum(modelNum), scenarioNum, yearNum, period, orgNum, process, tarCurrency, false);
            // 转换检测有问题
            if (!rs.isEmpty()) {
                String msg = String.format(ResManager.loadKDString("组织+期间+过程（%1$s+%2$s+%3$s）:%4$s", "InvCasePageDimRunService_13", SYSTEM_TYPE, new Object[0]), orgNum, period, process, String.join("|", rs));
                resultMap.compute(pk, (k, v) -> {
                    if (v == null) {
                        return msg;
                    } else {
                        return String.join("、", msg, v);
                    }
                });
            }
        }
        return resultMap;
    }


    /**
     * New run records hold the scheme object in pagedim, while queried records hold its id, so
     * both forms are accepted.
     */
    private long pageDimFromRunLog(DynamicObject dynamicObject) {
        Object dimPage = dynamicObject.get("pagedim");
        if (dimPage instanceof DynamicObject) {
            return ((DynamicObject) dimPage).getLong("id");
        }
        return (long) dimPage;
    }

    /**
     * Attaches conversion failures to the log of each scheme in p1. A scheme without a log gets a
     * new RUN_CONVERTED_FAIL log; an existing SUCCESS log becomes RUN_CONVERTED_FAIL and any other
     * status becomes RECALL_CONVERTED_FAIL, with the failure text as reason.
     */
    private void logConvertedResult(Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> dimAndCase, List<DynamicObject> logs, Map<Long, String> convertedResult) {
        // Logs are indexed by casepagedim; when a scheme has several, only the first one is
        // updated.
        Map<Long, DynamicObject> id2LogDy = logs.stream().collect(Collectors.toMap(dy -> dy.getLong("casepagedim"), dy -> dy, (v1, v2) -> v1));
        for (Map.Entry<Long, DynamicObject> next : dimAndCase.p1.entrySet()) {
            DynamicObject dimPageObject = next.getValue();
            long pk = dimPageObject.getLong("id");
            if (convertedResult.containsKey(pk)) {
                DynamicObject caseObject = dimAndCase.p2.get(next.getKey());
                long caseId = caseObject.getLong("id");
                DynamicObject dynamicObject = id2LogDy.get(pk);
                if (dynamicObject == null) {
                    logs.add(InvChangeHandleServiceHelper.buildLogDynamicObject(
                            pk, caseId,
                            InvCaseHandleRunStatusEnum.RUN_CONVERTED_FAIL, convertedResult.get(pk)));
                    continue;
                }
                InvCaseHandleRunStatusEnum status = InvCaseHandleRunStatusEnum.SUCCESS.getIndex().equals(dynamicObject.getString("status")) ?
                        InvCaseHandleRunStatusEnum.RUN_CONVERTED_FAIL : InvCaseHandleRunStatusEnum.RECALL_CONVERTED_FAIL;
                dynamicObject.set("status", status.getIndex());
                dynamicObject.set("reason", convertedResult.get(pk));
            }
        }
    }

    /**
     * Without run-side failures the recall-side map is returned as is. Otherwise all run-side
     * failures, formatted "id:text" and joined with ";", go to every requested scheme after its
     * own recall text; e.g. run failure 7:X, recall failure Y for scheme 3, ids 3 and 5 give 3 to
     * "Y;7:X" and 5 to "7:X".
     */
    private Map<Long, String> buildResult(Map<Long, String> convertedRunResult, Map<Long, String> convertedRecallResult, Collection<Long> pageDimIds) {
        if (convertedRunResult.isEmpty()) {
            return convertedRecallResult;
        }
        //组装新的执行检测失败信息
        String msg = convertedRunResult.entrySet().stream()
                .map((entry) -> entry.getKey().toString() + ":" + entry.getValue())
                .collect(Collectors.joining(";"));
        Map<Long, String> result = new HashMap<>(pageDimIds.size());
        for (Long pageDimId : pageDimIds) {
            String recallResult = convertedRecallResult.get(pageDimId);
            String finalMsg = recallResult == null ? msg
                    : String.join(";", recallResult, msg);
            result.put(pageDimId, finalMsg);
        }
        return result;
    }

    /**
     * Fields identifying a cell block of run records; recall groups and queries by them.
     */
    private final static String[] commDim = new String[]{"model", "entity", "scenario", "year", "period"};

    /**
     * Per-call state for runFromRecords: the model's dimension numbers in a fixed order, the cell
     * set over them with the money measure, and the model number and id.
     */
    private static class AnalysisParam {
        private String[] dimKeys;
        private CellSet cellSets;
        private String modelNumber;
        private Long modelId;

        public AnalysisParam(long modelId, Collection<DynamicObject> runObjects) {
            this.modelId = modelId;
            Map<String, String> dimensionNumMap = DimensionServiceHelper.getDimensionNumMapped(modelId);
            // dimKeys follows the map's iteration order; the CellSet and every memberValues array
            // are indexed in that same order.
            dimKeys = dimensionNumMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList()).toArray(new String[]{});
            cellSets = new CellSet(dimKeys, new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            cellSets.setFromQuery(false);
            // When the collection is empty the model number stays null.
            runObjects.stream().findFirst().ifPresent(runObject -> modelNumber = runObject.getString("model"));
        }
    }
}
