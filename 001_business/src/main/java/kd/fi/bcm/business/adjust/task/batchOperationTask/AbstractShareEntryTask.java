/*
 * Builds shared copies of audited source adjustments at a common parent entity, and keeps the
 * share-link table and the all-share-org column in step. beforeValidatorData takes a snapshot of
 * existing share links. beforeDispose creates the conversion and rate-difference services, which
 * shareMultiEntry needs. resolveCommonParentNode groups a source's rows by groupnum and maps each
 * group to its smallest common parent inside the merge node. shareEntry then clones the header and
 * rows for that parent by one of three paths. New links are queued and written in one batch, while
 * old shared adjustments are found through the snapshot and deleted along with their data.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.convert.AdjustConvertService;
import kd.fi.bcm.business.adjust.convert.AdjustRateDiffCreateService;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckArchiveStatusValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataSysToMDDValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.shareOper.AdjustCommonShareTarCheckValidator;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.invstructuretable.model.OrgPathNode;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * Abstract base that holds the state its methods share: the lazily built target validator, the two
 * services created in beforeDispose, the snapshot of old share links, and the queue of link rows
 * waiting to be inserted.
 */
abstract class AbstractShareEntryTask extends AbstractBatchOperationTask {

    /**
     * 共享目标调整的校验
     */
    private AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> tarValidator;
    /**
     * Converts copied rows whose currency differs from the target base currency; it stays null
     * until beforeDispose runs, so shareMultiEntry depends on that call.
     */
    private AdjustConvertService adjConvert;
    /**
     * Builds rate-difference rows from the merged result of shareMultiEntry; setFromDataBase(true)
     * is applied once, when beforeDispose creates it.
     */
    private AdjustRateDiffCreateService ardiffor;
    /**
     * Snapshot keyed by source adjustment id and share entity number, whose value is the id of the
     * shared adjustment already built there; beforeValidatorData fills it and searchOldRelationId
     * reads it.
     */
    private Table<Long, String, Long> oldShareEntryTable;
    /**
     * Queued rows for t_bcm_adjustshareentry, each holding a new entry id, the owner adjust id,
     * the share entity id and the linked adjust id; batchUpdateNewShareRelation inserts them.
     */
    private List<Object[]> insertRelationParamList = new ArrayList<>();

