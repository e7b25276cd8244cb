/*
 * Evaluates GETJLENTRY formulas: it groups them by their fourth parameter, resolves each formula's
 * dimension members into per-dimension scopes shared by the group, recomputes adjustment data
 * inside an OLAP sandbox for the adjustment statuses that parameter selects, then queries the
 * money measure and fills each formula back. execCalculate checks the parameter count and groups
 * the formulas. execCalculateByComputeType first collects effective organizations, then parses and
 * analyses each formula, which fills dimenScopeMap, formulaOrgAggScope and aggFactorMap, and only
 * then runs one query for the group. queryRecomputeEntryData clears related data and recomputes
 * before createSQLBuilder builds the filters. A thread-cache marker is set while formulas run.
 */
package kd.fi.bcm.business.formula.calculate.adjust;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckContext;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.adjust.GetJLEntryFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.invest.model.MergeStructConfig;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.OlapSandBoxContext;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.OlapUtils;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.spread.datacollect.DataCollectServiceHelper;

import org.apache.commons.compress.utils.Lists;

/**
 * <pre>
 * 提取重算流水表数据
 * GETJLENTRY(MERGE("合并节点"),MergeScope("合并范围"),DIMSTR("维度成员,..."),COMPUTETYPE("0-保存、打回、暂存、提交；1-审核、保存、打回、暂存、提交；其他-审核"))
 * 按重算方案在沙盒中重算调整数据后从OLAP取数
 * </pre>
 */
public class GetJLEntryCalculate extends AbstractCalculate<GetJLEntryFormula> {

    /**
     * Maps parameter names to their positions in a formula's parameter list; its size, four, is
     * also the exact parameter count execCalculate accepts.
     */
    public static final Map<String, Integer> indexMap = Collections.unmodifiableMap(new HashMap<String, Integer>() {
        {
            put("merge", 0);// 合并节点
            put("mergescope", 1);// 合并范围
            put("dimensionMem", 2);// 维度成员
            put("computetype", 3);// 重算方案
        }
    });

    /**
     * Dimensions, by number, that analysisDiemensionParam requires to be a single leaf member with
     * no range.
     */
    private static final Set<String> onlySingleSelectDimSet = Collections.unmodifiableSet(new HashSet<String>() {
        {
            add("Process");
            add("Currency");
            add("Scenario");
            add("ChangeType");
            add("Year");
            add("Period");
        }
    });
    /**
     * Check context shared by all groups: initFormula fills the model as (model id, cube number)
     * plus scenario, year and period ids, and the context is later handed to the recompute call.
     */
    private final AdjustCheckContext ctx = new AdjustCheckContext();
    /**
     * Keys returned by the merge-structure filter for the current group; set by
     * collectEffectiveOrgScope before any formula is analysed, read in resolveOrgAggScope, and
     * nulled after the group.
     */
    private Set<Long> effectiveOrgSet; // 合并方案下需要排除掉无效单位
    /**
     * 公式调整机构汇总路径
     */
    private final Map<String, AggFactorPath> formulaOrgAggScope = new HashMap<>(16);

    /**
     * 存储公式中各个维度成员范围
     */
    private final Map<String, DimensionScope> dimenScopeMap = new HashMap<>(16);
    /**
     * Per dimension number, maps each synthetic range member name to its aggregate factor items;
     * createSQLBuilder creates these members in OLAP.
     */
    private final Map<String, Map<String, List<AggFactorMetadataItem>>> aggFactorMap = new HashMap<>(16);
    /**
     * Keys of the form member（detail） already added to aggFactorMap, so one detail member is
     * registered once per synthetic member.
     */
    private final Set<String> aggFactorSet = new HashSet<>(16);


    /**
     * Reads a parameter by name through indexMap; a name missing from the map gives a null index,
     * which fails on unboxing.
     */
    private String getParamItem(GetJLEntryFormula f, String fieldKey) {
        return f.getParamList().get(indexMap.get(fieldKey)).toString();
    }

    @Override
    protected void initFormula() {
        // Looks up scenario, year and period members of the context's cube by number and keeps
        // their ids; the model id is found from the cube number.
        ctx.setModel(Pair.onePair(MemberReader.findModelIdByNum(_ctx.getCubeNumber()), _ctx.getCubeNumber()));
        ctx.setNoCheckDimCombineSet(true);
        ctx.setScene(MemberReader.findMemberByNumber(_ctx.getCubeNumber(), "Scenario", _ctx.getScenario()).getId());
        ctx.setYear(MemberReader.findMemberByNumber(_ctx.getCubeNumber(), "Year", _ctx.getYear()).getId());
        ctx.setPeriod(MemberReader.findMemberByNumber(_ctx.getCubeNumber(), "Period", _ctx.getPeriod()).getId());

    }

