/*
 * Continues audited source adjustments into the context's current scenario, year and period.
 * Source coordinates come from userDefineParam, which the dispatcher fills; target coordinates
 * come from the context. Validators are registered with the target year and period placed in the
 * validator context. dispose clones each source group that has entries, marks the clone as
 * continued from its source and fixes entry entities, cross-year carry handling and precision. All
 * clones are saved in one new transaction, then attachment copying is handed to the thread pool.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.attachment.AdjustAttachmentHelper;
import kd.fi.bcm.business.adjust.model.AdjustEntryConfig;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustContinueCheckValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DynUtils;

/**
 * 延续
 */
public class ContinueOperationTask extends AbstractCloneOperationTask {
    /**
     * Open loss-carry schemes are loaded lazily on first use and kept per task instance, so each
     * group loads its own.
     */
    private List<LossCarryScheme> lossCarrySchemes;

    @Override
    void onAddValidators(AdjustValidatorExecute e) {
        e.getCtx().addUserObject("tarYear",getTarYear());
        e.getCtx().addUserObject("tarPeriod",getTarPeriod());
        e.addValidator(new AdjustCheckPermValidator());
        // The dimension-member check is added only as a warning, so it does not block the
        // continue; the other three are added as full validators.
        e.addOnlyWarningValidator(new AdjustCheckDimMemValidator());
        e.addValidator(new AdjustContinueCheckValidator());
        e.addValidator(new AdjustSceneVersionValidator());
    }

