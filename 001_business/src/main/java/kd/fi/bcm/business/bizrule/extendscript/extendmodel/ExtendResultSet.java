/*
 * Wraps an extended-data query result for business-rule scripts: scripts iterate its rows, read
 * field values with optional conditions, stage edits and then persist them. The set, add and
 * delete methods validate their arguments and the model's enabled flag, then record changes in two
 * pending structures keyed by row pkid: a map of field numbers to new values, and a list of ids to
 * delete. Nothing reaches storage until save, which copies the pending values into the matching
 * rows, splits each row into dimension and extension parts for the save service, and then runs the
 * deletes. The get and gets methods scan the in-memory rows, parse "field@value" conditions and
 * collect the target column. getColSumSet hands the work to a helper, restricted to this set's row
 * ids.
 */
package kd.fi.bcm.business.bizrule.extendscript.extendmodel;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.script.ScriptFunction;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.bizrule.extendscript.util.ExtendService;
import kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.fel.common.NumberUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Scripts see the rows through iteration and a length property. The pending update map and delete
 * list are per-instance state shared by every call, so one instance collects edits across many
 * script calls until save runs.
 */
@KSObject
public class ExtendResultSet implements ScriptObject, Iterable<EDRow> {

    /**
     * 要求和的字段编码
     */
    private String ColSumSetNumber;

    public String getColSumSetNumber() {
        return ColSumSetNumber;
    }

    /**
     * When this holds a non-empty field number, toString renders each row through
     * toOnlyColSumSetNumber for that field instead of the full row text.
     */
    public void setColSumSetNumber(String colSumSetNumber) {
        ColSumSetNumber = colSumSetNumber;
    }

    /**
     * The Extends model.
     */
    private ExtendsModel extendsModel;




    /**
     * The Query command.
     */
    private QueryCommand queryCommand;

    /**
     * The Ed result set.
     */
    private  EDResultSet edResultSet;


    /**
     * Filled by set and add, and read by save. A second edit to the same field of the same row
     * replaces the earlier staged value.
     */
    private Map<Long,Map<String,Object>> updateValues = new HashMap<>(16);

    /**
     * Filled by delete and passed whole to the delete service in save. Deleting the same row twice
     * adds its pkid twice.
     */
    private List<Long> deletePkIds = new ArrayList<>();

    /**
     * 改变的值，key为行pkid，value为扩展字段编码与新值的映射
     */
    public Map<Long,Map<String,Object>> getUpdateValues(){
        return updateValues;
    }

    /**
     * Replaces the whole pending map, so edits staged on the previous map no longer belong to this
     * instance.
     */
    public void setUpdateValues(Map<Long, Map<String, Object>> updateValues) {
        this.updateValues = updateValues;
    }

    /**
     * Gets extends model.
     *
     * @return the extends model
     */
    public ExtendsModel getExtendsModel() {
        return extendsModel;
    }

    /**
     * Sets extends model.
     *
     * @param extendsModel the extends model
     */
    public void setExtendsModel(ExtendsModel extendsModel) {
        this.extendsModel = extendsModel;
    }

    /**
     * Gets query command.
     *
     * @return the query command
     */
    public QueryCommand getQueryCommand() {
        return queryCommand;
    }

    /**
     * Sets query command.
     *
     * @param queryCommand the query command
     */
    public void setQueryCommand(QueryCommand queryCommand) {
        this.queryCommand = queryCommand;
    }

    /**
     * Instantiates a new Extend result set.
     */
    public ExtendResultSet() {
    }

    /**
     * Instantiates a new Extend result set.
     *
     * @param queryCommand  the query command
     * @param extendsModel the extends model
     * @param edResultSet       the ed result set
     */
    public ExtendResultSet(QueryCommand queryCommand, ExtendsModel extendsModel, EDResultSet edResultSet) {
        // No setter for the result set appears here, so only this constructor supplies the rows
        // that iterator, get, gets, save and toString read.
        this.queryCommand = queryCommand;
        this.extendsModel = extendsModel;
        this.edResultSet = edResultSet;
    }

    /**
     * Gets ed result set.
     *
     * @return the ed result set
     */
    public EDResultSet getEdResultSet() {
        return edResultSet;
    }

    /**
     * Iterator iterator.
     *
     * @return Iterator<EDRow>
     */
    @Override
    public Iterator<EDRow> iterator() {
        // A new iterator over the row array is built on every call. It supports no removal, so
        // rows cannot be dropped through it.
        return Arrays.stream(edResultSet.getRows()).iterator();
    }

