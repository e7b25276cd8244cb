/*
 * Supports investment work in a consolidation model. It resolves relative year and period tokens
 * and the entity level that investment formulas use, reads investment change, shareholding and
 * dynamic shareholding records, and copies merge-node, merge-structure, investment-reference and
 * dynamic-type settings from a source period to a target period. Several reads go through `get`,
 * which keeps a value in the thread cache and a Base64-serialized copy in the application cache
 * under a key from `packMergeCacheKey`; code that writes merge structure must clear those keys so
 * later reads reload. `periodCopy` drives the copy: it loops over `copyModuleName`, calls
 * `copyMergeStruct` or `copyMergerModule` (both start from `collectMergeNode`), and gathers
 * failure messages per organization into a table that `buildResult` turns into a summary.
 */
package kd.fi.bcm.business.invest;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheLoader;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.convert.convertor.CheckingDataHandler;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.invest.shareholder.InvShareRelaService;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.enums.BizRuleDebugLogInfoEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.ReportTypeEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.invest.InvCopyModuleEnum;
import kd.fi.bcm.common.enums.invest.InvCopyWayEnum;
import kd.fi.bcm.common.enums.invest.InvFsfetchType;
import kd.fi.bcm.common.log.BizRuleDebugLogInfo;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DateUtils;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.spread.formula.EncoderService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Description:投资方服务类
 */
public class InvestServiceHelper {
    /**
     * Columns read from bcm_invchangeentry by both `queryInvChangeEntry` overloads; the five
     * conversion groups come back as flat columns cvtNcurrenyid, rateNid and changeNamount.
     */
    public static final String INVCHANGEENTRY = "shareholder,holderec,changedate,changetype,changeamount,account,remark,cvt1currenyid,rate1id,change1amount," +
            "cvt2currenyid,rate2id,change2amount,cvt3currenyid,rate3id,change3amount,cvt4currenyid,rate4id,change4amount," +
            "cvt5currenyid,rate5id,change5amount";

    /**
     * Columns read from bcm_invsharerela by the two `queryInvShareRela` overloads; it has no id,
     * model or share-case column.
     */
    public static final String INVSHARERELA = "shareholder,changetype,invchangetype,sharescale,investdate,isout,investamount,holderec,remark,changescale,iscontrol";

    /**
     * Wider column list used by `queryInvShareRelaByModelID`, adding id, investee, currency, audit
     * fields, model and share case.
     */
    public static final String INVSHARERELAFIELD = "id,shareholder,investeecompany,changescale,sharescale,investdate,isout," +
            "investamount,holderec,invcompanycurrency,remark,creatorid,createtime,modifierid,modifytime,model,sharecase,changetype,iscontrol,invchangetype";

    /**
     * Order in which `periodCopy` processes modules. COPY_ALL_STRUCT is not in this array; it is
     * read as an extra flag inside the MERGE_STRUCT branch.
     */
    private static final String[] copyModuleName = {InvCopyModuleEnum.MERGE_NODE.type(), InvCopyModuleEnum.MERGE_STRUCT.type()
            , InvCopyModuleEnum.INVEST_REF.type(), InvCopyModuleEnum.DYNAMICTYPE_REF.type()};


    /**
     * 处理期间年
     *
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param yearNum
     * @param periodNum
     * @return
     */
    public static Pair<String, String> cvtPeriodAndYear(long modelId, long scenarioId, long yearId, long periodId, String yearNum, String periodNum) {
        // Offsets stay 0 unless a token is "LastYear" or "LastPeriod", which sets that offset to
        // -1. An empty or "Current…" token takes its number from the given id, and any other token
        // is treated as a member number whose id replaces the argument, so an offset on the other
        // dimension starts from that member.
        int periodOffset = 0;
        int yearOffset = 0;
        String modelNum = MemberReader.findModelNumberById(modelId);
        if (StringUtils.isEmpty(yearNum) || "CurrentYear".equals(yearNum)) {
            yearNum = MemberReader.findFyMemberById(modelNum, yearId).getNumber();
        } else if ("LastYear".equals(yearNum)) {
            yearOffset = -1;
        } else {
            yearId = MemberReader.findFyMemberByNum(modelNum, yearNum).getId();
        }
        if (StringUtils.isEmpty(periodNum) || "CurrentPeriod".equals(periodNum)) {
            periodNum = MemberReader.findPeriodMemberById(modelNum, periodId).getNumber();
        } else if ("LastPeriod".equals(periodNum)) {
            periodOffset = -1;
        } else {
            periodId = MemberReader.findPeriodMemberByNum(modelNum, periodNum).getId();
        }
        // With no offset the two numbers are already final. Example: ("CurrentYear", "LastPeriod")
        // fills yearNum from yearId but sets periodOffset to -1, so the code goes on to the offset
        // lookup with offsets (0, -1).
        if (periodOffset == 0 && yearOffset == 0) {
            return Pair.onePair(yearNum, periodNum);
        }
        // 按偏移量取上一年或上一期间
        Tuple<Long, Long> yearAndPeriod = PeriodUtils.getPeriodByOffset(modelId,
                ScenarioMemberEnum.getMemberByNumber(MemberReader.findScenaMemberById(modelNum, scenarioId).getNumber()),
                yearId, periodId, yearOffset, periodOffset);
        // Both numbers come from the offset tuple, so the year in the result is taken from item1
        // rather than from yearNum; the scenario enum passed above is chosen from the scenario
        // member's number.
        return Pair.onePair(MemberReader.findFyMemberById(modelNum, yearAndPeriod.item1).getNumber(),
                MemberReader.findPeriodMemberById(modelNum, yearAndPeriod.item2).getNumber());
    }

    /**
     * 根据规则查找层次
     *
     * @param ctx       公式上下文
     * @param entityNum 当前节点
     * @param holder    投资方
     * @param invest    被投资方
     * @param processNum 关联关系处理方式
     * @return
     */
    public static Pair<Boolean, String> handleEntityByProcess(InvestFormulaContext ctx, String entityNum, String holder, String invest, String processNum, String fsConfig) {
        // When processNum is not a relation-process code the current entity is returned unchanged
        // as a success, so no tree lookups happen.
        if (!OrgRelaProcessMembPool.isRelaProcess(processNum)) {
            return Pair.onePair(true, entityNum);
        }
        try {
            // An entity number that already contains an underscore is returned as it is, before
            // any fetch-type default or node lookup.
            if (entityNum.contains("_")) {
                return Pair.onePair(true, entityNum);
            }
            // Default fetch type when none is configured: COMMON_PARENT if the current entity is
            // the holder or the investee, otherwise DIRECT_SUPER. Example: holder "A", investee
            // "B", entity "A" picks COMMON_PARENT; entity "C" picks DIRECT_SUPER.
            if (StringUtils.isBlank(fsConfig)) {
                fsConfig = (holder.equals(entityNum) || invest.equals(entityNum)) ? InvFsfetchType.COMMON_PARENT.getCode() : InvFsfetchType.DIRECT_SUPER.getCode();
            }
            // Nodes are memoized in ThreadCache under the bare entity number, so later calls on
            // the same thread reuse the node resolved under the merge org of the first call.
            IDNumberTreeNode entityNode = ThreadCache.get(entityNum
                    , () -> queryEffectiveOrgNode(ctx, ctx.getMergeOrgId(), entityNum));
            // `queryEffectiveOrgNode` resolves a number with no effective id as id 0; the node
            // found for it is compared by identity with the NotFoundTreeNode sentinel.
            if (entityNode == IDNumberTreeNode.NotFoundTreeNode) {
                return Pair.onePair(false,
                        String.format(ResManager.loadKDString("当前期间组织%1$s不可用。", "InvestServiceHelper_11", "fi-bcm-business", new Object[0]), entityNum));
            }
            // COMMON_PARENT needs the holder and investee nodes as well; if either is missing the
            // result is a failure with a localized message.
            if (InvFsfetchType.COMMON_PARENT.getCode().equals(fsConfig)) {
                IDNumberTreeNode holdCompanyNode = ThreadCache.get(holder
                        , () -> queryEffectiveOrgNode(ctx, ctx.getMergeOrgId(), holder));
                IDNumberTreeNode invCompanyNode = ThreadCache.get(invest
                        , () -> queryEffectiveOrgNode(ctx, ctx.getMergeOrgId(), invest));
                if (holdCompanyNode == IDNumberTreeNode.NotFoundTreeNode || invCompanyNode == IDNumberTreeNode.NotFoundTreeNode) {
                    return Pair.onePair(false, ResManager.loadKDString("投资或者被投资单位不存在。", "InvestServiceHelper_12", "fi-bcm-business", new Object[0]));
                }
                // 找到共同父级
                String theSameParentLongNum = CheckingDataHandler.getTheSameParentLongNum(holdCompanyNode.getLongNumber()
                        , entityNode == holdCompanyNode ? invCompanyNode.getLongNumber() : entityNode.getLongNumber());
                // The common parent's long number is computed from the holder path and the entity
                // path, except that when the entity is the holder the investee path is used, so
                // the two paths differ. An empty result or the bare root "Entity" counts as no
                // common parent.
                if (StringUtils.isEmpty(theSameParentLongNum) || "Entity".equals(theSameParentLongNum)) {
                    return Pair.onePair(false, ResManager.loadKDString("无法找到共同父级。", "InvestServiceHelper_13", "fi-bcm-business", new Object[0]));
                }
                // 获取共同父级的直属下级成员
                String childNumber = theSameParentLongNum.substring(theSameParentLongNum.lastIndexOf("!") + 1);
                // The text after the last "!" of the common parent's long number is that node's
                // own number (for "Entity!G!H" it is "H"); it is passed with the entity's long
                // number to getParentDirectChild, and an empty or "Entity" answer is a failure.
                childNumber = AdjustCheckServiceHelper.getParentDirectChild(childNumber, entityNode.getLongNumber());
                if (StringUtils.isEmpty(childNumber) || "Entity".equals(childNumber)) {
                    return Pair.onePair(false, ResManager.loadKDString("无法找到合适的父_子编码。", "InvestServiceHelper_14", "fi-bcm-business", new Object[0]));
                }
                return Pair.onePair(true, childNumber);
            } else {
                // DIRECT_SUPER returns the parent-son number that the entity node itself provides.
                return Pair.onePair(true, entityNode.getParent_SonNumber());
            }
        } catch (Throwable e) {
            // Any Throwable, including a missing holder or invest argument, becomes a failure pair
            // carrying the formatted error text instead of propagating.
            return Pair.onePair(false, AdjustmentServiceHelper.toString_Adj(e));
        }
    }

