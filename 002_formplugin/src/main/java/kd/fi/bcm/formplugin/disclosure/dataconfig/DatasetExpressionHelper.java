/*
 * Validates the dimension-combination expressions of disclosure datasets and extracts dimensions
 * from them. The dataset-level checkExpression overloads load the dataset, the report model and
 * the single-value dataset rows, choose the data source id, and pass each expression to the
 * string-level checkExpression. That method first substitutes $name$ variables through
 * getReplacedVar. It then checks characters, the comma-separated dim.member parts and the
 * .All/.all spellings, and finally calls checkValidDims against the model's dimension short
 * numbers and checkMultiMumber on brace groups. Every failed check throws KDBizException, and the
 * class keeps only static constants, with no mutable state.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.disclosure.FIDMDimService;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.business.formula.model.fidm.VDmExFormula;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.disclosure.util.DmPeriodAndFyUtil;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * All shown members are static, so callers use the class as a utility without creating instances.
 */
public class DatasetExpressionHelper {

    /**
     * Entity members written in parent_child form contain this sign, and checkDcParentChildPattern
     * flags entity members that lack it.
     */
    private static final String ORG_RELA_SIGN = "_";
    /**
     * The match is non-greedy, so "E.{A;B},C.{X}" yields two groups rather than one that spans
     * both.
     */
    private static final Pattern EXPRESSION_CHECK_MULTI_MUMBER_REGEX = Pattern.compile("\\{(.*?)\\}");
    /**
     * This whitelist is applied to the whole expression after variable substitution: letters,
     * digits and a small set of punctuation such as . , ; { } $ + and -, with a leading underscore
     * rejected by the lookahead.
     */
    private static String validexp = "^(?!_)[A-Za-z0-9-_.,;{}$\\+\\-]+$";
    /**
     * These are the range numbers accepted after the dot in a member.range item inside braces, as
     * checked by checkValidRange.
     */
    private static final List<String> RANGE_NUMBER_LIST = Lists.newArrayList(RangeEnum.VALUE_10.getNumber(), RangeEnum.VALUE_20.getNumber(),
            RangeEnum.VALUE_30.getNumber(), RangeEnum.VALUE_40.getNumber(), RangeEnum.VALUE_50.getNumber(),
            RangeEnum.VALUE_60.getNumber(), RangeEnum.VALUE_70.getNumber(), RangeEnum.VALUE_90.getNumber(),
            RangeEnum.VALUE_110.getNumber());

    /**
     * These process members, together with DC currency and an entity member lacking the
     * parent_child sign, trigger the second tip in checkDcParentChildPattern; List.contains
     * matches them case-sensitively.
     */
    private static final List<String> presetProcess = Lists.newArrayList("CCTotal","CCADJ","CC","EJE","PRPT","CADJ","ARPT","ADJ","Rpt","IRpt","RAdj");

