/*
 * Defines the shared contract for financial-analysis data sets that build formula strings from
 * stored parameter rows and then evaluate them. modelHandler sends each row either to
 * createVEXFormulaString, when it carries a valid extended model id, or to
 * createVDMORVDSFormulaString as a V_DM_V formula. createVSDMFormulaString builds the multi-line
 * VS_DM_V and VS_DS forms. fillMissedParams uses getShortNumbers to list a model's dimensions and
 * getDefaultMemberNumber to append a member for each dimension the expression leaves out.
 * checkPerm parses a formula's dimension/member argument and tests each member against the model's
 * permission service. Implementations supply getFormulaMap, getResult and setHasAllDim, while
 * drillingData and linkageData do nothing by default.
 */
package kd.fi.bcm.business.faranalysis.dataset;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.disclosure.DatasetServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DataSrcTypeEnum;
import kd.fi.bcm.business.faranalysis.uitl.FormulaCheckUtil;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * describe:数据集统一接口
 */
public interface IDataSet {

    /**
     * Formula function names: each builder writes one of these before the opening parenthesis, and
     * fillMissedParams and modelHandler compare against them.
     */
    String V_DS_EX = "V_DS_EX";
    String VS_DS_EX = "VS_DS_EX";
    String V_DM_V = "V_DM_V";
    String V_DM_EX = "V_DM_EX";
    String V_DS = "V_DS";
    String VS_DM_EX = "VS_DM_EX";
    String VS_DM_V = "VS_DM_V";
    String VS_DS = "VS_DS";

    /**
     * 获取数据集对应的公式
     *
     * @return
     */
    Map<Long, String> getFormulaMap();

    /**
     * 返回数据集运行参数
     *
     * @param dys
     * @return
     */
    default Map<Long, String> modelHandler(List<DynamicObject> dys) {
        // Results are keyed by dataset.id, so if two rows share a dataset id only the formula of
        // the later row survives.
        Map<Long, String> returnMap = Maps.newHashMapWithExpectedSize(dys.size());
        dys.forEach((DynamicObject dyn) -> {
            Long extendsId = dyn.getLong("extendsmodelid");
            DataSrcTypeEnum type = DataSrcTypeEnum.getByType(dyn.getString("datasrctype"));
            // A row with a valid extended model id becomes a V_DM_EX formula, and every other row
            // becomes a single-line V_DM_V formula built from the row's own expression.
            if (LongUtil.isvalidLong(extendsId)) {
                returnMap.put(dyn.getLong("dataset.id"), this.createVEXFormulaString(type, V_DM_EX, dyn));
            } else {
                returnMap.put(dyn.getLong("dataset.id"),
                        this.createVDMORVDSFormulaString(dyn, dyn.getString("expression"), V_DM_V));
            }
        });
        return returnMap;
    }

    /**
     * V_DM_EX 公式内容参数化
     *
     * @param type    数据源类型
     * @param formula 公式名称
     * @param dyn     数据集参数行
     * @return 返回拼接后字符串，格式为FORMULA("","","","","","","","")
     */
    default String createVEXFormulaString(DataSrcTypeEnum type, String formula, DynamicObject dyn) {
        // The first argument is the data source's display number: the four model-backed types read
        // the model short number, and every other type reads the connecttag of the bcm_isngmodel
        // row with that id.
        String shownumber = "";
    	switch (type) {
            case RPT_MODEL:
            case CURRENT_MODEL:
            case MERGE_MODEL:
            case COMPONENT:
                shownumber = MemberReader.findModelSNumberById(dyn.getLong("datasrcid"));
                break;
            default:
                Long ngModelID = dyn.getLong("datasrcid");
                shownumber = this.findConnectTagById(ngModelID);
                break;
        }
        StringBuilder sb = new StringBuilder();
        // Writes eight quoted, comma-separated arguments in a fixed order (source number, extended
        // model number, expression, value, groupby, orderby, asc, top) with no escaping, e.g.
        // V_DM_EX("M1","EXT","<expr>","<value>","<groupby>","<orderby>","<asc>","<top>"); a null
        // field is appended as the text null.
        sb.append(formula).append("(\"").append(shownumber)
                .append("\",\"")
                .append(dyn.getString("extendsmodelnumber"))
                .append("\",\"")
                .append(dyn.getString("expression"))
                .append("\",\"")
                .append(dyn.getString("value"))
                .append("\",\"")
                .append(dyn.getString("groupby"))
                .append("\",\"")
                .append(dyn.getString("orderby"))
                .append("\",\"")
                .append(dyn.getString("asc"))
                .append("\",\"")
                .append(dyn.getString("top"))
                .append("\")");
        return sb.toString();
    }