    @Override
    @SuppressWarnings("unchecked")
    protected void execCalculate(List<GetJLEntryFormula> formulas) {
        // Marks the thread as running this calculation, so isFromGetJLEntryCalculate reports true
        // until the matching remove below; both use the same key expression.
        ThreadCache.put(GetJLEntryCalculate.class.getClass().getName(),"");
        // Groups by the raw text of the compute-type parameter, so each distinct text, e.g. "0"
        // and "1", gets its own recompute and query; trimming happens only later in
        // resolvegComputeType, so " 0" forms a separate group from "0".
        formulas.stream()
                .filter(f -> {
                    // Formulas without exactly four parameters get an exception and are dropped
                    // before grouping, so they are neither calculated nor logged here.
                    if (f.getParamList().size() != indexMap.size()) {
                        f.setException(new InvalidParamException(String.format(ResManager.loadKDString("非法公式[%s]","GetJLEntryCalculate_1","fi-bcm-business"),f)));
                        return false;
                    }
                    return true;
                })
                .collect(Collectors
                        .groupingBy(f -> getParamItem(f, "computetype")))
                .forEach(this::execCalculateByComputeType);
        ThreadCache.remove(GetJLEntryCalculate.class.getClass().getName());

    }


    /**
     * @param computeType 重算方案
     * @param formulaList formulaList
     */
    @SuppressWarnings("unchecked")
    private void execCalculateByComputeType(String computeType, List<GetJLEntryFormula> formulaList) {
        // An empty group does nothing and leaves the instance state as it was.
        if (CollectionUtils.isEmpty(formulaList)) {
            return;
        }
        // Must run first: resolveOrgAggScope, reached from analysisDiemensionParam, reads
        // effectiveOrgSet.
        collectEffectiveOrgScope(formulaList);

        // Scratch map of dimension short number to (scope dimension, member node, range), reused
        // for each formula and cleared after each one.
        Map<String, Tuple<Dimension, IDNumberTreeNode, RangeEnum>> dimParamMap = new HashMap<>(16);
        for (GetJLEntryFormula f : formulaList) {
            // 收集公式中各个维度截面信息
            collectDiemensionParam(f, dimParamMap);

            // 若收集截面遭遇异常，则直接结束本次公式相关处理
            if (f.hasException()) {
                // Cleared so the next formula starts without this formula's partial entries.
                dimParamMap.clear();
                continue;
            }

            // 处理公式维度信息,如成员未指定默认取注册表的参数和默认成员
            analysisDiemensionParam(f, dimParamMap);
            dimParamMap.clear();
        }
        // 若公式截面信息非空，批量查询olap中的数据
        if (!dimenScopeMap.isEmpty() && formulaList.stream().anyMatch(formula -> !formula.hasException())) {
            MDResultSet rs = queryRecomputeEntryData(dimenScopeMap, computeType);
            List<DynamicObject> logDyList = new ArrayList<>(formulaList.size());
            // When the query returns null or no rows, successful formulas are neither filled back
            // nor logged.
            if (rs != null && !rs.isEmpty()) {
                Map<String, Object> result = rs.asMap();
                formulaList.forEach(f -> {
                    if (!f.hasException()) {
                        // Each formula reads the shared result through its own virtual
                        // organization paths; a formula with no recorded path gets the empty path.
                        f.fillBack(result, getOrgAggPath(f.getUUID()).getVirtualOrgPathSet());
                        logDyList.add(getLog(f.toString(), f.getAggScopeStr()));
                    }
                });
            }
            // Failed formulas, including those that failed during parsing or analysis, are logged
            // with their exception text.
            formulaList.stream()
                    .filter(GetJLEntryFormula::hasException)
                    .forEach(f -> logDyList.add(getLog(f.toString(), AdjustmentServiceHelper.toString_Adj(f.getException()))));

            // All logs of the group are saved in one call.
            if (logDyList.size() > 0) {
                SaveServiceHelper.save(logDyList.toArray(new DynamicObject[0]));
            }

            // The scopes are cleared after the query so the next group builds its own.
            dimenScopeMap.clear();
        }
        // Per-group state is reset so the next compute type starts empty; aggFactorMap is cleared
        // with aggFactorSet, so each group builds its aggregate member factors afresh.
        aggFactorSet.clear();
        aggFactorMap.clear();
        formulaOrgAggScope.clear();
        effectiveOrgSet = null;
    }


    /**
     * 收集合并节点下合并结构中的有效单位
     *
     * @param formulaList formulaList
     */
    private void collectEffectiveOrgScope(List<GetJLEntryFormula> formulaList) {
        // Builds an Entity scope from every formula's merge node with range value VALUE_50 and
        // resolves it to ids.
        DimensionScope mergeScope = new DimensionScope(ctx.getModel().p1.toString(), ctx.getSctx().getDimensionByNumber("Entity"));
        formulaList.forEach(f -> mergeScope.addDimeMemRange(MemberReader.findEntityMemberByNum(ctx.getModel().p2, getParamItem(f, "merge")).getId(), RangeEnum.VALUE_50.getValue()));

        // Filters those ids by the merge structure for the model, scenario, year and period, with
        // autoDelChild turned off; the keys of the returned map become effectiveOrgSet.
        FilterOrgStructParam param = new FilterOrgStructParam(ctx.getModel().p1, ctx.getScene(), _ctx.getYear(), ctx.getPeriod());
        param.setAutoDelChild(false);
        effectiveOrgSet = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(param, new ArrayList<>(mergeScope.getResolveScopeIds())).keySet();
    }


