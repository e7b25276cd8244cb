/*
 * Converts flexible-dimension (extended model) data from an organization's source currency into a
 * target currency, using the rates that the exchange-rate query helpers return for that
 * organization. The entry points build a list of ExtConvertBaseUnit objects, one per organization
 * and process, each carrying the extended models to convert. convertExtModel loads rates, then
 * runs one pool task per unit and model; each task calls executeConvertExtendModel, which reads
 * aggregated source rows and builds new IRpt rows whose sid starts with "TRA_". After all tasks
 * finish, one new transaction deletes the earlier "TRA_" rows of the organizations that produced
 * results and saves the new rows. Model metadata is cached in the common cache and model lists and
 * rate maps in the thread cache, and the clear methods invalidate them by the same key layout.
 */
package kd.fi.bcm.business.serviceHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.extend.ExtConvertBaseUnit;
import kd.fi.bcm.business.convert.extend.ExtConvertUnitsUtil;
import kd.fi.bcm.business.convert.extend.ExtendDataModelInfo;
import kd.fi.bcm.business.convert.query.BaseConvertFormula;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.query.ModelRate;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.convert.query.RateSchema;
import kd.fi.bcm.business.convert.util.ConvertSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.extdata.ExtDataLockServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.excelformula.ROUNDFormula;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.report.IntrReportHelper;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.formula.EncoderService;

import org.apache.commons.collections.CollectionUtils;

/***
 * 柔性维度基于CVT公式定义的汇率折算
 */
public class ExtConvertServiceHelper {