    /**
     * 创建VS_DM_V/VS_DS等多行公式，空参数留空
     *
     * @param multiLineDyn 数据集维度成员数据;
     * @param formulaType  公式名称;
     * @return 拼接后的公式字符串
     */
    default String createVSDMFormulaString(DynamicObject multiLineDyn, String formulaType) {
        // Only VS_DM_V and VS_DS set a name; for any other formula type the name stays null and is
        // appended as the text null.
        String formulaName = null;
        // 若是VS_DM_V,则根据数据源id取formulaName，即模型编码
        if (VS_DM_V.equalsIgnoreCase(formulaType)) {
            Long bcmModelId = multiLineDyn.getLong("datasrcid");
            if (bcmModelId != null) {
                try {
                    formulaName = MemberReader.findModelSNumberById(bcmModelId);
                } catch (Exception ex) {
                    // Any failure while looking up the model number becomes a business exception
                    // that asks the user to check the data source.
                    throw new KDBizException(ResManager
                            .loadKDString("数据源不存在或已被删除,请检查数据源。",
                                    "DataSetTurnFormulaUtil_4", "fi-bcm-business", new Object[0])
                    );
                }
            }
        } else if (VS_DS.equalsIgnoreCase(formulaType)) {
            Long ngModelID = multiLineDyn.getLong("datasrcid");
            formulaName = findConnectTagById(ngModelID);
        }

        String expression = multiLineDyn.getString("expression");
        String queryField = multiLineDyn.getString("value");
        String groupBy = multiLineDyn.getString("groupby");
        String orderBy = multiLineDyn.getString("orderby");
        String OneOrZero = multiLineDyn.getString("asc");
        String top = multiLineDyn.getString("top");
        // Splitting on commas and re-joining leaves the text as it was, except that String.split
        // drops trailing empty pieces, so "a,b," comes out as "a,b".
        String[] expressionList = expression.split("\\,");
        StringBuilder sb = new StringBuilder();
        sb.append(formulaType).append("(\"").append(formulaName).append("\"");
        sb.append(",\"").append(StringUtils.join(expressionList, ",")).append("\"");
        // A non-null optional argument is quoted and a null one leaves an empty slot. For example,
        // VS_DM_V with value amt, top 5 and the rest null gives
        // VS_DM_V("M1","<expr>","amt",,,,"5").
        if (queryField != null) {
            sb.append(",\"").append(queryField).append("\"");
        } else {
            sb.append(",");
        }
        if (groupBy != null) {
            sb.append(",\"").append(groupBy).append("\"");
        } else {
            sb.append(",");
        }
        if (orderBy != null) {
            sb.append(",\"").append(orderBy).append("\"");
        } else {
            sb.append(",");
        }
        if (OneOrZero != null) {
            sb.append(",\"").append(OneOrZero).append("\"");
        } else {
            sb.append(",");
        }
        // Unlike the other arguments, a null top adds no slot at all, except for VS_DS, where an
        // empty slot keeps the trailing argument in its position.
        if (!Objects.isNull(top)) {
            sb.append(",\"").append(top).append("\"");
        } else if (VS_DS.equalsIgnoreCase(formulaType)) {
            sb.append(",");
        }

        // VS_DS always ends with a constant "1" argument. With every optional field null this
        // gives VS_DS("T","<expr>",,,,,,"1"), where the slot left empty for top keeps the "1" in
        // seventh position.
        if (VS_DS.equalsIgnoreCase(formulaType)) {
            sb.append(",\"").append("1").append("\"");
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * 创建V_DM_V/V_DS单行公式
     *
     * @param singleDyn   数据集参数行;
     * @param expression  维度成员表达式;
     * @param formulaType 公式名称;
     * @return 拼接后的公式字符串
     */
    default String createVDMORVDSFormulaString(DynamicObject singleDyn, String expression, String formulaType) {
        // Unlike createVSDMFormulaString, a V_DM_V row without a data source id is rejected here
        // with a KDException, because the model name cannot be found.
        String formulaName = null;
        // 若是V_DM_V,则根据数据源id取formulaName，即模型编码
        if (V_DM_V.equalsIgnoreCase(formulaType)) {
            Long bcmModelId = singleDyn.getLong("datasrcid");
            if (bcmModelId != null) {
                formulaName = MemberReader.findModelSNumberById(bcmModelId);
            } else {
                throw new KDException(BosErrorCode.fulltextException, new Object[]{ResManager.loadKDString("根据体系id找不到体系名称。", "DataSetTurnFormulaUtil_1", "fi-bcm-business", new Object[0])});
            }
        } else if (V_DS.equalsIgnoreCase(formulaType)) {
            Long ngModelID = singleDyn.getLong("datasrcid");
            formulaName = findConnectTagById(ngModelID);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(formulaType).append("(\"").append(formulaName).append("\",\"");
        String[] expressionList = expression.split("\\,");
        sb.append(StringUtils.join(expressionList, ","));
        // The closing depends on the type: V_DM_V ends with two empty arguments, as in
        // V_DM_V("M1","<expr>","",""), and V_DS adds the row's value, a constant "1" and an empty
        // slot, as in V_DS("T","<expr>","amt","1","").
        if (V_DM_V.equalsIgnoreCase(formulaType)) {
            sb.append("\",\"\",\"\")");
        } else if (V_DS.equalsIgnoreCase(formulaType)) {
            sb.append("\",\"")
                    .append(singleDyn.getString("value"))
                    .append("\",\"")
                    .append("1").append("\",\"\")");
        }
        return sb.toString();
    }

    /**
     * Reads the connecttag field from the bcm_isngmodel row whose id matches; both VS_DS and V_DS
     * formulas use it as their source name.
     */
    default String findConnectTagById(Object id) {
        QFilter idFilter = new QFilter("id", "=", id);
        DynamicObject dyna = QueryServiceHelper.queryOne("bcm_isngmodel", "connecttag", new QFilter[]{idFilter});
        return dyna.getString("connecttag");
    }

    /**
     * Splits the argument on commas and keeps only the items that VDmFormula.splitDimAndMemb
     * breaks into exactly two parts. Insertion order is kept, a repeated dimension keeps its last
     * member, and any exception throws away every pair and returns an empty map.
     */
    default Map<String, String> getDimMapByFormula(String formulatext) {
        Map<String, String> formulaDim2member = new LinkedHashMap<>(16);
        String[] dim2MemArr = formulatext.split(",");
        try {
            for (String item : dim2MemArr) {
                // 维度成员对
                String[] splitArr = VDmFormula.splitDimAndMemb(item);
                if (splitArr.length == 2) {
                    formulaDim2member.put(splitArr[0], splitArr[1]);
                }
            }
        } catch (Exception e) {
            formulaDim2member = new HashMap<>(0);
        }
        return formulaDim2member;
    }

    /**
     * V_DM_EX 数据集补齐维度成员
     *
     * @param expression 表达式
     * @return
     */
    default String fillMissedParams(DataSrcTypeEnum sourceType, String expression, String defValue, Long modelId) {
        // FormulaCheckUtil.getParamIndexExp fills formulaPartList with the parsed arguments. The
        // expression is read from index 2 for V_DM_EX, which carries an extra extended-model
        // argument, and from index 1 otherwise.
        List<String> formulaPartList = Lists.newArrayList();
        // 解析公式获取出参数列表
        FormulaCheckUtil.getParamIndexExp(expression, formulaPartList);
        Integer index = 1;
        if (expression.startsWith(V_DM_EX)) {
            index = 2;
        }
        String ex = formulaPartList.get(index); //单条公式
        Map<String, String> formulaDim2member = getDimMapByFormula(ex);
        Set<String> dimKeys = formulaDim2member.keySet();
        // 检查数据源字段
        Tuple<Long, String, Map<String, String>> result = getShortNumbers(sourceType, modelId, "");
        Map<String, String> shortNumber2Num = result.p3;
        String entityname = result.p2;
        Long sourceModelId = result.p1;


        boolean needChange = false;
        StringBuilder sb = new StringBuilder();
        // 检查数据源字段缺少
        for (Map.Entry<String, String> num : shortNumber2Num.entrySet()) {
            String shortnumber = num.getKey();
            if (dimKeys.contains(shortnumber)) {
                continue;
            }
            // A dimension of the data source whose short number the expression does not mention
            // gets ",<shortnumber>.<member>" appended. A dimension with no default member found is
            // skipped.
            String number = getDefaultMemberNumber(sourceModelId, defValue, shortnumber, num.getValue(), entityname);
            if (StringUtils.isNotEmpty(number)) {
                sb.append(",").append(shortnumber).append(".").append(number);
                needChange = true;
            }
        }

        if (needChange) {
            ex += sb;
            // The formula is rebuilt by textual replacement of the original argument text with the
            // extended one.
            return expression.replace(formulaPartList.get(index), ex);
        }
        return expression;
    }


    /**
     * With model id 0 no query runs: defValue "1" yields shortnumber + "None" and any other value
     * yields the dimension number. With a real model, defValue "1" prefers an existing
     * "<short>None" member and falls back to a root member (parent 0). Any other defValue tries
     * the root first and then "<short>None". An empty string means neither exists.
     */
    default String getDefaultMemberNumber(Long modelId, String defValue, String shortnumber, String dimnumber, String entityname) {
        if (modelId == 0) {
            if ("1".equals(defValue)) {
                return shortnumber + "None";
            }
            return dimnumber;
        }
        // Looks up the dimension-member entity and the dimension row; fillMissedParams always
        // passes "bcm_dimension", so the bcm-prefixed entity form is chosen.
        String entity = DatasetServiceHelper.getDimMembEntityNumByDimNum(dimnumber, entityname.startsWith("bcm"));
        DynamicObject dim = QueryDimensionServiceHelper.getDMDimByNumber(dimnumber, modelId, entityname);
        if ("1".equals(defValue)) {
            String number = shortnumber + "None";
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model.id", "=", modelId);
            qfBuilder.add("number", "=", number);
            qfBuilder.add("dimension", "=", dim.getLong("id"));
            // Example: with shortnumber "ACT" and defValue "1", this checks whether member
            // "ACTNone" exists in the dimension for this model.
            if (QueryServiceHelper.exists(entity, qfBuilder.toArray())) {
                return number;
            }

            qfBuilder = new QFBuilder();
            qfBuilder.add("model.id", "=", modelId);
            qfBuilder.add("dimension", "=", dim.getLong("id"));
            qfBuilder.add("parent", "=", 0L);
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(entity, "id,number", qfBuilder.toArray());
            if (Objects.nonNull(obj)) {
                return obj.getString("number");
            }
            return "";
        }

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model.id", "=", modelId);
        qfBuilder.add("dimension", "=", dim.getLong("id"));
        qfBuilder.add("parent", "=", 0L);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(entity, "id,number", qfBuilder.toArray());
        if (Objects.nonNull(obj)) {
            return obj.getString("number");
        }

        String number = shortnumber + "None";
        qfBuilder = new QFBuilder();
        qfBuilder.add("model.id", "=", modelId);
        qfBuilder.add("dimension", "=", dim.getLong("id"));
        qfBuilder.add("number", "=", number);
        if (QueryServiceHelper.exists(entity, qfBuilder.toArray())) {
            return number;
        }
        return "";
    }

    /**
     * 判断数据源是模型还是常量,返回短码和编码对应关系，
     * 若是常量，则返回空
     *
     * @param sourceType  类型
     * @param modelId
     * @param isdetail
     * @return
     */
    default Tuple<Long, String, Map<String, String>> getShortNumbers(DataSrcTypeEnum sourceType, Long modelId, String isdetail) {
        // Returns (source model id, dimension entity name, map). The entity name is always
        // "bcm_dimension". A null or non-model type gives (0, bcm_dimension, empty map), which
        // tells callers that no model lookup applies.
        Map<String, String> shortNumber2Num = new LinkedHashMap<>(16);
        String entityname = "bcm_dimension";
        String modelentity = "bcm_model";
        Long sourceModelId = 0L;
        if (sourceType == null) {
            return new Tuple<>(sourceModelId, entityname, shortNumber2Num);
        }
        switch (sourceType) {
            case RPT_MODEL:
            case CURRENT_MODEL:
            case MERGE_MODEL:
            case COMPONENT:
                DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, modelentity);
                String cube = model.getString("number");
                // Passing isdetail "1" fills the map with dimension number to name pairs; any
                // other value fills it with short number to dimension number pairs, which
                // fillMissedParams uses.
                if (Objects.equals("1", isdetail)) {
                    shortNumber2Num.putAll(MemberReader.getDimensionNumber2nameMap(cube));
                } else {
                    shortNumber2Num.putAll(MemberReader.getDimensionShortNumber2NumberMap(cube));
                }
                sourceModelId = modelId;
                break;
            default:
                break;
        }

        Tuple<Long, String, Map<String, String>> result = new Tuple<>(sourceModelId, entityname, shortNumber2Num);
        return result;
    }

    /**
     * Evaluates the id-to-formula map, normally the one produced by getFormulaMap.
     */
    Object getResult(Map<Long, String> formulaMap);

    default void drillingData(Map<Long, String> formulaMap, Map<String, String> dim) {

    }

    /**
     * The first parameter holds the formula text. Admins pass straight away. Otherwise the
     * dimension argument chosen by FormulaCheckUtil.getParamIndex is split into dimension/member
     * pairs, and the method returns false at the first member the user has no permission on.
     */
    default boolean checkPerm(String exception, Long modelId) {
        PermissionService instance = PermissionServiceImpl.getInstance(modelId);
        if (instance.isAdmin()) { //管理员拥有所有权限
            return true;
        }
        List<String> formulaPartList = Lists.newArrayList();
        String modelNumber = MemberReader.findModelNumberById(modelId);
        // 解析公式获取出参数列表
        FormulaCheckUtil.getParamIndexExp(exception, formulaPartList);
        Pair<Integer, Integer> pair = FormulaCheckUtil.getParamIndex(exception);
        String[] dims = formulaPartList.get(pair.p2).split(",");
        for (String dim : dims) {
            String[] dimMember = VDmFormula.splitDimAndMemb(dim);
            String right = dimMember[1];
            String para;
            // A braced member list is unwrapped and split on semicolons, so "{A1;A2}" is checked
            // as A1 and A2, while a plain "A1" is checked as itself.
            if (right.startsWith("{") && right.endsWith("}")) {
                para = right.substring(1, right.length() - 1);
            } else {
                para = right;
            }
            Collection<String> members = Arrays.asList(para.split(";"));
            // The short dimension code from the formula is resolved to the model's dimension
            // number and id, which the member lookup and permission check need.
            String dimNumber = DimTypesEnum.getDimNumber(dimMember[0], modelId);
            Long dimId = MemberReader.getDimensionIdByNum(modelId, dimNumber);
            for (String member : members) {
                IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNumber, dimNumber, member);
                if (instance.hasNoPerm(dimId, memberByNumber.getId())) {
                    return false;
                }
            }
        }
        return true;
    }

    default void linkageData(Map<Long, String> formulaMap, Map<String, String> param, Map<String, String> additionParam, Set<String> dims) {

    }

    /**
     * Each implementation receives the set of dimensions here; MultipleValueDataSet ignores it.
     */
    void setHasAllDim(Set<String> hasAllDim);
}