    /**
     * 收集公式中各个维度截面信息
     *
     * @param f          f
     * @param dimParamMap dimParamMap
     */
    private void collectDiemensionParam(GetJLEntryFormula f, Map<String, Tuple<Dimension, IDNumberTreeNode, RangeEnum>> dimParamMap) {
        // The dimension parameter is a comma-separated list; each item yields at most one entry in
        // dimParamMap.
        String dimItemParam = getParamItem(f, "dimensionMem");
        Dimension realDim = null;
        Dimension scopeDim = null;
        String memNum = null;
        RangeEnum dimScopeEnum = null;
        for (String dimParam : dimItemParam.split(",")) {
            // Reset for each item so a two-part item carries no range; realDim, scopeDim and
            // memNum are overwritten by each valid case.
            dimScopeEnum = null;
            // Quotes and surrounding spaces are stripped first, then
            // GetJLEntryFormula.splitDimAndMemb splits the item.
            String[] splitArr = GetJLEntryFormula.splitDimAndMemb(handelParam(dimParam));
            switch (splitArr.length) {
                // Two parts: dimension short number and member, with the member looked up in that
                // same dimension.
                case 2:
                    realDim = ctx.getSctx().getDimensionByShortNum(splitArr[0]);
                    scopeDim = realDim;
                    memNum = splitArr[1];
                    break;
                case 4:
                    // 指定范围：维度、取成员的维度、成员、范围
                    realDim = ctx.getSctx().getDimensionByShortNum(splitArr[0]);
                    scopeDim = ctx.getSctx().getDimensionByShortNum(splitArr[1]);
                    memNum = splitArr[2];
                    // An unknown range number sets the exception, which stops the loop just below.
                    if ((dimScopeEnum = RangeEnum.getRangeByNumber(splitArr[3])) == null) {
                        f.setException(new InvalidParamException(String.format(ResManager.loadKDString("非法参数[%s]","GetJLEntryCalculate_2","fi-bcm-business"),splitArr[3])));
                    }
                    break;
                // Any other part count is invalid, e.g. three parts.
                default:
                    f.setException(new InvalidParamException(String.format(ResManager.loadKDString("非法参数[%s]","GetJLEntryCalculate_2","fi-bcm-business"),dimParam)));
                    break;
            }

            // The first invalid item ends parsing, and the remaining items are ignored.
            if (f.hasException()) break;
            if (realDim == null || scopeDim == null) {
                f.setException(new InvalidParamException("Dimension " + dimParam + " not found"));
                break;
            }
            // The member is looked up in the scope dimension, which for four parts can differ from
            // the target dimension.
            IDNumberTreeNode memNode = MemberReader.findMemberByNumber(ctx.getModel().p2, scopeDim.getNumber(), memNum);
            if (IDNumberTreeNode.NotFoundTreeNode == memNode) {
                f.setException(new InvalidParamException("Member " + dimParam + " not found"));
                break;
            }
            // Keyed by the target dimension's short number; a later item for the same dimension
            // replaces an earlier one.
            dimParamMap.put(realDim.getShortnum(), Tuple.create(scopeDim, memNode, dimScopeEnum));
        }
    }


