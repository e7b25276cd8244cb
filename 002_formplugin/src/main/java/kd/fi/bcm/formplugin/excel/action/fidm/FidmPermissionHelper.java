/*
 * Answers permission questions for the fidm application: whether the current user may use a model,
 * which function permission items are denied, which permission classes they may write, and which
 * records they may see or edit. The class is static and holds no state, and each check reads the
 * current user from RequestContext. A model administrator, as reported by
 * MemberPermHelper.isDiscModelAdmin, bypasses most checks. Record-level methods read a multimap
 * from PermClassEntityHelper keyed by DataTypeEnum index and turn it into QFilters or id lists.
 * savePermClassEntity writes or removes the bcm_permclass_entity link rows that getWritePermData
 * later reads to find records with no permission class.
 */
package kd.fi.bcm.formplugin.excel.action.fidm;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.disclosure.Enums.AppCatalogTypeEnum;
import kd.fi.bcm.formplugin.excel.dto.FunctionPermItem;
import kd.fi.bcm.formplugin.excel.dto.fidm.PermissionClass;

/**
 * <p>
 * 信披报告权限帮助类
 * </p>
 */
public final class FidmPermissionHelper {
    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private FidmPermissionHelper() {
    }

    /**
     * 查询权限
     */
    public final static String PERM_QUERY = "47150e89000000ac";
    /**
     * 删除权限
     */
    public final static String PERM_DELETE = "4715e1f1000000ac";
    /**
     * 创建权限
     */
    public final static String PERM_ADD = "47156aff000000ac";
    /**
     * 模版基本信息
     */
    public final static String PERM_TEMPLATE_BASEINFO = "1=DS4UJ=H4CX";
    /**
     * 生成报告
     */
    public final static String PERM_GENERATE_REPORT = "2N37YASZMO0K";
    /**
     * 启用
     */
    public final static String PERM_ENABLED = "4730fc5d000000ac";
    /**
     * 禁用
     */
    public final static String PERM_DISABLED = "47160c2b000000ac";
    /**
     * 复制权限编码
     */
    public final static String PERM_COPY = "4730fc9f000020ae";
    /**
     * 编辑
     */
    public final static String PERM_EDIT = "4715a0df000000ac";
    /**
     * 查看
     */
    public final static String PERM_REPORT_VIEW = "2R3S=C4SM5IS";
    /**
     * 编辑
     */
    public final static String PERM_REPORT_EDIT = "0AQ3YJ2LET+U";
    /**
     * 提交
     */
    public final static String PERM_COMMIT = "804f6478000000ac";
    /**
     * 取消提交
     */
    public final static String PERM_UNCOMMIT = "4730fc9f000000ae";
    /**
     * 审核
     */
    public final static String PERM_REPORT_AUDIT = "47162f66000000ac";
    /**
     * 取消审核
     */
    public final static String PERM_REPORT_UNAUDIT = "47165e8e000000ac";
    /**
     * 归档
     */
    public final static String PERM_REPORT_ARCHIVE = "/=N=NAA4+3V2";
    /**
     * 取消归档
     */
    public final static String PERM_REPORT_UNARCHIVE = "/=N=Y++CAOOZ";
    /**
     * 保存
     */
    public final static String PERM_CHAPTER_EDIT_SAVE = "2R609B5J9YU/";
    /**
     * 保存
     */
    public final static String PERM_SAVE = "0=KX5+QVF5+R";
    /**
     * 勾稽检查
     */
    public final static String PERM_CHAPTER_CHECK = "2N6Q4FDWO2UB";
    /**
     * 取消勾稽检查
     */
    public final static String PERM_CHAPTER_UNCHECK = "2N6Q7NTRD19R";
    /**
     * 预览
     */
    public final static String PERM_PREVIEW = "1C8UBNOYX9F0";
    /**
     * 批量生成报告
     */
    public final static String PERM_BATCH_GENERATE_REPORT = "2N39FB04/VF3";

    /**
     * Module catalog permission codes, paired only with fidm_modulerepositorylist in
     * getFunctionPermItems and passed on as the permission item to
     * PermissionServiceHelper.checkPermission.
     */
    public final static String PERM_MODULE_CATALOG_ADD = "3K95+NA+3M23";

