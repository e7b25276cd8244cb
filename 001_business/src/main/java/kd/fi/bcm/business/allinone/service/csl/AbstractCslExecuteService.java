/*
 * Provides the shared steps that concrete consolidation services build on for one organization
 * node. It wraps the superclass run with merge-status bookkeeping: before execution it may wait
 * for related organizations, marks status "Z" and, for leaves in a full merge, runs reporting
 * rules. Afterwards it writes "C" or "E", depending on whether anything was collected in
 * logCollector, and cleans up progress and caches for the entry context. Script calculations are
 * built as v('dim@member,...') equations, wrapped in run(SCOPE_4_AllInOne, ...) and executed with
 * a scope that getFullScopeInfo narrows to merge-controlled members. The inherited status field is
 * refreshed whenever updateMcStatus runs. The isDoConvert flag, set by executeConvert, decides
 * whether the PC-currency status row is also written.
 */
package kd.fi.bcm.business.allinone.service.csl;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.AbstractExecuteService;
import kd.fi.bcm.business.allinone.service.IAggSpecialScopeAdd;
import kd.fi.bcm.business.allinone.service.ProgressCacheHelper;
import kd.fi.bcm.business.allinone.service.thread.AbortThreadHelper;
import kd.fi.bcm.business.allinone.service.thread.JVMShutdownHook;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.verify.OlapDataVerifyServiceHelper;
import kd.fi.bcm.business.script.AggScriptBuilder;
import kd.fi.bcm.business.script.ScopeBuilder;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.BcmTransferException;
import kd.fi.bcm.computing.ScopeInfo;

import org.apache.commons.collections.CollectionUtils;

/**
 * Subclasses supply the run-script scope through genRunScriptScope and call the protected
 * calculation helpers. The orgNode, _ctx, status, logger and logCollector fields they share are
 * inherited from AbstractExecuteService.
 */
public abstract class AbstractCslExecuteService extends AbstractExecuteService {

    /**
     * 如果数据为空时，是否跳过执行
     */
    protected boolean willBeSkipExecute = false;
    /**
     * 满足过滤条件跳过执行，但不更新状态
     */
    protected boolean willBeSkipExecuteNotUpdateStatus = false;

    /**
     * Set only after executeConvert finishes without an exception, including the path where no
     * conversion route exists and only rules run. While false, updateMcStatus leaves the
     * PC-currency merge row untouched.
     */
    protected boolean isDoConvert = false;


    /**
     * Dimensions that removeEmptyScopeDim never drops, even when their scope array is empty. These
     * are the same preset dimensions whose members getFullScopeInfo filters by merge control.
     */
    private static Set<String> setMergeDimNumberSet;

    static  {
        // Built once per class load and only read afterwards.
        setMergeDimNumberSet= new HashSet<>(Arrays.asList(PresetConstant.ACCOUNT_DIM, PresetConstant.CHANGETYPE_DIM,
                PresetConstant.RULE_DIM, PresetConstant.DATASORT_DIM));
    }
    /**
     * The node is fixed per instance; the execution context is attached later, when executeService
     * runs.
     */
    protected AbstractCslExecuteService(OrgNode orgNode) {
        this.orgNode = orgNode;
    }


    /**
     * When quote locking is on for this model, scenario, year, period and org, the run switches to
     * the scenario the current one quotes. If no quote scenario id is configured (null or not
     * positive), the method returns without calling the superclass, so nothing executes for this
     * org.
     */
    @Override
    public void executeService(ExecuteContext ctx) {

        // Assigned first because the lock check and the scenario lookup both read from _ctx.
        _ctx = ctx;
        if (MergeControlHelper.isQuoteLocked(_ctx.getModel().getId(),
                _ctx.getScenario().getId(), _ctx.getFy().getId(),
                _ctx.getPeriod().getId(), _ctx.getOrg().getId())) {
            // 是否锁定数据引用，如果锁定，取引用数据场景
            IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(_ctx.getModel().getNumber(),
                    _ctx.getScenario().getId());
            // Property values are read as Long; a missing property gives null, which the next
            // check treats as "no quote scenario".
            Long quoteSceneId = (Long) sceneNode.getProperty("scenequote.id");
            if (quoteSceneId == null || quoteSceneId <= 0) {
                return;
            }

            IDNumberTreeNode quoteSceneNode = MemberReader.findScenaMemberById(_ctx.getModel().getNumber(),
                    quoteSceneId);
            // If the quoted scenario cannot be found, execution continues on the original scenario
            // instead of stopping. ctx and _ctx are the same object, so setScenario is also
            // visible through _ctx.
            if (quoteSceneNode != IDNumberTreeNode.NotFoundTreeNode) {
                // 获取引用场景
                ctx.setScenario(SimpleItem.newOne(quoteSceneNode.getId(), quoteSceneNode.getNumber()));
            }
        }
        super.executeService(ctx);
    }


