/*
 * Static helpers for report adjustments stored as bcm_rptadjust records and their entries. They
 * cover validations done before save or audit: the scene version, debit/credit balance, number
 * uniqueness, archive status and the status of a linkage source. They also match loss-carry
 * schemes to a dimension combination, build per-user default dimension members, and write
 * check-record state and continuation history back after audit or unaudit. Per-user lookups are
 * memoised in BcmThreadCache or ThreadCache, so repeated calls in one thread reuse them. Mutex
 * keys returned by requestMutex are meant to be released later through batchRelease.
 */
package kd.fi.bcm.business.adjust;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustEntryConfig;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.convert.exception.CvtExchangeException;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeEntityService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.AbstractScheme;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CheckStatusEnum;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections.CollectionUtils;

public class AdjustmentServiceHelper {

    public static final String ENTRYROWTYPE_CURR_DIFF = "1";
    public static final String ENTRYROWTYPE_RATE_DIFF = "2";
    public static final String errorcode_illegal_entry_org = "illegal_entry_org";
    private static final String ENTITY = "entity";
    private static final String SCENARIO = "scenario";

    /**
     * The two header entry-source values that mark a linkage adjustment; batchCheckSourceAdjust
     * and checkAdjustStatus test for the same pair directly.
     */
    protected static final List<String> linkAdjustSource = new ArrayList<>(2);
    /**
     * Entry-source values that count as automatically created entries. The list is filled once in
     * the static block below.
     */
    protected static final List<Integer> autoSource = new ArrayList<>(5);
    static {
        linkAdjustSource.add(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue());
        linkAdjustSource.add(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue());
        autoSource.add(EntrySourceEnum.CHECKLINKAGECREATE.getValue());
        autoSource.add(EntrySourceEnum.INVAUTOCREATE.getValue());
        autoSource.add(EntrySourceEnum.CHECKAUTOCREATE.getValue());
        autoSource.add(EntrySourceEnum.RULECREATE.getValue());
        autoSource.add(EntrySourceEnum.CHECKLINKAGECREATE.getValue());
    }

    /**
     * Returns the shared static list itself rather than a copy, so anything a caller adds or
     * removes is seen by every later caller.
     */
    public static List<Integer> getAutoSource() {
        return autoSource;
    }


    /**
     * Returns (true, null) when the check passes and (false, message) otherwise; it never throws,
     * so the save path can decide what to do with the message. Only quote scenes are checked; any
     * other scenario passes at once.
     */
    public static Pair<Boolean, String> validateSceneVersion(AdjustOperationContext ctx, DynamicObject adjust, List<DynamicObject> adjustDataList) {
        Long sceneId = DynUtils.getBaseId(adjust, "scenario");
        Long yearId = DynUtils.getBaseId(adjust, "year");
        Long periodId = DynUtils.getBaseId(adjust, "period");
        //引用场景才需要进行版本性校验
        if (MergeControlHelper.isQuoteScene(ctx.getModelId(), sceneId)) {
            // For a merge-relation process, the header entity is the merge organisation, so only
            // that one organisation is tested for a version and the entries are ignored.
            if (OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"))) {
                Long mergeId = DynUtils.getBaseId(adjust, "entity");
                if (!MergeControlHelper.isVersionedOrg(ctx.getModelId(), sceneId, yearId, periodId, mergeId)) {
                    return Pair.onePair(false, AdjustSceneVersionValidator.packErrorMsg(
                            MemberReader.findEntityMemberById(ctx.getModelId(), mergeId).getNumber(),
                            MemberReader.findFyMemberById(ctx.getModelId(), yearId).getNumber(),
                            MemberReader.findPeriodMemberById(ctx.getModelId(), periodId).getNumber()));
                }
            } else {
                //根据调整分录的组织合并过滤未出版的组织，若过滤完成集合不为空，则不能进行审核
                //保存时候校验不需要抛出异常
                Set<String> closedVersionedOrgSet = adjustDataList.stream()
                        .map(adjustData -> DynUtils.getBaseId(adjustData, "entity"))
                        .filter(entityId -> !MergeControlHelper.isVersionedOrg(ctx.getModelId(), sceneId, yearId, periodId, entityId))
                        .map(entityId -> MemberReader.findEntityMemberById(ctx.getModelId(), entityId).getNumber()).collect(Collectors.toSet());
                // Numbers are collected into a set, so several entries on the same unversioned
                // organisation produce one name in the message.
                if (CollectionUtils.isNotEmpty(closedVersionedOrgSet)) {
                    return Pair.onePair(false, AdjustSceneVersionValidator.packErrorMsg(
                            closedVersionedOrgSet,
                            MemberReader.findFyMemberById(ctx.getModelId(), yearId).getNumber(),
                            MemberReader.findPeriodMemberById(ctx.getModelId(), periodId).getNumber()));
                }
            }
        }
        // Reached both for non-quote scenes and when every checked organisation is versioned.
        return Pair.onePair(true, null);
    }


    /**
     * Same as the full overload with isNeedMonitorDataStatus set to true.
     */
    public static OperationResult sycToMDD(OperationResult operationResult, List<Long> pks, boolean isAudit, AdjustTypeEnum type) {
        return sycToMDD(operationResult, pks, isAudit, type, true);
    }

    /**
     * 增加同步操作反写表数据
     *
     * @param operationResult           结果
     * @param pks                       分录的id
     * @param isAudit                   是否审核
     * @param type                      调整类型
     * @param isNeedMonitorDataStatus   是否监控数据状态
     */
    @SDKMark(description = "")
    public static OperationResult sycToMDD(OperationResult operationResult, List<Long> pks, boolean isAudit, AdjustTypeEnum type, boolean isNeedMonitorDataStatus) {


        // A null or empty pks list skips the write-back and returns the result unchanged. Model,
        // scenario, year and period are read from a single matching adjustment and then used for
        // all pks, so callers must pass adjustments that share these four values.
        if (pks != null && pks.size() > 0) {
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_rptadjust", "year.id,period.id,scenario.id,model.id", new QFilter[]{new QFilter("id", QCP.in, pks)});
            if (dy != null) {
                AdjustCheckServiceHelper.doSysToMdd(dy.getLong("model.id"), dy.getLong("scenario.id"), dy.getLong("year.id"), dy.getLong("period.id"), pks, isAudit);
            }
        }
        return operationResult;
    }



