/*
 * Implements built-in functions that business-rule scripts call to read and write ownership data
 * and to check report preparation status. getOwnership, setOwnership and delOwnership first
 * validate the script arguments. They then take the model, scenario, year, period and entity from
 * the outline's computing context and query, save or delete through QueryServiceHelper and
 * InvRelationScaleHelper. Scripts pass and receive ratios as fractions while storage holds
 * percentages, so values are multiplied or divided by 100 at the boundary. getInvestInfo and
 * getOwnershipMap return investment records and cached holding paths as fastjson arrays.
 * isRptStatMatched and getRptStats share template loading, dimension resolution and report-filter
 * building to answer status questions per report code. Every method is static, and the only shared
 * state is constants, including the lookup map filled once in the static initializer.
 */
package kd.fi.bcm.business.bizrule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.helper.InvShareCaseSetHelper;
import kd.fi.bcm.business.invest.invratio.InvRelationScaleHelper;
import kd.fi.bcm.business.invest.invratio.model.InvRelationScaleInfo;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.invest.shareholder.model.HoldingCalcContext;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.ChangeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.ReportTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleReportStatusEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.ScopeInfo;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.Outline;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 业务规则脚本内置函数辅助类
 */
public class ScriptBuiltinInvokeHelper {

    /**
     * A private constructor keeps the class from being instantiated, since every method is reached
     * statically.
     */
    private ScriptBuiltinInvokeHelper() {

    }

    /**
     * Maps the owner-type codes that getOwnership accepts to the relation-type values stored on
     * bcm_invrelation rows. getOwnership uses its keys to accept a static type, and
     * getInvRelations uses its values in the static query. The static block puts 25 entries, so
     * the initial capacity of 8 only affects how often the map resizes.
     */
    public static final Map<String, String> OWNER_TYPE_MAP = new HashMap<>(8);

    public static final String OWNER_TYPE_D = "D";

    public static final String OWNER_TYPE_A = "A";

    public static final String OWNER_TYPE_M = "M";

    public static final String OWNER_TYPE_SLU = "SLU";

    public static final String OWNER_TYPE_DLU = "DLU";

    /**
     * Wildcard for either side of an investor_investee pair in getOwnership and checkParameter.
     * The comparison is case-sensitive, unlike delOwnership, which treats "all" in any case as a
     * wildcard.
     */
    public static final String ALL = "All";


    public static final String OWNER_TYPE_UD1 = "UD1";

    public static final String OWNER_TYPE_UD2 = "UD2";

    public static final String OWNER_TYPE_UD3 = "UD3";

    public static final String OWNER_TYPE_UD4 = "UD4";

    public static final String OWNER_TYPE_UD5 = "UD5";

    public static final String OWNER_TYPE_UD6 = "UD6";

    public static final String OWNER_TYPE_UD7 = "UD7";

    public static final String OWNER_TYPE_UD8 = "UD8";

    public static final String OWNER_TYPE_UD9 = "UD9";

    public static final String OWNER_TYPE_UD10 = "UD10";


    public static final String OWNER_TYPE_UD11 = "UD11";

    public static final String OWNER_TYPE_UD12 = "UD12";

    public static final String OWNER_TYPE_UD13 = "UD13";

    public static final String OWNER_TYPE_UD14 = "UD14";

    public static final String OWNER_TYPE_UD15 = "UD15";

    public static final String OWNER_TYPE_UD16 = "UD16";

    public static final String OWNER_TYPE_UD17 = "UD17";

    public static final String OWNER_TYPE_UD18 = "UD18";

    public static final String OWNER_TYPE_UD19 = "UD19";

    public static final String OWNER_TYPE_UD20 = "UD20";

    /**
     * 静态股比字段
     */
    public static final String STATIC_STATE_FIELD = "FinPOWN";

    /**
     * 动态股比期初持股比例字段
     */
    public static final String DYNAMIC_STATE_FIELD_BOP = "FinBegPOWN";

    /**
     * 动态股比期末持股比例字段
     */
    public static final String DYNAMIC_STATE_FIELD_ENDING_BALANCE = "FinEndPOWN";

    /**
     * 动态股比变动持股比例字段
     */
    public static final String DYNAMIC_STATE_FIELD_CHANGE = "FinMovPOWN";


    /**
     * Dimensions a getOwnership scope string may name; BizRuleUtil.checkDimMap rejects any other
     * dimension. Of these, only the entity may carry several members, as enforced in
     * getInvRelations.
     */
    public static final List<String> OWNER_SHIP_DIM_LIST = Arrays.asList(DimTypesEnum.ENTITY.getNumber(),
            DimTypesEnum.YEAR.getNumber(),
            DimTypesEnum.PERIOD.getNumber(),
            DimTypesEnum.SCENARIO.getNumber());

    /**
     * Dimensions accepted in the member combination of isRptStatMatched and getRptStats. Currency
     * is added compared with the ownership list because getReportBuilder also filters report
     * instances by currency.
     */
    public static final List<String> RPT_STAT_DIM_LIST = Arrays.asList(DimTypesEnum.ENTITY.getNumber(),
            DimTypesEnum.YEAR.getNumber(),
            DimTypesEnum.PERIOD.getNumber(),
            DimTypesEnum.SCENARIO.getNumber(),
            DimTypesEnum.CURRENCY.getNumber());

    static {
        // 预置股权类型映射
        OWNER_TYPE_MAP.put(OWNER_TYPE_D, InvRelaTypeEnum.DirectRelaType.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_A, InvRelaTypeEnum.INDirectRelaType.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_M, InvRelaTypeEnum.MultiRelaType.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_SLU, InvRelaTypeEnum.SameLevelRelaType.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_DLU, InvRelaTypeEnum.MinRelaType.getType());
        // 自定义股权映射
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD1, InvRelaTypeEnum.CustomRelaType1.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD2, InvRelaTypeEnum.CustomRelaType2.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD3, InvRelaTypeEnum.CustomRelaType3.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD4, InvRelaTypeEnum.CustomRelaType4.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD5, InvRelaTypeEnum.CustomRelaType5.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD6, InvRelaTypeEnum.CustomRelaType6.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD7, InvRelaTypeEnum.CustomRelaType7.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD8, InvRelaTypeEnum.CustomRelaType8.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD9, InvRelaTypeEnum.CustomRelaType9.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD10, InvRelaTypeEnum.CustomRelaType10.getType());

