/*
 * Finds, for each investment pair, the lowest common parents of shareholder and investee in the
 * consolidation structure and accumulates the pair under each such parent that is a requested
 * merge organization. It loads pairs inside the merge org's subtree for the share case and date
 * range, sorted by investment date and change flag. It starts from the previous period's structure
 * and rebuilds it, clearing a path cache, whenever a change type flags a structural change. After
 * the loop, it turns the per-merge tables of DynamicStockNode into DynamicObjects for merge
 * organizations mapped to this share case. Those rows get the common fields, and level-2 rows are
 * passed to keepModifyDynamicStock during a calType 2 recalculation.
 */
package kd.fi.bcm.business.invest.invstructuretable;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.invstructuretable.model.DynamicStockNode;
import kd.fi.bcm.business.invest.invstructuretable.model.InvStructureContext;
import kd.fi.bcm.business.invest.invstructuretable.model.OrgPathNode;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.invest.model.InvDynamicStockParam;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 动态股比 - 最小父级算法
 */
class MinParentDynamicStockCalculate extends AbstractDynamicStockCalculate {

    /**
     * 计算结果
     * {
     * 合并公司 -> {
     * (股东, 被投资公司) -> DynamicStockNode
     * }
     * }
     */
    private final Map<String, Table<String, String, DynamicStockNode>> merge2relaKey2NodeMap = new HashMap<>(16);

    public MinParentDynamicStockCalculate(InvStructureContext ctx, InvDynamicStockParam param) {
        super(ctx, param);
    }


