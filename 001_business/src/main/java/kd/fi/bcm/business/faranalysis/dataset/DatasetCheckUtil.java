/*
 * Validates a dataset definition before it is saved. valid checks a DatasetDto's required fields,
 * lengths and measure rules, then loads the disclosure model's source type and hands the dimension
 * combination to checkExpression. checkExpression substitutes $name$ variables through
 * getReplacedVar, then checks characters, the dim.member shape, misuse of .All and .all, dimension
 * short numbers against FIDMDimService, and the syntax of members grouped in braces. The dimension
 * names taken from the substituted expression are then used to check the group-by and order-by
 * fields. Every failure is a thrown KDBizException; the DC/PC checks throw one carrying the error
 * code "tips".
 */
package kd.fi.bcm.business.faranalysis.dataset;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.disclosure.DatasetServiceHelper;
import kd.fi.bcm.business.disclosure.FIDMDimService;
import kd.fi.bcm.business.faranalysis.model.DatasetDto;
import kd.fi.bcm.business.faranalysis.uitl.FormulaCheckUtil;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.business.formula.model.fidm.VDmExFormula;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.disclosure.util.DmPeriodAndFyUtil;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Holds only static helpers and static constants, so no state is kept between calls.
 */
public class DatasetCheckUtil {

    private final static String ORG_RELA_SIGN = "_";

    /**
     * When extension models are not shown, this is the only measure value that valid accepts,
     * compared exactly and case-sensitively.
     */
    private static final String MONEY = "FMONEY";

    /**
     * The lazy group makes each pair of braces its own match, so "{a}x{b}" yields "{a}" and "{b}"
     * rather than one match spanning both.
     */
    private static final Pattern EXPRESSION_CHECK_MULTI_MUMBER_REGEX = Pattern.compile("\\{(.*?)\\}");

    /**
     * The range suffixes allowed after a dot inside a brace group. checkValidRange compares them
     * as exact strings.
     */
    private static final List<String> RANGE_NUMBER_LIST = Lists.newArrayList(RangeEnum.VALUE_10.getNumber(), RangeEnum.VALUE_20.getNumber(), RangeEnum.VALUE_30.getNumber(),
            RangeEnum.VALUE_40.getNumber(), RangeEnum.VALUE_50.getNumber(), RangeEnum.VALUE_60.getNumber(), RangeEnum.VALUE_70.getNumber(),
            RangeEnum.VALUE_90.getNumber(), RangeEnum.VALUE_110.getNumber());

    // 预置过程
    private final static List<String> presetProcess = Lists.newArrayList("CCTotal", "CCADJ", "CC",
            "EJE", "PRPT", "CADJ",
            "ARPT", "ADJ", "Rpt",
            "IRpt", "RAdj"
    );

    /**
     * Matched against the whole expression: the lookahead rejects a leading underscore, and only
     * letters, digits and - _ . , ; { } $ + may follow. "E.$all" passes, "_E.A" fails, and "E.A B"
     * fails on the space.
     */
    private static String validexp = "^(?!_)[A-Za-z0-9-_.,;{}$\\+\\-]+$";

    /**
     * Shared guard that turns a blank required field into a business exception carrying the given
     * localized message.
     */
    private static void checkNotBlank(String s, String msg) {
        if (StringUtils.isBlank(s)) {
            throw new KDBizException(msg);
        }
    }

