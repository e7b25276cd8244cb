/*
 * Helpers for currency-conversion adjustments: predicates for difference rows and amounts, a batch
 * rate-difference operation, loading of conversion schemes and user-defined formulas, the
 * currencies configured for an organisation, and renumbering of adjustment entry rows. The
 * renumbering path is the most involved. resetSeq first fills showseq through
 * setAdjustDataShowSeq, then groups rows by groupnum and dseq into DseqTreeNode trees and adds any
 * missing parent nodes. It then rewrites group numbers and dseq so they run without gaps. Currency
 * lookups are memoised in a thread cache, and formula lookups in a global cache, each keyed by its
 * inputs.
 */
package kd.fi.bcm.business.adjust.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.DseqTreeNode;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.RateCvtSetScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

public class AdjustConvertUtil {
    /**
     * Matches entry row types equal to the currency-difference or the rate-difference value of
     * AdjustEntryRowTypeEnum.
     */
    private static final Predicate<Integer> diffTest = entryRowType -> entryRowType.equals(AdjustEntryRowTypeEnum.CURR_DIFF.getValue()) || entryRowType.equals(AdjustEntryRowTypeEnum.RATE_DIFF.getValue());

    private static final BigDecimal contast = new BigDecimal("0.001");

    /**
     * A difference counts only when non-null with an absolute value of at least 0.001, e.g. -0.001
     * passes, 0.0009 fails.
     */
    private static Predicate<BigDecimal> diffCreateTest = diff -> diff != null && contast.compareTo(diff.abs()) <= 0;

    public static Predicate<Integer> getDiffTest() {
        return AdjustConvertUtil.diffTest;
    }

    public static Predicate<BigDecimal> getDiffCreateTest() {
        return AdjustConvertUtil.diffCreateTest;
    }

    /**
     * Runs createratediff on bcm_rptadjust for all given adjustment ids in one call, with model,
     * year, period and scene passed as string variables and openBatch set to true.
     */
    public static OperationResult calRateDiff(Long modelId, Long scene, Long tarYear, Long tarPeriod, Set<Long> adjustSet) {
        OperateOption op = OperateOption.create();
        op.setVariableValue("model", Long.toString(modelId));
        op.setVariableValue("year", tarYear.toString());
        op.setVariableValue("period", tarPeriod.toString());
        op.setVariableValue("scene", scene.toString());
        op.setVariableValue("openBatch", Boolean.toString(true));
        return OperationServiceHelper.executeOperate("createratediff", "bcm_rptadjust",
                adjustSet.toArray(), op);
    }

    /**
     * Null and any value numerically equal to zero count as empty; compareTo ignores scale, so
     * 0.00 also counts.
     */
    public static boolean isBigDecimalEmpty(BigDecimal credit) {
        return credit == null || BigDecimal.ZERO.compareTo(credit) == 0;
    }

    /**
     * Loads the bcm_ratecvtset rows of the model and type, with all fields, from cache and wraps
     * each in a RateCvtSetScheme. Returns an empty list, not null, when none match.
     */
    public static List<RateCvtSetScheme> queryRateCvtSetSchemes(long modelid, int type) {
        // The type filter compares against the string form of type, e.g. 2 is matched as "2".
        Map<Object, DynamicObject> configObjs = BusinessDataServiceHelper.loadFromCache("bcm_ratecvtset",
                String.join(",", EntityMetadataCache.getDataEntityType("bcm_ratecvtset").getAllFields().keySet()),
                new QFilter[]{new QFilter("model", "=", modelid), new QFilter("type", "=", type+"")});
        List<RateCvtSetScheme> rateCvtSetSchemes = null;
        if (configObjs.size() > 0) {
            SchemeContext schemeContext = new SchemeContext(modelid);
            List<String> dims = Arrays.asList(DimTypesEnum.MULTIGAAP.getNumber(), DimTypesEnum.CHANGETYPE.getNumber()
                    , DimTypesEnum.ACCOUNT.getNumber(), DimTypesEnum.INTERCOMPANY.getNumber(), DimTypesEnum.MYCOMPANY.getNumber());
            // System dimensions are dropped unless they are multi-GAAP, change type, account,
            // intercompany or my-company, so the id map given to each scheme holds user dimensions
            // plus those five.
            schemeContext.removeIf(p -> p.isIssys() && !dims.contains(p.getNumber()));
            Map<Long, Dimension> dimensionMap = schemeContext.getDimensions().stream()
                    .collect(Collectors.toMap(p -> p.getId(), p -> p));
            rateCvtSetSchemes = configObjs.values().stream().map(configObj -> new RateCvtSetScheme(configObj, dimensionMap, type))
                    .collect(Collectors.toList());
        } else {
            rateCvtSetSchemes = new ArrayList<>();
        }

        return rateCvtSetSchemes;
    }