    /**
     * 校验数据集公式
     *
     * @param dmModelId     报告实例id
     * @param datasetId     数据集id
     * @param datasetMutiId 多值数据集公式id
     * @param varParams     变量参数
     */
    public static void checkExpression(Long dmModelId, Long datasetId, Long datasetMutiId, Map<String, Object> varParams) {
        // When no dataset is found there is nothing to validate, so the method returns silently
        // instead of throwing.
        DynamicObject dataSet = DMDataReader.getDataSet(datasetId);
        if (Objects.isNull(dataSet)) {
            return;
        }
        DynamicObject fidmmodel = DMDataReader.getModel(dmModelId);
        String modelsourcetype = fidmmodel.getString("modelsourcetype");
        // The model's source type and model id are the defaults; a single-value dataset's own
        // datasrcid may replace datasrcid below.
        Long datasrcid = fidmmodel.getLong("model.id");
        // Type "3" marks a multi-value dataset; only the entry chosen by datasetMutiId is checked,
        // which is why that id is required.
        if (dataSet.getString("type").equalsIgnoreCase("3")) { // 多值指标
            if (Objects.isNull(datasetMutiId) || datasetMutiId <= 0L) {
                throw new KDBizException(ResManager.loadKDString("多值数据集公式不能为空","DatasetExpressionHelper_1",
                        "fi-bcm-formplugin", new Object[0]));
            }
            DynamicObject datasetMuti = DMDataReader.getMultiDataSetValue(datasetMutiId, true);
            // Only formulatype "1" entries point to a single-value dataset with an expression;
            // other formula types pass without a check.
            if ("1".equals(datasetMuti.getString("formulatype"))) {
                Long singleDatasetId = datasetMuti.getLong("single.dataset.id");
                String singleDatasetName = datasetMuti.getString("single.dataset.name");
                DynamicObject singleDyn = DMDataReader.getSingleDS(singleDatasetId, false);
                if (Objects.isNull(singleDyn)) {
                    return;
                }
                String oriExpression = singleDyn.getString("expression");
                String datasrctype = singleDyn.getString("datasrctype");
                // Unlike the single-value branch, the referenced dataset's datasrcid replaces the
                // model id without a positive-value test.
                datasrcid = singleDyn.getLong("datasrcid");
                try {
                    checkExpression(oriExpression, modelsourcetype, dmModelId, datasrctype, datasrcid,false, varParams);
                } catch (KDBizException kdEx) {
                    // The single dataset name is prefixed so the user sees which tab's expression
                    // failed; the original exception is not kept as the cause.
                    throw new KDBizException(singleDatasetName + ":" + kdEx.getMessage());
                }
            }
        } else { // 单值指标
            DynamicObject singleDyn = DMDataReader.getSingleDS(datasetId, false);
            if (Objects.isNull(singleDyn)) {
                return;
            }
            String oriExpression = singleDyn.getString("expression");
            String datasrctype = singleDyn.getString("datasrctype");
            Long datasrcidEx = singleDyn.getLong("datasrcid");
            // Only a positive datasrcid overrides the model id; null or zero keeps the model's own
            // id.
            if (Objects.nonNull(datasrcidEx) && datasrcidEx > 0) {
                datasrcid = datasrcidEx;
            }
            checkExpression(oriExpression, modelsourcetype, dmModelId, datasrctype, datasrcid,false, varParams);
        }
    }

    /**
     * 校验数据集公式，变量参数取自数据集所在章节
     *
     * @param dmModelId 报告实例id
     * @param datasetId 数据集id
     */
    public static void checkExpression(Long dmModelId, Long datasetId) {
        DynamicObject dataSet = DMDataReader.getDataSet(datasetId);
        if (Objects.isNull(dataSet)) {
            return;
        }
        Map<String, Object> varParams = null;
        Object chapterId = dataSet.get("chapterid");
        // Variables come from the dataset's chapter when chapterid is a valid long; otherwise
        // varParams stays null and getReplacedVar uses only the model-level values.
        if (LongUtil.isvalidLong(chapterId)) {
            varParams = new kd.fi.bcm.business.disclosure.DatasetServiceHelper().queryChapterDatasetsVariable(LongUtil.toLong(chapterId));
        }
        checkExpression(dmModelId, datasetId, varParams);
    }