    /**
     * Type and number are checked first, and every other check runs only when a name is present. A
     * blank name therefore falls through to the throw at the end, and only after type and number
     * have passed. isShowExtends switches between requiring an extension model and requiring the
     * FMONEY measure.
     */
    public static void valid(DatasetDto dto, boolean isShowExtends) {

        String expression = dto.getExpression();
        String type = dto.getType();

        checkNotBlank(dto.getType(), ResManager.loadKDString("“数据集类型”不能为空。", "DatasetCheckUtil_4", "fi-bcm-business", new Object[0]));
        checkNotBlank(dto.getNumber(), ResManager.loadKDString("“数据集编码”不能为空。", "DatasetCheckUtil_5", "fi-bcm-business", new Object[0]));

        if (dto.getName() != null && !StringUtils.isBlank(dto.getName())) {
            if (dto.getNumber().length() > 50)
                throw new KDBizException(ResManager.loadKDString("“数据集编码”长度不能超过50。", "DatasetCheckUtil_53", "fi-bcm-business", new Object[0]));

            Object name = dto.getName();
            if (Objects.nonNull(name) && StringUtils.isNotEmpty(name.toString())) {
                String remark;
                // A Map name holds several language values, so its length is measured on the value
                // for the current locale. Any other object is measured through toString. Both are
                // limited to 50 characters.
                if (name instanceof Map) {
                    remark = LocaleString.fromMap((Map) name).getLocaleValue();
                } else {
                    remark = name.toString();
                }
                if (remark != null && remark.length() > 50)
                    throw new KDBizException(ResManager.loadKDString("“数据集名称”长度不能超过50。", "DatasetCheckUtil_54", "fi-bcm-business", new Object[0]));
            }

            checkNotBlank(dto.getDataSrcType(), ResManager.loadKDString("“数据来源”不能为空。", "DatasetCheckUtil_7", "fi-bcm-business", new Object[0]));
            // The source system id must pass LongUtil.isvalidLong, so a null or otherwise rejected
            // id gives the "source system is empty" error.
            if (!LongUtil.isvalidLong(dto.getDataSrcId()))
                throw new KDBizException(ResManager.loadKDString("“取数来源体系”不能为空。", "DatasetCheckUtil_8", "fi-bcm-business", new Object[0]));
            checkNotBlank(expression, ResManager.loadKDString("“维度组合”不能为空。", "DatasetCheckUtil_9", "fi-bcm-business", new Object[0]));
            //类型为1时才校验缺省值不为空
            if ("1".equals(type)) checkNotBlank(dto.getDefValue(), ResManager.loadKDString("“缺省值”不能为空。", "DatasetCheckUtil_10", "fi-bcm-business", new Object[0]));

            // A null top count is allowed. Only values below zero are rejected.
            if (dto.getTop() != null && dto.getTop().intValue() < 0) {
                throw new KDBizException(ResManager.loadKDString("“前几数据”必须是正整数。", "DatasetCheckUtil_17", "fi-bcm-business", new Object[0]));
            }
            checkNotBlank(dto.getValue(), ResManager.loadKDString("“度量值”不能为空。", "DatasetCheckUtil_27", "fi-bcm-business", new Object[0]));
            // With extension models shown, an extension model id is required. Without them the
            // measure must be FMONEY, so the two flags never impose both rules.
            if (isShowExtends && !LongUtil.isvalidLong(dto.getExtendsModelId()))
                throw new KDBizException(ResManager.loadKDString("请选择“拓展模型”。", "DatasetCheckUtil_19", "fi-bcm-business", new Object[0]));
            if (!isShowExtends && !MONEY.equals(dto.getValue())) {
                throw new KDBizException(ResManager.loadKDString("“度量值”必须是FMONEY。", "DatasetCheckUtil_28", "fi-bcm-business", new Object[0]));
            }
            // A comma separates several measures, and type "1" may carry only one.
            if ("1".equals(type) && dto.getValue().contains(",")) {
                throw new KDBizException(ResManager.loadKDString("“度量值”只能有一个值。", "DatasetCheckUtil_29", "fi-bcm-business", new Object[0]));
            }
            if (expression.length() > 500) {
                throw new KDBizException(ResManager.loadKDString("“维度组合”长度不能超过500。", "DatasetCheckUtil_20", "fi-bcm-business", new Object[0]));
            }
            if (dto.getValue().length() > 50) {
                throw new KDBizException(ResManager.loadKDString("“度量值”长度不能超过50。", "DatasetCheckUtil_21", "fi-bcm-business", new Object[0]));
            }
            // Group-by and order-by are dereferenced without a null check, so callers must supply
            // non-null strings; empty strings pass.
            if (dto.getGroupBy().length() > 100) {
                throw new KDBizException(ResManager.loadKDString("“分组字段”长度不能超过100。", "DatasetCheckUtil_22", "fi-bcm-business", new Object[0]));
            }
            if (dto.getOrderBy().length() > 100) {
                throw new KDBizException(ResManager.loadKDString("“排序字段”长度不能超过100。", "DatasetCheckUtil_23", "fi-bcm-business", new Object[0]));
            }

            // Column members are required only when a column dimension is set, and at most five
            // comma-separated members are allowed. For example, "a,b,c,d,e,f" splits into six and
            // is rejected.
            if (StringUtils.isNotBlank((dto.getDimNum()))) {

                if (StringUtils.isBlank(dto.getMemberNum())) {
                    throw new KDBizException(ResManager.loadKDString("请选择列维成员。", "DatasetCheckUtil_3", "fi-bcm-business", new Object[0]));
                }

                String[] split = dto.getMemberNum().split(",");

                if (split.length > 5) {
                    throw new KDBizException(ResManager.loadKDString("列维成员最多选择5个。", "DatasetCheckUtil_37", "fi-bcm-business", new Object[0]));
                }
            }

            // The model's source type, together with the data source type and id, decides which
            // dimension short numbers checkValidDims accepts. isShowTips is true here, so the
            // DC/PC hints can be thrown.
            DynamicObject fidmmodel = DMDataReader.getModel(dto.getDiscmodelId());
            // 模型数据源类型
            String modelsourcetype = fidmmodel.getString("modelsourcetype");
            // exp is the expression after variable substitution. The dimension list below is built
            // from it, not from the raw expression.
            String exp = DatasetCheckUtil.checkExpression(expression, modelsourcetype, dto.getDiscmodelId(), dto.getDataSrcType(), dto.getDataSrcId(), true, null);
            // 校验维度重复
            FormulaCheckUtil.checkDimRepeatExpression(expression, null);

            String[] array = exp.split(",");
            if (array.length == 0) return;

            // Collects the dimension part of each dim.member item. For example, "E.A01,C.DC" gives
            // [E, C], which group-by and order-by fields must come from.
            List<String> lists = Lists.newArrayList();
            for (String ele : array) {
                if (ele.contains(".")) {
                    String[] pairs = VDmFormula.splitDimAndMemb(ele);
                    lists.add(pairs[0]);
                }
            }

            // Order matters: group-by fields must be known dimensions, then order-by fields must
            // appear in group-by, then order-by fields are checked again for existence and
            // repeats.
            checkExist(lists, dto.getGroupBy());
            checkExistGroup(dto.getGroupBy(), dto.getOrderBy());
            checkExist(lists, dto.getOrderBy());
            return;
        }
        // Reached only when the name is null or blank.
        throw new KDBizException(ResManager.loadKDString("“数据集名称”不能为空。", "DatasetCheckUtil_6", "fi-bcm-business", new Object[0]));
    }