    /**
     * 遍历结果集
     *
     * @param func (k, v) -> (function(EDRow row, Number indexes){})
     */
    @KSMethod
    public void forEach(ScriptFunction func) {
        // Rows are collected first and each is linked back to this set, so row-level calls can
        // reach its pending state. The cast means every row must be an ExtendRow, or a
        // ClassCastException is thrown.
        Iterator<EDRow> iter = iterator();
        List<EDRow> rows = new ArrayList<>(10);
        while (iter.hasNext()) {
            ExtendRow next = (ExtendRow) iter.next();
            next.setExtendResultSet(this);
            rows.add(next);
        }
        // The index passed as the second callback argument starts at zero.
        int i = 0;
        Object returnV = null;
        for (EDRow row : rows) {
            returnV = func.call(new Object[]{row, i++});
            // Only a Boolean true return stops the loop; false, undefined or any other value
            // continues. For example, with three rows and a callback that returns true at index 1,
            // the row at index 2 is never visited.
            if (returnV instanceof Boolean && (Boolean) returnV) break;
        }
    }

    /**
     * Gets undefined property.
     *
     * @param propertyName property name
     * @return Object
     */
    @Override
    public Object __getUndefinedProperty(String propertyName) {
        // A script reading .length gets the row count; every other unknown property falls through
        // to the default handling.
        String length = "length";
        if (length.equals(propertyName)) {
            return edResultSet.getRows().length;
        }
        return ScriptObject.super.__getUndefinedProperty(propertyName);
    }

    /**
     * Gets undefined element.
     *
     * @param element element
     * @return Object
     */
    @Override
    public Object __getUndefinedElement(Object element) {
        return ScriptObject.super.__getUndefinedElement(element);
    }

    /**
     * 扩展集对应的字段的取值，重新回写，如果不是当前录入口的强行调用不处理
     */
    public void set(Object ...objects) {
        // Argument shape is checked before the enabled flag, so a malformed call fails with a
        // parameter error even on a disabled model.
        checkParams(objects);
        checkModelEnable();
        EDRow row = (EDRow) objects[0];
        String col = objects[1].toString();
        Object value = objects[2];
        // Throws when the column is missing from either the result metadata or the model.
        FieldEntry entry = getFieldEntryByNum(col);

        //判断必输字段
        if (entry.getIsNecessary() && value == null){
            throw new BizRuleException(String.format(ResManager.loadKDString("字段%s为必录字段不能为空。", "ExtendResultSet_8", "fi-bcm-business"),col));
        }

        if (value != null) {
            // Validation may also convert the value, for example a date string into a Date or a
            // numeric enum value into a BigDecimal. A null skips validation and is staged as null.
            value = checkAndDealValue(entry, col, value);
        }
        // The entity comes from the second element of the computing context's entity scope item.
        // If it contains an underscore, only the second segment is kept, so "A_B" becomes "B" and
        // "A_B_C" also becomes "B".
        String ctxEntity = queryCommand.getOutline().getComputingContext().getScopeItems().get(SysDimensionEnum.Entity.getNumber()).p2;
        if(ctxEntity.contains("_")){
            ctxEntity = ctxEntity.split("_")[1];
        }
        // The edit is staged only for rows whose entity matches the context entity. Other rows are
        // skipped without an error. Unlike add, set does not write into the row's values, so reads
        // before save still show the old value.
        if(ctxEntity.equals(row.getOriginalValue(PresetConstant.ENTITY_DIM))) {
            // The first edit for a row creates its inner map and later edits merge into it.
            if (!updateValues.containsKey(row.getPkId())) {
                Map<String, Object> fieldToValueMap = new HashMap<>(1);
                fieldToValueMap.put(col, value);
                updateValues.put(row.getPkId(), fieldToValueMap);
            } else {
                updateValues.get(row.getPkId()).put(col, value);
            }
        }
    }

    /**
     * 扩展集对应数值字段的累加，累加结果同时回写到行数据中
     */
    public void add(Object ...objects) {
        checkParams(objects);
        checkModelEnable();
        EDRow row = (EDRow) objects[0];
        String col = objects[1].toString();
        Object value = objects[2];
        FieldEntry entry = getFieldEntryByNum(col);

        //判断必输字段
        if (entry.getIsNecessary() && value == null){
            throw new BizRuleException(String.format(ResManager.loadKDString("字段%s为必录字段不能为空。", "ExtendResultSet_8", "fi-bcm-business"),col));
        }

        // Accumulation is limited to extension fields mapped to a "numext" column whose data type
        // is not the enum type. Unlike set, no entity check is made, so add stages edits for any
        // row.
        if (entry.getFieldType() != FieldTypeEnum.EXT_FIELD.getType() || !entry.getExtField().getMapped().contains("numext") || (DataTypeEnum.ENUMTP.getOIndex().equals(entry.getExtField().getDataType()))) {
            throw new BizRuleException(ResManager.loadKDString("累加计算，仅支持数据类型的字段，包括默认、货币、数值和比例", "ExtendResultSet_9", "fi-bcm-business"));
        }
        if (value != null) {
            value = checkAndDealValue(entry, col, value);
        }

        // The starting value is the row's current value. If this field is already staged for the
        // row, the staged value takes its place, so repeated adds accumulate. For example, with a
        // row value of 10, add(5) stages 15 and a later add(2) stages 17.
        Object src =row.getValue(row.getMetaData().getColIndex(col.trim()));
        Map<String, Object> fieldToValueMap = null;
        if (!updateValues.containsKey(row.getPkId())) {
            fieldToValueMap = new HashMap<>(1);
            updateValues.put(row.getPkId(), fieldToValueMap);
        } else {
            fieldToValueMap = updateValues.get(row.getPkId());
            if(fieldToValueMap.containsKey(col)){
                src = fieldToValueMap.get(col);
            }
        }
        // If there is no starting value, the new value replaces it. If the new value is null, the
        // existing value is kept. The result is written both to the pending updates and straight
        // into the row, so later reads see it. A non-BigDecimal src is converted through its text.
        if(src==null){
            Object res = value==null?null:new BigDecimal(value.toString());
            fieldToValueMap.put(col, res);//直接替换值
            row.getValues().set(row.getMetaData().getColIndex(col.trim()),res);
        }else{
            Object res = value==null?src:new BigDecimal(src.toString()).add(new BigDecimal(value.toString()));
            fieldToValueMap.put(col, res);//直接替换值
            row.getValues().set(row.getMetaData().getColIndex(col.trim()),res);
        }
    }