    /**
     * Returns null when dimNum is not a dimension of the model, because the map only has keys for
     * the model's dimensions.
     */
    public static Pair<Boolean, String> getUserDefineDimSet(long modelId, String dimNum, Object permClassId) {
        return getUserDefineDimSet(modelId, permClassId).get(dimNum);
    }

    /**
     * The result is cached per model, current user and permission class, with "" standing in the
     * key for a null class. Each dimension gets a value in this order: the user's own default from
     * the bcm_adjustoffset_entry settings, then the dimension's hidden default item, otherwise
     * "0". A candidate member is used only if it is non-zero and the user is not denied it
     * entirely; otherwise "0" is stored.
     */
    public static Map<String, Pair<Boolean, String>> getUserDefineDimSet(long modelId, Object permClassId) {
        long userId = LongUtil.toLong(RequestContext.getOrCreate().getUserId());
        return BcmThreadCache.get(
                "getUserDefineDimSet", modelId, userId, permClassId == null ? "" : permClassId,
                () -> {
                    Map<String, Pair<Boolean, String>> userDefineDimSet = new HashMap<>(16);
                    SchemeContext sctx = new SchemeContext(modelId);
                    Map<Long, Pair<Boolean, String>> hideDefaultMap = QueryDimensionServiceHelper.getDimensionHideDefaultItem(modelId);
                    Map<String, DynamicObject> defaultValueMap = QueryDimensionServiceHelper.getDefaultValue(modelId,
                                    "bcm_adjustoffset_entry", permClassId == null ? null : permClassId.toString(), userId).stream()
                            .collect(Collectors.toMap(p -> p.getString("dimension"), p -> p, (v1, v2) -> v2));
                    sctx.getDimensions().forEach(dim -> {
                        if (defaultValueMap.containsKey(dim.getNumber())) {
                            long memId = defaultValueMap.get(dim.getNumber()).getLong("defaultvalueid");
                            // 用户对当前成员有权限才设置默认值，否则置为0
                            if (memId != 0 && !PermissionServiceImpl.getInstance(modelId).isAllNoPerm(dim.getId(), dim.getMembermodel(), Collections.singletonList(memId))) {
                                userDefineDimSet.put(dim.getNumber(), Pair.onePair(false, Long.toString(memId)));
                            } else {
                                userDefineDimSet.put(dim.getNumber(), Pair.onePair(false, "0"));
                            }
                        } else if (hideDefaultMap.containsKey(dim.getId())) {
                            Pair<Boolean, String> memPair = hideDefaultMap.get(dim.getId());
                            // The hidden default member id is kept as text and must parse as a
                            // long; a non-numeric value throws NumberFormatException.
                            long memId = Long.parseLong(memPair.p2);
                            if (memId != 0 && !PermissionServiceImpl.getInstance(modelId).isAllNoPerm(dim.getId(), dim.getMembermodel(), Collections.singletonList(memId))) {
                                // The hidden-default pair is stored as it came, keeping its own
                                // boolean flag.
                                userDefineDimSet.put(dim.getNumber(), memPair);
                            } else {
                                userDefineDimSet.put(dim.getNumber(), Pair.onePair(false, "0"));
                            }
                        } else {
                            userDefineDimSet.put(dim.getNumber(), Pair.onePair(false, "0"));
                        }
                    });
                    return userDefineDimSet;
                });
    }

