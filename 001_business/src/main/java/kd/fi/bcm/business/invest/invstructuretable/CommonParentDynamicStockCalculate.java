/*
 * Builds dynamic equity rows for investees whose same-control new-add or disposal is traced
 * through a common parent. calculateResult runs in a fixed order. It first builds the change-type
 * scope, then loads investment records into ShareRelaPair objects keyed by investee number. Next
 * it loads entity change records for those investees and their controlling merge nodes into
 * OrgBizTypePath objects. It then attaches those paths to each pair and files each disposal and
 * new-add record pair into DynamicStockNode tables keyed by merge node, shareholder and investee.
 * Finally it flattens the tables into DynamicObjects. Each step reads maps filled by the one
 * before, and the share-rela pool is cleared once it has been used.
 */
package kd.fi.bcm.business.invest.invstructuretable;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.invstructuretable.model.DynamicStockNode;
import kd.fi.bcm.business.invest.invstructuretable.model.InvStructureContext;
import kd.fi.bcm.business.invest.invstructuretable.model.OrgBizTypePath;
import kd.fi.bcm.business.invest.invstructuretable.model.ShareRelaPair;
import kd.fi.bcm.business.invest.model.CtrlHoldingCompanyScheme;
import kd.fi.bcm.business.invest.model.CtrlOrgPeekPool;
import kd.fi.bcm.business.invest.model.InvDynamicStockParam;
import kd.fi.bcm.business.invest.model.MergeOrgNode;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * @descrition: 同控上下级共同体计算动态权益信息
 *
 */
class CommonParentDynamicStockCalculate extends AbstractDynamicStockCalculate {

    /**
     * 控股公司计算配置
     */
    private final CtrlHoldingCompanyScheme ctrlHoldingScheme;

    /**
     * 直接子级股权直接关系配对池
     */
    private final Map<String, ShareRelaPair> num2ShareRelaPairMap = new HashMap<>(16);

    /**
     * 组织-单据类型配对的记录池
     */
    private final Map<String, OrgBizTypePath> num2OrgBizPairMap = new HashMap<>(16);

    /**
     * 保存最终的动态股权计算节点
     */
    private final Map<String/*merge*/, Table<String/*shareholder*/, String/*investeecompany*/, DynamicStockNode>> merge2relaKey2NodeMap =
            new HashMap<>(16);

    /**
     * The control-holding scheme is built once from the context's model, scenario, year and
     * period. It is used both to widen the entity query and to attach control paths to each
     * investee.
     */
    public CommonParentDynamicStockCalculate(InvStructureContext ctx, InvDynamicStockParam param) {
        super(ctx, param);
        this.ctrlHoldingScheme = new CtrlHoldingCompanyScheme(getCtx().getModelId(), 0L, getCtx().getScenarioId(),
                getCtx().getFyId(), getCtx().getPeriodId());
    }

    /**
     * 同控上下级共同体
     *
     * @return
     */
    @Override
    public List<DynamicObject> calculateResult() {
        getCtx().addTag(ResManager.loadKDString("同控共同父级开始计算", "InvDynamicStockService_17", "fi-bcm-business"), () -> "start");
        // 获取真实发生处置、新增的业务类型
        Set<String> bizTypeScope = queryBizTypeScope();
        // 查询股权信息维护
        sortInvestBizRecord(bizTypeScope);
        // 查询维度变更记录
        sortChangeTypeRecord(bizTypeScope);
        // 整理同控共同父级路径
        collectOrgSameControlPath();
        // 整理结果返回
        return buildResult();
    }

    /**
     * 查询业务类型范围
     *
     * @return
     */
    private Set<String> queryBizTypeScope() {
        // The scope starts with the base new-add and disposal codes. It then gains every
        // non-default change type whose related type is one of them, so a custom type related to
        // sameControlNewlyAdded is queried too.
        Set<String> bizTypeScopeCopy = new HashSet<>(16);
        bizTypeScopeCopy.addAll(disposalBizTypeScope);
        bizTypeScopeCopy.addAll(newlyBizTypeScope);
        // 添加其他的关联单据类型
        getCtx().invChangetypeModel().values().stream()
                .filter(p -> !p.isdefault())
                .forEach(inv -> {
                    if (disposalBizTypeScope.contains(inv.relatedChangeType())
                            || newlyBizTypeScope.contains(inv.relatedChangeType())) {
                        bizTypeScopeCopy.add(inv.number());
                    }
                });
        getCtx().addTag(ResManager.loadKDString("查询变更记录范围", "InvDynamicStockService_18", "fi-bcm-business"), () -> bizTypeScopeCopy);
        return bizTypeScopeCopy;
    }