    /**
     * 扩展数据集删除行，删除之后的行数据，在save方法之前读取不受影响
     */
    public void delete(Object ...objects){
        // Exactly one argument is accepted, and it must be a row.
        if (objects.length != 1 || !(objects[0] instanceof EDRow)){
            throw new BizRuleException("params missing");
        }
        checkModelEnable();
        EDRow row = (EDRow) objects[0];
        // Only the pkid is recorded; the row stays in the result set, so reads before save are
        // unchanged.
        deletePkIds.add(row.getPkId());
    }

    /**
     * 更新gset内容
     */
    @KSMethod
    public void save(){
        // The save command takes its model numbers from the extends model, and its columns,
        // dimensions, fixed dimensions and parent org from the query command, so rows are written
        // back in the same shape the query read them.
        SaveCommand edSaveComInfo = new SaveCommand(extendsModel.getModelShowNumber(), extendsModel.getExtendsGroupNumber() , extendsModel.getNumber());
        String[] extselects = queryCommand.getExtselects();
        String[] dimselects = queryCommand.getDimselects();
        edSaveComInfo.setCols(extselects);
        edSaveComInfo.setDims(dimselects);
        edSaveComInfo.setFixDim(queryCommand.getFixDims());
        edSaveComInfo.setParentOrg(queryCommand.getParentOrg());
        // The save service is called only when at least one update is pending; deletes are handled
        // afterwards on their own.
        if (updateValues.size() > 0 ) {
            for(Map.Entry<Long,Map<String,Object>> entry : updateValues.entrySet()) {
                Long pkId = entry.getKey();
                Map<String,Object> updateMap =entry.getValue();
                // For each pending pkid the rows are scanned linearly. The staged values are
                // written into the row by column index, so the row also shows them after save.
                for(EDRow row:edResultSet.getRows()){
                    if(row.getPkId()==pkId){
                        List<Object> values = row.getValues();
                        for(Map.Entry<String,Object> updateEntry : updateMap.entrySet()){
                            String colName = updateEntry.getKey();
                            Object newValue = updateEntry.getValue();
                            int colIndex = edResultSet.getMetaData().getColIndex(colName);
                            values.set(colIndex,newValue);
                        }
                        // The row layout is taken to be all dimension values first, then extension
                        // values in select order. With 2 dimensions and 3 extension columns,
                        // positions 0 to 1 are dimensions and 2 to 4 are extension values. The
                        // dimension part is copied into a String array, so those values must be
                        // Strings or toArray throws ArrayStoreException.
                        List<Object> dimValues = values.subList(0,dimselects.length);
                        List<Object> extValues = values.subList(dimselects.length,values.size());
                        edSaveComInfo.putUpdateValues(pkId,extValues.toArray(),dimValues.toArray(new String[0]));
                    }
                }
            }
            // All updated rows go to the save service in one call.
            ExtDataServiceHelper.saveData(edSaveComInfo);
        }
        // Deletes reuse the same save command for model and dimension context. Neither pending
        // structure is cleared here, so a second save call sends the same updates and deletes
        // again.
        if(!deletePkIds.isEmpty()){
            ExtendService.deleteDataBySaveInfo(deletePkIds,edSaveComInfo);
        }
    }

    @Override
    public String toString() {
        // Rows are joined with newlines and no trailing newline; an empty set prints "[]". In
        // field-only mode, the model number is looked up from the model id for every row.
        StringBuilder sb = new StringBuilder();
        int count = 0;
        EDRow[] rows = this.getEdResultSet().getRows();
        if(rows.length>0){
            for (EDRow extendRow : rows) {
                if (StringUtils.isNotEmpty(ColSumSetNumber)) {
                    sb.append(((ExtendRow) extendRow).toOnlyColSumSetNumber(ColSumSetNumber,MemberReader.findModelNumberById(extendsModel.getModelId())));
                } else {
                    sb.append(extendRow.toString());
                }
                // The post-increment comparison adds a newline after every row but the last: with
                // 3 rows, after indexes 0 and 1 only.
                if (count++ < rows.length - 1)
                    sb.append("\n");
            }
        }else{
            sb.append("[]");
        }
        return sb.toString();
    }