    /**
     * 校验数据集公式
     *
     * @param dmModelId 报告实例id
     * @param datasetId 数据集id
     * @param varParams 变量参数
     */
    public static void checkExpression(Long dmModelId, Long datasetId, Map<String, Object> varParams) {
        DynamicObject dataSet = DMDataReader.getDataSet(datasetId);
        if (Objects.isNull(dataSet)) {
            return;
        }
        DynamicObject fidmmodel = DMDataReader.getModel(dmModelId);
        String modelsourcetype = fidmmodel.getString("modelsourcetype");
        Long datasrcid = fidmmodel.getLong("model.id");
        if (dataSet.getString("type").equalsIgnoreCase("3")) { // 多值指标
            // Unlike the overload that takes datasetMutiId, this one loads every multi-value entry
            // of the dataset and checks each in turn; the first failure stops the loop.
            DynamicObject[] dyns = DMDataReader.getMultiDataSetValues(new QFilter[]{new QFilter("dataset", "=", datasetId)}).toArray(new DynamicObject[0]);
            for (DynamicObject dyn : dyns) {
                if ("1".equals(dyn.getString("formulatype"))) { // tab单值
                    Long singleDatasetId = dyn.getLong("single.dataset.id");
                    String singleDatasetName = dyn.getString("single.dataset.name");
                    DynamicObject singleDyn = DMDataReader.getSingleDS(singleDatasetId, false);
                    // A tab whose single-value dataset cannot be loaded is skipped, so the
                    // remaining tabs are still checked.
                    if (Objects.isNull(singleDyn)) {
                        continue;
                    }
                    String oriExpression = singleDyn.getString("expression");
                    String datasrctype = singleDyn.getString("datasrctype");
                    // datasrcid is reassigned for each tab, so each tab is checked against its own
                    // data source.
                    datasrcid = singleDyn.getLong("datasrcid");
                    try {
                        checkExpression(oriExpression, modelsourcetype, dmModelId, datasrctype, datasrcid,false, varParams);
                    } catch (KDBizException kdEx) {
                        throw new KDBizException(singleDatasetName + ":" + kdEx.getMessage());
                    }
                }
            }
        } else { // 单值指标
            DynamicObject singleDyn = DMDataReader.getSingleDS(datasetId, false);
            if (Objects.isNull(singleDyn)) {
                return;
            }
            String oriExpression = singleDyn.getString("expression");
            String datasrctype = singleDyn.getString("datasrctype");
            Long datasrcidEx = singleDyn.getLong("datasrcid");
            if (Objects.nonNull(datasrcidEx) && datasrcidEx > 0) {
                datasrcid = datasrcidEx;
            }
            checkExpression(oriExpression, modelsourcetype, dmModelId, datasrctype, datasrcid,false, varParams);
        }
    }

    /**
     * Runs the checks in a fixed order: variable substitution (which throws on unknown variables),
     * the character whitelist, the per-part dot checks, the .All/.all spellings, then the
     * dimension lookup in checkValidDims and the brace contents in checkMultiMumber. Substitution
     * must come first because $name$ tokens are checked as their replaced values.
     */
    public static void checkExpression(String oriExpression, String modelsourcetype, Long fidmmodelId,
                                       String datasrctype, Long modelId,boolean isShowTips, Map<String, Object> varParams) {
        String expression = getReplacedVar(oriExpression, fidmmodelId, varParams);
        Pattern p = Pattern.compile(validexp);
        Matcher m = p.matcher(expression);
        if (!m.matches()) {
            throw new KDBizException(ResManager.loadKDString("“维度组合”不能包含`~!@#%^&*()+=|':'\\[\\]<>/?~！@#￥%……&*（）——+|【】‘；：“”’。，、？等特殊字符。",
                    "DatasetSingleNewPlugin_24", "fi-bcm-formplugin", new Object[0]));
        }
        // Each comma-separated part must be dim.member. "E.A100" passes, "E" fails for lacking a
        // dot, and "E." or ".A100" fail for a dot at the edge.
        String[] expressions = expression.split(",");
        if (expressions != null && expressions.length > 0) {
            for (String exp : expressions) {
                if (!exp.contains(".")) {
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "无法识别“维度组合”中的维度成员 %s，请确认是否包含.分隔符 。",
                            "DatasetSingleNewPlugin_25", "fi-bcm-formplugin", new Object[0]), exp));
                }

