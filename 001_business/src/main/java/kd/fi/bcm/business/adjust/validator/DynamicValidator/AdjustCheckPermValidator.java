/*
 * Checks that the current user may change the given adjustment and elimination headers. Model
 * owners always pass. Other users are checked first against permission-class bindings of the
 * header and of its template catalog, then against member permissions for the merge node and for
 * each dimension used by the data rows. beforeValidate loads the owner flag and both permission
 * maps, and validateSingle depends on them. permSign chooses whether read-only access also blocks,
 * and setSkipOrg relaxes the Entity dimension so that only a missing permission fails.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import com.google.common.collect.ArrayListMultimap;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.DynUtils;

/**
 * 调整抵销的权限类及维度成员权限校验
 */
public class AdjustCheckPermValidator extends AbstractValidator {

    // 模型管理员
    private boolean isModelOwner = false;
    // bcm_rptadjust的权限类
    private ArrayListMultimap<String, Long> permCalssMap = null;
    // bcm_templatecatalog的权限类
    private ArrayListMultimap<String, Long> calPermCalssMap = null;
    // true：需要写权限，无权和只读都拦截   false：只拦截无权
    private boolean permSign = true;

    /**
     * When set through setSkipOrg, Entity members, including the merge node, fail only on no
     * permission, even when permSign demands write access.
     */
    private boolean isSkipOrg = false;

    public AdjustCheckPermValidator() {
    }

    /**
     * Passing false relaxes every check here so only no-permission blocks; read-only class
     * bindings and read-only members then pass.
     */
    public AdjustCheckPermValidator(boolean permSign) {
        super();
        this.permSign = permSign;
    }

    /**
     * Returns this so the flag can be chained right after construction.
     */
    public AdjustCheckPermValidator setSkipOrg(){
        this.isSkipOrg = Boolean.TRUE;
        return this;
    }

    @Override
    protected void beforeValidate() {
        // 1、是否模型管理员
        this.isModelOwner = MemberPermHelper.getLimitedModelListByUser().contains(getModelId());
        // The maps are loaded only while still null, so a reused instance keeps the maps from its
        // first run; for non-owners validateSingle relies on them being filled here.
        if (!this.isModelOwner && this.permCalssMap == null) {
            // 2、bcm_rptadjust的权限类
            this.permCalssMap = PermClassEntityHelper.getPermissionMap("bcm_rptadjust", String.valueOf(getModelId()), RequestContext.get().getUserId());
        }
        if (!this.isModelOwner && this.calPermCalssMap == null) {
            // 3、bcm_templatecatalog的权限类
            this.calPermCalssMap = PermClassEntityHelper.getPermissionMap("bcm_templatecatalog", String.valueOf(getModelId()), RequestContext.get().getUserId());
        }
    }

    @Override
    protected void validateSingle(DynamicObject adjust,List<DynamicObject> adjustDataList) {
        // Owners skip everything; otherwise the short-circuit runs the member check only when the
        // class check passed, and each check records its own error, so a header gets at most one
        // message from this validator.
        if (this.isModelOwner) {
            return;
        }
        // 一、绑定权限类校验
        // checkAdjustPermClass()检查调整权限类，checkAdjustDimMemPerm()检查调整维度权限。
        // 如果前面的方法返回的是false，后面的方法不会继续执行了。
        if (!this.checkAdjustPermClass(adjust) || !this.checkAdjustDimMemPerm(adjust,adjustDataList)) {
            // 如果绑定权限类校验不通过，就不继续进行成员维度权限校验直接返回
        }
    }

    private boolean checkAdjustPermClass(DynamicObject adjust) {
        if (this.isModelOwner) {
            return true;
        }
        // 判断是否无权限
        List<Long> noPermIds = this.permCalssMap.get("1");
        // Per the messages raised, key "1" lists adjustment ids bound to a no-permission class and
        // key "2" read-only ones; the header's own id is looked up in both.
        if (!CollectionUtils.isEmpty(noPermIds) && noPermIds.contains(adjust.getLong("id"))) {
            addErrorMessage(adjust, ResManager.loadKDString("绑定权限类无权", "AdjustCheckPermValidator_1", "fi-bcm-business"));
            return false;
        }
        // 判断是否只读
        if (this.permSign) {
            List<Long> readOnlyIds = this.permCalssMap.get("2");
            if (!CollectionUtils.isEmpty(readOnlyIds) && readOnlyIds.contains(adjust.getLong("id"))) {
                addErrorMessage(adjust, ResManager.loadKDString("绑定权限类只读", "AdjustCheckPermValidator_2", "fi-bcm-business"));
                return false;
            }
        }
        // 分类的权限不一定是必填的
        long templatecatalog = DynUtils.getBaseId(adjust, "templatecatalog");
        if (templatecatalog != 0) {
            List<Long> noPermCalIds = this.calPermCalssMap.get("1");
            if (!CollectionUtils.isEmpty(noPermCalIds) && noPermCalIds.contains(templatecatalog)) {
                addErrorMessage(adjust, ResManager.loadKDString("分类绑定权限类无权", "AdjustCheckPermValidator_3", "fi-bcm-business"));
                return false;
            }
            if (this.permSign) {
                List<Long> readOnlyCalIds = this.calPermCalssMap.get("2");
                if (!CollectionUtils.isEmpty(readOnlyCalIds) && readOnlyCalIds.contains(templatecatalog)) {
                    addErrorMessage(adjust, ResManager.loadKDString("分类绑定权限类只读", "AdjustCheckPermValidator_4", "fi-bcm-business"));
                    return false;
                }
            }
        }
        return true;
    }