    /**
     * 为每个公式分析生成每个维度需要的明细范围
     *
     * @param f           f
     * @param dimParamMap dimParamMap
     */
    private void analysisDiemensionParam(GetJLEntryFormula f, Map<String, Tuple<Dimension, IDNumberTreeNode, RangeEnum>> dimParamMap) {
        // Collects short.member pairs that replace the formula's dimension parameter at the end.
        StringJoiner stringJoiner = new StringJoiner(",");
        String memNum = null;
        // 处理未指定的默认 维度成员
        ctx.getSctx().getDimensions().forEach(u1 ->
                dimParamMap.computeIfAbsent(u1.getShortnum(), key -> getDefaultParamItem(u1.getShortnum())));
        // Before this loop, dimensions the formula did not name get defaults; computeIfAbsent
        // stores nothing when getDefaultParamItem returns null, so such a dimension reaches the
        // null check below.
        for (Dimension u : ctx.getSctx().getDimensions()) {
            Tuple<Dimension, IDNumberTreeNode, RangeEnum> dimParmItem = dimParamMap.get(u.getShortnum());
            // Returning here, unlike the break statements below, skips rewriting the dimension
            // parameter.
            if (dimParmItem == null) {
                f.setException(new InvalidParamException("Dimension \"" + u.getNumber() + "\" not found"));
                return;
            }
            Dimension scopeDim = dimParmItem.p1;
            IDNumberTreeNode memNode = dimParmItem.p2;
            RangeEnum rangeEnum = dimParmItem.p3;
            memNum = memNode.getNumber(); // 原始成员编码
            // One scope per dimension number is shared by all formulas of the group, so member
            // ranges accumulate.
            DimensionScope dimensionScope = dimenScopeMap.computeIfAbsent(u.getNumber(), key -> new DimensionScope(ctx.getModel().p1.toString(), u));
            if (onlySingleSelectDimSet.contains(u.getNumber())) {
                // 这些维度必须指定成员，且为明细
                if (rangeEnum != null || !memNode.isLeaf()) {
                    f.setException(new InvalidParamException(String.format(ResManager.loadKDString("%s维度必须为明细节点。","GetJLEntryCalculate_4","fi-bcm-business"),u.getNumber())));
                    break;
                }
                // 币别为DC/EC时换算为实际币别
                if ("Currency".equals(u.getNumber())) {
                    // Entity entry, whose member supplies an entity's currency.
                    Tuple<Dimension, IDNumberTreeNode, RangeEnum> dimParmItemOrg = dimParamMap.get(DimTypesEnum.ENTITY.getShortNumber());
                    // DC uses the merge node's currency when the process member is in
                    // ParamConstant.pcProList and the merge node exists; otherwise it uses the
                    // named entity's currency.
                    if ("DC".equals(memNode.getNumber())) {
                        Tuple<Dimension, IDNumberTreeNode, RangeEnum> dimParmItem2 = dimParamMap.get(DimTypesEnum.PROCESS.getShortNumber());
                        IDNumberTreeNode mergeNode = MemberReader.findEntityMemberByNum(_ctx.getCubeNumber(), getParamItem(f, "merge"));
                        if (ParamConstant.pcProList.contains(dimParmItem2.p2.getNumber())
                                && mergeNode != IDNumberTreeNode.NotFoundTreeNode) {
                            memNum = MemberReader.findEntityMemberByNum(_ctx.getCubeNumber(), getParamItem(f, "merge")).getCurrency();
                        } else if (dimParmItemOrg != null) {
                            memNum = dimParmItemOrg.p2.getCurrency();
                        }
                    } else if ("EC".equals(memNode.getNumber())) {
                        // EC always takes the named entity's currency.
                        memNum = dimParmItemOrg.p2.getCurrency();
                    }
                    // memNum now holds the resolved currency number, which is added to the scope
                    // and to the joined string below; other currency members keep their own
                    // number.
                    dimParamMap.put(u.getNumber(), Tuple.create(scopeDim, MemberReader.findCurrencyMemberByNum(_ctx.getCubeNumber(), memNum), rangeEnum));
                } else if ("Process".equals(u.getNumber())) {
                    // 流程为ERAdj或RAdj时，两者都纳入范围
                    if ("ERAdj".equals(memNode.getNumber()) || "RAdj".equals(memNode.getNumber())) {
                        // Whichever of ERAdj or RAdj was named, both are added with VALUE_10, and
                        // the named one is added once more below.
                        dimensionScope.addDimeMemRange(MemberReader.findMemberByNumber(_ctx.getCubeNumber(), u.getNumber(), "RAdj").getId(), RangeEnum.VALUE_10.getValue());
                        dimensionScope.addDimeMemRange(MemberReader.findMemberByNumber(_ctx.getCubeNumber(), u.getNumber(), "ERAdj").getId(), RangeEnum.VALUE_10.getValue());
                    }
                }
                // Each single-select dimension adds its member, or the resolved currency, with
                // VALUE_10.
                dimensionScope.addDimeMemRange(MemberReader.findMemberByNumber(_ctx.getCubeNumber(), u.getNumber(), memNum).getId(), RangeEnum.VALUE_10.getValue());
            } else if ("Entity".equals(u.getNumber())) {
                // Expands the entity member into detail numbers by its range, using VALUE_10 when
                // none was given.
                Set<String> detailMemSet = QueryMemberDetailsHelper.queryMemberNumbersByRange(
                        scopeDim.getEntity(),
                        memNode.getId(),
                        memNode.getNumber(),
                        rangeEnum == null ? RangeEnum.VALUE_10.getValue() : rangeEnum.getValue(),
                        ctx.getModel().p1.toString(),
                        DetailTypeEnum.OTHERS);

                // 关联流程下按合并节点解析单位汇总路径
                Tuple<Dimension, IDNumberTreeNode, RangeEnum> dimParmItem2 = dimParamMap.get(DimTypesEnum.PROCESS.getShortNumber());
                // Without a Process entry no path is recorded for the formula, so fill-back uses
                // the empty path and this formula adds no detail ids to the Entity scope.
                if (dimParmItem2 != null) {
                    // For related processes the paths are built relative to the merge node and the
                    // merge scope parameter; otherwise each detail org forms a path with no parent
                    // node.
                    if (OrgRelaProcessMembPool.isRelaProcess(dimParmItem2.p2.getNumber())) {
                        IDNumberTreeNode mergeNode = MemberReader.findEntityMemberByNum(ctx.getModel().p2, getParamItem(f, "merge"));
                        if (IDNumberTreeNode.NotFoundTreeNode == mergeNode) {
                            f.setException(
                                    new InvalidParamException(
                                            String.format(
                                                    ResManager.loadKDString("无效合并节点[%s]","GetJLEntryCalculate_3","fi-bcm-business"),
                                                    getParamItem(f, "merge"))));
                            break;
                        }
                        formulaOrgAggScope.put(f.getUUID(), resolveOrgAggScope(mergeNode, dimensionScope, detailMemSet, getParamItem(f, "mergescope")));
                    } else {
                        formulaOrgAggScope.put(f.getUUID(), resolveOrgAggScope(null, dimensionScope, detailMemSet, null));
                    }
                }
            } else if (rangeEnum == null) {
                // Other dimensions without a range add their member with VALUE_50.
                dimensionScope.addDimeMemRange(MemberReader.findMemberByNumber(_ctx.getCubeNumber(), u.getNumber(), memNum).getId(), RangeEnum.VALUE_50.getValue());
            } else {
                // 仅往来组织维度支持范围写法
                if ("InternalCompany".equals(u.getNumber())) {
                    // Expands the InternalCompany member into details by the given range.
                    Set<String> detailMemSet = QueryMemberDetailsHelper.queryMemberNumbersByRange(
                            scopeDim.getEntity(),
                            memNode.getId(),
                            memNode.getNumber(),
                            rangeEnum.getValue(),
                            ctx.getModel().p1.toString(),
                            DetailTypeEnum.OTHERS);

                    // Synthetic member name built from scope short number, member number and range
                    // value, e.g. short number IC, member G and range value v give IC_G_v.
                    memNum = String.format("%s_%s_%s", scopeDim.getShortnum(), memNode.getNumber(), rangeEnum.getValue());
                    for (String detailMem : detailMemSet) {
                        IDNumberTreeNode detailNode = BcmThreadCache.findMemberByNum(_ctx.getCubeNumber(), u.getNumber(), detailMem);
                        // Detail numbers not found in the InternalCompany dimension are skipped.
                        if (detailNode != IDNumberTreeNode.NotFoundTreeNode) {
                            dimensionScope.addDimeMemRange(detailNode.getId(), RangeEnum.VALUE_10.getValue());
                            // A missing or unknown aggregate operator falls back to NONE; its
                            // sign, parsed as an int, becomes the factor.
                            AggOprtEnum aggOprtEnum = AggOprtEnum.getAggOprtEnumBynameNoThrow(detailNode.getAggOprt());
                            if (aggOprtEnum == null) {
                                aggOprtEnum = AggOprtEnum.NONE;
                            }
                            // For IC_G_v and detail D1 the key is IC_G_v（D1）; a repeat from
                            // another formula adds no second factor.
                            if (aggFactorSet.add(String.format("%s（%s）", memNum, detailMem))) {
                                aggFactorMap.computeIfAbsent(u.getNumber(), key -> Maps.newHashMap())
                                        .computeIfAbsent(memNum, key -> Lists.newArrayList())
                                        .add(OlapUtils.createAggFactorMetadataItem(detailMem, Integer.parseInt(aggOprtEnum.getSign())));
                            }
                        }
                    }
                    // Records a node with id -1 whose number is the synthetic name.
                    dimParamMap.put(u.getNumber(),
                            Tuple.create(scopeDim, new IDNumberTreeNode(-1L, memNum, "", -1, -1, null, null, false, null, -1L, ""), rangeEnum));
                } else {
                    // Ranges on any dimension other than InternalCompany are rejected.
                    f.setException(new InvalidParamException(ResManager.loadKDString("其他维度不支持该种写法","GetJLEntryCalculate_5","fi-bcm-business")));
                    break;
                }
            }
            // E.g. Entity short number E and member M add E.M; for InternalCompany the synthetic
            // name is added instead.
            stringJoiner.add(u.getShortnum() + '.' + memNum);
        }
        // Also written after a break above, so a failed formula keeps the pairs joined up to the
        // failing dimension.
        f.getParamList().set(indexMap.get("dimensionMem"), new ParamItem(stringJoiner.toString()));

    }

