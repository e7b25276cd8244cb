/*
 * Checks adjustment headers before they are shared to a target organization taken from the
 * context. beforeValidate reads the target org id and the year of the first header, and loads the
 * long numbers of all share-group orgs. validateSingle then checks each header in a fixed order:
 * the target exists, the target period is not quote-locked, currencies match for single-currency
 * headers, the status is audited, the header is not itself a share, and the my-company member
 * resolves. It stops at the first failure with one message. Last, it checks that every data row's
 * org lies under each of the header's share orgs, using a per-share-org cache of descendant orgs.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 调整抵销共享到目标组织前的校验
 */
public class AdjustShareCheckValidator extends AbstractValidator {

    private String yearNum;

    @Override
	protected void beforeValidate() {
        //初始化目标组织
        if(getSelectOrgId()!=null){
            selectorgid=getSelectOrgId();
        }
        //判断公司组共享
        yearNum = getAdjustDys().get(0).getString("year.number");
        initShareOrgToDyMap();
    }

    //目标组织
    private Long selectorgid = 0L;
    //缓存 key，共享组织id ，value 组织维成员
    private java.util.Map<Long, DynamicObjectCollection> orgid2treeCollectionMapping = Maps.newHashMap();
    
    /**
     * Maps a share-group org id to its entitymembertree row holding id and longnumber; it is
     * filled once for the share orgs of all headers.
     */
    Map<Long,DynamicObject> shareOrgMap;
    
    /**
     * Headers of these six business types skip the entry-org grouping check in checkGroupNum.
     */
    private static boolean needChangeEntryOrg(DynamicObject oldHeaderDyn){
        boolean b = BusinessTypeEnum.RPTADJUSTSELFLEVEL.getName().equals(oldHeaderDyn.getString("bussnesstype")) ||
        BusinessTypeEnum.ADJUSTSELFLEVEL.getName().equals(oldHeaderDyn.getString("bussnesstype")) ||
        BusinessTypeEnum.ADJUSTCROSSLEVEL.getName().equals(oldHeaderDyn.getString("bussnesstype")) ||
        BusinessTypeEnum.OFFSETSELFLEVEL.getName().equals(oldHeaderDyn.getString("bussnesstype")) ||
        BusinessTypeEnum.EADJ.getName().equals(oldHeaderDyn.getString("bussnesstype")) ||
        BusinessTypeEnum.RADJ.getName().equals(oldHeaderDyn.getString("bussnesstype"));
        return b;
    }
    
    
	private void initShareOrgToDyMap(){
			// The multimap values cover the share orgs of every header, so a single query serves
			// the whole batch.
			Collection<Long> shareOrgIds = commonSettingOrgs().values();
			QFilter qFilter = new QFilter("id", "in", shareOrgIds);
			DynamicObjectCollection shareOrgDyList = QueryServiceHelper.query("bcm_entitymembertree", "id,longnumber", qFilter.toArray());
			//添加缓存
			shareOrgMap = shareOrgDyList.stream().collect(Collectors.toMap(k->k.getLong("id"), v->v));
	}
    
    private DynamicObjectCollection getAllVersionOrgCollection2(DynamicObject shareOrgEntity){
        // The org query is scoped to the model, period, year and scene being validated, with the
        // scheme filter turned off, so it returns every version row of matching orgs.
        CslSchemeServiceHelper.QueryOrgParam param = CslSchemeServiceHelper.QueryOrgParam.of("model", getModelId());
        param.setNeedSchemeFilter(false);
        param.setPeriodId(getPeriod().toString());
        param.setYearNum(this.yearNum);
        param.setSceneId(String.valueOf(getScene()));
        QFBuilder builder = new QFBuilder();
        //查询需要的组织的多个版本
        //按长编码前缀匹配共享组织的下级组织
        builder.add("longnumber", "like",  shareOrgEntity.getString("longnumber")+"!%");
        param.setBuilder(builder);
        DynamicObjectCollection queryResult = param.getOrgDynamicObjectCollection();
        return queryResult;
    }

    
    
    private Boolean validateShareContainsEntryOrgs2(DynamicObject entryOrg, DynamicObject shareOrg){
        long shareOrgId = shareOrg.getLong("id");
        // The descendant list is queried once per share org and reused for every later row and
        // header.
        DynamicObjectCollection orgCollection = orgid2treeCollectionMapping.get(shareOrgId);
        if(orgCollection==null){
            orgCollection = getAllVersionOrgCollection2(shareOrg);
            orgid2treeCollectionMapping.put(shareOrgId,orgCollection);
        }
        String entryOrgNum = entryOrg.getString("number");
        for(DynamicObject org:orgCollection){
            // Matching is by number, so any version row with the same number as the entry org
            // counts as contained.
            if(org.getString("number").equals(entryOrgNum)){
                return true;
            }
        }
        return false;
    }
    
    
    