    /**
     * 最小父级算法
     */
    @Override
    public List<DynamicObject> calculateResult() {
        getCtx().addTag(ResManager.loadKDString("最小共同父级开始计算", "InvDynamicStockService_6", "fi-bcm-business"), () -> "start");
        // 1、根据合并公司查询组织列表
        Set<String> leafChildrenNumSet = TreeStructureServiceHelper.getNumbers(getCtx().queryMergeOrg().getAllChildren(0));
        // 2、查询投资对，排除initNewlyAdded变动类型
        QFBuilder qf = new QFBuilder("model", "=", getCtx().getModelId());
        // Only pairs of the current share case are read; pairs of other cases never reach the node
        // tables.
        qf.add("sharecase", "=", getCtx().getShareCaseId());
        // Both parties must be in the merge org's subtree, so a pair with an outside shareholder
        // or investee is skipped entirely.
        qf.add("shareholder.number", "in", leafChildrenNumSet);
        qf.add("investeecompany.number", "in", leafChildrenNumSet);
        qf.add("invchangetype.number", "!=", OrgBizChangeTypeEnum.initNewlyAdded.getValue());
        // The two bounds are inclusive and come from the context's start and end dates.
        qf.add("investdate", "<=", getCtx().getEndDate());
        qf.add("investdate", ">=", getCtx().getStartDate());
        // The order drives step 7. Earlier investments are folded into nodes first, and on one
        // date rows with a larger change value come first, so a structural reload happens before
        // the other same-date rows are placed.
        DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_invsharerela", String.join(",", InvDynamicStockRatioHelper.getInvShareRelaSelectField()), qf.toArray(), null)
                .orderBy(new String[]{"investdate asc", "invchangetype.change desc"});
        DynamicObjectCollection shareRelaDyList = ORMUtil.toDynamicObjectCollection(ds, "bcm_invsharerela");
        // 3、查询权益投资对涉及的组织范围
        Set<Long> orgPathScope = new HashSet<>();
        // Collects the ids on the full path of both parties, so change records are fetched for
        // their ancestors as well as for the parties themselves.
        for (DynamicObject shareRela : shareRelaDyList) {
            orgPathScope.addAll(getCtx().queryOrgPathNode(shareRela.getString("shareholder.number")).allIdPath());
            orgPathScope.addAll(getCtx().queryOrgPathNode(shareRela.getString("investeecompany.number")).allIdPath());
        }
        getCtx().addTag(ResManager.loadKDString("加载组织范围", "InvDynamicStockService_7", "fi-bcm-business"), () -> orgPathScope);
        // 4、根据组织查询组织变更记录
        DynamicObjectCollection orgRecords = EntityVersioningUtil.getOrgChangeRecordNoName(orgPathScope);

        // 5、获取上一期间所在架构
        String[] lastPeriodIncludeYear = PeriodUtils.getLastPeriodIncludeYear(getCtx().getModelNum(), getCtx().getFyNum(), getCtx().getPeriodNum(), true);
        Long lastYear = MemberReader.findFyMemberByNum(getCtx().getModelNum(), lastPeriodIncludeYear[0]).getId();
        Long lastPeriod = MemberReader.findPeriodMemberByNum(getCtx().getModelNum(), lastPeriodIncludeYear[1]).getId();
        // {组织编码 -> {合并方案id -> 节点, ...}, ...}
        Table<String, Long, IDNumberTreeNode> effectiveOrgList = queryEffectiveOrgList(lastYear, lastPeriod, null, new ArrayList<>(orgRecords));
        // 6、获取投资变动类型
        Map<String, ChangeTypeModel> invChangeTypeModel = InvestServiceHelper.getInvChangetypeModel(getCtx().getModelId());
        // 缓存组织路径，避免每次都去计算
        Map<String, OrgPathNode> tempMap = new HashMap<>();

        getCtx().addTag(ResManager.loadKDString("开始遍历权益投资对", "InvDynamicStockService_8", "fi-bcm-business"), () -> "start");
        // 7、开始遍历权益投资对, 按投资日期升序、变动类型change降序
        for (DynamicObject shareRela : shareRelaDyList) {
            ChangeTypeModel changeType = invChangeTypeModel.get(shareRela.getString("invchangetype.number"));
            String shareholderNum = shareRela.getString("shareholder.number");
            String investeecompanyNum = shareRela.getString("investeecompany.number");

            // 表示为被关联变动类型，取关联的变动类型作为判断依据
            if (StringUtils.isNotEmpty(changeType.relatedChangeType())) {
                // One level of indirection only: the related type replaces the original, and its
                // change flag decides whether the structure is rebuilt.
                changeType = invChangeTypeModel.get(changeType.relatedChangeType());
            }
            getCtx().addTag(ResManager.loadKDString("遍历权益投资对 : ", "InvDynamicStockService_9", "fi-bcm-business"), () ->
                    String.format(ResManager.loadKDString("投资日期%1$s的投资对(%2$s->%3$s)变更类型为%4$s", "InvDynamicStockService_10", "fi-bcm-business"),
                            shareRela.getDate("investdate"), shareholderNum, investeecompanyNum, shareRela.getString("invchangetype.number")));

            // 变动类型change为1时按投资日期重新获取组织架构
            if ("1".equals(changeType.change())) {
                // Rebuilt for the current year and period, using the investment date as the
                // special last date. queryEffectiveOrgList looks the table up in BcmThreadCache
                // under year, period and date first.
                effectiveOrgList = queryEffectiveOrgList(getCtx().getFyId(), getCtx().getPeriodId(), shareRela.getDate("investdate"), new ArrayList<>(orgRecords));
                // Cleared because the cached paths were built from the previous table and would
                // otherwise mix two structures.
                tempMap.clear(); // 清空缓存
            }

            // 股东在各合并方案下的有效节点
            Collection<IDNumberTreeNode> shareholderIds = effectiveOrgList.row(shareholderNum).values();
            if (!shareholderIds.isEmpty()) {
                getCtx().addTag(ResManager.loadKDString("优先级排序投资单位集合", "InvDynamicStockService_11", "fi-bcm-business"), () -> shareholderIds.stream().map(it -> String.format("%s(%s)", it.getProperty("cslscheme.number"), it.getLongNumber())).collect(Collectors.toSet()));
            }
            // 被投资公司在各合并方案下的有效节点
            Collection<IDNumberTreeNode> investeecompanyIds = effectiveOrgList.row(investeecompanyNum).values();
            if (!investeecompanyIds.isEmpty()) {
                getCtx().addTag(ResManager.loadKDString("优先级排序被投资单位集合", "InvDynamicStockService_12", "fi-bcm-business"), () -> investeecompanyIds.stream().map(it -> String.format("%s(%s)", it.getProperty("cslscheme.number"), it.getLongNumber())).collect(Collectors.toSet()));
            }
            // 缓存股东和被投资公司的组织路径，再求共同父级
            OrgPathNode shareHolderPath = tempMap.computeIfAbsent(shareholderNum, key -> new OrgPathNode().mergeAllOrgNode(shareholderIds));
            OrgPathNode investPath = tempMap.computeIfAbsent(investeecompanyNum, key -> new OrgPathNode().mergeAllOrgNode(investeecompanyIds));
            Set<String> commonParSet = shareHolderPath.getCommonPathNode(investPath);

            // 计算合并公司结果
            getCtx().addTag(ResManager.loadKDString("计算后的最小共同父级", "InvDynamicStockService_13", "fi-bcm-business"), () -> commonParSet);
            // Only common parents that are requested merge organizations get a node. For example,
            // with common parents {A, B, C} and a request list [B], only B accumulates this pair.
            commonParSet.stream().filter(mergeNum -> {
                return getParam().getOrgUnitNumLists().contains(mergeNum);
            }).forEach(mergeNum -> {
                // Pairs are appended in the sorted order above, so each node sees its investments
                // chronologically.
                queryDynamicStockNode(mergeNum, shareholderNum, investeecompanyNum).addChildDynamicStockInfo(shareRela);
            });
        }
        // 投资计算结束，加载结果
        List<DynamicObject> result = new ArrayList<>();
        merge2relaKey2NodeMap.forEach((mergeNum, stockNodeTable) -> {
            // 合并公司
            IDNumberTreeNode mergeNode = MemberReader.findEntityMemberByNum(getCtx().getModelNum(), mergeNum);
            // The base tree node id is looked up in the org-to-case map. A merge whose id is
            // missing or mapped to another case compares unequal and is skipped.
            Long storgeId = mergeNode.getBaseTreeNode().getId();
            if (!getParam().shareCaseId().equals(getParam().getOrgToCaseMap().get(storgeId))) {
                return; // 只计算配置了对应投资方案的合并公司
            }

            // 股东和被投资公司
            for (Table.Cell<String, String, DynamicStockNode> cell : stockNodeTable.cellSet()) {
                // The same key is resolved in two dimensions: the shareholder in InternalCompany
                // and the investee in Entity.
                IDNumberTreeNode shareholder = BcmThreadCache.findMemberByNum(getCtx().getModelNum(), "InternalCompany", cell.getRowKey());
                IDNumberTreeNode investeecompany = BcmThreadCache.findMemberByNum(getCtx().getModelNum(), "Entity", cell.getColumnKey());
                // 设置共同字段
                InvDynamicStockRatioHelper.iteratorDynamicStockNode(cell.getValue(), (changeType, tempDy) -> {
                    tempDy.set("model", getCtx().getModelId());
                    tempDy.set("scenario", getCtx().getScenarioId());
                    tempDy.set("year", getCtx().getFyId());
                    tempDy.set("period", getCtx().getPeriodId());
                    tempDy.set("status", "0");
                    tempDy.set("modifytime", getCtx().curDate());
                    tempDy.set("modifierid", RequestContext.getOrCreate().getCurrUserId());
                    tempDy.set("sharecase", getCtx().getShareCaseId());
                    tempDy.set("shareholder", shareholder.getId());
                    tempDy.set("investeecompany", investeecompany.getId());
                    tempDy.set("merge", mergeNode.getId());
                    //被修改后的动态股比需要原样复制生成
                    if (getParam().calType() == 2 && tempDy.getInt("level") == 2) {
                        keepModifyDynamicStock(mergeNode.getNumber(), shareholder.getNumber(), investeecompany.getNumber(), changeType, tempDy);
                    }
                    result.add(tempDy);
                });
            }
        });
        getCtx().addTag(ResManager.loadKDString("最小共同父级结束计算", "InvDynamicStockService_14", "fi-bcm-business"), () -> "end");
        return result;
    }