    /**
     * Keeps only nodes whose id is in the context's effective org set; a null list gives an empty
     * set.
     */
    public Set<String> getNumbers(List<IDNumberTreeNode> nodes) {
        Set<Long> effectiveOrg = getCtx().getEffectiveOrg();
        Set<String> numbers = new HashSet<>();
        if (nodes != null) {
            for (IDNumberTreeNode node : nodes) {
                if (effectiveOrg.contains(node.getId())) {
                    numbers.add(node.getNumber());
                }
            }
        }
        return numbers;
    }

    /**
     * 查询股权信息维护
     */
    private void sortInvestBizRecord(Set<String> bizTypeScope) {
        getCtx().addTag(ResManager.loadKDString("权益信息维护记录分类", "InvDynamicStockService_19", "fi-bcm-business"), () -> "start");
        QFBuilder qf = new QFBuilder("model", "=", getCtx().getModelId());
        qf.add("sharecase", "=", getCtx().getShareCaseId());
        // Investees are limited to the nodes returned by getAllChildren(0) on the merge-org tree
        // that are also effective orgs.
        qf.add("investeecompany.number", "in", this.getNumbers(getCtx().queryMergeOrg().getAllChildren(0)));
        qf.add("invchangetype.number", "in", bizTypeScope);
        qf.add("investdate", "<=", getCtx().getEndDate());
        Set<String> invSelectFieldSet = InvDynamicStockRatioHelper.getInvShareRelaSelectField();
        // Adds a computed column, relatedBizType, that maps each record's change type to either
        // BD004 or BD005.
        invSelectFieldSet.add(getBizTypeScopeFieldStr("invchangetype.number", "relatedBizType"));
        // Rows are sorted newest investment date first. On the same date, BD004 rows sort before
        // BD005 rows, because the order is by string.
        DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_invsharerela", String.join(",", invSelectFieldSet),
                qf.toArray(), null)
                .orderBy(new String[]{"investdate desc", "relatedBizType asc"});
        DynamicObjectCollection shareRelaDyList = ORMUtil.toDynamicObjectCollection(ds, "bcm_invsharerela");
        shareRelaDyList.forEach(shareRelaDy -> {
            getCtx().addTag(ResManager.loadKDString("权益信息维护记录遍历配对", "InvDynamicStockService_20", "fi-bcm-business"),
                    shareRelaDy::toString);
            String investeecompany = shareRelaDy.getString("investeecompany.number");
            // 投资日期是否在本期范围内
            boolean isCurPeriod = getCtx().getStartDate().compareTo(shareRelaDy.getDate("investdate")) <= 0;
            // computeIfAbsent stores nothing when the function returns null. Because rows come
            // newest first, an investee whose newest record is before the period start gets no
            // pair, and neither do its older records. If the newest record falls inside the
            // period, the pair is created, and the older records are still added with isCurPeriod
            // false.
            ShareRelaPair sameControlPath = num2ShareRelaPairMap.computeIfAbsent(investeecompany, path -> isCurPeriod ? new ShareRelaPair(getCtx()) : null);
            if (sameControlPath != null) {
                sameControlPath.addShareRelaDy(shareRelaDy, shareRelaDy.getString("relatedBizType"), isCurPeriod);
            }
        });
        getCtx().addTag(ResManager.loadKDString("权益信息维护记录配对结果如下", "InvDynamicStockService_21", "fi-bcm-business"), () -> num2ShareRelaPairMap);
        getCtx().addTag(ResManager.loadKDString("权益信息维护记录分类", "InvDynamicStockService_19", "fi-bcm-business"), () -> "end");
    }

    /**
     * 查询其他维度变动类型
     */
    private void sortChangeTypeRecord(Set<String> bizTypeScope) {
        getCtx().addTag(ResManager.loadKDString("维度变更记录分类", "InvDynamicStockService_22", "fi-bcm-business"), () -> "start");
        QFBuilder qb = new QFBuilder();
        // The entity numbers queried are the investees that got a pair above plus their
        // control-holding merge nodes, so this step must run after sortInvestBizRecord.
        qb.add("model", "=", getCtx().getModelId());
        // 被投企业及其控股公司对应的合并节点
        qb.add("number", "in", resolveCtrlHolderSet(num2ShareRelaPairMap.keySet()));
        qb.add("bizchangerds.changetype", "in", bizTypeScope);
        qb.add("bizchangerds.bizeffdate", "<=", getCtx().getEndDate());
        Set<String> bizSelectFieldSet = InvDynamicStockRatioHelper.getChangeTypeBizSelectField();
        bizSelectFieldSet.add("longnumber");
        bizSelectFieldSet.add(getBizTypeScopeFieldStr("bizchangerds.changetype", "relatedChangetype"));
        // The DataSet is closed by try-with-resources after iteration. Rows are newest effective
        // date first, with BD004 before BD005 on equal dates.
        try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_entitymembertree",
                String.join(",", bizSelectFieldSet), qb.toArray(), null)
                .orderBy(new String[]{"bizeffdate desc", "relatedChangetype asc"})) {
            ds.forEachRemaining(p -> {
                getCtx().addTag(ResManager.loadKDString("权益信息维护记录遍历配对", "InvDynamicStockService_20", "fi-bcm-business"),
                        () -> String.format(ResManager.loadKDString("编码%1$s长编码%2$s变更日期%3$s变动类型%4$s", "InvDynamicStockService_23",
                                "fi-bcm-business"),
                                p.getString("number"), p.getString("longnumber"), p.get("bizeffdate"),
                                p.get("relatedChangetype")));
                // 查询变更生效日期是否在取值范围
                boolean isCurPeriod = getCtx().getStartDate().compareTo(p.getDate("bizeffdate")) <= 0;
                // There is one OrgBizTypePath per entity number. Unlike investment records, change
                // records from before the period still create a path; they are flagged with
                // isCurPeriod false.
                num2OrgBizPairMap.computeIfAbsent(p.getString("number"), key -> new OrgBizTypePath(getCtx()))
                        .addOrgBizTypeRecord(p.getLong("id"), p.getString("relatedChangetype"), isCurPeriod);
            });
        }
        getCtx().addTag(ResManager.loadKDString("维度变更记录分类", "InvDynamicStockService_22", "fi-bcm-business"), () -> "end");
    }

    /**
     * 解析控股公司，查询某些维度时，注意搜索控股公司取值
     *
     * @param orgNums
     * @return
     */
    private Set<String> resolveCtrlHolderSet(Set<String> orgNums) {
        // The input number is always kept, and its configured merge nodes are added alongside it.
        // For example, investee A configured with merge nodes M1 and M2 yields {A, M1, M2}.
        Set<String> ctrlHolderSet = new HashSet<>(orgNums.size());
        // 组织本身总是加入，有控股配置时再加入其对应的合并节点
        for (String orgNum : orgNums) {
            CtrlOrgPeekPool ctrlPool = ctrlHoldingScheme.getCtrlPeekConfigSetting().get(orgNum);
            if (ctrlPool != null) {
                ctrlPool.getMergeOrgNodeList().forEach(p -> ctrlHolderSet.add(p.getNumber()));
                getCtx().addTag(ResManager.loadKDString("解析控股组织对应的合并节点", "InvDynamicStockService_24", "fi-bcm-business"),
                        () -> String.format("%s -> %s", orgNum,
                                ctrlPool.getMergeOrgNodeList().stream()
                                        .map(MergeOrgNode::getNumber)
                                        .collect(Collectors.toList())));
            }
            ctrlHolderSet.add(orgNum);
        }
        return ctrlHolderSet;
    }

    /**
     * 获取变更类型的数据集字段
     *
     * @param orginalField
     * @param relatedField
     * @return
     */
    private String getBizTypeScopeFieldStr(String orginalField, String relatedField) {
        // The set is cached in the thread cache under a fixed key, so it is built once per thread
        // and reused by both queries. It holds the quoted numbers of BD004 and of every change
        // type related to BD004.
        Set<String> bizTypeScopeCopy = (Set<String>) ThreadCache.get("getBizTypeScopeFieldStr", () ->
                getCtx().invChangetypeModel().values().stream()
                        .filter(p -> "BD004".equals(p.number()) || "BD004".equals(p.relatedChangeType()))
                        .map(inv -> String.format("'%s'", inv.number()))
                        .collect(Collectors.toSet()));

        // Produces a SQL fragment of the form "case when field in ('BD004', …) then 'BD004' else
        // 'BD005' end as alias", so every row maps to one of the two codes.
        return new StringJoiner(" ")
                .add("case when ")
                .add(orginalField)
                .add(" in (")
                .add(String.join(",", bizTypeScopeCopy))
                .add(")")
                .add("then CONVERT(VARCHAR(50),'BD004')")
                .add("else CONVERT(VARCHAR(50),'BD005') end as")
                .add(relatedField)
                .toString();
    }

    /**
     * 填充同控共同父级路径记录表
     */
    private void collectOrgSameControlPath() {
        // Each investee pair receives its own change path plus the paths of its control-holding
        // merge nodes; the map lookup gives null when the entity had no change records.
        for (Map.Entry<String, ShareRelaPair> entry : num2ShareRelaPairMap.entrySet()) {
            // 被投企业
            String investNum = entry.getKey();
            ShareRelaPair shareRelaPair = entry.getValue();
            // 放入被投企业自身路径
            shareRelaPair.addOrgBizTypePair(num2OrgBizPairMap.get(investNum));
            // 除了自身，还需要考虑所有控股路径
            CtrlOrgPeekPool ctrlPool = ctrlHoldingScheme.getCtrlPeekConfigSetting().get(investNum);
            if (ctrlPool != null) {
                for (MergeOrgNode mergeOrgNode : ctrlPool.getMergeOrgNodeList()) {
                    shareRelaPair.addOrgBizTypePair(num2OrgBizPairMap.get(mergeOrgNode.getNumber()));
                }
            }
            // 分类完直接子级的股权直接操作记录后可直接创建出最终动态股权
            shareRelaPair.forEach((recordPair, mergeNum) -> {
                // Only merge nodes listed in the parameter's org units produce nodes. The pair's
                // first record is filed as a same-control parent disposal and its second as a
                // same-control parent new-add, each under its own shareholder and investee.
                if (getParam().getOrgUnitNumLists().contains(mergeNum)) {
                    // 处置的归集
                    DynamicObject disposalRecord = recordPair.p1;
                    String disShareHolder = disposalRecord.getString("shareholder.number");
                    String disInvest = disposalRecord.getString("investeecompany.number");
                    queryDynamicStockNode(mergeNum, disShareHolder, disInvest).addChildDynamicStockInfo(disposalRecord,
                            OrgBizChangeTypeEnum.sameControlParentDisposal.getValue());
                    // 新增的归集
                    DynamicObject addNewRecord = recordPair.p2;
                    String addShareHolder = addNewRecord.getString("shareholder.number");
                    String addInvest = addNewRecord.getString("investeecompany.number");
                    queryDynamicStockNode(mergeNum, addShareHolder, addInvest)
                            .addChildDynamicStockInfo(addNewRecord, OrgBizChangeTypeEnum.sameControlParentNewlyAdded.getValue());
                }
            });
        }
        // 数据池用完即清空
        num2ShareRelaPairMap.clear();
    }

    /**
     * 汇总结果
     *
     * @return
     */
    private List<DynamicObject> buildResult() {
        List<DynamicObject> result = new ArrayList<>();
        this.merge2relaKey2NodeMap.forEach((mergeNum, stockNodeTable) -> {
            // 抵消组织
            IDNumberTreeNode mergeNode = MemberReader.findEntityMemberByNum(getCtx().getModelNum(), mergeNum);
            // The base tree node id of the merge node is looked up in the org-to-case map.
            Long storgeId = mergeNode.getBaseTreeNode().getId();
            // 合并节点所属股权案例与当前案例不一致时不产生数据
            if (!getParam().shareCaseId().equals(getParam().getOrgToCaseMap().get(storgeId))) {
                return;
            }
            for (Table.Cell<String, String, DynamicStockNode> cell : stockNodeTable.cellSet()) {
                // The shareholder is resolved in the InternalCompany dimension and the investee in
                // the Entity dimension, both by number.
                IDNumberTreeNode shareholder = BcmThreadCache.findMemberByNum(getCtx().getModelNum(), "InternalCompany", cell.getRowKey());
                IDNumberTreeNode investeecompany = BcmThreadCache.findMemberByNum(getCtx().getModelNum(), "Entity", cell.getColumnKey());
                // A node may yield several rows, one per change type, and each row receives the
                // same header fields with status "0".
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
                    // 计算类型为2时保留二级节点的手工修改
                    if (this.getParam().calType() == 2
                            && tempDy.getInt("level") == 2) {
                        // Manual edits are merged only when calType is 2 and the row is at level
                        // 2. The match is keyed by the merge, shareholder, investee and
                        // change-type numbers; other rows keep status "0".
                        keepModifyDynamicStock(mergeNode.getNumber(), shareholder.getNumber(), investeecompany.getNumber(), changeType, tempDy);
                    }
                    result.add(tempDy);
                });
            }
        });
        getCtx().addTag(ResManager.loadKDString("同控共同父级结束计算", "InvDynamicStockService_25", "fi-bcm-business"), () -> "end");
        return result;
    }

    /**
     * 从动态股权计算的池子查出动态股权信息
     *
     * @param mergeNum           合并节点编码
     * @param shareholder        投资方
     * @param investeecompany    被投方
     * @return
     */
    private DynamicStockNode queryDynamicStockNode(String mergeNum, String shareholder, String investeecompany) {
        // Tables and nodes are created on first use, so a disposal record and a new-add record
        // with the same shareholder and investee under one merge node build up the same node.
        Table<String, String, DynamicStockNode> table = merge2relaKey2NodeMap.computeIfAbsent(mergeNum, key -> HashBasedTable.create());
        DynamicStockNode stockNode = table.get(shareholder, investeecompany);
        if (stockNode == null) {
            // The node takes the current scale(), which stays null unless setScale was called
            // before calculateResult.
            stockNode = new DynamicStockNode(getCtx(), scale());
            table.put(shareholder, investeecompany, stockNode);
        }
        return stockNode;
    }
}
