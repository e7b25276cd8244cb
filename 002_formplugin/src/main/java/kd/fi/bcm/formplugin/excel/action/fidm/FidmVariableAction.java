/*
 * Serves Excel-side requests to list, delete and save the disclosure variables of the current
 * model. Request values come from the inherited param map and the model from modelId. Each public
 * method first checks a function permission, then queries fidm_disc_variable with filters scoped
 * to the model and to the user's data permissions. saveVariable validates through checkSave,
 * writes the record with its enum entries and permission class, then puts the new id into param
 * and calls getVariables, so the reply carries the saved variable as read back. Deletion is
 * all-or-nothing: it stops if any requested variable is missing, unwritable or in use.
 */
package kd.fi.bcm.formplugin.excel.action.fidm;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DmVariableTypeEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.disclosure.variable.VariableService;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.fidm.Variable;
import kd.fi.bcm.formplugin.excel.dto.fidm.VariableEnum;

/**
 * Works on the inherited modelId and param. saveVariable writes into param, so later reads in the
 * same action see that change.
 */
public class FidmVariableAction extends FidmAction {

    /**
     * Keys read from the request param map.
     */
    private static final String PARAM_NAME = "Name";
    private static final String PARAM_TYPES = "Types";
    private static final String PARAM_CHAPTERID = "ChapterId";
    private static final String PARAM_VARIABLEIDS = "VariableIds";
    private static final String PARAM_NUMBER = "Number";

    /**
     * Field names on the fidm_disc_variable entity.
     */
    private static final String FIELD_MODEL = "model";
    private static final String FIELD_CHAPTERID = "chapterid";
    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_VALUETYPE = "valuetype";
    private static final String FIELD_SCOPE = "scope";
    private static final String FIELD_DISC_DIM = "disc_dim";
    private static final String FIELD_DEFAULTVALUE = "defaultvalue";

    /**
     * Scope codes. saveVariable picks chapter scope when chapterId is above zero and global scope
     * otherwise, and existsVariable checks uniqueness within the matching scope.
     */
    private static final String VAR_SCOPE_GLOBAL = "1";
    private static final String VAR_SCOPE_CHAPTER = "2";

    public FidmVariableAction(Map<String, Object> param) {
        super(param);
    }