    public final static String PERM_MODULE_CATALOG_EDIT = "3K9529+5A2+3";

    public final static String PERM_MODULE_CATALOG_DELETE = "3K954=3YIKHR";

    public final static String PERM_MODULE_CATALOG_MOVE = "3KERC26X4SE6";
    /**
     * 模版所属模型
     */
    public final static String FIELD_FIDMMODEL = "fidmmodel";

    /**
     * Column of bcm_permclass_entity that holds the id of the record linked to a permission class;
     * getWritePermData and savePermClassEntity both use it.
     */
    public final static String FIELD_ENTITYID = "entityid";

    /**
     * 判断是否有模型权限
     *
     * @param modelId 模型ID
     * @return 有权限返回true，否则false
     */
    public static boolean hasModelPerm(long modelId) {
        // A zero id means no model was given, so access is refused without calling the permission
        // service.
        if (modelId == 0) {
            return false;
        }
        // Access is granted when the result covers all dimension objects or lists this model id; a
        // null result denies.
        HasPermDimObjResult result = ModelUtil.getHasPermModel(ApplicationTypeEnum.FIDM);
        return result != null && (result.hasAllDimObjPerm() || result.getHasPermDimObjs().contains(modelId));
    }

    /**
     * <p>
     * Description  : 获取当前用户无权限的功能权限项
     *
     * @param param 参数
     * @return List<FunctionPermItem>
     */
    public static List<FunctionPermItem> getFunctionNoPermissions(Map<String, Object> param) {
        // The model id comes from the "ModelId" entry of the parameter map, converted by
        // LongUtil.toLong.
        long modelId = LongUtil.toLong(param.get("ModelId"));
        // 判断是否模型管理员，是直接放行
        boolean isAdmin = MemberPermHelper.isDiscModelAdmin(modelId, "fidm");
        // An administrator gets an empty list, meaning no function is denied, and no single check
        // is run.
        if (isAdmin) {
            return new ArrayList<>(0);
        }
        // The size 6 is only an initial capacity; the list grows to however many items fail.
        List<FunctionPermItem> hasNoPermItems = new ArrayList<>(6);
        // Each item in the fixed catalogue is checked on its own. getFunctionPermItems builds new
        // objects on every call, so setting hasPerm to false here changes nothing outside this
        // result.
        getFunctionPermItems().forEach(item -> {
            if (!checkFunctionPermission(modelId, item.getEntityNumber(), item.getItemNumber())) {
                item.setHasPerm(false);
                hasNoPermItems.add(item);
            }
        });
        return hasNoPermItems;
    }

    /**
     * <p>
     * Description  : 校验指定功能的权限
     *
     * @param modelId      模型ID
     * @param entityNumber 功能实体编码
     * @param permItem     权限项编码
     * @return boolean true：有权限；false：没有权限
     */
    public static boolean checkFunctionPermission(long modelId, String entityNumber, String permItem) {
        // Missing input denies rather than throws: a zero model or an empty entity number or item
        // code returns false.
        if (modelId == 0
                || StringUtils.isEmpty(entityNumber)
                || StringUtils.isEmpty(permItem)) {
            return false;
        }
        // 判断是否模型管理员，是直接放行
        boolean isModelManager = MemberPermHelper.isDiscModelAdmin(modelId,
                ApplicationTypeEnum.FIDM.getAppnum());
        // Model administrators pass every function check without asking the permission service.
        if (isModelManager) {
            return true;
        }
        String appId = ApplicationTypeEnum.FIDM.getAppnum();
        long userId = RequestContext.get().getCurrUserId();
        // The check is scoped to the fidm_model dimension object with this model id. Only a return
        // value of 1 grants; any other value denies.
        return (PermissionServiceHelper.checkPermission(userId, "fidm_model", modelId, appId,
                entityNumber, permItem) == 1);
    }

