/*
 * Continues audited adjustments of the year or period journal type into the target scenario, year
 * and period by copying them through AdjustCopyOperation. Each constructor works out the source
 * year and period and drops quote-locked organizations. It then collects the audited adjustment
 * ids of the remaining organizations that have not yet been continued into the target period.
 * excute takes one lock per organization for the target period and operation type, runs the copy,
 * and releases the locks however it ends. Each copy stores its source id in extend, which later
 * runs use to skip it.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustApplicationLocker;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustContinueCheckValidator;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLockOperTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 年度/期间调整延续操作
 */
public class AdjustContinueOperation extends AdjustCopyOperation {

    /**
     * A period number treated as a first period in addition to the model's own first period; null
     * when the shorter constructor is used.
     */
    private String specialFirstPeriod;

    /**
     * When non-empty, this period number replaces the source period derived from the target; null
     * with the shorter constructor.
     */
    private String specialLastPeriod;

    private final JournalTypeEnum journalType;

    /**
     * resolveToContinueScope removes quote-locked organizations from this same set in place, and
     * excute locks each one that remains.
     */
    private final Set<Long> selectOrgs;

    private final AdjustApplicationLocker locker = new AdjustApplicationLocker(AdjustLockOperTypeEnum.OrgEntryDataLocker);

    public AdjustContinueOperation(Long modelId, Long tarScene, Long tarYear, Long tarPeriod, Set<Long> selectOrgs, JournalTypeEnum journalType) {
        // The copy starts with an empty id list; the ids are added once the source year and period
        // are resolved.
        super(modelId, tarScene, tarYear, tarPeriod, new ArrayList<>(), true);
        this.journalType = journalType;
        this.selectOrgs = selectOrgs;
        getPkids().addAll(resolveToContinueScope(journalType));
        initializeOperationResult();
    }

    public AdjustContinueOperation(Long modelId, Long tarScene, Long tarYear, Long tarPeriod, Set<Long> selectOrgs, String specialFirstPeriod, String specialLastPeriod, JournalTypeEnum journalType) {
        super(modelId, tarScene, tarYear, tarPeriod, new ArrayList<>(), true);
        this.journalType = journalType;
        this.selectOrgs = selectOrgs;
        this.specialFirstPeriod = specialFirstPeriod;
        // Both special periods must be set before resolveToContinueScope, which reads them.
        this.specialLastPeriod = specialLastPeriod;
        getPkids().addAll(resolveToContinueScope(journalType));
        initializeOperationResult();
    }

    @Override
    protected void initSrc2TarData(Long tarScene, Long tarYear, Long tarPeriod, List<Long> pkids) {
        // The source scene is set to the target scene id, so source and target differ only in year
        // and period.
        this.tarScene = BusinessDataServiceHelper.loadSingleFromCache(tarScene, "bcm_scenemembertree");
        this.tarYear = BusinessDataServiceHelper.loadSingleFromCache(tarYear, "bcm_fymembertree");
        this.tarPeriod = BusinessDataServiceHelper.loadSingleFromCache(tarPeriod, "bcm_periodmembertree");
        this.srcScene = tarScene;//延续调整只在目标场景下复制
    }