    /**
     * Returns, for each adjustment id, whether all of its entries sit on organisations that are
     * not archived. Each entry's organisation is chosen as follows. Under a merge-relation process
     * it is merge.id, falling back to the header entity when merge.id is 0; otherwise it is the
     * entry's own entity.id. Statuses are fetched in one batch before the second loop uses them.
     */
    public static Map<Long, Boolean> checkArchiveEntrystatus(Long modelid, Long scene, Long year, Long period, DynamicObject[] adjustdatas) {
        Set<Long> orgIds = new HashSet<>(16);
        for (DynamicObject adjustdata : adjustdatas) {
            if (OrgRelaProcessMembPool.isRelaProcess(adjustdata.getString("adjust.process"))) {
                //表示有合并过程，则取合并组织id的主键
                if (adjustdata.getLong("merge.id") == 0) {
                    orgIds.add(adjustdata.getLong("adjust.entity.id"));
                } else {
                    orgIds.add(adjustdata.getLong("merge.id"));
                }
            } else {
                //表示无合并过程，则取组织id的主键
                orgIds.add(adjustdata.getLong("entity.id"));
            }
        }
        // Id 0 means no organisation could be found, so it is left out of the batch query. An
        // entry that resolves to 0 gets no status and is treated as open.
        orgIds.remove(0L);
        Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelid, orgIds, scene, year, period);
        Map<Long, Boolean> resultMap = new HashMap<>(16);
        for (DynamicObject adjustdata : adjustdatas) {
            boolean isOpen = true;
            // This must pick the organisation by the same rule as the first loop, or the lookup
            // below would miss the batch result.
            long entity = OrgRelaProcessMembPool.isRelaProcess(adjustdata.getString("adjust.process"))
                    ? (adjustdata.getLong("merge.id") == 0 ? adjustdata.getLong("adjust.entity.id") : adjustdata.getLong("merge.id"))
                    : adjustdata.getLong("entity.id");
            // A null status map or a missing status leaves the entry open; only an explicit
            // archive closes it.
            if (mcStatusMap != null && mcStatusMap.get(entity) != null && mcStatusMap.get(entity).getArchive().isArchive()) {
                isOpen = false;
            }
            // 如果调整单中一组entity中有一条归档，那么这组entity都会变为灰色，不可编辑
            if (resultMap.getOrDefault(adjustdata.getLong("adjust.id"), Boolean.TRUE)) {
                resultMap.put(adjustdata.getLong("adjust.id"),isOpen);
            }
        }
        return resultMap;
    }

    /**
     * 按照维度组合合并相关维度 适用跨年结转期初调整明细分录单据
     */
    public static void changeCarryYearAdjustElim(Map<String, String> dimComb, List<LossCarryScheme> lossCarrySchemes, DynamicObject newdata) {
        // The schemes are matched by field-mapped names (byfieldMap true), so dimComb keys must be
        // entry field names. If no scheme matches, newdata is left unchanged.
        LossCarryScheme selectlossCarryScheme = (LossCarryScheme) searchSchemeByDimComb(dimComb, lossCarrySchemes, true);
        if (selectlossCarryScheme != null) {
            selectlossCarryScheme.getAfterDimenSopeInfo().forEach((dim, dimdy) -> {
                if (dimdy != null) {
                    // Only non-null target members are written; for a dimension with a null value,
                    // the field already on newdata is kept.
                    newdata.set(dim.getFieldmapped(), dimdy);
                }
            });
        }

    }

    /**
     * Returns the first scheme, in list order, that passes its scope filters and has at least one
     * detail dimension whose value in dimComb falls inside that dimension's scope, with no present
     * value falling outside one. Dimensions with an empty scope, or with no value in dimComb, are
     * ignored. Example: details account {A,B} and custom {X} with dimComb account=A, custom=Y.
     * Account sets the candidate, custom resets it and breaks, so the next scheme is tried.
     * Returns null when no scheme qualifies.
     */
    public static AbstractScheme searchSchemeByDimComb(Map<String, String> dimComb, List<? extends AbstractScheme> schemes, boolean byfieldMap) {
        AbstractScheme selectlossCarryScheme = null;

        for (AbstractScheme lossCarryScheme : schemes) {
            // 对SCOPE做判断
            if (byfieldMap && lossCarryScheme instanceof LossCarryScheme) {
                DimensionScope applyEntityScope = ((LossCarryScheme) lossCarryScheme).getApplyEntityScope();
                if (applyEntityScope != null) {
                    // A loss-carry scheme whose entity or scenario scope excludes the combination
                    // is skipped, and later schemes are still tried.
                    if (dimComb.get("entity") != null && !applyEntityScope.contains(dimComb.get("entity"))) {
                        continue;
                    }
                }
                DimensionScope applySceneScope = ((LossCarryScheme) lossCarryScheme).getApplySceneScope();
                if (applySceneScope != null && dimComb.get("scenario") != null) {
                    if (!applySceneScope.contains(dimComb.get("scenario"))) {
                        continue;
                    }
                }

            }
            Map<Dimension, DimensionScope> lossCarryDetails = lossCarryScheme.getSchemeDetails();
            for (Map.Entry<Dimension, DimensionScope> dim : lossCarryDetails.entrySet()) {
                // dimComb must be keyed the same way as chosen here: by mapped field name when
                // byfieldMap is true, by dimension number otherwise.
                String dimnumber = byfieldMap ? dim.getKey().getFieldmapped() : dim.getKey().getNumber();
                DimensionScope dimensionScope = dim.getValue();

                if (dimensionScope != null && !dimensionScope.isEmpty()) {
                    if (dimComb.get(dimnumber) != null && dimensionScope.contains(dimComb.get(dimnumber))) {
                        selectlossCarryScheme = lossCarryScheme;
                        // A match does not end the scan; later dimensions of the same scheme can
                        // still reject it.
                        continue;
                    }
                    if (dimComb.get(dimnumber) != null && !dimensionScope.contains(dimComb.get(dimnumber))) {
                        selectlossCarryScheme = null;
                        break;
                    }
                }
            }
            // The candidate survives only if the loop finished without a mismatch, so the first
            // fully matching scheme wins. Each new scheme starts with the candidate set back to
            // null.
            if (selectlossCarryScheme != null) {
                return selectlossCarryScheme;
            }
        }
        return selectlossCarryScheme;
    }

    /**
     * Loads the loss-carry schemes for a model id from the shared AdjustEntryConfig instance.
     */
    public static List<LossCarryScheme> getOverYearCopyConfig(long modelid) {
        return AdjustEntryConfig.get().getLossCarrySchemes(modelid);
    }

    /**
     * Same lookup as getOverYearCopyConfig, taking the model from a SchemeContext.
     */
    public static List<LossCarryScheme> getLossCarrySchemes(SchemeContext sctx) {
        return AdjustEntryConfig.get().getLossCarrySchemes(sctx.getModel());
    }

    /**
     * Returns true when the amount fits: at most 20 decimal places and at most 15 integer digits,
     * where the integer digits are precision minus scale. Example: 1234.5 has precision 5 and
     * scale 1, so 4 integer digits and true. 1E+20 has precision 1 and scale -20, giving 21 digits
     * and false.
     */
    public static boolean checkAmountOutOfRange(BigDecimal amount) {
        int scale = amount.scale();
        int precision = amount.precision() - amount.scale();
        if (scale > 20 || precision > 15) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 【使用注意】增加维度默认值不允许为空，必须是一个成员ID。
     *
     * @param modelId           : 模型ID
     * @param dimensionId       : 维度ID
     * @param fieldmapped       ：维度映射字段
     * @param defaultValue      : 头部或者分录上的defaultValue维度默认值
     * @param membermodel       ：维度所在的模型ID
     */
    public static boolean updateAdjust2AddDim(long modelId, long dimensionId, String fieldmapped, long defaultValue, String membermodel) {
        // Existing adjustment data is upgraded before the common templates. The return value
        // reflects only the template step, and defaultValue must be a real member id, as the note
        // above requires.
        AdjustModelUpgradeService adjustModelUpgradeService = new AdjustModelUpgradeService(modelId, dimensionId, fieldmapped, defaultValue, membermodel);
        adjustModelUpgradeService.upgradeRptAdjustData();
        return adjustModelUpgradeService.upgradeAdjustCommonTemplateData();
    }

    /**
     * 对调整分录进行借贷平衡校验
     *
     * @param model
     * @param balanceType
     * @param adjustDatas
     * @return
     */
    @Deprecated
    public static boolean checkAdjustDataBalance(long model, String balanceType, List<DynamicObject> adjustDatas, long cvtbeforecurrency, boolean isMultipleCurrency) {
        // Balance type "2" skips the check and always reports balanced. Any other type groups the
        // entries and then requires every group to balance.
        boolean isBalance = true;
        if (!"2".equals(balanceType)) {
            Map<String, Collection<DynamicObject>> balanceGroup = balanceGroupBy(balanceType, adjustDatas);
            isBalance = checkAllGroupBalance(model, balanceGroup, cvtbeforecurrency, isMultipleCurrency);
        }
        return isBalance;
    }

    /**
     * Type "1" groups entries by group number and any other type by entity number. Empty keys fall
     * into a shared placeholder group, so all entries without a value are checked together as one
     * group.
     */
    private static Map<String, Collection<DynamicObject>> balanceGroupBy(String balanceType, List<DynamicObject> adjustDatas) {
        // 按分组号或组织分组，同组内校验借贷是否平衡
        HashMultimap<String, DynamicObject> group = HashMultimap.create();
        // 只校验本币行，不考虑汇差分录/关联生成的分录
        adjustDatas.stream().filter(p -> p.getBoolean("isdefaultcurrency")
                && !AdjustConvertUtil.getDiffTest().test(p.getInt("entryrowtype"))
                && !EntrySourceEnum.getLinkListToStringNotRule().contains(p.getString("entrysource")))
                .forEach(entry -> {
                    String key;
                    if ("1".equals(balanceType)) {
                        key = entry.getString("groupnum");
                        if (StringUtils.isEmpty(key)) {
                            key = "noGroupNum";
                        }
                    } else {
                        key = entry.getString("entity.number");
                        if (StringUtils.isEmpty(key)) {
                            key = "noOrgNum";
                        }
                    }

                    group.put(key, entry);
                });
        return group.asMap();
    }

    /**
     * Returns false as soon as one group's absolute debit-minus-credit difference exceeds the
     * model's configured tolerance. An empty group map returns true.
     */
    private static boolean checkAllGroupBalance(long model, Map<String, Collection<DynamicObject>> balanceGroup, long cvtbeforecurrency, boolean isMultipleCurrency) {

        // 针对单一货币模式增加对折前金额的判断
        boolean isSingleCurrency = !isMultipleCurrency && cvtbeforecurrency == 0;
        // 允许的借贷差额
        BigDecimal configBalance = ConfigServiceHelper.getAdjustBalance(model);

        for (Collection<DynamicObject> group : balanceGroup.values()) {
            BigDecimal debtor = BigDecimal.ZERO;
            BigDecimal lender = BigDecimal.ZERO;
            for (DynamicObject entry : group) {
                debtor = debtor.add(entry.getBigDecimal(isSingleCurrency ? "debit" : "cvtbeforedebit"));
                lender = lender.add(entry.getBigDecimal(isSingleCurrency ? "credit" : "cvtbeforecredit"));
            }
            // Example: debits 100.00 and credits 99.98 differ by 0.02. With a tolerance of 0.05
            // the group passes; with a tolerance of 0 it fails.
            if (debtor.subtract(lender).abs().compareTo(configBalance) > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The model argument is not used; every model gets the same rate name.
     */
    public static String getDefaultCvtRate(long model) {
        return "EntryExchangeRate";
    }

    /**
     * The caller's list is modified: models that already have an exchange row are removed from it
     * first. Only the remaining models get their FYTraDif change-type rows switched over. The
     * matching ids are joined into the SQL statement as text.
     */
    public static void updateDefaultCvtRate(List<Object> modelIds) {
        DBRoute dbRoute = new DBRoute("bcm");
        DataSet dataSet = DB.queryDataSet("updateDefaultCvtRate", dbRoute, "select fmodelid as model from T_BCM_StructOfChangeType where fisexchange = '1'");
        while (dataSet.hasNext()) {
            // Removes by value, so each model id returned by the query is dropped from the list if
            // present.
            modelIds.remove(dataSet.next().getLong("model"));
        }
        if (!modelIds.isEmpty()) {
            QFilter qf = new QFilter("model", QCP.in, modelIds);
            // Members whose storagetype is "3" are left out of the update.
            qf.and("number", QCP.equals, "FYTraDif");
            qf.and("storagetype", QCP.not_equals, "3");
            List<String> isStr = QueryServiceHelper.queryPrimaryKeys("bcm_changetypemembertree", qf.toArray(), null, -1)
                    .stream().map(p -> p.toString()).collect(Collectors.toList());
            if (isStr.size() > 0) {
                String sql = String.format("update T_BCM_StructOfChangeType set fchangeway = '7',fisexchange = '1' where fid in (%s)",
                        String.join(",", isStr));
                try {
                    DB.execute(dbRoute, sql);
                    DataEntityCacheManager cacheManager = new DataEntityCacheManager("T_BCM_StructOfChangeType");
                    // The entity cache for the updated rows is cleared after the direct SQL
                    // update, so later loads read the new values instead of cached ones.
                    cacheManager.removeByPrimaryKey(isStr.toArray());
                } catch (Exception e) {
                    // Any failure is rethrown as a business exception whose message carries the
                    // SQL text and the cause.
                    throw new KDBizException(String.format(ResManager.loadKDString("sql语句为：%1$s，失败原因为：%2$s", "AdjustmentServiceHelper_12", "fi-bcm-business", new Object[0]), sql, ThrowableHelper.toString(e)));
                }

            }
        }
    }

    /**
     * Finds the mapping rows that link these adjustments to check-record entries, then resolves
     * each entry to its owning check record. The result pairs each check record with the
     * adjustment number. On unaudit the mapping rows are deleted before the records are updated.
     * If no mapping matches, nothing is changed.
     */
    public static void updateCheckTmplState(Long model, List<Long> pks, boolean isAudit) {
        Map<Long, String> checkIdAdjustNumberMap = new HashMap<>(16);
        DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_linkadjust_mapping", "id,elim.id,elim.number,elimentry.id,linkid",
                new QFilter[]{new QFilter("model", QCP.equals, model), new QFilter("biztype", QCP.equals, LinkAdjustMappingEnum.CHECK_RECORD.getBizType()), new QFilter("elim.id", QCP.in, pks)});
        if (!mappings.isEmpty()) {
            // linkid is the check-record entry id. When one entry maps to several adjustments, the
            // first adjustment number is kept.
            Map<Long, String> entryNumberMap = mappings.stream().collect(Collectors.toMap(k -> k.getLong("linkid"), v -> v.getString("elim.number"), (v1, v2) -> v1));
            if (entryNumberMap.size() > 0) {
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checkrecord", "id,entryentity.id",
                        new QFilter[]{new QFilter("entryentity.id", QCP.in, entryNumberMap.keySet())});
                // A record with several entries keeps the number found for its first entry. An
                // entry without a number gets a single space.
                dynamicObjects.forEach(dyn -> checkIdAdjustNumberMap.putIfAbsent(dyn.getLong("id"), entryNumberMap.getOrDefault(dyn.getLong("entryentity.id"), " ")));
            }

            // The mapping ids were collected above, before the rows are deleted, so the check
            // records can still be found and updated afterwards.
            if (!isAudit) {
                DeleteServiceHelper.delete("bcm_linkadjust_mapping",
                        new QFilter[]{new QFilter("id", QCP.in, mappings.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()))});
            }

            updateCheckEntryState(checkIdAdjustNumberMap, isAudit);
        }

    }


    /**
     * A null or empty map does nothing. On audit each check record is set to confirmed, with the
     * adjustment number and the auto-elim flag "0". On unaudit it is set back to unconfirmed, with
     * blank number and diff mode and flag "1". The modifier and modify time are set in both cases.
     */
    public static void updateCheckEntryState(Map<Long, String> checkIdAdjustNumberMap, boolean isAudit) {
        if (checkIdAdjustNumberMap != null && checkIdAdjustNumberMap.size() > 0) {
            Long userId = LongUtil.toLong(RequestContext.get().getUserId());
            Date now = TimeServiceHelper.now();
            String updateSql = isAudit
                    ? "update t_bcm_checkrecord set fstatus = ? ,fadjustnumber = ?,fisautoelim = ?,fmodifierid =?,fmodifytime =? where fid = ?"
                    : "update t_bcm_checkrecord set fstatus = ? ,fadjustnumber = ?,fisautoelim = ?,fdiffmode=?,fmodifierid =?,fmodifytime =? where fid = ?";
            List<Object[]> paramsList = new ArrayList<>(16);
            Object[] params;
            for (Map.Entry<Long, String> entry : checkIdAdjustNumberMap.entrySet()) {
                if (isAudit) {
                    // The order of parameters must follow the placeholders of the matching
                    // statement: six values for audit and seven for unaudit, with the record id
                    // last.
                    params = new Object[]{CheckStatusEnum.CONFIRMED.value, entry.getValue(), "0", userId, now, entry.getKey()};
                } else {
                    params = new Object[]{CheckStatusEnum.UNCONFIRM.value, " ", "1", " ", userId, now, entry.getKey()};
                }
                paramsList.add(params);
            }

            DB.executeBatch(BCMConstant.DBROUTE, updateSql, paramsList);
            // The cache is cleared after the batch update so later loads of bcm_checkrecord do not
            // return the old state.
            SaveServiceHelper.clearDataEntityCache("bcm_checkrecord");
        }
    }

    /**
     * 编码校验
     * @param adjustId
     * @param modelId
     * @param yearId
     * @param scenarioId
     * @param periodId
     * @param number
     * @return
     */
    public static boolean adjustNumberIsExist(Object adjustId, Object modelId, Object yearId, Object scenarioId, Object periodId, String number) {
        // The adjustment's own id is excluded, so re-saving an adjustment under its current number
        // is not reported as a duplicate. Uniqueness is scoped to model, year, scenario and
        // period.
        QFBuilder qfBuilder = new QFBuilder("id", QCP.not_equals, adjustId);
        qfBuilder.and("model", QCP.equals, modelId);
        qfBuilder.and("year", QCP.equals, yearId);
        qfBuilder.and(" scenario", QCP.equals, scenarioId);
        qfBuilder.and("period", QCP.equals, periodId);
        qfBuilder.and("number", QCP.equals, number);
        return QueryServiceHelper.exists("bcm_rptadjust", qfBuilder.toArray());
    }

    /**
     * 新增调整单编码校验
     * @param modelId
     * @param yearId
     * @param scenarioId
     * @param periodId
     * @param number
     * @return
     */
    public static boolean newAdjustNumberIsExist(Object modelId, Object yearId, Object scenarioId, Object periodId, String number) {
        // Same check for an adjustment that has no id yet, so no row is excluded.
        QFBuilder qfBuilder = new QFBuilder("model", QCP.equals, modelId);
        qfBuilder.and("year", QCP.equals, yearId);
        qfBuilder.and(" scenario", QCP.equals, scenarioId);
        qfBuilder.and("period", QCP.equals, periodId);
        qfBuilder.and("number", QCP.equals, number);
        return QueryServiceHelper.exists("bcm_rptadjust", qfBuilder.toArray());
    }

    /**
     * A null model is rejected with a business exception instead of building a filter from null
     * values.
     */
    public static boolean adjustNumberIsExist(AdjustModel adjustModel, String number) {
        if (null == adjustModel) {
            throw new KDBizException(ResManager.loadKDString("adjustModel为空，不能进行编码效验。", "AdjustmentServiceHelper_21", "fi-bcm-business", new Object[0]));
        }
        return adjustNumberIsExist(adjustModel.getId(), adjustModel.getModelId(), adjustModel.getYearId(), adjustModel.getScenarioId(), adjustModel.getPeriodId(), number);
    }

    /**
     * 批量校验引用调整单的状态
     *
     * @param adjusts
     * @param status
     * @return
     */
    public static Map<Long, Boolean> batchCheckSourceAdjust(List<DynamicObject> adjusts, RptAdjustStatusEnum status, OperationResult operationResult) {
        // Returns a pass/fail flag per adjustment id and records an error on operationResult for
        // each failure. Source headers are loaded in one query. Sources that are themselves
        // linkage headers are left out of it, so they are never found and never fail the check.
        Map<Long, Boolean> resultMap = new HashMap<>(16);
        List<Long> sourceId = adjusts.stream().map(adjust -> adjust.getLong("linkagelinksource")).collect(Collectors.toList());
        QFilter sourceAdjustQF = new QFilter("id", "in", sourceId).and("entrysource", "not in", new String[]{ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue(), ElimHeaderSourceEnum.SHARE_LINKAGE.getValue()});
        Map<Object, DynamicObject> linkageAdjusts = BusinessDataServiceHelper.loadFromCache("bcm_rptadjust", "entrysource,status,number", sourceAdjustQF.toArray());
        for (DynamicObject adjust : adjusts) {
            boolean isLinkageHeader = adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue()) || adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue());
            // Adjustments that are not linkage headers are checked against themselves. They are
            // always put down as passing, because the status check below runs only for linkage
            // headers.
            DynamicObject sourceAdjust = isLinkageHeader ? linkageAdjusts.get(adjust.getLong("linkagelinksource")) : adjust;
            // checkAdjustStatus returns true for a null source, so a missing source lets the
            // linkage header pass. The message below is built only in the failing case, when the
            // source is non-null.
            if (isLinkageHeader && !checkAdjustStatus(sourceAdjust, status, true)) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setMessage(String.format(ResManager.loadKDString("联动分录%s: 对应的源分录不是审核状态，不能进行审核操作。", "AdjustmentServiceHelper_15", "fi-bcm-business", new Object[0]), sourceAdjust.getString("number")));
                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(operateErrorInfo);
                // The failed adjustment is also removed from the success ids, so later steps of
                // the operation skip it.
                operationResult.getSuccessPkIds().remove(adjust.getLong("id"));
                resultMap.put(adjust.getLong("id"), false);
            } else {
                resultMap.put(adjust.getLong("id"), true);
            }
        }
        return resultMap;
    }

    /**
     * 根据调整单的状态返回当前状态是否是需要的状态,
     * checkSource 是否查询 关联调整单
     *
     * @param dy
     * @param status
     * @param checkSource
     * @return
     */
    public static boolean checkAdjustStatus(DynamicObject dy, RptAdjustStatusEnum status, boolean checkSource) {
        // A null object counts as having the required status.
        if (dy == null) {
            return true;
        }
        DynamicObject adjust = dy;
        boolean isLinkageHeader = dy.getString("entrysource").equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue()) || dy.getString("entrysource").equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue());
        // The source lookup runs when checkSource and the linkage flag agree: both true, or both
        // false. When they differ, dy's own status is compared. For example,
        // batchCheckSourceAdjust passes a non-linkage source with checkSource true, so the
        // source's own status is used.
        if (!(checkSource ^ isLinkageHeader)) {
            long sourceAdjustId = dy.getLong("linkagelinksource");
            adjust = QueryServiceHelper.queryOne("bcm_rptadjust", "number,name,status", new QFBuilder("id", QCP.equals, sourceAdjustId).toArray());
        }
        // If the looked-up adjustment does not exist, the result is false.
        return adjust != null && adjust.getString("status").equals(status.status());
    }

    /**
     * 获取调整单数据范围过滤条件   支持有合并与无合并
     *
     * @param processList
     * @return QFilter
     */
    public static QFilter getAdjustDataQFByProcess(List<String> processList, Set<String> orgSet, Set<String> mergeSet) {
        // Processes are split by whether they are merge-relation processes. Merge-relation
        // processes are filtered through mergeSet, matching either the header entity or the merge
        // organisation. The others are filtered through orgSet on the entry entity. Each branch is
        // built only when both its process list and its set are non-empty, and the two branches
        // are combined with OR.
        if (processList != null && processList.size() > 0) {
            Map<Boolean, List<String>> processMap = processList.stream().collect(Collectors.groupingBy(p -> OrgRelaProcessMembPool.isRelaProcess(p)));
            QFilter hasMerge = null, noMerge = null;
            if (processMap.get(true) != null && processMap.get(true).size() > 0 && mergeSet != null && mergeSet.size() > 0) {
                hasMerge = new QFilter("process.number", QCP.in, processMap.get(true))
                        .and(new QFilter("adjust.entity.number", QCP.in, mergeSet).or("merge.number", QCP.in, mergeSet));
            }
            if (processMap.get(false) != null && processMap.get(false).size() > 0 && orgSet != null && orgSet.size() > 0) {
                noMerge = new QFilter("process.number", QCP.in, processMap.get(false)).and("entity.number", QCP.in, orgSet);
            }
            if (hasMerge != null && noMerge != null) {
                return hasMerge.or(noMerge);
            } else if (hasMerge != null) {
                return hasMerge;
            } else if (noMerge != null) {
                return noMerge;
            }
        }
        // When no branch applies, including a null or empty process list, a filter with a
        // condition that is never true is returned. The query then finds nothing instead of
        // everything.
        return new QFilter("1", "!=", 1);
    }

    /**
     * 收集调整单，按所属组织分组
     *
     * @param model      ：模型
     * @param scene      ：场景
     * @param year       ：年
     * @param period     ：期间
     * @param orgid      ：组织
     * @param otherQF    ：其他过滤条件
     * @return Map<Long, Set<Object>>
     */
    @Deprecated
    @SDKMark
    public static Map<Long, Set<Object>> collectAdjust(long model, long scene, long year, long period, Set<Long> orgid, QFilter otherQF) {
        // A null otherQF is passed on as null instead of a list holding null.
        return AdjustQueryServiceHelper.queryAdjustIdsGroupByBelongOrg(model, scene, year, period, orgid, otherQF == null ? null : Collections.singletonList(otherQF));
    }

    /**
     * Returns the numbers of the given organisations that have adjustments whose status is not
     * "3". Organisation ids come from the memberid field of dyc, and a null or empty dyc leaves
     * the set empty.
     */
    public static Set<String> collectUnAuditAdjust(long model, long scene, long year, long period, DynamicObjectCollection dyc) {
        QFBuilder statusQF = new QFBuilder("adjust.status", "!=", "3");
        Set<Long> orgIdSet = new HashSet<>(8);
        if (CollectionUtils.isNotEmpty(dyc)) {
            orgIdSet.addAll(dyc.stream().map(d -> d.getLong("memberid")).collect(Collectors.toSet()));
        }
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(model, scene);
        boolean isVersioned = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));
        Set<String> unAuditOrgNumber = new HashSet<>(orgIdSet.size());
        // On a versioned scene, versioned organisations are queried in this scene and unversioned
        // ones in the quoted scene. An organisation whose member cannot be found (id not above 0)
        // is dropped from both groups.
        if (isVersioned) {
            // The scene's scenequote.id property must be set; a null would fail the cast to long.
            long quoteSceneId = (long) sceneNode.getProperty("scenequote.id");
            Set<String> versionedOrgNums = MergeEntityService.getInstance().getVersionedOrgs(model, scene, year, period, orgIdSet);
            Set<Long> versionedOrgIds = new HashSet<>(versionedOrgNums.size());
            Set<Long> unVersionedOrgIds = new HashSet<>(16);
            for (Long orgId : orgIdSet) {
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(model, orgId);
                if (orgNode.getId() > 0) {
                    if (versionedOrgNums.contains(orgNode.getNumber())) {
                        versionedOrgIds.add(orgId);
                    } else {
                        unVersionedOrgIds.add(orgId);
                    }
                }
            }
            if (!versionedOrgIds.isEmpty()) {
                unAuditOrgNumber.addAll(AdjustQueryServiceHelper.queryAdjustExistOrgSet(model, scene, year, period, versionedOrgIds, statusQF.toList()));
            }
            if (!unVersionedOrgIds.isEmpty()) {
                unAuditOrgNumber.addAll(AdjustQueryServiceHelper.queryAdjustExistOrgSet(model, quoteSceneId, year, period, unVersionedOrgIds, statusQF.toList()));
            }
        } else {
            unAuditOrgNumber.addAll(AdjustQueryServiceHelper.queryAdjustExistOrgSet(model, scene, year, period, orgIdSet, statusQF.toList()));
        }
        return unAuditOrgNumber;
    }

    /**
     * 获取指定的key的ID
     *
     * @param dim
     * @param key
     * @return
     */
    public static Long transformDimid(DynamicObject dim, String key) {
        return DynUtils.getBaseId(dim, key);
    }

    /**
     * 申请互斥锁
     *
     * @param dataId
     * @return Pair<String,String>
     */
    public static Pair<String, String> requestMutex(long dataId) {
        // The lock key is the adjustment id as text. The first element of the result is always
        // that key, and a null second element means the current user now holds the lock or already
        // held it. A non-null second element is the message to show: the request failed, or
        // another user, named in the message, holds the lock.
        String mutexKey = dataId + "";
        Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "bcm_rptadjust", "adjustdata");
        if (lockInfo == null) {
            boolean success = MutexServiceHelper.request(mutexKey, "bcm_rptadjust", "adjustdata");
            if (success) {
                return Pair.onePair(mutexKey, null);
            } else {
                return Pair.onePair(mutexKey, ResManager.loadKDString("申请互斥锁失败", "AdjustmentServiceHelper_24", "fi-bcm-business", new Object[0]));
            }
        } else {
            // The holder's user id is compared as text with the current user's id, so a lock the
            // current user already holds is accepted without a new request.
            if (!RequestContext.getOrCreate().getUserId().equals(lockInfo.get("userid"))) {
                return Pair.onePair(mutexKey, String.format(ResManager.loadKDString("已被%s锁定，如需修改请到系统管理-网络互斥中解锁。", "AdjustmentServiceHelper_25", "fi-bcm-business", new Object[0]), UserServiceHelper.getUsernameByUserid(lockInfo.get("userid"))));
            }
        }
        return Pair.onePair(mutexKey, null);
    }

    /**
     * 批量释放互斥锁
     *
     * @param lockKeys
     */
    public static void batchRelease(List<String> lockKeys) {
        // A null or empty list returns without calling the mutex service.
        if (lockKeys == null || lockKeys.isEmpty()) {
            return;
        }
        MutexServiceHelper.batchRelease(lockKeys, "bcm_rptadjust", "adjustdata");
    }

    public static String toString_Adj(Throwable t) {
        // For a conversion exception, the exception's class-name prefix and the one character
        // after it are cut from toString(), leaving the text that follows. Business exceptions
        // return just their message, and anything else gets the full throwable text.
        if (t instanceof CvtExchangeException) {
            return t.toString().substring(CvtExchangeException.class.getName().length() + 1);
        } else if (t instanceof KDBizException) {
            return t.getMessage();
        }
        return ThrowableHelper.toString(t);
    }

    public static OperationResult checkAdjustByValidator(long modelId, List<Object> pkIds,
                                                         Consumer<AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>>> adjConsumer) {
        // The consumer registers validators on the executor; it has to run before excute,
        // otherwise no validators would be applied to pkIds.
        AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>>> validatorExecute = new AdjustValidatorExecute<>(modelId);
        adjConsumer.accept(validatorExecute);
        validatorExecute.excute(pkIds);
        return validatorExecute.getValidateResult();
    }

    /**
     * 判断是否需要做数据转换的字段
     *
     * @param colKey 列Key
     * @return 是否需要数据转换
     */
    public static boolean isBigicmalCol(String colKey) {
        // Exact names include the before-conversion columns, which the prefix rule below would not
        // catch. Any other key starting with debit, credit, summoney or rate also counts, for
        // example a numbered column such as debit2.
        switch (colKey) {
            case "debit":
            case "credit":
            case "summoney":
            case "rate":
            case "cvtbeforedebit":
            case "cvtbeforecredit":
            case "cvtbeforesummoney":
                return true;
            default:
                if (colKey.startsWith("debit") || colKey.startsWith("credit")
                        || colKey.startsWith("summoney") || colKey.startsWith("rate")) {
                    return true;
                }
                return false;
        }
    }

    /**
     * 判断是否有写入的权限项
     *
     * @param entityName
     * @param modelId
     * @param id         权限项id
     * @return
     */
    public static boolean hasPermClassWriteTCache(String entityName, String modelId, Long id) {
        String userId = String.valueOf(RequestContext.get().getUserId());
        // The cached set, per entity, model and user in this thread, holds the permission class
        // ids granted under any data type other than write-in. The result is true whenever the id
        // is not in that set, which includes ids granted only write-in and ids with no grant at
        // all.
        return !((Set<Long>) ThreadCache.get(entityName + "_" + modelId + "&" + userId, () -> {
            Set<Long> set = new HashSet<>(16);
            ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap(entityName, modelId, userId);
            Collection<Map.Entry<String, Long>> entries = map.entries();
            for (Map.Entry<String, Long> entrie : entries) {
                if (!DataTypeEnum.WRITEIN.getIndex().equals(entrie.getKey())) {
                    set.add(entrie.getValue());
                }
            }
            return set;
        })).contains(id);
    }

    /**
     * 保存继承记录信息
     *
     * @param adjustDyns 调整单
     */
    public static void saveContinueHistory(List<DynamicObject> adjustDyns) {
        // Only adjustments whose source type is CONTINUE are recorded. Each history row links an
        // adjustment, the adjustment it continues (extend) and the first source of that chain.
        List<DynamicObject> continueDyns = adjustDyns.stream().filter(e -> ElimRptAdjSourceTypeEnum.CONTINUE.getValue() == e.getInt("sourcetype")).collect(Collectors.toList());
        if (continueDyns.size() > 0) {
            // 根据adjust过滤已经存在的历史记录
            DynamicObjectCollection continueHis = QueryServiceHelper.query("bcm_adjustcontinuehis",
                    "id,adjust.id,lastadjust.id,sourceadjust.id,createtime",
                    new QFilter[]{new QFilter("adjust.id", QCP.in, continueDyns.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()))});
            // The key is the adjustment id concatenated with the continued id, matching the key
            // built from each adjustment below.
            Set<String> continueHisKeySet = continueHis.stream().map(e -> e.getString("adjust.id") + e.getString("lastadjust.id")).collect(Collectors.toSet());

            // 查询继承lastId上的sourceAdjust
            DynamicObjectCollection extendContinueHis = QueryServiceHelper.query("bcm_adjustcontinuehis",
                    "id,adjust.id,lastadjust.id,sourceadjust.id,createtime",
                    new QFilter[]{new QFilter("adjust.id", QCP.in, continueDyns.stream().map(e -> e.getLong("extend")).collect(Collectors.toSet()))});
            // History rows of the continued adjustments, keyed by their own adjustment id; the
            // first row per id wins.
            Map<Long, DynamicObject> extendHisMap = extendContinueHis.stream().collect(Collectors.toMap(k -> k.getLong("adjust.id"), v -> v, (v1, v2) -> v1));

            List<DynamicObject> needSaveDyns = new ArrayList<>(continueDyns.size());
            Long userId = LongUtil.toLong(RequestContext.get().getUserId());
            Date now = TimeServiceHelper.now();
            continueDyns.forEach(e -> {
                // 如果实体上已存在当前对的数据 不再add
                if (!continueHisKeySet.contains(e.getString("id") + e.getString("extend"))) {
                    // Example: A continues B, and B's history names C as its source, so A's row
                    // gets source C. If B has no history, A's row gets source B.
                    DynamicObject lastHis = extendHisMap.get(e.getLong("extend"));
                    Long sourceAdjustId = 0L;
                    if (lastHis != null) {
                        // 继承
                        sourceAdjustId = lastHis.getLong("sourceadjust.id");
                    } else {
                        // 新增
                        sourceAdjustId = e.getLong("extend");
                    }
                    // An adjustment with no continued id (0) and no inherited source produces no
                    // row.
                    if (sourceAdjustId != 0L) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_adjustcontinuehis");
                        dynamicObject.set("adjust", e.getLong("id"));
                        dynamicObject.set("lastadjust", e.getLong("extend"));
                        dynamicObject.set("sourceadjust", sourceAdjustId);
                        dynamicObject.set("creator", userId);
                        dynamicObject.set("createtime", now);
                        needSaveDyns.add(dynamicObject);
                    }
                }
            });
            if (needSaveDyns.size() > 0) {
                // All new rows are saved in one call, and only when there is at least one.
                SaveServiceHelper.save(needSaveDyns.toArray(new DynamicObject[needSaveDyns.size()]));
            }
        }
    }


    /**
     * No-permission is checked before read-only, so a member that matches both reports no
     * permission. Anything matching neither is read-write. The dimension id is looked up from its
     * number for each check.
     */
    public static int getDimensionNoPermAndRead(Long modelId, Long memberId, String dimNum) {
        if (PermissionServiceImpl.getInstance(modelId).hasNoPerm(MemberReader.getDimensionIdByNum(modelId, dimNum), memberId)) {
            return PermEnum.NOPERM.getValue();
        } else if (PermissionServiceImpl.getInstance(modelId).hasReadPerm(MemberReader.getDimensionIdByNum(modelId, dimNum), memberId)) {
            return PermEnum.READONLY.getValue();
        }
        return PermEnum.READWRITE.getValue();
    }

    public static void checkPermission(long modelId, String entityNum, String permItemId) {
        // A result of 0 from the permission service means the permission item is not granted. The
        // user can still proceed with root permission on the model; otherwise a business exception
        // stops the operation.
        int permission = PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "bcm_model", modelId, AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.getAppnum()).getId(), entityNum, permItemId);
        if (0 == permission) {
            if (!MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId))) {
                throw new KDBizException(ResManager.loadKDString("无执行操作权限。", "AbstractBcmBaseOpServicePlugin_1", "fi-bcm-business", new Object[0]));
            }
        }
    }
}