    /**
     * 获取变量列表
     *
     * @return 变量列表
     */
    public List<Variable> getVariables() {
        // Unlike delete and save, a missing query permission throws instead of returning a failed
        // output, so callers such as saveVariable get the exception.
        if (!FidmPermissionHelper.checkFunctionPermission(modelId, "fidm_disc_variable_list", "47150e89000000ac")) {
            throw new KDBizException(ResManager.loadKDString("您没有全局变量的查询权限。", "FidmVariableAction_19", "fi-bcm-formplugin", new Object[0]));
        }
        String name = StringUtils.getStringValue(param.get(PARAM_NAME));
        long chapterId = LongUtil.toLong(param.get(PARAM_CHAPTERID));
        List<QFilter> qFilters = new ArrayList<QFilter>(4);
        qFilters.add(new QFilter(FIELD_MODEL, QCP.equals, modelId));
        if (StringUtils.isNotEmpty(name)) {
            // Wrapping in % gives a substring match: "rev" matches a name like "net revenue".
            qFilters.add(new QFilter("name", QCP.like, "%" + name + "%"));
        }
        // A Types key that is present but holds an empty list returns an empty result without
        // querying. The filter added just before it is then discarded.
        if (param.containsKey(PARAM_TYPES)) {
            List<String> types = getList(PARAM_TYPES);
            qFilters.add(new QFilter(FIELD_VALUETYPE, QCP.in, types));
            if (types.isEmpty()) {
                return new ArrayList<Variable>(1);
            }
        }
        // saveVariable depends on this path: it sets a one-element VariableIds list to read back
        // the record it just saved.
        if (param.containsKey(PARAM_VARIABLEIDS)) {
            List<Long> variableIds = getList(PARAM_VARIABLEIDS);
            qFilters.add(new QFilter("id", QCP.in, variableIds));
            if (variableIds.isEmpty()) {
                return new ArrayList<Variable>(1);
            }
        }
        // The chapter filter is always applied, so results come from a single chapterid value.
        // Global variables appear only when ChapterId converts to their stored chapterid.
        qFilters.add(new QFilter(FIELD_CHAPTERID, QCP.equals, chapterId));
        // Restricts results to variables the current user may read or write.
        qFilters.add(FidmPermissionHelper.getReadAndWritePermFilter(modelId, "fidm_disc_variable"));
        Map<Object, DynamicObject> variableDatas = BusinessDataServiceHelper
                .loadFromCache("fidm_disc_variable", qFilters.toArray(new QFilter[0]));
        List<Variable> variables = new ArrayList<Variable>(variableDatas.size());
        for (DynamicObject dy : variableDatas.values()) {
            Variable variable = new Variable();
            variable.setId(dy.getLong("id"));
            variable.setNumber(dy.getString(FIELD_NUMBER));
            variable.setName(dy.getString("name"));
            variable.setChapterId(dy.getLong(FIELD_CHAPTERID));
            variable.setType(dy.getString(FIELD_VALUETYPE));
            variable.setScope(dy.getString(FIELD_SCOPE));
            // Dotted paths read fields of the referenced permission class, creator and modifier
            // records.
            variable.setPermClassId(dy.getLong("permclass.id"));
            variable.setDescribe(dy.getString("describe"));
            variable.setDimId(dy.getLong(FIELD_DISC_DIM));
            variable.setDefaultValue(dy.getString(FIELD_DEFAULTVALUE));

            variable.setCreator(dy.getString("creator.name"));
            variable.setCreateTime(dy.getDate("createdate"));
            variable.setModifier(dy.getString("modifier.name"));
            variable.setModifyTime(dy.getDate("modifydate"));

            // Enum entries are mapped only for enum-type variables; for other types the enums stay
            // unset on the Variable.
            if (DmVariableTypeEnum.ENUM.getIndex().equals(dy.getString(FIELD_VALUETYPE))) {
                DynamicObjectCollection enumDatas = dy.getDynamicObjectCollection("entryentity");
                List<VariableEnum> enums = new ArrayList<VariableEnum>(enumDatas.size());
                for (DynamicObject e : enumDatas) {
                    VariableEnum en = new VariableEnum();
                    en.setId(e.getLong("id"));
                    en.setNumber(e.getString("enum_number"));
                    en.setName(e.getString("enum_name"));
                    // seq is the 1-based position written by saveVariable, so it keeps the order
                    // the enums were submitted in.
                    en.setDseq(e.getInt("seq"));
                    en.setIsDefault(e.getBoolean("isdefault"));
                    enums.add(en);
                }
                variable.setEnums(enums);
            }
            variables.add(variable);
        }
        return variables;
    }

