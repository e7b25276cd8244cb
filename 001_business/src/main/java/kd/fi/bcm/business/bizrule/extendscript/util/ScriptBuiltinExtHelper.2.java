package kd.fi.bcm.business.bizrule.extendscript.util;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.XDMDimensionFilterItem;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.fel.FelEngine;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

public class ScriptBuiltinExtHelper {

    /**
     * A filter using one of these operators is ANDed with other such filters on the same field to
     * form a range. Filters with any other operator on that field are ORed together instead.
     */
    private static final Set<String> compareConditions = Sets.newHashSet("<=", "<", ">", ">=");

    /**
     * Builds "dim.member" pairs joined by commas, in the key order of the model's dimension map.
     * Scope items take precedence over targetDimMap. A dimension found in neither map is written
     * as "dim.null".
     */
    private static String getTotalDimStr(Map<String, String> targetDimMap, Long modelId, Map<String, Pair<Long, String>> scopeItems) {
        StringBuilder sb = new StringBuilder();
        Set<String> dims = MemberReader.getDimNumberMapNameById(modelId).keySet();
        int i = 0;
        for (String dim : dims) {
            String memberNum;
            if (scopeItems.get(dim) != null) {
                memberNum = scopeItems.get(dim).p2;
                // The process members EIRpt and ERAdj are written as IRpt and RAdj.
                if (DimTypesEnum.PROCESS.getNumber().equals(dim) && "EIRpt".equals(memberNum)) {
                    memberNum = "IRpt";
                } else if (DimTypesEnum.PROCESS.getNumber().equals(dim) && "ERAdj".equals(memberNum)) {
                    memberNum = "RAdj";
                }
            } else {
                memberNum = targetDimMap.get(dim);
            }
            sb.append(dim).append(".").append(memberNum);
            // A counter is used because a Set has no index; it keeps a trailing comma off the last
            // pair.
            if (i != dims.size() - 1) {
                sb.append(",");
            }
            i++;
        }
        return sb.toString();
    }


    // Params come in pairs: a target dimension string followed by an ExtendResultSet.
    public static String[] xSyn(IOutline outline, Map<String, Object> args, Object[] params) {
        // An empty or odd-length list cannot be split into pairs.
        if (params.length == 0 || params.length % 2 != 0) {
            throw new BizRuleException(ResManager.loadKDString("参数必须是成对，有一个目标维度组合，后面就必须跟着一个拓展数据getColSumSet返回的对象。", "ScriptBuiltinExtHelper_42", "fi-bcm-business", new Object[0]));
        }
        List<String> dimStrList = new LinkedList<>();
        List<ExtendResultSet> resultSetList = new LinkedList<>();
        for (Object param : params) {
            // The number of items collected so far gives the position. Even positions must be
            // Strings and odd ones ExtendResultSets, as in ("A", rs1, "B", rs2).
            if (((dimStrList.size() + resultSetList.size()) % 2 == 0 && !(param instanceof String))
                    || ((dimStrList.size() + resultSetList.size()) % 2 != 0 && !(param instanceof ExtendResultSet))) {
                throw new BizRuleException(ResManager.loadKDString("参数必须是成对，有一个目标维度组合，后面就必须跟着一个拓展数据getColSumSet返回的对象。", "ScriptBuiltinExtHelper_42", "fi-bcm-business", new Object[0]));
            }
            if ((dimStrList.size() + resultSetList.size()) % 2 == 0) {
                dimStrList.add((String) param);
            } else {
                resultSetList.add((ExtendResultSet) param);
            }
        }
        Collection<String> dimNumbers = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum()).values();
        Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
        Map<String, List<String>> extendModelDimNumMap = getExtendModelDimNums(resultSetList, dimNumbers);
        // Drops the first three and last two characters, so v("A.B") becomes A.B.
        dimStrList = dimStrList.stream().map(dimStr -> dimStr.contains("v(") ? dimStr.substring(3, dimStr.length() - 2) : dimStr).collect(Collectors.toList());
        List<Map<String, String>> dimNumMap = new ArrayList<>(10);
        for (String dimStr : dimStrList) {
            // The entry at index i here belongs to resultSetList at index i.
            dimNumMap.add(BizRuleUtil.parseDimStr(outline.getModelNum(), dimStr));
        }
        List<String> expressions = new ArrayList<>();
        List<String> deleteDimStrList = new LinkedList<>();
        List<DynamicObject> logs = addExpressions(resultSetList, dimNumbers, extendModelDimNumMap, dimNumMap, expressions, outline, args, deleteDimStrList);
        // Old logs for the same model and dimension strings are deleted before the new ones are
        // saved, so each dimstr keeps only the latest run. Nothing is touched when no logs were
        // produced.
        if (!logs.isEmpty()) {
            QFBuilder qf = new QFBuilder("model", "=", modelId);
            qf.and("dimstr", "in", deleteDimStrList);
            DeleteServiceHelper.delete("bcm_extendsynlog", qf.toArray());
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
        return expressions.toArray(new String[0]);

    }