    /**
     * 提供通过函数公式生成一个新的扩展数据集，其中指定的单列现在产生求和之后的行数据
     * @param colCode String
     * @return ExtendResultSet
     */
    @KSMethod
    public ExtendResultSet getColSumSet(String colCode, XDMScopeInfo scopeInfo){
        // The column check runs first and the scope check second; the first non-empty message is
        // thrown.
        String msg = checkColCode(colCode);
        if(StringUtils.isNotEmpty(msg)){
            throw new BizRuleException(msg);
        }
        msg = checkScope(scopeInfo);
        if(StringUtils.isNotEmpty(msg)){
            throw new BizRuleException(msg);
        }
        QFilter qFilter = null;
        // The sum is restricted to the ids of the rows in this set. When there are no rows, the
        // filter stays null and the helper receives null.
        List<Long> ids = Stream.of(getEdResultSet().getRows()).map(r->r.getPkId()).collect(Collectors.toList());

        if(!CollectionUtils.isEmpty(ids)){
            qFilter = new QFilter("id","in",ids);
        }

        return ScriptBuiltinExtHelper.getColSumSetResult(this.queryCommand.getOutline(),colCode,scopeInfo,getExtendsModel(),qFilter);
    }

    /**
     * 提供通过函数公式生成一个新的扩展数据集，其中指定的单列现在产生求和之后的行数据
     * @param scopeInfo XDMScopeInfo
     * @return ExtendResultSet
     */
    @KSMethod
    public ExtendResultSet getColSumSet(XDMScopeInfo scopeInfo){
        // The overload without a column always throws, so a script that omits the field gets a
        // clear message.
        throw new BizRuleException(ResManager.loadKDString("getColSumSet缺失求和字段参数", "ExtendResultSet_7", "fi-bcm-business"));
    }

    /**
     * 校验求和字段编码
     * @param colCode String
     * @return String
     */
    private String checkColCode(String colCode) {
        // An empty message means the column passed every check.
        String msg = "";
        if(StringUtils.isEmpty(colCode)){
            //getColSumSet方法必须指定空字段编码
            msg = ResManager.loadKDString("getColSumSet方法必须指定空字段编码", "ExtendResultSet_3", "fi-bcm-business");
        }else{
            List<ExtFieldEntry> fieldEntry = getExtendsModel().getExtFieldEntry();
            // The first pass confirms the field exists in the model. The second also requires its
            // mapped column to contain "numext", which keeps the two error messages apart.
            Optional<ExtFieldEntry> first = fieldEntry.stream().filter(fe -> fe.getExtField().getNumber().equals(colCode.trim())).findFirst();
            if(!first.isPresent()){
                //%1$s拓展数据集不包含%2$s字段
                msg = String.format(ResManager.loadKDString("%1$s拓展数据集不包含%2$s字段", "ExtendResultSet_4", "fi-bcm-business"), getExtendsModel().getNumber(), colCode);
            }else{
                 Optional<ExtFieldEntry> second = fieldEntry.stream().filter(fe -> fe.getExtField().getNumber().equals(colCode.trim()) && fe.getExtField().getMapped().contains("numext")).findFirst();
                if(!second.isPresent()){
                    //getColSumSet求和字段的数据类型必须是默认、货币、数值或比例
                    msg = ResManager.loadKDString("getColSumSet求和字段的数据类型必须是默认、货币、数值或比例", "ExtendResultSet_5", "fi-bcm-business");
                }
            }
        }
        return msg;
    }

    private  String checkScope(XDMScopeInfo scopeInfo) {
        // A null scope passes; a non-null scope must name the same extends-model number as this
        // set.
        String msg = "";
        //getColSumSet中范围条件参数与拓展数据集%s的来源数据模型不一致
        if (scopeInfo != null && !getExtendsModel().getNumber().equals(scopeInfo.getExtendsmodelNumber())) {
            msg = String.format(ResManager.loadKDString("getColSumSet中范围条件参数与拓展数据集%s的来源数据模型不一致", "ExtendResultSet_6", "fi-bcm-business"), getExtendsModel().getNumber());
        }
        return msg;
    }

    /**
     * 参数检查
     *
     * @param objects objects
     */
    private void checkParams(Object... objects) {
        // At least three arguments are required and any extra ones are ignored. Only the first two
        // are type-checked; the value is not.
        if (objects.length < 3) {
            throw new BizRuleException("params missing");
        }
        Object row = objects[0];
        Object col = objects[1];
        if (!(row instanceof EDRow) || !(col instanceof String)) {
            throw new BizRuleException("param error");
        }
    }