    /**
     * 删除变量
     *
     * @return excel返回数据
     */
    public ExcelApiOutput deleteVariable() {
        // Missing delete permission returns a failed output here rather than throwing.
        if (!FidmPermissionHelper.checkFunctionPermission(modelId, "fidm_disc_variable_list", "4715e1f1000000ac")) {
            return new ExcelApiOutput(false, ResManager.loadKDString("您没有全局变量的删除权限。", "FidmVariableAction_20", "fi-bcm-formplugin", new Object[0]));
        }
        List<Long> variableIds = getList(PARAM_VARIABLEIDS);
        List<QFilter> qFilters = new ArrayList<QFilter>(3);
        qFilters.add(new QFilter(FIELD_MODEL, QCP.equals, modelId));
        qFilters.add(new QFilter("id", QCP.in, variableIds));
        // The write-permission filter means ids ends up holding only the requested variables this
        // user can change.
        qFilters.add(FidmPermissionHelper.getWritePermFilter(modelId, "fidm_disc_variable"));
        DynamicObjectCollection dys = QueryServiceHelper.query("fidm_disc_variable", "id,name", qFilters.toArray(new QFilter[0]));
        List<Long> ids = dys.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        ExcelApiOutput output = new ExcelApiOutput(false);
        output.setData(ids);
        // If any requested id is missing or unwritable, nothing is deleted. Example: three ids
        // requested, two writable, so 2 < 3 and the call fails. The output data still lists the
        // two found ids. Duplicate ids in the request also trip this check, since the query
        // returns each record once.
        if (ids.isEmpty() || ids.size() < variableIds.size()) {
            output.setMessage(ResManager.loadKDString("变量已不存在或无权限。", "FidmVariableAction_0", "fi-bcm-formplugin", new Object[0]));
            return output;
        } else {
            // 如果有被选中的变量在使用不允许删除
            for (DynamicObject dy : dys) {
                // The first variable reported as in use stops the whole deletion, and the message
                // from VariableService is returned.
                Pair<Boolean, String> isVariableUsed = VariableService.isVariableUsed(dy.getLong("id"), dy.getString("name"));
                if (Boolean.TRUE.equals(isVariableUsed.p1)) {
                    output.setMessage(isVariableUsed.p2);
                    return output;
                }
            }
        }
        // Record deletion and the permission cleanup for each id run together in the callback
        // given to executeWithTXNew.
        PlatUtil.executeWithTXNew(tx -> {
            // The delete filter combines the model restriction with only the ids that passed the
            // checks above.
            QFilter filter = new QFilter(FIELD_MODEL, QCP.equals, modelId).and(new QFilter("id", QCP.in, ids));
            BusinessDataWriter.delete("fidm_disc_variable", new QFilter[]{filter});
            // 删除权限数据
            for (long id : ids) {
                // Each deleted id is passed with permission class 0 and EDIT status.
                FidmPermissionHelper.savePermClassEntity(modelId, id, "fidm_disc_variable", 0L, OperationStatus.EDIT);
            }
        });
        // Success is set only after the callback returns; the output data still holds the deleted
        // ids.
        output.setSuccess(true);
        return output;
    }

