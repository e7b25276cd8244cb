package kd.fi.bcm.business.bizrule.extendscript.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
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
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.util.ChineseUtil;
import kd.fi.bcm.computing.XDMDimensionFilterItem;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import org.apache.commons.lang3.time.DateUtils;

public class ScriptBuiltinExtHelper {

    /**
     * Checks a value against the field's data type and returns the value to save. Date strings
     * become Date and numeric enum values become BigDecimal. A mismatch throws.
     */
    private static Object checkInsertRowDataType(String extModelNum, long modelId, ExtField extField, Object value) {
        Object newObj = value;

        String dataType = extField.getDataType();


        if (DataTypeEnum.ENUMTP.getOIndex().equals(dataType)) {
            if(extField.getEnumItemId() != 0){
                // Both lookups are cached per thread. Enum values are keyed by model number plus
                // enum item id, so different models do not share lists.
                DynamicObject object = (DynamicObject) ThreadCache.get("enumitemid-" + extField.getEnumItemId(), () -> QueryServiceHelper.queryOne("bcm_enumitem",
                        "id,datatype", new QFilter("id", "=", extField.getEnumItemId()).toArray()));
                QFilter qf = new QFilter("enumitemid", "=", extField.getEnumItemId());
                qf.and(new QFilter("model", "=", modelId));
                DynamicObjectCollection dyos = (DynamicObjectCollection) ThreadCache.get("enumvalue|" + MemberReader.findModelNumberById(modelId) + "|" + extField.getEnumItemId(), () -> QueryServiceHelper.query("bcm_enumvalue",
                        "id,datatype,enumvalue",
                        qf.toArray()));
                List<String> enumValues = dyos.stream()
                        .map(dyo -> dyo.getString("enumvalue"))
                        .collect(Collectors.toList());
                // These datatype codes take the numeric path and the stored value becomes a
                // BigDecimal. Code "4" takes the date path, and every other code is compared as
                // text.
                if (object.getString("datatype").equals("1") || object.getString("datatype").equals("5") || object.getString("datatype").equals("2")){
                    // A zero value passes whenever the enum list has at least one entry, even if
                    // zero is not listed. An empty list rejects every value, zero included.
                    // compareTo ignores scale, so "1.00" matches an enum value of "1".
                    Optional<String> first = enumValues.stream().filter(val -> new BigDecimal(val).compareTo(new BigDecimal(value.toString())) == 0
                             || new BigDecimal(value.toString()).equals(BigDecimal.ZERO)).findFirst();
                    if (!first.isPresent()) {
                        throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value));
                    }
                    newObj = new BigDecimal(value.toString());
                } else if (object.getString("datatype").equals("4")) {
                    try {
                        // A Date matches by calendar day only, and the Date is kept as given.
                        if (value instanceof Date) {
                            Optional<String> optional = enumValues.stream().filter(val -> {
                                try {
                                    return DateUtils.isSameDay((Date) value, DateTimeUtils.parseDate(val));
                                } catch (ParseException e) {
                                    throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value));
                                }
                            }).findFirst();
                            if (!optional.isPresent()) {
                                throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value));
                            }
                        } else if (value instanceof String) {
                            Date tempDate = getDateByDateStr((String)value, getFieldTypeNotMatchExpStr(extModelNum, value));
                            Optional<String> optional = enumValues.stream().filter(val -> {
                                try {
                                    return DateUtils.isSameDay(tempDate, DateTimeUtils.parseDate(val));
                                } catch (ParseException e) {
                                    throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value));
                                }
                            }).findFirst();
                            if (!optional.isPresent()) {
                                throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value));
                            }
                            newObj = tempDate;
                        } else {
                            throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value));
                        }
                    } catch (ParseException e) {
                        throw new KRuntimeException(
                                String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ScriptBuiltinExtHelper_21",
                                        "fi-bcm-business", new Object[0]), value, extField.getNumber()));
                    }
                } else {
                    // Blank or whitespace-only values are accepted even when not in the list. The
                    // value keeps its original type on this path.
                    if (!enumValues.contains(value.toString()) && value.toString().trim().length() > 0){
                        throw new KRuntimeException(
                                String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ScriptBuiltinExtHelper_21",
                                        "fi-bcm-business", new Object[0]), value, extField.getNumber()));
                    }

                }
            }




        } else if (DataTypeEnum.TXT.getOIndex().equals(dataType)) {
            // Text fields need a String; no conversion is done.
            if (!(value instanceof String)) {
                throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value));
            }
        } else if (DataTypeEnum.DATETP.getOIndex().equals(dataType)) {
            if (value instanceof String) {
                try {
                    newObj = getDateByDateStr((String)value, getFieldTypeNotMatchExpStr(extModelNum, value));
                } catch (ParseException e) {
                    throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value));
                }
            } else if (!(value instanceof Date)) {
                throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value));
            }
        } else if (!(value instanceof Integer) && !(value instanceof Double) && !(value instanceof BigDecimal)) {
            //如果是数字类型的情况，则忽略
            throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value));
        }
        return newObj;
    }

    private static String getFieldTypeNotMatchExpStr(String extModelNum, Object fielValue) {
        return String.format(ResManager.loadKDString("%1$s模型的save方法，保存数据[%2$s]，与字段数据类型不匹配。", "ScriptBuiltinExtHelper_23",
                "fi-bcm-business", new Object[0]), extModelNum, fielValue);
    }


    /**
     * Text containing CJK characters is parsed by splitting on them. Text with "/" uses
     * yyyy/MM/dd, and anything else goes through DateTimeUtils. description is only used for
     * malformed CJK-style text; the other formats throw ParseException.
     */
    public static Date getDateByDateStr(String value, String description) throws ParseException {
        Date tempDate;
        if (ChineseUtil.hasChinese(value)) {
            // Y年M月D日 splits into three parts, because String.split drops the trailing empty string
            // after the last character.
            String[] split = value.split("[\u4e00-\u9fa5]");
            if (split.length != 3){
                throw new BizRuleException(description);
            }
            int year = Integer.parseInt(split[0]);
            // Calendar months are zero-based.
            int month = Integer.parseInt(split[1]) - 1;
            int day = Integer.parseInt(split[2]);
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day, 0, 0, 0);
            tempDate = calendar.getTime();
        } else if (value.contains("/")) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
            tempDate = simpleDateFormat.parse(value);
        } else {
            // Strings with a "T" are converted with parseUTC before parsing.
            if (value.contains("T")) {
                value = DateTimeUtils.parseUTC(value);
            }
            tempDate = DateTimeUtils.parseDate(value);
        }
        return tempDate;
    }

    /**
     * Builds one value per column in metadata order. A column missing from valueMap gives null,
     * which counts as "keep old value" on update.
     */
    private static List<Object> getNewValues(Map<String, Object> valueMap, ExtendResultSet extendResultSet) {
        EDResultSetMetaData metaData = extendResultSet.getEdResultSet().getMetaData();
        List<Object> values = new LinkedList<>();
        List<EDColumn> colMetaDatas = metaData.getColMetaDatas();
        for (EDColumn colMetaData : colMetaDatas) {
            Object value = valueMap.get(colMetaData.getMdName());
            if (value instanceof Number) {
                values.add(new BigDecimal(value.toString()));
            } else {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * Returns true if the row matched an existing row by its unique columns. A matched row is
     * queued as an update; otherwise it is queued as an insert.
     */
    private static boolean buildSaveCommand(Map<String, Boolean> uniqueMap, ExtendResultSet extendResultSet, List<Object> values, SaveCommand saveCommand) {
        EDResultSetMetaData metaData = extendResultSet.getEdResultSet().getMetaData();
        QueryCommand queryCommand = extendResultSet.getQueryCommand();
        String[] extSelects = queryCommand.getExtselects();
        String[] dimselects = queryCommand.getDimselects();
        saveCommand.setCols(extSelects);
        saveCommand.setDims(dimselects);
        saveCommand.setFixDim(queryCommand.getFixDims());
        saveCommand.setParentOrg(queryCommand.getParentOrg());

        List<EDColumn> colMetaDatas = metaData.getColMetaDatas();
        //以唯一字段的值拼接行键，用于匹配已有数据行
        StringBuilder tarRow = new StringBuilder();
        for (EDColumn colMetaData : colMetaDatas) {
            Boolean isUnique = uniqueMap.get(colMetaData.getMdName());
            int colIndex = colMetaData.getColIndex();
            Object tarValue = values.get(colIndex);
            // Every column must have an entry in uniqueMap, because the Boolean is unboxed here.
            if (isUnique) {
                if (tarValue == null) {
                    tarRow.append("null").append("|");
                    continue;
                }
                if (tarValue instanceof Number) {
                    // Numbers go through stripTrailingZeros so that 1.50 and 1.5 both produce
                    // "1.5|". This cast relies on getNewValues having turned every Number into a
                    // BigDecimal.
                    tarRow.append(((BigDecimal) tarValue).stripTrailingZeros().toPlainString()).append("|");
                } else {
                    // Null and empty values both become "null|", so they match each other when
                    // rows are compared.
                    tarRow.append(StringUtils.isEmpty(tarValue.toString()) ? "null" : tarValue.toString()).append("|");
                }
            }
        }
        boolean isUpdate = false;
        // No unique columns means an empty key, so the row is always added as new.
        if (StringUtils.isEmpty(tarRow.toString())) {
            // Values hold the dimension columns first, then the extension columns.
            List<String> dimValues = values.subList(0, dimselects.length).stream().map(dim -> dim == null ? null : dim.toString()).collect(Collectors.toList());
            List<Object> extValues = values.subList(dimselects.length, values.size());
            saveCommand.addValue(extValues.toArray(), dimValues.toArray(new String[]{}));
        } else {
            EDRow[] rows = extendResultSet.getEdResultSet().getRows();
            Map<StringBuilder, EDRow> srcRows = new HashMap<>(16);
            for (EDRow row : rows) {
                StringBuilder temp = new StringBuilder();
                List<Object> rowValues = row.getValues();
                for (EDColumn colMetaData : colMetaDatas) {
                    Boolean isUnique = uniqueMap.get(colMetaData.getMdName());
                    int colIndex = colMetaData.getColIndex();
                    Object tarValue = rowValues.get(colIndex);
                    if (isUnique) {
                        if (tarValue == null) {
                            temp.append("null").append("|");
                            continue;
                        }
                        if (tarValue instanceof Number) {
                            temp.append(((BigDecimal) tarValue).stripTrailingZeros().toPlainString()).append("|");
                        } else {
                            temp.append(StringUtils.isEmpty(tarValue.toString()) ? "null" : tarValue.toString()).append("|");
                        }
                    }
                }
                // StringBuilder keys hash by identity, so the lookup below compares key contents
                // instead of using srcRows.get. If existing rows share a key, whichever comes
                // first in HashMap order is updated.
                srcRows.put(temp, row);
            }
            Optional<StringBuilder> first = srcRows.keySet().stream().filter(rowKey -> rowKey.toString().contentEquals(tarRow)).findFirst();
            isUpdate = first.isPresent();
            if (isUpdate) {
                EDRow edRow = srcRows.get(first.get());
                List<Object> finalValues = new LinkedList<>();
                List<Object> oldValues = edRow.getValues();
                List<EDColumn> cols = edRow.getMetaData().getColMetaDatas();
                for (EDColumn col : cols) {
                    int colIndex = col.getColIndex();
                    Object oldValue = oldValues.get(colIndex);
                    Object newValue = values.get(colIndex);
                    // A null new value keeps the stored value, so an update cannot clear a field
                    // to null.
                    if (newValue == null) {
                        finalValues.add(oldValue);
                    } else {
                        finalValues.add(newValue);
                    }
                }
                List<String> dimValues = finalValues.subList(0, dimselects.length).stream().map(dim -> dim == null ? null : dim.toString()).collect(Collectors.toList());
                List<Object> extValues = finalValues.subList(dimselects.length, finalValues.size());
                // The update is keyed by the existing row's pk id. A later row with the same pk
                // replaces an earlier one when commands are merged with putAll.
                saveCommand.putUpdateValues(edRow.getPkId(), extValues.toArray(), dimValues.toArray(new String[]{}));
            } else {
                List<String> dimValues = values.subList(0, dimselects.length).stream().map(dim -> dim == null ? null : dim.toString()).collect(Collectors.toList());
                List<Object> extValues = values.subList(dimselects.length, values.size());
                saveCommand.addValue(extValues.toArray(), dimValues.toArray(new String[]{}));
            }
        }
        return isUpdate;
    }

    public static SaveCommand insertRow(IOutline outline, String datamodelNum, SaveCommand oldSaveCommand, String colNumbers, Object[] values) {
        ExtendResultSet extendResultSet = beforeInsertRow(outline, datamodelNum, colNumbers);

        //获得到insertRow所有新数据
        if (values instanceof Object[][]) {
            //处理第一行
            SaveCommand saveCommand = getSaveCommand(outline, colNumbers, (Object[]) values[0], extendResultSet, false, oldSaveCommand);
            // With no earlier command, the first row's command becomes the accumulator that the
            // later rows merge into.
            if (oldSaveCommand == null) {
                oldSaveCommand = saveCommand;
            }
            //处理剩余行
            for (int i = 1; i < values.length; i++) {
                SaveCommand saveCommand1 = getSaveCommand(outline, colNumbers, (Object[]) values[i], extendResultSet, false, oldSaveCommand);
                oldSaveCommand.getUpdateValues().putAll(saveCommand1.getUpdateValues());
                oldSaveCommand.getValue().addAll(saveCommand1.getValue());
            }
        } else if (values != null) {
            SaveCommand saveCommand = getSaveCommand(outline, colNumbers, values, extendResultSet, false, oldSaveCommand);
            if (oldSaveCommand == null) {
                return saveCommand;
            } else {
                oldSaveCommand.getUpdateValues().putAll(saveCommand.getUpdateValues());
                oldSaveCommand.getValue().addAll(saveCommand.getValue());
            }
        }
        return oldSaveCommand;
    }

    public static void copy(IOutline outline, String dataModelNum, String tarATCode, String ctxDimStr, SaveCommand oldSaveCommand) {
        // The target is written as prefix@member. Only the text after the first "@" is used as the
        // AuditTrail member number.
        if (!tarATCode.contains("@")) {
            throw new BizRuleException(ResManager.loadKDString("拓展数据模型的copy函数必须指定有效的目标审计线索成员", "ScriptBuiltinExtHelper_47", "fi-bcm-business", new Object[0]));
        }
        String[] split = tarATCode.split("@", 2);
        IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(outline.getModelNum(), "AuditTrail", split[1]);
        if (memberByNumber == IDNumberTreeNode.NotFoundTreeNode) {
            throw new BizRuleException(ResManager.loadKDString("拓展数据模型的copy函数必须指定有效的目标审计线索成员", "ScriptBuiltinExtHelper_47", "fi-bcm-business", new Object[0]));
        }
        String tarATMembrNumber = split[1];
        MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
        Map<String, String> srcDimMap = BizRuleUtil.parseDimStr(outline.getModelNum(), ctxDimStr);
        Map<String, String> ctxDimMap = new HashMap<>(16);
        outline.getComputingContext().getScopeItems().forEach((k, v) -> ctxDimMap.put(k, v.p2));
        ctxDimMap.put("AuditTrail", tarATMembrNumber);
        // If the source dimension string names no AuditTrail, it defaults to the target member. In
        // that case some other dimension must differ for the check below to pass.
        srcDimMap.putIfAbsent("AuditTrail", tarATMembrNumber);
        // Copying onto exactly the current context is refused.
        if (isSameDimensions(srcDimMap, ctxDimMap)) {
            throw new BizRuleException(ResManager.loadKDString("拓展数据模型的copy函数必须指定来源数据的上下文维度组合或审计线索，且必须至少有一个上下文维度成员与当前上下文维度成员不一致", "ScriptBuiltinExtHelper_48", "fi-bcm-business", new Object[0]));
        }
        Collection<XDMDimensionFilterItem> xdmFilters = new ArrayList<>(10);
        srcDimMap.forEach((k, v) -> {
            ArrayList<Object> values1 = new ArrayList<>(1);
            values1.add(v);
            XDMDimensionFilterItem filter = new XDMDimensionFilterItem(k, "in", values1);
            xdmFilters.add(filter);
        });
        XDMScopeInfo xdmScopeInfo = new XDMScopeInfo(xdmFilters);
        xdmScopeInfo.setExtendsmodelNumber(dataModelNum);

        Collection<XDMDimensionFilterItem> xdmDelFilters = new ArrayList<>(1);
        // The delete scope is filtered on the target AuditTrail member alone.
        ArrayList<Object> values = new ArrayList<>(1);
        values.add(tarATMembrNumber);
        xdmDelFilters.add(new XDMDimensionFilterItem("AuditTrail", "in", values));
        XDMScopeInfo delXdmScopeInfo = new XDMScopeInfo(xdmDelFilters);
        delXdmScopeInfo.setExtendsmodelNumber(dataModelNum);

        ExtendResultSet xdmSet = (ExtendResultSet) getXDMSet(new Object[]{xdmScopeInfo}, 1, outline);

        //如果获取不到来源数据，则删除目标审计线索成员下的数据
        if (xdmSet.getEdResultSet().getRows().length < 1) {
            delRows(outline, dataModelNum, delXdmScopeInfo, true);
            return;
        }
        String colNumbers = buildColNumbersStr(xdmSet, outline.getComputingContext().getScopeItems().keySet());
        Object[][] params = buildInsertRowParam(xdmSet, outline.getComputingContext().getScopeItems().keySet(), tarATMembrNumber);
        // Here delRows is called with false and its result goes to overwrite together with the
        // insert command. The empty-source path above calls it with true and returns.
        Pair<List<Long>, SaveCommand> delParms = delRows(outline, dataModelNum, delXdmScopeInfo, false);
        SaveCommand saveCommand = insertRow(outline, dataModelNum, oldSaveCommand, colNumbers, params);
        overwrite(outline, delParms, saveCommand);
    }
}
