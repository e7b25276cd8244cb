/*
 * Collects equity change records into one pairing stack, keeps each paired record by id, and
 * gathers OrgBizTypePath objects for the related organisation changes. forEach drains the stack
 * pair by pair. For each pair it takes the common parent paths of the two shareholders and narrows
 * them to the paths collected from the organisation pairs of the same scheme. It then calls the
 * action once per distinct merge node number that findHighLevel yields. Records and organisation
 * paths must be added before forEach runs, because the loop empties the stack and a later call
 * returns at once.
 */
package kd.fi.bcm.business.invest.invstructuretable.model;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.util.CollectionUtil;

/**
 * 动态股比结构中的权益变更记录对
 */
public class ShareRelaPair {

    private final InvStructureContext ctx;
    // 权益记录id -> 权益记录
    private final Map<Long, DynamicObject> recordMap = new HashMap<>(5);
    // 股东关系间的对
    private final SameControlArrayStack shareRelaStack = new SameControlArrayStack();
    // 组织变更记录间的对
    private final List<OrgBizTypePath> orgBizTypePairList = new ArrayList<>(1);

    public ShareRelaPair(InvStructureContext ctx) {
        this.ctx = ctx;
    }

    /**
     * The record is kept whenever the stack keeps its id, paired or waiting for its partner, so
     * recordMap holds every id the stack can later pop.
     */
    public void addShareRelaDy(DynamicObject shareRela, String bizType, boolean isCurPeriod) {
        Long shareRelaId = shareRela.getLong("id");
        if (shareRelaStack.push(shareRelaId, bizType, isCurPeriod)) {
            recordMap.put(shareRelaId, shareRela);
            ctx.addTag(
                    ResManager.loadKDString("权益变更记录对 - 配对成功", "ShareRelaPair_1", "fi-bcm-business", new Object[0]),
                    () -> shareRelaId
            );
        }
    }

    public void addOrgBizTypePair(OrgBizTypePath orgBizTypePair) {
        // A null path object is dropped here, so the loop in forEach never has to guard against
        // null.
        if (orgBizTypePair == null) {
            return;
        }
        orgBizTypePairList.add(orgBizTypePair);
    }

    public void forEach(BiConsumer<Pair<DynamicObject, DynamicObject>, String> action) {
        if (shareRelaStack.isEmpty()) {
            return;
        }
        // Reused for every pair and cleared at the end of each iteration, so merge numbers never
        // carry over between pairs; being a set, it also merges equal numbers found under
        // different schemes.
        Set<String> mergeNumSet = new HashSet<>(3);
        Map<Long, List<IDNumberTreeNode>> commonPathMap = new HashMap<>(3);
        // Paths from all organisation pairs are pooled per scheme id up front. For example, two
        // OrgBizTypePath objects that both yield paths for scheme 7 give a single list for scheme
        // 7 holding both sets of nodes.
        for (OrgBizTypePath orgBizTypePair : orgBizTypePairList) {
            orgBizTypePair.getCommonPathList().forEach((cslId, commonPathList) ->
                    commonPathMap.computeIfAbsent(cslId, k -> Lists.newArrayList())
                            .addAll(commonPathList)
            );
        }
        while (!shareRelaStack.isEmpty()) {
            Pair<Long, Long> sharePair = shareRelaStack.pop();
            DynamicObject disposalDy = recordMap.get(sharePair.p1);
            DynamicObject newlyAddDy = recordMap.get(sharePair.p2);
            // Both shareholders' parent structures are looked up by shareholder number through the
            // shared context.
            OrgPathNode disposalOrgPathNode = ctx.queryOrgPathNode(disposalDy.getString("shareholder.number"));
            OrgPathNode newlyAddOrgPathNode = ctx.queryOrgPathNode(newlyAddDy.getString("shareholder.number"));
            // 看看这一对的共同父
            disposalOrgPathNode.getCommonPathList(newlyAddOrgPathNode).forEach((cslId, pathList) -> {
                List<IDNumberTreeNode> pathCslList = commonPathMap.get(cslId);
                // A scheme with no pooled organisation path adds nothing; this return only leaves
                // the lambda for this scheme, not the loop over pairs.
                if (CollectionUtil.isEmpty(pathCslList)) {
                    return;
                }
                // 从这一对的共同父里面找到最小共同父
                pathList.retainAll(pathCslList);
                // retainAll changes pathList in place, keeping only nodes that are also on the
                // pooled paths (lists [A,B,C] and [B,C,D] leave [B,C]); each node findHighLevel
                // then returns adds its number.
                for (IDNumberTreeNode mergeNode : InvDynamicStockRatioHelper.findHighLevel(pathList)) {
                    mergeNumSet.add(mergeNode.getNumber());
                }
            });
            ctx.addTag(ResManager.loadKDString("遍历投资对和最小共同父级", "ShareRelaPair_2",
                            "fi-bcm-business", new Object[0]),
                    () -> mergeNumSet);
            // p1 为处置记录，p2 为新增记录
            Pair<DynamicObject, DynamicObject> shareDyPair = Pair.onePair(disposalDy, newlyAddDy);
            // If no merge number was found, the action is never called for this pair, yet the pair
            // has still been popped from the stack.
            for (String mergeNum : mergeNumSet) {
                action.accept(shareDyPair, mergeNum);
            }
            mergeNumSet.clear();
        }
    }

}
