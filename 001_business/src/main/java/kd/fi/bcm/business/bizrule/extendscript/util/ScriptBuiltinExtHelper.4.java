package kd.fi.bcm.business.bizrule.extendscript.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.script.jsengine.KRuntimeException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.invest.extdim.InvExtDataSaveService;
import kd.fi.bcm.business.invest.extdim.InvExtDataServiceHelper;
import kd.fi.bcm.business.invest.extdim.model.InvEDResultSet;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import org.apache.commons.lang3.time.DateUtils;

public class ScriptBuiltinExtHelper {


    /**
     * Sets one column on every row of the extend model's result set. The value is first checked
     * and converted against the field's data type. A null value skips conversion and is rejected
     * only if the field is required.
     */
    public static void setColValue(IOutline outline, Map<String, ScriptMemberExtDimensionNode> memberId, String datamodelNum, Object value,
                                   String colMemberNumber, XDMScopeInfo xdmScopeInfo) {
        ScriptMemberExtDimensionNode node = memberId.get(colMemberNumber);
        if (node == null) {
            throw new BizRuleException(String.format(ResManager.loadKDString("拓展模型不存在编码为%s的字段成员", "ScriptBuiltinExtHelper_19", "fi-bcm-business"), colMemberNumber));
        }
        ExtendResultSet extendResultSet = getExtendModel(datamodelNum, outline, xdmScopeInfo, "EntityInput");
        // Disabled models are refused before any value is checked or written.
        checkEnable(extendResultSet);
        // 检查值类型
        List<ExtFieldEntry> extFieldEntry = extendResultSet.getExtendsModel().getExtFieldEntry();
        for (ExtFieldEntry fieldEntry : extFieldEntry) {
            ExtField extField = fieldEntry.getExtField();
            if (extField.getId() != node.getId())
                continue;
            // 非空检查
            if (value == null)
                break;
            String dataType = extField.getDataType();
            if (DataTypeEnum.ENUMTP.getOIndex().equals(dataType)) {
                // An enum item id of 0 means no enum item is linked. In that case the value passes
                // through unchecked and unconverted.
                if (extField.getEnumItemId() != 0) {
                    Object finalValue = value;
                    DynamicObject object = (DynamicObject) ThreadCache.get("enumitemid-" + extField.getEnumItemId(),
                            () -> QueryServiceHelper.queryOne("bcm_enumitem",
                            "id,datatype", new QFilter("id", "=", extField.getEnumItemId()).toArray()));

                    QFilter qf = new QFilter("enumitemid", "=", extField.getEnumItemId());
                    qf.and(new QFilter("model", "=", extendResultSet.getExtendsModel().getModelId()));
                    // Enum values are cached per thread by model number and enum item id. Repeated
                    // calls in the same thread reuse the first query result.
                    DynamicObjectCollection dyos = (DynamicObjectCollection) ThreadCache.get("enumvalue|" + outline.getModelNum()
                                    + "|" + extField.getEnumItemId(),
                            () -> QueryServiceHelper.query("bcm_enumvalue", "id,datatype,enumvalue", qf.toArray()));
                    List<String> enumValues = dyos.stream().map(str -> str.getString("enumvalue")).collect(Collectors.toList());

                    // 枚举值和数字类型数字数值对比
                    if (object.getString("datatype").equals("1") || object.getString("datatype").equals("5") || object.getString("datatype").equals("2")) {
                        Optional<String> first = enumValues
                                .stream().filter(val -> new BigDecimal(val).compareTo(new BigDecimal(finalValue.toString())) == 0).findFirst();
                        if (!first.isPresent()) {
                            throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));

                        }
                        value = new BigDecimal(value.toString());
                    } else if (object.getString("datatype").equals("4")) {
                        try {
                            if (value instanceof Date) {
                                Optional<String> optional = enumValues
                                        .stream().filter(
                                                val -> {
                                                    try {
                                                        return DateUtils.isSameDay((Date) finalValue, DateTimeUtils.parseDate(val));
                                                    } catch (ParseException e) {
                                                        throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                                                    }
                                                }
                                        )
                                        .findFirst();
                                if (!optional.isPresent()) {
                                    throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                                }
                            } else if (value instanceof String) {
                                Date tempDate = getDateByDateStr((String) value,
                                        ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                                Optional<String> optional = enumValues
                                        .stream().filter(
                                                val -> {
                                                    try {
                                                        return DateUtils.isSameDay(tempDate, DateTimeUtils.parseDate(val));
                                                    } catch (ParseException e) {
                                                        throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                                                    }
                                                }
                                        )
                                        .findFirst();
                                if (!optional.isPresent()) {
                                    throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                                }
                                value = tempDate;
                            } else {
                                throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                            }
                        } catch (ParseException e) {
                            throw new KRuntimeException(String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ScriptBuiltinExtHelper_21", "fi-bcm-business"), value, colMemberNumber));
                        }
                    } else {
                        // Other enum items require an exact string match. A blank or
                        // whitespace-only value is accepted even when it is not in the list.
                        if (!enumValues.contains(value.toString())) {
                            // 空字符串不抛异常
                            if (value.toString().trim().length() > 0)
                                throw new KRuntimeException(String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ScriptBuiltinExtHelper_21", "fi-bcm-business"), value, colMemberNumber));
                        }
                    }
                }
            } else if (DataTypeEnum.TXT.getOIndex().equals(dataType)) {
                // Text fields take the String as is, with no trimming or conversion.
                if (!(value instanceof String))
                    throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
            } else if (DataTypeEnum.DATETP.getOIndex().equals(dataType)) {
                if (value instanceof String) {
                    try {
                        value = getDateByDateStr((String) value,
                                ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                    } catch (ParseException e) {
                        throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                    }
                } else if (!(value instanceof Date)) {
                    throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                }
            } else if (!(value instanceof Number)) {
                throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
            } else {
                value = new BigDecimal(value.toString());
            }
        }
        checkMustInputAndSame(extendResultSet, value, node.getId(), colMemberNumber);
        // 相关的列进行更新
        Map<Long, Map<String, Object>> updateValues = new HashMap<>(16);
        EDRow[] rows = extendResultSet.getEdResultSet().getRows();
        for (EDRow row : rows) {
            row.getMetaData().getColIndex(colMemberNumber);
            // Rows are keyed by primary key. A repeated pk id merges into the existing map instead
            // of adding a second entry, and every row gets the same value.
            if (!updateValues.containsKey(row.getPkId())) {
                Map<String, Object> fieldToValueMap = new HashMap<>(1);
                fieldToValueMap.put(colMemberNumber, value);
                updateValues.put(row.getPkId(), fieldToValueMap);
            } else {
                updateValues.get(row.getPkId()).put(colMemberNumber, value);
            }
        }
        // The update values must be set before save(). Otherwise save() runs without this column
        // change.
        extendResultSet.setUpdateValues(updateValues);
        extendResultSet.save();
    }


    /**
     * Writes one column of investment extend data for the given invest/invested org and ownership
     * type. It updates the matching stored row, or inserts a new one when none exists.
     */
    public static void setInvestColValue(IOutline outline, Map<String, ScriptMemberExtDimensionNode> memberId, String dataModelNum, Object value,
                                         String colMemberNumber, String investOrg, String investedOrg, String ownType, boolean isCustomed) {
        ScriptMemberExtDimensionNode node = memberId.get(colMemberNumber);
        if (node == null) {
            throw new BizRuleException(String.format(ResManager.loadKDString("拓展模型不存在编码为%s的字段成员", "ScriptBuiltinExtHelper_19", "fi-bcm-business"), colMemberNumber));
        }
        ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
        checkEnable(extendsModel);
        InvEDResultSet invEDResultSet = ExtendService.queryInvestData(extendsModel, outline, investOrg, investedOrg, ownType, isCustomed, Collections.emptyMap());
        //查询数据,有拓展数据就更新,无拓展数据就插入数据
        DynamicObject accDy = null;
        // The first row whose extend member equals the column number is the update target. Only
        // that row is changed.
        while (invEDResultSet.next()) {
            if (colMemberNumber.equals(invEDResultSet.getExtendMember())) {
                accDy = invEDResultSet.getRow();
                break;
            }
        }
        InvEDSaveComInfo edSaveComInfo = ExtendService.getInvestSaveCommand(extendsModel, outline, investOrg, investedOrg, ownType, isCustomed);
        // An existing row keeps its stored data type. Setting its id makes the save update that
        // record rather than insert.
        if (accDy != null) {
            String accDataType = accDy.getString("datatype");
            String valueField = InvExtDataSaveService.getValueField(accDataType);
            value = getNewColValue(value, valueField);
            EDColumn edColumn = new EDColumn(colMemberNumber, accDataType, value);
            edColumn.setId(accDy.getLong("id"));
            edSaveComInfo.setCols(new EDColumn[]{edColumn});
            InvExtDataServiceHelper.saveData(Collections.singletonList(edSaveComInfo));
        } else {
            FieldEntry entry = extendsModel.getFieldEntryByNumber(colMemberNumber);
            // When the model has no field with this number, nothing is saved and no error is
            // raised.
            if (entry != null) {
                String type = entry.getExtField().getDataType();
                // Type 6 has no value column of its own. It is resolved from the mapped column
                // name: dateext gives 4, numext gives 2, anything else gives 3.
                if (type.equals("6")) {
                    if (entry.getExtField().getMapped().contains("dateext")) {
                        type = "4";
                    } else if (entry.getExtField().getMapped().contains("numext")) {
                        type = "2";
                    } else {
                        type = "3";
                    }
                }
                String valueField = InvExtDataSaveService.getValueField(type);
                value = getNewColValue(value, valueField);
                EDColumn edColumn = new EDColumn(colMemberNumber, type, value);
                edSaveComInfo.setCols(new EDColumn[]{edColumn});
                InvExtDataServiceHelper.saveData(Collections.singletonList(edSaveComInfo));
            }
        }
    }

    /**
     * numext needs a Number, which is converted to BigDecimal. dateext takes a Date or a parseable
     * String, and every other field needs a String. A null value fails every branch and always
     * throws.
     */
    private static Object getNewColValue(Object value, String valueField) {
        if (valueField.equals("numext")) {
            if (!(value instanceof Number)) {
                throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
            }
            value = new BigDecimal(value.toString());
        } else if (valueField.equals("dateext")) {
            if (value instanceof String) {
                try {
                    value = getDateByDateStr((String) value,
                            ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                } catch (ParseException e) {
                    throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                }
            } else if (!(value instanceof Date)) {
                throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
            }
        } else {
            if (!(value instanceof String)) {
                throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
            }
        }
        return value;
    }

    /**
     * Only a null value is checked. It throws when the matching field is marked required, and a
     * non-null value returns at once.
     */
    private static void checkMustInputAndSame(ExtendResultSet extendResultSet, Object newValue, long colId, String colNum) {
        if (newValue == null) {
            ExtendsModel extendsModel = extendResultSet.getExtendsModel();
            List<ExtFieldEntry> fieldEntry = extendsModel.getExtFieldEntry();
            for (ExtFieldEntry extField : fieldEntry) {
                if (extField.getExtField().getId() == colId && extField.getIsNecessary()) {
                    throw new BizRuleException(String.format(ResManager.loadKDString("%s为必录字段不能为空。", "ScriptBuiltinExtHelper_51", "fi-bcm-business"), colNum));
                }
            }
        }
    }

    private static void checkEnable(ExtendResultSet extendResultSet) {
        ExtendsModel extendsModel = extendResultSet.getExtendsModel();
        // Only an enable flag of exactly "1" counts as enabled, and a null flag is treated as
        // disabled.
        if (!"1".equals(extendsModel.getEnable())) {
            throw new BizRuleException(ResManager.loadKDString("无法修改禁用状态的拓展数据模型数据。", "ScriptBuiltinExtHelper_22", "fi-bcm-business"));
        }
    }

    private static void checkEnable(ExtendsModel extendsModel) {
        if (!"1".equals(extendsModel.getEnable())) {
            throw new BizRuleException(ResManager.loadKDString("无法修改禁用状态的拓展数据模型数据。", "ScriptBuiltinExtHelper_22", "fi-bcm-business"));
        }
    }
}