    private boolean checkGroupNum(DynamicObject adjust, List<DynamicObject> adjustDataList){
        // 这些业务类型不做分录分组校验
        if (needChangeEntryOrg(adjust)){
            return true;
        }
        // Share org ids are keyed by header id; with none configured the method returns false
        // without adding a message.
        Collection<Long> tempShareOrgIds = commonSettingOrgs().get(adjust.getLong("id"));
        if (tempShareOrgIds != null && tempShareOrgIds.size() > 0){
            // Every share org must contain every entry org; a single entry outside a single share
            // org fails the header with one message.
            boolean b = tempShareOrgIds.stream().allMatch(shareOrgId ->{
            	DynamicObject shareOrgEntity = shareOrgMap.get(shareOrgId);
                //调整数据组织是否是共享组织的下级：按日常分录是否都是在共享组织下
                return adjustDataList.stream().allMatch(adjustData ->{
                    DynamicObject entryOrg = adjustData.getDynamicObject("entity");
                    return validateShareContainsEntryOrgs2(entryOrg,shareOrgEntity);
                });
            });
            if (b){
                return true;
            }else{
                addErrorMessage(adjust, ResManager.loadKDString("分录中未找到符合条件的分录分组", "AdjustShareCheckValidator_1", "fi-bcm-business"));
            }
        }
        return false;
    }

