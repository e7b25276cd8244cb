/*
 * Pairs organisation change records separately for each consolidation scheme. Each time a push
 * reports a successful pair, the organisation's parent structure is merged into one of two path
 * trees: one for same-control additions, one for every other type. Callers feed records through
 * addOrgBizTypeRecord first and read getCommonPathList afterwards. Until both trees hold at least
 * one organisation, getCommonPathList returns an empty map.
 */
package kd.fi.bcm.business.invest.invstructuretable.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;

/**
 * 动态股比结构中组织变更记录的配对及其上级路径
 */
public class OrgBizTypePath {

    private final InvStructureContext ctx;
    // <合并方案id, 同控配对栈>
    private final Map<Long, SameControlArrayStack> isOrgBizPairMap = new HashMap<>(5);
    // 同控新增组织的上级结构
    private final OrgPathNode newlyAddOrgPathNode = new OrgPathNode();
    // 其余（处置）组织的上级结构
    private final OrgPathNode disposalOrgPathNode = new OrgPathNode();

    public OrgBizTypePath(InvStructureContext ctx) {
        this.ctx = ctx;
    }

    public Map<Long, List<IDNumberTreeNode>> getCommonPathList() {
        // If either side has no paired organisation, an empty map is returned without asking the
        // trees for common paths.
        if (newlyAddOrgPathNode.isEmpty() || disposalOrgPathNode.isEmpty()) {
            return Collections.emptyMap();
        }
        // 需要【添加路径记录】方法一起来配合使用
        return newlyAddOrgPathNode.getCommonPathList(disposalOrgPathNode);
    }

    public void addOrgBizTypeRecord(Long bizOrgId, String bizTypeStr, boolean isCurPeriod) {
        IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(ctx.getModelNum(), "Entity", bizOrgId);
        // There is one stack per consolidation scheme, keyed by the entity node's cslscheme.id
        // property, so records only pair with records of the same scheme.
        SameControlArrayStack controlStack = isOrgBizPairMap.computeIfAbsent(
                orgNode.getProperty("cslscheme.id"),
                cslId -> new SameControlArrayStack()
        );
        // 配对成功时记录组织的上级结构
        if (controlStack.push(bizOrgId, bizTypeStr, isCurPeriod)) {
            // Only the same-control newly-added type goes to the newly-added tree; every other
            // type string goes to the disposal tree, including null, since equals(null) is false.
            if (OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue().equals(bizTypeStr)) {
                newlyAddOrgPathNode.mergeOrgNode(orgNode);
            } else {
                disposalOrgPathNode.mergeOrgNode(orgNode);
            }
            ctx.addTag(
                    ResManager.loadKDString("维度变更记录对 - 配对成功", "OrgBizTypePath_1",
                            "fi-bcm-business", new Object[0]),
                    () -> bizOrgId);
        }
    }
}