    /**
     * 保存变量
     *
     * @return excel返回数据
     */
    public ExcelApiOutput saveVariable() {
        // VariableId 0 means create and a positive id means edit. Each case is guarded by its own
        // function permission.
        long variableId = LongUtil.toLong(param.get("VariableId"));
        if (variableId == 0 && !FidmPermissionHelper.checkFunctionPermission(modelId, "fidm_disc_variable_list", "47156aff000000ac")) {
            return new ExcelApiOutput(false, ResManager.loadKDString("您没有全局变量的新增权限。", "FidmVariableAction_21", "fi-bcm-formplugin", new Object[0]));
        }
        if (variableId > 0 && !FidmPermissionHelper.checkFunctionPermission(modelId, "fidm_disc_variable_list", "4715a0df000000ac")) {
            return new ExcelApiOutput(false, ResManager.loadKDString("您没有全局变量的修改权限。", "FidmVariableAction_22", "fi-bcm-formplugin", new Object[0]));
        }
        String number = StringUtils.getStringValue(param.get(PARAM_NUMBER));
        String name = StringUtils.getStringValue(param.get(PARAM_NAME));
        String describe = StringUtils.getStringValue(param.get("Describe"));
        long permClassId = LongUtil.toLong(param.get("PermClassId"));
        String type = StringUtils.getStringValue(param.get("Type"));
        String defaultValue = StringUtils.getStringValue(param.get("DefaultValue"));
        long chapterId = LongUtil.toLong(param.get(PARAM_CHAPTERID));
        long dimId = LongUtil.toLong(param.get("DimId"));
        // Each enum map carries Number, Name and IsDefault keys, which checkSave validates and the
        // entry loop below copies.
        List<Map<String, Object>> enums = getList("Enums");
        Date now = TimeServiceHelper.now();
        long userId = RequestContext.get().getCurrUserId();
        OperationStatus opStatus = OperationStatus.EDIT;
        // On a successful edit, checkSave returns the loaded record as its output data, and that
        // record is reused below.
        ExcelApiOutput output = checkSave(variableId, number, name, type, defaultValue, enums);
        if (!output.isSuccess()) {
            return output;
        }
        DynamicObject variable;
        if (variableId == 0) {
            opStatus = OperationStatus.ADDNEW;
            // The id is generated up front so the permission save and the read-back can use it.
            variableId = GlobalIdUtil.genGlobalLongId();
            variable = BusinessDataServiceHelper.newDynamicObject("fidm_disc_variable");
            variable.set(FIELD_MODEL, modelId);
            variable.set("id", variableId);
            variable.set("creator", userId);
            variable.set("createdate", now);
        } else {
            // Edits clear the dimension fields first. Only the dimension-type branch below refills
            // them, so switching a variable to another type leaves no stale dimension.
            variable = (DynamicObject) output.getData();
            variable.set(FIELD_DISC_DIM, StringUtils.getEmpty());
            variable.set("dimmembertype", StringUtils.getEmpty());
        }
        variable.set(FIELD_NUMBER, number);
        variable.set("name", name);
        variable.set("permclass", permClassId);
        variable.set("describe", describe);
        variable.set(FIELD_VALUETYPE, type);
        variable.set(FIELD_DEFAULTVALUE, defaultValue);
        variable.set(FIELD_CHAPTERID, chapterId);
        // Example: chapterId 5 gives scope "2"; chapterId 0 gives scope "1".
        variable.set(FIELD_SCOPE, chapterId > 0 ? VAR_SCOPE_CHAPTER : VAR_SCOPE_GLOBAL);
        variable.set("modifier", userId);
        variable.set("modifydate", now);
        if (DmVariableTypeEnum.DIM.getIndex().equals(type)) {
            variable.set(FIELD_DISC_DIM, dimId);
            List<QFilter> qFilters = new ArrayList<QFilter>(3);
            qFilters.add(new QFilter(FIELD_MODEL, QCP.equals, modelId));
            qFilters.add(new QFilter("id", QCP.equals, dimId));
            // Copies the dimension's memberform into dimmembertype. If no dimension row matches
            // the model and id, the field stays empty.
            DynamicObject dim =
                    QueryServiceHelper.queryOne("bcm_dimension", "memberform", qFilters.toArray(new QFilter[0]));
            if (dim != null) {
                variable.set("dimmembertype", dim.getString("memberform"));
            }
        }
        DynamicObjectCollection variableEnums = variable.getDynamicObjectCollection("entryentity");
        // Entries are cleared on every save. An edit therefore replaces all enum rows with rows
        // that have fresh ids, and non-enum types end with no rows.
        variableEnums.clear();
        if (DmVariableTypeEnum.ENUM.getIndex().equals(type)) {
            // Enum variables store no default value; the default is marked on an entry through
            // isdefault instead.
            variable.set(FIELD_DEFAULTVALUE, StringUtils.getEmpty());
            for (int i = 0; i < enums.size(); i++) {
                DynamicObject variableEnum = variableEnums.addNew();
                variableEnum.set("id", GlobalIdUtil.genGlobalLongId());
                variableEnum.set("enum_number", enums.get(i).get(PARAM_NUMBER));
                variableEnum.set("enum_name", enums.get(i).get("Name"));
                variableEnum.set("isdefault", enums.get(i).get("IsDefault"));
                variableEnum.set("seq", i + 1);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{variable});
        // 保存权限
        FidmPermissionHelper.savePermClassEntity(modelId, variableId, "fidm_disc_variable", permClassId, opStatus);
        List<Long> ids = new ArrayList<Long>(1);
        ids.add(variableId);
        // Because getVariables also applies the request's Name, Types and ChapterId values and its
        // query permission check, the saved variable must satisfy them for the first element to
        // exist.
        param.put(PARAM_VARIABLEIDS, ids);
        List<Variable> variables = getVariables();
        output.setSuccess(true);
        output.setData(variables.get(0));
        return output;
    }

    /**
     * Runs the checks in order and stops at the first failure with a message. On failure the data
     * is a blank Variable; on a successful edit it is the loaded record.
     */
    private ExcelApiOutput checkSave(long variableId, String number, String name, String type, String defaultValue,
        List<Map<String, Object>> enums) {
        long dimId = LongUtil.toLong(param.get("DimId"));
        long permClassId = LongUtil.toLong(param.get("PermClassId"));
        ExcelApiOutput output = new ExcelApiOutput(false);
        output.setData(new Variable());
        // Number checks run on both create and edit.
        if (StringUtils.isEmpty(number)) {
            output.setMessage(ResManager.loadKDString("变量编码不能为空。", "FidmVariableAction_1", "fi-bcm-formplugin", new Object[0]));
            return output;
        }
        // Uniqueness uses the request's chapter id, and the record being edited is excluded from
        // the check.
        if (existsVariable(LongUtil.toLong(param.get(PARAM_CHAPTERID)), number)) {
            output.setMessage(ResManager.loadKDString("变量编码已存在。", "FidmVariableAction_2", "fi-bcm-formplugin", new Object[0]));
            return output;
        }
        // The format check runs only after uniqueness passes, so a duplicate badly formed number
        // reports as a duplicate.
        if (!BCMNumberRule.checkNumber(number)) {
            output.setMessage(ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "FidmVariableAction_3",
                "fi-bcm-formplugin", new Object[0]));
            return output;
        }
        if (StringUtils.isEmpty(name)) {
            output.setMessage(ResManager.loadKDString("变量名称不能为空。", "FidmVariableAction_4", "fi-bcm-formplugin", new Object[0]));
            return output;
        }
        if (DmVariableTypeEnum.DIM.getIndex().equals(type)) {
            if (dimId == 0) {
                output.setMessage(ResManager.loadKDString("维度不能为空。", "FidmVariableAction_5", "fi-bcm-formplugin", new Object[0]));
                return output;
            }
            if (StringUtils.isEmpty(defaultValue)) {
                output.setMessage(ResManager.loadKDString("维度成员不能为空。", "FidmVariableAction_6", "fi-bcm-formplugin", new Object[0]));
                return output;
            }
            // An empty number means no dimension with this id was found.
            String dimNumber = MemberReader.getDimensionNumById(dimId);
            if (StringUtils.isEmpty(dimNumber)) {
                output.setMessage(ResManager.loadKDString("维度不存在。", "FidmVariableAction_17", "fi-bcm-formplugin", new Object[0]));
                return output;
            }
            // 检查维度成员是否存在
            String modelNumber = MemberReader.findModelNumberById(modelId);
            // For dimension types, defaultValue holds the member id as a string and is converted
            // to a long for the lookup.
            if (!MemberReader.isExistMemberById(modelNumber, dimNumber, LongUtil.toLong(defaultValue))) {
                output.setMessage(ResManager.loadKDString("维度成员不存在。", "FidmVariableAction_18", "fi-bcm-formplugin", new Object[0]));
                return output;
            }
        } else if (DmVariableTypeEnum.ENUM.getIndex().equals(type)) {
            if (enums == null || enums.isEmpty()) {
                output.setMessage(ResManager.loadKDString("枚举项不能为空。", "FidmVariableAction_7", "fi-bcm-formplugin", new Object[0]));
                return output;
            }
            // The set catches repeats: with numbers "A", "B", "A", add returns false on the third
            // item.
            Set<String> enumNumberCheck = new HashSet<String>(16);
            for (Map<String, Object> e : enums) {
                String enumNumber = StringUtils.getStringValue(e.get(PARAM_NUMBER));
                if (StringUtils.isEmpty(enumNumber)) {
                    output.setMessage(ResManager.loadKDString("枚举项编码不能为空。", "FidmVariableAction_8", "fi-bcm-formplugin", new Object[0]));
                    return output;
                }
                if (StringUtils.isEmpty(StringUtils.getStringValue(e.get("Name")))) {
                    output.setMessage(ResManager.loadKDString("枚举项名称不能为空。", "FidmVariableAction_9", "fi-bcm-formplugin", new Object[0]));
                    return output;
                }
                if (!BCMNumberRule.checkNumber(enumNumber)) {
                    output.setMessage(ResManager.loadKDString("枚举项编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "FidmVariableAction_10",
                        "fi-bcm-formplugin", new Object[0]));
                    return output;
                }
                if (!enumNumberCheck.add(enumNumber)) {
                    output.setMessage(ResManager.loadKDString("枚举项编码不能重复。", "FidmVariableAction_11", "fi-bcm-formplugin", new Object[0]));
                    return output;
                }
            }
            // At least one IsDefault must parse as true. parseBoolean accepts only "true",
            // ignoring case, and more than one default is not rejected here.
            if (enums.stream()
                    .noneMatch(e -> Boolean.parseBoolean(StringUtils.getStringValue(e.get("IsDefault"))))) {
                output.setMessage(ResManager.loadKDString("请设置一个默认枚举项。", "FidmVariableAction_12", "fi-bcm-formplugin", new Object[0]));
                return output;
            }
        } else {
            // Every type other than dimension and enum needs a non-empty default value.
            if (StringUtils.isEmpty(defaultValue)) {
                output.setMessage(ResManager.loadKDString("默认值不能为空。", "FidmVariableAction_13", "fi-bcm-formplugin", new Object[0]));
                return output;
            }
        }
        // The permission class is checked on every save, both create and edit.
        if (!FidmPermissionHelper.existsPermClass(modelId, permClassId)) {
            output.setMessage(ResManager.loadKDString("权限类不存在。", "FidmCatalogAction_9", "fi-bcm-formplugin", new Object[0]));
            return output;
        }
        if (variableId > 0) {
            DynamicObject variable = BusinessDataServiceHelper.loadSingle(variableId, "fidm_disc_variable");
            // An edit must target a variable that still exists and belongs to the current model.
            if (variable == null || variable.getLong("model.id") != modelId) {
                output.setMessage(ResManager.loadKDString("该变量已不存在。", "FidmVariableAction_15", "fi-bcm-formplugin", new Object[0]));
                return output;
            }
            ArrayListMultimap<String, Long> permClassMap = PermClassEntityHelper.getFIDMPermissionMap("fidm_disc_variable", modelId,
                RequestContext.get().getCurrUserId());
            // The map groups variable ids by permission level for the current user. An id listed
            // under NO or READ is rejected; ids absent from both lists pass.
            if (permClassMap.get(DataTypeEnum.NO.getIndex()).contains(variableId)
                    || permClassMap.get(DataTypeEnum.READ.getIndex()).contains(variableId)) {
                output.setMessage(ResManager.loadKDString("您没有该变量的写权限。", "FidmVariableAction_16", "fi-bcm-formplugin", new Object[0]));
                return output;
            }
            output.setData(variable);
        }
        output.setSuccess(true);
        return output;
    }