    @Override
	protected void validateSingle(DynamicObject adjust,List<DynamicObject> adjustDataList) {
        // All later checks use this target node, so a missing target stops the header at once.
        IDNumberTreeNode tarNode = MemberReader.findEntityMemberById(getModelNum(), selectorgid);
        if (IDNumberTreeNode.NotFoundTreeNode == tarNode) {
            addErrorMessage(adjust, ResManager.loadKDString("查询不到目标组织。", "AdjustShareCheckValidator_2", "fi-bcm-business"));
            return;
        }

        //1.判断引用锁定
        Long sceneId = DynUtils.getBaseId(adjust, "scenario");
        Long yearId = DynUtils.getBaseId(adjust, "year");
        Long periodId = DynUtils.getBaseId(adjust, "period");
        // The lock is looked up for the header's scenario, year and period on the target org, and
        // the message names the target, year and period numbers.
        if (MergeControlHelper.isQuoteLocked(getModelId(), sceneId, yearId, periodId, tarNode.getId())) {
            addErrorMessage(adjust, AdjustSceneVersionValidator.packErrorMsg(tarNode.getNumber()
                    , MemberReader.findFyMemberById(getModelId(), yearId).getNumber()
                    , MemberReader.findPeriodMemberById(getModelId(), periodId).getNumber()));
            return;
        }
        //2.如果是单一币种：原始组织币别（合并组织是其所属子公司的币别=被共享节点组织币别）== 目标组织币别
        if(!adjust.getBoolean("multiplecurrency") && selectorgid != null) {
        	long srcOrgId;
            boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"));
            // The source org is the header entity for a relation process, otherwise the entity of
            // the first data row, so that list must not be empty here.
            if(hasMerge) {
            	srcOrgId = adjust.getLong("entity.id");
            } else {
            	srcOrgId = adjustDataList.get(0).getLong("entity.id");
            }
            IDNumberTreeNode srcNode = MemberReader.findEntityMemberById(getModelNum(), srcOrgId);
            if (IDNumberTreeNode.NotFoundTreeNode == srcNode) {
                addErrorMessage(adjust, ResManager.loadKDString("查询不到分录所属组织。", "AdjustShareCheckValidator_3", "fi-bcm-business"));
                return;
            }
            String srcCurrency = srcNode.getCurrency();
            String tarCurrency = tarNode.getCurrency();
            if (srcCurrency == null || tarCurrency == null) {
                addErrorMessage(adjust, ResManager.loadKDString("查询不到组织的默认币。", "AdjustShareCheckValidator_4", "fi-bcm-business"));
                return;
            }
            //RAdj流程改用上级组织的币别（上级为Entity根节点时除外）
            String process = adjust.getString("process");
            // For RAdj each side's currency is taken from its parent unless that parent is the
            // Entity root; e.g. a source under group G compares G's currency, while one directly
            // under Entity keeps its own.
            if("RAdj".equals(process)) {
            	
            	if(!srcNode.getParent().getNumber().equals("Entity")) {
            		srcCurrency = srcNode.getParent().getCurrency();
            	}
            	if(!tarNode.getParent().getNumber().equals("Entity")) {
            		tarCurrency = tarNode.getParent().getCurrency();
            	}
            }
            
            if (!srcCurrency.equals(tarCurrency)) {
                addErrorMessage(adjust, ResManager.loadKDString("共享组织的币别与被共享组织的币别不一致。", "AdjustShareCheckValidator_5", "fi-bcm-business"));
                return;
            }
            //3. DADJ和DEJE只能在合并节点之间进行共享。
            if(tarNode.isLeaf() && ("DEJE".equals(process) || "DADJ".equals(process))) {
            	addErrorMessage(adjust, ResManager.loadKDString("DADJ和DEJE只能在合并节点之间进行共享。", "AdjustShareCheckValidator_6", "fi-bcm-business"));
                return;
            }
        }
        //2.调整拆分状态只可以是审核通过状态
        if (!RptAdjustStatusEnum.AUDIT.status().equals(adjust.getString("status"))) {
            addErrorMessage(adjust, ResManager.loadKDString("只允许共享审核状态的调整抵销。", "AdjustShareCheckValidator_7", "fi-bcm-business"));
            return;
        }
        // A header that came from sharing or share linkage cannot be shared again; only source
        // headers pass.
        if(ElimHeaderSourceEnum.SHARE.getValue().equals(adjust.getString("entrysource")) ||
                ElimHeaderSourceEnum.SHARE_LINKAGE.getValue().equals(adjust.getString("entrysource"))) {
            //4. 分录来源为分享、分享联动不能再次分享。
            addErrorMessage(adjust, ResManager.loadKDString("只允许源调整抵销进行共享操作。", "AdjustShareCheckValidator_8", "fi-bcm-business"));
            return;
        }
        //非关联流程：第一个我方组织分录为关联组织时，目标组织需能解析为非标签类的我方组织成员
        if(!OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"))) {
        	// Only the first my-company entry is examined: the loop breaks after it whether or not
        	// its member id is zero.
        	for(DynamicObject e : adjust.getDynamicObjectCollection("commembentry")) {
            	
            	if(DimTypesEnum.MYCOMPANY.getNumber().equals(e.getString("comdimension.number"))) {
            		long commembid = e.getLong("commembid");
            		if(commembid != 0) {
            			IDNumberTreeNode node = MemberReader.findMemberById(getModelId(),"bcm_mycompanymembertree", commembid);
            			//关联组织
            			if(SystemVarsEnum.RELATE_ENTITY.getNumber().equals(node.getNumber())) {
            				IDNumberTreeNode mc = MemberReader.findMemberByNumber(getModelNum(), DimTypesEnum.MYCOMPANY.getNumber(), tarNode.getNumber());
                            if(mc == IDNumberTreeNode.NotFoundTreeNode) {
                            	addErrorMessage(adjust, String.format(ResManager.loadKDString("我方组织解析找不到指定成员%s。", "AdjustShareCheckValidator_9", "fi-bcm-business"),tarNode.getNumber())); 
                            	return;
                            }
                            //不能是标签类
                            if(StorageTypeEnum.LABEL == mc.getStorageType()) {
                            	addErrorMessage(adjust, String.format(ResManager.loadKDString("我方组织编码%s 不能为标签类。", "AdjustShareCheckValidator_10", "fi-bcm-business"),tarNode.getNumber())); 
                            	return;
                            }
            			}
            		}
            		break;
            	}
            }
        }
        // The grouping check runs last, only after every earlier check passed, and adds its own
        // message on failure.
        checkGroupNum(adjust,adjustDataList);
    }

    @Override
	protected String getValidatorKey() {
        return "AdjustShareCheckValidator";
    }

    /**
     * 获取选中组织
     */
    private Long getSelectOrgId() {
        Object selectorgid = getCtx().getProperty("selectorgid");
        return LongUtil.toLong(selectorgid);
    }

    /**
     * 获取设为共享组的组织
     */
    @SuppressWarnings("unchecked")
	private Multimap<Long, Long> commonSettingOrgs() {
        // The context property is cast unchecked to a multimap from header id to share org ids,
        // which both checkGroupNum and initShareOrgToDyMap read.
        return (Multimap<Long, Long>) getCtx().getProperty("commonSettingOrgs");
    }

}