    @Override
    public void excute() {
        try {
            if (getPkids().isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("不存在可延续的分录。", "AdjustContinueOperation_2", "fi-bcm-business"));
            }
            // The lock group joins the model, target scene, year and period numbers with the
            // operation name, so year and period continuations into the same period lock
            // separately.
            String groupId = String.format("%s%s%s%s%s",
                    actx.getModelNum(),
                    tarScene.getString("number"),
                    tarYear.getString("number"),
                    tarPeriod.getString("number"),
                    this.getOperationType().getName());
            for (Long selectOrg : selectOrgs) {
                locker.addPreparedLockKey(groupId, selectOrg.toString());
            }
            Map<String, Boolean> lockerMap = locker.batchRequest();
            //如果有一个被延续中
            Optional<String> errorLockerOp = lockerMap.entrySet().stream().filter(p -> !p.getValue()).map(Map.Entry::getKey).findFirst();
            // If any organization's lock was not granted, the operation fails and names that
            // organization, whose id is parsed back from the lock key.
            if (errorLockerOp.isPresent()) {
                throw new KDBizException(String.format(ResManager.loadKDString("当期%s组织正在被延续，请等待其他进程执行完在操作。", "AdjustContinueOperation_1", "fi-bcm-business"),
                        MemberReader.findEntityMemberById(getModelId(), LongUtil.toLong(errorLockerOp.get())).getNumber()));
            }
            super.excute();
        } finally {
            // Releases locks even after an exception, including the empty-scope error raised
            // before any lock was requested.
            locker.batchRelease();
        }
    }

    private boolean isFirstPeriod() {
        // True if the target period number equals specialFirstPeriod or the model treats it as its
        // first period.
        return tarPeriod.getString("number").equals(specialFirstPeriod()) || PeriodUtils.isFirstPeriod(getModelNum(), tarPeriod.getString("number"));
    }

    private List<Long> resolveToContinueScope(JournalTypeEnum continueType) {
        //如果目标为非期初延续期间，则源应该设置为上一期
        if (JournalTypeEnum.PERIOD == continueType && !isFirstPeriod()) {
            // For example, a period continuation into a non-first period takes the preceding
            // period as source, crossing into the previous year when needed.
            String[] yearAndPeriod = PeriodUtils.getLastPeriodIncludeYear(getModelNum(), tarYear.getString("number"), tarPeriod.getString("number"), true);
            this.srcYear = MemberReader.findFyMemberByNum(getModelNum(), yearAndPeriod[0]).getId();
            this.srcPeriod = MemberReader.findPeriodMemberByNum(getModelNum(), yearAndPeriod[1]).getId();
        } else {
            //年延续或期初期间，取上次结转的年度和期间
            Pair<Long, String> carryList = CarryServiceHelper.getCarryLast(getModelId(), tarScene.getLong("id"), tarYear.getLong("id"), tarPeriod.getLong("id"));
            this.srcYear = MemberReader.findFyMemberByNum(getModelNum(), carryList.getRight()).getId();
            this.srcPeriod = carryList.getLeft();
        }
        //指定了上期期间时，以其作为源期间
        if (StringUtils.isNotEmpty(specialLastPeriod())) {
            // Only the source period is replaced here; the source year found above stays.
            this.srcPeriod = MemberReader.findPeriodMemberByNum(getModelNum(), specialLastPeriod()).getId();
        }
        //过滤被引用锁定的组织
        selectOrgs.removeIf(selectOrg -> MergeControlHelper.isQuoteLocked(getModelId(), actx.getScenarioId(), actx.getFyId(), actx.getPeriodId(), selectOrg));
        //查找被选组织下状态为已审核的且journaltype=continueType的分录
        QFilter qf = new QFilter("adjust.journaltype", "=", continueType.getKey()).and("adjust.status", "=", RptAdjustStatusEnum.AUDIT.status());
        // Source adjustments are searched in the target scene, at the resolved source year and
        // period, for the remaining organizations.
        Set<Long> toContinueAdjustIds = AdjustQueryServiceHelper.queryAdjustIds(getModelId(), tarScene.getLong("id"), srcYear, srcPeriod, selectOrgs, Collections.singletonList(qf));
        if (toContinueAdjustIds.size() > 0) {
            //排除目标期间已延续过的调整
            QFilter currQF = new QFilter("sourcetype", "=", Integer.toString(ElimRptAdjSourceTypeEnum.CONTINUE.getValue()));
            currQF.and("model", "=", getModelId());
            currQF.and("scenario", "=", tarScene.getLong("id"));
            currQF.and("year", "=", tarYear.getLong("id"));
            currQF.and("period", "=", tarPeriod.getLong("id"));
            // Each earlier continuation in the target period holds its source id in extend, as set
            // by dealElimOtherProperities; removing those ids stops one adjustment from being
            // continued twice into the same period.
            DynamicObjectCollection adjustDys = QueryServiceHelper.query("bcm_rptadjust", "extend", currQF.toArray());
            adjustDys.forEach(adjustDy -> toContinueAdjustIds.remove(adjustDy.getLong("extend")));
        }
        //添加满足条件的调整分录
        return toContinueAdjustIds.stream().map(LongUtil::toLong).collect(Collectors.toList());
    }

    /**
     * 增加验证器
     *
     * @param e AdjustValidatorExecute
     */
    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        //目标年
        e.getCtx().addUserObject("tarYear", tarYear.getLong("id"));
        //目标期间
        e.getCtx().addUserObject("tarPeriod", tarPeriod.getLong("id"));
        // Permission and continue checks go through addValidator, while the dimension member and
        // non-null checks go through addOnlyWarningValidator.
        e.addValidator(new AdjustCheckPermValidator());
        e.addOnlyWarningValidator(new AdjustCheckDimMemValidator());
        e.addOnlyWarningValidator(new AdjustCheckDataNotNullValidator());
        e.addValidator(new AdjustContinueCheckValidator());
    }

    @Override
    protected void dealElimOtherProperities(DynamicObject adjustDy, DynamicObject newElim) {
        // Marks the copy as continued and links it to its source by id and number, and the source
        // type CONTINUE lets resolveToContinueScope find it later.
        newElim.set("iscontinuous", 1);
        newElim.set("extend", adjustDy.getLong("id"));
        newElim.set("extendfrom", adjustDy.getString("number"));
        newElim.set("sourcetype", ElimRptAdjSourceTypeEnum.CONTINUE.getValue());
        // The model's continue type is fetched through ThreadCache under a fixed key, with
        // ConfigServiceHelper as the loader.
        String continueType = (String) ThreadCache.get("getAdjustContinueType" , ()-> {
            return  ConfigServiceHelper.getAdjustContinueType(getModelId());
        });

        // Values 0, 1 and 2 select common, automatic or manual link creation; any other value
        // leaves linkcreatetype as copied.
        switch (continueType) {
            case "0" :
                newElim.set("linkcreatetype", AdjustLinkCreateEnum.COMMONADJUST.getStatus());
                break;
            case "1" :
                newElim.set("linkcreatetype", AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus());
                break;
            case "2" :
                newElim.set("linkcreatetype", AdjustLinkCreateEnum.MANUALCREATEADJUST.getStatus());
                break;

        }
    }


    @Override
    protected AdjustOperTypeEnum getOperationType() {
        // YEAR maps to the year continuation type and every other journal type to the period one;
        // the name also enters the lock group in excute.
        return journalType == JournalTypeEnum.YEAR ? AdjustOperTypeEnum.YEARCONTINUEOPERATION : AdjustOperTypeEnum.PERIODCONTINUEOPERATION;
    }

    public String specialFirstPeriod() {
        return this.specialFirstPeriod;
    }

    public String specialLastPeriod() {
        return this.specialLastPeriod;
    }

}