    /**
     * 排序字段必须存在分组字段里
     */
    private static void checkExistGroup(String groupBy, String orderBy) {
        // Skipped when either side is blank. Membership is exact and case-sensitive. groupBy "E,C"
        // with orderBy "E,P" fails on P.
        if (StringUtils.isBlank(groupBy) || StringUtils.isBlank(orderBy)) return;
        String[] groupbys = groupBy.split(",");
        String[] orderBys = orderBy.split(",");

        Set<String> collect = Arrays.stream(groupbys).collect(Collectors.toSet());
        for (String g : orderBys) {
            if (!StringUtils.isEmpty(g) && !collect.contains(g)) {
                throw new KDBizException(String.format(ResManager.loadKDString("排序字段%1$s 不在分组字段%2$s中 。", "DatasetSingleNewPlugin_43", "fi-bcm-business", new Object[0]), g, groupBy));
            }
        }
    }

    /**
     * expression 中的字段必须在“维度组合”的维度中存在且不能重复
     */
    private static void checkExist(List<String> lists, String expression) {

        // Empty tokens from consecutive commas are skipped. A repeat is detected before the
        // existence check, so "E,E" fails as a duplicate on the second E even when E is a valid
        // dimension.
        if (StringUtils.isBlank(expression)) return;

        Set<String> set = new HashSet<>(8);
        String[] expressions = expression.split(",");
        for (String s : expressions) {
            if (!StringUtils.isEmpty(s)) {
                if (set.contains(s)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("“维度组合”中的%1$s 的 %2$s重复 。", "DatasetCheckUtil_35", "fi-bcm-business", new Object[0]), expression, s));
                }
                if (!lists.contains(s))
                    throw new KDBizException(String.format(ResManager.loadKDString("无法识别“维度组合”中的%1$s 的 %2$s，请确认该维度存在 。", "DatasetCheckUtil_34", "fi-bcm-business", new Object[0]), expression, s));
                set.add(s);
            }
        }
    }

    /**
     * 检查表达式合法性，并替换变量
     */
    public static String checkExpression(String oriExpression, String modelsourcetype, Long fidmmodelId, String datasrctype, Long modelId, boolean isShowTips, Map<String, Object> varParams) {
        // Variables are substituted before any check, so the pattern and dimension checks see the
        // actual values. A substituted value with characters outside the pattern fails here.
        String expression = DatasetCheckUtil.getReplacedVar(oriExpression, fidmmodelId, varParams);
        Pattern p = Pattern.compile(validexp);
        Matcher m = p.matcher(expression);

        if (!m.matches()) {
            throw new KDBizException(ResManager.loadKDString("“维度组合”不能包含`~!@#%^&*()+=|':'\\[\\]<>/?~！@#￥%……&*（）——+|【】‘；：“”’。，、？等特殊字符。", "DatasetCheckUtil_24", "fi-bcm-business", new Object[0]));
        }

        // Every comma-separated item must contain a dot and must not start or end with one. "E"
        // and "E." are both rejected.
        String[] expressions = expression.split(",");
        if (expressions != null && expressions.length > 0) {
            for (String exp : expressions) {
                if (!exp.contains(".")) {
                    throw new KDBizException(String.format(ResManager.loadKDString("无法识别“维度组合”中的维度成员 %s，请确认是否包含.分隔符 。", "DatasetCheckUtil_25", "fi-bcm-business", new Object[0]), exp));
                }

                if (exp.startsWith(".") || exp.endsWith(".")) {
                    throw new KDBizException(String.format(ResManager.loadKDString("请检查“维度组合”中的维度成员 %s。", "DatasetCheckUtil_26", "fi-bcm-business", new Object[0]), exp));
                }
            }
        }
        // ".All" is rejected only when ".AllYear" appears nowhere in the expression. ".all" is
        // checked separately and case-sensitively.
        if (!expression.contains(".AllYear") && expression.contains(".All")) {
            throw new KDBizException(ResManager.loadKDString("无法识别 “.All”，您想要使用的是 “$All”？", "DatasetCheckUtil_32", "fi-bcm-business", new Object[0]));
        }
        if (expression.contains(".all")) {
            throw new KDBizException(ResManager.loadKDString("无法识别 “.all”，您想要使用的是 “$all”？", "DatasetCheckUtil_33", "fi-bcm-business", new Object[0]));
        }

        // 校验维度、维度成员
        checkValidDims(expression, modelsourcetype, datasrctype, modelId, isShowTips);
        // 校验多维度成员
        checkMultiMumber(expression);
        return expression;
    }

    /**
     * Strict form: an unknown variable raises an error instead of being left in place.
     */
    public static String getReplacedVar(String formula, Long fidmmodelId, Map<String, Object> varParams) {
        return getReplacedVar(formula, fidmmodelId, varParams, true);
    }

    /**
     * Returns the formula unchanged when it is empty or the model id is not a valid long. Caller
     * values override only variables the model already defines; other keys are ignored. For
     * example, "E.$org$,C.DC" with org mapped to "A01" becomes "E.A01,C.DC".
     */
    public static String getReplacedVar(String formula, Long fidmmodelId, Map<String, Object> varParams, boolean isCheckVar) {
        // 还原变量
        if (org.apache.commons.lang3.StringUtils.isEmpty(formula) || !LongUtil.isvalidLong(fidmmodelId))
            return formula;
        String VARIABLE_SIGN = "$";
        Pattern VARIABLE_REGEX = Pattern.compile("\\" + VARIABLE_SIGN + "[a-zA-Z0-9_]+\\" + VARIABLE_SIGN);
        // Caller overrides are written into the map this query returns.
        Map<String, Object> dsVars = new DatasetServiceHelper().queryDatasetsVariable(fidmmodelId);
        if (Objects.nonNull(varParams)) {
            for (Map.Entry<String, Object> entry : varParams.entrySet()) {
                if (dsVars.containsKey(entry.getKey())) {
                    dsVars.put(entry.getKey(), entry.getValue());
                }
            }
        }
        Matcher m = VARIABLE_REGEX.matcher(formula);
        String originFormula = formula;
        String replacedFormula = originFormula;
        // Matching scans the original formula while substitution edits the copy, so substituted
        // values are never scanned for further variables. String.replace substitutes every
        // occurrence of a token at once.
        while (m.find()) {
            String originNumber = formula.substring(m.start(), m.end());
            String replacedString = originNumber;
            String varNumber = formula.substring(m.start() + 1, m.end() - 1);
            // In strict mode an undefined variable throws. In lenient mode it stays in the formula
            // as written.
            if (isCheckVar) {
                if (!dsVars.containsKey(varNumber)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("无法识别“维度组合”中的变量 %s，请确认该变量存在 。", "DatasetCheckUtil_31", "fi-bcm-business", new Object[0]), replacedString));
                }
                replacedFormula = replacedFormula.replace(replacedString, dsVars.get(varNumber).toString());
            } else {
                if (dsVars.containsKey(varNumber)) {
                    replacedFormula = replacedFormula.replace(replacedString, dsVars.get(varNumber).toString());
                }
            }
        }
        return replacedFormula;
    }


    /**
     * Each comma item's dimension must be a key of the short-number map for this model and source.
     * The member part, with one pair of surrounding braces stripped, is split on ";" and each
     * member is checked on its own. Bare "$cur" is skipped and never collected. Members of E, C
     * and BP, matched case-insensitively, are gathered for the DC/PC hint.
     */
    public static void checkValidDims(final String expression, final String modelsourcetype, final String datasrctype,
                                      final Long modelId, boolean isShowTips) {
        String[] expressions = expression.split(",");

        // Only the keys of the third tuple element are used, as the set of valid dimension short
        // numbers.
        Tuple<Long, String, Map<String, String>> result = new FIDMDimService().getShortNumbers(modelsourcetype, datasrctype, modelId, "");
        Map<String, String> shortNumber2Num = result.p3;
        List<String> entitys = new ArrayList<>(8);
        List<String> currencys = new ArrayList<>(8);
        List<String> processs = new ArrayList<>(8);

        for (String exp : expressions) {//$公司$;$币种$;FF7;Periodly.$cur;Yearly.$cur;BP.$all
            String[] values = VDmExFormula.splitDimAndMemb(exp);
            if (!shortNumber2Num.containsKey(values[0])) {
                throw new KDBizException(String.format(ResManager.loadKDString("无法识别“维度组合”中的维度 %s，请确认该维度在体系中 。", "DatasetCheckUtil_30", "fi-bcm-business", new Object[0]), values[0]));
            }
            if (values[1].startsWith("{") && values[1].endsWith("}")) {
                values[1] = values[1].substring(1, values[1].length() - 1);
            }
            String[] memSplitArr = values[1].split(";");
            for (String memItem : memSplitArr) {
                if (!"$cur".equalsIgnoreCase(memItem)) {
                    // An offset form of $cur must pass DmPeriodAndFyUtil.validCur and is allowed
                    // only on the FY and P dimensions. The error message shows the whole member
                    // part, not just the item.
                    if (memItem.toLowerCase().contains("$cur")) {
                        if (!DmPeriodAndFyUtil.validCur(memItem)) {
                            throw new KDBizException(String.format(ResManager.loadKDString("无法识别“维度组合”中的成员 %s，请确认$cur格式。", "DatasetCheckUtil_47", "fi-bcm-business", new Object[0]), values[1]));
                        }
                        if (!Objects.equals(values[0], "FY") && !Objects.equals(values[0], "P")) {
                            throw new KDBizException(String.format(ResManager.loadKDString("%s中$cur偏移公式仅支持财年期间。", "DatasetCheckUtil_2", "fi-bcm-business", new Object[0]), values[1]));
                        }
                    }

                    if ("E".equalsIgnoreCase(values[0])) {
                        entitys.add(memItem);
                    } else if ("C".equalsIgnoreCase(values[0])) {
                        currencys.add(memItem);
                    } else if ("BP".equalsIgnoreCase(values[0])) {
                        processs.add(memItem);
                    }
                }
            }
        }

        // The DC/PC checks raise "tips" exceptions, so they run only when the caller asks for
        // tips.
        if (isShowTips) {
            checkDcParentChildPattern(entitys, currencys, processs);
        }

    }

    /**
     * 维度组合中是否包含多维度成员 问题实例：{E.EDT,NGS;E.ODI;}
     */
    public static void checkMultiMumber(String expression) {
        // Inside braces, members must be separated by ";". "E.{A,B}" yields "A,B" and is rejected
        // for its comma. Groups that contain a dot go on to the range check, and empty groups from
        // "{}" are skipped.
        List<String> multiMumberList = findMultiMumber(expression);
        if (multiMumberList == null || multiMumberList.isEmpty()) {
            return;
        }
        for (String multiMumber : multiMumberList) {
            if (multiMumber == null || multiMumber.isEmpty()) {
                continue;
            }
            if (multiMumber.contains(",")) {
                throw new KDBizException(ResManager.loadKDString("非法字符“,”，您想要使用的是“;”。", "DatasetCheckUtil_36", "fi-bcm-business", new Object[0]));
            }
            if (multiMumber.contains(".")) {
                checkValidRange(multiMumber);
            }
        }

    }

    /**
     * Does nothing unless the currency members include DC or PC, matched case-sensitively. DC
     * without any BP member throws a tip first. Otherwise, a tip is thrown when some entity lacks
     * "_" and either PC is present or DC meets a preset process or $all in any case. Currencies
     * [DC], processes [EJE] and entities [A01] give a tip, while entities [P_A01] pass.
     */
    public static void checkDcParentChildPattern(List<String> entitys, List<String> currencys, List<String> processs) {

        if (!currencys.contains("DC") && !currencys.contains("PC")) {
            return;
        }

        if (currencys.contains("DC") && processs.size() == 0) {
            final String errInfo = ResManager.loadKDString("当前公式中过程维度缺失默认查询所有明细过程数据；但是公式中币种DC和某些过程组合需要组织父_子格式编码，请检查确认,如果不影响请忽略。", "DatasetCheckUtil_51", "fi-bcm-business", new Object[0]);
            throw new KDBizException(new ErrorCode("tips", errInfo));
        }

        Boolean flag = entitys.stream().anyMatch(s -> !s.contains("_"));
        if (flag && (currencys.contains("PC") || (currencys.contains("DC") && (processs.size() == 0 || processs.stream().anyMatch(s -> presetProcess.contains(s) || s.equalsIgnoreCase("$all")))))) {

            final String errInfo = ResManager.loadKDString("当币种存在DC且过程为非ERpt及其子成员或者币种存在PC时需要父_子格式,否则会取不到该组织的DC币别数据，如果不影响请忽略。", "DatasetCheckUtil_50", "fi-bcm-business", new Object[0]);
            throw new KDBizException(new ErrorCode("tips", errInfo));
        }

    }

    /**
     * Each ";" item that contains a dot must be exactly member.range with a listed range. "A.x.y"
     * splits into three parts and fails as a format error. Items without a dot are not checked.
     */
    public static void checkValidRange(String multiMumber) {

        String[] split = multiMumber.split(";");

        for (String s : split) {
            if (s.contains(".")) {
                String[] memberAndRange = s.split("\\.");
                if (memberAndRange.length != 2) {
                    throw new KDBizException(ResManager.loadKDString("数据集定义格式有误。", "DatasetCheckUtil_45", "fi-bcm-business", new Object[0]));
                }
                if (!RANGE_NUMBER_LIST.contains(memberAndRange[1])) {
                    throw new KDBizException(ResManager.loadKDString("请录入正确的范围。", "DatasetCheckUtil_46", "fi-bcm-business", new Object[0]));
                }
            }
        }
    }

    /**
     * Returns the inner text of each brace pair with the braces removed. The result is never null,
     * and "{}" contributes an empty string.
     */
    public static List<String> findMultiMumber(String expression) {
        Matcher matcher = EXPRESSION_CHECK_MULTI_MUMBER_REGEX.matcher(expression);
        List<String> list = new ArrayList<>(8);
        while (matcher.find()) {
            String findStr = matcher.group();
            // 去除首尾大括号
            list.add(findStr.substring(1, findStr.length() - 1));
        }
        return list;
    }

}