    /**
     * 检查变量编码是否已存在
     *
     * @param chapterId 章节id
     * @param number 变量编码
     * @return 是否存在
     */
    private boolean existsVariable(long chapterId, String number) {
        // Excluding the request's VariableId keeps an edit that leaves the number unchanged from
        // colliding with its own record.
        List<QFilter> qFilters = new ArrayList<QFilter>(3);
        qFilters.add(new QFilter(FIELD_MODEL, QCP.equals, modelId));
        qFilters.add(new QFilter(FIELD_NUMBER, QCP.equals, number));
        qFilters.add(new QFilter("id", QCP.not_equals, LongUtil.toLong(param.get("VariableId"))));
        // Global numbers must be unique among global variables, and chapter numbers within their
        // chapter. The same number may exist both globally and in a chapter.
        if (chapterId == 0) {
            qFilters.add(new QFilter(FIELD_SCOPE, QCP.equals, VAR_SCOPE_GLOBAL));
        } else {
            qFilters.add(new QFilter(FIELD_SCOPE, QCP.equals, VAR_SCOPE_CHAPTER));
            qFilters.add(new QFilter(FIELD_CHAPTERID, QCP.equals, chapterId));
        }
        return QueryServiceHelper.exists("fidm_disc_variable", qFilters.toArray(new QFilter[0]));
    }
}
