package kd.fi.bcm.business.bizrule.extendscript.util;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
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
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.fel.common.ArrayUtils;

import org.apache.commons.collections.CollectionUtils;

public class ScriptBuiltinExtHelper {

    public static void batchInsertRows(IOutline outline, String datamodelNum, long datamodelId,
                                       long extGroupId,
                                       String colNumbers, Object[] values, int count) {
        ExtendResultSet extendResultSet = beforeInsertRow(outline, datamodelNum, colNumbers);

        SaveCommand saveCommand = getSaveCommand(outline, colNumbers, values, extendResultSet, true);

        List<Object[]> value = saveCommand.getValue();
        if (!value.isEmpty()) {
            Object[] one = value.get(0);
            for (int i = 0; i < count; i++) {
                // Every added entry is the same array instance as the first row, so changing one
                // row's array changes all of them.
                value.add(one);
            }
        }
        ExtDataServiceHelper.saveData(saveCommand);
    }

    private static SaveCommand getSaveCommand(IOutline outline, String colNumbers, Object[] values,
                                              ExtendResultSet extendResultSet, boolean isBatch) {
        return getSaveCommand(outline, colNumbers, values, extendResultSet, isBatch, null);
    }

    private static SaveCommand getSaveCommand(IOutline outline, String colNumbers, Object[] values,
                                              ExtendResultSet extendResultSet, boolean isBatch, SaveCommand saveCommand) {
        Map<String, Object> valueMap = new HashMap<>(8);
        ExtendsModel extendsModel = extendResultSet.getExtendsModel();
        // Column numbers are split on commas and paired with values by position.
        String[] split = colNumbers.split(",");

        if (split.length != values.length) {
            throw new BizRuleException(
                    String.format(ResManager.loadKDString("%s模型的insertRow方法中定义的数据个数与字段个数不一致。", "ScriptBuiltinExtHelper_25", "fi-bcm-business"),
                            extendResultSet.getExtendsModel().getNumber()));
        }

        Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());

        for (int i = 0; i < split.length; i++) {
            String dimNumber = split[i];
            Object dimValue = values[i];
            // A short dimension number is first mapped to its full number. Only names that are
            // full dimension numbers get member validation, and every other name is treated as a
            // plain field.
            if (shortNums.containsKey(dimNumber)) {
                dimNumber = shortNums.get(dimNumber);
            }
            if (shortNums.containsValue(dimNumber)) {
                valueMap.put(dimNumber, dimValue);
                // A null dimension value is kept, so the key is still present for the context
                // check, but member lookup is skipped.
                if (dimValue == null) {
                    continue;
                }
                if (!(dimValue instanceof String)) {
                    throw new BizRuleException(ResManager.loadKDString("维度成员格式错误。", "ScriptBuiltinExtHelper_26", "fi-bcm-business"));
                }
                IDNumberTreeNode member = MemberReader.findMemberByNumber(outline.getModelNum(), dimNumber, dimValue.toString());
                if (member == IDNumberTreeNode.NotFoundTreeNode) {
                    throw new BizRuleException(ResManager.loadKDString("维度成员不存在。", "ScriptBuiltinExtHelper_27", "fi-bcm-business"));
                }
                if (member.getStorageType() == StorageTypeEnum.LABEL
                        || member.getStorageType() == StorageTypeEnum.DYNAMIC) {
                     // A label or dynamic member stops the whole build. The command returned
                     // carries only the model numbers and none of the row values.
                     return new SaveCommand(extendsModel.getModelShowNumber(),
                            extendsModel.getExtendsGroupNumber(),
                            extendsModel.getNumber());
                }
            } else {
                valueMap.put(dimNumber, dimValue);
            }
        }

        Set<String> contextDims = outline.getComputingContext().getScopeItems().keySet();

        for (String dimKey : valueMap.keySet()) {
            if (contextDims.contains(dimKey)) {
                throw new BizRuleException(ResManager.loadKDString("insertRow(colCodes,valueArr)不能指定上下文维度字段。", "ScriptBuiltinExtHelper_28", "fi-bcm-business"));
            }
        }

        // Stores the unique-check flag per field number. It is filled while the entries are
        // validated.
        Map<String, Boolean> uniqueMap = new HashMap<>(16);
        List<FieldEntry> fieldEntry = extendsModel.getFieldEntry();
        valueMap.forEach((field, value) -> {
            Optional<FieldEntry> optional = fieldEntry.stream().filter(entry -> entry.getNumber().equals(field))
                    .findFirst();
            // AuditTrail is accepted even though it is not among the model's field entries.
            if (!optional.isPresent() && !field.equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
                throw new BizRuleException(String.format(
                        ResManager.loadKDString("拓展模型不存在编码为%s的维度或字段。", "ScriptBuiltinExtHelper_37", "fi-bcm-computing"),
                        field));
            }

        });