    public Table<String, Long, IDNumberTreeNode> queryEffectiveOrgList(Long fyId, Long period, Date specialLastDate, ArrayList<DynamicObject> orgRecords) {
        // The cache key is year, period and special date, so repeated rebuilds for one investment
        // date reuse the first table instead of refiltering.
        return (Table<String, Long, IDNumberTreeNode>) BcmThreadCache.get("queryEffectiveOrgList", fyId, period, specialLastDate, () -> {
            getCtx().addTag(String.format(ResManager.loadKDString("变动日[%s]", "InvDynamicStockService_15", "fi-bcm-business"), specialLastDate), () -> ResManager.loadKDString("计算日架构", "InvDynamicStockService_16", "fi-bcm-business"));
            // The sorted dictionary is switched on so that the filter fills it and
            // sortOrgByChangeType below can read it back through getSortedDictionary.
            FilterOrgStructParam orgParam = new FilterOrgStructParam(getCtx().getModelId(), getCtx().getScenarioId(), fyId, period)
                    .setOpenSortedDictionary(true)
                    // 根据模型参数来判断取发布合并信息还是校验架构
                    .setCheckStructInfo(ConfigServiceHelper.getBoolParam(getCtx().getModelId(), "isMergeInfoStruct"))
                    .setSpecialLastDate(specialLastDate);
            // Only the ids of the filtered organizations are kept; the map values are not used.
            Set<Long> effOrgIds = EntityVersioningUtil.filterOrgsByVersionNew(orgParam, orgRecords).keySet();
            // 组织编码 -> 排序后的组织id列表
            Map<String, List<Long>> sorted = EntityVersioningUtil.sortOrgByChangeType(getCtx().getModelNum(), null, effOrgIds, orgParam.getSortedDictionary());
            Table<String, Long, IDNumberTreeNode> effTable = HashBasedTable.create();
            sorted.forEach((childNum, sortedOrgList) -> {
                for (Long sortedOrgId : sortedOrgList) {
                    IDNumberTreeNode sortedOrgNode = BcmThreadCache.findNodeById(getCtx().getModelNum(), "Entity", sortedOrgId);
                    Long cslId = (Long) sortedOrgNode.getProperty("cslscheme.id");
                    // The first node per scheme wins. For example, sorted ids [10 (scheme 1), 11
                    // (scheme 1), 12 (scheme 2)] put 10 and 12 in the table and drop 11.
                    if (effTable.contains(childNum, cslId)) {
                        continue; // 每个合并方案只取排序靠前的节点
                    }
                    effTable.put(childNum, cslId, sortedOrgNode);
                }
            });
            return effTable;
        });
    }

    /**
     * 根据权益投资持股关系获取动态持股节点，不存在时创建
     */
    private DynamicStockNode queryDynamicStockNode(String mergeNum, String shareHolder, String investeeCompany) {
        // Tables and nodes are created on first use, so one node collects every pair with the same
        // merge, shareholder and investee.
        Table<String, String, DynamicStockNode> table = merge2relaKey2NodeMap.computeIfAbsent(
                mergeNum, key -> HashBasedTable.create());
        DynamicStockNode stockNode = table.get(shareHolder, investeeCompany);
        if (stockNode == null) {
            // Each new node gets the context and the precision set on this calculator.
            stockNode = new DynamicStockNode(getCtx(), scale());
            table.put(shareHolder, investeeCompany, stockNode);
        }
        return stockNode;
    }
}