                if (exp.startsWith(".") || exp.endsWith(".")) {
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "请检查“维度组合”中的维度成员 %s。",
                            "DatasetSingleNewPlugin_26", "fi-bcm-formplugin", new Object[0]), exp));
                }
            }
        }
        // ".AllYear" is exempt, so "P.AllYear" passes while "E.All" is rejected; once .AllYear
        // appears anywhere in the expression, this test lets a .All elsewhere through.
        if (!expression.contains(".AllYear") && expression.contains(".All")) {
            throw new KDBizException(
                    ResManager.loadKDString("无法识别 “.All”，您想要使用的是 “$All”？",
                            "DatasetSingleNewPlugin_32", "fi-bcm-formplugin", new Object[0]));
        }
        // This test has no exemption and is case-sensitive, so ".ALL" passes both checks.
        if (expression.contains(".all")) {
            throw new KDBizException(
                    ResManager.loadKDString("无法识别 “.all”，您想要使用的是 “$all”？",
                            "DatasetSingleNewPlugin_33", "fi-bcm-formplugin", new Object[0]));
        }
        checkValidDims(expression, modelsourcetype, datasrctype, modelId, isShowTips);
        checkMultiMumber(expression);
    }

    /**
     * 替换表达式中的变量
     *
     * @param formula     表达式
     * @param fidmmodelId 实例id
     * @param varParams   实例变量串
     * @return 替换后的表达式
     */
    public static String getReplacedVar(String formula, Long fidmmodelId, Map<String, Object> varParams) {
        // Delegates with isCheckVar set to true, so any $name$ token without a matching variable
        // throws.
        return getReplacedVar(formula, fidmmodelId, varParams, true);
    }

    /**
     * 替换表达式中的变量
     *
     * @param formula     表达式
     * @param fidmmodelId 实例id
     * @param varParams   实例变量串
     * @param isCheckVar  是否校验变量
     * @return 替换后的表达式
     */
    public static String getReplacedVar(String formula, Long fidmmodelId, Map<String, Object> varParams, boolean isCheckVar) {
        // Null or empty formulas and invalid model ids are returned unchanged, without querying
        // variables.
        if (StringUtils.isEmpty(formula) || !LongUtil.isvalidLong(fidmmodelId)) {
            return formula;
        }
        Pattern VARIABLE_REGEX = Pattern.compile("\\$[a-zA-Z0-9_]+\\$");
        Map<String, Object> dsVars = new kd.fi.bcm.business.disclosure.DatasetServiceHelper().queryDatasetsVariable(fidmmodelId);
        // Starts from the model's variable values; caller values replace only keys the model
        // already defines, so extra keys in varParams are ignored.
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
        // Tokens are found in the original formula while replacements accumulate in
        // replacedFormula. String.replace swaps every occurrence, so with org mapped to A100,
        // "E.$org$,IC.$org$" becomes "E.A100,IC.A100" on the first match, and the second match
        // changes nothing.
        while (m.find()) {
            String originNumber = formula.substring(m.start(), m.end());
            String replacedString = originNumber;
            String varNumber = formula.substring(m.start() + 1, m.end() - 1);
            // With checking on, an unknown variable aborts with its $-wrapped token in the
            // message; with checking off, unknown tokens are left in place.
            if (isCheckVar) {
                if (!dsVars.containsKey(varNumber)) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("无法识别“维度组合”中的变量 %s，请确认该变量存在 。",
                                    "DatasetSingleNewPlugin_31", "fi-bcm-formplugin", new Object[0]),
                            replacedString));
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
     * Checks every comma-separated part against the dimension short numbers returned for the model
     * and data source, and validates $cur members. Members of the E, C and BP dimensions are
     * collected, with a case-insensitive dimension match, so that checkDcParentChildPattern can
     * raise its tip when isShowTips is true; the dataset-level overloads in this class pass false.
     */
    public static void checkValidDims(String expression, String modelsourcetype, String datasrctype, Long modelId,
                                       boolean isShowTips) {
        String[] expressions = expression.split(",");
        // 校验维度
        Tuple<Long, String, Map<String, String>> result = new FIDMDimService().getShortNumbers(modelsourcetype,
                datasrctype, modelId, "");
        Map<String, String> shortNumber2Num = result.p3;
        List<String> entitys = new ArrayList<>(8);
        List<String> currencys = new ArrayList<>(8);
        List<String> processs = new ArrayList<>(8);
        for (String exp : expressions) {
            String[] values = VDmExFormula.splitDimAndMemb(exp);
            // values[0] is used as the dimension short number, so an unknown dimension fails
            // before any member is read.
            if (!shortNumber2Num.containsKey(values[0])) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("无法识别“维度组合”中的维度 %s，请确认该维度在体系中 。",
                                "DatasetSingleNewPlugin_30", "fi-bcm-formplugin", new Object[0]),
                        values[0]));
            }

            // A brace group lists several members: "E.{A;B}" is unwrapped to "A;B" and then split
            // on semicolons into A and B.
            if (values[1].startsWith("{") && values[1].endsWith("}")) {
                values[1] = values[1].substring(1, values[1].length() - 1);
            }
            String[] memSplitArr = values[1].split(";");
            for (String memItem : memSplitArr) {
                // $Cur为预设字符不需要报错
                if ("$cur".equalsIgnoreCase(memItem)) {
                    continue;
                }
                if (memItem.toLowerCase().contains("$cur") ) {
                    if (!DmPeriodAndFyUtil.validCur(memItem)) {
                        throw new KDBizException(String.format(ResManager.loadKDString(
                                "无法识别“维度组合”中的成员 %s，请确认$cur格式。", "DatasetSingleNewPlugin_47",
                                "fi-bcm-formplugin", new Object[0]), values[1]));
                    }
                    if (!Objects.equals(values[0], "FY") && !Objects.equals(values[0], "P")) {
                        throw new KDBizException(
                                String.format(ResManager.loadKDString("%s中$cur偏移公式仅支持财年期间。", "DatasetExpressionHelper_2",
                                        "fi-bcm-formplugin", new Object[0]), values[1]));
                    }
                }
                // Collected members keep their original case, and a bare $cur is never collected
                // because of the continue above.
                if ("E".equalsIgnoreCase(values[0])) {
                    entitys.add(memItem);
                } else if ("C".equalsIgnoreCase(values[0])) {
                    currencys.add(memItem);
                } else if ("BP".equalsIgnoreCase(values[0])) {
                    processs.add(memItem);
                }
            }
        }

        if (isShowTips) {
            checkDcParentChildPattern(entitys, currencys, processs);
        }
    }

    /**
     * 校验{}号
     *
     * @param expression 表达式
     */
    public static void checkMultiMumber(String expression) {
        // Only brace contents are examined, so an expression without braces passes.
        List<String> multiMumberList = findMultiMumber(expression);
        if (multiMumberList == null || multiMumberList.isEmpty()) {
            return;
        }
        for (String multiMumber : multiMumberList) {
            // Empty braces "{}" give an empty string and are skipped.
            if (multiMumber == null || multiMumber.isEmpty()) {
                continue;
            }

            // Inside braces, members must be separated by ';', and a comma there is rejected.
            if (multiMumber.contains(",")) {
                throw new KDBizException(ResManager.loadKDString("非法字符“,”，您想要使用的是“;”。",
                        "DatasetSingleNewPlugin_36", "fi-bcm-formplugin", new Object[0]));
            }

            // A dot inside a brace group marks a member.range pair.
            if (multiMumber.contains(".")) {
                checkValidRange(multiMumber);
            }

        }
    }

    /**
     * Raises advisory errors with ErrorCode "tips" when currency DC or PC is used with entity
     * members not in parent_child form. For example, entitys [A], currencys [DC] and processs []
     * throws the first tip; entitys [A] with currencys [PC] throws the second whatever the
     * processes; entitys [P_A] with currencys [PC] passes. DC, PC and the preset processes are
     * matched case-sensitively, while "$all" is matched case-insensitively.
     */
    public static void checkDcParentChildPattern(List<String> entitys,List<String> currencys,List<String> processs ) {
        if (currencys.contains("DC") || currencys.contains("PC")) {
            if (currencys.contains("DC") && (processs.size() == 0) ) {
                String errInfo = ResManager.loadKDString(
                        "当前公式中过程维度缺失默认查询所有明细过程数据；但是公式中币种DC和某些过程组合需要组织父_子格式编码，请检查确认,如果不影响请忽略。",
                        "DatasetSingleNewPlugin_51", "fi-bcm-formplugin", new Object[0]);
                throw new KDBizException(new ErrorCode("tips", errInfo));
            }
            // True when at least one entity member lacks '_'; an empty entity list gives false,
            // which suppresses the second tip.
            Boolean flag = entitys.stream().anyMatch(s->!s.contains(ORG_RELA_SIGN));
            if (flag && (currencys.contains("PC") || ( currencys.contains("DC") &&
                    (processs.size() == 0 || processs.stream().anyMatch(s -> presetProcess.contains(s) || s.equalsIgnoreCase("$all"))) ))) {
                String errInfo = ResManager.loadKDString(
                        "当币种存在DC且过程为非ERpt及其子成员或者币种存在PC时需要父_子格式,否则会取不到该组织的DC币别数据，如果不影响请忽略。",
                        "DatasetSingleNewPlugin_50", "fi-bcm-formplugin", new Object[0]);
                throw new KDBizException(new ErrorCode("tips", errInfo));
            }
        }
    }

    /**
     * Splits brace contents on ';' and, for each item containing a dot, requires exactly one dot
     * followed by a number from RANGE_NUMBER_LIST. Items without a dot are not checked, so "A;B.x"
     * fails only when x is not a listed range.
     */
    public static void checkValidRange(String multiMumber) {
        String[] split = multiMumber.split(";");
        for (String s : split) {
            if (s.contains(".")) {
                String[] memberAndRange = s.split("\\.");
                // String.split drops trailing empty strings, so "A." yields one element and fails
                // here, just as "A.x.y" fails with three.
                if (memberAndRange.length != 2) {
                    throw new KDBizException(ResManager.loadKDString("数据集定义格式有误。","DatasetSingleNewPlugin_45",
                            "fi-bcm-formplugin", new Object[0]));
                }
                if (!RANGE_NUMBER_LIST.contains(memberAndRange[1])) {
                    throw new KDBizException(ResManager.loadKDString("请录入正确的范围。","DatasetSingleNewPlugin_46",
                            "fi-bcm-formplugin", new Object[0]));
                }
            }

        }
    }

    /**
     * 查找多值成员
     *
     * @param expression 表达式
     * @return {}中的内容
     */
    public static List<String> findMultiMumber(String expression) {
        Matcher matcher = EXPRESSION_CHECK_MULTI_MUMBER_REGEX.matcher(expression);
        List<String> list = new ArrayList<>(8);
        // Each match includes the braces, which are stripped: "E.{A;B},C.{DC}" yields [A;B, DC],
        // and an unclosed "{" produces no entry.
        while (matcher.find()) {
            String findStr = matcher.group();
            list.add(findStr.substring(1, findStr.length() - 1));
        }
        return list;
    }

    /**
     * 提取公式中的维度
     *
     * @param originExp 公式
     * @param modelId   实例id
     * @return 维度列表
     */
    public static List<String> getExpressionDimList(String originExp, Long modelId) {
        // Known variables are substituted, but unknown ones are left as they are instead of
        // throwing, because isCheckVar is false.
        String exp = getReplacedVar(originExp, modelId, null, false);
        String[] array = exp.split(",");
        if (array == null || array.length <= 0) {
            return new ArrayList<String>(8);
        }
        List<String> list = new ArrayList<>(8);
        for (String ele : array) {
            // Parts without a dot carry no dimension and are skipped, so "E.A,xyz" yields [E].
            if (!ele.contains(".")) {
                continue;
            }
            // Uses VDmFormula.splitDimAndMemb where checkValidDims uses VDmExFormula; only the
            // dimension part is kept, and duplicates are included.
            String[] pairs = VDmFormula.splitDimAndMemb(ele);
            list.add(pairs[0]);
        }
        return list;
    }
}