        for (FieldEntry entry : fieldEntry) {
            // An explicit null counts as missing for a required field, the same as an absent key.
            if (entry.getIsNecessary() && valueMap.get(entry.getNumber()) == null) {
                throw new BizRuleException(
                        String.format(ResManager.loadKDString("%s模型的insertRow方法中指定的字段缺失必录字段。", "ScriptBuiltinExtHelper_29", "fi-bcm-business"),
                                extendResultSet.getExtendsModel().getNumber()));
            }
            if (valueMap.containsKey(entry.getNumber())) {
                Object value = valueMap.get(entry.getNumber());
                if (entry.getFieldType() == FieldTypeEnum.EXT_FIELD.getType() && value != null) {
                    Object newValue = checkInsertRowDataType(extendsModel.getNumber(), extendsModel.getModelId(),
                            entry.getExtField(), value);
                    // Extension-field values are replaced by the converted value, which later rows
                    // use.
                    valueMap.put(entry.getNumber(), newValue);
                }
            }
            uniqueMap.put(entry.getNumber(), entry.getUniqueCheck());
        }
        // If any field is unique, AuditTrail and Entity also join the uniqueness key. Then the
        // batch check below rejects the call.
        boolean think = uniqueMap.containsValue(true);
        uniqueMap.put(DimTypesEnum.AUDITTRIAL.getNumber(), think);
        uniqueMap.put(DimTypesEnum.ENTITY.getNumber(), think);

        valueMap.putIfAbsent(DimTypesEnum.AUDITTRIAL.getNumber(), "EntityInput");
        // These defaults are added only after the context-dimension check above, because the
        // entity taken from the computing context would otherwise trip that check. The scope item
        // for Entity must be a Pair whose p2 holds the member number.
        String entity = (String) ((Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.ENTITY.getNumber())).p2;
        valueMap.putIfAbsent(DimTypesEnum.ENTITY.getNumber(), entity);
        if (isBatch) {
            for (Boolean isUnique : uniqueMap.values()) {
                if (isUnique) {
                    throw new BizRuleException(ResManager.loadKDString("batchInsertRows(count ,colCodes,valueArr)不能有唯一性字段。", "ScriptBuiltinExtHelper_30", "fi-bcm-computing"));
                }
            }
        }
        SaveCommand saveCommand1 = new SaveCommand(extendsModel.getModelShowNumber(), extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());
        List<Object> newRowValues = getNewValues(valueMap, extendResultSet);
        boolean isUpdate = buildSaveCommand(uniqueMap, extendResultSet, newRowValues, saveCommand1);