    /**
     * 获取默认代表节点
     *
     * @param shortNum shortNum
     * @return Tuple
     */
    private Tuple<Dimension, IDNumberTreeNode, RangeEnum> getDefaultParamItem(String shortNum) {
        // Returns null when the short number has no dimension or the default member is not found.
        Dimension u = ctx.getSctx().getDimensionByShortNum(shortNum);
        if (u != null) {
            String dimMemNum = null;
            if (!u.isIssys()) {
                // Non-system dimensions default to the short number plus None, e.g. XX gives
                // XXNone.
                dimMemNum = u.getShortnum() + "None";
            } else if (u.getShortnum().equalsIgnoreCase(DimTypesEnum.ENTITY.getShortNumber())) {
                // Entity defaults to the context property org and Process to the property keyed by
                // its short number; year, period, scenario and currency take the context values,
                // and other system dimensions leave the number null.
                dimMemNum = (String) _ctx.getProperty("org");
            } else if (u.getShortnum().equalsIgnoreCase(DimTypesEnum.YEAR.getShortNumber())) {
                dimMemNum = _ctx.getYear();
            } else if (u.getShortnum().equalsIgnoreCase(DimTypesEnum.PERIOD.getShortNumber())) {
                dimMemNum = _ctx.getPeriod();
            } else if (u.getShortnum().equalsIgnoreCase(DimTypesEnum.SCENARIO.getShortNumber())) {
                dimMemNum = _ctx.getScenario();
            } else if (u.getShortnum().equalsIgnoreCase(DimTypesEnum.CURRENCY.getShortNumber())) {
                dimMemNum = _ctx.getCurrency();
            } else if (u.getShortnum().equalsIgnoreCase(DimTypesEnum.PROCESS.getShortNumber())) {
                dimMemNum = (String) _ctx.getProperty(DimTypesEnum.PROCESS.getShortNumber());
            }
            IDNumberTreeNode memNode = MemberReader.findMemberByNumber(ctx.getModel().p2, u.getNumber(), dimMemNum);
            if (IDNumberTreeNode.NotFoundTreeNode != memNode) {
                // Defaults are returned without a range, so they are handled like a member named
                // without an explicit range.
                return Tuple.create(u, memNode, (RangeEnum) null);
            }
        }
        return null;
    }

