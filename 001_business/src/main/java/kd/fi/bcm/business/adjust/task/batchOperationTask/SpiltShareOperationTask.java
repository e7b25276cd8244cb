/*
 * Splits relationship-process adjustment vouchers under a chosen merge organization into new
 * shared vouchers, one per common parent node, and rewrites their share relations. beforeDispose
 * resolves the merge node and builds orgScope, which both the added validator and dispose read.
 * The validator works out a blocking message per organization once, then rejects a voucher if an
 * organization in scope that already holds an old share of it has such a message. dispose groups
 * entries by common parent, builds and validates the new vouchers, and saves them with their
 * relations in one new transaction. It then refreshes share organization status on a pool thread.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.fel.common.StringUtils;

public class SpiltShareOperationTask extends AbstractShareEntryTask {

    /**
     * Merge organization taken from the user parameter "mergeorg"; set in beforeDispose before
     * validation or disposal reads it.
     */
    private IDNumberTreeNode mergeOrgNode;
    /**
     * Descendants of the merge node that are effective in the merge structure for the context's
     * scenario, year and period, followed by the merge node itself.
     */
    private List<IDNumberTreeNode> orgScope;


    /**
     * Fails early when the selected node is missing or is a leaf, since a leaf has no child
     * organizations to split shares into.
     */
    @Override
    protected void beforeDispose() {
        super.beforeDispose();
        mergeOrgNode = BcmThreadCache.findNodeById(_ctx().getModelNum(), "Entity", (Long) getUserDefineParam("mergeorg"));
        if(mergeOrgNode == IDNumberTreeNode.NotFoundTreeNode || mergeOrgNode.isLeaf()){
            throw new KDBizException(ResManager.loadKDString("选中节点不存在或者非合并节点。", "SpiltShareOperationTask_1", "fi-bcm-business", new Object[0]));
        }
        // Copied into a new ArrayList because the list is then filtered with removeIf and extended
        // with add.
        orgScope = new ArrayList<>(mergeOrgNode.getAllChildren(1));
        Map<Long, String> effectiveOrg = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(
                new FilterOrgStructParam(_ctx().getModelId(), _ctx().getScenarioId(), _ctx().getFyId(), _ctx().getPeriodId()),
                orgScope.stream().map(p -> p.getId()).collect(Collectors.toList()));
        // Keeps only ids returned by the effective-org filter; for children A, B, C where only A
        // and C come back, B is dropped.
        orgScope.removeIf(p -> !effectiveOrg.containsKey(p.getId()));
        // Added after filtering, so the merge node stays in scope whatever the effective-org
        // filter returns.
        orgScope.add(mergeOrgNode);
    }

    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        super.onAddValidators(e);
        // Anonymous validator whose per-organization results are computed once in beforeValidate
        // and reused for every voucher.
        e.addValidator(new AbstractValidator() {

            // Organization number mapped to the first blocking message found for it; numbers with
            // no entry pass.
            private Map<String, String> orgCheckMsgMap = new HashMap<>();

            @Override
            protected void beforeValidate() {
                super.beforeValidate();
                // Users with this model in their limited model list skip the write-permission
                // check, so writePermSet is left empty for them.
                boolean modelManage = MemberPermHelper.getLimitedModelListByUser()
                        .contains(_ctx().getModelId());
                List<Long> orgList = orgScope.stream().map(IDNumberTreeNode::getId).collect(Collectors.toList());
                Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(getModelId(),orgList,
                        getScene(), getYear(), getPeriod());
                Set<String> periodStatusOpenOrgNum = PeriodSettingHelper.batchSelectPeriodStatusOpen(getModelId(), orgScope.stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet()),
                        getScene(), getYear(), getPeriod(), "entrystatus");
                Set<Long> writePermSet = modelManage
                        ? Collections.emptySet()
                        :PermissionServiceImpl.getInstance(Long.valueOf(getModelId()))
                            .matchWritePermMembers(_ctx().getSctx().getDimensionByNumber("Entity").getId(), "bcm_entitymembertree", orgList);

                // Checks run in a fixed order (archived, submitted, period not open, no write
                // permission), and each continue keeps only the first failure per organization. An
                // organization with no McStatus skips the archive and submit checks.
                for(IDNumberTreeNode orgNode : orgScope){
                    McStatus mcstatus = mcStatusMap.get(orgNode.getId());
                    if(mcstatus!= null){
                        if(mcstatus.getArchive().isArchive()){
                            orgCheckMsgMap.put(orgNode.getNumber(), String.format(ResManager.loadKDString("组织在智能合并中已归档。", "SpiltShareOperationTask_2", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
                            continue;
                        }
                        else if(mcstatus.getFlow().isSubmit()){
                            orgCheckMsgMap.put(orgNode.getNumber(), String.format(ResManager.loadKDString("%s在智能合并中对应的状态不是处理中，无法进行审核以及审核后的打回操作。", "SpiltShareOperationTask_3", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
                            continue;
                        }
                    }
                    if(!periodStatusOpenOrgNum.contains(orgNode.getNumber())){
                        orgCheckMsgMap.put(orgNode.getNumber(), String.format(ResManager.loadKDString("当前%s组织调整分录期间已关闭或未开启，无法进行操作。", "SpiltShareOperationTask_4", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
                        continue;
                    }
                    // Last check, so no continue is needed after it.
                    if(!modelManage && !writePermSet.contains(orgNode.getId())){
                        orgCheckMsgMap.put(orgNode.getNumber(), String.format(ResManager.loadKDString("当前%s组织无写入权限，无法进行操作。", "SpiltShareOperationTask_5", "fi-bcm-business", new Object[0]), orgNode.getNumber()));
                    }

                }
            }

            @Override
            protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
                String process = adjust.getString("process");
                // Single-entity process entries cannot be split; the voucher gets one error and
                // the organization checks are skipped.
                if (!OrgRelaProcessMembPool.isRelaProcess(process)) {
                    addErrorMessage(adjust, ResManager.loadKDString("单体过程分录不支持执行拆分共享操作。", "SpiltShareOperationTask_6", "fi-bcm-business", new Object[0]));
                    return;
                }
                long srcId = adjust.getLong("id");
                // anyMatch short-circuits, so at most one message is added per voucher.
                // Organizations where the voucher has no old share relation (null or 0) are not
                // blocked even when they have a message.
                orgScope.stream().anyMatch(orgNode -> {
                    Long oldShareId = searchOldRelationId(srcId, orgNode.getNumber());
                    String msg = orgCheckMsgMap.get(orgNode.getNumber());
                    if(oldShareId!= null && oldShareId != 0L && StringUtils.isNotEmpty(msg)){
                        addErrorMessage(adjust, msg);
                        return true;
                    };
                    return false;
                });

            }
        });
    }

    /**
     * 执行任务
     *
     * @param adjustDys     单据
     * @param adjustDataMap 单据&分录
     */
    @Override
    protected void dispose(List<DynamicObject> adjustDys, Map<Long, List<DynamicObject>> adjustDataMap) {
        // All maps are keyed by voucher id; the new-share maps use the new share voucher's id.
        Map<Long, DynamicObject> oldAdjustHeaderMap = new HashMap<>(), newShareAdjustMap = new HashMap<>();
        Map<Long, List<DynamicObject>> newShareEntryMap = new HashMap<>();
        // Maps each new share voucher to its source voucher, used both to undo a failed source and
        // to find the source header after validation.
        Map<Long, Long> share2SrcMap = new HashMap<>();
        for (DynamicObject adjust : adjustDys) {
            try {
                List<DynamicObject> entryList;
                long adjustId = adjust.getLong("id");
                // Vouchers with no entries produce nothing and are not recorded in
                // oldAdjustHeaderMap.
                if (!CollectionUtil.isEmpty(entryList = adjustDataMap.get(adjustId))) {
                    // 按父节点拆分分录
                    Map<IDNumberTreeNode, List<DynamicObject>> p2EntriesMap = resolveCommonParentNode(adjust, entryList, mergeOrgNode);
                    p2EntriesMap.forEach((cpNode, entrys) -> {
                        //在各自父节点创建新分录
                        Pair<DynamicObject, List<DynamicObject>> newSharePair = shareEntry(adjust, entrys, cpNode);
                        // shareEntry may return null, in which case that parent node yields no new
                        // voucher.
                        if (newSharePair != null) {
                            long newAdjustId = newSharePair.p1.getLong("id");
                            newShareAdjustMap.put(newAdjustId, newSharePair.p1);
                            newShareEntryMap.put(newAdjustId, newSharePair.p2);
                            share2SrcMap.put(newAdjustId, adjustId);
                        }
                    });
                    oldAdjustHeaderMap.put(adjustId, adjust);
                }
            }
            catch (Throwable t){
                // Undoes only this source's partial output so the other vouchers still go ahead;
                // if voucher 10 had produced shares 101 and 102 before throwing, both entries are
                // removed from all three maps.
                long failedId = adjust.getLong("id");
                share2SrcMap.entrySet().removeIf(en -> {
                    if (en.getValue() != failedId) {
                        return false;
                    }
                    newShareAdjustMap.remove(en.getKey());
                    newShareEntryMap.remove(en.getKey());
                    return true;
                });
                addErrorOper(adjust.getString("number") + " : " + AdjustmentServiceHelper.toString_Adj(t));
            }

        }
        List<DynamicObject> newShareHeaderList = new ArrayList<>(), newShareEntryList = new ArrayList<>();
        // Only new vouchers whose ids the target validator reports as successful are numbered and
        // saved below.
        OperationResult op = getTarValidator().excute(Pair.onePair(new ArrayList<>(newShareAdjustMap.values()), newShareEntryMap));
        Set<Long> srcPkIds = new HashSet<>();
        op.getSuccessPkIds().forEach(pkId -> {
            // Each successful new voucher's id resolves through share2SrcMap to its source header.
            DynamicObject oldAjustHeader = oldAdjustHeaderMap.get(share2SrcMap.get(pkId)),
                    newShareHeader = newShareAdjustMap.get(pkId);
            List<DynamicObject> newShareEntrys = newShareEntryMap.get(pkId);
            //设置单据号
            newShareHeader.set("number", getNumberDistributor().createNewNumber());
            //设置单行显示序列
            AdjustConvertUtil.setAdjustDataShowSeq(newShareEntrys, AdjustDataSortRuleEnum.GROUPSEQ_SORT);
            // Relations are prepared here per pair and written later inside the transaction by
            // batchUpdateNewShareRelation.
            prepareInsertShareRelation(oldAjustHeader, newShareHeader);
            newShareHeaderList.add(newShareHeader);
            newShareEntryList.addAll(newShareEntrys);
            // The set counts each source once; a source split into three successful shares adds
            // one to the success count.
            if(srcPkIds.add(oldAjustHeader.getLong("id"))){
                addSuccessCount();
            }
        });

        // Runs in a new transaction so that deleting the old relations of successful sources
        // within orgScope, saving headers and entries, updating relations and syncing stay
        // together. The status update afterwards runs on a pool thread with every input voucher,
        // including ones that failed.
        PlatUtil.executeWithTXNew(tx ->
        {
            batchDeleteOldShareRelation(srcPkIds, orgScope);
            // Headers are saved before entries, and both after the old relations are deleted.
            SaveServiceHelper.save(newShareHeaderList.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(newShareEntryList.toArray(new DynamicObject[0]));
            batchUpdateNewShareRelation();
            // Syncs only the newly saved share vouchers, identified by their ids, for the
            // context's model, scenario, year and period.
            AdjustCheckServiceHelper.doSysToMdd(_ctx().getModelId(), _ctx().getScenarioId(), _ctx().getFyId(), _ctx().getPeriodId(),
                    newShareHeaderList.stream().map(p -> p.getLong("id")).collect(Collectors.toList()), true);
        });
        //更新组织父合并组织是子组织或子子合并组织的共享方组织状态
        ThreadPoolService.runInThread(() -> updateAllShareOrg(adjustDys));
    }
}