        // De-duplication against the accumulated command runs only for inserts, and only when such
        // a command was passed in.
        if (saveCommand != null && !isUpdate) {
            doubleCheckUnique(saveCommand, uniqueMap, saveCommand1);
        }
        return saveCommand1;
    }

    private static void doubleCheckUnique(SaveCommand saveCommand, Map<String, Boolean> uniqueMap, SaveCommand saveCommand1) {
        String[] commandCols = saveCommand.getCols();
        String[] commandDims = saveCommand.getDims();
        List<Integer> uniqueIndex = new ArrayList<>();
        for (int i = 0; i < commandCols.length; i++) {
            String commandCol = commandCols[i];
            if (Boolean.TRUE.equals(uniqueMap.get(commandCol))) {
                uniqueIndex.add(i);
            }
        }
        for (int i = 0; i < commandDims.length; i++) {
            String commandDim = commandDims[i];
            if (Boolean.TRUE.equals(uniqueMap.get(commandDim))) {
                // Unique positions count columns first and then dimensions, offset by the column
                // count. With 3 columns, a unique dimension at dims index 1 sits at row position
                // 4.
                uniqueIndex.add(i + commandCols.length);
            }
        }
        if (CollectionUtils.isEmpty(uniqueIndex)) {
            return;
        }
        Set<String> uniqueRowValue = new HashSet<>();
        saveCommand1.getValue().forEach(row -> {
            // Rows shorter than columns plus dimensions are skipped, which keeps the index lookups
            // in range.
            if (row.length >= commandCols.length + commandDims.length) {
                StringJoiner stringJoiner1 = new StringJoiner("|");
                // Each key is the unique cells joined with "|", with String.valueOf applied to
                // every cell, so a null cell becomes "null".
                uniqueIndex.forEach(index -> stringJoiner1.add(String.valueOf(row[index])));
                uniqueRowValue.add(stringJoiner1.toString());
            }
        });
        Iterator<Object[]> iterator = saveCommand.getValue().iterator();
        while (iterator.hasNext()) {
            Object[] cols = iterator.next();
            if (cols.length >= commandCols.length + commandDims.length) {
                StringJoiner stringJoiner = new StringJoiner("|");
                uniqueIndex.forEach(index -> stringJoiner.add(String.valueOf(cols[index])));
                // An earlier row whose unique key matches the new row is dropped from the
                // accumulated command, so the newest insert for that key is the one kept.
                if (uniqueRowValue.contains(stringJoiner.toString())) {
                    iterator.remove();
                }
            }
        }
    }

    private static String buildColNumbersStr(ExtendResultSet xdmSet, Set<String> dimKeys) {
        EDRow[] rows = xdmSet.getEdResultSet().getRows();
        if (rows == null || rows.length < 1) {
            // With no rows there is no metadata to read column names from.
            return "";
        }
        return rows[0].getMetaData()
                .getColMetaDatas()
                .stream()
                .map(EDColumn::getMdName)
                .filter(mdName -> !dimKeys.contains(mdName))
                .collect(Collectors.joining(","));
    }

    private static Object[][] buildInsertRowParam(ExtendResultSet xdmSet, Set<String> dimKeys, String tarAT) {
        EDRow[] rows = xdmSet.getEdResultSet().getRows();
        // Requires at least one row, because column positions are read from rows[0].
        ArrayList<Object[]> params = new ArrayList<>(rows.length);

        Set<Integer> indexSet = new HashSet<>(10);
        int ATIndex = -1;
        int index = 0;
        // Column positions here match the order buildColNumbersStr produces when it gets the same
        // dimKeys. For example, with columns Entity, AuditTrail, amt and dimKeys {Entity}, the
        // names become "AuditTrail,amt" and the row [E1, x, 5] becomes [tarAT, 5].
        for (EDColumn c : rows[0].getMetaData().getColMetaDatas()) {
            if (dimKeys.contains(c.getMdName())) {
                indexSet.add(index);
            }
            if (c.getMdName().equals("AuditTrail")) {
                ATIndex = index;
            }
            index++;
        }

        for (EDRow row : rows) {
            List<Object> values = row.getValues();
            ArrayList<Object> filterValues = new ArrayList<>(values.size());
            for (int i = 0; i < values.size(); i++) {
                // A dimension column is dropped before the AuditTrail check, so an AuditTrail
                // listed in dimKeys is removed rather than replaced.
                if (indexSet.contains(i)) {
                    continue;
                }
                // 审计线索列替换为目标值
                if (i == ATIndex) {
                    filterValues.add(tarAT);
                    continue;
                }
                filterValues.add(values.get(i));
            }
            params.add(filterValues.toArray());
        }
        return params.toArray(new Object[0][]);
    }

    private static boolean isSameDimensions(Map<String, String> srcDimMap, Map<String, String> ctxDimMap) {
        // Returns true when every source entry matches the context. An empty source map is always
        // a match, and extra context keys are ignored.
        for (Map.Entry<String, String> entry : srcDimMap.entrySet()) {
            if (ctxDimMap.containsKey(entry.getKey()) && ctxDimMap.get(entry.getKey()).equals(entry.getValue())) {
                continue;
            }
            return false;
        }
        return true;
    }

    public static void insertInvestRow(IOutline outline, String dataModelNum,
                                       List<InvEDSaveComInfo> saveCommands,
                                       String investOrg, String investedOrg, String ownType,
                                       String columns,Object[] values,boolean isCustomed) {
        investMethodParamValidate("insertRow", outline, investOrg, investedOrg, ownType);
        ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
        checkEnable(extendsModel);
        List<ExtFieldEntry> extFieldEntry = extendsModel.getExtFieldEntry();
        if (columns == null) {
            throw new BizRuleException(ResManager.loadKDString("拓展字段必须指定", "ScriptBuiltinExtHelper_45", "fi-bcm-business"));
        }
        String[] colNums = columns.split(",");
        // With no values given, every listed column is written as null.
        values = values == null ? new Object[colNums.length] : values;
        if (colNums.length != values.length) {
            throw new BizRuleException(
                    String.format(ResManager.loadKDString("%s模型的insertRow方法中定义的数据个数与字段个数不一致。", "ScriptBuiltinExtHelper_25", "fi-bcm-business"),
                            extendsModel.getNumber()));
        }
        Map<String, String> colTypeMap = new HashMap<>(16);

        for (ExtFieldEntry fieldEntry : extFieldEntry) {
            ExtField extField = fieldEntry.getExtField();
            colTypeMap.put(extField.getNumber(), extField.getDataType());
            if(extField.getDataType().equals("6")){//扩展类型字段按映射属性确定字段类型
                if(extField.getMapped().contains("dateext")){
                    colTypeMap.put(extField.getNumber(),"4");
                }else if(extField.getMapped().contains("numext")){
                    colTypeMap.put(extField.getNumber(),"2");
                }else{
                    colTypeMap.put(extField.getNumber(),"3");
                }
            }
        }
        int index = 0;
        for (String colNum : colNums) {
            String type = colTypeMap.get(colNum);
            if (type == null) {
                throw new BizRuleException(
                        String.format(ResManager.loadKDString("拓展模型不存在编码为%s的维度或字段。", "ScriptBuiltinExtHelper_37", "fi-bcm-computing"),
                                colNum));
            }
            // Non-null values are converted to the storage form of the column's type, and nulls
            // stay null.
            values[index] = values[index]==null?null:getNewColValue(values[index], InvExtDataSaveService.getValueField(type));
            index++;
        }
        Object[] finalValues = values;
        //判断是否能拿到Command，先判断是不是有，有的话再判断models和形态对不对
        InvEDSaveComInfo saveCommand = null;
        if(saveCommands.size()!=0) {
            for (InvEDSaveComInfo command : saveCommands) {
                // A command is reused only when model, both organisations, relation type and
                // category all match. The command's invest org is compared with investedOrg and
                // its sharehold with investOrg. A customed call needs the change_type category,
                // and any other call needs relation.
                if (command.getDatamodel().equals(extendsModel.getNumber()) &&
                        command.getInvestOrg().equals(investedOrg) &&
                        command.getSharehold().equals(investOrg) &&
                        command.getRelationType().equals(ownType) &&
                        ((isCustomed && command.getCategorized().equals(InvRelationTypeConstant.CatalogEnum.change_type.getCode())) || (!isCustomed && command.getCategorized().equals(InvRelationTypeConstant.CatalogEnum.relation.getCode()))) ) {
                    saveCommand = command;
                    break;
                }
            }
            if(saveCommand == null) {
                saveCommand = ExtendService.getInvestSaveCommand(extendsModel, outline,
                        investOrg, investedOrg, ownType,isCustomed);
            }
        }else {
            saveCommand = ExtendService.getInvestSaveCommand(extendsModel, outline,
                        investOrg, investedOrg, ownType,isCustomed);
        }
        InvEDResultSet invEDResultSet = (InvEDResultSet) ThreadCache.get("queryInvestData|"+extendsModel.getNumber() +"|"+investedOrg+"|"+investedOrg+"|"+ownType+"|"+isCustomed, () -> ExtendService.queryInvestData(extendsModel, outline,investOrg, investedOrg, ownType, isCustomed, Collections.emptyMap()));
        Map<String, Long> oldDataMap =  new HashMap<>(16);
        // Each existing row's record id is keyed by its extend member. A column whose number
        // matches that member therefore carries the id into the command.
        while (invEDResultSet.next()) {
            oldDataMap.put(invEDResultSet.getExtendMember(), invEDResultSet.getRow().getLong("id"));
        }
        //按字段编码合并，后赋的值覆盖先前的值（保证多次赋值均生效）
        Map<String, EDColumn> olds = new HashMap<>(16);
        if (!ArrayUtils.isEmpty(saveCommand.getCols())){
            for (EDColumn col : saveCommand.getCols()) {
                olds.put(col.getMdName(),col);
            }
        }
        IntStream.range(0, colNums.length).forEach(in -> {
            EDColumn edColumn = new EDColumn(colNums[in], colTypeMap.get(colNums[in]), finalValues[in]);
            if(oldDataMap.containsKey(colNums[in])){
                edColumn.setId(oldDataMap.get(colNums[in]));
            }
            olds.put(edColumn.getMdName(), edColumn);
        });
        // The columns follow HashMap iteration order, not the order given in columns.
        saveCommand.setCols(olds.values().toArray(new EDColumn[0]));
        // A command found in the list is already there, so it is added only when it was newly
        // built.
        if(!saveCommands.contains(saveCommand)){
            saveCommands.add(saveCommand);
        }
    }

    private static void overwrite(IOutline outline, Pair<List<Long>, SaveCommand> delParms, SaveCommand saveCommand) {
        ExtDataServiceHelper.overwrite(outline, delParms, saveCommand);
    }

    public static void save(IOutline outline, SaveCommand saveCommand) {
        ExtDataServiceHelper.saveData(saveCommand);
    }
    public static void save(IOutline outline, List<InvEDSaveComInfo> saveCommand) {
        InvExtDataServiceHelper.saveData(saveCommand);
    }

}