    /**
     * <p>
     * Description  : 权限分类过滤
     *
     * @param param 参数
     */
    public static List<PermissionClass> getPermissionClasses(Map<String, Object> param) {
        // Reads "ModelId", "Number" and "Ids" from the map; "Ids" is cast unchecked to a list of
        // Long and may be absent.
        long modelId = LongUtil.toLong(param.get("ModelId"));
        String number = StringUtils.getStringValue(param.get("Number"));
        List<Long> ids = (List<Long>) param.get("Ids");

        List<QFilter> qFilters = new ArrayList<>(6);
        // Results are always limited to the given model and the catalog app id of the fidm
        // application.
        qFilters.add(new QFilter(FIELD_FIDMMODEL, "=", modelId));
        qFilters.add(new QFilter("app", "=", AppCatalogTypeEnum.FIDM_CATALOG.getAppId()));
        // A non-empty number becomes a contains match; for example "01" matches "A01B".
        if (StringUtils.isNotEmpty(number)) {
            qFilters.add(new QFilter("number", "like", "%" + number + "%"));
        }
        // A null or empty id list adds no restriction, so every permission class in the model is
        // returned.
        if (ids != null && !ids.isEmpty()) {
            qFilters.add(new QFilter("id", "in", ids));
        }
        DynamicObjectCollection perms = QueryServiceHelper.query("bcm_permissionclass",
                "id,number,remark,modifier.name,modifytime",
                qFilters.toArray(new QFilter[0]));
        // 权限分类中有写入权限的数据
        Set<Long> hasRightIds = new HashSet<>();
        // 判断是否可以管理信披权限
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(),
                Long.toString(modelId));
        // Users with root permission on the model skip the lookup of writable permission classes,
        // because they are marked writable anyway.
        if (!adminUserBol) {
            // 权限分类中有写入权限的数据
            hasRightIds = PermClassEntityHelper.getWriteDataPermission(Long.toString(modelId), FIELD_FIDMMODEL,
                    ApplicationTypeEnum.FIDM.getAppnum());
        }
        List<PermissionClass> list = new ArrayList<>(perms.size());
        for (DynamicObject perm : perms) {
            PermissionClass p = new PermissionClass();
            p.setId(perm.getLong("id"));
            p.setNumber(perm.getString("number"));
            p.setRemark(perm.getString("remark"));
            p.setModifier(perm.getString("modifier.name"));
            p.setModifyTime(perm.getDate("modifytime"));
            // hasRight is true for root users; otherwise a class is writable only if its id is in
            // the writable set. For example, with writable ids {5, 7}, class 7 gets true and class
            // 9 gets false.
            if (adminUserBol) {
                p.setHasRight(true);
            } else {
                p.setHasRight(hasRightIds.contains(p.getId()));
            }
            list.add(p);
        }
        return list;
    }

    /**
     * <p>
     * Description  : 根据权限分类ID验证权限分类数据是否存在
     *
     * @param modelId     模型ID
     * @param permClassId 权限分类ID
     * @return true:存在
     */
    public static boolean existsPermClass(long modelId, long permClassId) {
        // A zero id means no permission class was chosen, which counts as valid, so the method
        // returns true without querying.
        if (permClassId == 0) {
            return true;
        }
        // Existence is checked only within this model and the fidm catalog app, so an id that
        // belongs to another model returns false.
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_FIDMMODEL, "=", modelId));
        qFilters.add(new QFilter("app", "=", AppCatalogTypeEnum.FIDM_CATALOG.getAppId()));
        qFilters.add(new QFilter("id", "=", permClassId));
        return QueryServiceHelper.exists("bcm_permissionclass", qFilters.toArray(new QFilter[0]));
    }

    /**
     * <p>
     * Description  : 获取权限分类编码
     *
     * @param modelId     模型ID
     * @param permClassId 权限分类ID
     * @return String
     */
    public static String getPermClassNumber(long modelId, long permClassId) {
        // Uses the same model and app scope as existsPermClass; an id not found there yields an
        // empty string instead of null.
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_FIDMMODEL, "=", modelId));
        qFilters.add(new QFilter("app", "=", AppCatalogTypeEnum.FIDM_CATALOG.getAppId()));
        qFilters.add(new QFilter("id", "=", permClassId));
        DynamicObject permclass = QueryServiceHelper.queryOne("bcm_permissionclass", "number",
                qFilters.toArray(new QFilter[0]));
        return permclass != null ? permclass.getString("number") : StringUtils.getEmpty();
    }

    /**
     * <p>
     * Description  : 获取可查看以及可编辑权限的数过滤器
     *
     * @param modelId    模型ID
     * @param entityName 实体
     * @return QFilter
     */
    public static QFilter getReadAndWritePermFilter(long modelId, String entityName) {
        // Administrators get the constant filter 1 = 1, which leaves every record visible.
        boolean isModelManager = MemberPermHelper.isDiscModelAdmin(modelId, ApplicationTypeEnum.FIDM.getAppnum());
        if (!isModelManager) {
            // Only ids the user has no permission on are hidden. Read-only and writable records,
            // and records with no permission class, stay visible.
            ArrayListMultimap<String, Long> permClassMap = PermClassEntityHelper.getFIDMPermissionMap(entityName, modelId, RequestContext.get().getCurrUserId());
            List<Long> ids = permClassMap.get(DataTypeEnum.NO.getIndex());
            if (!ids.isEmpty()) {
                // If the no-permission list is empty, control falls through to the 1 = 1 filter
                // below.
                return new QFilter("id", QCP.not_in, ids);
            }
        }
        return new QFilter("1", QCP.equals, 1);
    }

    /**
     * <p>
     * Description  : 获取可编辑权限的数过滤器
     * 注意该方法写入权限，在激活或禁用的状态不进行校验
     * @param modelId    模型ID
     * @param entityName 实体
     * @return QFilter
     */
    public static QFilter getWritePermFilter(long modelId, String entityName) {
        // Unlike the read filter, this one lists allowed ids instead of excluding denied ones.
        boolean isModelManager = MemberPermHelper.isDiscModelAdmin(modelId, ApplicationTypeEnum.FIDM.getAppnum());
        if (!isModelManager) {
            List<Long> ids = getWritePermData(modelId,entityName);
            // With no writable ids the filter compares the constant 1 with '2', which matches no
            // rows.
            if (ids.isEmpty()) {
                return new QFilter("1", QCP.equals, "2");
            }
            return new QFilter("id", QCP.in, ids);
        }
        return new QFilter("1", QCP.equals, 1);
    }

    /**
     * 获取可编辑权限的数
     * 注意该方法写入权限，在激活或禁用的状态不进行校验
     * @param modelId    模型ID
     * @param entityName 实体
     * @return 有写入权限的数据ID，包括未设置权限分类的数据
     */
    public static List<Long> getWritePermData(long modelId, String entityName) {
        // Starts from the records whose permission class grants write access.
        // ArrayListMultimap.get returns a live view, so the ids added below also go into this
        // multimap.
        ArrayListMultimap<String, Long> permClassMap = PermClassEntityHelper.getFIDMPermissionMap(entityName, modelId, RequestContext.get().getCurrUserId());
        List<Long> ids = permClassMap.get(DataTypeEnum.WRITEIN.getIndex());

        // The column naming the owning model differs by entity: fidm_dataset uses discmodel and
        // every other entity uses model.
        String model="model";
        if(entityName.equals("fidm_dataset")){
            model="discmodel";
        }

        // Finds records of this entity in this model that are linked to a real permission class; a
        // permclass value of 0 or below counts as unlinked.
        QFBuilder range = new QFBuilder(FIELD_FIDMMODEL, QCP.equals, modelId)
                .and("entityname", QCP.equals, entityName)
                .and("permclass", QCP.large_than, 0);
        DynamicObjectCollection permclassCollection = QueryServiceHelper.query("bcm_permclass_entity", FIELD_ENTITYID, range.toArray());
        // With no linked records, every record of the model is writable by default; otherwise the
        // linked ones are excluded and are governed only by the WRITEIN list.
        if(permclassCollection.isEmpty()){
            range = new QFBuilder(model, QCP.equals, modelId);
        }else{
            List<Long> permEntityIds = permclassCollection.stream().map(x -> x.getLong(FidmPermissionHelper.FIELD_ENTITYID)).collect(Collectors.toList());
            range = new QFBuilder(model, QCP.equals, modelId).and("id", QCP.not_in, permEntityIds);
        }
        DynamicObjectCollection defaultIds = QueryServiceHelper.query(entityName, "id", range.toArray());
        for(DynamicObject id : defaultIds){
            // Skips ids already present, so each id appears once. For example, WRITEIN {3}, linked
            // {3, 4} and model records {3, 4, 5, 6} give the result {3, 5, 6}.
            if(!ids.contains(id.getLong("id"))){
                ids.add(id.getLong("id"));
            }

        }
        return ids;
    }

    /**
     * <p>
     * Description  : 判断数据是否有写入权限（既不是无权限也不是只读）
     *
     * @param modelId    模型ID
     * @param entityName 实体
     * @param id         数据ID
     * @return boolean
     */
    public static boolean hasWritePerm(long modelId, String entityName, long id) {
        // No administrator shortcut is applied here; the result depends only on the permission
        // class map of the current user.
        ArrayListMultimap<String, Long> permClassMap = PermClassEntityHelper.getFIDMPermissionMap(entityName, modelId, RequestContext.get().getCurrUserId());
        // A record is writable unless it is listed as no-permission or read-only, so an id that
        // appears in neither list, such as one with no class, returns true.
        return !permClassMap.get(DataTypeEnum.NO.getIndex()).contains(id)
                && !permClassMap.get(DataTypeEnum.READ.getIndex()).contains(id);
    }

    /**
     * <p>
     * Description  : 保存权限分类与实体数据
     *
     * @param modelId      模型ID
     * @param entityId     实体数据
     * @param entityName   实体
     * @param permClassId  权限分类ID
     * @param status       操作状态
     */
    public static void savePermClassEntity(long modelId, long entityId, String entityName,
                                           long permClassId, OperationStatus status) {
        // Looks up the current link row for this record, if any; it is null when the record has no
        // permission class yet.
        DynamicObject dyn = PermClassEntityHelper.getDiscPermissionClassEntity(entityName,
                entityId, modelId, FIELD_FIDMMODEL, ApplicationTypeEnum.FIDM.getAppnum());
        // 如果修改信披权限数据时，设置了权限，则进行保存或者修改
        if (permClassId > 0) {
            // An existing row is reused only while editing; in any other status, or when no row
            // exists, a new row is created and filled with the entity name, model and record id.
            if (status != OperationStatus.EDIT || dyn == null) {
                dyn = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                dyn.set("entityname", entityName);
                dyn.set(FIELD_FIDMMODEL, modelId);
                dyn.set(FIELD_ENTITYID, entityId);
            }
            // Setting the class last means a reused row keeps its record fields and only its
            // permission class changes.
            dyn.set("permclass", permClassId);
            SaveServiceHelper.save(new DynamicObject[]{dyn});
        } else if (dyn != null) {
            // A class id of zero or below clears the assignment by deleting the existing row; if
            // there is no row, nothing happens.
            DeleteServiceHelper.delete(dyn.getDynamicObjectType(), new Object[]{dyn.getPkValue()});
        }
    }

    /**
     * <p>
     * Description  : 系统提供的功能点
     *
     * @return List<FunctionPermItem>
     */
    private static List<FunctionPermItem> getFunctionPermItems() {
        // Builds a new list on every call, pairing each entity number with a permission code. The
        // same code is reused across entities, for example PERM_QUERY for five lists.
        List<FunctionPermItem> items = new ArrayList<>(6);
        // 信披报告-模板
        items.add(new FunctionPermItem("fidm_templatelist", PERM_QUERY));
        items.add(new FunctionPermItem("fidm_templatelist", PERM_ADD));
        items.add(new FunctionPermItem("fidm_templatelist", PERM_TEMPLATE_BASEINFO));
        items.add(new FunctionPermItem("fidm_templatelist", PERM_DELETE));
        items.add(new FunctionPermItem("fidm_templatelist", PERM_ENABLED));
        items.add(new FunctionPermItem("fidm_templatelist", PERM_DISABLED));
        items.add(new FunctionPermItem("fidm_templatelist", PERM_GENERATE_REPORT));
        // 信披报告-信披报告
        items.add(new FunctionPermItem("fidm_myreportlist", PERM_QUERY));
        items.add(new FunctionPermItem("fidm_myreportlist", PERM_REPORT_VIEW));
        items.add(new FunctionPermItem("fidm_myreportlist", PERM_REPORT_EDIT));
        items.add(new FunctionPermItem("fidm_myreportlist", PERM_DELETE));
        items.add(new FunctionPermItem("fidm_myreportlist", PERM_COMMIT));
        items.add(new FunctionPermItem("fidm_myreportlist", PERM_UNCOMMIT));
        items.add(new FunctionPermItem("fidm_myreportlist", PERM_REPORT_AUDIT));
        items.add(new FunctionPermItem("fidm_myreportlist", PERM_REPORT_UNAUDIT));
        items.add(new FunctionPermItem("fidm_myreportlist", PERM_REPORT_ARCHIVE));
        items.add(new FunctionPermItem("fidm_myreportlist", PERM_REPORT_UNARCHIVE));
        items.add(new FunctionPermItem("fidm_myreportlist", PERM_GENERATE_REPORT));
        items.add(new FunctionPermItem("fidm_myreportlist", PERM_BATCH_GENERATE_REPORT));
        items.add(new FunctionPermItem("fidm_myreportlist", PERM_CHAPTER_EDIT_SAVE));
        items.add(new FunctionPermItem("fidm_myreportlist", PERM_CHAPTER_CHECK));
        items.add(new FunctionPermItem("fidm_myreportlist", PERM_CHAPTER_UNCHECK));
        // 信披报告-页面设计
        items.add(new FunctionPermItem("fidm_webdesign", PERM_SAVE));
        // The commit and uncommit codes are shared with fidm_myreportlist but are checked
        // separately here, because the entity number is part of each check.
        items.add(new FunctionPermItem("fidm_webdesign", PERM_COMMIT));
        items.add(new FunctionPermItem("fidm_webdesign", PERM_UNCOMMIT));
        items.add(new FunctionPermItem("fidm_webdesign", PERM_ENABLED));
        items.add(new FunctionPermItem("fidm_webdesign", PERM_DISABLED));
        // 信披报告-参数列表
        items.add(new FunctionPermItem("fidm_disc_variable_list", PERM_QUERY));
        items.add(new FunctionPermItem("fidm_disc_variable_list", PERM_ADD));
        items.add(new FunctionPermItem("fidm_disc_variable_list", PERM_EDIT));
        items.add(new FunctionPermItem("fidm_disc_variable_list", PERM_DELETE));
        items.add(new FunctionPermItem("fidm_disc_variable_list", PERM_COPY));
        // 信披报告-模块库（pc）
        items.add(new FunctionPermItem("fidm_modulerepositorylist", PERM_QUERY));
        items.add(new FunctionPermItem("fidm_modulerepositorylist", PERM_SAVE));
        items.add(new FunctionPermItem("fidm_modulerepositorylist", PERM_DELETE));
        items.add(new FunctionPermItem("fidm_modulerepositorylist", PERM_ENABLED));
        items.add(new FunctionPermItem("fidm_modulerepositorylist", PERM_DISABLED));
        items.add(new FunctionPermItem("fidm_modulerepositorylist", PERM_PREVIEW));
        items.add(new FunctionPermItem("fidm_modulerepositorylist", PERM_MODULE_CATALOG_ADD));
        items.add(new FunctionPermItem("fidm_modulerepositorylist", PERM_MODULE_CATALOG_EDIT));
        items.add(new FunctionPermItem("fidm_modulerepositorylist", PERM_MODULE_CATALOG_DELETE));
        items.add(new FunctionPermItem("fidm_modulerepositorylist", PERM_MODULE_CATALOG_MOVE));
        // 信披报告-数据集列表
        items.add(new FunctionPermItem("fidm_dataset_list", PERM_QUERY));
        items.add(new FunctionPermItem("fidm_dataset_list", PERM_ADD));
        items.add(new FunctionPermItem("fidm_dataset_list", PERM_DELETE));
        items.add(new FunctionPermItem("fidm_dataset_list", PERM_ENABLED));
        items.add(new FunctionPermItem("fidm_dataset_list", PERM_DISABLED));
        items.add(new FunctionPermItem("fidm_dataset_list", PERM_COPY));
        items.add(new FunctionPermItem("fidm_dataset_list", PERM_PREVIEW));
        items.add(new FunctionPermItem("fidm_dataset_list", PERM_EDIT));
        // Returns 50 items in a fixed order, and getFunctionNoPermissions keeps that order in its
        // result.
        return items;
    }

}