    /**
     * Adds checks for source adjustments on top of the parent ones. The anonymous validator
     * reports one message per adjustment: a wrong status stops it before the entry-source check
     * runs.
     */
    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        super.onAddValidators(e);
        /*
         * 源调整一些校验操作
         * 1.调整数据明细不能为空
         * 2.维度成员有效性检查
         * 3.权限检查，跳过组织
         * 4.当前调整必须是已审核状态，且不能是共享生成的调整
         */
        e.addValidator(new AdjustCheckDataNotNullValidator());
        e.addValidator(new AdjustCheckDimMemValidator());
        e.addValidator(new AdjustCheckPermValidator().setSkipOrg());
        e.addValidator(new AdjustCheckDimMemValidator());
        e.addValidator(new AbstractValidator() {

            @Override
            protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
                // The status must equal the audit status value exactly; anything else gets a
                // message and skips the source check below.
                if (!RptAdjustStatusEnum.AUDIT.status().equals(adjust.getString("status"))) {
                    addErrorMessage(adjust, ResManager.loadKDString("只允许共享审核状态的调整抵消。", "AbstractShareEntryTask_1", "fi-bcm-business", new Object[0]));
                    return;
                }
                // Both share-generated entry sources are refused, so only source adjustments can
                // be shared again.
                if (ElimHeaderSourceEnum.SHARE.getValue().equals(adjust.getString("entrysource")) 
                        || ElimHeaderSourceEnum.SHARE_LINKAGE.getValue().equals(adjust.getString("entrysource"))) {
                    addErrorMessage(adjust, ResManager.loadKDString("只允许源调整抵消进行共享操作。", "AbstractShareEntryTask_2", "fi-bcm-business", new Object[0]));
                }
            }
        });
    }

    /**
     * Runs before validation so that later lookups have the link snapshot; without this call
     * searchOldRelationId returns null for every key and batchDeleteOldShareRelation deletes
     * nothing.
     */
    void beforeValidatorData(List<DynamicObject> adjustDys, Map<Long, List<DynamicObject>> adjustDatas) {
        super.beforeValidatorData(adjustDys, adjustDatas);
        // 查询已有的共享分录
        this.oldShareEntryTable = findOldShareEntryIds(adjustDys);
    }

    /**
     * Both services are bound to the context's model, scenario, year and period, so they must be
     * created after the context is set and before any multi-currency share.
     */
    protected void beforeDispose() {
        super.beforeDispose();

        adjConvert = new AdjustConvertService(_ctx().getModelId(), _ctx().getScenarioId(), _ctx().getFyId(), _ctx().getPeriodId());
        ardiffor = new AdjustRateDiffCreateService(_ctx().getModelId(), _ctx().getScenarioId(), _ctx().getFyId(), _ctx().getPeriodId());
        ardiffor.setFromDataBase(true);
    }

    // ---------------------------------------------------------------------
    // 目标调整的校验
    protected void onTarAddValidators(AdjustValidatorExecute e) {
        // Checks for generated target adjustments; getTarValidator installs them only on its first
        // call.
        e.addValidator(new AdjustCheckArchiveStatusValidator());
        e.addValidator(new AdjustSceneVersionValidator());
        e.addValidator(new AdjustCheckDataSysToMDDValidator());
        e.addValidator(new AdjustCommonShareTarCheckValidator());
    }

    /**
     * 目标调整的共享
     *
     * @param comParentNode 分组可覆盖的最小父级点
     */
    protected Pair<DynamicObject, List<DynamicObject>> shareEntry(DynamicObject adjust, List<DynamicObject> adjustDatas,
            IDNumberTreeNode comParentNode) {
        // A null node or the not-found marker gives a null result, which also covers groups that
        // resolveCommonParentNode could not resolve.
        if (comParentNode == null || comParentNode == IDNumberTreeNode.NotFoundTreeNode) {
            // 共享节点不存在
            return null;
        }

        Pair<DynamicObject, List<DynamicObject>> resultPair;
        // Path choice: a header with multiplecurrency false and no cvtbeforecurrency object goes
        // to shareOrgRelaEntry for a relation process, otherwise to shareSingleEntry. Example:
        // multiplecurrency true, or a cvtbeforecurrency object present, always goes to
        // shareMultiEntry whatever the process.
        if (!adjust.getBoolean("multiplecurrency") && !(adjust.get("cvtbeforecurrency") instanceof DynamicObject)) {
            // 源为单币或多币但是不折算，共享到单币
            if (OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"))) {
                resultPair = shareOrgRelaEntry(adjust, adjustDatas, comParentNode);
            } else {
                resultPair = shareSingleEntry(adjust, adjustDatas, comParentNode);
            }
        } else {
            // 共享到多币
            resultPair = shareMultiEntry(adjust, adjustDatas, comParentNode);
        }

        return resultPair;
    }

    // ---------------------------------------------------------------------
    /**
     * 共享为关联关系
     */
    private Pair<DynamicObject, List<DynamicObject>> shareOrgRelaEntry(DynamicObject oldAdjust, List<DynamicObject> adjustDatas,
            IDNumberTreeNode comParentNode) {
        // initCloneAdjust gives the clone a new id and share metadata; the header entity and
        // belongorg are then set to the common parent.
        DynamicObject adjustClone = AdjustOperationHelper.copyDynamicObject(oldAdjust, true);
        initCloneAdjust(oldAdjust, adjustClone);
        DynamicObject mergeDy = AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(), "bcm_entitymembertree",
                comParentNode.getId());
        adjustClone.set("belongorg", mergeDy);
        adjustClone.set("entity", mergeDy);
        List<DynamicObject> resultList = new ArrayList<>(adjustDatas.size());
        // When the source came from a linked source page, each copied row gets entrysource 3.
        boolean isLinkPage = ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue().equalsIgnoreCase(oldAdjust.getString("entrysource"));

        for (DynamicObject adjustData : adjustDatas) {
            DynamicObject adjustDataClone = AdjustOperationHelper.copyDynamicObject(adjustData, true);
            adjustDataClone.set("adjust", adjustClone);
            adjustDataClone.set("merge", mergeDy);
            adjustDataClone.set("isdefaultcurrency", "1");

            // Unlike shareSingleEntry, each row keeps its own detail entity, re-resolved as the
            // node effective under the common parent for this period.
            IDNumberTreeNode newDetailOrgNode = queryEffectiveOrgNode(comParentNode.getId(), adjustDataClone.getString("entity.number"));
            adjustDataClone.set("entity",
                    AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(), "bcm_entitymembertree", newDetailOrgNode.getId()));
            if (isLinkPage) {
                adjustDataClone.set("entrysource", Integer.valueOf(3));
            }
            transformMyCompanyVar(oldAdjust, newDetailOrgNode.getId(), adjustDataClone);

            // true is passed here and in shareMultiEntry, where rows keep their detail entity;
            // shareSingleEntry passes false because every row's entity is the parent itself.
            AdjustOperationHelper.fillAdjustDataOfOlapOrg(_ctx().getModelNum(), adjustDataClone, true);
            resultList.add(adjustDataClone);
        }
        return Pair.onePair(adjustClone, resultList);
    }

    // ---------------------------------------------------------------------
    /**
     * 多币或需折算的源调整的共享，目标为共同父级本位币
     */
    private Pair<DynamicObject, List<DynamicObject>> shareMultiEntry(DynamicObject oldAdjust, List<DynamicObject> adjustDatas,
            IDNumberTreeNode comParentNode) {
        // 克隆主表基础信息
        DynamicObject adjustClone = AdjustOperationHelper.copyDynamicObject(oldAdjust, true);
        initCloneAdjust(oldAdjust, adjustClone);

        DynamicObject mergeDy = AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(), "bcm_entitymembertree",
                comParentNode.getId());
        adjustClone.set("belongorg", mergeDy);
        adjustClone.set("entity", mergeDy);
        adjustClone.set("multiplecurrency", "0");
        // 公共维度中的货币成员改为共同父级的本位币
        IDNumberTreeNode tarCurrencyNode = MemberReader.findCurrencyMemberByNum(_ctx().getModelNum(), comParentNode.getCurrency());
        // Every common-dimension entry whose dimension number is Currency is pointed at the
        // parent's base-currency member, so the header matches the single-currency rows.
        adjustClone.getDynamicObjectCollection("commembentry").forEach(c -> {
            if ("Currency".equals(c.getDynamicObject("comdimension").getString("number"))) {
                c.set("commembid", tarCurrencyNode.getId());
                return;
            }
        });

        // This currency object is set on every converted row; its number is overwritten with the
        // number from the member reader.
        DynamicObject tarCurrency = AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(),
                "bcm_currencymembertree", MemberReader.findCurrencyMemberByNum(_ctx().getModelNum(), comParentNode.getCurrency())
                        .getId());
        tarCurrency.set("number", tarCurrencyNode.getNumber());
        DynamicObject adjustDataClone = null;
        // Rows that are kept or converted, keyed by groupnum and dseq, so that a row already in
        // the target currency can replace a converted copy with the same key.
        Map<String, DynamicObject> resultMap = new HashMap<>(16);

        // 需要进行折算的分录
        Map<String, DynamicObject> needConvertEntrys = new HashMap<>(16);
        boolean isLinkPage = ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue().equalsIgnoreCase(oldAdjust.getString("entrysource"));
        for (DynamicObject adjustData : adjustDatas) {
            adjustDataClone = null;
            String entryRowType = adjustData.getString("entryrowtype");
            // 跳过分录行类型为1、2的行
            if ("2".equals(entryRowType) || "1".equals(entryRowType)) {
                continue;
            }
            // Example: groupnum G1 and dseq 3 give the key G1_3; rows in different currencies with
            // the same groupnum and dseq share that key.
            String specKey = adjustData.getString("groupnum") + "_" + adjustData.getString("dseq");

            // 币种与目标本位币一致时直接采用
            if (StringUtil.equals(adjustData.getString("currency.number"), comParentNode.getCurrency())) {
                adjustDataClone = AdjustOperationHelper.copyDynamicObject(adjustData, true);
                resultMap.put(specKey, adjustDataClone);
            } else if (adjustData.getBoolean("isdefaultcurrency")) {
                adjustDataClone = AdjustOperationHelper.copyDynamicObject(adjustData, true);
                adjustDataClone.set("debit", BigDecimal.ZERO);
                adjustDataClone.set("credit", BigDecimal.ZERO);
                adjustDataClone.set("summoney", BigDecimal.ZERO);
                adjustDataClone.set("rate", BigDecimal.ZERO);
                adjustDataClone.set("currency", tarCurrency);
                needConvertEntrys.put(specKey, adjustDataClone);
            }
            // A non-default row in another currency gets no copy and is skipped here.
            if ( adjustDataClone ==null) {
                continue;
            }
            adjustDataClone.set("isdefaultcurrency", "1");
            adjustDataClone.set("adjust", adjustClone);
            adjustDataClone.set("merge", mergeDy);

            // As in shareOrgRelaEntry, the row's entity is re-resolved as the effective node under
            // the common parent.
            IDNumberTreeNode newDetailNode = queryEffectiveOrgNode(comParentNode.getId(), adjustDataClone.getString("entity.number"));
            adjustDataClone.set("entity",
                    AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(), "bcm_entitymembertree", newDetailNode.getId()));
            if (isLinkPage) {
                adjustDataClone.set("entrysource", Integer.valueOf(3));
            }
            transformMyCompanyVar(oldAdjust, newDetailNode.getId(), adjustDataClone);

            AdjustOperationHelper.fillAdjustDataOfOlapOrg(_ctx().getModelNum(), adjustDataClone, true);
        }

        // 已有目标本位币数据的分录不再折算
        needConvertEntrys.keySet().removeAll(resultMap.keySet());
        // Conversion fills the zeroed amounts in place, so the same objects are then merged into
        // resultMap.
        adjConvert.batchConvert(needConvertEntrys.values());
        resultMap.putAll(needConvertEntrys);
        // The list returned by createRateDiffSingleElim becomes the shared rows; the order of the
        // HashMap values, not the input order, decides their order.
        return Pair.onePair(adjustClone, ardiffor.createRateDiffSingleElim(new ArrayList<>(resultMap.values()), true));
    }

    // ---------------------------------------------------------------------
    /**
     * 单币目标的共享
     */
    private Pair<DynamicObject, List<DynamicObject>> shareSingleEntry(DynamicObject oldAdjust, List<DynamicObject> adjustDatas,
            IDNumberTreeNode comParentNode) {
        // 克隆主表基础信息
        DynamicObject adjustClone = AdjustOperationHelper.copyDynamicObject(oldAdjust, true);
        initCloneAdjust(oldAdjust, adjustClone);
        // 主单和分录的组织都取共同父级
        DynamicObject detailOrg = AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(), "bcm_entitymembertree",
                comParentNode.getId());
        adjustClone.set("belongorg", detailOrg);
        adjustClone.set("entity", detailOrg);

        List<DynamicObject> resultList = new ArrayList<>(adjustDatas.size());
        boolean isLinkPage = ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue().equalsIgnoreCase(oldAdjust.getString("entrysource"));
        for (DynamicObject adjustData : adjustDatas) {

            DynamicObject adjustDataClone = AdjustOperationHelper.copyDynamicObject(adjustData, true);
            adjustDataClone.set("adjust", adjustClone);
            adjustDataClone.set("merge", detailOrg);
            adjustDataClone.set("isdefaultcurrency", "1");
            // Every row's entity is the common parent itself, so the mycompany lookup below also
            // uses the parent id.
            adjustDataClone.set("entity", detailOrg);
            if (isLinkPage) {
                adjustDataClone.set("entrysource", Integer.valueOf(3));
            }
            transformMyCompanyVar(oldAdjust, comParentNode.getId(), adjustDataClone);

            AdjustOperationHelper.fillAdjustDataOfOlapOrg(_ctx().getModelNum(), adjustDataClone, false);
            resultList.add(adjustDataClone);
        }
        return Pair.onePair(adjustClone, resultList);
    }

    /**
     * Maps each groupnum group of rows to its smallest common parent inside mergeOrgNode. For each
     * row, the entity effective under mergeOrgNode is found and its parent set gathered. The
     * intersection of these sets leaves the shared ancestors, and findHighLevel picks one; if the
     * pick is one of the group's own entities, its parent is used. Groups outside mergeOrgNode are
     * dropped, and failing groups are logged as warnings.
     */
    protected Map<IDNumberTreeNode, List<DynamicObject>> resolveCommonParentNode(DynamicObject adjust, List<DynamicObject> adjustEntryList,
            IDNumberTreeNode mergeOrgNode) {
        Map<IDNumberTreeNode, List<DynamicObject>> cpMap = new HashMap<>();
        if (!CollectionUtil.isEmpty(adjustEntryList)) {
            // temp is reused across groups and cleared at the start of each one, so groups never
            // share ancestors.
            Set<IDNumberTreeNode> temp = new HashSet<>();
            Map<String, List<DynamicObject>> groupByGroupNum = adjustEntryList.stream()
                    .collect(Collectors.groupingBy(p -> p.getString("groupnum")));
            groupByGroupNum.forEach((groupNum, entrys) -> {
                temp.clear();
                try {
                    // 取当前合并单元有效的共同父级节点
                    Set<String> detailOrgSet = new HashSet<>(entrys.size());
                    for (DynamicObject entry : entrys) {

                        detailOrgSet.add(entry.getString("entity.number"));
                        IDNumberTreeNode orgNode = queryEffectiveOrgNode(mergeOrgNode.getId(), entry.getString("entity.number"));
                        if (orgNode == IDNumberTreeNode.NotFoundTreeNode) {
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("合并节点%1$s下找不到有效的组织节点%2$s。",
                                            "AbstractShareEntryTask_3", "fi-bcm-business", new Object[0]),
                                    mergeOrgNode.getLongNumber(), entry.getString("entity.number")));
                        }

                        // The first row seeds the set and later rows keep only the nodes they also
                        // hold, so after the loop temp holds only the nodes present in every row's
                        // parent set.
                        if (temp.isEmpty()) {
                            OrgPathNode.initParentOrgsStatic(orgNode, temp);
                        } else {
                            temp.retainAll(OrgPathNode.initParentOrgsStatic(orgNode, Sets.newHashSet()));
                        }

                    }
                    // 取最小共同父级
                    IDNumberTreeNode highLevelNode = InvDynamicStockRatioHelper.findHighLevel(new ArrayList<>(temp)).iterator().next();
                    // 最小共同父级是明细公司本身时取其上级
                    if (detailOrgSet.contains(highLevelNode.getNumber())) {
                        // The pick is a detail entity of this group, which cannot hold its own
                        // share. Example: if the pick is X and X is a row's entity, the share goes
                        // to X's parent.
                        highLevelNode = highLevelNode.getParent();
                    }
                    // 跳过无效的共享节点 - 不在合并范围内的
                    if (StringUtil.equals(mergeOrgNode.getNumber(), highLevelNode.getNumber())
                            || highLevelNode.getLongNumber().startsWith(mergeOrgNode.getLongNumber() + "!")) {
                        // Kept only when the node is mergeOrgNode itself or lies below it by long
                        // number. Example: merge long number A!B accepts A!B!C but not A!BC,
                        // because the check adds the ! separator. Groups with the same parent are
                        // merged into one list.
                        cpMap.computeIfAbsent(highLevelNode, a -> Lists.newArrayList()).addAll(entrys);
                    }
                } catch (Throwable t) {
                    // Any failure, including the error for a missing entity, becomes a warning.
                    // The group is still filed under NotFoundTreeNode so its rows stay in the map,
                    // and shareEntry turns that node into a null result.
                    addWarnOper(String.format(
                            ResManager.loadKDString("当前分录%1$s（%2$s）分组%3$s最小共同父级解析失败，原因为 ：%4$s", "AbstractShareEntryTask_4",
                                    "fi-bcm-business", new Object[0]),
                            adjust.getString("number"), adjust.getString("name"),
                            groupNum, AdjustmentServiceHelper.toString_Adj(t)));
                    // 解析失败的分组归入未找到节点，避免分录丢失
                    cpMap.computeIfAbsent(IDNumberTreeNode.NotFoundTreeNode, a -> Lists.newArrayList()).addAll(entrys);
                }
            });
        }
        return cpMap;
    }

    /**
     * Reads each adjustment's shareentry rows into a table of source id, share entity number and
     * shared adjust id. Rows with a zero shareadjust, or with an entity missing from the cache,
     * are skipped; a second row with the same id and number replaces the first, as Table.put does.
     */
    protected Table<Long, String, Long> findOldShareEntryIds(List<DynamicObject> adjustDys) {
        Table<Long, String, Long> table = HashBasedTable.create();
        for (DynamicObject adjust : adjustDys) {
            DynamicObjectCollection shareentrys = adjust.getDynamicObjectCollection("shareentry");
            if (CollectionUtil.isEmpty(shareentrys)) {
                continue;
            }
            for (DynamicObject shareentry : shareentrys) {
                IDNumberTreeNode shareOrgNode = BcmThreadCache.findNodeById(_ctx().getModelNum(),
                        "Entity",
                         DynUtils.getBaseId(shareentry, "shareorg"));
                long shareadjust = DynUtils.getBaseId(shareentry, "shareadjust");
                if (shareadjust == 0 || shareOrgNode == IDNumberTreeNode.NotFoundTreeNode) {
                    continue;
                }
                table.put(adjust.getLong("id"), shareOrgNode.getNumber(), shareadjust);
            }
        }
        return table;
    }

    /**
     * Queues the link in both directions, each row with a new entry id: the source row points at
     * the target's entity and id, and the target row at the source's entity and id. Nothing is
     * written until batchUpdateNewShareRelation runs.
     */
    protected void prepareInsertShareRelation(DynamicObject srcAdjust, DynamicObject tarAdjust) {
        long srcId = srcAdjust.getLong("id");
        long tarId = tarAdjust.getLong("id");
        insertRelationParamList.add(new Object[] { getIdDistributor().getLongId(), srcId, DynUtils.getBaseId(tarAdjust, "entity"), tarId });
        insertRelationParamList.add(new Object[] { getIdDistributor().getLongId(), tarId, DynUtils.getBaseId(srcAdjust, "entity"), srcId });
    }

    /**
     * Inserts all queued links in one batch, skipping the statement when none are queued. The
     * cached type of the shareentry collection is then cleared so that later loads see the new
     * rows.
     */
    protected void batchUpdateNewShareRelation() {
        if (!CollectionUtil.isEmpty(insertRelationParamList)) {
            DB.executeBatch(BCMConstant.DBROUTE,
                    "INSERT t_bcm_adjustshareentry (FEntryID,FID,FSHAREORGID,FSHAREADJUSTID) VALUES (?,?,?,?)", insertRelationParamList);
        }
        BusinessDataWriter.clearDataEntityCache(BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust")
                .getDynamicObjectCollection("shareentry").getDynamicObjectType());
    }

    /**
     * Looks up the snapshot for every pair of source id and merge node number; null or zero ids
     * are skipped and the rest are deleted. Example: 2 sources and 3 merge nodes give up to 6 ids.
     */
    protected void batchDeleteOldShareRelation(Set<Long> srcPkIds, List<IDNumberTreeNode> allMergeNode) {
        // 根据源调整和合并节点取对应的旧共享调整
        List<Long> deleteRelationIdList = new ArrayList<>(16);
        for (Long srcPkId : srcPkIds) {
            for (IDNumberTreeNode mergeNode : allMergeNode) {
                Long pkId = searchOldRelationId(srcPkId, mergeNode.getNumber());
                if (pkId != null && pkId != 0l) {
                    deleteRelationIdList.add(pkId);
                }
            }
        }
        batchDeleteOldShareRelation(deleteRelationIdList);
    }

    /**
     * Removes link rows whose FSHAREADJUSTID is a listed id, runs doSysToMdd with false for those
     * ids, then deletes the adjustments and their bcm_rptadjustdata rows. Ids are de-duplicated
     * only for the SQL list, and the cache clear runs even when the list is empty.
     */
    protected void batchDeleteOldShareRelation(List<Long> deleteRelationIdList) {
        if (!CollectionUtil.isEmpty(deleteRelationIdList)) {
            String[] succids = deleteRelationIdList.stream().map(Object::toString).distinct().toArray(String[]::new);
            DB.execute(BCMConstant.DBROUTE,
                    "DELETE FROM t_bcm_adjustshareentry WHERE FSHAREADJUSTID IN (" + String.join(",", succids) + ")");
            AdjustCheckServiceHelper.doSysToMdd(_ctx().getModelId(), _ctx().getScenarioId(), _ctx().getFyId(), _ctx().getPeriodId(),
                    deleteRelationIdList, false);
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_rptadjust"), deleteRelationIdList.toArray());
            DeleteServiceHelper.delete("bcm_rptadjustdata", new QFBuilder("adjust", "in", deleteRelationIdList).toArray());
        }
        BusinessDataWriter.clearDataEntityCache(BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust")
                .getDynamicObjectCollection("shareentry").getDynamicObjectType());
    }

    /**
     * Resets a cloned header as a new share-generated adjustment: new id, blank spreadjson and
     * data, current user and time, single currency, extendfrom holding the source number,
     * allshareorg holding the source entity number, and no inherited share links.
     */
    protected void initCloneAdjust(DynamicObject oldAdjust, DynamicObject adjustClone) {
        adjustClone.set("id", getIdDistributor().getLongId());
        adjustClone.set("spreadjson", " ");
        adjustClone.set("data", " ");
        adjustClone.set("creator", _ctx().getUser());
        adjustClone.set("createtime", _ctx().getNowTime());
        adjustClone.set("modifier", _ctx().getUser());
        adjustClone.set("modifytime", _ctx().getNowTime());
        adjustClone.set("linkagelinksource", 0L);
        adjustClone.set("multiplecurrency", "0");// 先置为单币
        adjustClone.set("extendfrom", oldAdjust.getString("number"));
        adjustClone.set("sourcetype", Integer.valueOf(ElimRptAdjSourceTypeEnum.SHARE.getValue()));
        adjustClone.set("entrysource", "1");
        adjustClone.set("allshareorg", oldAdjust.getString("entity.number"));
        adjustClone.getDynamicObjectCollection("shareentry").clear();
    }

    /**
     * Rebuilds FALLSHAREORG for each given source. Link rows that point at adjustments which no
     * longer exist are removed first; the remaining share entity numbers for each FID are then
     * joined and written back. A source left with no link rows gets no update, because
     * splitByGroup yields no group for it.
     */
    protected void updateAllShareOrg(List<DynamicObject> oldAdjustHeaders) {
        String[] succids = new String[oldAdjustHeaders.size()];
        for (int i = 0; i < oldAdjustHeaders.size(); i++) {
            succids[i] = oldAdjustHeaders.get(i).getString("id");
        }

        DB.execute(BCMConstant.DBROUTE, "DELETE t_bcm_adjustshareentry WHERE fid IN (" + String.join(",", succids)
                + ") and FSHAREADJUSTID NOT IN (SELECT FID FROM T_BCM_RPTADJUST)");
        Set<String> shareOrgSet = new HashSet<>(16);

        List<Object[]> paramList = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("updateAllShareOrg", BCMConstant.DBROUTE,
                "SELECT FID,FSHAREORGID,FSHAREADJUSTID FROM t_bcm_adjustshareentry WHERE fid IN (" + String.join(",", succids) + ")")) {
            for (DataSet dsChild : ds.splitByGroup(new String[] { "FID" })) {
                // The FID is read from a copy of the group, so the group itself can still be
                // iterated in full below.
                Long fid = dsChild.copy().iterator().next().getLong("FID");
                dsChild.forEach(row -> {
                    IDNumberTreeNode shareOrgNode = BcmThreadCache.findNodeById(_ctx().getModelNum(),
                            "Entity",
                             row.getLong("FSHAREORGID"));
                    if (shareOrgNode != IDNumberTreeNode.NotFoundTreeNode) {
                        shareOrgSet.add(shareOrgNode.getNumber());
                    }
                });
                // Example: links to entities E1 and E2 give E1,E2 in set order; the set is then
                // cleared so the next FID starts empty.
                paramList.add(new Object[] { String.join(",", shareOrgSet.toArray(new String[0])), fid });
                shareOrgSet.clear();
            }
        }
        DB.executeBatch(BCMConstant.DBROUTE, "UPDATE t_bcm_rptadjust SET FALLSHAREORG = ? WHERE FID = ?", paramList);
        SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
    }

    /**
     * Sets the row's mycompany to the member whose number matches orgId's entity number. This
     * happens only if the process is not a relation process, the source header has a MyCompany
     * common dimension with a nonzero member, and that member is the related-entity system
     * variable. Any failed step leaves the row unchanged.
     */
    protected void transformMyCompanyVar(DynamicObject oldAdjustHeader, long orgId, DynamicObject newEntry) {
        if (OrgRelaProcessMembPool.isRelaProcess(oldAdjustHeader.getString("process"))) {
            return;
        }
        Optional<DynamicObject> myCompanyOpt = oldAdjustHeader.getDynamicObjectCollection("commembentry").stream()
                .filter(c -> DimTypesEnum.MYCOMPANY.getNumber().equals(c.getString("comdimension.number"))).findFirst();
        long commembid;
        if (!myCompanyOpt.isPresent()
                || (commembid = myCompanyOpt.get().getLong("commembid")) == 0) {
            return;
        }

        IDNumberTreeNode node = BcmThreadCache.findNodeById(_ctx().getModelNum(),
                "bcm_mycompanymembertree", commembid);
        if (!SystemVarsEnum.RELATE_ENTITY.getNumber().equals(node.getNumber())) {
            return;
        }
        IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(_ctx().getModelNum(),
                "Entity", orgId);
        IDNumberTreeNode mc = BcmThreadCache.findMemberByNum(_ctx().getModelNum(),
                "MyCompany", orgNode.getNumber());
        if (IDNumberTreeNode.NotFoundTreeNode == mc) {
            return;
        }
        newEntry.set("mycompany",
                AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(), "bcm_mycompanymembertree", mc.getId()));
    }

    /**
     * Builds the target validator on first use, with the task's record log and the checks from
     * onTarAddValidators, and returns the same instance afterwards.
     */
    protected AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> getTarValidator() {
        if (tarValidator == null) {
            tarValidator = new AdjustValidatorExecute<>(_ctx());
            tarValidator.setAdjLog(getRecordLog());
            onTarAddValidators(tarValidator);
        }
        return tarValidator;
    }
    /**
     * Resolves the entity with this number that is effective under parent pId for the context's
     * period, and returns it as a cached tree node; callers compare the result with
     * NotFoundTreeNode.
     */
    protected IDNumberTreeNode queryEffectiveOrgNode(Long pId,String number) {
        Long orgId = InvestServiceHelper.queryEffectiveOrg(_ctx().getModelId(), _ctx().getScenarioId(),
                _ctx().getFyId(), _ctx().getPeriodId(), pId, number);
        return BcmThreadCache.findNodeById(_ctx().getModelNum(), "Entity", orgId);
    }

    /**
     * Returns null when beforeValidatorData has not filled the snapshot, or when there is no old
     * share for that source and entity number.
     */
    protected Long searchOldRelationId(long srcId, String belongorgNum) {
        return oldShareEntryTable == null ? null : oldShareEntryTable.get(srcId, belongorgNum);
    }
   
    
}
