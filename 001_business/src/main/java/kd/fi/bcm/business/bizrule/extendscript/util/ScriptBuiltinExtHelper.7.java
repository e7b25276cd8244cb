package kd.fi.bcm.business.bizrule.extendscript.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.invest.extdim.InvExtDataServiceHelper;
import kd.fi.bcm.business.invest.extdim.model.InvEDResultSet;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.XDMDimensionFilterItem;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.Outline;
import kd.fi.bcm.computing.util.ExpCommonValidateUtil;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;

import org.apache.commons.collections.CollectionUtils;

public class ScriptBuiltinExtHelper {

    /**
     * Validates field codes, then loads the data model with an empty scope in the "EntityInput"
     * mode and checks that it is enabled.
     */
    private static ExtendResultSet beforeInsertRow(IOutline outline, String dataModelNum, String colNumbers) {
        if (StringUtils.isEmpty(colNumbers)) {
            throw new BizRuleException(ResManager.loadKDString("字段编码不能为空。", "ScriptBuiltinExtHelper_31", "fi-bcm-business", new Object[0]));
        }
        if(ExpCommonValidateUtil.isContainChinese(colNumbers)){
            throw new BizRuleException(ResManager.loadKDString("表达式中包含中文字符。", "ScriptBuiltinExtHelper_24", "fi-bcm-business", new Object[0]));
        }
        // An empty scope is used here, so no dimension filters are applied when loading the model.
        ExtendResultSet edResultSet = getExtendModel(dataModelNum, outline, new XDMScopeInfo(), "EntityInput");
        checkEnable(edResultSet);
        return edResultSet;
    }

    public static void delRows(IOutline outline, String datamodelNum, XDMScopeInfo xdmScopeInfo) {
        delRows(outline, datamodelNum, xdmScopeInfo, true);
    }

    /**
     * When realTime is false, nothing is deleted and the ids and command are returned for the
     * caller to apply. The command is null when no rows match.
     */
    private static Pair<List<Long>, SaveCommand> delRows(IOutline outline, String datamodelNum, XDMScopeInfo xdmScopeInfo, boolean realTime) {
        if (xdmScopeInfo == null) {
            throw new BizRuleException(ResManager.loadKDString("模型范围不能为空。", "ScriptBuiltinExtHelper_32", "fi-bcm-business", new Object[0]));
        }
        // Context dimensions are fixed by the outline, so a filter on any of them is rejected
        // instead of being merged.
        Set<String> outLineDims = outline.getComputingContext().getScopeItems().keySet();
        for (XDMDimensionFilterItem xdmFilter : xdmScopeInfo.getXdmFilters()) {
            if (outLineDims.contains(xdmFilter.getName())) {
                throw new BizRuleException(ResManager.loadKDString("不能delRows函数中指定上下文维度的成员范围。", "ScriptBuiltinExtHelper_33", "fi-bcm-business", new Object[0]));
            }
        }
        ExtendResultSet extendResultSet = getExtendModel(datamodelNum, outline, xdmScopeInfo, "ATTotal");
        checkEnable(extendResultSet);
        String entity = outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2;
        // Context entity values may carry a prefix before the first underscore, and only the
        // remainder is compared with each row's entity. For example "A_B_C" becomes "B_C", and a
        // value with no underscore is used as is.
        final String ctxEntity = entity.contains("_") ? entity.split("_", 2)[1] : entity;
        // Only rows whose original entity equals the context entity are deleted, even when the
        // queried scope returned rows for other entities.
        List<Long> deleteIds = Arrays.stream(extendResultSet.getEdResultSet().getRows()).filter(row -> ctxEntity.equals(row.getOriginalValue(PresetConstant.ENTITY_DIM))).map(EDRow::getPkId).collect(Collectors.toList());
        QueryCommand queryCommand = extendResultSet.getQueryCommand();
        SaveCommand saveCommand = null;
        // A save command is built only when there is something to delete. The null check below
        // then skips the delete call for an empty result.
        if (CollectionUtils.isNotEmpty(deleteIds)) {
            saveCommand = new SaveCommand(queryCommand.getShowNumber(), queryCommand.getExtGroup(), queryCommand.getDatamodel());
            saveCommand.setFixDim(queryCommand.getFixDims());
            saveCommand.setParentOrg(queryCommand.getParentOrg());
            saveCommand.setDims(queryCommand.getDimselects());
            saveCommand.setCols(queryCommand.getExtselects());
        }
        if (realTime && saveCommand != null) {
            ExtendService.deleteDataBySaveInfo(deleteIds, saveCommand);
        }
        return Pair.onePair(deleteIds, saveCommand);
    }