        OWNER_TYPE_MAP.put(OWNER_TYPE_UD11, InvRelaTypeEnum.CustomRelaType11.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD12, InvRelaTypeEnum.CustomRelaType12.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD13, InvRelaTypeEnum.CustomRelaType13.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD14, InvRelaTypeEnum.CustomRelaType14.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD15, InvRelaTypeEnum.CustomRelaType15.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD16, InvRelaTypeEnum.CustomRelaType16.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD17, InvRelaTypeEnum.CustomRelaType17.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD18, InvRelaTypeEnum.CustomRelaType18.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD19, InvRelaTypeEnum.CustomRelaType19.getType());
        OWNER_TYPE_MAP.put(OWNER_TYPE_UD20, InvRelaTypeEnum.CustomRelaType20.getType());
    }

    /**
     * 获取股权关系数据
     *
     * @param outline
     * @param customParams 参数1：股权类型；参数2：维度范围（可选）；参数3：投资对儿（可选）；参数4：是否动态股比（可选）
     * @return JSONArray
     */
    public static JSONArray getOwnership(IOutline outline, Object[] customParams) {
        // The dynamic flag is read only when a fourth argument exists and is non-empty. It must be
        // exactly "true" or "false" in lower case, so "TRUE" throws here even though delOwnership
        // accepts it. With three or fewer arguments the query is always static.
        boolean isDynamic = false;
        if (customParams.length > 3 && customParams[3] != null && StringUtils.isNotEmpty(customParams[3].toString())) {
            if (!"false".equals(customParams[3].toString())
                    && !"true".equals(customParams[3].toString())) {
                throw new BizRuleException(ResManager.loadKDString("第四个参数请填入布尔类型！", "ScriptBuiltinInvokeHelper_0",
                        "fi-bcm-business", new Object[]{}));
            }
            isDynamic = Boolean.parseBoolean(customParams[3].toString());
        }


        // A non-String type falls through to the exception at the end, and so does a String that
        // is neither a key of OWNER_TYPE_MAP nor paired with a true dynamic flag. Dynamic codes
        // are checked later, inside getInvRelations, against the model's change types.
        Object ownType = customParams[0];
        if (ownType instanceof String) {
            if (isDynamic || OWNER_TYPE_MAP.containsKey(ownType.toString())) {
                Pair<String, String> investAndInvestedPair;
                DynamicObjectCollection invRelations;
                // With one argument the whole context scope is used, and with two the second
                // argument is a dimension scope. From three arguments on, the third is an
                // investor_investee pair checked by checkParameter, and only this branch forwards
                // the dynamic flag.
                if (customParams.length == 1) {
                    investAndInvestedPair = Pair.onePair("", "");
                    //获取当前上下文全量股权关系
                    invRelations = getInvRelations(ownType.toString(), null, outline, false);
                } else if (customParams.length == 2) {
                    investAndInvestedPair = Pair.onePair("", "");
                    //获取指定维度范围的股权关系
                    invRelations = getInvRelations(ownType.toString(), customParams[1], outline, false);
                } else {
                    // A null third argument is handed over as an empty string, which
                    // checkParameter answers with an empty pair, meaning no pair filtering.
                    investAndInvestedPair = checkParameter(customParams[2] == null ? "" : customParams[2].toString(), outline, "getOwnership");
                    //获取指定维度范围的股权关系
                    invRelations = getInvRelations(ownType.toString(), customParams[1], outline, isDynamic);
                }

                // An absent or empty pair returns every row found. Otherwise a row is kept when
                // each side either equals the pair's code or the pair side is "All". Example: pair
                // "All_E01" keeps rows whose investeecompany.number is E01, whatever the
                // shareholder.
                if (customParams.length == 1 || customParams.length == 2 || customParams[2] == null ||
                        StringUtils.isEmpty(customParams[2].toString())) {
                    return createJsonArray(ownType.toString(), invRelations, isDynamic);
                } else {
                    String filterInvestOrg = investAndInvestedPair.p1;
                    String filterInvestedOrg = investAndInvestedPair.p2;
                    DynamicObjectCollection filterInvestAndInvestedOrg = invRelations.stream().filter(invrelation -> {
                        String investOrg = invrelation.getString("shareholder.number");
                        String investedOrg = invrelation.getString("investeecompany.number");
                        return (ALL.equals(filterInvestOrg) || filterInvestOrg.equals(investOrg)) && (ALL
                                .equals(filterInvestedOrg) || filterInvestedOrg.equals(investedOrg));
                    }).collect(Collectors.toCollection(DynamicObjectCollection::new));
                    return createJsonArray(ownType.toString(), filterInvestAndInvestedOrg, isDynamic);
                }
            }
        }
        throw new BizRuleException(ResManager.loadKDString("getOwnership函数必须指定股权数据类型参数，且只能是“D”（获取直接持股）、“A”（等效持股加法）、“M”（等效持股乘法）、“SLU”（本级联合持股）、“DLU”（跨级联合持股）、“UD1~UD20”（自定义股权1~20）、及动态股比类型编码！",
                "ScriptBuiltinInvokeHelper_1", "fi-bcm-business", new Object[]{}));


    }

    /**
     * 设置股权 -- 根据传入参数保存指定投资对儿的确认持股比例，参数说明如下：
     *
     * @param outline
     * @param params  参数1：股权比例（【必填】Number）
     *                参数2：股比类型（【必填】String，来自合并所有权设置页面手工股权、以及动态股比Tab页下股比类型编码）
     *                参数3：投资对儿，（【必填】格式为“投资公司编码_被投资公司编码”，String）
     *                参数4：目标比例字段（【可选】动态股比时指定，String）
     */
    public static void setOwnership(IOutline outline, Object[] params) {

        // With three arguments the ratio is static and is written to FinPOWN. A fourth argument
        // must name one of the three dynamic fields, and anything else throws. isDynamic is
        // derived from the chosen field, not from a separate flag.
        Object pownCode = STATIC_STATE_FIELD;
        if (params.length == 4) {
            pownCode = params[3];
            if (!Arrays.asList(DYNAMIC_STATE_FIELD_BOP, DYNAMIC_STATE_FIELD_ENDING_BALANCE,
                    DYNAMIC_STATE_FIELD_CHANGE).contains(pownCode)) {
                throw new BizRuleException(ResManager.loadKDString("setOwnership函数未指定正确的目标比例字段，静态股比不需要指定，动态股比类型可指定：'FinBegPOWN':确认期初持股比例,'FinEndPOWN':确认期末持股比例,'FinMovPOWN':确认变动持股比例",
                        "ScriptBuiltinInvokeHelper_11", "fi-bcm-business", new Object[]{}));
            }
        }
        boolean isDynamic = !STATIC_STATE_FIELD.equals(pownCode);
        Object value = params[0];
        // Checks the fraction's range. Static values must lie in [0, 1] and dynamic values in [-1,
        // 1]. A non-Number argument, such as the string "0.5", is rejected before any conversion.
        // Example: static 1.2 fails the upper bound, while dynamic -0.3 passes.
        if (!(value instanceof Number)
                || !(isDynamic || new BigDecimal(value.toString()).compareTo(new BigDecimal(0)) >= 0)
                || !(!isDynamic || new BigDecimal(value.toString()).compareTo(new BigDecimal(-1)) >= 0)
                || new BigDecimal(value.toString()).compareTo(BigDecimal.ONE) > 0

        ) {
            throw new BizRuleException(ResManager.loadKDString("setOwnership函数指定的股权比例值，若是静态股比必须是介于0到1之间的小数，若是动态股比必须是介于-1到1之间的小数",
                    "ScriptBuiltinInvokeHelper_6", "fi-bcm-business", new Object[]{}));
        }

        // When the builtin arguments carry calcTypeWay, a dynamic write under the value "0" and a
        // static write under the value "1" return at once. Nothing is saved and no exception is
        // raised.
        Object calcTypeWay = outline.getBuiltin().getArgs().get("calcTypeWay");
        if (calcTypeWay != null && (isDynamic && "0".equals(calcTypeWay.toString()) || (!isDynamic && "1"
                .equals(calcTypeWay.toString())))) {
            return;
        }

        // Static types must be keys of this code map. Dynamic types are instead checked in the
        // database below.
        Map<String, InvRelaTypeEnum> code2InvRelaTypeEnum = InvRelationTypeConstant.getCode2InvRelaTypeEnum();

        Object type = params[1];
        if (!isDynamic && !code2InvRelaTypeEnum.containsKey(type)) {
            throw new BizRuleException(ResManager.loadKDString("setOwnership函数未指定正确的股比类型编码，请到合并所有权设置页面查看",
                    "ScriptBuiltinInvokeHelper_8", "fi-bcm-business", new Object[]{}));
        }

        // The existence query is limited to the current model id and the change-type category. A
        // code from another model, or one outside that category, throws the same message as a
        // static miss.
        if (isDynamic) {
            Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());

            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and("number", "=", type);
            qFilter.and("categorized", "=", InvRelationTypeConstant.CatalogEnum.change_type.getCode());
            // 查数据库是否存在
            if (!QueryServiceHelper.exists("bcm_invrelatype", new QFilter[]{qFilter})) {
                throw new BizRuleException(ResManager.loadKDString("setOwnership函数未指定正确的股比类型编码，请到合并所有权设置页面查看",
                        "ScriptBuiltinInvokeHelper_8", "fi-bcm-business", new Object[]{}));
            }
        }

        Object invest = params[2];

        // For setOwnership only the investor_investee format is checked. Member existence is
        // verified only when the method name is delOwnership.
        checkInvestAndInvested(outline, invest, "setOwnership");

        //创建
        InvRelationScaleInfo invRelationScaleInfo = new InvRelationScaleInfo();
        // Scenario, year and period receive p1 of their scope items, the value getInvRelations
        // treats as an id. The org unit receives p2 of the entity item, the value
        // checkAndResolveDimStr treats as a member number.
        invRelationScaleInfo.setModel(MemberReader.findModelIdByNum(outline.getModelNum()));
        invRelationScaleInfo.setScenario(outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1);
        invRelationScaleInfo.setYear(outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1);
        invRelationScaleInfo.setPeriod(outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1);
        invRelationScaleInfo.setRelationType(type.toString());
        // Categorized is "1" for dynamic ratios and "0" for static ones; delOwnership sets it the
        // same way so both calls address the same records.
        invRelationScaleInfo.setCategorized(isDynamic ? "1" : "0");
        invRelationScaleInfo.setOrgUnit(outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2);
        // The pair was already shown to split into exactly two parts, so indexes 0 and 1 exist.
        // Element 0 is the shareholder and element 1 the investee.
        invRelationScaleInfo.setShareholder(invest.toString().split("_")[0]);
        invRelationScaleInfo.setInvestCompany(invest.toString().split("_")[1]);

        Map<String, BigDecimal> confirmScaleMap = new HashMap<>(16);
        // Scripts pass fractions, but storage holds percentages: 0.35 is stored as 35.00, and
        // getOwnership divides by 100 on the way back. Only the single target field is put in the
        // map.
        confirmScaleMap.put(pownCode.toString(), new BigDecimal(value.toString()).multiply(new BigDecimal(100)));
        invRelationScaleInfo.setConfirmScaleMap(confirmScaleMap);

        InvRelationScaleHelper.saveScale(invRelationScaleInfo);

    }

    /**
     * 删除股权 -- 根据传入参数删除指定的投资双方的股权关系数据
     *
     * @param outline
     * @param params  参数1：股权类型（【必填】String，来自合并所有权设置页面手工股权、以及动态股比Tab页下股比类型编码）
     *                参数2：投资对儿，（【可为空】默认all_all，支持all，也可都是具体的单个公司，String）
     *                参数3：是否动态股比（【可选】布尔值）
     */
    public static void delOwnership(IOutline outline, Object[] params) {

        // Only a third argument can set the dynamic flag. It is accepted in any case, so "TRUE"
        // works. A null third argument keeps the static default.
        boolean isDynamic = false;
        if (params.length == 3 && params[2] != null) {
            if (!params[2].toString().equalsIgnoreCase("true")
                    && !params[2].toString().equalsIgnoreCase("false")) {
                throw new BizRuleException(ResManager.loadKDString("第3个参数请填入布尔类型！", "ScriptBuiltinInvokeHelper_12",
                        "fi-bcm-business", new Object[]{}));
            }
            isDynamic = Boolean.parseBoolean(params[2].toString());
        }

        Map<String, InvRelaTypeEnum> code2InvRelaTypeEnum = InvRelationTypeConstant.getCode2InvRelaTypeEnum();
        Object type = params[0];
        if (!isDynamic && !code2InvRelaTypeEnum.containsKey(type)) {
            throw new BizRuleException(ResManager.loadKDString("delOwnership函数未指定正确的股比类型编码，请到合并所有权设置页面查看",
                    "ScriptBuiltinInvokeHelper_13", "fi-bcm-business", new Object[]{}));
        }

        if (isDynamic) {
            Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());

            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and("number", "=", type);
            qFilter.and("categorized", "=", InvRelationTypeConstant.CatalogEnum.change_type.getCode());
            // 查数据库是否存在
            if (!QueryServiceHelper.exists("bcm_invrelatype", new QFilter[]{qFilter})) {
                throw new BizRuleException(ResManager.loadKDString("delOwnership函数未指定正确的股比类型编码，请到合并所有权设置页面查看",
                        "ScriptBuiltinInvokeHelper_13", "fi-bcm-business", new Object[]{}));
            }
        }

        // With a single argument the pair defaults to "all_all", so neither shareholder nor
        // investee is set on the delete request below.
        Object invest = params.length == 1 ? "all_all" : params[1];

        //校验投资关系
        checkInvestAndInvested(outline, invest, "delOwnership");

        //创建删除股比实体
        InvRelationScaleInfo invRelationScaleInfo = new InvRelationScaleInfo();
        invRelationScaleInfo.setModel(MemberReader.findModelIdByNum(outline.getModelNum()));
        invRelationScaleInfo.setScenario(outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1);
        invRelationScaleInfo.setYear(outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1);
        invRelationScaleInfo.setPeriod(outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1);
        invRelationScaleInfo.setRelationType(type.toString());
        invRelationScaleInfo.setCategorized(isDynamic ? "1" : "0");
        invRelationScaleInfo.setOrgUnit(outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2);

        // A side equal to "all" in any case is not copied into the request, and any other code is
        // copied as given. This matches checkInvestAndInvested, which skips the member check for
        // that side.
        String shareHolder = invest.toString().split("_")[0];
        if (!shareHolder.equalsIgnoreCase("all")) {
            invRelationScaleInfo.setShareholder(shareHolder);
        }

        String investCompany = invest.toString().split("_")[1];
        if (!investCompany.equalsIgnoreCase("all")) {
            invRelationScaleInfo.setInvestCompany(investCompany);
        }

        InvRelationScaleHelper.deleteScale(invRelationScaleInfo);
    }


    /**
     * Rejects null and any value that does not split on "_" into exactly two parts. String.split
     * drops trailing empty strings, so "C01_" fails, while "_C01" passes with an empty first code.
     * For delOwnership, each side that is not "all" must also be an existing leaf member. The
     * investor is looked up in the inter-company dimension and the investee in the entity
     * dimension.
     */
    private static void checkInvestAndInvested(IOutline outline, Object invest, String method) {
        if (invest == null || !invest.toString().contains("_") || invest.toString().split("_").length != 2) {
            //参数不是“投资公司编码_被投资公司编码”格式，则抛出异常
            throw new BizRuleException(
                    String.format(ResManager.loadKDString("函数未指定正确的股比类型编码，%s函数指定的投资对儿参数格式必须是‘投资公司编码_被投资公司编码",
                            "ScriptBuiltinInvokeHelper_14", "fi-bcm-business", new Object[]{}), method));
        }

        String[] splits = invest.toString().split("_");
        //删除时校验投资方与被投资方必须是存在的明细成员
        if ("delOwnership".equals(method) && !"all".equalsIgnoreCase(splits[0])) {
            IDNumberTreeNode investOrg = MemberReader.findMemberByNumber(outline.getModelNum(),
                    DimEntityNumEnum.INTERCOMPANY.getNumber(), splits[0]);
            if (investOrg == IDNumberTreeNode.NotFoundTreeNode || !investOrg.isLeaf()) {
                throw new BizRuleException(
                        ResManager.loadKDString("无效的投资单位编码或被投资单位编码", "ScriptBuiltinInvokeHelper_10",
                                "fi-bcm-business", new Object[]{}));
            }
        }

        if ("delOwnership".equals(method) && !"all".equalsIgnoreCase(splits[1])) {
            IDNumberTreeNode investedOrg = MemberReader.findEntityMemberByNum(outline.getModelNum(), splits[1]);
            if (investedOrg == IDNumberTreeNode.NotFoundTreeNode || !investedOrg.isLeaf()) {
                throw new BizRuleException(
                        ResManager.loadKDString("无效的投资单位编码或被投资单位编码", "ScriptBuiltinInvokeHelper_10",
                                "fi-bcm-business", new Object[]{}));
            }
        }

    }

    /**
     * Splits at the first "_" only, so "A_B_C" gives investor "A" and investee "B_C". Throws when
     * the input is exactly "All_All" or has no "_". It also throws when either side is neither
     * "All" nor a known member: the investor is looked up in the inter-company dimension and the
     * investee in the entity dimension, with no leaf check. Empty input returns an empty pair,
     * which callers treat as no filter.
     */
    private static Pair<String, String> checkParameter(String investAndInvestedPair, IOutline outline, String methodName) {
        if (StringUtils.isEmpty(investAndInvestedPair)) {
            //参数为空时不按投资对儿过滤
            return Pair.onePair("", "");
        }
        String[] pair = investAndInvestedPair.split("_", 2);
        boolean valid = investAndInvestedPair.equals("All_All")
                || pair.length != 2
                || !isValidInternalCompany(outline, pair[0])
                || !isValidOrg(outline, pair[1]);
        if (valid) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptfunctionParameterError"),
                    new Object[]{methodName, investAndInvestedPair});
        }
        return Pair.onePair(pair[0], pair[1]);
    }

    /**
     * 校验组织有效性
     *
     * @param outline 模型信息
     * @param org     组织编码
     * @return true or false
     */
    private static boolean isValidInternalCompany(IOutline outline, String org) {
        // True for the literal "All" or for any inter-company member with this number, whether
        // leaf or not.
        return "All".equals(org) || MemberReader.findMemberByNumber(outline.getModelNum(),
                DimEntityNumEnum.INTERCOMPANY.getNumber(), org) != IDNumberTreeNode.NotFoundTreeNode;
    }

    /**
     * 校验组织有效性
     *
     * @param outline 模型信息
     * @param org     组织编码
     * @return true or false
     */
    private static boolean isValidOrg(IOutline outline, String org) {
        // Same rule as isValidInternalCompany, applied to the entity dimension.
        return "All".equals(org)
                || MemberReader.findEntityMemberByNum(outline.getModelNum(), org) != IDNumberTreeNode.NotFoundTreeNode;
    }

    /**
     * Empty or null input gives an empty array. Every stored percentage is divided by 100 with
     * trailing zeros stripped: 35.5000 becomes 0.355 and 100.00 becomes 1. Static and dynamic rows
     * use different key sets, matching the columns getInvRelations selects from each table.
     */
    private static JSONArray createJsonArray(String ownType, DynamicObjectCollection invrelations, boolean isDynamic) {
        JSONArray array = new JSONArray();
        if (CollectionUtils.isEmpty(invrelations)) {
            return array;
        }
        BigDecimal divide = new BigDecimal("100");
        if (!isDynamic) {
            invrelations.forEach(e -> {
                JSONObject jsonOb = new JSONObject();
                // 合并组织
                jsonOb.put("Entity", e.get("orgunit.number"));
                // 投资公司
                jsonOb.put("Invest", e.get("shareholder.number"));
                // 被投资公司
                jsonOb.put("Invested", e.get("investeecompany.number"));
                // 等效股比
                jsonOb.put("CalcPOWN", e.getBigDecimal("equvscale").divide(divide).stripTrailingZeros());
                // 确认持股比例
                jsonOb.put("FinPOWN", e.getBigDecimal("confirmscale").divide(divide).stripTrailingZeros());
                jsonOb.put("PMIN", e.getBigDecimal("minconfirmscale").divide(divide).stripTrailingZeros());
                // The two extra flags appear only for direct holdings. Other static types leave
                // out the EQMethod and INVPL keys entirely.
                if (OWNER_TYPE_D.equals(ownType)) {
                    jsonOb.put("EQMethod", e.get("isusedinvrule"));
                    // 已确认
                    jsonOb.put("INVPL", e.get("isconfirmed"));
                }
                array.add(jsonOb);
            });
        } else {
            // Dynamic rows take the consolidation org from merge.number rather than
            // orgunit.number. They expose both the original and the confirmed opening, closing and
            // change ratios.
            invrelations.forEach(e -> {
                JSONObject jsonOb = new JSONObject();
                // 合并组织
                jsonOb.put("Entity", e.get("merge.number"));
                // 投资公司
                jsonOb.put("Invest", e.get("shareholder.number"));
                // 被投资公司
                jsonOb.put("Invested", e.get("investeecompany.number"));
                // 期初股比
                jsonOb.put("BegPOWN", e.getBigDecimal("openscale").divide(divide).stripTrailingZeros());
                // 期末股比
                jsonOb.put("EndPOWN", e.getBigDecimal("sharescale").divide(divide).stripTrailingZeros());
                // 变动股比
                jsonOb.put("MovPOWN", e.getBigDecimal("changescale").divide(divide).stripTrailingZeros());
                // 确认期初持股比例
                jsonOb.put("FinBegPOWN", e.getBigDecimal("confirmopenscale").divide(divide).stripTrailingZeros());
                // 确认期末持股比例
                jsonOb.put("FinEndPOWN", e.getBigDecimal("confirmsharescale").divide(divide).stripTrailingZeros());
                // 确认变动持股比例
                jsonOb.put("FinMovPOWN", e.getBigDecimal("confirmchangescale").divide(divide).stripTrailingZeros());
                array.add(jsonOb);
            });

        }
        return array;
    }


    /**
     * 查询股权信息
     *
     * @param ownType          类型
     * @param dimScope         范围条件
     * @param outline          上下文
     * @param isDynamic        是否查找动态股比
     * @return 股权关系数据
     */
    private static DynamicObjectCollection getInvRelations(String ownType, Object dimScope, IOutline outline,
                                                           boolean isDynamic) {
        // Maps each dimension number to its member numbers. A String scope is parsed by
        // BizRuleUtil and limited to OWNER_SHIP_DIM_LIST, giving one member per dimension. A
        // ScopeInfo that is not an XDMScopeInfo adds every filter value, and any other non-empty
        // object throws.
        Map<String, List<String>> dimMaps = new HashMap<>(4);
        if (dimScope != null && StringUtils.isNotEmpty(dimScope.toString())) {
            if (dimScope instanceof String) {
                Map<String, String> dimMap = BizRuleUtil.parseDimStr(outline.getModelNum(), (String) dimScope);
                BizRuleUtil.checkDimMap(OWNER_SHIP_DIM_LIST, dimMap, ResManager.loadKDString(
                        "getOwnership函数维度组合参数只能指定情景、财年、期间和组织！",
                        "ScriptBuiltinInvokeHelper_2", "fi-bcm-business", new Object[]{}));
                for (Map.Entry<String, String> entry : dimMap.entrySet()) {
                    dimMaps.putIfAbsent(entry.getKey(), new ArrayList<>(10));
                    dimMaps.get(entry.getKey()).add(entry.getValue());
                }
            } else if (dimScope instanceof ScopeInfo && !(dimScope instanceof XDMScopeInfo)) {
                ScopeInfo scopeInfo = (ScopeInfo) dimScope;
                Collection<DimensionFilterItem> filters = scopeInfo.getFilters();
                for (DimensionFilterItem filter : filters) {
                    dimMaps.putIfAbsent(filter.getName(), new ArrayList<>(10));
                    dimMaps.get(filter.getName()).addAll(filter.getValues());
                }
            } else {
                throw new BizRuleException(
                        ResManager.loadKDString("getOwnership函数的维度范围参数错误", "ScriptBuiltinInvokeHelper_15",
                                "fi-bcm-business", new Object[]{}));
            }
        }
        // Scenario, year and period must each resolve to one member, because the query below
        // filters on a single id for each. Several entities are allowed. Example: a scope with two
        // periods throws here, while two consolidation orgs do not.
        boolean isMatch = dimMaps.keySet().stream().anyMatch(
                dim -> OWNER_SHIP_DIM_LIST.contains(dim) && !DimTypesEnum.ENTITY.getNumber().equals(dim)
                        && dimMaps.get(dim).size() > 1);
        if (isMatch) {
            throw new BizRuleException(
                    ResManager.loadKDString(
                            "当指定scope范围作为getOwnership函数的上下文维度组合参数时，只允许组织可以指定层级，情景、财年和期间只能设置单一成员",
                            "ScriptBuiltinInvokeHelper_16", "fi-bcm-business", new Object[]{}));
        }
        String modelNum = outline.getModelNum();
        Long modelId = MemberReader.findModelIdByNum(modelNum);

        Set<Long> orgIds = new HashSet<>(16);
        // Without an entity in the scope, the current context entity is used, and it must be a
        // non-leaf node. When entities are given, unknown and leaf members are dropped silently,
        // and the call fails only if none remain.
        if (dimMaps.get(DimTypesEnum.ENTITY.getNumber()) == null) {
            Long orgId = outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p1;
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNum, orgId);
            if (orgNode.isLeaf()) {
                throw new BizRuleException(
                        ResManager.loadKDString("getOwnership函数只能获取合并组织的所有权设置！", "ScriptBuiltinInvokeHelper_4",
                                "fi-bcm-business", new Object[]{}));
            }
            orgIds.add(orgId);
        } else {
            dimMaps.get(DimTypesEnum.ENTITY.getNumber()).forEach(entity -> {
                IDNumberTreeNode node = MemberReader.findEntityMemberByNum(modelNum, entity);
                if (node != IDNumberTreeNode.NotFoundTreeNode && !node.isLeaf()) {
                    orgIds.add(node.getId());
                }
            });
            if (CollectionUtils.isEmpty(orgIds)) {
                throw new BizRuleException(
                        ResManager.loadKDString("getOwnership函数只能获取合并组织的所有权设置！", "ScriptBuiltinInvokeHelper_4",
                                "fi-bcm-business", new Object[]{}));
            }
        }
        //默认当前公式的指针
        Long scenarioId = dimMaps.get(DimTypesEnum.SCENARIO.getNumber()) == null
                ? outline.getComputingContext().getScopeItems().get(PresetConstant.SCENE_DIM).p1
                : MemberReader.findScenaMemberByNum(modelNum, dimMaps.get(DimTypesEnum.SCENARIO.getNumber()).get(0))
                .getId();
        // Scenario, year and period each take the first listed member, or the context id when none
        // is given. The uniqueness check above makes the first member the only one. An id of -1
        // from a lookup is treated as a member that was not found and throws just below.
        Long fyId = dimMaps.get(DimTypesEnum.YEAR.getNumber()) == null
                ? outline.getComputingContext().getScopeItems().get(PresetConstant.FY_DIM).p1
                : MemberReader.findFyMemberByNum(modelNum, dimMaps.get(DimTypesEnum.YEAR.getNumber()).get(0)).getId();
        Long periodId = dimMaps.get(DimTypesEnum.PERIOD.getNumber()) == null
                ? outline.getComputingContext().getScopeItems().get(PresetConstant.PERIOD_DIM).p1
                : MemberReader.findPeriodMemberByNum(modelNum, dimMaps.get(DimTypesEnum.PERIOD.getNumber()).get(0))
                .getId();
        // 单个成员不存在判定
        if (scenarioId == -1 || fyId == -1 || periodId == -1) {
            throw new BizRuleException(
                    ResManager.loadKDString("getOwnership函数指定的上下文维度或维度成员无效！", "ScriptBuiltinInvokeHelper_3",
                            "fi-bcm-business", new Object[]{}));
        }

        // Common filter for both tables: the model plus the single scenario, year and period ids.
        // The entity and type conditions are added per branch.
        QFilter qf = new QFilter("model", "=", modelId)
                .and(new QFilter("scenario", "=", scenarioId))
                .and(new QFilter("year", "=", fyId))
                .and(new QFilter("period", "=", periodId));


        // Dynamic codes must be change types of this model, or the same type error as in
        // getOwnership is raised. Rows are limited to the collected consolidation orgs,
        // group-level change-type records and status "0".
        if (isDynamic) {
            Map<String, ChangeTypeModel> invChangetypeModel =
                    InvestServiceHelper.getInvChangetypeModel(modelId);
            if (!invChangetypeModel.containsKey(ownType)) {
                throw new BizRuleException(ResManager.loadKDString(
                        "getOwnership函数必须指定股权数据类型参数，且只能是“D”（获取直接持股）、“A”（等效持股加法）、“M”（等效持股乘法）、“SLU”（本级联合持股）、“DLU”（跨级联合持股）、“UD1~UD20”（自定义股权1~20）、及动态股比类型编码！",
                        "ScriptBuiltinInvokeHelper_1", "fi-bcm-business", new Object[]{}));
            }
            qf.and(new QFilter("merge", "in", orgIds))
                    .and(new QFilter("invchangetype.number", "=", ownType)
                            .and("level", "=", InvDynamicStockRatioConstant.LevelEnum.GROUP_CHANGE_TYPE.getCode())
                            .and(new QFilter("status", "=", "0")));

            // The column list matches what createJsonArray reads for dynamic output. A new JSON
            // field needs its column added here as well.
            return QueryServiceHelper
                    .query("bcm_dynamicstockratio",
                            "shareholder.number,investeecompany.number,openscale,sharescale,changescale,"
                                    + "confirmopenscale,confirmsharescale,confirmchangescale,merge.number", qf.toArray());
        } else {
            // Static rows use the relation-type value mapped from the script code and exclude rows
            // flagged with isdelete. The selected columns are exactly those createJsonArray reads
            // for static output.
            qf.and(new QFilter("orgunit", "in", orgIds))
                    .and(new QFilter("invrelatype", "=", OWNER_TYPE_MAP.get(ownType))
                            .and(new QFilter("isdelete", "=", "0")));

            return QueryServiceHelper
                    .query("bcm_invrelation",
                            "shareholder.number,investeecompany.number,equvscale,"
                                    + "confirmscale,invrelatype,minconfirmscale,isusedinvrule,isconfirmed,orgunit.number",
                            new QFilter[]{qf});
        }
    }


    /**
     * 投资信息
     *
     * @param solution     方案编码
     * @param outline
     * @param customParams 参数1：投资对儿；参数2：是否内部
     * @return 投资信息列表
     */
    public static JSONArray getInvestInfo(String solution, IOutline outline, String[] customParams) {
        // customParams must hold at least two entries: the investor_investee pair and the internal
        // flag, and either may be empty. The solution number must exist in this model, or
        // checkSolution throws.
        long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
        long invCaseId = checkSolution(solution, modelId, "getInvestInfo");

        Pair<String, String> investAndInvestedPair = checkParameter(customParams[0], outline, "getInvestInfo");
        Boolean isInternal = checkInternal(customParams[1]);

        String filterInvestOrg = investAndInvestedPair.p1;
        String filterInvestedOrg = investAndInvestedPair.p2;

        // 查询投资信息
        DynamicObjectCollection invShareRelations = InvestServiceHelper.queryInvShareRelaByModelID(modelId, invCaseId);
        // Change types from model 0 and from the current model are merged into one id-to-number
        // map. When two rows share an id the later one wins. Records whose change type is missing
        // from the map get an empty changeType.
        QFilter filter = new QFilter("enable", "=", "1").and(
                new QFilter("model", "in", new Long[]{0L, modelId}));
        DynamicObjectCollection invChangeTypes = QueryServiceHelper
                .query("bcm_invchangetype", "id,number", filter.toArray());
        Map<Long, String> invChangeMap = invChangeTypes.stream().collect(
                Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("number"), (v1, v2) -> v2));
        JSONArray jsonArray = new JSONArray();
        // Each record's shareholder and investee ids are resolved to member numbers and compared
        // with the pair. An empty side or "All" matches anything. When the internal filter is
        // given, only records whose isout value equals it are kept.
        invShareRelations.stream().filter(invShare -> {
            if (StringUtils.isNotEmpty(filterInvestOrg) && !StringUtils.equals("All", filterInvestOrg)
                    && !StringUtils.equals(filterInvestOrg, MemberReader
                    .findMemberById(outline.getModelNum(), DimEntityNumEnum.INTERCOMPANY.getEntityNum(),
                            invShare.getLong("shareholder")).getNumber())) {
                return false;
            }

            if (StringUtils.isNotEmpty(filterInvestedOrg) && !StringUtils.equals("All", filterInvestedOrg)
                    && !StringUtils
                    .equals(filterInvestedOrg, MemberReader
                            .findEntityMemberById(outline.getModelNum(), invShare.getLong("investeecompany"))
                            .getNumber())) {
                return false;
            }

            if (isInternal != null && isInternal != invShare.getBoolean("isout")) {
                return false;
            }
            return true;
        }).forEach(invShare -> {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("invest", MemberReader
                    .findMemberById(outline.getModelNum(), DimEntityNumEnum.INTERCOMPANY.getEntityNum(),
                            invShare.getLong("shareholder"))
                    .getNumber());
            jsonObject.put("invested", MemberReader
                    .findEntityMemberById(outline.getModelNum(), invShare.getLong("investeecompany")).getNumber());
            // isInternal is "Y" exactly when the record's isout flag is true.
            jsonObject.put("isInternal", invShare.getBoolean("isout") ? "Y" : "N");
            jsonObject.put("changeType", invChangeMap.containsKey(invShare.getLong("invchangetype")) ? invChangeMap
                    .get(invShare.getLong("invchangetype")) : "");
            jsonObject.put("currency", MemberReader
                    .findCurrencyMemberById(outline.getModelNum(), invShare.getLong("holderec"))
                    .getNumber());
            // investdate is parsed and reformatted as yyyy-MM-dd. A parse failure yields an empty
            // string instead of failing the whole call.
            try {
                Date investdate = DateTimeUtils.parseDate(invShare.getString("investdate"), "yyyy-MM-dd");
                jsonObject.put("investDate", DateTimeUtils.format(investdate, "yyyy-MM-dd"));
            } catch (ParseException e) {
                jsonObject.put("investDate", "");
            }
            // Stored ratios are percentages. An empty value becomes "", and anything else is
            // divided by 100 without stripping zeros, so 60.00 becomes 0.60.
            jsonObject.put("changePOWN", StringUtils.isEmpty(invShare.getString("changescale")) ? "" : new BigDecimal(
                    invShare.getString("changescale")).divide(new BigDecimal(100)));
            jsonObject.put("endPOWN", StringUtils.isEmpty(invShare.getString("sharescale")) ? "" : new BigDecimal(
                    invShare.getString("sharescale")).divide(new BigDecimal(100)));
            jsonObject.put("isControled", invShare.getBoolean("iscontrol") ? "Y" : "N");
            jsonObject.put("amount", invShare.getString("investamount"));
            jsonObject.put("remark", invShare.getString("remark"));
            jsonArray.add(jsonObject);
        });
        return jsonArray;
    }

    /**
     * true/false/传入参数异常
     *
     * @param internal
     * @return
     */
    private static Boolean checkInternal(String internal) {
        // Exactly "true" or "false" in lower case becomes a filter value. Null or empty returns
        // null, meaning no internal filter. Anything else throws with the getInvestInfo name.
        Boolean isInternal = null;
        if ("true".equals(internal) || "false".equals(internal)) {
            isInternal = Boolean.parseBoolean(internal);
        } else {
            if (StringUtils.isNotEmpty(internal)) {
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptfunctionInternalError"),
                        new Object[]{"getInvestInfo"});
            }
        }
        return isInternal;
    }

    private static long checkSolution(String solution, long modelId, String methodName) {

        // Looks up the share case by number within the model and returns its id. An unknown number
        // throws a script error that carries methodName.
        DynamicObject invCase = QueryServiceHelper.queryOne("bcm_invsharecase", "id,number",
                new QFilter("model", "=", modelId).and("number", "=", solution).toArray());
        if (invCase == null) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptfunctionSolutionError"),
                    new Object[]{methodName});
        }
        return invCase.getLong("id");
    }

    /**
     * Translates a ChangeEnum index string to N, A or D. Any other value, null included, gives an
     * empty string.
     */
    private static String formatChangeWay(String changeWay) {
        if (ChangeEnum.NoChange.getIndex().equals(changeWay)) {
            return "N";
        }
        if (ChangeEnum.Increase.getIndex().equals(changeWay)) {
            return "A";
        }
        if (ChangeEnum.Decrease.getIndex().equals(changeWay)) {
            return "D";
        }
        return "";
    }

    /**
     * Builds a filter on model and share case. It keeps rows where issamemon is true, or where
     * issamemon is false and sharescale is non-zero. It then bounds investdategroup by report
     * type, using the year and period short numbers from ctxDims.
     */
    private static QFilter initQFilter(long modelId, long invCaseId, String reportType, Map<String, String> ctxDims) {
        QFilter filter = new QFilter("model", "=", modelId).and("sharecase", "=", invCaseId);
        //过滤股权现值=0的数据
        QFilter notzeroFilter = new QFilter("issamemon", "=", Boolean.TRUE);
        QFilter notzeroFilter1 = new QFilter("issamemon", "=", Boolean.FALSE)
                .and("sharescale", "!=", BigDecimal.ZERO);

        QFilter mergeFilter = notzeroFilter.or(notzeroFilter1);
        filter.and(mergeFilter);
        String year = ctxDims.get(DimTypesEnum.YEAR.getShortNumber());
        String period = ctxDims.get(DimTypesEnum.PERIOD.getShortNumber());

        // For the ALL report type, everything invested up to the end of the context period is
        // included.
        if (ReportTypeEnum.ALL.getValue().equals(reportType)) {
            // 年月
            Date endDate = PeriodUtils.calcStartAndEndDate(modelId, year, period)[1];
            filter.and("investdategroup", "<=", endDate);
        } else if (ReportTypeEnum.YEAR.getValue().equals(reportType)) {
            // 年度
            if (year.startsWith("FY")) {
                // Year codes must start with FY, and the rest is parsed as an integer: "FY2023"
                // gives 2023. The cleared Calendar then holds midnight on 1 January of that year
                // in the default time zone, so the range runs from the year start to the period
                // end. A year without the FY prefix gets no date bound at all.
                int realYear = Integer.parseInt(year.substring(2));

                Calendar calendar = Calendar.getInstance();
                calendar.clear();
                //设置年
                calendar.set(Calendar.YEAR, realYear);
                Date beginDate = calendar.getTime();
                filter.and("investdategroup", ">=", beginDate);

                Date endDate = PeriodUtils.calcStartAndEndDate(modelId, year, period)[1];

                filter.and("investdategroup", "<=", endDate);
            }
        } else if (ReportTypeEnum.MONTH.getValue().equals(reportType)) {
            // 月度
            Date[] datearr = PeriodUtils.calcStartAndEndDate(modelId, year, period);
            // For the MONTH report type, the range runs inclusively from the period's start date
            // to its end date.
            Date endDate = datearr[1];
            Date startDate = datearr[0];
            filter.and("investdategroup", ">=", startDate);
            filter.and("investdategroup", "<=", endDate);
        }
        return filter;
    }

    /**
     * True for anything other than the YEAR, MONTH and ALL report-type values, null included.
     */
    private static boolean invalidReportType(String reportType) {
        return !ReportTypeEnum.YEAR.getValue().equals(reportType) && !ReportTypeEnum.MONTH.getValue()
                .equals(reportType) && !ReportTypeEnum.ALL.getValue().equals(reportType);
    }


    /**
     * 从缓存中获取指定合并组织下起始公司到终止公司之间的持股路径及比例
     * <p>
     * 每条路径以数组返回，依次为路径上的公司编码，最后一位为比例
     *
     * @param key
     * @param parent
     * @param startEntity
     * @param endEntity
     * @return JSONArray
     */
    public static JSONArray getOwnershipMap(IOutline outline, String key, String parent, String startEntity, String endEntity) {
        // The parent is resolved as an entity member to find its share case for the current
        // scenario. When no case is found caseId becomes 0, so the cache key ends in "_0".
        Long entityId = MemberReader.findEntityMemberByNum(outline.getModelNum(), parent).getId();
        Long caseId = InvShareCaseSetHelper
                .findShareCaseByOrg(MemberReader.findModelIdByNum(outline.getModelNum()),
                        outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Scenario.getNumber()).p1,
                        Collections.singleton(entityId)).get(entityId);
        if (caseId == null) {
            caseId = 0L;
        }

        String newKey = key + "_" + caseId;

        // The cached value is cast to a Guava table, with parent numbers as rows and "start->end"
        // strings as columns. The supplier creates an empty HashBasedTable for the case where
        // nothing is held under the key.
        Table<String, String, Object> holderWalkPaths = (Table<String, String, Object>) CacheGenFactory.getCommonCache().
                getOrLoad(newKey, HashBasedTable::create);

        // The column key joins the two codes with "->": start "A" and end "C" give "A->C". A
        // missing cell returns null and leads to an empty array.
        List<HoldingCalcContext.WalkPath> walkPaths = (List<HoldingCalcContext.WalkPath>) holderWalkPaths.get(parent, startEntity + "->" + endEntity);
        JSONArray pathArray = new JSONArray();
        if (CollectionUtils.isNotEmpty(walkPaths)) {
            // Each path string is split on "->" and its scale is appended last. Path "A->B->C"
            // with scale 0.5600 becomes ["A","B","C",0.56]. A null scale is appended as "", and
            // empty paths are skipped. Passing through toPlainString keeps values such as 10 out
            // of exponent form.
            walkPaths.forEach(walkPath -> {
                if (StringUtils.isNotEmpty(walkPath.getPath())) {
                    String[] split = walkPath.getPath().split("->");
                    JSONArray onePath = new JSONArray();
                    Collections.addAll(onePath, split);
                    onePath.add(walkPath.getScale() == null ? ""
                            : new BigDecimal(walkPath.getScale().stripTrailingZeros().toPlainString()));
                    pathArray.add(onePath);
                }
            });
        }
        return pathArray;
    }

    /**
     * 判断指定报表的编制状态是否与指定状态一致
     * <p>
     * 参数1：报表编码，多个以逗号隔开；参数2：状态编码（U/I/C/S）；参数3：维度成员组合（可选）
     * <p>
     * 同一模板组内任一版本的报表满足状态即视为匹配；状态为U时，所有指定报表均不存在实例才返回true
     * @param customParams
     * @return
     */
    public static boolean isRptStatMatched(Outline outline, Object[] customParams) {
        // The arguments are report codes, a status code and an optional member combination, all
        // Strings. A non-String argument fails early with a plain message.
        if (!(customParams[0] instanceof String) || !(customParams[1] instanceof String)) {
            throw new BizRuleException("params type error");
        }

        if (customParams.length == 3 && !(customParams[2] instanceof String)) {
            throw new BizRuleException("params type error");
        }

        String rptCodes = customParams[0].toString();
        String statCode = customParams[1].toString();
        String dimStr = customParams.length == 3 ? customParams[2].toString() : "";

        Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
        // Templates arrive sorted by sequence, number and version number, so each group's id list
        // always starts with the same template. numToDyn keeps the last template seen for a
        // repeated number.
        DynamicObjectCollection templates = getTemplates(modelId);
        Map<Long, List<Long>> groupToIds = new HashMap<>();
        Map<String, DynamicObject> numToDyn = new HashMap<>();
        for (DynamicObject template : templates) {
            long groupId = template.getLong("group");
            long templateId = template.getLong("id");
            groupToIds.putIfAbsent(groupId, new ArrayList<>());
            groupToIds.get(groupId).add(templateId);
            numToDyn.put(template.getString("number"), template);
        }

        Set<String> selects = new HashSet<>(16);
        // Codes are split on commas without trimming, so "R1, R2" looks up " R2" and fails the
        // check below. Trailing commas are dropped by String.split, and duplicates collapse in the
        // set.
        if (rptCodes.contains(SPLIT)) {
            selects.addAll(Arrays.stream(rptCodes.split(SPLIT)).collect(Collectors.toSet()));
        } else {
            selects.add(rptCodes);
        }

        // Every code must name an enabled preparation template of this model, and the status code
        // must be one of BizRuleReportStatusEnum's status codes.
        if (!numToDyn.keySet().containsAll(selects)) {
            throw new BizRuleException(ResManager.loadKDString("isRptStatMatched函数指定了无效的报表编码", "ScriptBuiltinInvokeHelper_17", "fi-bcm-business", new Object[0]));
        }
        if (!BizRuleReportStatusEnum.getAllStatus().contains(statCode)) {
            throw new BizRuleException(ResManager
                    .loadKDString("isRptStatMatched函数指定了无效的报表编制状态编码，有效的状态编码为： U表示未编制，I表示编制中，C表示编制完成，S表示已上报",
                            "ScriptBuiltinInvokeHelper_18", "fi-bcm-business", new Object[0]));
        }

        // Unspecified dimensions fall back to the context, and currency falls back to the entity's
        // own currency. The entity number is then resolved to an id.
        Map<String, String> dimMaps = checkAndResolveDimStr(outline, dimStr, "isRptStatMatched");

        IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(outline.getModelNum(), dimMaps.get(DimTypesEnum.ENTITY.getNumber()));
        if (entityNode == IDNumberTreeNode.NotFoundTreeNode) {
            throw new BizRuleException("entity not found");
        }
        long entityId = entityNode.getId();

        Set<Long> templateIds = new HashSet<>(16);
        Set<Long> allVersionTemplateIds = new HashSet<>(16);
        // For each selected code, only the first template of its group is checked for distribution
        // to the entity, but reports are searched across every template in the group. Example: R1
        // in group [t1, t2] and R2 in group [t3] check t1 and t3, and query t1, t2 and t3.
        for (String sel : selects) {
            List<Long> groups = groupToIds.get(numToDyn.get(sel).getLong("group"));
            if (CollectionUtils.isNotEmpty(groups)) {
                templateIds.add(groups.get(0));
                allVersionTemplateIds.addAll(groups);
            }
        }

        // Every first-version template must be distributed to the chosen entity. Otherwise the
        // function throws rather than returning false.
        Map<Long, Set<Long>> tempToEntities = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelId, templateIds);
        for (Long templateId : templateIds) {
            Set<Long> entities = tempToEntities.get(templateId);
            if (entities == null || !entities.contains(entityId)) {
                throw new BizRuleException(ResManager
                        .loadKDString("isRptStatMatched函数指定的组织没有分配指定的模板编码",
                                "ScriptBuiltinInvokeHelper_20", "fi-bcm-business", new Object[0]));
            }
        }
        QFBuilder reportBuilder = getReportBuilder(outline, modelId, dimMaps, entityId, allVersionTemplateIds);

        if (BizRuleReportStatusEnum.getReportStatus(statCode) != ReportStatusEnum.UNWEAVE) {
            if (BizRuleReportStatusEnum.getReportStatus(statCode) == ReportStatusEnum.WEAVING) {
                reportBuilder.add("reportstatus", "in", Arrays
                        .asList(ReportStatusEnum.WEAVING.status(), ReportStatusEnum.BACK.status()));
            } else {
                reportBuilder
                        .add("reportstatus", "=", BizRuleReportStatusEnum.getReportStatus(statCode).status());
            }
        }
        Set<Long> completes = QueryServiceHelper.query("bcm_reportentity", "id,template", reportBuilder.toArray())
                .stream()
                .map(dyn -> dyn.getLong("template"))
                .collect(Collectors.toSet());
        // For U, the answer is true only when no selected report has any instance in this scope.
        // For other statuses, each selected code needs at least one template of its group among
        // the matching reports, and one code without a match makes the result false.
        if (BizRuleReportStatusEnum.getReportStatus(statCode) == ReportStatusEnum.UNWEAVE) {
            return completes.size() == 0;
        }
        if (completes.size() == 0) {
            return false;
        }
        for (String select : selects) {
            List<Long> versions = groupToIds.get(numToDyn.get(select).getLong("group"));
            if (versions.stream().noneMatch(completes::contains)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取指定报表列表的编制状态
     * <p>
     * 参数1：报表编码，多个以逗号隔开；参数2：维度成员组合（可选）
     * <p>
     * 按参数中报表的顺序返回各报表的状态，没有报表实例的返回U
     * @param customParams 参数列表
     * @return 返回结果字符串，逗号隔开
     */
    public static String getRptStats(Outline outline, Object[] customParams) {
        // Takes the same arguments as isRptStatMatched minus the status code: report codes and an
        // optional member combination.
        if (!(customParams[0] instanceof String)) {
            throw new BizRuleException("params type error");
        }

        if (customParams.length == 2 && !(customParams[1] instanceof String)) {
            throw new BizRuleException("params type error");
        }

        Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());

        String rptCodes = customParams[0].toString();
        String dimStr = customParams.length == 2 ? customParams[1].toString() : "";
        DynamicObjectCollection templates = getTemplates(modelId);
        Map<Long, List<Long>> groupToIds = new HashMap<>();
        // groupToNums and idToDyn let a report instance be traced from its template id back to a
        // requested code of the same group.
        Map<Long, Set<String>> groupToNums = new HashMap<>();
        Map<String, DynamicObject> numToDyn = new HashMap<>();
        Map<Long, DynamicObject> idToDyn = new HashMap<>();
        for (DynamicObject template : templates) {
            long groupId = template.getLong("group");
            long templateId = template.getLong("id");
            groupToIds.putIfAbsent(groupId, new ArrayList<>());
            groupToIds.get(groupId).add(templateId);
            groupToNums.putIfAbsent(groupId, new HashSet<>(16));
            groupToNums.get(groupId).add(template.getString("number"));
            numToDyn.put(template.getString("number"), template);
            idToDyn.put(templateId, template);
        }

        // A list rather than a set keeps the order and the duplicates of the requested codes, so
        // "R1,R2,R1" yields three statuses.
        List<String> selects = new LinkedList<>();
        if (rptCodes.contains(SPLIT)) {
            selects.addAll(Arrays.stream(rptCodes.split(SPLIT)).collect(Collectors.toList()));
        } else {
            selects.add(rptCodes);
        }

        if (!numToDyn.keySet().containsAll(selects)) {
            throw new BizRuleException(ResManager.loadKDString("getRptStats函数指定了无效的报表编码", "ScriptBuiltinInvokeHelper_21", "fi-bcm-business", new Object[0]));
        }


        Map<String, String> dimMaps = checkAndResolveDimStr(outline, dimStr, "getRptStats");

        IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(outline.getModelNum(), dimMaps.get(DimTypesEnum.ENTITY.getNumber()));
        if (entityNode == IDNumberTreeNode.NotFoundTreeNode) {
            throw new BizRuleException("entity not found");
        }
        long entityId = entityNode.getId();

        Set<Long> templateIds = new HashSet<>(16);
        Set<Long> allVersionTemplateIds = new HashSet<>(16);
        // Uses the same split as isRptStatMatched: the first template of each group is checked for
        // distribution, and every template of the group is queried.
        for (String sel : selects) {
            List<Long> groups = groupToIds.get(numToDyn.get(sel).getLong("group"));
            if (CollectionUtils.isNotEmpty(groups)) {
                templateIds.add(groups.get(0));
                allVersionTemplateIds.addAll(groups);
            }
        }

        Map<Long, Set<Long>> tempToEntities = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelId, templateIds);
        for (Long templateId : templateIds) {
            Set<Long> entities = tempToEntities.get(templateId);
            if (entities == null || !entities.contains(entityId)) {
                throw new BizRuleException(ResManager
                        .loadKDString("getRptStats函数指定的组织没有分配指定的模板编码",
                                "ScriptBuiltinInvokeHelper_22", "fi-bcm-business", new Object[0]));
            }
        }
        QFBuilder reportBuilder = getReportBuilder(outline, modelId, dimMaps, entityId, allVersionTemplateIds);

        Map<String, String> res = new HashMap<>();
        // Reports of all templates in the selected groups are fetched without a status filter, so
        // each instance found counts toward its code.
        DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity", "id,template,reportstatus", reportBuilder.toArray());
        for (DynamicObject report : reports) {
            long template = report.getLong("template");
            String reportStatus = report.getString("reportstatus");
            long group = idToDyn.get(template).getLong("group");
            // The instance is credited to the first requested code found among its group's
            // numbers. The translated script status is written when none is stored yet, or when
            // the stored string compares greater than this instance's raw reportstatus.
            Optional<String> first = groupToNums.get(group).stream().filter(selects::contains).findFirst();
            if (first.isPresent()) {
                String select = first.get();
                String status = res.get(select);
                if (status == null || status.compareTo(reportStatus) > 0) {
                    res.put(select, BizRuleReportStatusEnum.transReportStatus(ReportStatusEnum.getStatusEnumBy(reportStatus)));
                }
            }
        }

        // Codes without any instance report U. Output follows the request order and is joined with
        // the same comma separator used for parsing.
        StringJoiner stringJoiner = new StringJoiner(SPLIT);
        for (String select : selects) {
            String status = res.get(select);
            stringJoiner.add(status == null ? BizRuleReportStatusEnum.U.getStatus() : status);
        }

        return stringJoiner.toString();
    }

    /**
     * Report instances are filtered by model, scenario, year, period, currency and entity.
     * checkAndResolveDimStr fills each of those five dimensions first, so every lookup has a
     * member number. The template filter spans all templates the caller collected.
     */
    private static QFBuilder getReportBuilder(Outline outline, Long modelId, Map<String, String> dimMaps, long entityId, Set<Long> allVersionTemplateIds) {
        QFBuilder reportBuilder = new QFBuilder("model", "=", modelId);
        reportBuilder.add("scene", "=", MemberReader.findScenaMemberByNum(outline.getModelNum(), dimMaps.get(DimTypesEnum.SCENARIO.getNumber())).getId());
        reportBuilder.add("fyear", "=", MemberReader.findFyMemberByNum(outline.getModelNum(), dimMaps.get(DimTypesEnum.YEAR.getNumber())).getId());
        reportBuilder.add("period", "=", MemberReader.findPeriodMemberByNum(outline.getModelNum(), dimMaps.get(DimTypesEnum.PERIOD.getNumber())).getId());
        reportBuilder.add("currency", "=", MemberReader.findCurrencyMemberByNum(outline.getModelNum(), dimMaps.get(DimTypesEnum.CURRENCY.getNumber())).getId());
        reportBuilder.add("entity", "=", entityId);
        reportBuilder.add("template", "in", allVersionTemplateIds);
        return reportBuilder;
    }


    /**
     * 解析并校验维度成员组合，只允许指定情景、组织、财年、期间和币别
     * <p>
     * 未指定的维度取上下文中的成员，币别默认取组织的币别
     *
     * @param outline 计算域信息
     * @param dimStr  维度成员组合
     * @param method  函数名
     * @return 维度与成员组合
     */
    private static Map<String, String> checkAndResolveDimStr(Outline outline, String dimStr, String method) {
        // Parses and restricts the combination to RPT_STAT_DIM_LIST. Explicit members win, and
        // putIfAbsent fills only the missing dimensions from the member numbers held in the
        // context scope.
        Map<String, String> dimMaps = BizRuleUtil.parseDimStr(outline.getModelNum(), dimStr);
        BizRuleUtil.checkDimMap(RPT_STAT_DIM_LIST, dimMaps,
                String.format(ResManager
                                .loadKDString("%s函数指定了无效的维度成员组合，只允许指定情景、组织、财年、期间和币别",
                                        "ScriptBuiltinInvokeHelper_19", "fi-bcm-business", new Object[0]),
                        method));

        dimMaps.putIfAbsent(DimTypesEnum.ENTITY.getNumber(),
                outline.getComputingContext().getScopeItems().get(DimTypesEnum.ENTITY.getNumber()).p2);
        dimMaps.putIfAbsent(DimTypesEnum.SCENARIO.getNumber(),
                outline.getComputingContext().getScopeItems().get(DimTypesEnum.SCENARIO.getNumber()).p2);
        dimMaps.putIfAbsent(DimTypesEnum.YEAR.getNumber(),
                outline.getComputingContext().getScopeItems().get(DimTypesEnum.YEAR.getNumber()).p2);
        dimMaps.putIfAbsent(DimTypesEnum.PERIOD.getNumber(),
                outline.getComputingContext().getScopeItems().get(DimTypesEnum.PERIOD.getNumber()).p2);
        // Currency is filled last because it reads the entity, which by this point is either
        // explicit or taken from the context. The default is that entity's own currency.
        dimMaps.putIfAbsent(DimTypesEnum.CURRENCY.getNumber(), MemberReader
                .findEntityMemberByNum(outline.getModelNum(), dimMaps.get(DimTypesEnum.ENTITY.getNumber()))
                .getCurrency());
        return dimMaps;
    }

    /**
     * 获取模板列表
     *
     * @param modelId 模型Id
     * @return 模板DynamicObjectCollection对象
     */
    private static DynamicObjectCollection getTemplates(long modelId) {
        // Loads only enabled, common-type templates whose usage is preparation. The sort order
        // decides which template counts as a group's first version in the status functions.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
        qfBuilder.and("status", "=", TemplateModel.TplStatus.ENABLE.getStatuValue());
        qfBuilder.and("usage", "=", TemplateModel.UsageEnum.WEAVE.getStatuValue());
        return QueryServiceHelper.query("bcm_templateentity", "id,number,group", qfBuilder.toArray(),
                "sequence,number,versionnumber");
    }


    /**
     * Comma separator used both to parse report-code lists and to join the getRptStats output.
     */
    public static final String SPLIT = ",";

    /**
     * 获取指定成员按范围匹配到的成员Id
     *
     * @param modelId   模型Id
     * @param entityNum 维度实体编码
     * @param memId     成员Id
     * @param memNum    成员编码
     * @param rangeVal  范围
     * @return 成员Id集合
     */
    public static Set<Long> getPropertyMember(long modelId, String entityNum, long memId, String memNum, int rangeVal) {
        // Builds a range item from the member and the range value, then collects the id of every
        // item it matches through the callback. Duplicate ids collapse in the set.
        Set<Long> ids = new HashSet<>(16);
        MembRangeItem membRangeItem = new MembRangeItem(entityNum, memId, memNum, rangeVal, true, modelId);
        membRangeItem.matchItems(simpleItem -> ids.add(simpleItem.getId()));
        return ids;
    }
}