    /**
     * Gets field entry by num.
     *
     * @param colNum the col num
     * @return the field entry by num
     */
    private FieldEntry getFieldEntryByNum(String colNum) {
        //1.当前扩展集不包含这个字段，使用这个字段会抛出，set方法校验扩展集中不包含当前列。
        if (edResultSet.getMetaData().getColIndex(colNum.trim()) == -1) {
            throw new BizRuleException("colName is not existed");
        }
        // Metadata membership is checked first, then model membership; both failures give the same
        // message.
        FieldEntry entry = extendsModel.getFieldEntryByNumber(colNum.trim());
        if (entry == null) {
            throw new BizRuleException("colName is not existed");
        }
        return entry;
    }

    /**
     * 检查colValue合法性
     *
     * @param entry  entry
     * @param col    col
     * @param value  value
     * @return coler value
     */
    private Object checkAndDealValue(FieldEntry entry, String col, Object value) {
        // Extension fields are validated by data type. Any other field type is treated as a
        // dimension whose value must be an existing member number.
        if (entry.getFieldType() == FieldTypeEnum.EXT_FIELD.getType()) {
            ExtField extField = entry.getExtField();
            String dataType = extField.getDataType();
            //2.set(row, colNum, colValue)，colValue的数据类型与被设置的字段列不匹配。
            //3.set(row, colNum, colValue)，当前列的类型为枚举类的时候，若colValue不在枚举值中则会抛出异常
            if (DataTypeEnum.ENUMTP.getOIndex().equals(dataType)) {
                // An enum item id of 0 means no enumeration is linked, and the value passes
                // unchanged.
                if (extField.getEnumItemId() != 0) {

                    Object finalValue = value;
                    // The enum item's definition is cached per thread by id. Its values are cached
                    // by model number and enum id, while the query itself filters by the model id.
                    DynamicObject object = (DynamicObject) ThreadCache.get("enumitemid-" + extField.getEnumItemId(), () -> {
                        return QueryServiceHelper.queryOne("bcm_enumitem", "id,datatype", new QFilter("id", "=", extField.getEnumItemId()).toArray());
                    });

                    QFilter qf = new QFilter("enumitemid", "=", extField.getEnumItemId());
                    qf.and(new QFilter("model", "=", extendsModel.getModelId()));
                    DynamicObjectCollection dyos = (DynamicObjectCollection) ThreadCache.get("enumvalue|" + queryCommand.getModelNum() + "|" + extField.getEnumItemId(), () -> {
                        return QueryServiceHelper.query("bcm_enumvalue", "id,datatype,enumvalue", qf.toArray());
                    });
                    List<String> enumValues = dyos.stream().map(dyo -> dyo.getString("enumvalue")).collect(Collectors.toList());
                    // Datatype codes "1", "5" and "2" are compared numerically, "4" as dates, and
                    // every other code as text.
                    if (object.getString("datatype").equals("1") || object.getString("datatype").equals("5") || object.getString("datatype").equals("2")) {
                        // The value matches when it equals some enum value numerically, so 2.00
                        // matches "2", or when it is zero. Because the check runs over the list,
                        // zero passes only if at least one enum value exists. A match converts the
                        // value to BigDecimal.
                        Optional<String> first = enumValues.stream().filter(val -> new BigDecimal(val).compareTo(new BigDecimal(finalValue.toString())) == 0 || new BigDecimal(finalValue.toString()).equals(BigDecimal.ZERO)).findFirst();
                        if (!first.isPresent()) {
                            //%1$s不在%2$s的枚举值列表中。
                            throw new BizRuleException(String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ExtendResultSet_1", "fi-bcm-business"), value, col));
                        }
                        value = new BigDecimal(value.toString());
                    } else if (object.getString("datatype").equals("4")) {
                        try {
                            // A Date input is kept as it is once some enum value falls on the same
                            // calendar day.
                            if (value instanceof Date) {
                                Optional<String> optional = enumValues.stream().filter(val -> {
                                    try {
                                        return DateUtils.isSameDay((Date) finalValue, DateTimeUtils.parseDate(val));
                                    } catch (ParseException e) {
                                        //set(row, colNum, colValue)字段的数据类型与值的类型不匹配。
                                        throw new BizRuleException(String.format(ResManager.loadKDString("set(row, colNum, colValue)字段的数据类型与值的类型不匹配。", "ExtendResultSet_2", "fi-bcm-business"), DateTimeUtils.formatDate((Date) finalValue), col));
                                    }
                                }).findFirst();
                                if (!optional.isPresent()) {
                                    //%1$s不在%2$s的枚举值列表中。
                                    throw new BizRuleException(String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ExtendResultSet_1", "fi-bcm-business"), DateTimeUtils.formatDate((Date) finalValue), col));
                                }
                            } else if (value instanceof String) {
                                // A string is parsed into a Date, compared by calendar day, and
                                // then replaces the original value.
                                Date tempDate = ScriptBuiltinExtHelper.getDateByDateStr((String) value, String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ExtendResultSet_1", "fi-bcm-business"), finalValue, col));
                                Optional<String> optional = enumValues.stream().filter(val -> {
                                    try {
                                        return DateUtils.isSameDay(tempDate, DateTimeUtils.parseDate(val));
                                    } catch (ParseException e) {
                                        //set(row, colNum, colValue)字段的数据类型与值的类型不匹配。
                                        throw new BizRuleException(ResManager.loadKDString("set(row, colNum, colValue)字段的数据类型与值的类型不匹配。", "ExtendResultSet_2", "fi-bcm-business"));
                                    }
                                }).findFirst();
                                if (!optional.isPresent()) {
                                    //%1$s不在%2$s的枚举值列表中。
                                    throw new BizRuleException(String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ExtendResultSet_1", "fi-bcm-business"), DateTimeUtils.formatDate(tempDate), col));
                                }
                                value = tempDate;
                            } else {
                                //set(row, colNum, colValue)字段的数据类型与值的类型不匹配。
                                throw new BizRuleException(ResManager.loadKDString("set(row, colNum, colValue)字段的数据类型与值的类型不匹配。", "ExtendResultSet_2", "fi-bcm-business"));
                            }
                        } catch (ParseException e) {
                            //set(row, colNum, colValue)字段的数据类型与值的类型不匹配。
                            throw new BizRuleException(ResManager.loadKDString("set(row, colNum, colValue)字段的数据类型与值的类型不匹配。", "ExtendResultSet_2", "fi-bcm-business"));
                        }
                    } else {
                        // Other enum types match on the value's text exactly. A blank or
                        // whitespace-only value is accepted without a match.
                        if (!enumValues.contains(value.toString()) && value.toString().trim().length() > 0) {
                            //%1$s不在%2$s的枚举值列表中。
                            throw new BizRuleException(String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ExtendResultSet_1", "fi-bcm-business"), value, col));
                        }
                    }
                }
            }
            else if (DataTypeEnum.TXT.getOIndex().equals(dataType)) {
                // Text fields accept only String values, with no conversion.
                if (!(value instanceof String)) {
                    //set(row, colNum, colValue)字段的数据类型与值的类型不匹配。
                    throw new BizRuleException(ResManager.loadKDString("set(row, colNum, colValue)字段的数据类型与值的类型不匹配。", "ExtendResultSet_2", "fi-bcm-business"));
                }
            } else if ((DataTypeEnum.DATETP.getOIndex().equals(dataType))){
                // Date fields accept a Date as it is. A string is parsed and replaced by the
                // resulting Date, and any other type is rejected.
                if(value instanceof String){
                    try {
                        Date tempDate = ScriptBuiltinExtHelper.getDateByDateStr((String)value,  ResManager.loadKDString("set(row, colNum, colValue)字段的数据类型与值的类型不匹配。", "ExtendResultSet_2", "fi-bcm-business"));
                        value = tempDate;
                    } catch (ParseException e) {
                        throw new BizRuleException(ResManager.loadKDString("set(row, colNum, colValue)字段的数据类型与值的类型不匹配。", "ExtendResultSet_2", "fi-bcm-business"));
                    }
                }else if(!(value instanceof Date)){
                    throw new BizRuleException(ResManager.loadKDString("set(row, colNum, colValue)字段的数据类型与值的类型不匹配。", "ExtendResultSet_2", "fi-bcm-business"));
                }
            } else {
                // Every remaining data type must be a Number or numeric text. The value is
                // returned unconverted.
                if (!(value instanceof Number) && !NumberUtil.isNumberable(value)) {
                    throw new BizRuleException(ResManager.loadKDString("set(row, colNum, colValue)字段的数据类型与值的类型不匹配。", "ExtendResultSet_2", "fi-bcm-business"));
                }
            }
        } else {
            // For dimension fields, the value must be a String that resolves to a member of that
            // dimension in the model.
            if(!(value instanceof String)){
                throw new BizRuleException(ResManager.loadKDString("无效的成员编码。", "ExtendResultSet_15", "fi-bcm-business"));
            }
            Dimension dimension = entry.getDimension();

            IDNumberTreeNode treeNode = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(extendsModel.getModelId()),dimension.getNumber(),value.toString());
            if( treeNode == IDNumberTreeNode.NotFoundTreeNode){
                throw new BizRuleException(ResManager.loadKDString("无效的成员编码。", "ExtendResultSet_15", "fi-bcm-business"));
            }
        }
        return value;
    }

    /**
     * 集合中单个字段的取值，不均相同的时候抛出异常
     * @param args 取值字段编码，及可选的条件字段组合
     * @return Object
     */
    @KSMethod
    public Object get(Object[] args) {
        // Accepts the target field plus at most one condition string; both must be Strings.
        if(args.length > 2){
            //jsadapter.paramOverLimit=%s方法不支持超过%s个参数。
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramOverLimit"),new Object[] {"get",2});
        }else if(!(args[0] instanceof String) || (args.length == 2 && !(args[1] instanceof String))) {
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"));
        }else{
            // The target is checked against the model only. A field in the model but not in the
            // result metadata yields index -1 for the column lookup.
            FieldEntry entry = extendsModel.getFieldEntryByNumber(args[0].toString().trim());
            if (entry == null) {
                //拓展数据集%1$s的%2$s方法，指定了无效的取值字段编码%3$s。
                throw new BizRuleException(String.format(ResManager.loadKDString("拓展数据集%1$s的%2$s方法，指定了无效的取值字段编码%3$s", "ExtendResultSet_11", "fi-bcm-business"),extendsModel.getNumber(), "get" ,args[0].toString().trim()));
            }
            Map<String, String> filterMap = new HashMap<>();
            if(args.length == 2){
                filterMap = getFilterMap(args[1].toString().trim(), "get");
            }
            // Values are not deduplicated, so two matching rows fail even when their values are
            // equal. For example, two rows each holding 100 give a length of 2 and an error.
            Object[] filterColValues = getFilterColValues( args[0].toString().trim(),filterMap, false);
            if(filterColValues.length > 1){
                //拓展数据集%1$s的%2$s方法获取的值不唯一。
                throw new BizRuleException(String.format(ResManager.loadKDString("拓展数据集%1$s的%2$s方法获取的值不唯一", "ExtendResultSet_14", "fi-bcm-business"),extendsModel.getNumber(), "get" ));
            }
            // When no row matches, the result is null.
            return filterColValues.length==0?null:filterColValues[0];
        }
    }

    /**
     * The no-argument overload always throws, naming the missing target field.
     */
    public Object get() {
        throw new BizRuleException(String.format(ResManager.loadKDString("拓展数据集%1$s的%2$s方法缺失目标字段参数", "ExtendResultSet_10", "fi-bcm-business"),extendsModel.getNumber(), "get" ));
    }

    /**
     * 组装条件map
     * @param colStr String
     * @param method String
     * @return Map<String,String>
     */
    private Map<String,String> getFilterMap(String colStr,String method){
        Map<String,String> map = new HashMap<>();
        // Conditions are separated by commas, so "entity@E01, currency@CNY" becomes {entity=E01,
        // currency=CNY}. A repeated field keeps its last value, and a value cannot contain a
        // comma.
        String[] splits = colStr.split(",");
        for(String split:splits){
            String col = split.trim();
            // Each condition is written as "field@value". A '.' also works as the separator; only
            // the first '.' or '@' splits, so the value itself may contain either character.
            String[] vals = col.split("[.@]", 2);
            if(vals.length!=2){
                //拓展数据集%1$s的%2$s方法，条件字段组合无效，要求字段编码与内容直接用"@"符号链接，且字段与字段之间用英文逗号","分隔
                throw new BizRuleException(String.format(ResManager.loadKDString("拓展数据集%1$s的%2$s方法，条件字段组合无效，要求字段编码与内容直接用\"@\"符号链接，且字段与字段之间用英文逗号\",\"分隔", "ExtendResultSet_13", "fi-bcm-business"),extendsModel.getNumber(), method ));
            }
            // Each condition field must exist in the model, or the whole call fails.
            FieldEntry entry = extendsModel.getFieldEntryByNumber(vals[0].trim());
            if (entry == null) {
                //拓展数据集%1$s的%2$s方法，指定了无效的条件字段编码%3$s。
                throw new BizRuleException(String.format(ResManager.loadKDString("拓展数据集%1$s的%2$s方法，指定了无效的条件字段编码%3$s", "ExtendResultSet_12", "fi-bcm-business"),extendsModel.getNumber(), method, col));
            }
            //条件值
            map.put(vals[0].trim(),vals[1].trim());
        }
        return map;
    }
    /**
     * A row is kept only when every condition matches, and an empty condition map keeps all rows.
     * Each comparison is chosen by the runtime type of the row's value in the condition column.
     */
    private Object[] getFilterColValues( String fieldNumber,Map<String,String> filterMap, boolean deduplicated){
        EDResultSetMetaData metaData = this.getEdResultSet().getMetaData();
        List<Object> res = new ArrayList<>();
        for(EDRow row: this.getEdResultSet().getRows()){
            Object value = row.getValue(metaData.getColIndex(fieldNumber));
            boolean addFlag = true;
            for(Map.Entry<String,String> entry:filterMap.entrySet()) {
                int colIndex = metaData.getColIndex(entry.getKey());
                Object colValue = row.getValue(colIndex);
                // String values must equal the condition text exactly, including case.
                if (colValue instanceof String) {
                    if (!colValue.toString().equals(entry.getValue())) {
                        addFlag = false;
                        break;
                    }
                } else if (colValue instanceof Date) {
                    try {
                        Date tempDate = ScriptBuiltinExtHelper.getDateByDateStr(entry.getValue(), ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                        if (!DateUtils.isSameDay(tempDate, (Date) colValue)) {
                            addFlag = false;
                            break;
                        }
                    } catch (ParseException e) {
                        throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                    }
                } else {
                    //比较colValue和entry.getValue()
                    if (colValue instanceof BigDecimal) {
                        if (new BigDecimal(entry.getValue()).compareTo((BigDecimal) colValue) != 0) {
                            addFlag = false;
                            break;
                        }
                    } else if (!Objects.equals(colValue, entry.getValue())) {
                        addFlag = false;
                        break;
                    }
                }
            }
            if(addFlag) {
                // Deduplication compares BigDecimals numerically and Dates by calendar day, and
                // uses equals otherwise. The casts assume the collected values all share one type.
                if (deduplicated && res.size() > 0) {
                    //判断value是否在res中
                    if (value instanceof BigDecimal) {
                        Optional<Object> optional = res.stream().filter(re -> ((BigDecimal) value).compareTo((BigDecimal) re) == 0).findFirst();
                        if (!optional.isPresent()) {
                            res.add(value);
                        }
                    } else if (value instanceof Date) {
                        Optional<Object> optional = res.stream().filter(re -> DateUtils.isSameDay((Date) value, (Date) re)).findFirst();
                        if (!optional.isPresent()) {
                            res.add(value);
                        }
                    } else {
                        if (!res.contains(value)) {
                            res.add(value);
                        }
                    }
                } else {
                    // Without deduplication every matching row contributes its value, nulls
                    // included.
                    res.add(value);
                }
            }
        }
        return res.toArray();
    }

    /**
     * 按照条件字段进行过滤，返回目标字段值的数组。若参数个数或者参数类型不对，则抛出异常
     * @param args Object[]
     * @return Object[]
     */
    @KSMethod
    public Object[] gets(Object[] args) {

        // The accepted shapes are (field), (field, flag or conditions) and (field, conditions,
        // flag).
        Map<String,String> filterMap = new HashMap<>();
        boolean deduplicated=false;
        if(args.length==1){
            if(!(args[0] instanceof String)){
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"));
            }
        }else if(args.length==2){
            if(!(args[0] instanceof String)){
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"));
            }
            // A second argument is read as the deduplication flag when it is a Boolean or exactly
            // "true" or "false"; anything else is parsed as conditions. For example,
            // gets("amount", true) returns the distinct amounts over all rows.
            if((args[1] instanceof Boolean) || (args[1] instanceof String && ("false".equals(args[1].toString()) || "true".equals(args[1].toString())))){
                deduplicated = Boolean.parseBoolean(args[1].toString());
            }else {
                filterMap =  getFilterMap(args[1].toString().trim(),"gets");
            }
        }else if(args.length==3){
            if(!(args[0] instanceof String)  || !(args[1] instanceof String) ||!(args[2] instanceof Boolean) && !(args[2] instanceof String) && !"false".equals(args[2].toString()) && !"true".equals(args[2].toString())){
                throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"));
            }
            filterMap =  getFilterMap(args[1].toString().trim(),"gets");
            // Boolean.parseBoolean yields true only for text equal to "true" ignoring case, so any
            // other text turns deduplication off.
            deduplicated = Boolean.parseBoolean(args[2].toString());

        }else{
            //jsadapter.paramOverLimit=%s方法不支持超过%s个参数。
            throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramOverLimit"),new Object[] {"get",3});
        }
        // The target field is checked only after the arguments are parsed, so condition errors
        // surface first.
        FieldEntry entry = extendsModel.getFieldEntryByNumber(args[0].toString().trim());
        if (entry == null) {
            //拓展数据集%1$s的%2$s方法，指定了无效的取值字段编码%3$s。
            throw new BizRuleException(String.format(ResManager.loadKDString("拓展数据集%1$s的%2$s方法，指定了无效的取值字段编码%3$s", "ExtendResultSet_11", "fi-bcm-business"),extendsModel.getNumber(), "gets" ,args[0].toString().trim()));
        }
        return getFilterColValues(args[0].toString().trim(), filterMap , deduplicated);
    }

    @KSMethod
    public Object [] gets() {
        //拓展数据集%1$s的%2$s方法缺失目标字段参数
        throw new BizRuleException(String.format(ResManager.loadKDString("拓展数据集%1$s的%2$s方法缺失目标字段参数", "ExtendResultSet_10", "fi-bcm-business"),extendsModel.getNumber(), "gets" ));
    }

    /**
     * 判断扩展数据模型是否停用，如果停用抛异常
     */
    private void checkModelEnable() {
        // The model must have enable equal to "1". set, add and delete call this check; save does
        // not.
        if(!extendsModel.getEnable().equals("1")){
            throw new BizRuleException(String.format(ResManager.loadKDString("%s拓展数据模型已禁用，无法写入数据。", "ExtendResultSet_0", "fi-bcm-business"), extendsModel.getNumber()));
        }
    }
}