    public static List<DynamicObject> getExtNodeListById(DynamicObject extmodel) {
        // Rows are ordered by sequence, then by extended field number.
        DynamicObject[] extmodelfield = BusinessDataServiceHelper.load("bcm_extmodelfield", "id,extmodelid,extfield,synsetting,sequence", new QFilter("extmodelid", "=", extmodel.getLong("id")).toArray(), "sequence,extfield.number");
        return Arrays.stream(extmodelfield).collect(Collectors.toList());
    }


    /**
     * Returns null as soon as one filter's values cannot be used for its field, so the whole scope
     * is dropped rather than narrowed. Filters on context dimensions and the audit trail are not
     * turned into a QFilter; they go into dimNumMap and dimQcpMap instead.
     */
    private static QFilter addXdmScopeFilter(ExtendsModel extendsModel, XDMScopeInfo xdmScopeInfo, IOutline outline, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap) {
        Map<String, QFilter> filterMap = new HashMap<>(16);
        // This is a neutral seed so every later condition can be chained with and().
        QFilter qf = new QFilter("1", "=", 1);
        Map<String, String> memberToFieldMap = new HashMap<>(16);
        Map<String, QFilter> compareFilterMap = new HashMap<>(16);
        // The dimension-to-column map is loaded only when there are filters to translate.
        if (!xdmScopeInfo.getXdmFilters().isEmpty()) {
            memberToFieldMap = getMemberToFieldMap(outline.getModelNum());
        }
        Set<String> contextDims = outline.getComputingContext().getScopeItems().keySet();
        for (XDMDimensionFilterItem item : xdmScopeInfo.getXdmFilters()) {
            List<Object> values = item.getValues();
            String number = item.getName();
            Optional<ExtFieldEntry> optional = extendsModel.getExtFieldEntry().stream().filter(ext -> ext.getExtField().getNumber().equals(number)).findFirst();
            values = changeValues(values, optional, item.getCondition());
            // Null checks become "=" or "!=" against a placeholder. Text uses " ", numbers use 0,
            // and enums pick by their item data type. Date fields, and enum types matched by no
            // branch, keep a null value and pass the original condition through. If the name is
            // not a field of the model, the filter is ignored.
            if ("is null".equals(item.getCondition()) || "is not null".equals(item.getCondition())) {
                Object value = null;
                FieldEntry fieldEntry = extendsModel.getFieldEntryByNumber(item.getName());
                if (fieldEntry != null) {
                    String mapKey;
                    if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
                        mapKey = fieldEntry.getExtField().getMapped();
                        String dataType = fieldEntry.getExtField().getDataType();
                        if (dataType.equals(DataTypeEnum.TXT.getOIndex())) {
                            value = " ";
                        } else if (dataType.equals(DataTypeEnum.ENUMTP.getOIndex())) {
                            long enumItemId = fieldEntry.getExtField().getEnumItemId();
                            DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(enumItemId, "bcm_enumitem");
                            String enumDataType = object.getString("datatype");
                            if (enumDataType.equals(DataTypeEnum.CURRENCY.getOIndex()) || enumDataType.equals(DataTypeEnum.PROPORTION.getOIndex())) {
                                value = 0;
                            } else if (enumDataType.equals(DataTypeEnum.UNCURRENCY.getOIndex()) || enumDataType.equals(DataTypeEnum.TXT.getOIndex())) {
                                value = " ";
                            }
                        } else if (!dataType.equals(DataTypeEnum.DATETP.getOIndex())) {
                            value = 0;
                        }
                    } else {
                        // A dimension column is its lower-cased number.
                        mapKey = fieldEntry.getDimension().getNumber().toLowerCase();
                        value = " ";
                    }
                    if (value == null) {
                        qf.and(mapKey, item.getCondition(), null);
                    } else {
                        qf.and(mapKey, item.getCondition().equals("is null") ? "=" : "!=", value);
                    }
                }
            } else if (values != null) {
                // These are passed to the data query as member lists with their condition rather
                // than as column filters.
                if (contextDims.contains(number) || DimTypesEnum.AUDITTRIAL.getNumber().equals(number)) {
                    dimNumMap.put(item.getName(), values.toArray(new String[0]));
                    dimQcpMap.put(number, item.getCondition());
                } else {
                    QFilter tempQf = getQfilterByXdmFilterAndValues(extendsModel, item, values, memberToFieldMap);
                    // A range filter is kept only on an extended field; on a dimension it is
                    // dropped.
                    if (compareConditions.contains(item.getCondition())) {
                        if (optional.isPresent()) {
                            if (compareFilterMap.containsKey(number)) {
                                compareFilterMap.put(number, compareFilterMap.get(number).and(tempQf));
                            } else {
                                compareFilterMap.put(number, tempQf);
                            }
                        }
                    } else {
                        // Repeated equality or like filters on one field widen the match.
                        if (filterMap.containsKey(number)) {
                            filterMap.put(number, filterMap.get(number).or(tempQf));
                        } else {
                            filterMap.put(number, tempQf);
                        }
                    }
                }
            } else {
                // changeValues gave null, meaning the operator does not fit the field type or a
                // number did not parse.
                return null;
            }
        }
        // For each field the result is (equality or like filters) OR (range filters). The field is
        // removed from compareFilterMap so the next loop adds only fields that have range filters
        // alone.
        for (Map.Entry<String, QFilter> entry : filterMap.entrySet()) {
            if (compareFilterMap.containsKey(entry.getKey())) {
                qf.and(entry.getValue().or(compareFilterMap.get(entry.getKey())));
                compareFilterMap.remove(entry.getKey());
            } else {
                qf.and(entry.getValue());
            }
        }
        for (Map.Entry<String, QFilter> entry : compareFilterMap.entrySet()) {
            qf.and(entry.getValue());
        }
        return qf;
    }

    /**
     * Only "in" filters with at least 500000 values are collected, as sets keyed by filter name.
     */
    private static Map<String, Set<Object>> getBigMembersInData(XDMScopeInfo xdmScopeInfo) {
        Map<String, Set<Object>> res = new HashMap<>();
        for (XDMDimensionFilterItem item : xdmScopeInfo.getXdmFilters()) {
            List<Object> values = item.getValues();
            String name = item.getName();
            if ("in".equals(item.getCondition()) && values != null && values.size() >= 500000) {
                res.put(name, new HashSet<>(values));
            }
        }
        return res;
    }


    private static Map<String, String> getMemberToFieldMap(String modelNum) {
        Map<String, String> resultMap = new HashMap<>(16);
        BusinessDataServiceHelper.loadFromCache("bcm_dimension",
                "number,fieldmapped", new QFilter[]{new QFilter("model.number", "=", modelNum)})
                .values().forEach(e -> {
                    // A dimension with no fieldmapped uses its lower-cased number as the column.
                    resultMap.put(e.getString("number"), StringUtils.isNotEmpty(e.getString("fieldmapped")) ? e.getString("fieldmapped") : e.getString("number").toLowerCase());
                });
        return resultMap;
    }

    private static QFilter getQfilterByXdmFilterAndValues(ExtendsModel extendsModel, XDMDimensionFilterItem item, List<Object> values, Map<String, String> memberToFieldMap) {
        FieldEntry fieldEntry = extendsModel.getFieldEntryByNumber(item.getName());
        // Throws when the name is neither a field of the model nor a dimension with a known
        // column.
        if (fieldEntry == null) {
            throw new BizRuleException(ResManager.loadKDString("模型中不存在该维度或字段。", "ScriptBuiltinExtHelper_35", "fi-bcm-business", new Object[0]));
        }
        String field;
        if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
            field = fieldEntry.getExtField().getMapped();
        } else if (memberToFieldMap.containsKey(item.getName())) {
            field = memberToFieldMap.get(item.getName());
        } else {
            throw new BizRuleException(ResManager.loadKDString("模型中不存在该维度或字段。", "ScriptBuiltinExtHelper_35", "fi-bcm-business", new Object[0]));
        }
        // In and not in take the whole list in one filter. Other conditions OR one filter per
        // value, so an empty list yields null.
        if ("in".equals(item.getCondition()) || "not in".equals(item.getCondition())) {
            return new QFilter(field, item.getCondition(), values);
        } else {
            QFilter likeQf = null;
            for (Object obj : values) {
                if (likeQf == null) {
                    likeQf = new QFilter(field, item.getCondition(), obj);
                } else {
                    likeQf.or(new QFilter(field, item.getCondition(), obj));
                }
            }
            return likeQf;
        }
    }

    /**
     * Values on non-extended fields are returned unchanged. Like and not like are accepted only on
     * "textext" fields, while "<=" and ">" are accepted only on "numext" fields. Null means the
     * filter cannot be applied.
     */
    private static List<Object> changeValues(List<Object> values, Optional<ExtFieldEntry> extend, String condition) {
        if (extend.isPresent()) {
            String fieldmapped = extend.get().getExtField().getMapped();
            if (("not like".equals(condition) || "like".equals(condition)) && !fieldmapped.contains("textext")) {
                return null;
            }
            if (("<=".equals(condition) || ">".equals(condition)) && !fieldmapped.contains("numext")) {
                return null;
            }
            if (fieldmapped.contains("dateext")) {
                return values.stream().map(obj -> {
                    try {
                        if (obj instanceof Date) {
                            return obj;
                        } else {
                            return DateTimeUtils.parseStrDate(obj.toString());
                        }
                    } catch (ParseException e) {
                        try {
                            // This is the fallback for slash-separated year/month/day text.
                            SimpleDateFormat sp = new SimpleDateFormat("yyyy/MM/dd");
                            return sp.parse(obj.toString());
                        } catch (Exception ex) {
                            // Only this element becomes null; the rest of the list is kept.
                            return null;
                        }
                    }
                }).collect(Collectors.toList());
            } else if (fieldmapped.contains("textext")) {
                return values.stream().map(obj -> obj.toString()).collect(Collectors.toList());
            } else if (fieldmapped.contains("numext")) {
                try {
                    // Values are scaled to 15 decimals, half up, so "1.5" becomes
                    // 1.500000000000000. One unparseable value makes the whole list null.
                    return values.stream().map(obj -> new BigDecimal(obj.toString()).setScale(15, BigDecimal.ROUND_HALF_UP)).collect(Collectors.toList());
                } catch (Exception e) {
                    return null;
                }

            } else {
                // A mapped column with none of the known markers cannot be filtered.
                return null;
            }
        } else {
            return values;
        }


    }

    public static String getShowNumberByModelNum(String modelNum) {
        DynamicObject doj = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "shownumber", new QFilter("number", "=", modelNum).toArray());
        // Throws when no model has this number.
        if (doj == null) {
            throw new KDBizException(ResManager.loadKDString("体系不存在。", "ScriptBuiltinExtHelper_14", "fi-bcm-business", new Object[0]));
        }
        return doj.getString("shownumber");
    }

    /**
     * Returns "" when every expression passes, otherwise the message for the first failure. Each
     * expression needs "=". Its trimmed left side must be non-empty, must not split on an operator
     * into two parts, and must map to a "numext" field.
     */
    private static String checkExpression(String[] expressions, Map<String, String> numToFieldMap) {
        String message = "";
        for (String expression : expressions) {
            if (!expression.contains("=")) {
                message = ResManager.loadKDString("xRuns函数中计算表达式定义错误。", "ScriptBuiltinExtHelper_13", "fi-bcm-computing", new Object[0]);
                break;
            }
            String targetNum = expression.substring(0, expression.indexOf("=")).trim();
            if (!StringUtils.isEmpty(targetNum) && targetNum.split("[+\\-*/=]").length < 2) {
                String field = numToFieldMap.get(targetNum);
                if (StringUtils.isEmpty(field)) {
                    message = String.format(ResManager.loadKDString("xRuns函数%s字段不存在，请检查。", "ScriptBuiltinExtHelper_15", "fi-bcm-computing", new Object[0]), targetNum);
                    break;
                }
                if (!field.contains("numext")) {
                    message = String.format(ResManager.loadKDString("xRuns函数%s字段数据类型无法执行相关计算", "ScriptBuiltinExtHelper_16", "fi-bcm-computing", new Object[0]), targetNum);
                    break;
                }
            } else {
                message = ResManager.loadKDString("xRuns函数中计算表达式定义错误。", "ScriptBuiltin_44", "fi-bcm-computing", new Object[0]);
                break;
            }
        }
        return message;
    }


    private static void getNumToValueMap(FelEngine felEngine, List<EDColumn> edColumns, List<Object> values) {
        for (EDColumn edColumn : edColumns) {
            // Each column's value is read at its colIndex and bound in the Fel context under its
            // mdName. values must reach every colIndex.
            felEngine.getContext().set(edColumn.getMdName(), values.get(edColumn.getColIndex()));
        }
    }

    private static ExtendResultSet getExtendModel(String dataModelNum, IOutline outline, XDMScopeInfo xdmScopeInfo, String defaultAudit) {
        Map<String, String[]> dimNumMap = new HashMap<>(16);
        Map<String, String> dimQcpMap = new HashMap<>(16);
        ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
        // qf is null when the scope could not be applied.
        QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
        return getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, defaultAudit);
    }

    private static ExtendResultSet getExtendDataModel(ExtendsModel extendsModel, IOutline outline, QFilter xRunsQfilter, Map<String, String[]> dimNumMap,
                                                      Map<String, String> dimQcpMap, String defaultAudit) {
        getQueryParams(outline, dimNumMap, dimQcpMap, defaultAudit);
        return ExtendService.queryData(extendsModel, dimNumMap, dimQcpMap, outline, xRunsQfilter);
    }

    private static DataSet getExtendDataSet(ExtendsModel extendsModel, IOutline outline, QFilter xRunsQfilter, Map<String, String[]> dimNumMap,
                                            Map<String, String> dimQcpMap, String defaultAudit) {
        getQueryParams(outline, dimNumMap, dimQcpMap, defaultAudit);
        return ExtendService.queryDataSet(extendsModel, dimNumMap, dimQcpMap, outline, xRunsQfilter);
    }

}