    /**
     * Scratch path reused by every resolveOrgAggScope call; each matched descendant clears it
     * before walking up.
     */
    private AggFactorPath orgAggPathTemp = new AggFactorPath();


    /**
     * 解析单位汇总路径
     *
     * @param mergeNode   mergeNode
     * @param dimensionScope dimensionScope
     * @param detailMemSet detailMemSet
     * @param mergeScope   mergeScope
     * @return AggFactorPath
     */
    private AggFactorPath resolveOrgAggScope(IDNumberTreeNode mergeNode,
                                             DimensionScope dimensionScope,
                                             Set<String> detailMemSet,
                                             String mergeScope) {
        // A new result path per call, filled from every detail org.
        AggFactorPath orgAggPath = new AggFactorPath();
        detailMemSet.forEach(detailOrg -> {
            // Every detail org is also added to the Entity scope with VALUE_10, whether or not it
            // lies under the merge node.
            dimensionScope.addDimeMemRange(BcmThreadCache.findMemberByNum(_ctx.getCubeNumber(), "Entity", detailOrg).getId(), RangeEnum.VALUE_10.getValue());

            if (mergeNode == null) {
                orgAggPath.addOrgAggPath(null, detailOrg);
            } else {
                // The predicate is used only for its side effects and returns false for every node
                // it sees.
                MemberReader.findEntityMemberByPredicate(ctx.getModel().p2, detailOrg, detailNode -> {
                    // Only entity nodes below the merge node qualify: the node's long number must
                    // start with the merge node's long number followed by !.
                    if (detailNode.getLongNumber().startsWith(mergeNode.getLongNumber().concat("!"))) {
                        orgAggPathTemp.clear();
                        // Walks from the detail node up to the merge node's direct child, which is
                        // the last node processed before the loop stops.
                        do {
                            // 合并范围为直接下级时，只处理合并节点的直接下级
                            if (RangeEnum.VALUE_10.getNumber().equals(mergeScope) && !detailNode.getParent().getNumber().equals(mergeNode.getNumber())) {
                                // A continue in a do-while jumps to the condition, which steps to
                                // the parent, so with the direct scope only the merge node's child
                                // is added.
                                continue;
                            }
                            // A node outside effectiveOrgSet clears what was collected below it,
                            // so the kept path restarts at that node.
                            if (!this.effectiveOrgSet.contains(detailNode.getId())) {
                                orgAggPathTemp.clear();;
                            }
                            // The same happens for a node whose parent-child pair does not take
                            // part in the merge for the model, scenario, year and period.
                            if (!MergeStructConfig.get().isPartakeMerge(ctx.getModel().p1, ctx.getScene(), ctx.getYear(), ctx.getPeriod(), detailNode.getParent().getNumber(), detailNode.getNumber())) {
                                orgAggPathTemp.clear();;
                            }
                            orgAggPathTemp.addOrgAggPath(detailNode, detailOrg);
                        } while (!(detailNode = detailNode.getParent()).getNumber().equals(mergeNode.getNumber()));

                        // Adds this descendant's path to the result.
                        orgAggPath.mergeOrgAggPath(orgAggPathTemp);
                    }
                    return false;
                });
            }
        });
        return orgAggPath;
    }