    /**
     * Runs before the main work. It waits for related orgs under the old dispatcher, reloads
     * status and marks the run as started, then computes leaf reporting rules during a full merge.
     */
    @Override
    protected void beforeExecuteService() {

        logger.startWatch();
        // 未启用新调度时，等待相关组织处理完成
        if (!ConfigServiceHelper.getBoolParam(_ctx.getModel().getId(), "isNewDispatcher")) {
            // Failures while waiting are only logged, so a timeout or lookup error never blocks
            // the run.
            try {
                wait4Processing();
            } catch (Exception e) {
                logger.error("wait4Processing error: ", e);
            }
        }
        // The "true" overload stamps begintime and clears endtime. It also reloads status, which
        // the skip checks and willExecByStatus then read.
        updateMcStatus("Z", true);
        try {
            // Only leaves in a full merge run the EC-currency business rules here; parents get
            // their data through aggregation in subclasses.
            if (orgNode.isLeaf() && _ctx.isMergeAll()) {
                doCalcBizRule();
            }
        } catch (Exception e) {
            // Rule errors are logged and collected instead of thrown, so the run continues and
            // afterExecuteService sees a non-empty logCollector.
            logger.error(e);
            collectLog(e);
        }
        logger.infoEnd(String.format(ResManager.loadKDString("组织[%s]执行[beforeExecuteService]耗时",
                "AbstractCslExecuteService_10", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
    }

    /**
     * afterExecuteService  如果成功，则更新C状态，如果执行异常，则更新E状态
     */
    @Override
    protected void  afterExecuteService() {
        // Final status depends on whether anything was collected during the run. An empty
        // logCollector gives "C" and anything collected gives "E".
        logger.startWatch();
        try {
            // willSkipExecuteService is evaluated again here, which recomputes both skip flags
            // from the status loaded in updateMcStatus.
            if (!willSkipExecuteService()) {
                if (0 == logCollector.length()) {
                    updateMcStatus("C", false);
                } else {
                    updateMcStatus("E", false);
                }
            } else {
                // Among skipped runs, only those skipped for lack of data get a status write,
                // without time stamps. Runs skipped by the status filters (submitted, archived,
                // closed period) keep their existing status.
                if (willBeSkipExecute) {
                    if (0 == logCollector.length()) {
                        updateMcStatus("C");
                    } else {
                        updateMcStatus("E");
                    }
                }
            }
        } catch (Exception e) {
            logger.error("All_in_One updateStatus Exception.-" + _ctx.getOrg().number, e);
            collectLog(e);
        } finally {
            // Progress is recorded under the old dispatcher only, and only for leaves or
            // non-consolidation runs. The leaf flag is passed through to the progress cache.
            if (!ConfigServiceHelper.getBoolParam(_ctx.getModel().getId(),
                    "isNewDispatcher")
                    && (orgNode.isLeaf() || !_ctx.isCsl())) {
                // 记录执行进度
                ProgressCacheHelper.setProcess(_ctx.getProgressId(), orgNode.isLeaf());
            }
        }

        // Only the entry context, where the whole task started, tears down task-wide state: the
        // progress entry, the timeout monitor and the outline caches keyed by progress id.
        if (_ctx.isEntryCtx()) {
            try {
                ProgressCacheHelper.removeProcess(_ctx.getProgressId());

                // 任务结束，取消超时监控
                JVMShutdownHook.removeMonitorProgress(_ctx.getProgressId());

                // 清除该进度下的缓存
                MsServiceHelper.invalidateAllCurrOutlineCache(String.valueOf(_ctx.getProgressId()));
                MsServiceHelper.invokeInvalidateOutlineCache(String.valueOf(_ctx.getProgressId()));
                // The intercompany difference check is started only for a full merge with the
                // "CM029" model parameter on. checkUp itself also requires an empty log and no
                // abort.
                if (_ctx.isMergeAll() && ConfigServiceHelper.getBoolParam(_ctx.getModel().getId(),
                        "CM029")) {
                    //校检内部交易差异(调用检查接口)
                    checkUp();
                }
                //消息通知
                sendMessageByCalc();
            } catch (Exception e) {
                // Cleanup errors are collected too, although the status row was already written
                // above.
                logger.error(e);
                collectLog(e);
            }
        }
        logger.infoEnd(String.format(ResManager.loadKDString("组织[%s]执行[afterExecuteService]耗时",
                "AbstractCslExecuteService_11", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
    }

    /**
     * willSkipExecuteService
     *
     * @return boolean
     */
    @Override
    protected boolean willSkipExecuteService() {
        // Computes both flags as a side effect. willBeSkipExecute is true when a leaf has no data.
        // willBeSkipExecuteNotUpdateStatus covers the superclass skip, submitted PC flow, archived
        // data, submitted flow with EC equal to PC, or a closed period. Either flag skips
        // execution, but afterExecuteService writes a status only for the first.
        willBeSkipExecute = !isExistsData4DetailEntity();

        // The conditions short-circuit left to right, so the period-open lookup runs only when
        // every earlier condition is false.
        willBeSkipExecuteNotUpdateStatus = super.willSkipExecuteService()
                || status.getPcFlow().isSubmit()
                || status.getArchive().isArchive()
                //流程已提交且本币与合并币别相同
                || (status.getFlow().isSubmit() && orgNode.getEC().equals(orgNode.getPC()))
                || !OlapDataVerifyServiceHelper.checkPeriodOpenStatus(_ctx.getModel().getId(),
                _ctx.getModel().getNumber(), _ctx.getOrg().getNumber(), _ctx.getScenario().getId(),
                _ctx.getFy().getId(), _ctx.getPeriod().getId());

        return (willBeSkipExecute || willBeSkipExecuteNotUpdateStatus);
    }

    /**
     * Returns addCslCommonScope as the IAggSpecialScopeAdd callback, so aggregation adds the
     * currency and entity scope of this node. Subclasses can override this to add more dimensions.
     */
    protected IAggSpecialScopeAdd addSpecialDimensionScope() {

        return this::addCslCommonScope;

    }

    /**
     * For a leaf, data is always read at the conversion currency on the parent-relation entity.
     * For a non-leaf, a consolidation run (isCsl) does the same, while any other run uses the
     * node's own EC currency and its own entity number.
     */
    protected void addCslCommonScope(AggScriptBuilder ss) {
        if (orgNode.isLeaf()) {
            // 添加币种范围为折算币别
            ss.addDimensionScope(PresetConstant.CURRENCY_DIM, orgNode.getCslCurrency());
            //Entity-组织关系
            ss.addDimensionScope(PresetConstant.ENTITY_DIM, orgNode.getRelaWithParent());
        } else {
            // 添加币种范围
            ss.addDimensionScope(PresetConstant.CURRENCY_DIM, _ctx.isCsl() ? orgNode.getCslCurrency() : orgNode.getEC());
            //Entity-组织关系或组织本身
            ss.addDimensionScope(PresetConstant.ENTITY_DIM, _ctx.isCsl() ? orgNode.getRelaWithParent() : orgNode.getNumber());
        }
    }

    /**
     * 计算CC：存在ARPT时 CC = EJE + ARPT + CADJ，否则 CC = EJE + PC + ADJ
     */
    protected void calculateContribution() {
        // 计算ARPT
        calculateARpt();
        // A dynamically stored CC member is computed on read, so no script is written. ARPT is
        // still calculated above in that case.
        if (MemberReader.isDynamicStorageType(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "CC")) {
            return;
        }
        StringBuilder sb = new StringBuilder();

        // Every term uses the parent-relation entity, so CC is written on the relation member
        // rather than on the organization itself.
        String relaWithParent = orgNode.getRelaWithParent();

        // Example, writing the entity and process dimension numbers as E and P: the script becomes
        // v('E@rel,P@CC')=v('E@rel,P@EJE')+v('E@rel,P@ARPT')+v('E@rel,P@CADJ') when ARPT exists,
        // and uses PC and ADJ in place of ARPT and CADJ otherwise.
        PairList<String, String> left = buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "CC"),
                relaWithParent);

        List<PairList<String, String>> combine = new ArrayList<>(3);

        // buildRight returns one entry per org passed, so each call here adds exactly one term.
        List<PairList<String, String>> eje = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "EJE"),
                relaWithParent);
        combine.addAll(eje);

        // 不存在ARPT处理逻辑
        if (MemberReader.findMemberByNumber(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "ARPT") == IDNumberTreeNode.NotFoundTreeNode) {
            List<PairList<String, String>> pc = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "PC"),
                    relaWithParent);
            List<PairList<String, String>> adj = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "ADJ"),
                    relaWithParent);
            combine.addAll(pc);
            combine.addAll(adj);
        } else {
            List<PairList<String, String>> arpt = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "ARPT"),
                    relaWithParent);
            List<PairList<String, String>> cadj = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "CADJ"),
                    relaWithParent);
            combine.addAll(arpt);
            combine.addAll(cadj);
        }
        // 拼接式子
        sb.append(wrapRunFunction(buildEquation(left, combine)))
                .append(';');
        executeTheRunScript(sb.toString());
    }

    /**
     * Aggregates the Rpt process member through executeAggRule with no extra scope. It is skipped
     * when Rpt is stored dynamically or is not defined in the model.
     */
    protected void calculateRpt() {
        if (MemberReader.isDynamicStorageType(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "Rpt")) {
            return;
        }
        if (MemberReader.findMemberByNumber(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "Rpt")
                != IDNumberTreeNode.NotFoundTreeNode) {
            executeAggRule(PairList.newWithParam(PresetConstant.PROCESS_DIM, "Rpt"),
                    ss -> {});
        }
    }


    /**
     * 当维度“流程”存在成员“ARPT”时，需要计算ARPT成员的值。
     * 即：ADJ+RPT=ARPT
     */
    private void calculateARpt() {
        // ARPT must be stored; a dynamic member is derived on read and needs no script.
        if (MemberReader.isDynamicStorageType(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "ARPT")) {
            return;
        }
        if (MemberReader.findMemberByNumber(_ctx.getModel().number, PresetConstant.PROCESS_DIM, "ARPT") != IDNumberTreeNode.NotFoundTreeNode) {
            StringBuilder sb = new StringBuilder();

            // ADJ is read from the parent-relation entity, while Rpt below is read from the
            // organization's own number. ARPT itself is written on the relation entity.
            String relaWithParent = orgNode.getRelaWithParent();

            PairList<String, String> left = buildLeft(PairList.newWithParam(PresetConstant.PROCESS_DIM, "ARPT"),
                    relaWithParent);

            List<PairList<String, String>> adj = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "ADJ"),
                    relaWithParent);

            // Rpt取所选组织本身的数据
            List<PairList<String, String>> rpt = buildRight(PairList.newWithParam(PresetConstant.PROCESS_DIM, "Rpt"),
                    orgNode.getNumber());

            // Two terms are added, giving v(rel ARPT)=v(rel ADJ)+v(org Rpt).
            List<PairList<String, String>> combine = new ArrayList<>(2);
            combine.addAll(adj);
            combine.addAll(rpt);

            // 拼接式子
            sb.append(wrapRunFunction(buildEquation(left, combine)))
                    .append(';');
            executeTheRunScript(sb.toString());
        }


    }

    /**
     * Decides whether a leaf has any data worth processing. The global "notSkipNoDataOrg" switch
     * and every non-leaf node always count as having data. A leaf is checked with a single-row
     * query filtered on its own number or its parent relation, plus year, period and scenario.
     */
    private boolean isExistsData4DetailEntity() {
        if (ConfigServiceHelper.getGlobalBoolParam("notSkipNoDataOrg")) {
            return true;
        }
        // 非明细组织不判断是否存在数据
        if (!orgNode.isLeaf()) {
            return true;
        }
        SQLBuilder sql = new SQLBuilder(_ctx.getModel().number);
        sql.addFilter(PresetConstant.ENTITY_DIM, orgNode.getNumber(), orgNode.getRelaWithParent());
        sql.addFilter(PresetConstant.FY_DIM, _ctx.getFy().number);
        sql.addFilter(PresetConstant.PERIOD_DIM, _ctx.getPeriod().number);
        sql.addFilter(PresetConstant.SCENE_DIM, _ctx.getScenario().number);
        // Only existence matters, so one row and one column are enough.
        sql.setTop(1);
        sql.addSelectField(PresetConstant.ENTITY_DIM);
        return OlapServiceHelper.queryData(sql).getFetchSize() > 0;
    }

    /**
     * Runs the EIRpt and ERAdj rules at the EC currency, then saves the org cache, but only when
     * willExecByStatus allows it for the EC side.
     */
    protected void doCalcBizRule() {
        if (willExecByStatus(true, _ctx.isSkipEcRule())) {
            getBizRuleExecuteService().executeRule(Lists.newArrayList("EIRpt",
                   "ERAdj"), orgNode.getEC());
            logger.info(String.format(ResManager.loadKDString("组织[%s]合并执行[报表计算]耗时",
                    "AbstractCslExecuteService_12", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
            // 保存计算后的组织缓存
            saveOrgCacheByCalc();
        }
    }



    /**
     * Conversion is gated on the PC side: PC flow status, convert status and the skip-PC-rule
     * option.
     */
    protected void doConvert() {
        if (willExecByStatus(false, _ctx.isSkipPcRule())) {
            executeConvert();
            logger.info(String.format(ResManager.loadKDString("组织[%s]合并执行[报表折算]耗时",
                    "AbstractCslExecuteService_13", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
        }
    }

    /**
     * 为了聚合计算打包scope。
     *
     * @param script 语句，会被打包成 ：run(SCOPE_4_AllInOne,"script")
     * @return java.lang.String
     */
    protected String wrapRunFunction(String script) {
        // The script is inserted between double quotes without escaping, so it must not contain a
        // double quote. Example: "A=B" becomes run(SCOPE_4_AllInOne,"A=B").
        return "run(SCOPE_4_AllInOne,\"" + script + "\")";
    }

    /**
     * 多组织，固定之外的附加其他维度 生成多个run方法的需要的参数
     *
     * @param vs
     * @param orgs :组织的成员编码
     * @return java.util.List
     */
    protected List<PairList<String, String>> buildRight(PairList<String, String> vs, String... orgs) {
        // Returns one PairList per org, in the order given. An empty org list gives an empty
        // result.
        return buildV(vs, orgs);
    }

    /**
     * 构建左边参数
     *
     * @param vs
     * @param orgs
     * @return kd.fi.bcm.common.PairList<java.lang.String, java.lang.String>
     */
    protected PairList<String, String> buildLeft(PairList<String, String> vs, String... orgs) {
        // Needs at least one org; with none, get(0) throws IndexOutOfBoundsException.
        return buildV(vs, orgs).get(0);
    }

    /**
     * Each result starts with the entity pair and then copies every pair of vs in order. Example:
     * vs [P@CC] with orgs "a","b" gives [[E@a,P@CC],[E@b,P@CC]]. The entity pair is always
     * present, so buildVParameter never receives an empty list.
     */
    protected List<PairList<String, String>> buildV(PairList<String, String> vs, String... orgs) {
        List<PairList<String, String>> pairs = new ArrayList<>(orgs.length);

        for (String org : orgs) {
            PairList<String, String> p = new PairList<>();
            p.addPair(PresetConstant.ENTITY_DIM, org);
            vs.forEach(e -> p.addPair(e.p1, e.p2));
            pairs.add(p);
        }

        return pairs;
    }


    /**
     * 左边是一条PairList<维度number, 成员number>
     * 右边是多条List<PairList<维度number, 成员number>>
     * 二者是等式的左右两边。
     *
     * @param left
     * @param right
     * @return java.lang.String
     */
    protected String buildEquation(PairList<String, String> left, List<PairList<String, String>> right) {
        // Produces left=term1+term2+... with no spaces. The trailing '+' is removed afterwards,
        // which assumes right has at least one entry; with an empty list the '=' would be removed
        // instead.
        StringBuilder sb = new StringBuilder();

        sb.append(buildVParameter(left));
        sb.append('=');
        for (PairList<String, String> v : right) {
            sb.append(buildVParameter(v));
            sb.append('+');
        }
        // 去除最后+号
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Runs the script on the model's OLAP cube with SCOPE_4_AllInOne bound to the filtered scope,
     * matching the name wrapRunFunction puts in the run call. The source type marks written data
     * as C1.
     */
    protected void executeTheRunScript(String script) {
        Map<String, Object> params = new HashMap<>(16);
        // 传入scopeInfo参数
        params.put("SCOPE_4_AllInOne", getFullScopeInfo());
        // 设置数据来源类型
        params.put("sourceType", OlapSourceEnum.C1.getType());
        OlapServiceHelper.excuteScript(_ctx.getModel().number, script, params);
    }

    /**
     * 获取包含所有维度的scope，并按合并控制过滤成员。
     *
     * @return kd.fi.bcm.computing.ScopeInfo 包含 所有维度
     */
    protected ScopeInfo getFullScopeInfo() {
        // 由子类控制scope
        ScopeBuilder ss = genRunScriptScope();

        // Used both to test which dimensions the model has and, through it, to read the model's
        // merge-control lists.
        Long modelId = _ctx.getModel().getId();
        // 获取当前模型下的所有维度number
        Set<String> allDimNumberSet = getAllDimNumberByModel(modelId);

        //变动类型
        Recorder<Boolean> changeTypeRecorder = new Recorder<>(Boolean.TRUE);
        // Copied into a mutable list because retainAll below narrows it in place.
        List<String> mergeChangeTypes = new ArrayList<>(MergeControlHelper.getMergeChangeType(modelId));

        //获取自定义维度的List集合
        List<String> allUserDefineDimNumList = MergeControlHelper.getUserDefineDimensionNumListByModel(modelId);

        // 如果是从报表点进来的，并且包含未合并成员，不需要移除那些未合并成员
        if (_ctx.isFromRpt() && _ctx.isContainNotMergeMember()) {
            // Recorder serves as a mutable holder the lambda can update. Finding a change-type
            // scope marks the dimension as handled and intersects it with the merge change types.
            ss.getScopes().forEach(scope -> {
                if (scope.getDimNum().equals(PresetConstant.CHANGETYPE_DIM)) {
                    changeTypeRecorder.setRecord(Boolean.FALSE);
                    mergeChangeTypes.retainAll(Arrays.asList(scope.getScope()));
                    scope.setScope(mergeChangeTypes.toArray(new String[0]));
                }
            });
            // Added only when no change-type scope existed; the list is then still the full merge
            // list because retainAll never ran on it.
            if (allDimNumberSet.contains(PresetConstant.CHANGETYPE_DIM) && changeTypeRecorder.getRecord()) {
                ss.addDimensionScope(PresetConstant.CHANGETYPE_DIM, mergeChangeTypes.toArray(new String[0]));
            }
            // Drops non-preset dimensions whose scope ended up empty before the ScopeInfo is
            // built.
            this.removeEmptyScopeDim(ss, allUserDefineDimNumList);
            return ss.genScopeInfo();
        }

        //获取合并科目
        List<String> mergeAccounts = new ArrayList<>(MergeControlHelper.getMergeAccounts(modelId));
        //科目
        Recorder<Boolean> accountRecorder = new Recorder<>(Boolean.TRUE);
        //准则
        Recorder<Boolean> mgRecorder = new Recorder<>(Boolean.TRUE);
        //数据分类
        Recorder<Boolean> dsRecorder = new Recorder<>(Boolean.TRUE);
        //已经处理过的自定义维度
        Set<String> hasDealUserDefineDimSet = new HashSet<>(6);
        // 已有scope的维度只保留合并成员
        ss.getScopes().forEach(scope -> {

            if (scope.getDimNum().equals(PresetConstant.ACCOUNT_DIM)) {
                accountRecorder.setRecord(Boolean.FALSE);
                mergeAccounts.retainAll(Arrays.asList(scope.getScope()));
                scope.setScope(mergeAccounts.toArray(new String[0]));
            }
            //变动类型
            if (scope.getDimNum().equals(PresetConstant.CHANGETYPE_DIM)) {
                changeTypeRecorder.setRecord(Boolean.FALSE);
                mergeChangeTypes.retainAll(Arrays.asList(scope.getScope()));
                scope.setScope(mergeChangeTypes.toArray(new String[0]));
            }

            // Read once per scope inside the loop. When true, rule, data sort and user-defined
            // scopes keep their members unfiltered.
            boolean isNotFilterMember = ConfigServiceHelper.getBoolParam(modelId, "isNotFilterMember");
            if (!isNotFilterMember) {
                //准则
                if (scope.getDimNum().equals(PresetConstant.RULE_DIM)) {
                    mgRecorder.setRecord(Boolean.FALSE);
                    List<String> mergeMultiGAAP = new ArrayList<>(MergeControlHelper.getMergeMembers(this._ctx.getModel().getNumber(), PresetConstant.RULE_DIM));
                    mergeMultiGAAP.retainAll(Arrays.asList(scope.getScope()));
                    scope.setScope(mergeMultiGAAP.toArray(new String[0]));
                }
                // 数据分类
                if (scope.getDimNum().equals(PresetConstant.DATASORT_DIM)) {
                    dsRecorder.setRecord(Boolean.FALSE);
                    List<String> mergeDataSort = new ArrayList<>(MergeControlHelper.getMergeMembers(this._ctx.getModel().getNumber(), PresetConstant.DATASORT_DIM));
                    mergeDataSort.retainAll(Arrays.asList(scope.getScope()));
                    scope.setScope(mergeDataSort.toArray(new String[0]));
                }
                //自定义维度
                if (allUserDefineDimNumList.contains(scope.getDimNum())) {
                    // Remembered so the loop after the forEach does not add a second scope for
                    // this dimension.
                    hasDealUserDefineDimSet.add(scope.getDimNum());
                    List<String> mergeUserDefine = new ArrayList<>(MergeControlHelper.getMergeMembers(this._ctx.getModel().getNumber(), scope.getDimNum()));
                    mergeUserDefine.retainAll(Arrays.asList(scope.getScope()));
                    scope.setScope(mergeUserDefine.toArray(new String[0]));

                }

            }

        });


        //科目维度未在scope中且存在非合并科目时，添加合并科目范围
        if (accountRecorder.getRecord() && checkDimExistNoMergeMember(this._ctx.getModel().getNumber(), PresetConstant.ACCOUNT_DIM)) {
            ss.addDimensionScope(PresetConstant.ACCOUNT_DIM, mergeAccounts.toArray(new String[0]));
        }
        //模型中存在变动类型维度且未在scope中时，添加合并变动类型
        if (allDimNumberSet.contains(PresetConstant.CHANGETYPE_DIM) && changeTypeRecorder.getRecord()) {
            ss.addDimensionScope(PresetConstant.CHANGETYPE_DIM, mergeChangeTypes.toArray(new String[0]));
        }
        boolean isNotFilterMember = ConfigServiceHelper.getBoolParam(modelId, "isNotFilterMember");
        if (!isNotFilterMember) {
            // 准则 RULE
            if (allDimNumberSet.contains(PresetConstant.RULE_DIM) && mgRecorder.getRecord()
                    && checkDimExistNoMergeMember(this._ctx.getModel().getNumber(), PresetConstant.RULE_DIM)) {
                List<String> ruleMergeMembers = new ArrayList<>(MergeControlHelper.getMergeMembers(this._ctx.getModel().getNumber(), PresetConstant.RULE_DIM));
                // An empty merge list adds nothing, leaving the dimension unrestricted instead of
                // matching no members.
                if (!ruleMergeMembers.isEmpty()) {
                    ss.addDimensionScope(PresetConstant.RULE_DIM, ruleMergeMembers.toArray(new String[0]));
                }
            }

            // 数据分类 DATASORT
            if (allDimNumberSet.contains(PresetConstant.DATASORT_DIM) && dsRecorder.getRecord()
                    && checkDimExistNoMergeMember(this._ctx.getModel().getNumber(), PresetConstant.DATASORT_DIM)) {
                List<String> dataSortMergeMembers = new ArrayList<>(MergeControlHelper.getMergeMembers(this._ctx.getModel().getNumber(), PresetConstant.DATASORT_DIM));
                if (!dataSortMergeMembers.isEmpty()) {
                    ss.addDimensionScope(PresetConstant.DATASORT_DIM, dataSortMergeMembers.toArray(new String[0]));
                }
            }

            // User-defined dimensions already handled in the loop above are skipped, as is any
            // dimension without non-merge members.
            for (String userDefineDim : allUserDefineDimNumList) {
                if (!hasDealUserDefineDimSet.contains(userDefineDim)
                        && checkDimExistNoMergeMember(this._ctx.getModel().getNumber(), userDefineDim)) {
                    List<String> userDefineMergeMembers = new ArrayList<>(MergeControlHelper.getMergeMembers(this._ctx.getModel().getNumber(), userDefineDim));
                    if (!userDefineMergeMembers.isEmpty()) {
                        ss.addDimensionScope(userDefineDim, userDefineMergeMembers.toArray(new String[0]));
                    }
                }
            }
        }

        // 移除多余维度
        if (_ctx.isFromRpt()) {
            this.removeEmptyScopeDim(ss, allUserDefineDimNumList);
        }

        return ss.genScopeInfo();
    }

    /**
     * 移除维度下面没有scope
     *
     * @param allUserDefineDimNumList
     * @return void
     */
    private void removeEmptyScopeDim(ScopeBuilder scopeBuilder, List<String> allUserDefineDimNumList) {
        // An explicit iterator is used so entries can be removed while iterating.
        Iterator<ScopeBuilder.DimensionScopeInfo> iterator = scopeBuilder.getScopes().iterator();
        while (iterator.hasNext()) {
            ScopeBuilder.DimensionScopeInfo scope = iterator.next();
            // 如果当前维度为预置维度或者自定义维度，则不进行处理
            if (setMergeDimNumberSet.contains(scope.getDimNum()) || allUserDefineDimNumList.contains(scope.getDimNum())) {
                continue;
            }
            int scopeCount = scope.getScope().length;
            if (scopeCount == 0) {
                iterator.remove();
            }
        }
    }

    /**
     * Reads the model's dimension numbers from the id-to-number half of the cached pair; the
     * number-to-id half is not used.
     */
    private Set<String> getAllDimNumberByModel(long modelId) {
        Pair<Map<Long, String>, Map<String, Long>> modelDimIDAndNumberMapPair =
                MemberReader.getModelDimIDAndNumberMap(modelId);

        // 所有维度的ID和number的关系
        Map<Long, String> idToNumberMap = modelDimIDAndNumberMapPair.p1;

        return new HashSet<>(idToNumberMap.values());
    }

    /**
     * 如果当前维度下存在非合并成员，则返回true
     *
     * @param modelNumber
     * @param dimNumber
     * @return boolean
     */
    private boolean checkDimExistNoMergeMember(String modelNumber, String dimNumber) {
        // True when the merge-control helper lists at least one member of the dimension as
        // excluded from merging.
        List<String> noMergeMembers = MergeControlHelper.getNoMergeMembersForAllInOneMerge(modelNumber, dimNumber);
        return !noMergeMembers.isEmpty();
    }

    protected abstract ScopeBuilder genRunScriptScope();

    /**
     * Adds the process member to the standard aggregation dimensions: EJE for leaves and for
     * consolidation runs, CT for non-consolidation runs on parent nodes.
     */
    protected PairList<String, String> getAggDims(String modelNumber) {
        PairList<String, String> aggDims = getNormalAggDims(true, modelNumber);
        if (orgNode.isLeaf()) {
            aggDims.addPair(PresetConstant.PROCESS_DIM, "EJE");
        } else {
            aggDims.addPair(PresetConstant.PROCESS_DIM, _ctx.isCsl() ? "EJE" : "CT");
        }
        return aggDims;
    }


    protected void executeAdjAndElimBizRule() {
        // Runs the adjustment and elimination rules of the model's unit process at the node's PC
        // currency.
        executeBizRule(MergeControlHelper.getUnitProcess(_ctx.getModel().getId()), orgNode.getPC());
    }

    /**
     * Decision table: when flow is not needed, the result is false. When flow and calculation are
     * both needed, it is true. When flow is needed but calculation is not, the result is the
     * inverse of isSkipExec. isEC picks the EC flow and calculate status, otherwise the PC flow
     * and convert status.
     */
    private boolean willExecByStatus(boolean isEC, boolean isSkipExec) {
        boolean isFlowNeed;
        boolean isCalcNeed;
        if (isEC) {
            isFlowNeed = status.getFlow().isNeeded();
            isCalcNeed = status.getCalculate().isNeeded();
        } else {
            isFlowNeed = status.getPcFlow().isNeeded();
            isCalcNeed = status.getConvert().isNeeded();
        }
        logger.info(String.format("org[%s] willExecByStatus params: isEC=%s,isFlowNeed=%s,isCalcNeed=%s,isSkipExec=%s", orgNode.getNumber(), isEC, isFlowNeed, isCalcNeed, isSkipExec));
        if (isFlowNeed) {
            if (isCalcNeed) {
                return true;
            } else {
                return !isSkipExec;
            }
        } else {
            return false;
        }
    }

    /**
     * 把PairList<String, String> 变成 v('key1@value1,key2@value2,key3@value3')
     *
     * @param p
     * @return java.lang.String
     */
    private String buildVParameter(PairList<String, String> p) {
        // Builds v('k1@v1,k2@v2'): each pair is appended followed by a comma, and the last comma
        // is deleted. Example: [E@a,P@CC] gives v('E@a,P@CC').
        StringBuilder str = new StringBuilder();
        str.append("v('");

        p.forEach(e -> str.append(String.format("%s%s%s,", e.p1, "@", e.p2)));

        str.deleteCharAt(str.length() - 1);
        str.append("')");
        return str.toString();
    }

    /**
     * 组织折算 only
     */
    private void executeConvert() {
        // Nodes at level 2 or above in the tree are not converted; the log message calls them top
        // nodes.
        if (orgNode.getLevel() <= 2) {
            logger.info(String.format(ResManager.loadKDString("组织[%s]顶级节点不折算",
                    "AbstractCslExecuteService_14", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
            return;
        }
        // With equal EC and PC there is nothing to convert, and isDoConvert stays false.
        if (orgNode.getEC().equals(orgNode.getPC())) {
            logger.info(String.format(ResManager.loadKDString("组织[%s]相同币别不折算",
                    "AbstractCslExecuteService_15", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
            return;
        }
        BaseData baseData = new BaseData(_ctx.getModel().getId(), _ctx.getScenario(), _ctx.getFy(),
                _ctx.getPeriod());
        PairList<Long, String> cvtPaths = ConvertServiceHelper.getOrgConvertPath(baseData, SimpleVo.newOne(this._ctx.getOrg()));
        // The path list is stored on the context before conversion, so later steps can read the
        // paths used in this run.
        this._ctx.setNowPaths(cvtPaths.toList());
        try {
            // Without a conversion path, the IRpt and RAdj rules still run at the PC currency.
            if (CollectionUtils.isEmpty(cvtPaths.toList())) {
                logger.info(String.format(ResManager.loadKDString("组织[%s]合并不存在折算路径，只执行规则",
                        "AbstractCslExecuteService_17", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
                getBizRuleExecuteService().executeRule(Arrays.asList("IRpt","RAdj"), orgNode.getPC());
            } else {
                Pair<Long, String> model = SimpleItem.toPair(this._ctx.getModel());
                Pair<Long, String> entity = SimpleItem.toPair(this._ctx.getOrg());
                Pair<Long, String> fy = SimpleItem.toPair(this._ctx.getFy());
                Pair<Long, String> period = SimpleItem.toPair(this._ctx.getPeriod());
                Pair<Long, String> scenario = SimpleItem.toPair(this._ctx.getScenario());
                // With template ids, conversion runs once per template and each template's
                // messages are added to the context. Without them, a single pass over the path
                // runs, honouring the force-execute flag.
                if (CollectionUtils.isNotEmpty(_ctx.getTempids())) {
                    for (Long l : _ctx.getTempids()) {
                        long tmplId = l;
                        Set<String> msg = ConvertServiceHelper.convertByPath(tmplId, cvtPaths.toList(), model, entity,
                                fy, period, scenario);
                        _ctx.appendErrorMsg(msg);
                    }
                } else {
                    Set<String> msg = ConvertServiceHelper.convertByPath(cvtPaths.toList(), model, entity,
                            fy, period, scenario, false,_ctx.isForceExec());
                    _ctx.appendErrorMsg(msg);
                }
            }

            // Reached only if no exception occurred, so a failed conversion leaves the PC status
            // row unchanged.
            this.isDoConvert = true;
        } catch (Exception e2) {
            // The exception is collected, so afterExecuteService will mark the run "E".
            collectLog(e2);
            logger.error(e2.getMessage(), e2);
        }
    }

    private void checkUp() {
        //报错，中止，则不处理
        if (0 == logCollector.length() && !AbortThreadHelper.isAbortMergerProcess(_ctx.getProgressId())) {
            ThreadPoolService.runInThread(() -> {
                FixedItem fixedItem = FixedItem.newOne(_ctx.getModel(),
                        _ctx.getScenario(), _ctx.getFy(), _ctx.getPeriod());
                //[校检内部交易差异]任务
                DynamicObject obj = MergeControlService.getInstance().saveProgressInfo(fixedItem, _ctx.getOrg().getId(),
                        MergeTaskTypeEnum.CheckUp.getCode());
                // The saved progress record's id links the check task to the progress entry just
                // created.
                MergeControlService.getInstance().checkUpChk(fixedItem,
                        _ctx.getOrg(), obj.getLong("id"), true, "0");
            });
        }
    }

    protected void generateDataOfCurrPeriodOrYDT() {
        // Requires the "isPeriodOrYDT" parameter, a non-null EC and a needed flow. Data is
        // generated at the EC currency, with a null id in the currency pair.
        if (ConfigServiceHelper.getBoolParam(_ctx.getModel().getId(), "isPeriodOrYDT")
                && orgNode.getEC() != null
                && status.getFlow().isNeeded()) {
            ConvertServiceHelper.generateDataOfCurrPeriodOrYDT(SimpleItem.toPair(_ctx.getModel()),
                    SimpleItem.toPair(_ctx.getOrg()),
                    SimpleItem.toPair(_ctx.getFy()),
                    SimpleItem.toPair(_ctx.getPeriod()),
                    SimpleItem.toPair(_ctx.getScenario()),
                    Pair.onePair(null, orgNode.getEC()),
                    false);
        }
    }

    /**
     * 更新合并状态及开始/结束时间
     *
     * @param status 状态
     * @param isBegin 是否为开始执行
     */
    private void updateMcStatus(String status, boolean isBegin) {
        // Reloads merge data each call and refreshes status, so later status checks see the latest
        // stored state.
        MergeData mergeData = loadMergeData();
        this.status = mergeData.getMergeStatus();
        DynamicObject ecData = mergeData.getEcData();
        DynamicObject pcData = mergeData.getPcData();

        List<DynamicObject> dynList = new ArrayList<>();
        // The EC row is written only when needUpdateCalStatus is true. A start call clears endtime
        // so a stale finish time does not remain from an earlier run.
        if (ecData != null && needUpdateCalStatus()) {
            ecData.set("calculatestatus", status);
            if (isBegin) {
                ecData.set("begintime", TimeServiceHelper.now());
                ecData.set("endtime", null);
            } else {
                ecData.set("endtime", TimeServiceHelper.now());
            }
            ecData.set("progressid", _ctx.getProgressId());
            dynList.add(ecData);
        }

        // The PC row is written only after a conversion ran and when the currencies differ; with
        // equal currencies the EC row already carries the status.
        if (this.isDoConvert) {
            if (pcData != null) {
                if (!Objects.equals(orgNode.getEC(), orgNode.getPC())) {
                    pcData.set("calculatestatus", status);
                    if (isBegin) {
                        pcData.set("begintime", TimeServiceHelper.now());
                        pcData.set("endtime", null);
                    } else {
                        pcData.set("endtime", TimeServiceHelper.now());
                    }
                    pcData.set("progressid", _ctx.getProgressId());
                    dynList.add(pcData);
                }
            }
        }

        // Both rows are saved in one update call; nothing is saved when neither qualified.
        if (!dynList.isEmpty()) {
            SaveServiceHelper.update(dynList.toArray(new DynamicObject[0]));
        }

    }

    /**
     * 只更新合并状态
     *
     * @param status 状态
     */
    private void updateMcStatus(String status) {
        // Same row selection as the overload above, but begintime and endtime are left unchanged.
        // It is used for runs skipped for lack of data.
        MergeData mergeData = loadMergeData();
        this.status = mergeData.getMergeStatus();
        DynamicObject ecData = mergeData.getEcData();
        DynamicObject pcData = mergeData.getPcData();

        List<DynamicObject> dynList = new ArrayList<>();
        if (ecData != null && needUpdateCalStatus()) {
            ecData.set("calculatestatus", status);
            ecData.set("progressid", _ctx.getProgressId());
            dynList.add(ecData);
        }

        if (this.isDoConvert) {
            if (pcData != null) {
                if (!Objects.equals(orgNode.getEC(), orgNode.getPC())) {
                    pcData.set("calculatestatus", status);
                    pcData.set("progressid", _ctx.getProgressId());
                    dynList.add(pcData);
                }
            }
        }

        if (!dynList.isEmpty()) {
            SaveServiceHelper.update(dynList.toArray(new DynamicObject[0]));
        }
    }


    protected void doExtDimensionDataConvert() {
        // Extension-dimension conversion runs only when the model enables "isConvertExtend" and
        // the inherited isExistExtDimension flag is set.
        long modelId = _ctx.getModel().getId();
        boolean isConvertExtend = ConfigServiceHelper.getBoolParam(modelId, "isConvertExtend");
        if (isConvertExtend && isExistExtDimension) {
            ResultBox resultBox = ExtConvertServiceHelper.convertExtModelsForMerge(_ctx);
            // A failed result is turned into a collected exception, so it marks the run "E"
            // without stopping the remaining steps.
            if (resultBox.isNotSuccess()) {
                String errorExtMsg = String.format(ResManager.loadKDString("组织[%s]合并执行拓展维折算异常:",
                        "AbstractCslExecuteService_16", "fi-bcm-business", new Object[0]), orgNode.getNumber());
                collectLog(new BcmTransferException(errorExtMsg + resultBox.getMessageText()));
            }
        }
    }

    /**
     * 自己、父节点或子节点存在其他进行中的合并进度时，休眠等待
     */
    private void wait4Processing() {
        // Waits while this org, the parents of all its shared nodes, or its children have merge
        // data in progress under another progress id. It polls up to 50 times, with a lock wait of
        // up to 10 seconds and a 10-second sleep per round. The wait ends early on abort or when
        // none are in progress, and gives up silently after the last try.
        long modelId = _ctx.getModel().getId();

        long scenarioId = _ctx.getScenario().getId();
        long fyId = _ctx.getFy().getId();
        long periodId = _ctx.getPeriod().getId();

        long entryOrgId = _ctx.getEntryOrgId();
        long orgId = _ctx.getOrg().getId();
        long progressId = _ctx.getProgressId();
        String orgNumber = _ctx.getOrg().getNumber();

        // Only orgs within the entry org's share range can conflict, so others return at once.
        Set<String> allShareNumbers = MergeControlHelper.getAllShareNumbers(modelId, entryOrgId);
        // 如果不在共享范围内则跳过
        if (!allShareNumbers.contains(orgNumber)) {
            return;
        }
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, orgId);

        List<IDNumberTreeNode> shareNodes = org.getBaseTreeNode().getShareNodes();
        // The base node is added so its own parent is included alongside the parents of its share
        // copies.
        shareNodes.add(org.getBaseTreeNode());

        Set<String> parentNumbers = shareNodes.stream().map(o -> o.getParent().getNumber()).collect(Collectors.toSet());
        Set<String> childrenNumbers = org.getChildren().stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());

        // Together these cover the org itself, every parent of its copies, and its direct
        // children.
        Set<String> allNumbers = new HashSet<>(16);
        allNumbers.add(orgNumber);
        allNumbers.addAll(parentNumbers);
        allNumbers.addAll(childrenNumbers);

        int maxTimes = 50;
        // 每次等待10s
        long millis = 10000L;
        int i = 0;
        // i is incremented before the body runs, so the message reports attempts starting at 1.
        while (i++ < maxTimes) {
            boolean isAbort = AbortThreadHelper.isAbortMergerProcess(progressId);
            if (isAbort) {
                return;
            }

            Set<String> onNumbers = new HashSet<>(16);
            // The lock key joins model, scenario, year and period without separators, so all runs
            // on the same model, scenario, year and period share one lock; it serializes the
            // in-progress check against the status write below.
            try (DLock lock = DLock.create("MergeControlWait4Processing-"
                    + modelId + scenarioId + fyId + periodId)) {
                if (lock.tryLock(millis)) {
                    try {
                        // Checked under the lock so another waiting org cannot see "none in
                        // progress" at the same moment and start too. The "Z" status write inside
                        // the lock makes this org visible as in progress before the lock is
                        // released.
                        onNumbers = MergeControlHelper.batchGetMcDataInProgress(modelId, scenarioId, fyId, periodId, allNumbers, progressId);
                        if (onNumbers.isEmpty()) {
                            updateMcStatus("Z", true);
                            break;
                        }
                    } finally {
                        lock.unlock();
                    }
                }
            }

            // When the lock was not obtained, onNumbers is still empty and the message lists no
            // orgs.
            String msg = String.format("Org [%s-%d] waiting for [%s] has on processing %d times",
                    orgNumber, orgNode.getId(), Joiner.on(",").join(onNumbers), i);

            // The latest wait message is stored under the org's cache key so it can be read while
            // the merge is still running.
            AppCacheServiceHelper.put(packCacheKey(orgNumber), "\n###############"+ msg +"##############\n");
            logger.info(msg);
            try {
                // Sleeps even after a failed tryLock, so one round can take up to about 20
                // seconds.
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // The interrupt is only logged and the loop keeps waiting.
                logger.error(e);
            }
        }
    }

    /**
     * 保存缓存数据
     */
    protected void saveOrgCacheByCalc() {
        // Saves the org cache after calculation, keyed by progress id, org number and model id.
        MergeControlService.getInstance().saveOrgCacheByCalc(_ctx.getProgressId(), _ctx.getOrg().getNumber(), _ctx.getModel().getId());
    }


    /**
     * 消息通知
     */
    private void sendMessageByCalc() {
        // Sends the calculation notification for the whole task, using the entry org and the fixed
        // model, scenario, year and period.
        MergeControlService.getInstance().sendMessageByCalc(_ctx.getProgressId(), _ctx.getEntryOrgId(),
                FixedItem.newOne(_ctx.getModel(), _ctx.getScenario(), _ctx.getFy(), _ctx.getPeriod()));
    }

    /**
     * 是否需要更新计算状态：全部合并，或非全部合并时为入口上下文
     *
     * @return boolean
     */
    protected boolean needUpdateCalStatus() {
        // Simplifies to isMergeAll() or isEntryCtx(). For a partial merge, only the entry org's
        // status row is written.
        return this._ctx.isMergeAll()
                || (!this._ctx.isMergeAll() && this._ctx.isEntryCtx());
    }

}
