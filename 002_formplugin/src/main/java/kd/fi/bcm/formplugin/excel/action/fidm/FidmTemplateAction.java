/*
 * Serves the Excel API's template requests for one model: listing, reading, enabling or disabling,
 * deleting, and creating or updating fidm_template records. The request methods check a function
 * permission through FidmPermissionHelper before touching data. They then load rows through
 * getTemplateFilters, which scopes every query to the current model, output type "1" and FIDM
 * catalogs, and can add a read-write (6) or write (4) data-permission filter. Loaded rows become
 * Template DTOs through getTemplate(DynamicObject, boolean). A save rebuilds the dimension entries
 * before storing the record and then stores the permission-class link. Deletion cascades to
 * reports, chapters, variables, datasets and modules inside a new transaction.
 */
package kd.fi.bcm.formplugin.excel.action.fidm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.disclosure.Enums.AppCatalogTypeEnum;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.fidm.Template;
import kd.fi.bcm.formplugin.excel.dto.fidm.TemplateDimension;
import kd.fi.bcm.formplugin.excel.dto.fidm.TemplateSimple;

/**
 * 模板服务
 */
public class FidmTemplateAction extends FidmAction {

    /**
     * 模板Id列表
     */
    private static final String PARAM_TEMPLATEIDS = "TemplateIds";
    /**
     * 模板Id
     */
    private static final String PARAM_TEMPLATEID = "TemplateId";
    /**
     * 分类Id
     */
    private static final String PARAM_CATALOGID = "CatalogId";
    /**
     * 状态
     */
    private static final String PARAM_STATUS = "Status";
    /**
     * 权限类Id
     */
    private static final String PARAM_PERMCLASSID = "PermClassId";
    /**
     * 编码
     */
    private static final String PARAM_NUMBER = "Number";
    /**
     * 名称
     */
    private static final String PARAM_NAME = "Name";
    /**
     * 描述
     */
    private static final String PARAM_DESCRIPTION = "Description";
    /**
     * 模板维度成员
     */
    private static final String PARAM_TEMPLATEDIMENSIONS = "TemplateDimensions";
    /**
     * 模板参数维度成员
     */
    private static final String PARAM_TEMPLATEPARAMDIMENSIONS = "TemplateParamDimensions";

    /**
     * 状态
     */
    private static final String FIELD_STATUS = "status";
    /**
     * 修改时间
     */
    private static final String FIELD_MODIFYTIME = "modifytime";
    /**
     * 模型Id
     */
    private static final String FIELD_MODEL = "model";
    /**
     * 模板Id
     */
    private static final String FIELD_TEMPLATE = "template";
    /**
     * 序号
     */
    private static final String FIELD_SEQUENCE = "sequence";
    /**
     * 编码
     */
    private static final String FIELD_NUMBER = "number";
    /**
     * 维度Id
     */
    private static final String FIELD_DIMENSIONID = "DimensionId";
    /**
     * 构造函数
     *
     * @param param 请求参数
     */
    public FidmTemplateAction(Map<String, Object> param) {
        // The param map and modelId used throughout are held by the parent action, not by this
        // class.
        super(param);
    }