    private boolean checkAdjustDimMemPerm(DynamicObject adjust,List<DynamicObject> adjustDataList) {
        // For a relation process the header entity is the merge node; it is checked alone here and
        // then left out of the dimension loop, and an entity that cannot be found is not checked.
        boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"));
        // 1、合并节点权限校验
        if (hasMerge) {
            IDNumberTreeNode mergeTree = MemberReader.findEntityMemberById(getModelNum(), AdjustmentServiceHelper.transformDimid(adjust, "entity"));
            if (mergeTree != IDNumberTreeNode.NotFoundTreeNode) {
                if (this.isNoPerm(mergeTree.getDimId(), "Entity", mergeTree.getId())) {
                    addErrorMessage(adjust, String.format(ResManager.loadKDString("合并节点[%1$s]%2$s，不能进行操作。", "AdjustCheckPermValidator_5", "fi-bcm-business"),
                            mergeTree.getNumber(), getPermMsg()));
                    return false;
                }
            }
        }
        // 2、校验其他维度
        Set<String> errorMsg = new HashSet<>(16);
        // Each dimension's members come from its mapped field on every data row and are reduced to
        // those the user may not use; the loop stops at the first such dimension, so errorMsg
        // holds at most one message.
        for (Dimension dim : getSctx().getDimensions()) {
            // 合并节点校验过了这里就忽略了
            if (hasMerge && "Entity".equals(dim.getNumber())) {
                continue;
            }
            // memIdSet获取所有的成员
            Set<Long> memIdSet = adjustDataList.parallelStream().map(adjustData -> DynUtils.getBaseId(adjustData, dim.getFieldmapped())).collect(Collectors.toSet());
            // 如果需要忽略组织权限，组织维只校验无权，其他维度成员仍按权限校验
            if(isSkipOrg && "Entity".equals(dim.getNumber())){
                memIdSet = PermissionServiceImpl.getInstance(getModelId())
                        .matchNoPermMembers(dim.getId(), dim.getEntity(), memIdSet);
            }else if(permSign){
                // Removing the write-permitted members leaves those with no or read-only access,
                // e.g. members {10,11,12} with write on {10,12} leave {11} to be reported by
                // number.
                memIdSet.removeAll(PermissionServiceImpl.getInstance(getModelId())
                        .matchWritePermMembers(dim.getId(), dim.getEntity(), memIdSet));
            }else{
                memIdSet = PermissionServiceImpl.getInstance(getModelId())
                        .matchNoPermMembers(dim.getId(), dim.getEntity(), memIdSet);
            }
            if (!memIdSet.isEmpty()) {
                errorMsg.add(String.format(ResManager.loadKDString("以下维度%1$s%2$s%3$s，不能进行操作。", "AdjustCheckPermValidator_6", "fi-bcm-business"),
                        dim.getNumber(), memIdSet.stream()
                                .map(memId -> BcmThreadCache.findNodeById(getCtx().getModelNum(), dim.getNumber(), memId).getNumber())
                                .collect(Collectors.toSet()),
                        getPermMsg()));
                break;
            }
        }
        // The message set is rendered with toString, so the single message appears wrapped in
        // brackets.
        if (!errorMsg.isEmpty()) {
            addErrorMessage(adjust, errorMsg.toString());
        }
        return errorMsg.isEmpty();
    }

    /**
     * Same rule as the dimension loop for one member: a skipped Entity or permSign false fails
     * only on no permission, otherwise anything short of write fails.
     */
    private boolean isNoPerm(long dimId, String dimNum, long membId) {
        if(isSkipOrg && dimNum.equals("Entity")){
            return PermissionServiceImpl.getInstance(getModelId())
                    .hasNoPerm(dimId, membId);
        }
        if(permSign){
            return !PermissionServiceImpl.getInstance(getModelId())
                    .hasWritePerm(dimId, membId);
        }else{
            return PermissionServiceImpl.getInstance(getModelId())
                    .hasNoPerm(dimId, membId);
        }
    }

    @Override
    protected String getValidatorKey() {
        return "CheckDimMemberPerm";
    }

    /**
     * The wording follows permSign: when write is required, both no permission and read-only are
     * named.
     */
    private String getPermMsg() {
        return permSign ? ResManager.loadKDString("无权或者只读", "AdjustCheckPermValidator_7", "fi-bcm-business") :
                ResManager.loadKDString("无权", "AdjustCheckPermValidator_8", "fi-bcm-business");
    }

}