    @Override
    void dispose(List<DynamicObject> newElims, Map<Long, List<DynamicObject>> newEntrys){
        // Despite the parameter name, each element of newElims is a source group from which a
        // clone is built.
        List<DynamicObject> resultNewElimList = new ArrayList<>(newElims.size());
        List<DynamicObject> resultEntryList = new ArrayList<>();
        Map<Long, Long> src2tarAdjustIdMap = new HashMap<>();
        for (DynamicObject oldElim : newElims) {
            try {
                long srcAdjustId = oldElim.getLong("id");
                List<DynamicObject> tempEntryList;
                // A group with no entries is not cloned but still counted as a success. For
                // example, 5 groups with one of them empty give 5 successes and 4 saved clones.
                if (!CollectionUtil.isEmpty(tempEntryList = newEntrys.get(srcAdjustId))){
                    DynamicObject tempNewElim = cloneNewElim(oldElim);
                    // 延续特殊属性
                    tempNewElim.set("iscontinuous", 1);
                    // extend keeps the source adjustment id, which dispatchContinueTaskSync uses
                    // to skip sources already continued into this period.
                    tempNewElim.set("extend", srcAdjustId);
                    tempNewElim.set("extendfrom", oldElim.getString("number"));
                    tempNewElim.set("sourcetype", ElimRptAdjSourceTypeEnum.CONTINUE.getValue());
                    // 设置交易关联
                    String continueType = (String) ThreadCache.get("getAdjustContinueType", () -> ConfigServiceHelper.getAdjustContinueType(_ctx().getModelId()));
                    switch (continueType) {
                        case "0":
                            tempNewElim.set("linkcreatetype",AdjustLinkCreateEnum.COMMONADJUST.getStatus());
                            break;
                        case "1":
                            tempNewElim.set("linkcreatetype",AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus());
                            break;
                        case "2":
                            tempNewElim.set("linkcreatetype",AdjustLinkCreateEnum.MANUALCREATEADJUST.getStatus());
                            break;
                        default:
                            break;
                    }
                    // 克隆明细
                    tempEntryList = cloneNewEntries(tempNewElim, tempEntryList);

                    // 特殊情况，调整分录存在多本位币数据需要重新转换，原币金额是否在外币本位币界面输入的；
                    if ("1".equals(oldElim.getString("multiplecurrency")) || oldElim.get("cvtbeforecurrency") instanceof DynamicObject) {
                        getAdjConvertService().batchConvert(tempEntryList);
                    }

                    resultNewElimList.add(tempNewElim);
                    resultEntryList.addAll(tempEntryList);
                    // The source-to-new id map drives the attachment copy after saving.
                    src2tarAdjustIdMap.put(srcAdjustId, tempNewElim.getLong("id"));
                }
                addSuccessCount();
            } catch (Throwable t) {
                addErrorOper(oldElim.getString("number") + " : " + AdjustmentServiceHelper.toString_Adj(t));
            }
        }
        // Groups, then entries, then copied permission classes are saved inside one new
        // transaction, so a failure there saves none of them.
        PlatUtil.executeWithTXNew(tx -> {
            SaveServiceHelper.save(resultNewElimList.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(resultEntryList.toArray(new DynamicObject[0]));
            doSaveCopyAdjustPermClass(resultNewElimList);
        });
        ThreadPoolService.runInThread(() -> AdjustAttachmentHelper.copyAttachment(src2tarAdjustIdMap));
    }

    @Override
    void dealEntryOtherProperities(DynamicObject elimClone,DynamicObject entryClone){
        // Order matters: changeCarryYearAdjustElim reads entity.number, which
        // dealEntryEffectEntity may have just replaced or cleared.
        super.dealEntryOtherProperities(elimClone,entryClone);
        dealEntryEffectEntity(elimClone,entryClone);
        changeCarryYearAdjustElim(elimClone,entryClone);
        dealEntryPrecision(entryClone);
    }

    /**
     * "延续时组织根据归属关系/调整关联确定"
     * 当配置项开关打开后，需要依据当前组织架构下历史组织的归属关系、调整关联去确定延续调整目标期间的组织
     */
    private void dealEntryEffectEntity(DynamicObject elimClone, DynamicObject entryClone) {
        // Runs only when model parameter CM040 is on and the group's process is a relation
        // process; otherwise the entry keeps its entity.
        if (ConfigServiceHelper.getBoolParam(_ctx().getModelId(), "CM040") && OrgRelaProcessMembPool.isRelaProcess(elimClone.getString("process"))) {
            IDNumberTreeNode oldOrgNode = BcmThreadCache.findNodeById(_ctx().getModelNum(), "Entity", DynUtils.getBaseId(entryClone, "entity"));
            List<Long> effOrgList = InvestServiceHelper.queryEffectiveOrgList(_ctx().getModelId(), getTarScene(), getTarYear(),getTarPeriod(), DynUtils.getBaseId(entryClone, "merge"), oldOrgNode.getNumber());
            if(effOrgList != null && !effOrgList.isEmpty()) {
                // An old org that is still effective is kept. Otherwise the first effective org
                // replaces it and a warning records both long numbers.
                if(!effOrgList.contains(oldOrgNode.getId())) { //原组织不在生效组织中时，替换为第一个生效组织
                    DynamicObject orgDy = AdjustQueryServiceHelper.loadSingle(_ctx().getModelNum(), "bcm_entitymembertree", effOrgList.get(0));
                    entryClone.set("entity", orgDy);
                    addWarnOper(elimClone.getString("number") + ":" + String.format(ResManager.loadKDString("分组号%1$s序号%2$s的明细分录的组织%3$s|%4$s进行了替换,（%5$s->%6$s）;", "AdjustCopyOperation_6", "fi-bcm-business")
                        , entryClone.getString("groupnum"), entryClone.getString("dseq"), oldOrgNode.getNumber(), oldOrgNode.getName(), oldOrgNode.getLongNumber(), orgDy.getString("longnumber")));
                }
            } else {
                // 说明配置了根据归属关系/调整关联确定组织后，在当前组织架构下找不到链路生效组织，则为null
                entryClone.set("entity",null);
                addWarnOper(elimClone.getString("number")+":"+String.format(ResManager.loadKDString("分组号%1$s序号%2$s的明细分录的组织%3$s|%4$s在当前组织架构找不到链路生效且参与合并的组织;", "AdjustCopyOperation_5", "fi-bcm-business"),
                        entryClone.getString("groupnum"), entryClone.getString("dseq"), oldOrgNode.getNumber(), oldOrgNode.getName()));
            }
            // The OLAP org data is refilled after either a replacement or a cleared entity.
            AdjustOperationHelper.fillAdjustDataOfOlapOrg(_ctx().getModelNum(), entryClone, Boolean.TRUE);
        }
    }

    /**
     * 调整延续跨年时，按开启的结转方案处理结转管理调整分录
     *
     * @param elimClone  新建分组实体
     * @param entryClone 新建明细实体
     */
    protected void changeCarryYearAdjustElim(DynamicObject elimClone, DynamicObject entryClone) {
        // Carry handling applies only when the source and target year ids differ, that is, when
        // the continue crosses a year.
        if (getSrcYear() != getTarYear()) {
            Map<String, String> dimComb = new HashMap<>(16);
            // With no open schemes, the entry is left as cloned.
            if (!getLossCarrySchemes().isEmpty()) {
                // Builds a field-to-member map. Scenario uses the source scenario number, and
                // entity uses the group's entity for relation processes or else the entry's own.
                // Any other dimension uses the entry's mapped field number.
                for (Dimension dim : LossCarryScheme.getLossCarryDimCtx(_ctx().getModelId()).getDimensions()) {
                    if ("Scenario".equals(dim.getNumber())) {
                        dimComb.put(dim.getFieldmapped(), MemberReader.findScenaMemberById(_ctx().getModelId(), getSrcScene()).getNumber());
                    } else if ("Entity".equals(dim.getNumber())) {
                        if (OrgRelaProcessMembPool.isRelaProcess(entryClone.getString("process.number"))) {
                            dimComb.put(dim.getFieldmapped(), elimClone.getString("entity.number"));
                        } else {
                            dimComb.put(dim.getFieldmapped(), entryClone.getString("entity.number"));
                        }
                    } else {
                        dimComb.put(dim.getFieldmapped(), entryClone.getString(dim.getFieldmapped() + ".number"));
                    }
                }
                AdjustmentServiceHelper.changeCarryYearAdjustElim(dimComb, getLossCarrySchemes(), entryClone);
            }
        }
    }

    public List<LossCarryScheme> getLossCarrySchemes() {
        if (lossCarrySchemes == null) {
            lossCarrySchemes = AdjustEntryConfig.get().getLossCarrySchemes(_ctx().getModelId());
            // Closed schemes are dropped from the loaded list once, so later calls return only
            // open ones.
            lossCarrySchemes.removeIf(lossCarryScheme -> !lossCarryScheme.isOpen());
        }
        return lossCarrySchemes;
    }

    @Override
    long getSrcScene(){
        // These three getters require dispatchContinueTaskSync to have stored the key; a missing
        // value fails on unboxing.
        return (Long) getUserDefineParam("srcScene");
    }

    @Override
    long getSrcYear(){
        return (Long) getUserDefineParam("srcYear");
    }

    @Override
    long getSrcPeriod(){
        return (Long) getUserDefineParam("srcPeriod");
    }

    @Override
    long getTarScene(){
        // Target coordinates are simply the current context's scenario, year and period.
        return _ctx().getScenarioId();
    }

    @Override
    long getTarYear(){
        return _ctx().getFyId();
    }

    @Override
    long getTarPeriod(){
        return _ctx().getPeriodId();
    }

}
