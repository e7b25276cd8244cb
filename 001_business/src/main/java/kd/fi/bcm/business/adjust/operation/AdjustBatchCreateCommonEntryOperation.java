/*
 * Regenerates the automatic adjustment documents (bcm_rptadjust) that common adjustment templates
 * produce for one consolidation unit in the context's model, scenario, year and period. generate()
 * first deletes the common-paper adjustments made by an earlier run. It then loads the templates
 * assigned to the unit, filters and validates them, and groups them by execution order, lowest
 * first. For each group it builds a fresh calculation engine and turns template entries into
 * CalcLine values through build, parse and calculate steps. Inside PlatUtil.executeWithTXNew it
 * builds heads and entries with AdjustBuilder, balances them, expands multiple currencies, saves,
 * and runs linkage and checks. The adjusts, entries, noBlAdjustIds and permClassCopyMap fields
 * carry state from record building to saving, and saveData empties adjusts and entries before the
 * next group.
 */
package kd.fi.bcm.business.adjust.operation;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.adjust.convert.AdjustConvertService;
import kd.fi.bcm.business.adjust.convert.AdjustRateDiffCreateService;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.model.CommonAdjustTemplateModel;
import kd.fi.bcm.business.adjust.model.CommonTemplateEntry;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.util.AdjustTemplateHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.TemplateModelValidator.CommonAdjustTemplateModelValidator;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.adjust.AdjustBuilder;
import kd.fi.bcm.common.adjust.AdjustHeadDyn;
import kd.fi.bcm.common.adjust.IAdjustEntry;
import kd.fi.bcm.common.adjust.IAdjustHead;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.enums.invest.InvProcessEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * 通用调整底稿分录批量生成
 */