    /**
     * Formulas without a recorded path get AggFactorPath.emptyOrgAggPath.
     */
    private AggFactorPath getOrgAggPath(String formulaId) {
        return formulaOrgAggScope.getOrDefault(formulaId, AggFactorPath.emptyOrgAggPath);
    }

    /**
     * 重算并收集OLAP 数据
     *
     * @param dimenScope   dimenScope
     * @param computeType computeType
     * @return MDResultSet
     */
    @SuppressWarnings("unchecked")
    private MDResultSet queryRecomputeEntryData(Map<String, DimensionScope> dimenScope, String computeType) {
        // 1. 解析重算方案
        String[] tarStatus = resolvegComputeType(computeType);
        // Real org paths of all formulas; if there are none, nothing is recomputed or queried.
        Set<String> allRealOrgPath = getAllRealOrgPath();
        if (CollectionUtils.isEmpty(allRealOrgPath)) {
            return null;
        }
        // 2. 收集各维度重算范围
        Map<String, Collection<String>> dimenScopeMap = new HashMap<>(16);
        // Copies each dimension's resolved scope; any empty scope returns null before the sandbox
        // opens.
        for (Map.Entry<String, DimensionScope> p : dimenScope.entrySet()) {
            if (p.getValue().isEmpty())
                return null;
            dimenScopeMap.put(p.getKey(), p.getValue().getResolveScopes());
        }

        // Extra key carrying the real org paths; clearRelatedData maps it to Entity and skips the
        // Entity key.
        dimenScopeMap.put("olaporg", allRealOrgPath);

        // 3. 开启沙盒环境
        OlapSandBoxContext.get().openSandBoxEnv(ctx.getModel().p2);
        try {
            // 4. 清空已有数据
            // 5. 根据规则重算实例计算已有数据
            clearRelatedData(dimenScopeMap);
            AdjustCheckServiceHelper.recomputeAuditData(ctx, dimenScopeMap, tarStatus);

            // 6. 向olap查询最终结果集
            SQLBuilder sqb = createSQLBuilder(dimenScope);
            // Null when no virtual entity path remains.
            if (sqb == null) {
                return null;
            }
            MDResultSet rs = OlapServiceHelper.queryData(sqb);
            return rs;
        } finally {
            // 关闭沙盒环境
            OlapSandBoxContext.get().closeSandBoxEnv(ctx.getModel().p2);
        }
    }

    /**
     * 重算方案解析
     *
     * @param computeType computeType
     * @return String[]
     */
    private String[] resolvegComputeType(String computeType) {
        // Trimmed, so " 1 " selects the same statuses as "1".
        computeType = computeType.trim();
        // E.g. "1" returns audit plus save, back, temp-save and commit; "0" returns those four
        // without audit.
        switch (computeType) {
            case "0":
                return new String[]{
                        RptAdjustStatusEnum.SAVE.status(),
                        RptAdjustStatusEnum.BACK.status(),
                        RptAdjustStatusEnum.TEMPSAVE.status(),
                        RptAdjustStatusEnum.COMMIT.status()
                };
            case "1":
                return new String[]{
                        RptAdjustStatusEnum.AUDIT.status(),
                        RptAdjustStatusEnum.SAVE.status(),
                        RptAdjustStatusEnum.BACK.status(),
                        RptAdjustStatusEnum.TEMPSAVE.status(),
                        RptAdjustStatusEnum.COMMIT.status()
                };
            // Any other text, including empty text, selects audit only.
            default:
                return new String[]{RptAdjustStatusEnum.AUDIT.status()};
        }
    }


    /**
     * 清理规则实例相关数据
     *
     * @param dimScope dimScope
     */
    private void clearRelatedData(Map<String, Collection<String>> dimScope) {
        // Script builder on the cube number; scopes added once apply to every run below.
        RunScriptBuilder run = new RunScriptBuilder(ctx.getModel().p2);
        // Scenario is taken out of the map and handled separately, one run per scenario member.
        Collection<String> sceneScope = dimScope.remove("Scenario");

        dimScope.forEach((dimnum, memNums) -> {
            // Entity is skipped; the olaporg real paths serve as the Entity scope instead.
            if ("Entity".equals(dimnum))
                return;
            if ("olaporg".equals(dimnum)) {
                run.addDimensionScope("Entity", memNums.toArray(new String[0]));
            } else {
                run.addDimensionScope(dimnum, memNums.toArray(new String[0]));
            }
        });

        // For each scenario member, appends that member, an equals sign and a null string, ends
        // the expression and runs it, so the script runs once per scenario.
        sceneScope.forEach(p -> {
            run.appendV(PairList.newWithParam("Scenario", p));
            run.appendEqualSign();
            run.appendStr(null);
            run.endRunExpress();
            run.runScript();
        });
    }