    /**
     * Deletes the investment extension rows found for the given investing org, invested org and
     * ownership type. Nothing is deleted when no rows match.
     */
    public static void delInvestRows(IOutline outline, String dataModelNum, String investOrg, String investedOrg, String ownType, boolean isCustomed) {
        investMethodParamValidate("insertRow", outline, investOrg, investedOrg, ownType);
        // 获取扩展数据模型
        ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
        checkEnable(extendsModel);
        // 查询投资关系,获得ID
        InvEDResultSet edResultSet = ExtendService.queryInvestData(extendsModel, outline, investOrg, investedOrg, ownType, isCustomed, Collections.emptyMap());
        // Ids are collected before deleting so the result set is fully read first.
        List<Long> idList = new ArrayList<>(10);
        while (edResultSet.next()) {
            idList.add(edResultSet.getId());
        }
        // 根据id删除数据
        if (!idList.isEmpty()) {
            InvExtDataServiceHelper.deleteDataBySaveInfo(idList);
        }
    }

    public static BigDecimal getColSum(IOutline outline, String number, String dataModelNum, XDMScopeInfo xdmScopeInfo) {
        ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
        ExtField extField = extendsModel.getFieldEntryByNumber(number).getExtField();
        // Only fields mapped to a numeric extension column can be summed.
        if (!extField.getMapped().contains("numext")) {
            throw new BizRuleException(
                    String.format(
                            ResManager.loadKDString("字段%s非数据类型，无法获取合计数", "ScriptBuiltinExtHelper_34", "fi-bcm-business", new Object[0]),
                            number));
        }
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(outline.getModelNum(), outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Entity.getNumber()).p1);
        // This thread-cache key reuses query results within the same thread for one cube context,
        // in the form model|dataModel|parentEntity|entity|scenario|year|period|currency|process.
        // It throws if the context lacks any of these dimensions or the entity has no parent.
        String key = new StringJoiner("|").add(outline.getModelNum()).add(dataModelNum).add(entityNode.getParent().getNumber()).add(entityNode.getNumber())
                .add(outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Scenario.getNumber()).p2)
                .add(outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Year.getNumber()).p2)
                .add(outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Period.getNumber()).p2)
                .add(outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Currency.getNumber()).p2)
                .add(outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Process.getNumber()).p2).toString();
        Map<XDMScopeInfo, ExtendResultSet> resultSetMap = ThreadCache.get(key, HashMap::new);
        // Dimensions with large member ranges are filtered in memory by getSumResult instead of in
        // the query. They must be removed from the scope before the cache lookup, so the reduced
        // scope is the key that gets stored. This changes the caller's xdmScopeInfo.
        Map<String, Set<Object>> dimValuesMap = getBigMembersInData(xdmScopeInfo);
        if (!dimValuesMap.isEmpty()) {
            xdmScopeInfo.getXdmFilters().removeIf(filter -> dimValuesMap.containsKey(filter.getName()));
        }
        ExtendResultSet extendResultSet = getSameScopeResult(resultSetMap, xdmScopeInfo);
        if (extendResultSet == null) {
            Map<String, String[]> dimNumMap = new HashMap<>(16);
            Map<String, String> dimQcpMap = new HashMap<>(16);
            QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
            extendResultSet = getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, "ATTotal");
            resultSetMap.put(xdmScopeInfo, extendResultSet);
        }
        return getSumResult(outline, number, dimValuesMap, extendResultSet);
    }

    /**
     * Sums the field over the rows that pass every range in dimValuesMap. An empty map sums all
     * rows, and an empty result gives zero.
     */
    private static BigDecimal getSumResult(IOutline outline, String number, Map<String, Set<Object>> dimValuesMap, ExtendResultSet extendResultSet) {
        BigDecimal result = BigDecimal.ZERO;
        EDResultSetMetaData metaData = extendResultSet.getEdResultSet().getMetaData();
        for (EDRow row : extendResultSet.getEdResultSet().getRows()) {
            List<Object> values = row.getValues();
            boolean isCollect = true;
            for (Map.Entry<String, Set<Object>> entry : dimValuesMap.entrySet()) {
                String dim = entry.getKey();
                Set<Object> value = entry.getValue();
                int columnIndex = metaData.getColIndex(dim);
                // a row is skipped only when its column exists and holds a value outside the range
                if (columnIndex >= 0 && !value.contains(values.get(columnIndex))) {
                    isCollect = false;
                    break;
                }
            }
            if (isCollect) {
                // The field value is cast to BigDecimal, so the column must hold numeric values.
                result = result.add((BigDecimal) values.get(metaData.getColIndex(number)));
            }
        }
        return result;
    }

    public static BigDecimal getColSum(String cube, String dataModel, String fieldNumber, Map<String, Pair<Long, String>> params, Map<String, String> dimScope, List<String> extScope) {
        ExtendsModel extendsModel = ExtendService.existExtendModel(dataModel, cube);
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(
                cube, params.get(SysDimensionEnum.Entity.getNumber()).p1);
        String key = new StringJoiner("|").add(cube).add(dataModel).add(entityNode.getParent().getNumber())
                .add(entityNode.getNumber()).add(params.get(SysDimensionEnum.Scenario.getNumber()).p2)
                .add(params.get(SysDimensionEnum.Year.getNumber()).p2).add(params.get(SysDimensionEnum.Period.getNumber()).p2)
                .add(params.get(SysDimensionEnum.Currency.getNumber()).p2).add(params.get(SysDimensionEnum.Process.getNumber()).p2).toString();
        // The cache is keyed by the extScope list only. dimScope is applied afterwards in memory,
        // so calls that differ only in dimScope share one query.
        Map<List<String>, ExtendResultSet> resultSetMap = ThreadCache.get(key, HashMap::new);
        ExtendResultSet extendResultSet = getSameExtScopeResult(resultSetMap, extScope);
        Long modelId = MemberReader.findModelIdByNum(cube);
        Map<String, Set<Object>> dimValuesMap = getDimValuesMap(cube, modelId, dimScope);
        IOutline outline = transferToOutline(cube, params);
        if (extendResultSet == null) {
            Set<String> extendsNumbers = extendsModel.getExtFieldEntry().stream().map(ext -> ext.getExtField().getNumber()).collect(Collectors.toSet());
            List<XDMScopeInfo> inModelScopeList = new ArrayList<>();
            List<XDMScopeInfo> notInModelScopeList = new ArrayList<>();
            // Each entry is "item@@code@@value" or "item@@code". The two-part form passes a null
            // value.
            for (String value : extScope) {
                String[] split = value.split("@@");
                if (split.length == 3) {
                    getCondition(split[0], split[1], split[2], inModelScopeList, notInModelScopeList, extendsModel);
                } else {
                    getCondition(split[0], split[1], null, inModelScopeList, notInModelScopeList, extendsModel);
                }
            }
            // An audit trail parameter becomes an extra inclusion condition using code "1" with
            // the parameter's number as its value.
            if (params.get(SysDimensionEnum.AuditTrail.getNumber()) != null) {
                getCondition(SysDimensionEnum.AuditTrail.getNumber(), "1", params.get(SysDimensionEnum.AuditTrail.getNumber()).p2, inModelScopeList, notInModelScopeList, extendsModel);
            }
            XDMScopeInfo xdmScopeInfo = new XDMScopeInfo();
            // xdmScopeInfo is reassigned below, so the lambda needs this effectively final copy.
            XDMScopeInfo finalXdmScopeInfo = xdmScopeInfo;
            inModelScopeList.forEach(in -> finalXdmScopeInfo.XDMScope(extendsModel.getNumber(), extendsNumbers, in));
            // Every exclusion is subtracted from the combined inclusion scope, one after another.
            for (XDMScopeInfo no : notInModelScopeList) {
                xdmScopeInfo = xdmScopeInfo.except(no);
            }
            Map<String, String[]> dimNumMap = new HashMap<>(16);
            Map<String, String> dimQcpMap = new HashMap<>(16);
            QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
            extendResultSet = getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, "ATTotal");
            resultSetMap.put(extScope, extendResultSet);
        }
        return getSumResult(outline, fieldNumber, dimValuesMap, extendResultSet);
    }

    /**
     * Each dimScope value is a JSON array of objects with "number" and "scope". "scope" must parse
     * as an int, otherwise the call throws NumberFormatException. Each object is expanded into
     * member numbers through MembRangeItem.
     */
    private static Map<String, Set<Object>> getDimValuesMap(String cube, Long modelId, Map<String, String> dimScope) {
        Map<String, Set<Object>> res = new HashMap<>();
        for (Map.Entry<String, String> entry : dimScope.entrySet()) {
            Set<Object> numbers = new HashSet<>();
            List<Map<String, String>> list = SerializationUtils.fromJsonString(entry.getValue(), List.class);
            for (Map<String, String> map : list) {
                String id = map.get("id");
                String number = map.get("number");
                String value = map.get("scope");
                String entityNumberByDim = MemberReader.getEntityNumberByDim(cube, entry.getKey());
                IDNumberTreeNode memberNode = MemberReader.findMemberByNumber(cube, entry.getKey(), number);
                new MembRangeItem(
                        entityNumberByDim,
                        memberNode.getId(),
                        number,
                        Integer.parseInt(value),
                        false,
                        modelId).matchItems(item -> numbers.add(item.getNumber()));
            }
            // A dimension whose ranges match no members is left out, so it does not restrict rows
            // at all.
            if (!numbers.isEmpty()) {
                res.put(entry.getKey(), numbers);
            }
        }
        return res;
    }

    /**
     * Builds a standalone outline whose computing context holds the given parameter pairs. This
     * lets the cube-based overload reuse the outline-based query helpers.
     */
    private static IOutline transferToOutline(String cube, Map<String, Pair<Long, String>> params) {
        OlapConnection olapConnection = RuleExecuteServiceHelper.getOlapConnection(cube);
        Outline outline = new Outline(olapConnection);
        BizRuleExecParam bizRuleExecParam = new BizRuleExecParam(cube);
        params.forEach((k, v) -> bizRuleExecParam.addCommonParamPair(k, v));
        outline.setComputingContext(new ComputingContext(olapConnection, outline, bizRuleExecParam.getCommonParam()));
        return outline;
    }

    /**
     * Adds a single-filter scope to the inclusion or exclusion list depending on the code. Codes
     * 2, 4, 6 and 8 go to the exclusion list, the others to the inclusion list. An unknown code
     * adds nothing, although values are still set on the unused filter.
     */
    private static void getCondition(String item, String code, String value, List<XDMScopeInfo> scopeInModelInfoList, List<XDMScopeInfo> scopeNotInModelInfoList, ExtendsModel extendsModel) {
        XDMDimensionFilterItem xdmDimensionFilterItem = new XDMDimensionFilterItem();
        xdmDimensionFilterItem.setName(item);
        switch (code) {
            case "1":
                xdmDimensionFilterItem.setCondition("in");
                scopeInModelInfoList.add(new XDMScopeInfo(Collections.singletonList(xdmDimensionFilterItem)));
                break;
            case "2":
                xdmDimensionFilterItem.setCondition("in");
                scopeNotInModelInfoList.add(new XDMScopeInfo(Collections.singletonList(xdmDimensionFilterItem)));
                break;
            // 包含1@@201
            case "3":
                xdmDimensionFilterItem.setCondition("like");
                scopeInModelInfoList.add(new XDMScopeInfo(Collections.singletonList(xdmDimensionFilterItem)));
                break;
            case "4":
                xdmDimensionFilterItem.setCondition("like");
                scopeNotInModelInfoList.add(new XDMScopeInfo(Collections.singletonList(xdmDimensionFilterItem)));
                break;
            case "5":
                xdmDimensionFilterItem.setCondition(">");
                scopeInModelInfoList.add(new XDMScopeInfo(Collections.singletonList(xdmDimensionFilterItem)));
                break;
            case "6":
                xdmDimensionFilterItem.setCondition("<");
                scopeNotInModelInfoList.add(new XDMScopeInfo(Collections.singletonList(xdmDimensionFilterItem)));
                break;
            case "7":
                xdmDimensionFilterItem.setCondition("<");
                scopeInModelInfoList.add(new XDMScopeInfo(Collections.singletonList(xdmDimensionFilterItem)));
                break;
            case "8":
                xdmDimensionFilterItem.setCondition(">=");
                scopeNotInModelInfoList.add(new XDMScopeInfo(Collections.singletonList(xdmDimensionFilterItem)));
                break;
            case "9":
                xdmDimensionFilterItem.setCondition("is null");
                scopeInModelInfoList.add(new XDMScopeInfo(Collections.singletonList(xdmDimensionFilterItem)));
                break;
            case "10":
                xdmDimensionFilterItem.setCondition("is not null");
                scopeInModelInfoList.add(new XDMScopeInfo(Collections.singletonList(xdmDimensionFilterItem)));
                break;
        }
        // Only extension fields convert the value by field type and code, and the result may be a
        // list. Other items keep the raw string as a single value, which may be null.
        if (extendsModel.getFieldEntryByNumber(item) != null && extendsModel.getFieldEntryByNumber(item).getFieldType() ==
                FieldTypeEnum.EXT_FIELD.getType()) {
            ExtField extFieldEntry = extendsModel.getFieldEntryByNumber(item).getExtField();
            Object value1 = getValueByType(extendsModel, item, value, code);
            if (value1 instanceof List) {
                xdmDimensionFilterItem.setValues((List) value1);
            } else {
                xdmDimensionFilterItem.setValues(Collections.singletonList(value1));
            }
        } else {
            xdmDimensionFilterItem.setValues(Collections.singletonList(value));
        }
    }

}