    /**
     * 查看模板列表
     *
     * @return 模板列表
     */
    public List<TemplateSimple> getTemplates() {
        // Unlike the write operations below, a failed permission check here throws KDBizException
        // instead of returning a failed ExcelApiOutput.
        if(!FidmPermissionHelper.checkFunctionPermission(modelId, "fidm_templatelist", "47150e89000000ac")){
            throw new KDBizException(ResManager.loadKDString("您没有报告模板的查询权限。", "FidmTemplateAction_8", "fi-bcm-formplugin", new Object[0]));
        }
        // The id filter is added only when the key exists and the list is non-empty, so an empty
        // TemplateIds list means all readable templates rather than none.
        List<Long> templateIds = getList(PARAM_TEMPLATEIDS);
        // Type 6 limits the list to templates the user may read or write, on top of the model,
        // output type and FIDM catalog conditions.
        List<QFilter> qFilters = getTemplateFilters(6);
        if (param.containsKey(PARAM_TEMPLATEIDS) && !templateIds.isEmpty()) {
            qFilters.add(new QFilter("id", "in", param.get(PARAM_TEMPLATEIDS)));
        }
        // A missing or zero CatalogId adds no catalog filter, so templates from every FIDM catalog
        // are listed.
        if (param.containsKey(PARAM_CATALOGID) && LongUtil.toLong(param.get(PARAM_CATALOGID)) != 0) {
            qFilters.add(new QFilter("templatecatalog.id", "=", param.get(PARAM_CATALOGID)));
        }
        // Only the columns the simple mapping needs are selected, so these rows must be mapped
        // with isSimple true.
        DynamicObjectCollection templateDatas = QueryServiceHelper.query("fidm_template", "id,number,name,templatecatalog.id,sequence,status",
            qFilters.toArray(new QFilter[0]));
        List<TemplateSimple> templates = new ArrayList<>(templateDatas.size());
        for (DynamicObject row : templateDatas) {
            templates.add(getTemplate(row, true));
        }
        return templates;
    }

    /**
     * 查看模板信息
     *
     * @return 模板
     */
    public Template  getTemplate() {
        // Without a TemplateId the method returns null before the permission check, so a null
        // result means either no id was given or the template was not found.
        if (!param.containsKey(PARAM_TEMPLATEID)) {
            return null;
        }
        if(!FidmPermissionHelper.checkFunctionPermission(modelId, "fidm_templatelist", "47150e89000000ac")){
            throw new KDBizException(ResManager.loadKDString("您没有报告模板的查询权限。", "FidmTemplateAction_8", "fi-bcm-formplugin", new Object[0]));
        }
        Long id = LongUtil.toLong(param.get(PARAM_TEMPLATEID));
        // Permission type 6 adds the read-and-write permission filter, so only templates the user
        // may read or edit are returned.
        DynamicObject dy = getTemplate(id, 6);
        // dy is null when the id is absent, belongs to another model or is outside the user's
        // read-write scope, and the mapper passes that null through.
        return getTemplate(dy, false);
    }