    /**
     * Looks up the effective id of number under pId for the context's model, scenario, year and
     * period, then reads its entity node; when the number has no effective id, id 0 is looked up.
     */
    public static IDNumberTreeNode queryEffectiveOrgNode(InvestFormulaContext ctx, Long pId, String number) {
        return MemberReader.findEntityMemberById(ctx.getModelId(), queryEffectiveOrg(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), pId, number));
    }

    /**
     * Returns the first id of the list, whose order comes from sortOrgByChangeType, or 0 when the
     * list is empty.
     */
    public static Long queryEffectiveOrg(Long modelId, Long scene, Long fyId, Long period, Long pId, String number) {
        List<Long> effOrgList = queryEffectiveOrgList(modelId, scene, fyId, period, pId, number);
        return CollectionUtil.isEmpty(effOrgList) ? Long.valueOf(0L) : effOrgList.get(0);
    }

    /**
     * The result is whatever the cached map holds for number, so it can be null when the number is
     * not a key.
     */
    public static List<Long> queryEffectiveOrgList(Long modelId, Long scene, Long fyId, Long period, Long pId, String number) {
        List<Long> effOrgList = queryEffectiveOrgMapCache(modelId, scene, fyId, period, pId).get(number);
        return effOrgList;
    }

    /**
     * The BcmThreadCache key is scene, year, period and pId; modelId is not part of it. The value
     * maps each entity number under pId to its effective ids grouped by change type, plus pId
     * under the parent's own number.
     */
    public static Map<String, List<Long>> queryEffectiveOrgMapCache(Long modelId, Long scene, Long fyId, Long period, Long pId) {
        return BcmThreadCache.get("queryEffectiveOrg", scene, fyId, period, pId, () -> {
            String modelNum = MemberReader.findModelNumberById(modelId);
            IDNumberTreeNode parentNode = MemberReader.findEntityMemberById(modelId, pId);
            FilterOrgStructParam orgParam = new FilterOrgStructParam(modelId, scene, fyId, period).setAutoDelChild(false).setOpenSortedDictionary(true);
            Table<String, String, Boolean> mergeStructTable = getMergeStructInfoSetting(modelId, scene, fyId, period); // 获取合并结构表
            // Every descendant of pId is a candidate, not just direct children.
            Set<Long> children = parentNode.getAllChildrenIds();
            Set<Long> effectiveOrgIds = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(orgParam, children).keySet();  // 查询合并关系中生效的组织列表
            // Only an explicit false for the (parent number, child number) pair drops an org; a
            // missing entry keeps it. Example: if the table holds (P, C) = false, C is removed; if
            // it holds no row for (P, C), C stays.
            effectiveOrgIds.removeIf(orgId -> {   // 删除合并结构中设为不合并的组织
                IDNumberTreeNode child = BcmThreadCache.findNodeById(modelNum, "Entity", orgId);
                Boolean isMergeStruct = mergeStructTable.get(child.getParent().getNumber(), child.getNumber());
                return isMergeStruct != null && !isMergeStruct;
            });
            // Called with a fresh empty table and true; the effective id set is passed in and may
            // be changed by the call.
            EntityVersioningUtil.dealNonEffectiveChildren(modelId, children, effectiveOrgIds, HashBasedTable.create(), true);
            Map<String, List<Long>> resultMap = EntityVersioningUtil.sortOrgByChangeType(modelNum, parentNode.getNumber(), effectiveOrgIds, orgParam.getSortedDictionary());
            // Adds pId under the parent's own number, so a lookup of the merge node itself
            // resolves to pId; if sorting already produced that key, pId is appended to its list.
            resultMap.computeIfAbsent(parentNode.getNumber(), k -> new ArrayList<Long>(1)).add(pId);
            return resultMap;
        });
    }

    /**
     * 获取指定被投资方的投资信息表中的所有信息
     *
     * @param invOrgId 被投资方
     * @return
     */
    public static DynamicObjectCollection queryInvChangeEntry(long invOrgId) {
        // Reads every change entry of the investee across all accounts, with no ordering.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("investeecompany", "=", invOrgId));
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_invchangeentry", INVCHANGEENTRY, qfBuilder.toArray());
        return dynamicObjectCollection;
    }


    /**
     * 获取指定被投资方指定科目的投资信息表中的所有信息
     *
     * @param invOrgId 被投资方
     * @return
     */
    public static DynamicObjectCollection queryInvChangeEntry(long invOrgId, long accountId) {
        // Same columns as the single-argument overload, narrowed to one account and ordered by
        // changedate so callers can walk the changes in time order.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("investeecompany", "=", invOrgId));
        qfBuilder.add(new QFilter("account", "=", accountId));
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_invchangeentry", INVCHANGEENTRY, qfBuilder.toArray(), "changedate");
        return dynamicObjectCollection;
    }


    /**
     * 从投资持股实体查询关系
     *
     * @return
     */
    public static DynamicObjectCollection queryInvShareRela(long invOrgId, long shareCaseId) {
        // Shareholding relations of one investee within a single share case.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("investeecompany", "=", invOrgId));
        qfBuilder.add("sharecase", "=", shareCaseId);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_invsharerela", INVSHARERELA, qfBuilder.toArray());
        return dynamicObjectCollection;
    }

    /**
     * 从投资持股实体查询关系
     *
     * @return
     */
    public static DynamicObjectCollection queryInvShareRela(long invOrgId) {
        // Shareholding relations of one investee across every share case.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("investeecompany", "=", invOrgId));
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_invsharerela", INVSHARERELA, qfBuilder.toArray());
        return dynamicObjectCollection;
    }


    /**
     * 获取体系和个案的投资持股关系
     *
     * @param modelId
     * @param shareCaseId
     * @return
     */
    public static DynamicObjectCollection queryInvShareRelaByModelID(long modelId, long shareCaseId) {
        // The model and share-case filter comes from InvShareRelaService; rows are ordered by
        // investdate.
        QFBuilder qfBuilder = InvShareRelaService.getIsolationQFilter(modelId, shareCaseId);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_invsharerela", INVSHARERELAFIELD, qfBuilder.toArray(), "investdate");
        return dynamicObjectCollection;
    }

    /**
     * 根据体系获取投资方在该体系下的权益比
     * @param modelId 体系
     * @return 投资方、权益比
     */
    public static DynamicObjectCollection queryInvShareRelaECByModel(long modelId) {
        // Reads only holder equity ratio and currency across the whole model, without investee or
        // share-case limits.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", modelId));
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_invsharerela"
                , "holderec,invcompanycurrency", qfBuilder.toArray());
        return dynamicObjectCollection;
    }

    /**
     * 获取投资变动科目设置中的所有科目
     *
     * @param modelId
     * @return
     */
    public static DynamicObjectCollection getInvChangeAccountSetting(long modelId) {
        // Returns account id, number and name for every account registered in the model's
        // investment change account setting.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_invchangeacct", "account.id,account.number,account.name",
                new QFilter[]{new QFilter("model", "=", modelId)});
        return doc;
    }

    /**
     * 转换投资公式
     *
     * @param formula
     * @return
     * @throws Exception
     */
    public static String translateInvformla(String formula, long modelid) throws Exception {
        // Parses the formula and inspects only the parameters of the first parsed function: "A.x"
        // gives the account number and "CT.x" the change-type number, a later match overwriting an
        // earlier one. Parameters whose '.' is missing or at position 0 are skipped. Example:
        // "A.1001" yields aNumber "1001".
        ExpressParser parser = new ExpressParser();
        EncoderService encoder = new EncoderService();
        Pair<String, List<IFormula>> pair = parser.parse(formula, encoder);
        String aNumber = "", atNumber = "";
        for (ParamItem paramItem : pair.p2.get(0).getParamList()) {
            int index = paramItem.toString().indexOf('.');
            if (index > 0) {
                String dimNumber = paramItem.toString().substring(0, index);
                if (dimNumber.equals("A")) {
                    aNumber = paramItem.toString().substring(index + 1);
                } else if (dimNumber.equals("CT")) {
                    atNumber = paramItem.toString().substring(index + 1);
                }
            }
        }
        // The result starts as the account member's name; when the model has a change-type
        // dimension it becomes "accountName|changeTypeName".
        DynamicObject accountDy = DimensionServiceHelper.queryMemberNameByNumber("bcm_accountmembertree", modelid, aNumber);
        String result = accountDy.getString("name");

        if (MemberReader.isExistChangeTypeDimension(modelid)) {
            DynamicObject at = DimensionServiceHelper.queryMemberNameByNumber("bcm_changetypemembertree", modelid, atNumber);
            result = result + "|" + at.getString("name");
        }
        return result;

    }


    /**
     * 增加维度到公式上
     *
     * @param formula
     * @param shortnumber
     * @param dimmem
     * @return
     */
    public static String addDimToFormula(String formula, String shortnumber, String dimmem) {
        // Null or empty formulas come back unchanged without parsing.
        if (StringUtils.isEmpty(formula)) {
            return formula;
        }
        ExpressParser parser = new ExpressParser();
        EncoderService coder = new EncoderService();
        // Starts as a pair of nulls; the parsed pair replaces it when parse returns normally.
        Pair<String, List<IFormula>> pair = Pair.onePair(null, null);
        try {
            pair = parser.parse(formula, coder);
        } catch (Exception e) {
        }

        List<String> formulas = new ArrayList<String>(pair.p2.size());
        for (IFormula f : pair.p2) {
            // Appends the parameter "shortnumber.dimmem" to every function except Inv, Esp and Bn,
            // then rebuilds the text from the encoded template in p1. Example: shortnumber "C" and
            // dimmem "CNY" add "C.CNY" to each such function.
            ParamItem pi = new ParamItem(shortnumber + "." + dimmem);
            if (!f.getName().equals(FormulaEnum.Inv.name()) && !f.getName().equals(FormulaEnum.Esp.name()) && !f.getName().equals(FormulaEnum.Bn.name())) {
                f.getParamList().add(pi);
            }
            formulas.add(f.toString());
        }
        formula = ChkCheckServiceHelper.fixFormulaIntoLetter(formulas, pair.p1);
        return formula;
    }

    /**
     * Collects each org's mergedatasource for orgs in numbers that are neither submitted nor
     * archived in the target period, and saves that map; rows for other orgs in moduleList are
     * ignored.
     */
    private static Object[] mergeNodeUpdate(List<DynamicObject> moduleList, Map<Long, String> numbers, Long mode, Long scenario, Long year, Long period) {
        Map<Long, String> data = new HashMap<>(16);
        Map<Long, McStatus> submitNode = filterSubmitNode(mode, scenario, year, period, new HashSet<>(numbers.keySet()));
        moduleList.forEach(e -> {
            Long orgId = e.getLong("org.id");
            if (numbers.containsKey(orgId) && !submitNode.containsKey(orgId)) {
                data.put(orgId, e.getString("mergedatasource"));
            }
        });
        return MergeControlHelper.saveMergeDataSet(mode, scenario, year, period, data);
    }

    /**
     * Keeps the orgs whose status is archived or whose flow is submitted; callers use it to skip
     * writing to, and to report, locked merge nodes.
     */
    public static Map<Long, McStatus> filterSubmitNode(Long model, Long scenario, Long year, Long period, Set<Long> orgIds) {
        Map<Long, McStatus> batchMcStatus = McStatus.batchGetMcStatus(model, orgIds, scenario, year, period);
        Map<Long, McStatus> collect = batchMcStatus.entrySet().stream().filter(status -> status.getValue().getArchive().isArchive()
                || status.getValue().getFlow().isSubmit()).collect(Collectors.toMap(k -> k.getKey(), v -> v.getValue()));
        return collect;
    }

    /**
     * 期间复制
     *
     * @param returnData
     * @param selectedNode
     * @param mode
     * @param scenario
     * @param year
     * @param period
     * @return
     */
    public static kd.fi.bcm.common.Tuple<Boolean, String, String> periodCopy(Map returnData, DynamicObject selectedNode, Long mode, Long scenario, Long year, Long period) {
        // Rows are org numbers, columns are copy modules and values are the failure messages for
        // that pair, which `buildResult` turns into the final message.
        Table<String, InvCopyModuleEnum, Collection<String>> messageColl = HashBasedTable.create();
        Arrays.stream(copyModuleName).forEach(module -> {
            Boolean moduleFlag = (Boolean) returnData.get(module);
            InvCopyModuleEnum moduleEnum = InvCopyModuleEnum.getModuleEnumBy(module);
            Map<String, Set<String>> result = new HashMap<>(16);
            // Merge structure is copied when either its own flag or the copy-all-structure flag is
            // set; the other modules need their flag to be TRUE, so a null flag counts as off.
            if (InvCopyModuleEnum.MERGE_STRUCT == moduleEnum) { //合并节点或合并结构均可复制合并结构
                Boolean copyAllStructflag = (Boolean) returnData.get(InvCopyModuleEnum.COPY_ALL_STRUCT.type());
                if (moduleFlag || copyAllStructflag) {
                    result = copyMergeStruct(returnData, selectedNode, mode, scenario, year, period);
                    //清理
                    String packKey = packMergeCacheKey("MergeStructInfoSetting", mode, scenario, year, period);
                    // After the copy, both the thread-cache entry and the application-cache entry
                    // of the target period's merge-structure setting are removed, because
                    // `clearMergeStructInfoSettingCache` clears only the application cache.
                    ThreadCache.remove(packKey);
                    clearMergeStructInfoSettingCache(mode, scenario, year, period);
                }
            } else if (Boolean.TRUE.equals(moduleFlag)) {
                result = copyMergerModule(returnData, selectedNode, module, mode, scenario, year, period);
            }
            // Each org's message set is stored in its cell for this module; `put` replaces any
            // earlier value in that cell.
            result.forEach((k, v) -> {
                Collection collection = messageColl.put(k, moduleEnum, v);
            });
        });

        return buildResult(messageColl);
    }

    /**
     * Adds the localized "period not open" message to each listed org; the per-org HashSet
     * collapses duplicate messages.
     */
    private static void periodNotOpenTip(List<String> periodNotOpen, Map<String, Set<String>> resultMap) {
        for (String orgNumber : periodNotOpen) {
            resultMap.computeIfAbsent(orgNumber, k -> new HashSet<>(16)).add(ResManager.loadKDString("期间未开启", "InvestServiceHelper_16", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * Adds the localized "no write permission" message to each listed org.
     */
    private static void noPermTip(List<String> noPermMergeList, Map<String, Set<String>> resultMap) {
        for (String orgNumber : noPermMergeList) {
            resultMap.computeIfAbsent(orgNumber, k -> new HashSet<>(16)).add(ResManager.loadKDString("无写入权限", "InvestServiceHelper_19", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * Adds the localized "merge node submitted or archived" message to each listed org.
     */
    private static void submitTip(List<String> submitStatusList, Map<String, Set<String>> resultMap) {
        for (String orgNumber : submitStatusList) {
            resultMap.computeIfAbsent(orgNumber, k -> new HashSet<>(16)).add(ResManager.loadKDString("合并节点已提交或已归档", "InvestServiceHelper_20", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * With no failures the result is (false, "", ""). Otherwise the header counts distinct failing
     * orgs and the detail lists each org as "org:" plus its module messages in enum declaration
     * order, joined by ";", with a blank line between orgs. Example: org "A" with one
     * merge-structure message "x" yields "A:" followed by the module text and "x" in the localized
     * pattern.
     */
    private static kd.fi.bcm.common.Tuple<Boolean, String, String> buildResult(Table<String, InvCopyModuleEnum, Collection<String>> messageColl) {
        if (messageColl.isEmpty() || CollectionUtil.isEmpty(messageColl.rowKeySet()))
            return new kd.fi.bcm.common.Tuple<>(false, "", "");
        Set<String> failOrg = messageColl.rowKeySet();
        String header = String.format(ResManager.loadKDString("%1$s 个组织复制存在失败！", "InvestServiceHelper_17"
                , "fi-bcm-business", new Object[0]), failOrg.size());
        InvCopyModuleEnum[] copyModuleEnums = InvCopyModuleEnum.values();
        StringJoiner detailMsg = new StringJoiner("\n\n");
        for (String org : failOrg) {
            StringJoiner moduleMsg = new StringJoiner(";");
            for (InvCopyModuleEnum copyModuleEnum : copyModuleEnums) {
                Collection<String> failDetails = messageColl.get(org, copyModuleEnum);
                if (!CollectionUtil.isEmpty(failDetails)) {
                    String text = copyModuleEnum.text();
                    String details = ResManager.loadKDString("%1$s复制失败（%2$s）", "InvestServiceHelper_18", "fi-bcm-business", new Object[0]);
                    String format = String.format(details, text, String.join(",", failDetails));
                    moduleMsg.add(format);

                }
            }
            detailMsg.add(org + ":" + moduleMsg);
        }
        return new kd.fi.bcm.common.Tuple<>(true, header, detailMsg.toString());
    }

    /**
     * Source scenario, year and period come from returnData under sceneId, yearId and periodId;
     * the target is given by the arguments. A missing copy-all-structure flag counts as false.
     */
    private static Map<String, Set<String>> copyMergeStruct(Map<?, ?> returnData, DynamicObject selectedNode, Long modelId, Long tarScenario, Long tarYear, Long tarPeriod) {
        Long fromSceneId = (Long) returnData.get("sceneId");
        Long fromYearId = (Long) returnData.get("yearId");
        Long fromPeriodId = (Long) returnData.get("periodId");
        String copyWay = (String) returnData.get("copyway");
        Boolean copyAllStruct = (Boolean) returnData.get(InvCopyModuleEnum.COPY_ALL_STRUCT.type());
        copyAllStruct = Objects.isNull(copyAllStruct) ? Boolean.FALSE : copyAllStruct;
        Set<Long> allChildren = new HashSet<>(16);

        // 获取合并节点编码和顺序，同时处理子合并节点
        Map<Long, String> mergeNodeId2Number = collectMergeNode(selectedNode, modelId, copyWay, root -> {
            // Collects the structure rows to rebuild: NODE_ONLY takes the root's direct children,
            // any other copy way takes every descendant of the root (the root is "Entity" for
            // ENTITY_AND_SUB).
            if (InvCopyWayEnum.NODE_ONLY.type().equals(copyWay)) {
                allChildren.addAll(root.getChildrenIds());
            } else {
                allChildren.addAll(root.getAllChildren().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
            }

        });
        // 合并单位必须是生效的，看合并结构表一下
        Set<Long> tarEffectiveMerge = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(new FilterOrgStructParam(modelId, tarScenario, tarYear, tarPeriod, false, false), new ArrayList<>(mergeNodeId2Number.keySet())).keySet();

        // Open periods are looked up by merge-node number, so the filter below compares numbers,
        // not ids.
        Set<String> periodOpenNumber = InvRelationSearchService.batchSelectPeriodStatusOpen(modelId, Sets.newHashSet(mergeNodeId2Number.values()), tarScenario, tarYear, tarPeriod, "datastatus");

        // A merge node that is not effective in the target is left out of every tip list and out
        // of copyMerge, so it is skipped without a message.
        Set<Long> periodNotOpenMerge = mergeNodeId2Number.entrySet().stream().filter(entry -> tarEffectiveMerge.contains(entry.getKey()))
                .filter(entry -> !periodOpenNumber.contains(entry.getValue())).map(Map.Entry::getKey).collect(Collectors.toSet());
        List<String> periodNotOpen = mergeNodeId2Number.entrySet().stream().filter(entry -> periodNotOpenMerge.contains(entry.getKey())).map(Map.Entry::getValue).collect(Collectors.toList());
        // Returns the merge nodes the user may write; effective nodes missing from it are reported
        // as having no permission.
        Set<Long> havePermMerge = InvRelationSearchService.dealNoPermOrg(Sets.newHashSet(mergeNodeId2Number.keySet()), modelId);
        List<Long> noPermMerge = mergeNodeId2Number.keySet().stream().filter(tarEffectiveMerge::contains)
                .filter(id -> !havePermMerge.contains(id)).collect(Collectors.toList());
        List<String> noPermMergeList = mergeNodeId2Number.entrySet().stream().filter(entry -> noPermMerge.contains(entry.getKey()))
                .map(Map.Entry::getValue).collect(Collectors.toList());

        // Only the submit flag is checked here; unlike `filterSubmitNode`, an archived but
        // unsubmitted node is not reported.
        Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelId, Sets.newHashSet(mergeNodeId2Number.keySet()), tarScenario, tarYear, tarPeriod);
        // 提交数据过滤
        List<Long> submitStatus = mergeNodeId2Number.keySet().stream().filter(tarEffectiveMerge::contains)
                .filter(id -> mcStatusMap.get(id).getFlow().isSubmit()).collect(Collectors.toList());
        List<String> submitStatusList = mergeNodeId2Number.entrySet().stream().filter(entry -> submitStatus.contains(entry.getKey()))
                .map(Map.Entry::getValue).collect(Collectors.toList());
        // 可复制的合并节点
        Set<String> copyMerge = mergeNodeId2Number.entrySet().stream().filter(entry -> tarEffectiveMerge.contains(entry.getKey()))
                .filter(entry -> !periodNotOpenMerge.contains(entry.getKey())) // 期间过滤
                .filter(entry -> !noPermMerge.contains(entry.getKey())) // 权限过滤
                .filter(entry -> !submitStatus.contains(entry.getKey())) // 提交状态过滤
                .map(Map.Entry::getValue)
                .collect(Collectors.toSet());
        // orgpnumber - orgnumber - bcm_mergestructinfo
        Table<String, String, DynamicObject> srcMergeStrSetting = queryMergeStructInfoSetting(modelId, fromSceneId, fromYearId, fromPeriodId, copyMerge);

        // 源
        Set<Long> srcEffectiveOrg = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(new FilterOrgStructParam(modelId, fromSceneId, fromYearId, fromPeriodId, false, false), new ArrayList<>(allChildren)).keySet();
        // 目标
        Set<Long> tarEffectiveOrg = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(new FilterOrgStructParam(modelId, tarScenario, tarYear, tarPeriod, false, false), new ArrayList<>(allChildren)).keySet();

        // For each child, its parent must pass the same four checks as copyMerge (target
        // effective, period open, permission, not submitted); otherwise no row is built under it.
        List<DynamicObject> resultDyList = new ArrayList<>(allChildren.size());
        // 父级id - mergeStructDy
        Map<Long, List<DynamicObject>> orgpnumberMap = new HashMap<>(16);
        // The children's direct parents are used, so a child whose parent is not among the
        // selected merge nodes fails the target-effective check and is skipped.
        for (Long child : allChildren) {
            IDNumberTreeNode childNode = MemberReader.findEntityMemberById(modelId, child);
            IDNumberTreeNode parent = childNode.getParent();
            Long parentId = parent.getId();
            if (!tarEffectiveMerge.contains(parentId)) {
                continue;
            }
            // 期间过滤
            if (periodNotOpenMerge.contains(parentId)) {
                continue;
            }
            //权限过滤
            if (noPermMerge.contains(parentId)) {
                continue;
            }
            if (submitStatus.contains(parentId)) {
                continue;
            }
            DynamicObject newMergeStructDy = BusinessDataServiceHelper.newDynamicObject("bcm_mergestructinfo");
            newMergeStructDy.set("model", modelId);
            newMergeStructDy.set("scenario", tarScenario);
            newMergeStructDy.set("year", tarYear);
            newMergeStructDy.set("period", tarPeriod);
            newMergeStructDy.set("orgpnumber", parent.getNumber());
            newMergeStructDy.set("orgnumber", childNode.getNumber());
            DynamicObject oldMergeStructDy = srcMergeStrSetting.get(parent.getNumber(), childNode.getNumber());

            // Building rows without a source row is allowed only when the model parameter
            // isMergeInfoStruct is on and copy-all-structure was requested.
            boolean isMergeInfoStruct = ConfigServiceHelper.getBoolParam(modelId, "isMergeInfoStruct") ? copyAllStruct : false;
            // With no source row the new row gets ismerge true if the child is effective in the
            // source, false if it is effective only in the target, and is skipped if effective in
            // neither. Example: a child effective only in the target, with the parameter on and
            // copy-all set, gets a row with ismerge false.
            if (Objects.isNull(oldMergeStructDy)) {
                if (!isMergeInfoStruct) {
                    continue;
                }
                if (srcEffectiveOrg.contains(child)) {
                    newMergeStructDy.set("ismerge", true);
                } else if (tarEffectiveOrg.contains(child)) {
                    newMergeStructDy.set("ismerge", false);
                } else {
                    continue;
                }
            } else {
                // With a source row, the row is copied when building is allowed or the child is
                // effective in the target; merge flag, method and the three user-defined fields
                // are carried over.
                if (!isMergeInfoStruct && !tarEffectiveOrg.contains(child)) {
                    continue;
                }
                newMergeStructDy.set("ismerge", oldMergeStructDy.get("ismerge"));
                newMergeStructDy.set("mergemethod", oldMergeStructDy.get("mergemethod"));
                newMergeStructDy.set("userdefined1", oldMergeStructDy.get("userdefined1"));
                newMergeStructDy.set("userdefined2", oldMergeStructDy.get("userdefined2"));
                newMergeStructDy.set("userdefined3", oldMergeStructDy.get("userdefined3"));
            }
            resultDyList.add(newMergeStructDy);
            // Rows are grouped by parent id so `checkMergeStructChanged` can compare one merge
            // node's new children at a time.
            orgpnumberMap.computeIfAbsent(parentId, e -> new ArrayList<>(16)).add(newMergeStructDy);
        }

        Set<Long> parentIdsTotal = new HashSet<>(16);
        // Runs before the delete and save below, so each parent's new rows are compared with the
        // structure as it stood. A changed parent adds itself and its ancestors to the set whose
        // calculation status is updated; parents that received no new rows are not checked.
        orgpnumberMap.entrySet().stream().forEach(entry -> {
            boolean changed = checkMergeStructChanged(modelId, tarScenario, tarYear, tarPeriod, entry.getKey(), entry.getValue());
            if (changed) {
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, entry.getKey());
                DynamicObjectCollection orgParents = MergeControlHelper.getOrgParents(modelId, orgNode.getLongNumber(), false);
                Set<Long> parentIds = orgParents.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
                parentIds.add(entry.getKey());
                parentIdsTotal.addAll(parentIds);
            }
        });

        // Delete, save, cache clear and status update run together in a new transaction. Target
        // rows of every copyable parent are deleted even when no new rows were built, so such
        // parents end with no structure rows.
        PlatUtil.executeWithTXNew(tx -> {
            QFBuilder baseQf = new QFBuilder("model", "=", modelId);
            baseQf.add("scenario", "=", tarScenario);
            baseQf.add("year", "=", tarYear);
            baseQf.add("period", "=", tarPeriod);
            baseQf.add("orgpnumber", "in", copyMerge);
            DeleteServiceHelper.delete("bcm_mergestructinfo", baseQf.toArray());
            if (!resultDyList.isEmpty()) {
                SaveServiceHelper.save(resultDyList.toArray(new DynamicObject[0]));
                clearMergeStructInfoSettingCache(modelId, tarScenario, tarYear, tarPeriod);
            }
            if (CollectionUtils.isNotEmpty(parentIdsTotal)) {
                MergeStatusHelper.batchUpdateCalcStatus(modelId, tarScenario, tarYear, tarPeriod, parentIdsTotal);
            }
        });
        // Only period-open, permission and submit problems are reported for merge structure.
        Map<String, Set<String>> multimap = new HashMap<>(16);
        periodNotOpenTip(periodNotOpen, multimap);
        noPermTip(noPermMergeList, multimap);
        submitTip(submitStatusList, multimap);
        return multimap;
    }

    /**
     * 获取根合并节点下的子合并节点
     *
     * @param selectedNode     根合并节点
     * @param modelId          模型ID
     * @param copyWay          复制方式
     * @param rootNodeConsumer 根节点处理
     * @return 合并节点ID和编码
     */
    private static Map<Long, String> collectMergeNode(DynamicObject selectedNode, Long modelId, String copyWay, Consumer<IDNumberTreeNode> rootNodeConsumer) {
        // Maps merge-node id to number for the copy way and hands the chosen root to the consumer.
        // ENTITY_AND_SUB ignores the selected node and uses the "Entity" member; NODE_AND_SUB uses
        // the selected node; any other way yields just the selected node. Collectors.toMap throws
        // on a repeated id.
        Map<Long, String> mergeNodeId2Number;
        IDNumberTreeNode mergeNode = MemberReader.findEntityMemberById(modelId, selectedNode.getLong("id"));
        // 实体及其下级实体，选择为Entity
        if (InvCopyWayEnum.ENTITY_AND_SUB.type().equals(copyWay)) {
            mergeNode = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), "Entity");
            mergeNodeId2Number = mergeNode.getAllChildren(1)
                    .stream().collect(Collectors.toMap(IDNumberTreeNode::getId, IDNumberTreeNode::getNumber));
            mergeNodeId2Number.put(mergeNode.getId(), mergeNode.getNumber());
            rootNodeConsumer.accept(mergeNode);
        } else if (InvCopyWayEnum.NODE_AND_SUB.type().equals(copyWay)) {
            // 获取根合并节点下所有子合并节点
            mergeNodeId2Number = mergeNode.getAllChildren(1)
                    .stream().collect(Collectors.toMap(IDNumberTreeNode::getId, IDNumberTreeNode::getNumber));
            mergeNodeId2Number.put(mergeNode.getId(), mergeNode.getNumber());
            rootNodeConsumer.accept(mergeNode);
        } else {
            // 合并节点仅实体
            mergeNodeId2Number = new HashMap<>(2);
            mergeNodeId2Number.put(mergeNode.getId(), mergeNode.getNumber());
            rootNodeConsumer.accept(mergeNode);
        }
        return mergeNodeId2Number;
    }


    private static Map<String, Set<String>> copyMergerModule(Map<?, ?> returnData, DynamicObject selectedNode, String module, Long modelId, Long scenario, Long year, Long period) {
        // Source period values come from returnData; scenario, year and period arguments are the
        // target.
        String copyWay = (String) returnData.get("copyway");
        Long fromYearId = (Long) returnData.get("yearId");
        Long fromPeriodId = (Long) returnData.get("periodId");
        Long fromSceneId = (Long) returnData.get("sceneId");
        QFBuilder baseqf = new QFBuilder("model", "=", modelId);
        baseqf.add("scenario", "=", fromSceneId);
        baseqf.add("year", "=", fromYearId);
        baseqf.add("period", "=", fromPeriodId);
        QFBuilder moduleQf = new QFBuilder();
        QFBuilder moduleDelQf = new QFBuilder();
        List<DynamicObject> moduleList = new ArrayList<>(10);
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        // 获取源合并节点编码和顺序，同时处理子合并节点
        Map<Long, String> mergeNodeId2Number = collectMergeNode(selectedNode, modelId, copyWay, root -> {

        });
        // A copy of the selected ids is handed to dealNoPermOrg and dealPeriodOpen and then used
        // as the filter below; numbers reported through the callback become "period not open"
        // tips.
        Set<Long> writePermOrg = new HashSet<>(mergeNodeId2Number.keySet());
        InvRelationSearchService.dealNoPermOrg(writePermOrg, modelId);
        List<String> periodNotOpen = new ArrayList<>(16);
        InvRelationSearchService.dealPeriodOpen(modelId, writePermOrg, scenario, year, period, (orgId, orgNum) -> {
            periodNotOpen.add(orgNum);
        });

        // 期间 及 写入权限处理
        mergeNodeId2Number = mergeNodeId2Number.entrySet().stream().filter(entry -> writePermOrg.contains(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // moduleQf selects the source rows and moduleDelQf the target rows to replace; see
        // setInvModuleQFilter for how their org sets differ.
        setInvModuleQFilter(moduleQf, moduleDelQf, module, mergeNodeId2Number, modelId);
        Collection<DynamicObject> moduleData = BusinessDataServiceHelper.loadFromCache(InvCopyModuleEnum.getModuleEnumBy(module).entityName(), moduleQf.and(baseqf).toArray()).values();
        // Each source row is cloned and moved to the target scenario, year and period, with the
        // current user and time as modifier; the dynamic-type entity names its modifier field
        // modifierid, the others modifier.
        moduleData.forEach(s -> {
            DynamicObject target = OrmUtils.clone(s, false, true);
            target.set("scenario_id", scenario);
            target.set("year_id", year);
            target.set("period_id", period);
            if (module.equals(InvCopyModuleEnum.DYNAMICTYPE_REF.type())) {
                target.set("modifierid", userId);
            } else {
                target.set("modifier", userId);
            }
            target.set("modifytime", now);
            moduleList.add(target);
        });
        //目标期间模块数据的过滤条件
        QFBuilder qfDelete = new QFBuilder("model", "=", modelId);
        qfDelete.add("scenario", "=", scenario);
        qfDelete.add("year", "=", year);
        qfDelete.add("period", "=", period);
        Map<Long, McStatus> submitNodes = new HashMap<>(16);
        // Merge nodes are not deleted and re-saved: target rows whose org number has no cloned
        // source row are appended with mergedatasource "1", then `mergeNodeUpdate` writes the data
        // sources of nodes that are neither submitted nor archived, and those locked nodes are
        // reported.
        if (module.equals(InvCopyModuleEnum.MERGE_NODE.type())) {
            Collection<DynamicObject> currData = BusinessDataServiceHelper.loadFromCache(InvCopyModuleEnum.getModuleEnumBy(module).entityName(), moduleDelQf.and(qfDelete).toArray()).values();
            List<DynamicObject> diffList = currData.stream().filter(c -> !moduleList.stream().map(m -> m.get("org.number")).collect(Collectors.toList()).contains(c.get("org.number"))).collect(Collectors.toList());
            diffList.forEach(diff -> diff.set("mergedatasource", "1"));
            moduleList.addAll(diffList);
            mergeNodeUpdate(moduleList, mergeNodeId2Number, modelId, scenario, year, period);
            submitNodes.putAll(filterSubmitNode(modelId, scenario, year, period, new HashSet<>(mergeNodeId2Number.keySet())));
        } else {
            // Other modules replace target data only when the source produced rows: share case is
            // reset to 0 on the clones, matching target rows are deleted and the clones saved. An
            // empty source leaves the target untouched.
            if (!moduleList.isEmpty()) {
                moduleList.forEach(investref -> investref.set("sharecase", 0L));
                DeleteServiceHelper.delete(InvCopyModuleEnum.getModuleEnumBy(module).entityName(), moduleDelQf.and(qfDelete).toArray());
                SaveServiceHelper.save(moduleList.toArray(new DynamicObject[0]));
            }
        }
        // 组织 - 信息
        Map<String, Set<String>> resultMap = new HashMap<>(16);
        // Builds one message per locked merge node, naming its status through
        // `convertMergerStatusDesc`.
        submitNodes.forEach((key, value) -> {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, key);
            String orgNumber = orgNode.getNumber();
            String underMergeTip = String.format(ResManager.loadKDString("合并节点组织流程数据已在智能合并中%1$s,合并节点信息无法更新", "InvestServiceHelper_15", "fi-bcm-business", new Object[0]), convertMergerStatusDesc(value));
            resultMap.computeIfAbsent(orgNumber, k -> new HashSet<>(16)).add(underMergeTip);
        });
        // 未开启期间
        periodNotOpenTip(periodNotOpen, resultMap);
        return resultMap;
    }

    /**
     * Archive is checked before submit, so a node that is both is described as archived; an
     * unlocked status gives an empty string.
     */
    private static String convertMergerStatusDesc(McStatus status) {
        if (status.getArchive().isArchive()) {
            return ResManager.loadKDString("已归档", "InvestServiceHelper_1", "fi-bcm-business", new Object[0]);
        }
        if (status.getFlow().isSubmit()) {
            return ResManager.loadKDString("已提交", "InvestServiceHelper_0", "fi-bcm-business", new Object[0]);
        }
        return "";
    }

    private static void setInvModuleQFilter(QFBuilder moduleQf, QFBuilder moduleDelQf, String module, Map<Long, String> numbers, Long mode) {
        // Storage ids are the non-shared members with the selected numbers; allIds also holds the
        // original ids. Source queries use storage ids, while deletes cover both, so target rows
        // stored on shared members are removed too.
        Set<Long> storageIds = selectStorageIds(numbers.values(), mode);
        HashSet<Long> allIds = Sets.newHashSet(numbers.keySet());
        allIds.addAll(storageIds);
        if (module.equals(InvCopyModuleEnum.MERGE_NODE.type())) {
            moduleQf.add("org", "in", storageIds);// 合并节点
            moduleDelQf.add("org", "in", allIds);
        } else if (module.equals(InvCopyModuleEnum.MERGE_STRUCT.type())) {
            // Merge structure is keyed by parent number, so source and delete filters are the
            // same.
            moduleQf.add("orgpnumber", "in", numbers.values());
            moduleDelQf.add("orgpnumber", "in", numbers.values());
        } else if (module.equals(InvCopyModuleEnum.INVEST_REF.type())) {
            moduleQf.add("orgunit", "in", storageIds); // 引用单位
            moduleDelQf.add("orgunit", "in", allIds);
        } else if (module.equals(InvCopyModuleEnum.DYNAMICTYPE_REF.type())) {
            moduleQf.add("merge", "in", storageIds); //动态类型设置
            moduleDelQf.add("merge", "in", allIds);
            // For dynamic types, only group-change-type rows are copied from the source, but both
            // group and detail rows are deleted in the target.
            moduleQf.add("level", "=", InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode());
            moduleDelQf.add("level", "in", Arrays.asList(InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode(), InvDynamicStockRatioConstant.LevelEnum.detail.getCode()));

        }
    }

    /**
     * 选出体系下的非共享存储单位
     *
     * @param mode
     * @param numbers
     * @return
     */
    public static Set<Long> selectStorageIds(Collection<String> numbers, Long mode) {
        // Matches members by number within the model and excludes SHARE storage type, so the ids
        // returned can differ from the ids the caller started with.
        Set<Long> ids = new HashSet<>(numbers.size());
        QFBuilder qf = new QFBuilder("model", "=", mode);
        qf.add("number", "in", numbers);
        qf.add("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        DynamicObjectCollection storageIds = QueryServiceHelper.query("bcm_entitymembertree", "id", qf.toArray());
        storageIds.forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    /**
     * 查询合并子节点结构表信息
     *
     * @param modelId
     * @param sceneId
     * @param fyId
     * @param periodId
     * @param pNumberSet 限定子节点父节点，父节点为空时，查询全部
     * @return
     */
    public static Table<String, String, DynamicObject> queryMergeStructInfoSetting(Long modelId, Long sceneId, Long fyId, Long periodId,
                                                                                   Collection<String> pNumberSet) {
        // Filters by model, scenario, year and period; a null pNumberSet reads every parent in
        // that period.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("scenario", "=", sceneId);
        qfBuilder.add("year", "=", fyId);
        qfBuilder.add("period", "=", periodId);
        if (pNumberSet != null) {
            qfBuilder.add("orgpnumber", "in", pNumberSet);
        }

        DynamicObjectCollection mergeStructDys = QueryServiceHelper.query("bcm_mergestructinfo", "orgnumber,orgpnumber,ismerge,mergemethod,userdefined1,userdefined2,userdefined3", qfBuilder.toArray());
        Table<String, String, DynamicObject> tmpSetting = HashBasedTable.create();
        for (DynamicObject mergeStruct : mergeStructDys) {
            // Keyed (parent number, child number); a second row for the same pair replaces the
            // first in the table.
            tmpSetting.put(mergeStruct.getString("orgpnumber"), mergeStruct.getString("orgnumber"), mergeStruct);
        }
        return tmpSetting;
    }

    public static Table<String, String, Boolean> getMergeStructInfoSetting(Long modelId, Long sceneId, Long fyId, Long periodId) {
        // Cached through `get` under a key like
        // "V1.0_MergeStructInfoSetting_<model>_<scene>_<year>_<period>"; the same key names the
        // DataSet query, which try-with-resources closes.
        String packKey = packMergeCacheKey("MergeStructInfoSetting", modelId, sceneId, fyId, periodId);
        return get(packKey, () -> {
            Table<String, String, Boolean> tmpSetting = HashBasedTable.create();
            QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
            qfBuilder.add("scenario", "=", sceneId);
            qfBuilder.add("year", "=", fyId);
            qfBuilder.add("period", "=", periodId);
            try (DataSet ds = QueryServiceHelper.queryDataSet(packKey, "bcm_mergestructinfo",
                    "orgnumber,orgpnumber,ismerge", qfBuilder.toArray(), null)) {
                ds.forEachRemaining(p -> tmpSetting.put(p.getString("orgpnumber"), p.getString("orgnumber"), p.getBoolean("ismerge")));
            }
            return tmpSetting;
        });
    }

    /**
     * Removes only the application-cache entry; a value already held in the current thread's
     * ThreadCache is not touched.
     */
    public static void clearMergeStructInfoSettingCache(Long modelId, Long sceneId, Long fyId, Long periodId) {
        AppCacheServiceHelper.remove(packMergeCacheKey("MergeStructInfoSetting", modelId, sceneId, fyId, periodId));
    }

    /**
     * 查询动态设置类型set
     *
     * @return
     */
    public static Map<String, String> getInvChangetypeSetting(Long modelId) {
        // Maps each change-type number to its change value, but when its relatedChangeType names
        // another loaded type, that type's change value is used. Example: "X" related to "Y" gives
        // Y's change.
        Map<String, ChangeTypeModel> invChatyModels = getInvChangetypeModel(modelId);
        return getInvChangetypeModel(modelId).entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, p -> invChatyModels.getOrDefault(p.getValue().relatedChangeType(), p.getValue()).change()));
    }


    public static Map<String, ChangeTypeModel> getInvChangetypeModel(Long modelId) {
        // Cached per model only, under "V1.0_InvCngtypeSet_<model>". Types sort by dseq with 0
        // replaced by the newly-added type's seq, ties putting default types first; seqs are then
        // renumbered from 1 and the LinkedHashMap keeps that order. Example: A (0, new-added seq
        // 5), B (3), C (5, default) sorts B, C, A and becomes 1, 2, 3.
        String packKey = packMergeCacheKey("InvCngtypeSet", modelId, null, null, null);
        return get(packKey, () -> {
            Map<String, DynamicObject> invChangetypeDyMap = queryInvChangetypeDy(modelId);
            // 排序处理
            Map<String, ChangeTypeModel> invChangetypeSettingMap = new LinkedHashMap<>(invChangetypeDyMap.size());
            ChangeTypeModel addNewModel = new ChangeTypeModel(invChangetypeDyMap.get(OrgBizChangeTypeEnum.initNewlyAdded.getCode()));
            Comparator<ChangeTypeModel> dseqComparator = Comparator.comparingInt(p -> p.seq() == 0 ? addNewModel.seq() : p.seq());
            Comparator<ChangeTypeModel> defaultComparator = Comparator.comparingInt(p -> p.isdefault() ? 0 : 1);
            AtomicInteger seqAto = new AtomicInteger(0);
            invChangetypeDyMap.values().stream().map(ChangeTypeModel::new).sorted(dseqComparator.thenComparing(defaultComparator))
                    .collect(Collectors.toList()).forEach(p -> {
                p.setSeq(seqAto.incrementAndGet());
                invChangetypeSettingMap.put(p.number(), p);
            });

            return invChangetypeSettingMap;
        });
    }

    public static Map<String, DynamicObject> queryInvChangetypeDy(Long modelId) {
        // Loads enabled types for preset model 0 and the given model; ordering by model descending
        // places the model's rows before the presets.
        QFilter filter = new QFilter("enable", "=", "1").and("model", "in", new Long[]{0L, modelId});
        DynamicObject[] invChangeTypes = BusinessDataServiceHelper.load("bcm_invchangetype", "relatedchangetype.number,id,name,number,isdefault,change,dseq", filter.toArray(), "model desc");
        // 按编码去重，体系内的设置优先于预置
        Map<String, DynamicObject> invChangetypeSettingMap = new HashMap<>(invChangeTypes.length);
        for (DynamicObject invChangeType : invChangeTypes) {
            // computeIfAbsent keeps the first row per number, so the override depends on the load
            // order above.
            invChangetypeSettingMap.computeIfAbsent(invChangeType.getString("number"), k -> invChangeType);
        }
        return invChangetypeSettingMap;
    }

    /**
     * Clears the application-cache entry only, like `clearMergeStructInfoSettingCache`.
     */
    public static void clearInvChangetypeSettingCache(Long modelId) {
        AppCacheServiceHelper.remove(packMergeCacheKey("InvCngtypeSet", modelId, null, null, null));
    }

    /**
     * 判断组织到合并节点的路径上是否都为合并
     *
     * @param modelId
     * @param sceneId
     * @param fyId
     * @param periodId
     * @param pId
     * @param id
     * @return
     */
    public static boolean checkOrgAccessFromPath(Long modelId, Long sceneId, Long fyId, Long periodId, long pId, long id) {
        // Walks the org's long-number path upward from the org, checking each (parent, child) link
        // in the merge-structure table, until it reaches the merge node or finds an explicit
        // false. Missing links count as merging. Example: path Entity!G!P!A!B, pId P, id B checks
        // (A,B) then (P,A); if (A,B) is false the result is false.
        Table<String, String, Boolean> mergeStructInfo = getMergeStructInfoSetting(modelId, sceneId, fyId, periodId);
        Boolean isEffective = null;
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, id);
        IDNumberTreeNode pNode = MemberReader.findEntityMemberById(modelId, pId);
        String[] orgPath = orgNode.getLongNumber().split("!");
        // If the merge node is not on the path, the walk continues up to the top-level link.
        for (int i = orgPath.length - 1; i > 0; i--) {
            if (pNode.getNumber().equals(orgPath[i])) {
                break;
            }
            isEffective = mergeStructInfo.get(orgPath[i - 1], orgPath[i]);
            if (isEffective != null && !isEffective) {
                break;
            }
        }
        return isEffective == null || isEffective.booleanValue();
    }

    /**
     * 查询生效动态变动记录列表
     *
     * @param sceneId
     * @param fyId
     * @param periodId
     * @param mergeId
     * @return
     */
    public static DynamicObjectCollection queryEffDynamicShareRela(Long sceneId, Long fyId, Long periodId, Long mergeId) {
        // Effective records are status "0" at level 2 for the given merge, scenario, year and
        // period.
        QFBuilder qb = new QFBuilder("status", "=", "0");
        qb.add("level", "=", 2);
        return queryDynamicShareRela(sceneId, fyId, periodId, mergeId, qb);
    }

    /**
     * 查询待删除动态变动记录列表
     *
     * @param sceneId
     * @param fyId
     * @param periodId
     * @param mergeId
     * @return
     */
    public static DynamicObjectCollection queryDynamicShareRelaDeleteList(Long sceneId, Long fyId, Long periodId, Long mergeId) {
        // Records queued for deletion are status "1" at level 2.
        QFBuilder qb = new QFBuilder("status", "=", "1");
        qb.add("level", "=", 2);
        return queryDynamicShareRela(sceneId, fyId, periodId, mergeId, qb);
    }

    /**
     * 查询动态参股关系
     *
     * @param sceneId
     * @param fyId
     * @param periodId
     * @param mergeId
     * @param otherQFilter
     * @return
     */
    public static DynamicObjectCollection queryDynamicShareRela(Long sceneId, Long fyId, Long periodId, Long mergeId, QFBuilder otherQFilter) {
        // A null mergeId reads every merge; conditions in otherQFilter are appended, and rows are
        // ordered by level then seqnum.
        QFBuilder qb = new QFBuilder("scenario", "=", sceneId);
        qb.add("scenario", "=", sceneId);
        qb.add("year", "=", fyId);
        qb.add("period", "=", periodId);
        if (mergeId != null) {
            qb.add("merge", "=", mergeId);
        }
        if (otherQFilter != null) {
            qb.add(otherQFilter.toList());
        }
        return QueryServiceHelper.query("bcm_dynamicstockratio", "shareholder,investeecompany,invchangetype,openscale,changescale,sharescale" +
                        ",confirmopenscale,confirmchangescale,confirmsharescale,investdate,investammount,sharecase,modifytime,modifierid"
                , qb.toArray(), "level,seqnum");
    }

    /**
     * 执行并缓存
     *
     * @param packKey
     * @param loader
     * @param <T>
     * @return
     */
    public static <T> T get(String packKey, CacheLoader<T> loader) {
        // Two-level cache: the thread cache holds the object for this thread, the application
        // cache a Base64 string. A null load is not stored, so it reloads next time. A string that
        // fails to deserialize is removed and the loader's result returned without being stored
        // again.
        return ThreadCache.get(packKey, () -> {
            String cacheStr = (String) AppCacheServiceHelper.get(packKey);
            if (cacheStr == null) {
                T t = loader.load(); // 查询
                if (t != null) {
                    AppCacheServiceHelper.put(packKey, SerializationUtils.serializeToBase64(t));
                }
                return t;
            } else {
                try {
                    return SerializationUtils.deSerializeFromBase64(cacheStr);
                } catch (Throwable t) {
                    AppCacheServiceHelper.remove(packKey);
                    return loader.load(); // 查询
                }
            }
        });
    }


    /**
     * Joins the parts with "_", skipping null ids. Example: ("InvCngtypeSet", 7, null, null, null)
     * gives "V1.0_InvCngtypeSet_7". modelId must not be null.
     */
    public static String packMergeCacheKey(String sign, Long modelId, Long sceneId, Long fyId, Long periodId) {
        StringJoiner sb = new StringJoiner("_");
        sb.add("V1.0");
        sb.add(sign);
        sb.add(modelId.toString());
        if (sceneId != null) {
            sb.add(sceneId.toString());
        }
        if (fyId != null) {
            sb.add(fyId.toString());
        }
        if (periodId != null) {
            sb.add(periodId.toString());
        }
        return sb.toString();
    }

    /**
     * 动态变动关系查询
     *
     * @param modelId
     * @param reportType
     * @param mergeId
     * @param sceneId
     * @param yearId
     * @param periodId
     * @return
     */
    public static DynamicObjectCollection queryDynamicShareRelation(long modelId, ReportTypeEnum reportType, Long mergeId, long sceneId, long yearId, long periodId) {
        // Only active (status "0") level-2 and level-3 records of the model and scenario are read.
        QFBuilder qb = new QFBuilder("model", "=", modelId);
        qb.add("scenario", "=", sceneId);
        qb.add("status", "=", "0");
        // 动态变动关系才显示，层级为2，3
        qb.add("level", "in", Sets.newHashSet(2, 3));
        IDNumberTreeNode mergeNode = MemberReader.findEntityMemberById(modelId, mergeId);
        //查询版本元素时取复制来源
        if (mergeNode.isShare()) {
            // For a shared member the query uses the member it was copied from.
            mergeId = mergeNode.getCopyfromId();
        }
        qb.add("merge", "=", mergeId);

        //情景下适用的期间
        Set<IDNumberTreeNode> periods = getEffectivePeriod(modelId, sceneId);
        // Periods enabled for the scenario, compared by number in the steps below.
        Set<String> enablePeriods = periods.stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());

        String yearNum = MemberReader.findFyMemberById(modelId, yearId).getNumber();
        //全部
        if (ReportTypeEnum.ALL == reportType) {
            // ALL finds the latest enabled leaf period under periodId, then ORs a year-and-period
            // filter for each year reached walking back from it, so earlier years' records are
            // included.
            Set<IDNumberTreeNode> periodNodes = getEffectLeafPeriod(modelId, enablePeriods, periodId);
            List<IDNumberTreeNode> maxPeriodList = getMaxPeriod(yearNum, periodNodes);
            if (CollectionUtils.isEmpty(maxPeriodList)) {
                // Both ALL and YEAR fail with a localized business error when no maximum period is
                // found.
                throw new KDBizException(ResManager.loadKDString("没有找到财年[%1$s]有效的最大期间，请检查情景的适用期间配置。", "InvestServiceHelper_10", "fi-bcm-business", new Object[0]));
            }
            Map<Long, Set<Long>> queryYearPeriodIds = getQueryYearPeriodIds(modelId, yearNum, enablePeriods, maxPeriodList, false);

            QFilter qf = null;
            for (Map.Entry<Long, Set<Long>> kv : queryYearPeriodIds.entrySet()) {
                QFilter temp = new QFilter("year", "=", kv.getKey()).and("period", "in", kv.getValue());
                if (qf == null) {
                    qf = temp;
                    continue;
                }
                qf = qf.or(temp);
            }
            qb.add(qf);
        } else if (ReportTypeEnum.YEAR == reportType) {//年度
            // YEAR uses the same walk limited to the current year and filters on yearId; that is
            // the key the walk fills, because yearNum is the number of yearId.
            Set<IDNumberTreeNode> periodNodes = getEffectLeafPeriod(modelId, enablePeriods, periodId);
            List<IDNumberTreeNode> maxPeriodList = getMaxPeriod(yearNum, periodNodes);
            if (CollectionUtils.isEmpty(maxPeriodList)) {
                throw new KDBizException(ResManager.loadKDString("没有找到财年[%1$s]有效的最大期间，请检查情景的适用期间配置。", "InvestServiceHelper_10", "fi-bcm-business", new Object[0]));
            }
            Map<Long, Set<Long>> queryYearPeriodIds = getQueryYearPeriodIds(modelId, yearNum, enablePeriods, maxPeriodList, true);
            //当前年查询
            QFilter currentQfilter = new QFilter("year", "=", yearId).and("period", "in", queryYearPeriodIds.get(yearId));
            qb.add(currentQfilter);

        } else if (ReportTypeEnum.MONTH == reportType) {//月度

            // MONTH filters on the current year and the enabled leaf periods under periodId; any
            // other report type adds no year or period filter.
            qb.add(new QFilter("year", "=", yearId));
            qb.add(new QFilter("period", "in", getEffectLeafPeriod(modelId, enablePeriods, periodId).stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet())));
        }
        return QueryServiceHelper.query("bcm_dynamicstockratio"
                , "id,seqnum,level,scenario,year,year.number,year.name,period,period.number,period.name,period.expmonth,period.expday" +
                        ",shareholder.id,shareholder.number as shareholdernumber,shareholder.name as shareholdername" +
                        ",investeecompany.id,investeecompany.number as investeecompanynumber,investeecompany.name as investeecompanyname" +
                        ",invchangetype.id,invchangetype.name as invchangetypename" +
                        ",openscale,changescale,sharescale,confirmopenscale,confirmchangescale,confirmsharescale,investdate,modifytime,modifierid.name as modifier"
                , qb.toArray());
    }

    /**
     * Starts from the first maximum period and steps back through earlier periods; each step
     * returns [year number, period number] and enabled periods are kept under their year's id.
     * Example: with steps P2 and P1 in the same year before a prior-year period, current-year mode
     * yields P1, P2 plus the maximum periods.
     */
    private static Map<Long, Set<Long>> getQueryYearPeriodIds(long modelId, String yearNum, Set<String> enablePeriods
            , List<IDNumberTreeNode> maxPeriodNodes, boolean isGetCurrentYearPeriod) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        IDNumberTreeNode periodNode = maxPeriodNodes.get(0);
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode yearNode = MemberReader.findFyMemberByNum(modelNum, yearNum);

        // Current-year mode stops as soon as a step leaves yearNum.
        if (isGetCurrentYearPeriod) {
            String[] lastPeriodIncludeYear = PeriodUtils.getLastPeriodIncludeYear(modelNum, yearNum, periodNode.getNumber(), true);
            while (yearNum.equals(lastPeriodIncludeYear[0])) {
                IDNumberTreeNode node = MemberReader.findPeriodMemberByNum(modelNum, lastPeriodIncludeYear[1]);
                if (enablePeriods.contains(node.getNumber())) {
                    result.computeIfAbsent(yearNode.getId(), k -> new HashSet<>(16)).add(node.getId());
                }
                lastPeriodIncludeYear = PeriodUtils.getLastPeriodIncludeYear(modelNum, yearNum, lastPeriodIncludeYear[1], true);
            }
        } else {

            // Cross-year mode keeps stepping until either part of the step result is null.
            String[] lastPeriodIncludeYear = PeriodUtils.getLastPeriodIncludeYear(modelNum, yearNum, periodNode.getNumber(), true);
            while (lastPeriodIncludeYear[0] != null && lastPeriodIncludeYear[1] != null) {
                IDNumberTreeNode perNode = MemberReader.findPeriodMemberByNum(modelNum, lastPeriodIncludeYear[1]);
                if (enablePeriods.contains(perNode.getNumber())) {
                    IDNumberTreeNode tempYearNode = MemberReader.findFyMemberByNum(modelNum, lastPeriodIncludeYear[0]);
                    result.computeIfAbsent(tempYearNode.getId(), k -> new HashSet<>(16)).add(perNode.getId());
                }
                lastPeriodIncludeYear = PeriodUtils.getLastPeriodIncludeYear(modelNum, lastPeriodIncludeYear[0], lastPeriodIncludeYear[1], true);
            }
        }
        // The maximum periods themselves are added under the current year.
        result.computeIfAbsent(yearNode.getId(), k -> new HashSet<>(16)).addAll(maxPeriodNodes.stream()
                .map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
        return result;
    }

    private static List<IDNumberTreeNode> getMaxPeriod(String yearNum, Set<IDNumberTreeNode> periodNodes) {
        // An empty set is a localized business error, since iteration below calls next() once
        // unconditionally.
        if (CollectionUtils.isEmpty(periodNodes)) {
            throw new KDBizException(ResManager.loadKDString("没有找到有效的期间，请重新选择。", "InvestServiceHelper_9", "fi-bcm-business", new Object[0]));
        }
        String yearStr = "";
        // The year comes from yearNum after its first two characters when it starts with the year
        // short number; otherwise the current calendar year is used.
        if (yearNum.startsWith(DimTypesEnum.YEAR.getShortNumber())) {
            yearStr = yearNum.substring(2);
        } else {
            yearStr = DateUtils.getCurrentData().get(1) + "";
        }
        int year = Integer.parseInt(yearStr);
        Iterator<IDNumberTreeNode> it = periodNodes.iterator();
        List<IDNumberTreeNode> maxNodeList = new ArrayList<>(16);
        IDNumberTreeNode maxNode = it.next();
        maxNodeList.add(maxNode);

        // Periods are compared by end date built from expmonth (minus 1 for a zero-based month)
        // and expday in that year; ties are all kept. Example: nodes ending 31 March and 30 June
        // leave only the 30 June node.
        Date maxDate = PeriodUtils.getDate(year, Integer.parseInt(maxNode.getProperty("expmonth").toString()) - 1, Integer.parseInt(maxNode.getProperty("expday").toString()));
        while (it.hasNext()) {
            IDNumberTreeNode tempNode = it.next();
            Date tempDate = PeriodUtils.getDate(year, Integer.parseInt(tempNode.getProperty("expmonth").toString()) - 1, Integer.parseInt(tempNode.getProperty("expday").toString()));
            int compareValue = maxDate.compareTo(tempDate);
            if (compareValue == 0) {
                maxNodeList.add(tempNode);
                continue;
            }
            if (compareValue < 0) {
                maxDate = tempDate;
                maxNodeList.clear();
                maxNodeList.add(tempNode);
            }
        }
        return maxNodeList;
    }

    /**
     * Gathers enabled leaf periods under periodId; a leaf periodId yields itself if enabled.
     */
    private static Set<IDNumberTreeNode> getEffectLeafPeriod(long modelId, Set<String> enablePeriods, long periodId) {
        Set<IDNumberTreeNode> result = new HashSet<>(16);
        IDNumberTreeNode node = MemberReader.findPeriodMemberById(modelId, periodId);
        getLeafNode(result, enablePeriods, node);
        return result;
    }

    private static void getLeafNode(Set<IDNumberTreeNode> result, Set<String> enablePeriods, IDNumberTreeNode node) {

        // Non-leaf nodes are traversed recursively; disabled leaves are dropped.
        if (node.isLeaf()) {
            if (enablePeriods.contains(node.getNumber())) {
                result.add(node);
            }

        } else {
            for (IDNumberTreeNode child : node.getChildren()) {
                getLeafNode(result, enablePeriods, child);
            }
        }
    }

    /**
     * 获取情景过滤后的的期间
     *
     * @param modelId
     * @param sceneId
     * @return
     */
    private static Set<IDNumberTreeNode> getEffectivePeriod(long modelId, long sceneId) {
        // A null scenario-period collection is a localized business error; otherwise the
        // fbasedataid ids become period nodes.
        DynamicObjectCollection coll = DimensionServiceHelper.getScenePeriod(modelId, sceneId);
        if (coll == null) {
            throw new KDBizException(ResManager.loadKDString("体系与情景对不上，请重新选择。", "InvestServiceHelper_5", "fi-bcm-business", new Object[0]));
        }
        Long[] periodIds = DynamicObjectCollectionUtil.getFieldPKArray(coll, "fbasedataid");
        Set<IDNumberTreeNode> result = new HashSet<>(16);
        for (Long periodId : periodIds) {
            result.add(MemberReader.findPeriodMemberById(modelId, periodId));
        }
        return result;
    }

    /**
     * 查询投资底稿生成的调整分录
     *
     * @param model
     * @param scene
     * @param year
     * @param period
     * @param orgNumSet
     * @param tempPkSet
     * @return
     */
    public static List<Long> queryInvSheetPaperResult(Long model, Long scene, Long year, Long period, Set<String> orgNumSet, Set<Long> tempPkSet) {
        List<Long> result = new ArrayList<>(16);
        // Selects adjustments of the listed processes for the given entities that came from
        // investment sheets, either by adjustment source type or by entry source.
        QFilter qb = new QFilter("adjust.process", "in", Arrays.asList("ADJ", "CADJ", "EJE", "EICA", "EIT", "EOE", "ECF", "EOther", "CCADJ"))
                .and("adjust.entity.number", "in", orgNumSet)
                .and(new QFilter("adjust.sourcetype", "=", ElimRptAdjSourceTypeEnum.SHEETINV.getValue() + "")
                        .or("entrysource", "=", EntrySourceEnum.INVSHEETCREATE.getValue() + ""));
        // A null tempPkSet adds no extend condition.
        if (tempPkSet != null) {
            qb.and("adjust.extend", "in", tempPkSet);
        }
        // Flattens the id collections from every group returned by collectAdjust.
        AdjustmentServiceHelper.collectAdjust(model, scene, year, period, null, qb).values().forEach(idSet -> {
            idSet.forEach(id -> result.add((Long) id));
        });
        return result;
    }

    /**
     * 执行并返回失败原因
     *
     * @param param
     * @param records
     * @param excuteParams
     * @return
     */
    public static Object[] excRule(BizRuleExecParam param, DynamicObject[] records, List<BizRuleExecParam> excuteParams) {
        // Runs the scripts once for all parameters; the result maps rule id to a failure reason.
        Map<Long, String> result = OlapServiceHelper.excuteScript4ReportParams(param.getModelNum(), excuteParams, ApplicationTypeEnum.CM);
        for (DynamicObject record : records) {
            long bizRuleId = record.getLong("bizrule");
            // LOG-level debug messages stored in ThreadCache under the rule id are joined with
            // commas.
            List<BizRuleDebugLogInfo> infolist = ThreadCache.get(String.valueOf(bizRuleId));
            String executeInfoMsg = "";
            if (CollectionUtils.isNotEmpty(infolist)) {
                executeInfoMsg = infolist.stream().filter(log -> log.getLevel() == BizRuleDebugLogInfoEnum.LOG).map(BizRuleDebugLogInfo::getInfo)
                        .collect(Collectors.joining(","));
            }
            String reason = result.get(bizRuleId);
            // A non-empty reason marks the record FAILED, the reason text being the failure text,
            // a line separator and the log; otherwise SUCCESS with the log alone.
            if (StringUtils.isNotEmpty(reason)) {
                record.set("execstatus", BRExecStatusEnum.FAILED.getIndex());
                record.set("reason", reason + System.lineSeparator() + executeInfoMsg);
            } else {
                record.set("execstatus", BRExecStatusEnum.SUCCESS.getIndex());
                record.set("reason", executeInfoMsg);
            }
            // Start time is written only when ThreadCache has it; end time falls back to the
            // current time.
            if (ThreadCache.get(bizRuleId + "startTime") != null) {
                record.set("starttime",  ThreadCache.get(bizRuleId + "startTime"));
            }
            if (ThreadCache.get(bizRuleId + "endTime") != null) {
                record.set("endtime", ThreadCache.get(bizRuleId + "endTime"));
            } else {
                record.set("endtime", System.currentTimeMillis());
            }
        }
        // Every record is saved and the save result returned.
        return SaveServiceHelper.save(records);
    }

    /**
     * 判断合并结构是否改变了
     *
     * @param modelId
     * @param scenarioId
     * @param fyId
     * @param periodId
     * @param orgId
     * @param list
     * @return true 改变了
     */
    public static boolean checkMergeStructChanged(long modelId, long scenarioId, long fyId, long periodId, Long orgId, List<DynamicObject> list) {
        IDNumberTreeNode selectedNode = MemberReader.findEntityMemberById(modelId, orgId);
        // subNodeSet holds the numbers of effective entries whose first id has the selected node
        // as parent; the selected node's own entry has a different parent and is left out.
        Map<String, List<Long>> stringListMap = queryEffectiveOrgMapCache(modelId, scenarioId, fyId, periodId, orgId);
        // 查看是否有生效的下级合并节点
        Set<String> subNodeSet = new HashSet<>(16);
        stringListMap.entrySet().stream().forEach(entry -> {
            IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(modelId, entry.getValue().get(0));
            if (Objects.nonNull(entityMember.getParent())
                    && entityMember.getParent().getNumber().equals(selectedNode.getNumber())) {
                subNodeSet.add(entityMember.getNumber());
            }
        });
        // Changed when one side is empty and the other is not.
        if ((CollectionUtils.isEmpty(list) && CollectionUtils.isNotEmpty(subNodeSet))
                || (CollectionUtils.isEmpty(subNodeSet) && CollectionUtils.isNotEmpty(list))
        ) {
            return true;
        }
        Set<String> numberSet = new HashSet<>(16);
        boolean flag = false;
        // An effective direct child set not to merge, or a row for a non-effective child set to
        // merge, marks a change and ends the scan.
        for (DynamicObject mergeStruct : list) {
            numberSet.add(mergeStruct.getString("orgnumber"));
            // 其中子合并的合并结构, 且是合并
            if (subNodeSet.contains(mergeStruct.getString("orgnumber"))) {
                if (mergeStruct.getBoolean("ismerge")) {
                    continue;
                }
                flag = true;
                break;
            } else {
                // 非子合并，且非合并
                if (!mergeStruct.getBoolean("ismerge")) {
                    continue;
                }
                flag = true;
                break;
            }
        }
        // Effective direct children with no row also mean a change. Example: effective {A, B},
        // rows A true and C false pass the scan, leave B and return true; with both sides empty
        // the result is false.
        subNodeSet.removeAll(numberSet);
        // 合并结构无法确认合并范围， orgnumber 且都未设置， 发生改变了
        if (CollectionUtils.isNotEmpty(subNodeSet)) {
            return true;
        }
        return flag;
    }

}