    /**
     * Collects the currency member ids from every bcm_entrycvtcurrency row of the model that
     * applies to the organisation and business type. The set is cached per thread under a key
     * built from the model, org and business type.
     */
    public static Set<Long> getMultipleCurrency(long modelId, long orgId, String businessType) {
        return (Set<Long>) ThreadCache.get("getMultipleCurrency" + modelId + orgId + businessType,()->{
            Set<Long> currencyIdSet = Sets.newHashSet();
            // Configured business types are comma-separated indexes, so the caller's name is
            // turned into its index before comparison.
            String businessTypeIndex = BusinessTypeEnum.searchByName(businessType).getIndex();//取索引不是值

            // All configuration rows of the model are found by key and then loaded in full, so
            // their entry collections are available.
            List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_entrycvtcurrency", QFilter.of("model = ?", modelId).toArray(), null, -1);

            DynamicObject[] col = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(),MetadataServiceHelper.getDataEntityType("bcm_entrycvtcurrency"));
            for (DynamicObject obj : col) {
                boolean hasOrg = false;
                boolean hasBusinessType = false;
                DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("entryentity");
                Set<Long> entityIdSet = Sets.newHashSet();
                Set<Long> currencyTemp = Sets.newHashSet();
                // 1 匹配组织实体
                for (DynamicObject membObj : entryCol) {//这里就没去判断组织实体维度管理不到的情况
                    // Each entity entry expands its member and scope through the entity member
                    // tree into member ids.
                    if (DimEntityNumEnum.ENTITY.getNumber().equals(membObj.getString("dimensionnum"))) {
                        //根据树形范围查询
                        entityIdSet.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange("bcm_entitymembertree", membObj.getLong("memberid"), membObj.getInt("scope"), Long.toString(modelId), null));
                    }
                }
                // A row with no entity entries matches every organisation; a row with entities
                // matches only when orgId lies in the expanded set.
                hasOrg = entityIdSet.isEmpty();//实体维度为空也会匹配一套
                if (entityIdSet.contains(orgId)) {
                    hasOrg = true;
                }
                if(hasOrg){//匹配上组织实体的
                    // 2 匹配业务场景
                    String value = (String) obj.get("businesstype");
                    if (StringUtils.isBlank(value)) {//没有值表示所有
                        hasBusinessType = true;
                    } else {
                        StringTokenizer st = new StringTokenizer(value,",");//分割
                        while (st.hasMoreElements()) {
                            String iter = st.nextToken();
                            // Tokens are compared exactly, so " 3" with a leading space does not
                            // match index "3".
                            if (iter.equals(businessTypeIndex)) {//匹配上
                                hasBusinessType = true;
                                break;
                            }
                        }

                    }
                    if (hasBusinessType) {
                        for (DynamicObject dynamicObject : entryCol) {//循环每一分录
                            // Only entries of the currency dimension add their member id; the
                            // row's entity entries are skipped here.
                            if (DimEntityNumEnum.CURRENCY.getNumber().equals(dynamicObject.getString("dimensionnum"))
                                    && !"EC".equals(dynamicObject.getString("dimensionnum"))
                                    && !"DC".equals(dynamicObject.getString("dimensionnum"))) {
                                currencyTemp.add(dynamicObject.getLong("memberid"));
                            }
                        }
                        // Currencies from every matching row are merged, e.g. two matching rows
                        // listing 10 and 20 give {10, 20}.
                        currencyIdSet.addAll(currencyTemp);//可能出现多个币别
                    }
                }
            }
            return currencyIdSet;
        });

    }

    /**
     * 根据顺序号把不连续转换成连续，相同就放在同一组
     * @param udfsClone 默认币别的组间公式
     */
    public static Map<Integer, List<DynamicObject>> createSeqGroup(List<DynamicObject> udfsClone){
        // TreeMap keeps groups in ascending executionorder, so orders 9, 1, 5 are iterated as 1,
        // 5, 9; within a group, input order is kept.
        Map<Integer, List<DynamicObject>> seqGroup = new TreeMap<>();
        for (DynamicObject dy : udfsClone) {
            Integer priority = dy.getInt("executionorder");
            List<DynamicObject> list = seqGroup.get(priority);
            if (list == null) {
                list = new ArrayList<>();
                seqGroup.put(priority, list);
            }
            list.add(dy);//相同顺序号的就放一组
        }//循环结束时公式已经根据顺序号整理好了
        return seqGroup;
    }

    /**
     * @param modelId 模型
     * @param yearId 年
     * @param scenarioId 场景
     * @param periodId 期间
     */
    public static List<DynamicObject> getUserDefindedList (Long modelId, Long yearId, Long scenarioId, Long periodId){
        // Returns null, not an empty list, when the scenario, year or period is missing.
        if (scenarioId == null || yearId == null || periodId == null) {
            return null;
        }
        SimpleVo sceneSimple = SimpleVo.newOne(null, scenarioId);
        SimpleVo fySimple = SimpleVo.newOne(null, yearId);
        SimpleVo periodSimple = SimpleVo.newOne(null, periodId);

        QFBuilder qf = new QFBuilder("model", "=", modelId);
        String key = "userdefinedformula|" + modelId + "|" + scenarioId + yearId + periodId;
        // The filtered list is loaded once per model, scenario, year and period key and then
        // served from the global cache.
        List<DynamicObject> udfs = (List<DynamicObject>) GlobalCacheServiceHelper.getOrLoadNode(key, ()-> {
            DynamicObject[] udfstmp = BusinessDataServiceHelper.load("bcm_userdefcvtformula",
                    String.join(",", EntityMetadataCache.getDataEntityType("bcm_userdefcvtformula").getAllFields().keySet()), qf.toArray());
            List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(modelId);
            List<DynamicObject> list = new ArrayList<>(20);
            Collections.addAll(list, udfstmp);
            // A formula is dropped when it names a scenario other than the requested one, or when
            // its effective entries do not apply to the requested year and period; a formula
            // without a scenario is kept for every scenario.
            list.removeIf(udf -> {
                DynamicObjectCollection effectives = udf.getDynamicObjectCollection("effective");
                return (udf.getDynamicObject("scenario") != null && udf.getDynamicObject("scenario").getLong("id") != sceneSimple.id) ||
                        !ConvertDifferenceHandle.isApply(fySimple.id, periodSimple.id, effectives, yearIdsList);
            });
            return list;
        });

        return udfs;
    }

    /**
     * Codes 1, 2 and 3 map to rate numbers; any other code, e.g. "4", is returned unchanged, and a
     * null code throws when switched on.
     */
    public static String getRateNumberByEnumValue(String rate) {
        switch (rate) {
            case "1":
                rate = "ClosingRate";
                break;
            case "2":
                rate = "AverageRate";
                break;
            case "3":
                rate = "UserdefinedRate";
                break;
        }
        return rate;
    }

    /**
     * Renumbers with group numbers rewritten and rows left in their existing order.
     */
    public static void resetSeq(List<DynamicObject> entries){
        resetSeq(entries, Boolean.TRUE);
    }

    /**
     * Rows are split by adjust id, so each adjustment is numbered on its own, with group numbers
     * and showseq starting again at G1 and 1.
     */
    public static void batchResetSeq(List<DynamicObject> entries, boolean isRestGroupNum, AdjustDataSortRuleEnum sortRuleEnum){
        entries.stream().collect(Collectors.groupingBy(p -> DynUtils.getBaseId(p, "adjust")))
                .forEach((adjustId, singleEntries) -> {
                    resetSeq(singleEntries, isRestGroupNum, sortRuleEnum);
                });
    }

    public static void resetSeq(List<DynamicObject> entries, boolean isRestGroupNum){
        resetSeq(entries, isRestGroupNum, AdjustDataSortRuleEnum.NO_SORT);
    }

    /**
     * 重算分组号与组内顺序号
     */
    public static void resetSeq(List<DynamicObject> entries, boolean isRestGroupNum, AdjustDataSortRuleEnum sortRuleEnum){
        // showseq must be filled first because the sort below orders rows by it.
        setAdjustDataShowSeq(entries, sortRuleEnum);
        Table<String, String, DseqTreeNode> groupBy = HashBasedTable.create();
        entries.stream()
                .filter(Objects::nonNull)
                //1、保证父节点最小show seq，只所以这样处理是保证后续重新生成dseq后与显示顺序一致
                .sorted((p1, p2) -> {
                    String g1 = p1.getString("dseq");
                    String g2 = p2.getString("dseq");
                    boolean isG1Empty = StringUtils.isEmpty(g1);
                    boolean isG2Empty = StringUtils.isEmpty(g2);
                    // An empty dseq sorts before any non-empty one; two empty ones are ordered by
                    // showseq.
                    if (isG1Empty && isG2Empty) {
                        return Integer.compare(p1.getInt("showseq"), p2.getInt("showseq"));
                    }
                    if (isG1Empty) {
                        return -1;
                    }
                    if (isG2Empty) {
                        return 1;
                    }

                    // Among non-empty dseqs, one containing a hyphen sorts before one without,
                    // e.g. "1-2" before "3"; otherwise showseq decides.
                    boolean isG1Contain_ = g1.contains("-");
                    boolean isG2Contain_ = g2.contains("-");
                    if (isG1Contain_ && isG2Contain_) {
                        return Integer.compare(p1.getInt("showseq"), p2.getInt("showseq"));
                    }
                    if (isG1Contain_) {
                        return -1;
                    }
                    if (isG2Contain_) {
                        return 1;
                    }
                    return Integer.compare(p1.getInt("showseq"), p2.getInt("showseq"));
                })
                .forEach(entry -> {
                    // Rows are keyed by groupnum and dseq; the first row with a key becomes the
                    // node, and later rows with the same key are attached to it.
                    String currDseq = entry.getString("dseq");
                    String groupnum = entry.getString("groupnum");
                    DseqTreeNode dseqTreeNode = groupBy.get(groupnum, currDseq);
                    if(dseqTreeNode == null){
                        dseqTreeNode = new DseqTreeNode(entry);
                        groupBy.put(groupnum, currDseq, dseqTreeNode);
                        // The new node's parent dseq may belong to no row, so missing ancestors
                        // are created before the tree is built.
                        repairEmptySeqNode(groupnum, dseqTreeNode, groupBy);
                    }else {
                        //如果当前父节点存在了默认币别数据放在与父节点同一节点中
                        if(dseqTreeNode.hasDefaultData() && entry.getBoolean("isdefaultcurrency")){
                            dseqTreeNode.addSameDseqData(entry);
                        }else {
                            dseqTreeNode.addOtherCurrencyData(entry);
                        }
                    }
                });
        //以上编号不连续问题
        //重新生成序号
        int groupNumSize = Integer.toString(groupBy.rowKeySet().size()).length();
        // Group numbers are padded to the digit count of the group total, e.g. 12 groups give
        // width 2 and numbers G01 to G12.
        int groupNumIndex = 1;
        // Each group gets the next number in row-key iteration order, whatever its old number was.
        for (String groupNum : groupBy.rowKeySet()) {
            String newGroupNum = String.format("G%0" + groupNumSize + "d", groupNumIndex++);
            DseqTreeNode root = new DseqTreeNode();
            Map<String, DseqTreeNode> rowData = groupBy.row(groupNum);
            // Each node goes under the node whose dseq equals its parent dseq, or under a
            // synthetic root when there is none, as for a top-level row.
            rowData.forEach((parent, node) -> {
                // Group numbers change only when isRestGroupNum is true; the tree is rebuilt and
                // dseq regenerated either way.
                if(isRestGroupNum){
                    node.updateField("groupnum", newGroupNum);
                }
                //构成树
                rowData.getOrDefault(node.getParentDseq(), root)
                        .addChild(node);
            });
            //重置树结构
            root.updateDseq();
        }
        // The table is used only within this call and is cleared before returning.
        groupBy.clear();
    }

    /**
     * 循环找到所有父节点，自动补全
     */
    private static void repairEmptySeqNode(String groupnum,
                                           DseqTreeNode dseqTreeNode,
                                           Table<String, String, DseqTreeNode> groupBy) {
        // Recursion stops only at a node with an empty parent dseq; an existing parent is still
        // walked, so its own ancestors are checked too.
        if(StringUtils.isNotEmpty(dseqTreeNode.getParentDseq())){
            DseqTreeNode parentNode = groupBy.get(groupnum, dseqTreeNode.getParentDseq());
            if(parentNode == null){
                parentNode = new DseqTreeNode(dseqTreeNode.getDseq());
                groupBy.put(groupnum, dseqTreeNode.getParentDseq(), parentNode);
            }
            repairEmptySeqNode(groupnum, parentNode, groupBy);
        }
    }

    /**
     * 调整分录调整数据表行显示顺序号/showseq
     *
     * @param adjustdatas 分录
     */
    public static void setAdjustDataShowSeq(final Collection<DynamicObject> adjustdatas) {
        setAdjustDataShowSeq(adjustdatas, AdjustDataSortRuleEnum.NO_SORT);
    }

    /**
     * Numbering runs only when some row that is not linked still has showseq 0. Once it runs,
     * every row that is not linked is renumbered from 1 in the order the sort rule gives,
     * including rows that already had a value.
     */
    public static void setAdjustDataShowSeq(final Collection<DynamicObject> adjustdatas, AdjustDataSortRuleEnum sortRuleEnum) {
        List<Integer> linkList = EntrySourceEnum.getLinkList();
        if (CollectionUtils.isEmpty(adjustdatas) || adjustdatas.stream().noneMatch(
                e -> (e.getInt("showseq") == 0 && !linkList.contains(e.getInt("entrysource"))))) return;
        int showseq = 1;
        Table<String, String, Integer> table = HashBasedTable.create();
        Collection<DynamicObject> sorted = sortRuleEnum.reSort(adjustdatas);
        for (DynamicObject adjustdata : sorted) {
            if (linkList.contains(adjustdata.getInt("entrysource")))continue;//如果是联动填充的就别动它的showsq
            String currDseq = adjustdata.getString("dseq");
            String groupnum = adjustdata.getString("groupnum");
            // Rows with the same groupnum and dseq share one showseq, and the counter advances
            // only for a new pair, e.g. pairs A, B, A get 1, 2, 1.
            if (table.contains(groupnum, currDseq)) {
                // 相同层级关系的groupnum+dseq,showseq顺序一致
                adjustdata.set("showseq", table.get(groupnum, currDseq));
                continue;
            }
            adjustdata.set("showseq", showseq);
            table.put(groupnum, currDseq, showseq++);
        }
    }

    /**
     * 更多调整页面调整顺序号showseq
     *
     * @param adjustdatas 分录
     */
    public static void setAdjustDataShowSeqByMoreAdjust(final Collection<DynamicObject> adjustdatas, AdjustDataSortRuleEnum sortRuleEnum) {
        // Each adjustment's rows are numbered separately, so showseq starts again at 1 per adjust
        // id and a group is renumbered only if it has a row at 0.
        if (CollectionUtils.isEmpty(adjustdatas)) return;
        Map<Long, List<DynamicObject>> adjusts = adjustdatas.stream().collect(Collectors.groupingBy(k -> DynUtils.getBaseId(k,"adjust")));
        adjusts.forEach((adjustId, adjustdatatemps) -> {
            setAdjustDataShowSeq(adjustdatatemps, sortRuleEnum);
        });
    }

    /**
     * Uses the same pattern as resetSeq, e.g. group 7 with length 3 gives G007.
     */
    public static String createNewGroupNum(int groupNum, int length) {
        return String.format("G%0" + length + "d", groupNum);
    }
}