    /**
     * 设置模板状态
     */
    public ExcelApiOutput setTemplateStatus() {
        Long id = LongUtil.toLong(param.get(PARAM_TEMPLATEID));
        // Boolean.parseBoolean treats only "true" in any case as enable; any other text, such as
        // "1", disables.
        boolean enable = Boolean.parseBoolean(param.get(PARAM_STATUS).toString());
        // Enabling and disabling are guarded by separate function permissions, picked by the
        // requested direction.
        if (enable && !FidmPermissionHelper.checkFunctionPermission(modelId, "fidm_templatelist", "4730fc5d000000ac")) {
            return new ExcelApiOutput(false, ResManager.loadKDString("您没有报告模板的启用权限。", "FidmTemplateAction_9", "fi-bcm-formplugin", new Object[0]));
        }
        if (!enable && !FidmPermissionHelper.checkFunctionPermission(modelId, "fidm_templatelist", "47160c2b000000ac")) {
            return new ExcelApiOutput(false, ResManager.loadKDString("您没有报告模板的禁用权限。", "FidmTemplateAction_10", "fi-bcm-formplugin", new Object[0]));
        }
        // Type 4 loads only writable templates, so a template that exists but is read-only for
        // this user also gets the "not exists or no permission" message.
        DynamicObject template = getTemplate(id, 4);
        if (template == null) {
            return new ExcelApiOutput(false, getTemplateNotExistsTips());
        }
        // Status is stored as "1" or "0"; deleteTemplate compares against "1" to refuse deleting
        // enabled templates.
        template.set(FIELD_STATUS, enable ? "1" : "0");
        template.set("modifier", RequestContext.get().getCurrUserId());
        template.set(FIELD_MODIFYTIME, TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] { template });
        return new ExcelApiOutput(id);
    }

    /**
     * 删除模板
     */
    public ExcelApiOutput deleteTemplate() {
        // Checks run in order: permission, existence with write scope, enabled status, then
        // non-preview reports. The first failure returns a failed output, and nothing is deleted
        // unless all four pass.
        if (!FidmPermissionHelper.checkFunctionPermission(modelId, "fidm_templatelist", "4715e1f1000000ac")) {
            return new ExcelApiOutput(false, ResManager.loadKDString("您没有报告模板的删除权限。", "FidmTemplateAction_11", "fi-bcm-formplugin", new Object[0]));
        }
        Long id = LongUtil.toLong(param.get(PARAM_TEMPLATEID));
        // 判断是否存在
        DynamicObject template = getTemplate(id, 4);
        if (template == null) {
            return new ExcelApiOutput(false, getTemplateNotExistsTips());
        }
        // 判断是否已经启用
        if ("1".equals(template.getString(FIELD_STATUS))) {
            return new ExcelApiOutput(false, ResManager.loadKDString("该模板已经启用，不可以删除。", "FidmTemplateAction_15", "fi-bcm-formplugin", new Object[0]));
        }
        // 判断是否已经生成报告
        if (existsReport(id)) {
            return new ExcelApiOutput(false,
                ResManager.loadKDString("该模板已经生成报告，请先删除报告再删除模板。", "FidmTemplateAction_1", "fi-bcm-formplugin", new Object[0]));
        }

        // Every delete below, including the permission-link update, runs inside the transaction
        // that PlatUtil.executeWithTXNew opens.
        PlatUtil.executeWithTXNew(tx -> {
            // 删除模板
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fidm_template"), new Object[] { id });

            // Uses the same helper that saveTemplate calls, here with permission class id 0 for
            // the deleted template id.
            FidmPermissionHelper.savePermClassEntity(modelId, id, "fidm_template", 0L, OperationStatus.EDIT);

            // 删除报告
            QFilter reportFilter = new QFilter(FIELD_MODEL, "=", modelId).and(FIELD_TEMPLATE, "=", id);
            // This filter has no ispreview condition, so preview and non-preview reports of the
            // template are both deleted.
            DeleteServiceHelper.delete("fidm_report", reportFilter.toArray());
            // 查询章节
            QFilter chapterFilter = new QFilter(FIELD_MODEL, "=", modelId).and(FIELD_TEMPLATE, "=", id);
            // Chapters are loaded with their entry rows because the module ids live in
            // entryentity, and both must be collected before the chapters themselves are deleted
            // at the end.
            DynamicObject[] chapters = BusinessDataServiceHelper.load("fidm_chapter", "id,entryentity", chapterFilter.toArray());
            List<Long> chapterIds = new ArrayList<>(chapters.length);
            List<Long> moduleIds = new ArrayList<>(6); // 模块
            for (DynamicObject chapter : chapters) {
                chapterIds.add(chapter.getLong("id"));
                DynamicObjectCollection chapterModules = chapter.getDynamicObjectCollection("entryentity");
                // Zero ids are dropped and duplicates removed within each chapter. The same id may
                // still repeat across chapters, which only duplicates a value in the later "in"
                // filter.
                List<Long> mIds = chapterModules.stream().map(e -> e.getLong("id")).filter(e -> !e.equals(0L)).distinct()
                    .collect(Collectors.toList());
                if (!mIds.isEmpty()) {
                    moduleIds.addAll(mIds);
                }
            }
            // Variables, datasets and modules are keyed by chapter, so they are deleted only when
            // the template had chapters; datasets are matched on discmodel instead of model.
            if (!chapterIds.isEmpty()) {
                // 删除变量
                QFilter variableFilter = new QFilter(FIELD_MODEL, "=", modelId).and("chapterid", "in", chapterIds);
                DeleteServiceHelper.delete("fidm_disc_variable", variableFilter.toArray());
                // 删除数据集
                QFilter datasetFilter = new QFilter("discmodel", "=", modelId).and("chapterid", "in", chapterIds);
                DeleteServiceHelper.delete("fidm_dataset", datasetFilter.toArray());
                // 删除模块
                if (!moduleIds.isEmpty()) {
                    QFilter moduleFilter = new QFilter(FIELD_MODEL, "=", modelId).and("id", "in", moduleIds);
                    DeleteServiceHelper.delete("fidm_modulerepository", moduleFilter.toArray());
                }
            }
            // 删除章节
            DeleteServiceHelper.delete("fidm_chapter", chapterFilter.toArray());
        });
        return new ExcelApiOutput(id);
    }

    /**
     * 保存模板
     *
     * @return 执行结果
     */
    public ExcelApiOutput saveTemplate() {
        // A TemplateId of zero or less takes the create path; a positive id edits the stored
        // template.
        long id = LongUtil.toLong(param.get(PARAM_TEMPLATEID));
        // Values are trimmed, so whitespace-only input becomes empty and fails the empty-number
        // and empty-name checks.
        String number = param.get(PARAM_NUMBER).toString().trim();
        String name = param.get(PARAM_NAME).toString().trim();
        String description = param.get(PARAM_DESCRIPTION).toString().trim();
        long catalogId = LongUtil.toLong(param.get(PARAM_CATALOGID));
        long permClassId = LongUtil.toLong(param.get(PARAM_PERMCLASSID));
        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        // EDIT is the default, and the create branch switches it to ADDNEW. The value is passed to
        // the permission-class save at the end.
        OperationStatus operationStatus = OperationStatus.EDIT;
        DynamicObject template;
        if (id <= 0) {
            if (!FidmPermissionHelper.checkFunctionPermission(modelId, "fidm_templatelist", "47156aff000000ac")) {
                return new ExcelApiOutput(false, ResManager.loadKDString("您没有报告模板的新增权限。", "FidmTemplateAction_12", "fi-bcm-formplugin", new Object[0]));
            }
            operationStatus = OperationStatus.ADDNEW;
            // 新增
            id = GlobalIdUtil.genGlobalLongId();
            template = BusinessDataServiceHelper.newDynamicObject("fidm_template");
            if (StringUtils.isEmpty(number)) {
                return new ExcelApiOutput(false, ResManager.loadKDString("模板编码不能为空。", "FidmTemplateAction_3", "fi-bcm-formplugin", new Object[0]));
            }
            // existsTemplate uses permission type 0, so the number must be unique across all
            // templates of the model, not only those the user can see.
            if (existsTemplate(number)) {
                return new ExcelApiOutput(false, ResManager.loadKDString("模板编码已存在。", "FidmTemplateAction_4", "fi-bcm-formplugin", new Object[0]));
            }
            if (!BCMNumberRule.checkNumber(number)) {
                return new ExcelApiOutput(false, ResManager.loadKDString(
                    "编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                    "FidmTemplateAction_7", "fi-bcm-formplugin", new Object[0]));
            }
            // New templates get output type "1" (the value getTemplateFilters requires), status
            // "0" (disabled) and the next sequence from getMaxDesq.
            template.set("id", id);
            // 模型
            template.set(FIELD_MODEL, modelId);
            // 编码
            template.set(FIELD_NUMBER, number);
            // 类型
            template.set("outputtype", "1");
            // 状态
            template.set(FIELD_STATUS, "0");
            // 序号
            template.set(FIELD_SEQUENCE, getMaxDesq());
            // 创建人
            template.set("creator", userId);
            // 创建时间
            template.set("createtime", now);

        } else {
            // On edit the Number parameter is not used, so the stored code cannot be changed
            // through this call.
            if (!FidmPermissionHelper.checkFunctionPermission(modelId, "fidm_templatelist", "1=DS4UJ=H4CX")) {
                return new ExcelApiOutput(false, ResManager.loadKDString("您没有报告模板的编辑权限。", "FidmTemplateAction_13", "fi-bcm-formplugin", new Object[0]));
            }
            // Editing needs write data permission on this template (type 4); otherwise the result
            // is the same as for a missing template.
            template = getTemplate(id, 4);
            if (template == null) {
                return new ExcelApiOutput(false, getTemplateNotExistsTips());
            }
        }

        // The name, catalog and permission-class checks apply to both paths, after the
        // branch-specific checks.
        if (StringUtils.isEmpty(name)) {
            return new ExcelApiOutput(false, ResManager.loadKDString("模板名称不能为空。", "FidmTemplateAction_2", "fi-bcm-formplugin", new Object[0]));
        }
        // The catalog must be non-zero and readable by the user (type 6 in FidmCatalogAction),
        // which is built from the same request map.
        if (catalogId == 0 || new FidmCatalogAction(param).getCatalog(catalogId, 6) == null) {
            return new ExcelApiOutput(false, ResManager.loadKDString("分类已不存在或无权限。", "FidmCatalogAction_0", "fi-bcm-formplugin", new Object[0]));
        }
        // The permission class must exist in this model.
        if (!FidmPermissionHelper.existsPermClass(modelId, permClassId)) {
            return new ExcelApiOutput(false, ResManager.loadKDString("权限类不存在。", "FidmCatalogAction_9", "fi-bcm-formplugin", new Object[0]));
        }
        // 名称
        template.set("name", name);
        // 分类
        template.set("templatecatalog", catalogId);
        // 权限类
        template.set("permclass", permClassId);
        // 描述
        template.set("description", description);
        // Modifier and modify time are set on both paths, so a new template gets the same create
        // and modify time from one now value.
        template.set("modifier", userId);
        template.set(FIELD_MODIFYTIME, now);

        // 模板维度和参数维度
        ExcelApiOutput output = setTemplateDimMembers(template);
        if (!output.isSuccess()) {
            return output;
        }

        // The save is reached only after every validation has passed. The permission-class link is
        // written afterwards with the operationStatus chosen by the branch.
        SaveServiceHelper.save(new DynamicObject[] { template });

        // 保存模板权限类
        FidmPermissionHelper.savePermClassEntity(modelId, id, "fidm_template", permClassId, operationStatus);
        return new ExcelApiOutput(id);
    }

    /**
     * 取得模板信息
     *
     * @param id         模板id
     * @param permType 权限类型
     * @return 单据对象
     */
    public DynamicObject getTemplate(long id, int permType) {
        // Adds an id condition to the shared filters for permType. Callers treat a null result as
        // "missing or not permitted".
        List<QFilter> qFilters = getTemplateFilters(permType);
        qFilters.add(new QFilter("id", "=", id));
        return BusinessDataServiceHelper.loadSingleFromCache("fidm_template", qFilters.toArray(new QFilter[0]));
    }

    /**
     * 获取模板筛选条件
     *
     * @param permType 权限类型
     * @return 模板筛选条件
     */
    private List<QFilter> getTemplateFilters(int permType) {
        // These base conditions apply to every permType: the same model, output type "1" and
        // catalogs of the FIDM type.
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_MODEL, "=", modelId));
        qFilters.add(new QFilter("outputtype", "=", String.valueOf(1)));
        // FIDM分类
        qFilters.add(new QFilter("templatecatalog.catalogtype", "=", AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        // 6 adds the read-and-write filter and 4 adds the write filter. Any other value, such as
        // the 0 used by existsTemplate and getMaxDesq, adds no data-permission filter.
        if (permType == 6) {
            QFilter permqFilter = FidmPermissionHelper.getReadAndWritePermFilter(modelId, "fidm_template");
            qFilters.add(permqFilter);
        } else if (permType == 4) {
            QFilter permqFilter = FidmPermissionHelper.getWritePermFilter(modelId, "fidm_template");
            qFilters.add(permqFilter);
        }
        return qFilters;
    }

    /**
     * 封装模板
     *
     * @param dy       模板数据
     * @param isSimple 是否只取简要信息
     * @return 模板
     */
    private Template getTemplate(DynamicObject dy, boolean isSimple) {
        // null is passed through so callers can map a load result directly.
        if (dy == null) {
            return null;
        }
        Template template = new Template();
        template.setId(dy.getLong("id"));
        template.setNumber(dy.getString(FIELD_NUMBER));
        template.setName(dy.getString("name"));
        template.setCatalogId(dy.getLong("templatecatalog.id"));
        template.setDseq(dy.getInt("sequence"));
        template.setStatus(dy.getBoolean(FIELD_STATUS));
        // Detail fields are read only for the full view, because the list query does not select
        // these columns.
        if (!isSimple) {
            template.setDescription(dy.getString("description"));
            template.setPermClassId(dy.getLong("permclass.id"));
            template.setPermClassNumber(dy.getString("permclass.number"));
            template.setCatalogName(dy.getString("templatecatalog.name"));
            template.setCreateTime(dy.getDate("createtime"));
            template.setCreator(dy.getString("creator.name"));
            template.setModifyTime(dy.getDate(FIELD_MODIFYTIME));
            template.setModifier(dy.getString("modifier.name"));
            // HasReportNameRule is true when the reportnamedefined entry has at least one row.
            template.setHasReportNameRule(!dy.getDynamicObjectCollection("reportnamedefined").isEmpty());
            DynamicObjectCollection dimDatas = dy.getDynamicObjectCollection("defmembentry");
            List<TemplateDimension> dimensions = new ArrayList<>(dimDatas.size());
            for (DynamicObject dimRow : dimDatas) {
                TemplateDimension dimension = new TemplateDimension();
                dimension.setId(dimRow.getLong("id"));
                // The dimension id comes from the referenced defdimension object, while the member
                // is stored as a plain id in defmemberid.
                dimension.setDimensionId(dimRow.getDynamicObject("defdimension").getLong("id"));
                dimension.setMemberId(dimRow.getLong("defmemberid"));
                dimension.setDseq(dimRow.getInt("seq"));
                dimension.setDimensionType(dimRow.getString("defdimtype"));
                dimensions.add(dimension);
            }
            template.setTemplateDimensions(dimensions);
            // Parameter dimensions are mapped the same way but carry no member id.
            dimDatas = dy.getDynamicObjectCollection("parammembentry");
            dimensions = new ArrayList<>(dimDatas.size());
            for (DynamicObject dimRow : dimDatas) {
                TemplateDimension dimension = new TemplateDimension();
                dimension.setId(dimRow.getLong("id"));
                dimension.setDimensionId(dimRow.getDynamicObject("paramdimension").getLong("id"));
                dimension.setDseq(dimRow.getInt("seq"));
                dimension.setDimensionType(dimRow.getString("paramdimtype"));
                dimensions.add(dimension);
            }
            template.setTemplateParamDimensions(dimensions);
        }
        return template;
    }

    /**
     * 模板是否存在报告
     *
     * @param id 模板Id
     * @return 是否存在报告
     */
    private boolean existsReport(long id) {
        // Only non-preview reports (ispreview "0") of this model and template count.
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_MODEL, "=", modelId));
        qFilters.add(new QFilter("ispreview", "=", "0"));
        qFilters.add(new QFilter(FIELD_TEMPLATE, "=", id));
        return QueryServiceHelper.exists("fidm_report", qFilters.toArray(new QFilter[0]));
    }

    /**
     * 模板编码是否存在
     *
     * @param number 模板编码
     * @return 是否存在
     */
    private boolean existsTemplate(String number) {
        // Type 0 adds no data-permission filter, so the number is checked against every FIDM
        // template of the model.
        List<QFilter> qFilters = getTemplateFilters(0);
        qFilters.add(new QFilter(FIELD_NUMBER, "=", number));
        return QueryServiceHelper.exists("fidm_template", qFilters.toArray(new QFilter[0]));
    }

    /**
     * 设置模板维度成员
     *
     * @param template 单据
     * @return 执行结果
     */
    private ExcelApiOutput setTemplateDimMembers(DynamicObject template) {
        // TemplateDimensions fills defmembentry (dimension plus member), and
        // TemplateParamDimensions fills parammembentry (dimension only).
        List<Map<String, Object>> defmembentry = getList(PARAM_TEMPLATEDIMENSIONS);// 维度成员数组
        List<Map<String, Object>> parammembentry = getList(PARAM_TEMPLATEPARAMDIMENSIONS);// 维度成员数组
        DynamicObjectCollection dimDefDatas = template.getDynamicObjectCollection("defmembentry");
        DynamicObjectCollection dimParamDatas = template.getDynamicObjectCollection("parammembentry");
        // Clearing first makes the request replace all entries: an empty array removes them all.
        // Each new row gets a fresh global id, so entry ids change on every save.
        dimDefDatas.clear();
        dimParamDatas.clear();
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String dimNumber;
        // Each default entry's dimension must resolve to a number, and its member must exist in
        // that dimension of this model. The first failure returns with the collections only partly
        // filled, and saveTemplate then skips the save.
        for (Map<String, Object> member : defmembentry) {
            dimNumber = MemberReader.getDimensionNumById(LongUtil.toLong(member.get(FIELD_DIMENSIONID)));
            if (StringUtils.isEmpty(dimNumber)) { // 维度不存在
                return new ExcelApiOutput(false, ResManager.loadKDString("维度不存在。","FidmTemplateAction_5","fi-bcm-formplugin", new Object[0]));
            }
            if (!MemberReader.isExistMemberById(modelNumber, dimNumber, LongUtil.toLong(member.get("MemberId")))) {
                return new ExcelApiOutput(false,
                    String.format(ResManager.loadKDString("维度%s的成员不存在。","FidmTemplateAction_6","fi-bcm-formplugin", new Object[0]), dimNumber));
            }
            DynamicObject dy = dimDefDatas.addNew();
            dy.set("id", GlobalIdUtil.genGlobalLongId());
            dy.set("defdimension", member.get(FIELD_DIMENSIONID));
            dy.set("defmemberid", member.get("MemberId"));
            dy.set("seq", member.get("Dseq"));
            dy.set("defdimtype", member.get("DimensionType"));
        }
        // Parameter entries are checked only for their dimension, not for a member.
        for (Map<String, Object> member : parammembentry) {
            dimNumber = MemberReader.getDimensionNumById(LongUtil.toLong(member.get(FIELD_DIMENSIONID)));
            if (StringUtils.isEmpty(dimNumber)) { // 维度不存在
                return new ExcelApiOutput(false, ResManager.loadKDString("维度不存在。","FidmTemplateAction_5","fi-bcm-formplugin", new Object[0]));
            }
            DynamicObject dy = dimParamDatas.addNew();
            dy.set("id", GlobalIdUtil.genGlobalLongId());
            dy.set("paramdimension", member.get(FIELD_DIMENSIONID));
            dy.set("seq", member.get("Dseq"));
            dy.set("paramdimtype", member.get("DimensionType"));
        }
        return new ExcelApiOutput(true);
    }

    /**
     * 获取下一个序号
     *
     * @return 最大序号加一
     */
    private int getMaxDesq() {
        // Type 0 makes the maximum cover every template in the model. The query sorts by sequence
        // descending and takes one row.
        List<QFilter> qFilters = getTemplateFilters(0);
        DynamicObjectCollection dys = QueryServiceHelper.query("fidm_template", FIELD_SEQUENCE, qFilters.toArray(new QFilter[0]),
            FIELD_SEQUENCE + " desc", 1);
        if (dys != null && !dys.isEmpty()) {
            // Example: if the largest sequence is 6, the new template gets 7; with no templates it
            // gets 1.
            return dys.get(0).getInt(FIELD_SEQUENCE) + 1;
        }
        return 1;
    }

    /**
     * 模板不存在
     *
     * @return 提示
     */
    private String getTemplateNotExistsTips() {
        // One message serves both a missing template and one hidden by data permission, since the
        // filtered loads cannot tell these cases apart.
        return ResManager.loadKDString("模板已不存在或无权限。","FidmTemplateAction_0","fi-bcm-formplugin", new Object[0]);
    }
}