    /**
     * 日志记录
     *
     * @param formula formula
     * @param log     log
     * @return DynamicObject
     */
    private DynamicObject getLog(String formula, String log) {
        // Builds a log object with the formula text and message for the model, period, scenario
        // and year ids; the templateId and originOrg properties are cast to Long, and 0 is passed
        // as the fourth argument.
        return DataCollectServiceHelper.getLog(formula,
                (Long) _ctx.getProperty("templateId"),
                (Long) _ctx.getProperty("originOrg"), 0,
                ctx.getModel().p1, ctx.getPeriod(), ctx.getScene(),
                ctx.getYear(), log, null);
    }


    /**
     * 创建sqlbuilder
     *
     * @param dimenScopeMap 公式中各个维度成员范围
     * @return {@link SQLBuilder}
     */
    private SQLBuilder createSQLBuilder(Map<String, DimensionScope> dimenScopeMap) {
        // Selects and filters every dimension key of the check context; returns null only when no
        // Entity virtual path remains.
        SQLBuilder sql = new SQLBuilder(ctx.getModel().p2);
        DimensionScope ds = null;
        String[] dimScope = null;
        for (String dimKey : ctx.getDimKeys()) {
            sql.addSelectField(dimKey);
            dimScope = null;
            if ("Entity".equals(dimKey)) {
                // Entity filters on the virtual paths from all formulas rather than on
                // dimenScopeMap.
                dimScope = getAllVirtualOrgPath().toArray(new String[0]);
                if (dimScope.length == 0) {
                    log.error(String.format("DimensionScope %s isEmpty,detail msg %s,%s", dimKey, dimScope, formulaOrgAggScope));
                    return null;
                }
            } else if ((ds = dimenScopeMap.get(dimKey)) != null) {
                // Unresolved scope numbers; synthetic members are added to this set.
                Set<String> dimSet = ds.getNoResolveScopes();
                Map<String, List<AggFactorMetadataItem>> aggFactorList = aggFactorMap.get(dimKey);
                if (aggFactorList == null || CollectionUtil.isEmpty(aggFactorList.keySet())) {
                    // 无需处理
                } else {
                    // Synthetic members are created in OLAP, made dynamic-calc and given their
                    // factors before they are used in the filter.
                    OlapServiceHelper.batchCreateDimensionMembers(ctx.getModel().p2, dimKey, aggFactorList.keySet().toArray(new String[0]));
                    OlapServiceHelper.batchAlterMemberStorageType(ctx.getModel().p2, dimKey, aggFactorList.keySet()
                            .stream().collect(Collectors.toMap(
                                    p -> p,
                                    p -> MemberStorageTypes.DynamicCalc)));
                    OlapServiceHelper.batchAlterAggFactorNoRetry(ctx.getModel().p2, dimKey, aggFactorList);
                    dimSet.addAll(aggFactorList.keySet());
                }
                dimScope = dimSet.toArray(new String[0]);
            }
            // Any dimension key left without members, including one absent from dimenScopeMap,
            // throws.
            if (dimScope == null || dimScope.length == 0) {
                throw new KDBizException(String.format("DimensionScope %s isEmpty,detail msg %s,%s", dimKey, dimScope, ds));
            }
            sql.addFilter(dimKey, dimScope);
        }

        // Includes dynamic data, which the dynamic-calc members above produce, excludes nulls, and
        // reads only the money measure.
        sql.setExcludeDynaData(false);
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        sql.setIncludeNull(false);
        return sql;
    }

    private Set<String> getAllVirtualOrgPath() {
        Set<String> olapAggPathScope = new HashSet<>(50);
        // Union of the virtual paths of all formulas.
        formulaOrgAggScope.values().forEach(orgAggPath -> olapAggPathScope.addAll(orgAggPath.getVirtualOrgPathSet()));

        // 移除OLAP成员校验返回的单位路径
        olapAggPathScope.removeAll(OlapServiceHelper.batCheckMemberIsExistOlap("Entity", olapAggPathScope.toArray(new String[0]), ctx.getModel().p2));
        return olapAggPathScope;
    }

    private Set<String> getAllRealOrgPath() {
        Set<String> olapAggPathScope = new HashSet<>(50);
        // Union of the real org paths, used as the Entity scope of the recompute.
        formulaOrgAggScope.values().forEach(orgAggPath -> olapAggPathScope.addAll(orgAggPath.getRealOrgPathOrg()));
        return olapAggPathScope;
    }

    /**
     * E.g. ' "A.B" ' becomes A.B; null gives an empty string.
     */
    protected String handelParam(Object p) {
        return p == null ? "" : p.toString().trim().replace("\"", "");
    }


    /**
     * True on a thread while execCalculate is between setting and removing its marker.
     */
    public static boolean isFromGetJLEntryCalculate() {
        return ThreadCache.exists(GetJLEntryCalculate.class.getClass().getName());
    }

}