public class AdjustBatchCreateCommonEntryOperation {
    /**
     * Logs errors from formula parsing in parseExpression; the parse failure itself does not stop
     * the run.
     */
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AdjustBatchCreateCommonEntryOperation.class);
    /**
     * Supplies the model, scenario, year and period ids and numbers that every query, builder and
     * calculation context in this class uses.
     */
    private final AdjustOperationContext ctx;

    // 校验
    private final AdjustValidatorExecute<List<CommonAdjustTemplateModel>> validatorExecute;
    // 模板类型，决定参与的流程范围
    private int elimTemplateType = 1;
    // 生成数量
    private int generatCount = 0;

    /**
     * When set, replaces the process list that elimTemplateType would select; getProcesses returns
     * a copy of it.
     */
    protected List<String> specifiedProcess = null;
    /**
     * Stays null until buildCommonAdjustTemplateModel finds at least one template id; holds only
     * templates that passed every filter and have a non-empty org scope.
     */
    private List<CommonAdjustTemplateModel> commonAdjustTemplateModels;

    /**
     * The consolidation node being processed; its id, number, currency and leaf flag drive the
     * queries, the process filter and the currency handling.
     */
    private final IDNumberTreeNode unitOrgTreeNode;
    /**
     * Replaced for each execution-order group by initCalService, so expressions registered for one
     * group are not evaluated with the next.
     */
    private CalculateService calcService;
    // 无借贷平衡的调整单
    private final Set<Long> noBlAdjustIds = new HashSet<>(16);
    // 生成的调整单
    protected List<DynamicObject> adjusts = new ArrayList<>();
    // 生成的调整单分录
    protected List<DynamicObject> entries = new ArrayList<>();

    /**
     * Used only by dealMutiCurrencyEntries, to convert the expanded currency copies of an entry.
     */
    private final AdjustConvertService adjConvertSer;

    /**
     * Builds the exchange-difference entries after conversion in dealMutiCurrencyEntries; its
     * result replaces the entry list of the document.
     */
    private final AdjustRateDiffCreateService createRateDiffSer;

    /**
     * Finds the unbalanced groups of a head and re-sets entry amounts after a balance line is
     * written (genAdjustBalanceLineData).
     */
    private AdjustBalanceCheckService adjustBalanceCheckService;

    /**
     * Collects the skip reasons and the invalid-org notes; its log() text is the second value of
     * the pair that generate returns.
     */
    private final DebugLogCollector debugLogCollector;

    // 可执行的润调模板范围
    private Collection<Long> templateIds;

    /**
     * Resolves unitOrgId to its entity tree node by model number; every later step depends on that
     * node.
     */
    public AdjustBatchCreateCommonEntryOperation(AdjustOperationContext ctx, long unitOrgId) {
        this.ctx = ctx;
        this.unitOrgTreeNode = MemberReader.findEntityMemberById(ctx.getModelNum(), unitOrgId);

        this.validatorExecute = new AdjustValidatorExecute<>(ctx);
        this.adjConvertSer = new AdjustConvertService(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(),
                ctx.getPeriodId());
        this.createRateDiffSer = new AdjustRateDiffCreateService(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(),
                ctx.getPeriodId());
        this.adjustBalanceCheckService = new AdjustBalanceCheckService(ctx.getModelId());
        this.debugLogCollector = new DebugLogCollector();
    }

    /**
     * @param ctx
     * @param unitOrgId
     * @param templateIds 可执行的润调模板范围
     */
    public AdjustBatchCreateCommonEntryOperation(AdjustOperationContext ctx, long unitOrgId, Collection<Long> templateIds) {
        // A non-empty templateIds narrows both the deletion of earlier auto adjustments and the
        // selection of templates to those ids.
        this(ctx, unitOrgId);
        this.templateIds = templateIds;
    }

    /**
     * Selects the process scope in getProcesses: 1 gives all investment processes minus the ADJ
     * ones, 2 gives RAdj and ERAdj, and any other value gives a fixed list. Call it before
     * generate, because the deletion query already uses the scope.
     */
    public void setElimTemplateType(int elimTemplateType) {
        this.elimTemplateType = elimTemplateType;
    }

    /**
     * Returns the count of saved adjustment heads and the debug log. Any Throwable turns into (0,
     * message), even when earlier execution-order groups have already run saveData.
     */
    public Pair<Integer, String> generate() {
        try {
            // 删除已自动生成的通用分录调整单
            deleteAllAutoCommonAdjust();

            // The validator must be registered before buildCommonAdjustTemplateModel, because that
            // method runs validatorExecute on the filtered models.
            beforeInitParam();
            // True means no template is left to run. The deletion above has already happened, so
            // earlier auto adjustments are removed even when nothing is regenerated.
            if (buildCommonAdjustTemplateModel()) {
                return Pair.onePair(this.generatCount, debugLogCollector.log());
            }
            afterInitParam();
            // 根据执行顺序
            for (List<CommonAdjustTemplateModel> models : sortCommonAdjustTemplateModel()) {
                // 初始化公式引擎
                initCalService();

                // Calculation runs outside the transaction; only record building and saving run
                // inside executeWithTXNew.
                LinkedHashMultimap<Long, CalcLine> calcPool = calculateExpression();
                //保存事务
                PlatUtil.executeWithTXNew(tx -> {
                    // 构建调整单据
                    buildCommonAdjustRecord(models, calcPool);
                    // 保存数据
                    saveData();
                });
            }
        } catch (Throwable t) {
            return Pair.onePair(0, AdjustmentServiceHelper.toString_Adj(t));
        }

        return Pair.onePair(generatCount, debugLogCollector.log());
    }

    /**
     * 删除已自动生成的通用分录调整单
     */
    private void deleteAllAutoCommonAdjust() {
        // These filters match the markers genHeadDyna writes: source type COMMON_PAPER, the unit's
        // entity, and the template id stored in "extend".
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", this.ctx.getModelId());
        qfBuilder.add("scenario", "=", this.ctx.getScenarioId());
        qfBuilder.add("year", "=", this.ctx.getFyId());
        qfBuilder.add("period", "=", this.ctx.getPeriodId());
        qfBuilder.add("process", "in", getProcesses());
        qfBuilder.add("entity.number", "=", unitOrgTreeNode.getNumber());
        qfBuilder.add("sourcetype", "=", ElimRptAdjSourceTypeEnum.COMMON_PAPER.getValue() + "");
        if(!CollectionUtil.isEmpty(templateIds)) {
            qfBuilder.add("extend", "in", templateIds);
        }
        List<Long> deleteIds = QueryServiceHelper
                .queryPrimaryKeys("bcm_rptadjust", qfBuilder.toArray(), null, -1)
                .stream()
                .map(LongUtil::toLong)
                .collect(Collectors.toList());

        // The list of primary keys is passed together with the period keys to the batch delete
        // helper under the common-entry label.
        AdjustClearServiceHelper.batchDeleteAutoAdjust(
                ResManager.loadKDString("通用分录", "AdjustBatchCreateCommonEntryOperation_8", "fi-bcm-business", new Object[0]),
                ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), deleteIds);
    }

    /**
     * 根据执行顺序排序
     *
     * @return
     */
    private Collection<List<CommonAdjustTemplateModel>> sortCommonAdjustTemplateModel() {
        // TreeMap keys sort the execution orders ascending, so a template with order 1 runs, and
        // is saved, before one with order 2. Templates sharing an order go into the same group and
        // the same transaction.
        TreeMap<BigDecimal, List<CommonAdjustTemplateModel>> listTreeMap = commonAdjustTemplateModels.parallelStream()
                .collect(Collectors.groupingBy(CommonAdjustTemplateModel::getExecuteOreder, () -> new TreeMap<>(Comparator.naturalOrder()), Collectors.toList()));
        return listTreeMap.values();
    }

    private void beforeInitParam() {
        this.validatorExecute.addValidator(new CommonAdjustTemplateModelValidator(debugLogCollector));
    }

    /**
     * Builds the counterpart-org scope of a relational-process template. It takes the template's
     * assigned orgs, groups them by number, and for each number keeps the first effective org id
     * of the unit that is in the group. Numbers with no match are logged as invalid or not in the
     * consolidation.
     */
    private Set<Long> createCommonOrgScopeMap(Long templateId){
        Set<Long> result = new HashSet<>(16);
        Set<Long> orgIds = AdjustTemplateHelper.getAssignTemplateOrgDataRange(ctx.getModelId(),
                unitOrgTreeNode.getId(),
                templateId);

        // No assigned org returns an empty set, and the template is then dropped by the
        // empty-scope check in buildCommonAdjustTemplateModel.
        if(!CollectionUtils.isEmpty(orgIds)){
            Map<String, List<IDNumberTreeNode>> orgMap = orgIds.stream()
                    .map(orgId -> MemberReader.findEntityMemberById(ctx.getModelId(), orgId))
                    .collect(Collectors.groupingBy(IDNumberTreeNode::getNumber));

            //有效的组织-组织Map<number,组织集合>
            Map<String, List<Long>> effectiveOrgMap = InvestServiceHelper
                    .queryEffectiveOrgMapCache(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), this.unitOrgTreeNode.getId());
            // Removes the unit's own number, so the merge node is never one of its own
            // counterparts.
            orgMap.remove(unitOrgTreeNode.getNumber());
            orgMap.forEach((orgNum,list) -> {
                Set<Long> idScope =  list.stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet());
                List<Long> effectiveIdList = effectiveOrgMap.get(orgNum);
                if(effectiveIdList != null && effectiveIdList.size() > 0){
                    boolean isFind = false;
                    // Only one id is kept per number; when several effective ids are in scope, the
                    // order of effectiveIdList decides which one is kept.
                    for (Long id : effectiveIdList) {
                        if(idScope.contains(id)){
                            result.add(id);
                            isFind = true;
                            break;
                        }
                    }
                    if(!isFind){
                        debugLogCollector.addDebugLog(log -> log.put(ResManager.loadKDString("已失效或不参与合并的组织编码：%s",
                                "AdjustBatchCreateCommonEntryOperation_5", "fi-bcm-business", new Object[0]), orgNum));
                    }
                } else {
                    debugLogCollector.addDebugLog(log -> log.put(ResManager.loadKDString("已失效或不参与合并的组织编码：%s",
                            "AdjustBatchCreateCommonEntryOperation_5", "fi-bcm-business", new Object[0]), orgNum));
                }
            });

            // Closes this template's debug section with a header naming the process scope.
            this.debugLogCollector.end(String.format("/**执行过程为%s的调试日志**/{", this.getProcesses()), ",");
            return result;
        }
        return Collections.emptySet();
    }

    /**
     * 构建模板数据模型
     *
     * @return
     */
    protected boolean buildCommonAdjustTemplateModel() {
        // 获取组织下通用的模板id
        Collection<Long> tempIdCollection =
                AdjustTemplateHelper.getAssignOrgNumToTempIdCache(ctx.getModelId(),
                        ctx.getScenarioId(),
                        unitOrgTreeNode.getNumber(),
                        TemplateCatalogEnum.PRTADJUST.getTemplatetype());

        //过滤不属于前端页面选定的模板范围
        if(!CollectionUtil.isEmpty(this.templateIds)) {
            // Keeps only the template ids that also appear in the chosen templateIds.
            tempIdCollection.retainAll(this.templateIds);
        }
        // With no ids left, commonAdjustTemplateModels is not reassigned and the method reports
        // that there is nothing to run.
        if (!tempIdCollection.isEmpty()) {
            // Loads the cached template models for the remaining ids; the filters below decide
            // which of them are kept.
            List<CommonAdjustTemplateModel> templs = AdjustTemplateHelper.getTemplateListCache(ctx.getModelId(), ctx.getScenarioId(), tempIdCollection);
            //主体存在手工修改的自动分录，不可自动生成
            Collection<String> manualChangedTmpNumSet = this.collectManualChangedTmp(templs);

            // The same scope is used by the deletion and manual-change queries, so all three look
            // at the same processes.
            List<String> processScope = getProcesses();
            commonAdjustTemplateModels = new ArrayList<>(templs.size());
            // Templates not effective in the context year and period are skipped first.
            Set<Long> effectiveTmpls = PaperTemplateHelper.queryEffectiveTmpls(ctx.getModelId(), ctx.getFyId(), ctx.getPeriodId(), new HashSet<>((tempIdCollection)));

            for (CommonAdjustTemplateModel temp : templs) {
                if(!effectiveTmpls.contains(temp.getId())){
                    continue;
                }
                // 排除手工修改了的模板
                if (manualChangedTmpNumSet.contains(temp.getNumber())) {
                    continue;
                }
                // A template is excluded when its process is outside the scope. It is also
                // excluded when the unit is a leaf and the process is relational, DEJE or DADJ.
                String process = temp.getProcess();
                // 流程不在范围内则排除
                if (!processScope.contains(temp.getProcess())
                        // 叶子层不支持关联类流程确认
                        || (unitOrgTreeNode.isLeaf() && (OrgRelaProcessMembPool.isRelaProcess(process)
                            || "DEJE".equals(process)
                            || "DADJ".equals(process)))) {
                    continue;
                }

                // Each kept model is tied to the current unit before its org scope is set.
                temp.setMergeNode(unitOrgTreeNode);
                // Relational processes spread over the counterpart orgs found by
                // createCommonOrgScopeMap; every other process uses the unit alone.
                if (OrgRelaProcessMembPool.isRelaProcess(process)) {
                    temp.setOrgScope(createCommonOrgScopeMap(temp.getId()));
                } else {
                    temp.setOrgScope(Sets.newHashSet(unitOrgTreeNode.getId()));
                }

                // 增加组织过滤空的则排除
                if (temp.getOrgScope().size() > 0) {
                    commonAdjustTemplateModels.add(temp);
                }
            }

            // 校验
            validatorExecute.excute(commonAdjustTemplateModels);
            // Closes the template-level debug section after validation.
            this.debugLogCollector.end(String.format("/**执行过程为%s的模板调试日志**/{", this.getProcesses()));
        }
        // Returns true when nothing is left, whether no id was found or every template was
        // filtered out.
        return commonAdjustTemplateModels == null || commonAdjustTemplateModels.isEmpty();
    }

    /**
     * 找出已存在手工修改调整单的模板编码
     *
     * @param tempList
     * @return Collection<String>
     */
    private Collection<String> collectManualChangedTmp(List<CommonAdjustTemplateModel> tempList) {
        // Finds manual adjustments of this entity whose extendfrom holds one of the template
        // numbers; templates that have them are excluded by the caller.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", ctx.getModelId());
        qfBuilder.add("scenario", "=", ctx.getScenarioId());
        qfBuilder.add("year", "=", ctx.getFyId());
        qfBuilder.add("period", "=", ctx.getPeriodId());
        qfBuilder.add("process", "in", getProcesses());
        qfBuilder.add("extendfrom", "in", tempList.stream().map(p -> p.getNumber()).collect(Collectors.toList()));
        qfBuilder.add("entity", "=", unitOrgTreeNode.getId());
        qfBuilder.add("sourcetype", "=", ElimRptAdjSourceTypeEnum.MANUAL.getValue() + "");
        Map<String, String> noManualChangedTmpMap = QueryServiceHelper
                .query("bcm_rptadjust", "number,extendfrom", qfBuilder.toArray())
                .parallelStream()
                .collect(Collectors.toMap(p -> p.getString("number") , p -> p.getString("extendfrom")));
        // Records one message per manual adjustment, keyed by template number, with that
        // adjustment's number in the text.
        this.debugLogCollector.addDebugLog(e -> {
            if (noManualChangedTmpMap.size() > 0) {
                noManualChangedTmpMap.forEach((adjnum, tmpNum) -> {
                    e.put(tmpNum, ResManager.loadKDString("此模板已存在手工修改且状态为已审核的自动分录%s，不可自动生成。", "AdjustBatchCreateCommonEntryOperation_3", "fi-bcm-business",
                            new Object[]{adjnum}));
                });
            }
        });

        // The returned numbers may repeat; the caller only tests them with contains.
        return noManualChangedTmpMap.values();
    }

    private void afterInitParam() {

    }

    /**
     * 初始化公式引擎
     */
    protected void initCalService() {
        // 初始化计算引擎
        CalContext calContext =
                new CalContext(ctx.getModelNum(), null, ctx.getFyNum(), ctx.getPeriodNum(), ctx.getScenariodNum(), unitOrgTreeNode.getCurrency());
        // Passes the unit's id and number to the calculation context, so formulas can refer to the
        // current unit.
        calContext.setProperty("orgUnitId", unitOrgTreeNode.getId());
        calContext.setProperty("orgUnitNumber", unitOrgTreeNode.getNumber());

        // A new CalculateService per group holds only the expressions registered by the following
        // parseExpression call.
        this.calcService = new CalculateService(calContext);
    }

    /**
     * 计算公式项
     *
     * @return
     */
    protected LinkedHashMultimap<Long, CalcLine> calculateExpression() {
        // Keyed by template id with insertion order kept, so the lines of one template come back
        // in the order buildExpression added them.
        LinkedHashMultimap<Long, CalcLine> calcPool = LinkedHashMultimap.create();

        // 构建公式
        buildExpression(calcPool);
        // 解析和注册公式
        parseExpression(calcPool);
        // 计算公式结果
        doCalculate(calcPool);
        // Cleared after doCalculate has copied every result into its line, so calcPool no longer
        // needs the engine.
        calcService.clear();
        return calcPool;
    }

    /**
     * 复制模板分录，并将关联公司变量替换为实际的我的公司成员
     *
     * @param orgId
     * @param entry
     * @return
     */
    private CommonTemplateEntry transformAndCloneEntry(Long orgId, CommonTemplateEntry entry) {
        // Cloning keeps the per-org replacement of the MyCompany value from changing the template
        // entry, which is reused for every org in the scope.
        CommonTemplateEntry clone = entry.clone();
        // 机构重定向
        Object mcId = clone.getRowData().get(DimTypesEnum.MYCOMPANY.getNumber());
        // A row without a MyCompany value is returned as an unchanged clone.
        if (mcId != null) {
            IDNumberTreeNode mcNode = MemberReader
                    .findMemberById(ctx.getModelNum(), "bcm_mycompanymembertree", (Long) mcId);
            // Only the RELATE_ENTITY system variable is replaced, by the MyCompany member whose
            // number equals the org's number. When no such member exists, the variable is kept.
            if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(mcNode.getNumber())) {
                IDNumberTreeNode org = MemberReader.findEntityMemberById(ctx.getModelNum(), orgId);
                IDNumberTreeNode realMc = MemberReader
                        .findMemberByNumber(ctx.getModelNum(), DimTypesEnum.MYCOMPANY.getNumber(), org.getNumber());
                if (realMc != IDNumberTreeNode.NotFoundTreeNode) {
                    clone.getRowData().put(DimTypesEnum.MYCOMPANY.getNumber(), realMc.getId());
                }
            }
        }

        return clone;
    }

    /**
     * 构建公式
     *
     * @param calcPool
     */
    private void buildExpression(LinkedHashMultimap<Long, CalcLine> calcPool) {
        // Walks every kept template, not only the current group, crossed with each org in its
        // scope and each template entry. For example, a template with two scoped orgs and an entry
        // with three float formulas adds six lines for that entry.
        for (CommonAdjustTemplateModel temp : commonAdjustTemplateModels) {
            for(Long orgId : temp.getOrgScope()) {
                for (CommonTemplateEntry entry : temp.getEntries()) {
                    CalcLine line = new CalcLine();
                    line.setOrgId(orgId);
                    line.setEntry(transformAndCloneEntry(orgId ,entry));
                    line.setTmp(temp);
                    line.setSpreadManager(temp.getSpreadManager());
                    line.setUnitOrgTreeNode(unitOrgTreeNode);
                    // 有公式
                    if (entry.isHasFormula()) {
                        // Balance lines get no formula; their amount is filled later by
                        // genAdjustBalanceLineData.
                        if (entry.isBalanceLine()) {
                            calcPool.put(temp.getId(), line);
                        } else {
                            for (String formula : entry.getFloatFormulas()) {
                                // Each formula gets its own clone, so the line built above is not
                                // added itself; an entry with an empty formula list adds nothing.
                                line = line.clone();
                                line.setRuleExpr(formula);
                                calcPool.put(temp.getId(), line);
                            }
                        }
                    }
                    // 录入值
                    else {
                        // Entries without a formula carry the typed template value; a null value
                        // becomes zero in doCalculate.
                        line.setValue(entry.getValue());
                        calcPool.put(temp.getId(), line);
                    }
                }
            }
        }
    }

    /**
     * 解析公式
     *
     * @param calcPool
     */
    private void parseExpression(LinkedHashMultimap<Long, CalcLine> calcPool) {
        // Parses each formula line and registers it with calcService, storing the returned status
        // on the line for doCalculate.
        Expression expr = null;
        for (CalcLine line : calcPool.values()) {
            // Value lines and balance lines have nothing to parse.
            if (StringUtils.isEmpty(line.getRuleExpr())||line.getEntry().isBalanceLine()) {
                continue;
            }
            try {
                expr = ExcelFormulaPaserHelper.parse(line.getRuleExpr());
                // AdjustFormulaParseHelper rewrites the parsed expression with the line's context.
                // The template, unit node and spread manager are therefore released only after
                // this step succeeds.
                expr = AdjustFormulaParseHelper.parseExpress(ctx, expr, line);
                line.setRuleExpr(expr.toString());
                line.setStatus(this.calcService.addCalculateExpress(line.getRuleExpr()));

                // 释放资源
                line.setTmp(null);
                line.setUnitOrgTreeNode(null);
                line.setSpreadManager(null);
            } catch (Throwable e) {
                LOG.error(e);
                // On failure the status stays null, so doCalculate leaves the line at zero. The
                // failure text appended here reaches the entry's ruleexpr field through
                // genEntryDyna.
                if(line.getRuleExpr() == null){
                    line.setRuleExpr("");
                }
                line.setRuleExpr(line.getRuleExpr().concat(ResManager.loadKDString("公式解析失败，请检查。", "AdjustBatchCreateCommonEntryOperation_6", "fi-bcm-business",
                        new Object[0])));
            }
        }

    }

    /**
     * 计算公式结果
     *
     * @param calcPool
     */
    private void doCalculate(LinkedHashMultimap<Long, CalcLine> calcPool) {
        // 批量计算
        this.calcService.batchCalculate();

        // 取计算值
        for (CalcLine line : calcPool.values()) {
            // Only lines whose registration gave a status without an exception are evaluated. The
            // debug formula has the form "formula=evaluated expression", for example "A+B=1+2".
            if ((line.getStatus() != null) && !line.getStatus().hasException()) {
                Object value = this.calcService.evalExpress(line.getStatus());
                line.setValue(InvestUtils.convertToBigDecimal(value));
                line.setDebugFormula(calcService.trans2FormulaEexprss(line.getStatus()) + "=" + calcService.trans2EvalExpress(line.getStatus()));
            }
            // Failed, unregistered or null-valued lines default to zero, so the zero filter in
            // buildCommonAdjustRecord drops them outside debug mode.
            if (line.getValue() == null) {
                line.setValue(BigDecimal.ZERO);
            }
        }
    }

    /**
     * 构建自动生成的后台调整单
     *
     * @param models
     * @param calcPool
     */
    protected void buildCommonAdjustRecord(List<CommonAdjustTemplateModel> models, LinkedHashMultimap<Long, CalcLine> calcPool) {
        // 是否调试模式
        boolean isDebugModel = DebugServiceHelper.isDebugInvElim();
        // 构建各个单据的平衡行
        Map<Long, Map<String, Tuple<CommonAdjustTemplateModel, CalcLine, IAdjustEntry>>> groupBanlanceLineMap = new HashMap<>(16);
        // 调整单单据构建
        AdjustBuilder<IAdjustHead> adjustBuilder = new AdjustBuilder<>(ctx.getModelId(),ctx.getScenarioId(),
                ctx.getFyId(),ctx.getPeriodId(), AdjustHeadDyn::new);
        // The handler receives each completed head and balances it with genAdjustBalanceLineData.
        // It looks up balance lines in groupBanlanceLineMap by head id, so that map must be filled
        // while entries are added.
        adjustBuilder.addSingleAdjustAfterHandler(adjustHead -> {
            genAdjustBalanceLineData(adjustBuilder, groupBanlanceLineMap, adjustHead);
        });

        for (CommonAdjustTemplateModel template : models) {
            // A template of this group with no calculated lines produces no head.
            Collection<CalcLine> entries = calcPool.get(template.getId());
            if (entries.isEmpty()) {
                continue;
            }
            // Fills the year, scenario and period members before genHeadDyna reads the common
            // dimension entries.
            fillTemplateModel(template);
            boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(template.getProcess());

            Map<Long, List<CalcLine>> orgMap = new LinkedHashMap<>(16);
            // Groups the lines by org, keeping the order in which each org first appears.
            entries.forEach(e -> orgMap.computeIfAbsent(e.getOrgId(), v -> new ArrayList<>()).add(e));

            // 校验平衡类型，获取借贷配平维度
            boolean isDEblance = BalanceTypeEnum.BALANCE.getIndex() == template.getBalancetype();
            // The currency here is used only to pick the rounding scale. A template with
            // multiplecurrency "1" uses its pre-conversion currency; otherwise the unit's currency
            // is used.
            String currencyNum = "1".equals(template.getMultiplecurrency()) ?
                    MemberReader.findCurrencyMemberById(ctx.getModelNum(), template.getCvtBeforeCurrencyId()).getNumber()
                    : unitOrgTreeNode.getCurrency();
            // 关联类流程：整个模板生成一张单据
            if (hasMerge) {
                // Relational templates get one head for the whole template, and each org becomes
                // its own entry group within it.
                adjustBuilder.newAdjustHead(adjustHead -> genHeadDyna(template, adjustHead));
            }

            // Numbers the entry groups: relational templates give G1, G2 and so on per org, while
            // per-org heads keep every line in G1.
            AtomicInteger groupIndex = new AtomicInteger(1);
            orgMap.forEach((orgId, lines) -> {
                // 非关联类流程：每个组织生成一张单据
                if (!hasMerge) {
                    adjustBuilder.newAdjustHead(adjustHead -> genHeadDyna(template, adjustHead));
                }

                lines.forEach(line -> {
                    // For example, the second org of a relational template whose row has groupnum
                    // "3" gets group "G2.3".
                    String groupNum = "G" + groupIndex.get();
                    // 获取模板上的组的排序，用于最后分录排序时使用
                    String templGroupNum = line.getEntry().getRowData().computeIfAbsent("groupnum", r -> "").toString();
                    if (StringUtils.isNotEmpty(templGroupNum)) {
                        groupNum = groupNum.concat(".").concat(templGroupNum);
                    }
                    if (line.getEntry().isBalanceLine()) {
                        // Balance lines are added even at zero and recorded, keyed by head id, for
                        // later balancing.
                        IAdjustEntry entry =  adjustBuilder.addEntry(groupNum, (adjustHead, adjustData) -> {
                            genEntryDyna(hasMerge, template, line, adjustData);
                        });
                        // 组内借贷平衡按组号，否则按组织编码记录平衡行
                        groupBanlanceLineMap.computeIfAbsent(adjustBuilder.getCurrent().getId(), k -> new HashMap<>(16))
                                .put(isDEblance ? groupNum :
                                                MemberReader.findEntityMemberById(ctx.getModelId(), orgId).getNumber(),
                                        Tuple.create(template, line, entry));
                    } else {
                        // 调试模式模板分录都不过滤，默认值直接保存
                        if (isDebugModel
                                || (line.getValue() != null && line.getValue().compareTo(BCMConstant.Zero) != 0)) {
                            // Reached only for a non-zero value or in debug mode; zero-valued
                            // non-balance lines produce no entry. The row's Account value must be
                            // a Long id, because it is cast to look up the account.
                            IDNumberTreeNode accountNode = MemberReader
                                    .findMemberById(ctx.getModelNum(), "bcm_accountmembertree", (Long) line.getEntry().getRowData().get("Account"));
                            // Rounds HALF_UP to the scale set for the currency and account; with
                            // scale 2, 10.005 becomes 10.01.
                            line.setValue(line.getValue().setScale(
                                    CurrencyScaleHandler.getNewCurrencyScale(ctx.getModelId(), ctx.getScenariodNum(), currencyNum, accountNode.getNumber()),
                                    RoundingMode.HALF_UP));
                            adjustBuilder.addEntry(groupNum, (adjustHead, adjustData) ->
                                    genEntryDyna(hasMerge, template, line, adjustData));
                        }
                    }
                });

                // Only relational templates move to the next group number for the next org.
                if (hasMerge) {
                    groupIndex.getAndIncrement();
                }
            });
        }

        // 构建调整单数据
        Pair<Collection<DynamicObject>, Map<Long, Collection<DynamicObject>>> adjustPs =  adjustBuilder.buildDynamic();
        // Heads that did not become built documents lose their permission-class entry. Entries
        // left from groups that are already saved are removed too, because their ids are not in
        // this build.
        Set<Long> adjustIds = adjustPs.p2.keySet();
        // Iterates over a copy of the keys so the map can be changed inside the loop.
        Iterator<Long> iterator = new HashSet<>(permClassCopyMap.keySet()).iterator();
        while (iterator.hasNext()) {
            Long next = iterator.next();
            if (!adjustIds.contains(next)) {
                permClassCopyMap.remove(next);
            }
        }

        // 收集单据及分录
        this.adjusts.addAll(adjustPs.p1);
        for (DynamicObject adjust : this.adjusts) {
            Collection<DynamicObject> adjustDatas = adjustPs.p2.get(adjust.getLong("id"));
            // The builder's entry collection for each head is cast to List before currency
            // expansion.
            this.entries.addAll(dealMutiCurrencyEntries(adjust, (List<DynamicObject>) adjustDatas));
        }
    }

    /**
     *  非叶子、多币种时处理折算&汇兑损益
     *
     * @param elim
     * @param tempResult
     * @return
     */
    private List<DynamicObject> dealMutiCurrencyEntries(DynamicObject elim, List<DynamicObject> tempResult){
        // Expansion applies only when the unit is not a leaf and the document's multiplecurrency
        // flag is set; otherwise the entries are returned unchanged.
        if(!unitOrgTreeNode.isLeaf()
                && elim.getBoolean("multiplecurrency")) {
            // Each entry is kept and followed by one copy per extra currency. For example, 4
            // entries with 2 extra currencies give 12 entries, which matches the initial capacity
            // of three times the size.
            List<DynamicObject> entries = new ArrayList<>(tempResult.size() * 3);
            for (DynamicObject dy : tempResult) {
                entries.add(dy);
                // 查找抵消分录多币种要展开的币种
                Set<Long> currencySet = AdjustConvertUtil.getMultipleCurrency(ctx.getModelId(), unitOrgTreeNode.getId(),
                        elim.getString("bussnesstype"));
                for (Long curId : currencySet) {
                    DynamicObject otherCurrDy = AdjustOperationHelper.copyDynamicObject(dy, false);
                    otherCurrDy.set("currency", curId);
                    // The copies are marked as non-default currency; the original keeps its own
                    // flag.
                    otherCurrDy.set("isdefaultcurrency", 0);
                    entries.add(otherCurrDy);
                }
            }

            // 分录折算、计算汇兑损益
            adjConvertSer.batchConvert(entries);
            // Conversion runs first, so the exchange-difference step sees the converted amounts;
            // its returned list is what gets saved.
            return createRateDiffSer.createRateDiffSingleElim(entries, true);
        }
        return tempResult;
    }

    /**
     * 补充维度成员
     * @param template
     */
    private void fillTemplateModel(CommonAdjustTemplateModel template) {
        // Only the Year, Scenario and Period dimensions get the context members; other common
        // dimensions keep the template's member.
        template.getCommDimensionEntries().forEach(com -> {
            Member m = new Member();
            if("Year".equals(com.getDimension().getNumber())) {
                m.setId(ctx.getFyId());
                com.setMember(m);
            } else if("Scenario".equals(com.getDimension().getNumber())) {
                m.setId(ctx.getScenarioId());
                com.setMember(m);
            } else if("Period".equals(com.getDimension().getNumber())) {
                m.setId(ctx.getPeriodId());
                com.setMember(m);
            }
        });
    }

    /**
     * Maps head id to the template's permission-class id. genHeadDyna fills it,
     * buildCommonAdjustRecord prunes it, and saveData reads it to save row permissions.
     */
    private final Map<Long, Long> permClassCopyMap = new HashMap<>(100);

    /**
     * 构建单据头
     *
     * @param template
     * @param adjustHead
     */
    protected void genHeadDyna(CommonAdjustTemplateModel template, IAdjustHead adjustHead) {
        // The final link type comes from the template, set further down; the final status is
        // AUDIT, which genAdjustBalanceLineData may change back to TEMPSAVE.
        adjustHead.setLinkcreatetype(AdjustLinkCreateEnum.COMMONADJUST);
        BusinessTypeEnum buss = BusinessTypeEnum.searchByName(template.getBussnesstype());
        // 单据名称
        adjustHead.setName(template.getName() + "_" + ctx.getFyNum());
        adjustHead.setBussnesstype(buss);
        // 暂存
        adjustHead.setStatus(RptAdjustStatusEnum.TEMPSAVE);
        // dealMutiCurrencyEntries later reads this flag through getBoolean("multiplecurrency").
        adjustHead.set("multiplecurrency", template.getMultiplecurrency());
        adjustHead.setCvtBeforeCurrency(template.getCvtBeforeCurrencyId());
        adjustHead.setEntity(unitOrgTreeNode.getId());
        // 已审批
        adjustHead.setStatus(RptAdjustStatusEnum.AUDIT);
        // 凭证类型
        adjustHead.setJournaltype(JournalTypeEnum.getEumByKey(template.getJournaltype() + ""));
        // 平衡类型
        adjustHead.setBalancetype(BalanceTypeEnum.getEnumByIndex(template.getBalancetype()));
        // 关联方式
        adjustHead.setLinkcreatetype(AdjustLinkCreateEnum.searchByStatus(template.getLinkCreateType()));
        // 描述
        adjustHead.setDescription(
                ResManager.loadKDString("自动生成-调整底稿分录", "AdjustBatchCreateCommonEntryOperation_2", "fi-bcm-business", new Object[0]));
        // 分录来源
        adjustHead.set("entrysource", "0");
        // 来源类型：通用底稿
        adjustHead.setSourceType(ElimRptAdjSourceTypeEnum.COMMON_PAPER);
        // 通用分录模板
        adjustHead.set("extendfrom", template.getNumber());
        // "extendfrom" holds the template number that collectManualChangedTmp matches, and
        // "extend" holds the template id that deleteAllAutoCommonAdjust matches.
        adjustHead.set("extend", template.getId());
        // 行权限
        if(template.getPermClass() != null){
            // The permission class must be a JSONObject with an "id" field, because of the cast.
            permClassCopyMap.put(adjustHead.getId(), ((JSONObject) template.getPermClass()).getLong("id"));
        }

        // 添加维度数据
        template.getCommDimensionEntries().forEach(comm -> {
            // Relies on fillTemplateModel having set the year, scenario and period members.
            adjustHead.addCommonPageMemberDim(comm.getDimension().getId(), comm.getMember().getId(), comm.getSeq());
        });
        // Spread dimensions are registered without a member, because each entry supplies its own
        // value in genEntryDyna.
        template.getSpreadDimensionEntries().forEach(spreadDimensionEntry -> {
            adjustHead.addSpreadMemberDim(spreadDimensionEntry.getDimension().getId(), spreadDimensionEntry.getSeq());
        });
    }

    /**
     * 构建分录动态对象
     *
     * @param hasMerge
     * @param template
     * @param line
     * @param adjustData
     */
    protected  void genEntryDyna(boolean hasMerge, CommonAdjustTemplateModel template, CalcLine line,
                                           IAdjustEntry adjustData) {
        // 封装分录数据
        template.getSpreadDimensionEntries().forEach(spread -> {
            // Copies each spread dimension's value from the entry row into the field that
            // dimension is mapped to.
            adjustData.set(ctx.getSctx().getDimensionByNumber(spread.getDimension().getNumber()).getFieldmapped(),
                    line.getEntry().getRowData().get(spread.getDimension().getNumber()));
        });
        // 封装抵消分录的组织维度
        adjustData.setEntity(line.getOrgId());
        // Relational entries take the unit as merge node and the unit's currency.
        if (hasMerge) {
            // 合并
            adjustData.setMerge(unitOrgTreeNode.getId());
            adjustData.setCurrencyId(MemberReader.findCurrencyMemberByNum(ctx.getModelNum(), unitOrgTreeNode.getCurrency()).getId());
        } else {
            // 按组织、流程换算分录币种
            IDNumberTreeNode curNode = MemberReader.findCurrencyMemberById(ctx.getModelNum(), adjustData.getCurrencyId());
            // Other entries derive their currency with TransMemberUtil from the entity, process
            // and currency already on the entry, and take the second value of its result.
            IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(ctx.getModelNum(), "Entity", adjustData.getEntity());
            IDNumberTreeNode processNode = BcmThreadCache.findNodeById(ctx.getModelNum(), "Process", adjustData.getProcessId());
            String currencyNum = TransMemberUtil
                    .getTransOrgAndCurbyOrgId(orgNode, ctx.getModelId(), processNode.getNumber(), curNode.getNumber()).p2;
            adjustData.setCurrencyId(MemberReader.findCurrencyMemberByNum(ctx.getModelNum(), currencyNum).getId());
        }

        // A missing description is stored as empty text, and the same holds for calculatecontent.
        adjustData.setDescription(line.getEntry().getRowData().computeIfAbsent("description", k -> "").toString());
        String calculatecontent = line.getEntry().getRowData().computeIfAbsent("calculatecontent", k -> "").toString();
        //计算内容拼装借用[]来记录调试模式公式解析与结果
        if(!StringUtils.isEmpty(line.getDebugFormula())) {
            // For example, the content "X" with the debug formula "A+B=1+2" becomes "X[A+B=1+2]".
            calculatecontent = calculatecontent.concat("[").concat(line.getDebugFormula()).concat("]");
        }
        adjustData.set("calculatecontent", calculatecontent);
        adjustData.setEntrySource(EntrySourceEnum.MANUALCREATE);

        // BORROW_PLUS_lOAN_MINUS puts the amount in debit; every other direction puts it in
        // credit.
        if (line.getEntry().getDc() == DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS) {
            adjustData.setDebit(line.getValue());
        } else {
            adjustData.setCredit(line.getValue());
        }
        // Stores the rewritten formula, or the parse-failure text added in parseExpression.
        adjustData.set("ruleexpr", line.getRuleExpr());
        // 分录来源
        adjustData.set("entrysource", 10);
        // 替换分录我的公司
        AdjustOperationHelper.transformMyCompanyVars(ctx.getModelNum(), adjustData.genDynamic());
    }

    /**
     * 每个单据一个进行借贷配平
     *
     * @param adjustBuilder builer
     * @param groupBanlanceLineMap 组下的平衡行数据
     * @param adjustHead 单据头
     */
    private void genAdjustBalanceLineData(
            AdjustBuilder<IAdjustHead> adjustBuilder,
            Map<Long, Map<String, Tuple<CommonAdjustTemplateModel, CalcLine, IAdjustEntry>>> groupBanlanceLineMap, IAdjustHead adjustHead) {
        // Heads with no entries are skipped, and their balance lines stay in the map.
        if (adjustHead.getEntrys().isEmpty()) {
            // 过滤不参与单据统计
            return;
        }
        // Taking the head's balance lines out of the map keeps it from growing across heads.
        Map<String, Tuple<CommonAdjustTemplateModel, CalcLine, IAdjustEntry>> groupBalanceMap = groupBanlanceLineMap.remove(adjustHead.getId());
        Pair<DynamicObject, Collection<DynamicObject>> pair = adjustHead.genDynamic();

        BalanceTypeEnum balanceTypeEnum = BalanceTypeEnum.getEnumByIndex(pair.p1.getInt("balancetype"));
        // Unbalanced heads with no balance line are left as they are. Those with balance lines are
        // balanced per org (BALANCEWITHORG), matching the org-number keys recorded for non-BALANCE
        // templates.
        boolean isNoBalance = BalanceTypeEnum.UNBALANCE.getIndex() == balanceTypeEnum.getIndex();
        if (isNoBalance && (groupBalanceMap == null || groupBalanceMap.isEmpty())) {
            return;
        }
        if (isNoBalance) {
            balanceTypeEnum = BalanceTypeEnum.BALANCEWITHORG;
        }
        // The callback runs for the groups the check service finds; e.getGroupKey() is matched
        // against the group or org keys recorded in buildCommonAdjustRecord.
        boolean balanceFlag = adjustBalanceCheckService.computeIfNoBalance(balanceTypeEnum, pair.p1, pair.p2, (e) -> {
            Tuple<CommonAdjustTemplateModel, CalcLine, IAdjustEntry> tmpcCalcLine =
                    groupBalanceMap != null ? groupBalanceMap.get(e.getGroupKey()) : null;
            // A group that needs balancing but has no balance line leaves the head in TEMPSAVE.
            // Its id goes into noBlAdjustIds, which saveData excludes from the checks.
            if (tmpcCalcLine == null && !isNoBalance) {
                // 临时保存
                adjustHead.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
                // 记录无平衡数据的单据，后续不需要跑勾稽校验
                noBlAdjustIds.add(adjustHead.getId());

            } else if (tmpcCalcLine != null) {
                e.getRows();
                // Writes the difference into the balance line: with diffSum 100, a debit-direction
                // line gets -100 as debit, and any other direction gets 100 as credit.
                CalcLine balanceLine = tmpcCalcLine.p2;
                IAdjustEntry adjustData = tmpcCalcLine.p3;
                // 设置平衡类数据
                BigDecimal diffSum = e.getDiffSum();
                // 借方平衡行取差额的相反数
                balanceLine.setValue(balanceLine.getEntry().getDc() == DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS ?
                        diffSum.negate():
                        diffSum);

                // 回写平衡行金额
                if (balanceLine.getEntry().getDc() == DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS) {
                    adjustData.setDebit(balanceLine.getValue());
                } else {
                    adjustData.setCredit(balanceLine.getValue());
                }
                // 分录金额重定向
                adjustBalanceCheckService.resetAdjustDataMoneyRedirect(adjustData.genDynamic());
            }
        });
        // When the check service returns true, the entries are re-sequenced by group.
        if(balanceFlag) {
            // 排序
            AdjustConvertUtil.setAdjustDataShowSeq(adjustHead.genDynamic().p2, AdjustDataSortRuleEnum.GROUPSEQ_SORT);
        }
    }

    /**
     * 保存数据
     */
    protected void saveData() {
        // 汇总保存数据
        this.generatCount += this.adjusts.size();
        // The count grows by the number of heads in this group before saving; heads with the
        // TEMPSAVE status are counted as well.
        if (this.adjusts.size() > 0) {
            // All heads share one entity type, so the first head's type is used to save the whole
            // batch.
            BusinessDataWriter.save(this.adjusts.get(0).getDataEntityType(), this.adjusts.toArray());
            adjusts.forEach(elim -> {
                // Permission classes are saved only for heads still present in permClassCopyMap
                // after the pruning in buildCommonAdjustRecord.
                Long permClassId = this.permClassCopyMap.get(elim.getLong("id"));
                if(permClassId != null){
                    PermClassEntityHelper
                            .savePermClass("bcm_rptadjust", elim.getLong("id"), this.ctx.getModelId(), permClassId);
                }
            });
        }
        if (this.entries.size() > 0) {
            // Entries, including the currency copies and exchange-difference entries, are saved
            // separately after their heads.
            SaveServiceHelper.save(this.entries.toArray(new DynamicObject[0]));
        }

        // 匹配联动分录
        // 找出无平衡数据之外的所有当前调整单
        List<Long> auditElimIds = this.adjusts.stream()
                .filter(e -> !this.noBlAdjustIds.contains(e.getLong("id")))
                .map(e -> e.getLong("id"))
                .collect(Collectors.toList());
        // 查询分录关联自动分录的id集合
        List<Long> sourceIds = this.adjusts.stream()
                .filter(e -> AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus().equals(e.getString("linkcreatetype")))
                .map(e -> e.getLong("id"))
                .collect(Collectors.toList());
        // Heads whose link type is AUTOCREATEADJUST build linked adjustments. A linked id is added
        // to the checks only when it is non-zero and its source head had all its balance lines.
        if (!sourceIds.isEmpty()) {
            LinkageMappingService linkageMappingService = new LinkageMappingService(ctx.getModelId(), ctx.getFyId(),
                    ctx.getScenarioId(), ctx.getPeriodId(), sourceIds, false);
            LinkageDataCollector linkageDataCollector = linkageMappingService.buildAutoElimLinkage();
            Map<Long, Long> sourceId2LinkageIdMap = linkageDataCollector.getSourceId2LinkageIdMap();
            sourceId2LinkageIdMap.forEach((sourceId, linkageId) -> {
                if (linkageId != 0 && !this.noBlAdjustIds.contains(sourceId)) {
                    auditElimIds.add(linkageId);
                }
            });
        }
        // The check runs on the balanced heads plus their linked adjustments.
        if (auditElimIds.size() > 0) {
            AdjustCheckServiceHelper
                    .doSysToMdd(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), auditElimIds, true);
        }

        // 清除数据
        this.adjusts.clear();
        this.entries.clear();
    }

    /**
     * 基于当前账户查询当前货币精度
     *
     * @return
     */
    protected int getCurrencyPrecision() {
        // 查询精度
        String selectFields = "scaleentry.scale as scale";
        // Reads the scale set on the scenario member for the unit's currency and falls back to 2
        // when no scale is found.
        QFilter modelFilter = new QFilter("model.id", "=", ctx.getModelId());
        QFilter scenarioFilter = new QFilter("id", "=", ctx.getScenarioId());
        QFilter currencyFilter = new QFilter("scaleentry.currency.number", "=", unitOrgTreeNode.getCurrency());
        QFilter[] filters = new QFilter[] {modelFilter, scenarioFilter, currencyFilter};
        DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_scenemembertree", selectFields, filters);
        if (dimObj != null && dimObj.get("scale") != null) {
            return dimObj.getInt("scale");
        }
        return 2;
    }

    /**
     * 进行获取不同抵消情况
     *
     * @return
     */
    private List<String> getProcesses() {
        // Returns a copy, so a caller that changes the list leaves specifiedProcess intact.
        if (specifiedProcess != null) {
            return new ArrayList<>(specifiedProcess);
        }
        List<String> process;
        switch (elimTemplateType) {
        case 1:
            // The ADJ process numbers are removed from the full list of investment process
            // numbers.
            process = InvProcessEnum.getAllNumber();
			process.removeAll(InvProcessEnum.getAllADJNumber());
            break;
        case 2:
            process = Lists.newArrayList("RAdj", "ERAdj");
            break;
        default:
            process = Lists.newArrayList("IRpt", "ADJ", "EJE", "EOE", "EOther");
        }
        return process;
    }

    /**
     * Must be set before generate, because the deletion and template filters read the scope from
     * the start.
     */
    public void setSpecifiedProcess(List<String> process) {
        this.specifiedProcess = process;
    }
}