    /**
     * Prefix shared by the cache keys below; clearExtModelCache rebuilds the ExtendDataModelInfo
     * key with the same prefix, so both must stay in step.
     */
    private static final String PREFIX = "extConvert";
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ExtConvertServiceHelper.class);
    /**
     * One shared parser, used only by formatData to read ROUND formulas.
     */
    private static final ExpressParser parser = new ExpressParser();


    /**
     * 折算柔性模型数据
     */
    public static ResultBox convertExtModels(ExecuteContext ctx, boolean isExecChildNode) {
        // Returned unchanged, with no data and no error, when the node is the root.
        ResultBox result = ResultBox.of();

        Long modelId = ctx.getModel().getId();
        Long orgId = ctx.getOrg().getId();
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        // The root entity member is never converted; it is recognised by its number "Entity".
        if ("Entity".equals(orgNode.getNumber())) {
            // 无需折算root节点
            return result;
        }

        SimpleItem model = ctx.getModel();
        SimpleItem scenario = ctx.getScenario();
        SimpleItem year = ctx.getFy();
        SimpleItem period = ctx.getPeriod();
        SimpleItem org = ctx.getOrg();
        List<Pair<Long, String>> cvtPaths = ctx.getNowPaths();
        // The current conversion path must hold at least two entries: index 0 is the source
        // currency and index 1 the target.
        Pair<Long, String> sourceCurrencyPair = cvtPaths.get(0);
        String sourceCurrency = sourceCurrencyPair.p2;
        Pair<Long, String> targetCurrencyPair = cvtPaths.get(1);
        String targetCurrency = targetCurrencyPair.p2;

        List<ExtConvertBaseUnit> baseUnits = new ArrayList<>();
        BaseData baseData = new BaseData(model.getId(), scenario, year, period);

        // A leaf organization gets a single ERpt unit that covers every convertible extended
        // model, whether or not its group takes part in merging.
        if (orgNode.isLeaf()) {
            List<SimpleVo> extModels = getConvertExtModels(modelId);
            ExtConvertBaseUnit baseUnit = new ExtConvertBaseUnit(baseData, SimpleVo.newOne(orgNode), "ERpt", sourceCurrency, targetCurrency, extModels);
            baseUnits.add(baseUnit);
        } else {

            // When children are included, each effective child whose own currency differs from the
            // target is converted from that own currency, using only the models of
            // merge-participating groups.
            if (isExecChildNode) {
                Map<String, String> canCvtOrgAndECMap = getCanCvtOrgAndECMap(model, scenario, year, period, org, targetCurrency, true);
                List<SimpleVo> partMergeExtModels = getConvertExtModels(modelId, true);

                for (Map.Entry<String, String> entry : canCvtOrgAndECMap.entrySet()) {
                    String orgEc = entry.getValue();
                    IDNumberTreeNode orgTreeNode = MemberReader.findEntityMemberByNum(model.getNumber(), entry.getKey());
                    ExtConvertBaseUnit baseUnit = new ExtConvertBaseUnit(baseData, SimpleVo.newOne(orgTreeNode), "ERpt", orgEc, targetCurrency, partMergeExtModels);
                    baseUnits.add(baseUnit);
                }
            }

            //非合并扩展维非并表数据
            List<SimpleVo> notPartMergeExtModels = getConvertExtModels(modelId, false);
            // The node's own ERpt data is converted only for models whose groups do not take part
            // in merging.
            ExtConvertBaseUnit baseUnit = new ExtConvertBaseUnit(baseData, SimpleVo.newOne(orgNode), "ERpt", sourceCurrency, targetCurrency, notPartMergeExtModels);
            baseUnits.add(baseUnit);

            //合并扩展维模型并表数据
            List<SimpleVo> partMergeExtModels = getConvertExtModels(modelId, true);
            // The models that take part in merging are converted from the RAdj process instead.
            // Example: 2 non-participating and 3 participating models give 2 ERpt tasks and 3 RAdj
            // tasks for this node.
            ExtConvertBaseUnit onebaseUnit = new ExtConvertBaseUnit(baseData, SimpleVo.newOne(orgNode), "RAdj", sourceCurrency, targetCurrency, partMergeExtModels);
            baseUnits.add(onebaseUnit);
        }
        // Unlike the merge variant, an exception raised while saving or preparing rates reaches
        // the caller here.
        return convertExtModel(baseUnits);
    }

    /**
     * 合并计算 - 折算柔性模型数据
     */
    public static ResultBox convertExtModelsForMerge(ExecuteContext ctx) {
        ResultBox result = ResultBox.of();
        Long modelId = ctx.getModel().getId();
        Long orgId = ctx.getOrg().getId();
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        if ("Entity".equals(orgNode.getNumber())) {
            // 无需折算root节点
            return result;
        }

        SimpleItem model = ctx.getModel();
        SimpleItem scenario = ctx.getScenario();
        SimpleItem year = ctx.getFy();
        SimpleItem period = ctx.getPeriod();
        SimpleItem org = ctx.getOrg();

        List<ExtConvertBaseUnit> baseUnits = new ArrayList<>();
        BaseData baseData = new BaseData(model.getId(), scenario, year, period);

        // A leaf node adds no units; convertExtModel then receives an empty list and returns an
        // empty box.
        if (!orgNode.isLeaf()) {
            // The target is the merge node's own currency, not a currency from the context path.
            String targetCurrency = orgNode.getCurrency();
            // The two maps differ only in the isLeaf flag; each lists the child numbers that are
            // effective and whose currency differs from the target.
            Map<String, String> canCvtLeafOrgAndECMap = getCanCvtOrgAndECMap(model, scenario, year, period, org, targetCurrency, true);
            Map<String, String> canCvtMergeOrgAndECMap = getCanCvtOrgAndECMap(model, scenario, year, period, org, targetCurrency, false);

            List<SimpleVo> partMergeExtModels = getConvertExtModels(modelId, true);
            for (Map.Entry<String, String> entry : canCvtLeafOrgAndECMap.entrySet()) {
                String orgNumber = entry.getKey();
                String orgEc = entry.getValue();
                IDNumberTreeNode orgTreeNode = MemberReader.findEntityMemberByNum(model.getNumber(), entry.getKey());
                SimpleVo orgSimpleItem = SimpleVo.newOne(orgNumber, orgTreeNode.getId());
                //叶子节点的报表数据按参与合并的扩展模型折算
                ExtConvertBaseUnit baseUnit = new ExtConvertBaseUnit(baseData, orgSimpleItem, "ERpt", orgEc, targetCurrency, partMergeExtModels);
                baseUnits.add(baseUnit);
            }

            for (Map.Entry<String, String> entry : canCvtMergeOrgAndECMap.entrySet()) {
                String orgNumber = entry.getKey();
                String orgEc = entry.getValue();

                IDNumberTreeNode orgTreeNode = MemberReader.findEntityMemberByNum(model.getNumber(), entry.getKey());
                SimpleVo orgSimpleItem = SimpleVo.newOne(orgNumber, orgTreeNode.getId());

                //取并表数据，按参与合并的扩展模型折算
                ExtConvertBaseUnit baseUnit = new ExtConvertBaseUnit(baseData, orgSimpleItem, "RAdj", orgEc, targetCurrency, partMergeExtModels);
                baseUnits.add(baseUnit);
            }
        }

        // Failures are logged and turned into an error message in the result, so the caller
        // carries on instead of receiving the exception.
        try {
            convertExtModel(baseUnits);
        } catch (Exception e) {
            log.error(String.format("%s ExtCvtForMerge error:", org.getNumber()), e);
            result.addError(e.getMessage());
        }
        return result;
    }

    /**
     * 获取标准折算方案折算后的审计追踪维成员
     */
    private static String findStandardCvtPlanAuditTrail(long modelId) {
        // The value is cached per model under "CvtAfterAuditTrail" + modelId, and
        // clearStandardCvtPlanAuditTrail drops that key. A null audit trail is stored as "", which
        // later makes executeConvertExtendModel keep each row's own audit trail.
        return (String) GlobalCacheServiceHelper.getOrLoadFromCommonCache("CvtAfterAuditTrail" + modelId,
            () -> {
                // Scheme id 0L is the standard scheme whose converted audit-trail member is read.
                BaseConvertFormula baseConvertFormula = ConvertSchemeServiceHelper.getBaseConvertFormula(modelId, 0L);
                return baseConvertFormula.getConvertAudittrial() == null ? "" : baseConvertFormula.getConvertAudittrial();
            });
    }

    /**
     * 清理折算后审计追踪维成员的缓存
     */
    public static void clearStandardCvtPlanAuditTrail(long modelId) {
        // Must be called after the standard scheme's audit trail changes; otherwise conversions
        // keep writing the cached member.
        CacheGenFactory.getCommonCache().invalidateByKey("CvtAfterAuditTrail" + modelId);
    }

    /**
     * 获取可以参与折算的组织
     */
    public static Map<String, String> getCanCvtOrgAndECMap(SimpleItem model, SimpleItem scene, SimpleItem year,
                                                           SimpleItem period, SimpleItem org, String targetCurrency, boolean isLeaf) {
        Long modelId = model.getId();
        Long orgId = org.getId();
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        // 获取当前组织下所有的子组织(以及他们的集团币)
        Map<String, List<Long>> effectiveOrg = InvestServiceHelper.queryEffectiveOrgMapCache(modelId, scene.getId(), year.getId(), period.getId(), org.getId());
        // isLeaf picks argument 2 or 1 for getAllChildren; the set of child nodes each argument
        // returns is defined by IDNumberTreeNode.
        return getAllOrgNums(orgNode.getAllChildren(isLeaf ? 2 : 1), targetCurrency, effectiveOrg.keySet());
    }

    private static Map<String, String> getAllOrgNums(List<IDNumberTreeNode> allLeafChildren, String targetCurrency, Set<String> effectiveOrg) {
        Map<String, String> orgCurrencyMap = new HashMap<>(16);
        for (IDNumberTreeNode idNumberTreeNode : allLeafChildren) {
            String number = idNumberTreeNode.getNumber();
            // Example with target CNY: an effective child A in USD is kept as A→USD, an effective
            // child B in CNY is skipped, and a child C in USD that is not effective is skipped.
            if (!effectiveOrg.contains(number) || Objects.equals(targetCurrency, idNumberTreeNode.getCurrency())) {
                // 1.合并关系无效的组织跳过
                // 2.原币等于集团币 跳过
                continue;
            }
            // The map is keyed by organization number, so a repeated number keeps its last
            // currency.
            orgCurrencyMap.put(number, idNumberTreeNode.getCurrency());
        }
        return orgCurrencyMap;
    }


    /**
     * 查询当前模型下，需要进行折算的柔性模型的信息
     */
    public static List<SimpleVo> getConvertExtModels(Long modelId, boolean isPartMerge) {
        // Separate thread-cache keys for participating and non-participating models, so the two
        // lists never overwrite each other within a thread.
        String cacheKey = isPartMerge ? "partExtModels" : "notPartMergeExtModels";
        return (List) ThreadCache.get(PREFIX + modelId + cacheKey, () -> {
            // Selects enabled models flagged for conversion whose group's merge-participation flag
            // equals isPartMerge, excluding group type "3".
            QFilter qFilter = new QFilter("model", "=", modelId).and("enable", "=", '1').and("isconvert", "=", '1')
                .and("extendsgroup.isparticipmerge", "=", isPartMerge)
                .and("extendsgroup.grouptype", "!=", "3")
                ;
            DynamicObjectCollection collection = QueryServiceHelper.query("bcm_extendsmodel",
                "id,number,extendsgroup.number", qFilter.toArray());
            return (List) collection.stream().map(s -> SimpleVo.newOne(s.getString("number"), s.getLong("id")))
                .collect(Collectors.toList());
        });
    }

    /**
     * 查询当前模型下，所有需要进行折算的柔性模型的信息
     */
    public static List<SimpleVo> getConvertExtModels(Long modelId) {
        // Same filter as the overload above but without the participation condition, so it returns
        // the union of both lists; used for leaf organizations.
        return (List) ThreadCache.get(PREFIX + modelId + "allCvtExtModels", () -> {
            QFilter qFilter = new QFilter("model", "=", modelId).and("enable", "=", '1').and("isconvert", "=", '1')
                    .and("extendsgroup.grouptype", "!=", "3");
            DynamicObjectCollection collection = QueryServiceHelper.query("bcm_extendsmodel",
                    "id,number,extendsgroup.number", qFilter.toArray());
            return (List) collection.stream().map(s -> SimpleVo.newOne(s.getString("number"), s.getLong("id")))
                    .collect(Collectors.toList());
        });
    }

    /**
     * 查询对应扩展模型数据存储表，扩展维字段，扩展维字段对应维度
     */
    private static ExtendDataModelInfo findExtendDataModelInfo(long modelId, long extendModelId) {

        // Held in the common cache under PREFIX + modelId + extendModelId + "ExtendDataModelInfo";
        // clearExtModelCache invalidates that key.
        return (ExtendDataModelInfo)GlobalCacheServiceHelper.getOrLoadFromCommonCache(
            PREFIX + modelId + extendModelId + "ExtendDataModelInfo",
            () -> {
                ExtendDataModelInfo extendDataModelInfo = new ExtendDataModelInfo();
                ExtendsModel extModel = new ExtendsModel(extendModelId);
                String groupType = extModel.getExtendsGroupType();
                extendDataModelInfo.setGroupType(groupType);
                extendDataModelInfo.setGroupNumber(extModel.getExtendsGroupNumber());
                // COMMON groups store data in bcm_extenddata and every other group type in
                // bcm_extenddata_bus; clearTargetData picks the physical table from this entity
                // name.
                extendDataModelInfo.setDataTableEntity(ExtendDimGroupType.COMMON.getIndex().equals(groupType) ? "bcm_extenddata" : "bcm_extenddata_bus");
                Set<String> extFeilds = extModel.getExtFieldEntry().stream().map(s -> s.getExtField().getNumber()).collect(Collectors.toSet());
                Set<String> dimFeilds = extModel.getDimFieldEntry().stream().map(s -> s.getDimension().getNumber()).collect(Collectors.toSet());
                extendDataModelInfo.setExtendField(extFeilds);
                extendDataModelInfo.setOlapDimField(dimFeilds);
                ExtFieldMappedService mapService = new ExtFieldMappedService(modelId, extendDataModelInfo.getGroupNumber());
                // fieldMap maps each extension field number to its storage column, and fieldDimMap
                // does the same for the OLAP dimension fields.
                extendDataModelInfo.setFieldMap(mapService.getColsFieldMapped(extendDataModelInfo.getExtendField().toArray(new String[] {})));
                extendDataModelInfo.setFieldDimMap(mapService.getDimsFieldMapped(extendDataModelInfo.getOlapDimField().toArray(new String[] {})));
                // Only the fields in this map are scaled by a rate; each value is the field's rate
                // type, which getCvtExtFieldRateMapPair resolves to a rate.
                Map<String, String> cvtFieldToRateTypeMap = ExtDimensionHelper.getExtMemberForNumberType(modelId, extendDataModelInfo.getGroupNumber(), extendDataModelInfo.getExtendField());
                extendDataModelInfo.setCvtFieldToRateTypeMap(cvtFieldToRateTypeMap);
                return extendDataModelInfo;
            });
    }

    /**
     * 执行汇率折算
     */
    public static ResultBox convertExtModel(List<ExtConvertBaseUnit> extConvertBaseUnits) {
        List<Callable<ResultBox>> tasks = new ArrayList<>();
        ResultBox resultBox = ResultBox.of();
        // Rates are requested for every distinct organization in the batch before any task is
        // built; each task later reads its rate through ExchangeQueryHelper.getModeRate.
        prepareRateData(extConvertBaseUnits);
        // Concurrent map because tasks write to it from pool threads. It records, per extended
        // model, the organizations that produced a result, and only those are cleared before
        // saving.
        Map<SimpleVo, Collection<SimpleVo>> convertedMap = new ConcurrentHashMap<>();

        for (ExtConvertBaseUnit unit : extConvertBaseUnits) {
            for (SimpleVo extModel : unit.getExtModels()) {
                // One task per unit and model. Example: 3 units with 2 models each give 6 tasks.
                tasks.add(() -> {
                    ResultBox box = executeConvertExtendModel(unit.getBaseData(), unit.getOrg(), unit.getProcess(), unit.getOrginCurrency(), unit.getTargetCurrency(), extModel);
                    // A skipped task (period status, submitted flow, lock) returns a box with no
                    // data and is not recorded, so its old converted rows survive. A task that
                    // found no source rows returns an empty collection and is recorded, so its old
                    // rows are deleted and nothing replaces them.
                    if (!box.isError() && box.getData() != null) {
                        convertedMap.computeIfAbsent(extModel, k -> ConcurrentHashMap.newKeySet()).add(unit.getOrg());
                    }
                    return box;
                });
            }
        }
        if (tasks.size() > 0) {
            List<ResultBox> results = ThreadPoolService.runInWaiting4Thread(tasks.toArray(new Callable[]{}));
            DynamicObjectCollection convertedData = new DynamicObjectCollection();
            // Task errors are collected as messages, while rows from the successful tasks are
            // still saved below.
            results.stream().forEach(s -> {
                if (s.isError()) {
                    resultBox.addError(s.getMessageText());
                } else {
                    if (s.getData() != null) {
                        convertedData.addAll((Collection<? extends DynamicObject>) s.getData());
                    }
                }
            });
            ExtConvertUnitsUtil util = new ExtConvertUnitsUtil(extConvertBaseUnits);
            Map<SimpleVo, Collection<SimpleVo>> collectionMap = util.groupByExtModelOrgs();
            BaseData baseData = util.getBaseData();
            // Delete and save share one new transaction; a failure in either marks it for rollback
            // so old rows are not lost without replacements. try-with-resources closes the handle.
            try(TXHandle tx = TX.requiresNew("insertExtConvertDataBatch")){
                try {
                    // The whole batch is assumed to share one base data and one target currency,
                    // both taken from the utility.
                    clearTargetData(baseData, convertedMap, util.getTargetCurrency());
                    SaveServiceHelper.save(convertedData.toArray(new DynamicObject[]{}));
                } catch (Exception e) {
                    tx.markRollback();
                    log.error(String.format("%s ExtCvt error:", baseData), e);
                    resultBox.addError(e.getMessage());
                }
            }
        }
        return resultBox;
    }

    private static void prepareRateData(List<ExtConvertBaseUnit> extConvertBaseUnits) {
        if(CollectionUtils.isEmpty(extConvertBaseUnits)) {
            return;
        }
        // Rates are loaded with the first unit's base data, on the assumption that all units share
        // model, scenario, year and period.
        BaseData baseData = extConvertBaseUnits.get(0).getBaseData();
        // A set, so an organization that appears in several units is requested once.
        Set<SimpleVo> orgs = new HashSet<>(extConvertBaseUnits.size());
        extConvertBaseUnits.forEach(s -> {
            orgs.add(s.getOrg());
        });


        //优先准备汇率数据
        if(CollectionUtil.isEmpty(orgs)){
            return;
        }
        // Both list arguments are passed empty.
        ExchangeQueryHelper.getMultiRateDatas(baseData, orgs, new ArrayList<>(), new ArrayList<>());
    }

    /**
     * 要计算的数据的目标币数据先清空
     */
    public static void clearTargetData(BaseData baseData, Map<SimpleVo, Collection<SimpleVo>> collectionMap, String targetCurrency){
        // The delete keys on the model's display number, as the saved rows do in their modelnumber
        // column.
        Long modelId = baseData.getModel().id;
        String modelShowNumber = MemberReader.findModelSNumberById(modelId);
        // Placeholder order is model, group, data model, org, scenario, year, period, process,
        // currency, sid pattern, and each parameter array below is filled in that order.
        String baseSql = "delete from t_bcm_extenddata where fmodelnumber = ? and fextendsgroup = ?  and fdatamodel = ? and forg in  (?) and fscene = ? and fyear = ? and fperiod = ? and fprocess = ? and fcurrency = ?  and fsid  like ?";
        String baseBusSql = "delete from t_bcm_extenddata_bus where fmodelnumber = ? and fextendsgroup = ?  and fdatamodel = ? and forg in  (?) and fscene = ? and fyear = ? and fperiod = ? and fprocess = ? and fcurrency = ?  and fsid  like ?";
        int size = collectionMap.size();
        List<Object[]> param = new ArrayList<>(size);
        List<Object[]> paramBus = new ArrayList<>(size);

        collectionMap.forEach((k, v) -> {
            // Each key is an extended model; its metadata decides which of the two tables receives
            // the delete.
            ExtendDataModelInfo extendDataModelInfo = findExtendDataModelInfo(modelId, k.id);
            Set<String> orgNums = v.stream().map(s -> s.number).collect(Collectors.toSet());
            if(CollectionUtils.isEmpty(orgNums))
            {
                return;
            }
            // One parameter row per organization, binding a single number to the in-clause.
            // Example: model M1 in a COMMON group with orgs A and B adds two rows for
            // t_bcm_extenddata.
            for (String orgNum : orgNums) {
                List<Object> ob = new ArrayList<>(10);
                ob.add(modelShowNumber);
                ob.add(extendDataModelInfo.getGroupNumber());
                ob.add(k.number);
                ob.add(orgNum);
                ob.add(baseData.getScene().number);
                ob.add(baseData.getYear().number);
                ob.add(baseData.getPeriod().number);
                // Converted rows are always written with process IRpt, so only IRpt rows are
                // deleted.
                ob.add("IRpt");
                ob.add(targetCurrency);
                // Matches the "TRA_" + id sid given to converted rows, so rows entered by hand or
                // imported with other sids are left alone.
                ob.add("TRA_%");
                if("bcm_extenddata".equals(extendDataModelInfo.getDataTableEntity()))
                {
                    param.add(ob.toArray());
                }
                else
                {
                    paramBus.add(ob.toArray());
                }
            }
        });
        // Each batch runs only when it has rows, so a group type absent from the batch touches
        // neither table.
        if(!param.isEmpty())
        {
            DB.executeBatch(DBRoute.of("bcm"), baseSql, param);
        }
        if(!paramBus.isEmpty())
        {
            DB.executeBatch(DBRoute.of("bcm"), baseBusSql, paramBus);
        }
    }

    /**
     * 执行单个扩展模型的汇率折算
     */
    public static ResultBox executeConvertExtendModel(BaseData baseData, SimpleVo org, String process, String orginCurrency, String targetCurrency, SimpleVo extModel) {
        Long modelId = baseData.getModel().id;
        Long sceneId = baseData.getScene().id;
        Long fyId = baseData.getYear().id;
        Long periodId = baseData.getPeriod().id;
        ResultBox resultBox = ResultBox.of();
        // 校验数据状态
        if (!PeriodSettingHelper.checkPeriodStatus(modelId, org.number, sceneId, fyId, periodId, "datastatus")) {
            return resultBox;
        }
        // 校验公司状态
        McStatus mcStatus = MergeStatusHelper.getMcStatusByCurrencyNumber(modelId, sceneId, fyId, periodId, org.id, targetCurrency);
        // A submitted flow for the target currency blocks conversion, leaving the existing target
        // data in place.
        if (mcStatus.getPcFlow().isSubmit()) {
            return resultBox;
        }
        IDNumberTreeNode targetCurrencyNode = MemberReader.findCurrencyMemberByNum(baseData.getModel().number, targetCurrency);

        // A lock on this model, org, period and target-currency combination also skips the
        // conversion.
        boolean locked = ExtDataLockServiceHelper.isLocked(modelId,
                extModel.id,
                org.id,
                sceneId,
                fyId,
                periodId,
                targetCurrencyNode.getId());
        if (locked) {
            return resultBox;
        }

        ModelRate modelRate = ExchangeQueryHelper.getModeRate(baseData);
        RateSchema rateSchema = modelRate.getRateSchema(org.id);
        RateModel rateModel = rateSchema.getRateModelBySrcTgt(orginCurrency, targetCurrency);
        // A missing source-to-target rate stops this model's conversion with a business exception
        // naming the organization and both currencies.
        if (rateModel == RateModel.EMPTY_RATE_MODEL){
            throw new KDBizException(
                String.format(
                    ResManager.loadKDString("组织 %1$s 在原币 %2$s -> 目标币 %3$s的汇率不存在，不执行折算，请查询“汇率管理”配置。",
                        "ExtConvertServiceHelper_3", "fi-bcm-business", new Object[0]), org.number, orginCurrency, targetCurrency));
        }
        ExtendDataModelInfo extendDataModelInfo = findExtendDataModelInfo(modelId, extModel.id);
        String modelShowNumber = MemberReader.findModelSNumberById(modelId);
        String extendGroupNumber = extendDataModelInfo.getGroupNumber();
        String extendModelNumber = extModel.number;

        String targetAuditTrail = findStandardCvtPlanAuditTrail(modelId);
        // 合并数据(空数据审计追踪维保持不变且来源于合并节点的数据需要平转)
        boolean isFlatTurn = StringUtil.isEmptyString(targetAuditTrail) || !"ERpt".equals(process);
        EdQueryComInfo edQueryComInfo = new EdQueryComInfo(modelShowNumber, extendGroupNumber, extendModelNumber);

        edQueryComInfo.addDimFilter("Entity", org.number);
        edQueryComInfo.addDimFilter("Scenario", baseData.getScene().number);
        edQueryComInfo.addDimFilter("Year", baseData.getYear().number);
        edQueryComInfo.addDimFilter("Period", baseData.getPeriod().number);
        if ("ERpt".equals(process) && isFlatTurn) {
            // In flat ERpt mode both IRpt and RAdj source data are read, because the output is a
            // single IRpt row set.
            edQueryComInfo.addDimFilter("Process", "IRpt", "RAdj");
        } else {
            edQueryComInfo.addDimFilter("Process", process);
        }
        if (!isFlatTurn) {
            // In non-flat mode only the ATTotal total is read, and every output row is tagged with
            // the scheme's audit-trail member.
            edQueryComInfo.addDimFilter("AuditTrail", "ATTotal");
        }
        edQueryComInfo.addDimFilter("Currency", orginCurrency);
        Set<String> olapDimField = new HashSet<>(extendDataModelInfo.getOlapDimField());
        // 添加审计追踪维
        if(isFlatTurn) {
            // The audit-trail dimension is added to the selected dimensions when missing, so
            // row.getString("AuditTrail") below has a value in flat mode.
            if(!extendDataModelInfo.getOlapDimField().contains(DimTypesEnum.AUDITTRIAL.getNumber())) {
                olapDimField.add(DimTypesEnum.AUDITTRIAL.getNumber());
            }
            edQueryComInfo.setQueryOriData(true);
        }
        edQueryComInfo.setDimselects(olapDimField.toArray(new String[]{}));
        edQueryComInfo.setExtselects(extendDataModelInfo.getExtendField().toArray(new String[]{}));
        // 聚合后的数据
        edQueryComInfo.setNeedSum(true);
        EDRow[] rows;
        // The result set is closed as soon as the rows are read.
        try(EDResultSet sourceEDSet = ExtDataServiceHelper.queryData(edQueryComInfo))
        {
            rows = sourceEDSet.getRows();
        }
        DynamicObjectCollection cvtDataResult = new DynamicObjectCollection();

        if (rows.length > 0) {
            Map<String, String> cvtFieldToRateTypeMap = extendDataModelInfo.getCvtFieldToRateTypeMap();
            // Resolved once per extended model and rate model on this thread rather than once per
            // row.
            Map<String, Pair<Boolean, BigDecimal>> cvtExtFieldRateMap = getCvtExtFieldRateMapPair(extModel.id, cvtFieldToRateTypeMap, rateModel);
            Set<String> cvtFieldSet = cvtFieldToRateTypeMap.keySet();
            // Ids are generated in one batch, one per row; the sid reuses the id after the "TRA_"
            // prefix that clearTargetData matches.
            long[] idArray = GlobalIdUtil.genGlobalLongIds(rows.length);
            for (int i = 0; i < rows.length; i++) {
                DynamicObject cvtData = BusinessDataServiceHelper.newDynamicObject(extendDataModelInfo.getDataTableEntity());
                EDRow row = rows[i];
                cvtData.set("modelnumber", modelShowNumber);
                cvtData.set("datamodel", extendModelNumber);
                cvtData.set("extendsgroup", extendGroupNumber);
                cvtData.set("id", idArray[i]);
                cvtData.set("sid", "TRA_" + idArray[i]);
                cvtData.set("org", org.number);
                cvtData.set("entity", org.number);
                cvtData.set("scenario", baseData.getScene().number);
                cvtData.set("year", baseData.getYear().number);
                cvtData.set("period", baseData.getPeriod().number);
                // Written as IRpt whatever process was read, matching the process that
                // clearTargetData deletes.
                cvtData.set("process", "IRpt");
                cvtData.set("auditTrail", isFlatTurn ? row.getString("AuditTrail") : targetAuditTrail);
                cvtData.set("currency", targetCurrency);
                Map<String, String> fieldMappedForCols = extendDataModelInfo.getFieldMap();
                fieldMappedForCols.forEach((key, value) -> {
                    // 折算字段
                    if (cvtFieldSet.contains(key)) {
                        cvtExtFieldRateMap.get(key);
                        Pair<Boolean, BigDecimal> ratePair = cvtExtFieldRateMap.get(key);
                        BigDecimal data = row.getBigDecimal(key);
                        // Null or zero amounts, or a zero rate, leave the column unset. Example:
                        // 100 at rate 7 becomes 700 when multiplying, and 14.285714285714286 when
                        // dividing (15 decimals, HALF_UP).
                        if(Objects.nonNull(data) && BigDecimal.ZERO.compareTo(data) != 0 && BigDecimal.ZERO.compareTo(ratePair.p2)!= 0)
                        {
                            cvtData.set(value, ratePair.p1 ? data.multiply(ratePair.p2) : data.divide(ratePair.p2, 15, RoundingMode.HALF_UP));
                        }
                    } else {
                        // Columns that are not converted, such as text fields, are copied as
                        // stored.
                        cvtData.set(value, row.getOriginalValue(key));
                    }
                });
                // 剩余维度字段
                Map<String, String> fieldMapForDims = extendDataModelInfo.getFieldDimMap();
                // Dimension columns are copied from the aggregated row without change.
                fieldMapForDims.forEach((key, value) -> {
                    cvtData.set(value, row.getOriginalValue(key));
                });
                cvtDataResult.add(cvtData);
            }
        }
        // Data is set even when empty, which makes convertExtModel record the organization for
        // clearing.
        resultBox.setData(cvtDataResult);
        return resultBox;
    }

    private static Map<String, Pair<Boolean, BigDecimal>> getCvtExtFieldRateMapPair(long extModelId, Map<String, String> cvtFieldToRateTypeMap, RateModel rateModel) {
        // Keyed by extended model id plus the rate model's tag on the current thread; the field
        // map is derived from the extended model, so it is not part of the key.
        return (Map)ThreadCache.get("ExtFieldToRateMapPair" + extModelId + rateModel.getTag(), () -> {
            Map<String, Pair<Boolean, BigDecimal>> fieldToRateMap = new HashMap<>(cvtFieldToRateTypeMap.size());
            for (Map.Entry<String, String> entry : cvtFieldToRateTypeMap.entrySet()) {
                String field = entry.getKey();
                String rateType = entry.getValue();
                BigDecimal rate = BigDecimal.ZERO;
                // Terminal takes the period-end rate, average takes the average rate and ONE takes
                // 1; any other type keeps zero, and a zero rate leaves that field unset during
                // conversion.
                if(ExchangeEnum.TERMINAL.getOIndex().equals(rateType)) {
                    rate = rateModel.getPeriodendRate();
                } else if (ExchangeEnum.AVERAGE.getOIndex().equals(rateType)) {
                    rate = rateModel.getAverageRate();
                } else if (ExchangeEnum.ONE.getOIndex().equals(rateType)) {
                    rate = BigDecimal.ONE;
                }
                // Whether to multiply or divide comes from the rate model, so it is the same for
                // every field.
                fieldToRateMap.put(field, Pair.onePair(rateModel.isMultiply(), rate));
            }
            return fieldToRateMap;
        });
    }


    /**
     * 基于内部交易报表模板定义的合并节点，对合并结果进行汇率折算
     */
    public static void convertIntrMergeData(Pair<Long, String> srcCurrency, Pair<Long, String> targetCurrency, IntrMergeParam param) {

        DynamicObject templateInfo = IntrTemplateHelper.getTemplateInfo(param.getModel().p1, param.getTemplateId());
        // The template's merge node names the extended model whose merged data is converted.
        String mergeExtNum = templateInfo.getString("mergenode.number");
        long mergeExtModelId = templateInfo.getLong("mergenode.id");


        DynamicObjectCollection srcDyns = QueryIntrDataHelper.queryMergeData(param.getModel().p2, mergeExtNum, param.getEntity().p2, param.getScenario().p2, param.getYear().p2, param.getPeriod().p2, srcCurrency.p2);
        // With no source rows the method returns before deleting, so existing target-currency rows
        // stay.
        if (srcDyns == null || srcDyns.size() == 0) {
            return;
        }

        BaseData baseData = new BaseData(param.getModel().p1, param.getScenario(), param.getYear(), param.getPeriod());
        RateModel rateModel = ExchangeQueryHelper.getRateData(baseData, SimpleVo.newOne(param.getEntity().p2, param.getEntity().p1), srcCurrency.p2, targetCurrency.p2);
        // Both null and the empty rate model are treated as missing: the full context is logged,
        // then a business exception is thrown.
        if(rateModel ==  null || RateModel.EMPTY_RATE_MODEL == rateModel){
            log.error(String.format(
                    "找不到对应的汇率，请查询“汇率管理”配置，体系：%s，情景：%s，组织编码：%s，财年：%s，期间：%s，原币：%s，目标币：%s",
                    param.getModel().p2, param.getScenario().p2, param.getEntity().p2, param.getYear().p2, param.getPeriod().p2, srcCurrency.p2, targetCurrency.p2));
            throw new KDBizException(String.format(
                    ResManager.loadKDString("找不到对应的汇率，请查询“汇率管理”配置，组织编码：%1$s，财年：%2$s，期间：%3$s，原币：%4$s，目标币：%5$s",
                        "ExtConvertServiceHelper_1", "fi-bcm-business", new Object[0]), param.getEntity().p2, param.getYear().p2, param.getPeriod().p2, srcCurrency.p2, targetCurrency.p2));
        }

        // Every field of the bcm_extenddata_bus entity is carried over, not just the mapped ones.
        Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_extenddata_bus").getAllFields().keySet();
        ExtendDataModelInfo extendDataModelInfo = findExtendDataModelInfo(param.getModel().p1, mergeExtModelId);
        Map<String, String> cvtFieldToRateTypeMap = extendDataModelInfo.getCvtFieldToRateTypeMap();
        Map<String, Pair<Boolean, BigDecimal>> cvtExtFieldRateMap = getCvtExtFieldRateMapPair(mergeExtModelId, cvtFieldToRateTypeMap, rateModel);

        // Inverts the field map to storage column → extension field number for the convertible
        // fields; when two fields share a column, the first is kept.
        Map<String, String> mappedNumMap = cvtFieldToRateTypeMap.keySet().stream().collect(Collectors.toMap(k -> extendDataModelInfo.getFieldMap().get(k), v -> v, (e1,e2) -> e1));

        List<DynamicObject> targetDyns = new ArrayList<>(srcDyns.size());
        for (DynamicObject srcDyn : srcDyns) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_extenddata_bus");
            for (String field : fields) {
                // Converted only when the column maps to a convertible field whose rate type is
                // not NONE; a NONE field falls through and is copied unchanged.
                if (mappedNumMap.containsKey(field) && mappedNumMap.get(field) != null && !ExchangeEnum.NONE.getOIndex().equals(cvtFieldToRateTypeMap.get(mappedNumMap.get(field)))) {
                    String fieldNum = mappedNumMap.get(field);
                    Pair<Boolean, BigDecimal> rate = cvtExtFieldRateMap.get(fieldNum);
                    BigDecimal data = srcDyn.getBigDecimal(field);
                    // As in executeConvertExtendModel, null or zero amounts and a zero rate leave
                    // the field unset rather than copying the source value.
                    if(Objects.nonNull(data) && BigDecimal.ZERO.compareTo(data) != 0 && BigDecimal.ZERO.compareTo(rate.p2) != 0)
                    {
                        obj.set(field, rate.p1 ? srcDyn.getBigDecimal(field).multiply(rate.p2)
                                : srcDyn.getBigDecimal(field).divide(rate.p2, 15, RoundingMode.HALF_UP));
                    }
                } else if ("Currency".equalsIgnoreCase(field)) {
                    // The currency field is replaced with the target currency; every other field
                    // is copied as is, including the source id.
                    obj.set(field, targetCurrency.p2);
                } else {
                    obj.set(field, srcDyn.get(field));
                }
            }
            targetDyns.add(obj);
        }
        // Joins an existing transaction if there is one. The old target data of the merge node is
        // deleted before saving, and any failure rolls back and is rethrown as a business
        // exception.
        TXHandle tx = TX.required();
        try {
            IntrReportHelper.deleteExtData(param.getModel().p2, param.getEntity().p2, param.getScenario().p2, param.getYear().p2, param.getPeriod().p2, targetCurrency.p2, mergeExtNum);
            SaveServiceHelper.save(targetDyns.toArray(new DynamicObject[]{}));
        } catch (Throwable t ) {
            tx.markRollback();
            log.error("--内部交易合并节点折算出现问题--:\n" + ThrowableHelper.toString(t));
            throw new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)));
        }finally {
            tx.close();
        }


    }

    private static BigDecimal formatData(IntrField intrField, BigDecimal result) {
        // A blank formula leaves the value as given.
        if (StringUtils.isBlank(intrField.getFormula())) {
            return result;
        }
        EncoderService coder = new EncoderService();
        try {
            Pair<String, List<IFormula>> pair = parser.parse(intrField.getFormula(), coder);
            // Only the last formula parsed is checked. If it is ROUND, its second parameter is the
            // scale; for example ROUND(x,2) turns 3.14159 into 3.14 with HALF_UP.
            IFormula formula = pair.p2.get(pair.p2.size() - 1);
            if (!(formula instanceof ROUNDFormula)) {
                return result;
            }
            ROUNDFormula roundFormula = (ROUNDFormula) formula;
            int round = Integer.parseInt(roundFormula.getParamList().get(1).getParam().toString());
            return result.setScale(round, RoundingMode.HALF_UP);
        } catch (Exception e) {
            // Parse or number-format errors are logged, and the unrounded value is returned.
            log.error("内部交易底稿折算，解释公式保留小数位数发生异常。intrField：" + intrField + " 计算数值：" + result, e);
            return result;
        }
    }

    public static void clearExtGroupCache(Long modelId, Long groupId) {
        // Finds the enabled convertible models of the group (group type "3" excluded) and drops
        // each model's cached metadata; models that do not match this filter keep their cache
        // entries.
        QFBuilder qfBuilder = new QFBuilder("extendsgroup.id", "=", groupId);
        qfBuilder.add(new QFilter("isconvert", "=", '1'));
        qfBuilder.add(new QFilter("enable", "=", '1'));
        qfBuilder.add(new QFilter("extendsgroup.grouptype", "!=", "3"));
        DynamicObjectCollection extmodels = QueryServiceHelper.query("bcm_extendsmodel", "id", qfBuilder.toArray());
        extmodels.forEach(s -> {
            Long extModelId = s.getLong("id");
            clearExtModelCache(modelId, extModelId);
        });

    }

    public static void clearExtModelCache(Long modelId, Long extModelId) {
        // Drops cache entries whose key begins with the same composed key that
        // findExtendDataModelInfo uses.
        CacheGenFactory.getCommonCache().invalidateStartsWithKey(PREFIX + modelId + extModelId + "ExtendDataModelInfo");
    }
}
