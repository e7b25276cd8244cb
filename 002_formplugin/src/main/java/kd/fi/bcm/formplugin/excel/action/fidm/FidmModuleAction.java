/*
 * Serves Excel-side API requests for the module repository of one model: listing catalogs and
 * modules, loading one module with its preview dimensions, enabling or disabling, deleting,
 * previewing data and saving a new module. Each public method reads its inputs from the inherited
 * param map and works within the inherited modelId. Records are looked up in
 * fidm_modulerepository, limited to the model and the FIDM catalog scope. Results come back as
 * DTOs or as an ExcelApiOutput with a success flag and a localized message. Stored properties are
 * passed through DisclosureOldModuleHelper.converToNewVersion before being returned, and both
 * preview methods go through the private getDataResult.
 */
package kd.fi.bcm.formplugin.excel.action.fidm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.org.model.EnableEnum;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.enums.ModuleEnum;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.disclosure.MyReportStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.disclosure.Enums.AppCatalogTypeEnum;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureOldModuleHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureReportSectionHelper;
import kd.fi.bcm.formplugin.disclosure.calculate.ModuleDataGeneralHelper;
import kd.fi.bcm.formplugin.disclosure.module.ModuleServiceHelper;
import kd.fi.bcm.formplugin.disclosure.report.DmReportGenerateHelper;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.fidm.Module;
import kd.fi.bcm.formplugin.excel.dto.fidm.ModuleCatalog;
import kd.fi.bcm.formplugin.excel.dto.fidm.ModuleSimple;
import kd.fi.bcm.formplugin.faranalysis.AnalysisServiceHelper;

/**
 * 组件操作.
 */
public class FidmModuleAction extends FidmAction {
    /**
     * Keys read from the inherited request parameter map; other keys, such as "Status", "Number"
     * or "DimMembers", are used as literals inside the methods.
     */
    private static final String PARAM_CHAPTERID = "ChapterId";
    private static final String PARAM_MODULEID = "ModuleId";
    private static final String PARAM_TYPE = "Type";

    /**
     * Field names on the repository, catalog and report entities, used in filters, reads and
     * writes.
     */
    private static final String FIELD_MODEL = "model";
    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_SCOPE = "scope";
    private static final String FIELD_STATUS = "status";
    private static final String FIELD_TEMPLATE = "template";
    private static final String FIELD_PROPERTIES = "properties";

    /**
     * Reference path to the catalog id. It is read into the DTO and also into the "parent" entry
     * of the map handed to the properties converter.
     */
    private static final String FIELD_CATALOG_ID = "catalog.id";

    /**
     * Pattern used whenever module properties or preview data are serialized, so any date values
     * come out in this fixed text form.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * The request parameter map is handed to the base class; the methods below read request values
     * through the inherited param field.
     */
    public FidmModuleAction(Map<String, Object> param) {
        super(param);
    }

    /**
     * 获取模版组织树.
     *
     * @return List<ModuleCatalog>
     */
    public List<ModuleCatalog> getCatalogs() {

        // Only catalogs of the FIDM catalog type in this model are returned, and only those with
        // checked status that are enabled; unchecked or disabled catalogs are left out.
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(new QFilter(FIELD_MODEL, "=", modelId));
        qFilters.add(new QFilter("catalogtype", "=", AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        qFilters.add(new QFilter(FIELD_STATUS, "=", StatusEnum.Checked.toString()));
        qFilters.add(new QFilter("enable", "=", EnableEnum.Enable.toString()));

        DynamicObjectCollection catalogDatas = QueryServiceHelper.query("fidm_modulecatalog",
                "id,number,name,longnumber,sequence,level,isleaf,parent.id",
                qFilters.toArray(new QFilter[0]));
        // The list is flat and keeps the query's order, since no sort is requested. The tree is
        // expressed through parentId, level, isLeaf and longNumber, and the sequence field is
        // copied into dseq.
        List<ModuleCatalog> catalogs = new ArrayList<>(catalogDatas.size());
        for (DynamicObject dy : catalogDatas) {
            ModuleCatalog catalog = new ModuleCatalog();

            catalog.setId(dy.getLong("id"));
            catalog.setNumber(dy.getString("number"));
            catalog.setName(dy.getString("name"));
            catalog.setLongNumber(dy.getString("longnumber"));
            catalog.setLevel(dy.getInt("level"));
            catalog.setIsLeaf(dy.getBoolean("isleaf"));
            catalog.setDseq(dy.getInt("sequence"));
            catalog.setParentId(dy.getLong("parent.id"));

            catalogs.add(catalog);

        }
        return catalogs;

    }

    /**
     * 获某报表下所有组件信息.
     *
     * @return List<ModuleSimple>
     */
    public List<ModuleSimple> getModules() {

        // Requires the query function permission on the module repository list. Without it an
        // exception is thrown, whereas the status and delete methods return a failure output.
        if (!FidmPermissionHelper
                .checkFunctionPermission(modelId,
                        "fidm_modulerepositorylist",
                        "47150e89000000ac")) {
            throw new KDBizException(
                    ResManager.loadKDString("您没有组件库的查询权限。", "FidmModuleAction_1",
                            "fi-bcm-formplugin", new Object[0]));
        }
        long chapterId = LongUtil.toLong(param.get(PARAM_CHAPTERID));
        // Type is parsed with Integer.parseInt, so a missing Type becomes the string "null" and
        // raises NumberFormatException, as does any non-numeric value.
        int type = Integer.parseInt(String.valueOf(param.get(PARAM_TYPE)));

        int globalType = 1; //1是全局组件
        int chapterType = 2; //2是章节组件
        // Base filters limit the result to this model, the FIDM scope and the records the user may
        // read or write.
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_MODEL, "=", modelId));
        qFilters.add(new QFilter(FIELD_SCOPE, "=", AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        qFilters.add(FidmPermissionHelper.getReadAndWritePermFilter(modelId,
                "fidm_modulerepository"));

        // Type 1 keeps only modules whose template is 0, and type 2 keeps only modules referenced
        // by the chapter's entry rows. Any other value adds neither filter, leaving every
        // permitted module in scope. Example: a chapter whose entry rows point at modules 11 and
        // 12 yields the filter id in (11, 12).
        if (type == globalType) {
            qFilters.add(new QFilter(FIELD_TEMPLATE, "=", 0L));
        } else if (type == chapterType) {
            // The chapter is loaded only for type 2; the module.id values of its entry rows become
            // the id list.
            DynamicObject chapter = BusinessDataServiceHelper
                    .loadSingle(chapterId, "fidm_chapter");
            List<Long> moduleIds = chapter
                    .getDynamicObjectCollection("entryentity")
                    .stream().map(x -> x.getLong("module.id")).collect(Collectors.toList());
            qFilters.add(new QFilter("id", "in", moduleIds));
        }
        DynamicObjectCollection moduleDatas = QueryServiceHelper.query("fidm_modulerepository",

                "id,number,name,catalog.id,template.id,type,status,properties",
                qFilters.toArray(new QFilter[0]));
        List<ModuleSimple> modules = new ArrayList<>(moduleDatas.size());

        for (DynamicObject dy : moduleDatas) {
            ModuleSimple module = new ModuleSimple();
            module.setId(dy.getLong("id"));
            module.setNumber(dy.getString(FIELD_NUMBER));
            module.setName(dy.getString("name"));
            module.setCatalogId(dy.getLong(FIELD_CATALOG_ID));
            module.setTemplateId(dy.getLong("template.id"));
            module.setType(dy.getString("type"));
            module.setTypeNumber(ModuleEnum.getModuleByType(dy.getString("type")).getNumber());
            module.setStatus(dy.getBoolean(FIELD_STATUS));
            // This raw value is replaced below by the converted properties.
            module.setProperties(dy.getString(FIELD_PROPERTIES));

            // The converter receives the module's basic fields as a map, with the catalog id under
            // "parent". All values are read as strings, including the id.
            Map<String, Object> moduleMap = new HashMap<>(2);
            moduleMap.put("id", dy.getString("id"));
            moduleMap.put("name", dy.getString("name"));
            moduleMap.put(FIELD_NUMBER, dy.getString(FIELD_NUMBER));
            moduleMap.put("parent", dy.getString(FIELD_CATALOG_ID));
            moduleMap.put("type", dy.getString("type"));
            moduleMap.put(FIELD_PROPERTIES, dy.getString(FIELD_PROPERTIES));
            // converToNewVersion is called with 0L as its second argument. The module id is then
            // written back into the resulting JSON, so the returned properties always carry it.
            JSONObject moduleProperties = DisclosureOldModuleHelper
                    .converToNewVersion(modelId, 0L, moduleMap);
            moduleProperties.put("id", dy.getString("id"));
            module.setProperties(JSON
                    .toJSONStringWithDateFormat(moduleProperties, DATE_FORMAT, new SerializerFeature[0]));

            modules.add(module);
        }
        return modules;
    }


    /**
     * 获取组件信息.
     *
     * @return Module
     */
    public Module getModule() {
        // Same query permission check as getModules, also failing with an exception.
        if (!FidmPermissionHelper
                .checkFunctionPermission(modelId,
                        "fidm_modulerepositorylist",
                        "47150e89000000ac")) {
            throw new KDBizException(
                    ResManager.loadKDString("您没有组件库的查询权限。", "FidmModuleAction_1",
                            "fi-bcm-formplugin", new Object[0]));
        }
        long moduleIdId = LongUtil.toLong(param.get(PARAM_MODULEID));

        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_MODEL, "=", modelId));
        qFilters.add(new QFilter(FIELD_SCOPE, "=", AppCatalogTypeEnum.FIDM_CATALOG.getType()));
        qFilters.add(new QFilter("id", "=", moduleIdId));
        qFilters.add(FidmPermissionHelper.getReadAndWritePermFilter(modelId,
                "fidm_modulerepository"));

        // The read/write permission filter is part of the lookup. A module outside the user's
        // rights, model or scope therefore looks the same as a missing one, and the method returns
        // null.
        DynamicObject dy = BusinessDataServiceHelper
                .loadSingleFromCache("fidm_modulerepository", qFilters.toArray(new QFilter[0]));

        if (dy == null) {
            return null;
        }
        Module module = new Module();
        module.setId(dy.getLong("id"));
        module.setNumber(dy.getString(FIELD_NUMBER));
        module.setName(dy.getString("name"));
        module.setCatalogId(dy.getLong(FIELD_CATALOG_ID));
        module.setTemplateId(dy.getLong("template.id"));
        module.setType(dy.getString("type"));
        module.setTypeNumber(ModuleEnum.getModuleByType(dy.getString("type")).getNumber());
        module.setStatus(dy.getBoolean(FIELD_STATUS));
        // Unlike the list DTO, the single-module DTO also carries the permission class,
        // description, copy source, origin, dataset, creator and modifier names, and both
        // timestamps.
        module.setPermClassId(dy.getLong("permclass.id"));
        module.setDescription(dy.getString("description"));
        module.setCopyFrom(dy.getLong("copyfrom"));
        module.setComeFrom(dy.getString("comefrom"));
        module.setDataSetId(dy.getLong("datasetid.id"));
        module.setProperties(dy.getString(FIELD_PROPERTIES));
        module.setCreator(dy.getString("creator.name"));
        module.setCreateTime(dy.getDate("createtime"));
        module.setModifier(dy.getString("modifier.name"));
        module.setModifyTime(dy.getDate("modifytime"));

        Map<String, Object> moduleMap = new HashMap<>(2);
        moduleMap.put("id", dy.getString("id"));
        moduleMap.put("name", dy.getString("name"));
        moduleMap.put(FIELD_NUMBER, dy.getString(FIELD_NUMBER));
        moduleMap.put("parent", dy.getString(FIELD_CATALOG_ID));
        moduleMap.put("type", dy.getString("type"));
        moduleMap.put(FIELD_PROPERTIES, dy.getString(FIELD_PROPERTIES));
        JSONObject moduleProperties = DisclosureOldModuleHelper.converToNewVersion(modelId, 0L, moduleMap);
        moduleProperties.put("id", dy.getString("id"));
        module.setProperties(JSON
                .toJSONStringWithDateFormat(moduleProperties, DATE_FORMAT, new SerializerFeature[0]));

        // The preview helpers fill three collections: the dimension ids to show as filters, the
        // default member per dimension number, and the dimension numbers that are read-only.
        List<String> filterDimIdList = new ArrayList<>(3);
        Map<String, String> filterMembers = new LinkedHashMap<>(3);
        List<String> FilterReadDimNumbers = new ArrayList<>(3);
        // A module bound to a dataset (id above 0) takes its dimensions from that dataset.
        // Otherwise a report-section module takes them from its properties, using the model's
        // type. Any other module gets no preview dimensions, so the map below stays empty.
        if (module.getDataSetId() > 0L) {
            ModuleServiceHelper.previewModuleForDimsAndMembers(modelId, module.getDataSetId(),
                    moduleProperties, filterDimIdList, filterMembers, FilterReadDimNumbers);
        } else if (ModuleEnum.REPORT_SECTION.getType().equals(module.getType())) {// 数据来源报表类型
            String modelType = getModel().getString("modeltype");
            ModuleServiceHelper.previewModuleByReportSection(modelType, moduleProperties, filterDimIdList, filterMembers);
        }

        // Maps each dimension id to its default memberId (an empty string when there is none) and
        // a readOnly flag of "1" or "0". Example: dimension id "101" with number "ENT",
        // filterMembers {"ENT": "5001"}, and ENT not read-only, becomes "101" → {memberId: "5001",
        // readOnly: "0"}.
        Map<String, Map<String, String>> preViewDims = new HashMap<>(filterDimIdList.size());
        for (String dimId : filterDimIdList) {
            Map<String, String> members = new HashMap<>(2);
            // The number is looked up from the id because filterMembers and the read-only list are
            // keyed by dimension number, while the result is keyed by id.
            String dimNumber = MemberReader.getDimensionNumById(LongUtil.toLong(dimId));
            members.put("memberId", filterMembers.getOrDefault(dimNumber, ""));
            members.put("readOnly", FilterReadDimNumbers.contains(dimNumber) ? "1" : "0");
            preViewDims.put(dimId, members);
        }
        module.setPreViewDims(preViewDims);

        return module;
    }

    /**
     * 启用/禁用组件.
     *
     * @return ExcelApiOutput
     */
    public ExcelApiOutput setModuleStatus() {
        long moduleIdId = LongUtil.toLong(param.get(PARAM_MODULEID));
        // Only a Status string equal to "true", ignoring case, enables the module. Any other
        // value, including a missing one, means disable.
        boolean enable = Boolean.parseBoolean(StringUtils.getStringValue(param.get("Status")));

        // Enabling and disabling each need their own function permission; only the check for the
        // requested direction runs.
        if (enable && !FidmPermissionHelper
                .checkFunctionPermission(modelId,
                        "fidm_modulerepositorylist",
                        "4730fc5d000000ac")) {
            return new ExcelApiOutput(false, ResManager
                    .loadKDString("您没有组件库的启用权限。", "FidmModuleAction_2", "fi-bcm-formplugin",
                            new Object[0]));
        }
        if (!enable && !FidmPermissionHelper
                .checkFunctionPermission(modelId,
                        "fidm_modulerepositorylist",
                        "47160c2b000000ac")) {
            return new ExcelApiOutput(false, ResManager
                    .loadKDString("您没有组件库的禁用权限。", "FidmModuleAction_3", "fi-bcm-formplugin",
                            new Object[0]));
        }

        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_MODEL, "=", modelId));
        qFilters.add(new QFilter("id", "=", moduleIdId));
        qFilters.add(new QFilter(FIELD_SCOPE, "=", AppCatalogTypeEnum.FIDM_CATALOG.getType()));

        // The output starts as a failure carrying the module id, so every early return below
        // reports that id together with a message.
        ExcelApiOutput output = new ExcelApiOutput(false);
        output.setData(moduleIdId);

        // Model administrators skip the per-record check; everyone else must have the module among
        // their write-permission ids. This check runs before the load, so for a non-administrator
        // a module that does not exist is reported as missing write permission.
        boolean isModelManager = MemberPermHelper
                .isDiscModelAdmin(modelId, ApplicationTypeEnum.FIDM.getAppnum());
        if (!isModelManager) {
            List<Long> ids = FidmPermissionHelper
                    .getWritePermData(modelId, "fidm_modulerepository");
            if (!ids.contains(moduleIdId)) {
                output.setMessage(
                        ResManager.loadKDString("您没有组件的写权限。", "FidmModuleAction_13", "fi-bcm-formplugin", new Object[0]));
                return output;
            }
        }

        DynamicObject dy = BusinessDataServiceHelper
                .loadSingleFromCache("fidm_modulerepository", qFilters.toArray(new QFilter[0]));
        if (dy == null) {
            output.setMessage(
                    ResManager.loadKDString("组件已不存在或无权限。", "FidmModuleAction_0", "fi-bcm-formplugin", new Object[0]));
            return output;
        }
        // Status is stored as "1" or "0". The modifier and modify time are stamped before the
        // single save.
        dy.set(FIELD_STATUS, enable ? "1" : "0");
        dy.set("modifier", RequestContext.get().getCurrUserId());
        dy.set("modifytime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{dy});
        output.setSuccess(true);

        return output;
    }

    /**
     * 删除组件.
     *
     * @return ExcelApiOutput
     */
    public ExcelApiOutput deleteModule() {
        // Unlike the read methods, a missing delete permission returns a failure output instead of
        // throwing.
        if (!FidmPermissionHelper
                .checkFunctionPermission(modelId,
                        "fidm_modulerepositorylist",
                        "4715e1f1000000ac")) {
            return new ExcelApiOutput(false, ResManager
                    .loadKDString("您没有组件库的删除权限。", "FidmModuleAction_4", "fi-bcm-formplugin",
                            new Object[0]));
        }

        long moduleIdId = LongUtil.toLong(param.get(PARAM_MODULEID));

        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_MODEL, "=", modelId));
        qFilters.add(new QFilter("id", "=", moduleIdId));
        qFilters.add(new QFilter(FIELD_SCOPE, "=", AppCatalogTypeEnum.FIDM_CATALOG.getType()));

        ExcelApiOutput output = new ExcelApiOutput(false);
        output.setData(moduleIdId);

        boolean isModelManager = MemberPermHelper
                .isDiscModelAdmin(modelId, ApplicationTypeEnum.FIDM.getAppnum());
        if (!isModelManager) {
            List<Long> ids = FidmPermissionHelper
                    .getWritePermData(modelId, "fidm_modulerepository");
            if (!ids.contains(moduleIdId)) {
                output.setMessage(
                        ResManager.loadKDString("您没有组件的写权限。", "FidmModuleAction_13", "fi-bcm-formplugin", new Object[0]));
                return output;
            }
        }

        DynamicObject dy = BusinessDataServiceHelper
                .loadSingleFromCache("fidm_modulerepository", qFilters.toArray(new QFilter[0]));
        if (dy == null) {
            output.setMessage(
                    ResManager.loadKDString("组件已不存在或无权限。", "FidmModuleAction_0", "fi-bcm-formplugin", new Object[0]));
            return output;
        }
        // An enabled module (status "1") is refused, so it has to be disabled through
        // setModuleStatus before it can be deleted.
        if ("1".equals(dy.getString(FIELD_STATUS))) {
            output.setMessage(
                    ResManager.loadKDString("组件已启用，不可以删除。", "FidmModuleAction_12", "fi-bcm-formplugin", new Object[0]));
            return output;
        }

        // The delete reuses the model, id and scope filters. The permission-class update for this
        // module id, made with 0L, runs inside the same executeWithTXNew callback as the delete.
        PlatUtil.executeWithTXNew((tx) -> {
            DeleteServiceHelper
                    .delete("fidm_modulerepository", qFilters.toArray(new QFilter[0]));

            FidmPermissionHelper
                    .savePermClassEntity(modelId, moduleIdId, "fidm_modulerepository",
                            0L,
                            OperationStatus.EDIT);
        });
        output.setSuccess(true);
        return output;
    }

    /**
     * 组件预览.
     *
     * @return ExcelApiOutput
     */
    public ExcelApiOutput getPreViewData() {
        // Only KDBizException is turned into a failure output with its message; other runtime
        // exceptions reach the caller.
        try {
            long moduleIdId = LongUtil.toLong(param.get(PARAM_MODULEID));
            // DimMembers maps dimension numbers to the member ids chosen for the preview.
            Map<String, Long> dimMembers = getMap("DimMembers");

            List<QFilter> qFilters = new ArrayList<>(6);
            qFilters.add(new QFilter(FIELD_MODEL, "=", modelId));
            qFilters.add(new QFilter("id", "=", moduleIdId));
            qFilters.add(new QFilter(FIELD_SCOPE, "=", AppCatalogTypeEnum.FIDM_CATALOG.getType()));

            // Only the type and the stored properties are needed. A missing module yields a plain
            // failure with no message.
            DynamicObject module = QueryServiceHelper
                    .queryOne("fidm_modulerepository", "type,properties", qFilters.toArray(new QFilter[0]));

            if (module == null) {
                return new ExcelApiOutput(false);
            }

            // The stored properties are passed as saved, without the version conversion that
            // getModule applies.
            String dataResult = getDataResult(module.getString("type"), dimMembers, module.getString(FIELD_PROPERTIES));
            return new ExcelApiOutput(dataResult);
        } catch (KDBizException ex) {
            return new ExcelApiOutput(false, ex.getMessage());
        }
    }

    /**
     * 由图形获取数据预览.
     *
     * @return ExcelApiOutput
     */
    public ExcelApiOutput getDataResultByChart() {
        try {
            // Both the chart type and the properties come from the request, so a chart that has
            // not been saved can be previewed. The properties are read from the key "ChatJson", as
            // written.
            String chartType = StringUtils.getStringValue(param.get("ChartType"));
            Map<String, Long> dimMembers = getMap("DimMembers");
            String properties = StringUtils.getStringValue(param.get("ChatJson"));

            String dataResult = getDataResult(chartType, dimMembers, properties);
            return new ExcelApiOutput(dataResult);
        } catch (KDBizException ex) {
            return new ExcelApiOutput(false, ex.getMessage());
        }
    }

    /**
     * Builds an in-memory fidm_report marked as a preview: uncommitted, not editable, unarchived,
     * template 0, with the current user as creator and modifier. It turns each requested
     * dimension/member pair into member and dimension objects and lets report-section properties
     * be regenerated for those members. Everything then goes to
     * DmReportGenerateHelper.saveReportDim, the module data is fetched for the returned report id,
     * and only the dataResult part is returned as JSON text.
     */
    private String getDataResult(String chartType, Map<String, Long> dimMembers, String properties) {
        DynamicObject templateReport = BusinessDataServiceHelper
                .newDynamicObject("fidm_report");
        templateReport.set(FIELD_MODEL, this.modelId);
        templateReport.set("name", "preview-template");
        templateReport.set(FIELD_STATUS, MyReportStatusEnum.UNCOMMIT.value);
        templateReport.set("isedit", "0");
        templateReport.set(FIELD_TEMPLATE, Integer.valueOf(0));
        templateReport.set("creator", LongUtil.toLong(RequestContext.get().getCurrUserId()));
        templateReport.set("modifier", LongUtil.toLong(RequestContext.get().getCurrUserId()));
        templateReport.set("isarchived", MyReportStatusEnum.UNARCHIVE.value);
        templateReport.set("ispreview", Boolean.TRUE);

        DynamicObject model = this.getModel();
        // Both maps are keyed by the lower-cased dimension number: keyValue holds the member
        // object and dimF7Map the dimension id. Example: the entry "Entity" → 7001 stores the key
        // "entity" in both maps.
        Map<String, DynamicObject> keyValue = new HashMap<>(dimMembers.size());
        Map<String, Long> dimF7Map = new HashMap<>(dimMembers.size());
        for (Map.Entry<String, Long> dim : dimMembers.entrySet()) {
            String dimNumber = dim.getKey();
            // The dimension id and name are resolved from the number within this model. The member
            // entity name comes from the model number and the dimension number, and the member is
            // found by the given id in that entity.
            long dimId = MemberReader.getDimensionIdByNum(this.modelId, dimNumber);
            String dimName = MemberReader.getDimensionNameById(dimId);
            dimF7Map.put(dimNumber.toLowerCase(), dimId);

            String entityNumber = MemberReader.getEntityNumberByDim(model.getString("Number"), dimNumber);
            IDNumberTreeNode member = MemberReader.findMemberById(this.modelId, entityNumber, dim.getValue());
            // The member and dimension objects are built in memory and filled only with id, number
            // and name; the dimension is nested under "dimension".
            DynamicObject memberTree = BusinessDataServiceHelper.newDynamicObject(entityNumber);
            DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");

            memberTree.set("id", member.getId());
            memberTree.set(FIELD_NUMBER, member.getNumber());
            memberTree.set("name", member.getName());
            dimension.set("id", dimId);
            dimension.set(FIELD_NUMBER, dimNumber);
            dimension.set("name", dimName);
            memberTree.set("dimension", dimension);
            keyValue.put(dimNumber.toLowerCase(), memberTree);
        }

        // For the report-section type, the parsed properties are regenerated from the chosen
        // members and then repaired before data is requested; other types use them as parsed.
        JSONObject propertiesJson = JSON.parseObject(properties);
        if (ModuleEnum.REPORT_SECTION.getType().equals(chartType)) {
            ModuleServiceHelper.generateReportByReportSection(propertiesJson, dimF7Map, keyValue);
            DisclosureReportSectionHelper.repairReportSection(propertiesJson);
        }

        // The result of saveReportDim is cast to DynamicObject, and its id becomes the report id
        // for ModuleDataGeneralHelper.getData. getData is called with 0L and null as its third and
        // fourth arguments.
        Object save = DmReportGenerateHelper.saveReportDim(model.getString("modeltype"), keyValue, templateReport, dimF7Map);
        long reportId = ((DynamicObject) save).getLong("id");
        JSONObject moduleProperties = ModuleDataGeneralHelper.getData(this.modelId, reportId, 0L, null, propertiesJson);

        // Only the dataResult part of the returned properties is serialized, using the shared date
        // format.
        JSONObject dataResult = moduleProperties.getJSONObject("dataResult");
        return JSON.toJSONStringWithDateFormat(dataResult, DATE_FORMAT, new SerializerFeature[0]);
    }

    /**
     * 组件另存为.
     *
     * @return ExcelApiOutput
     */
    public ExcelApiOutput saveAsModule() {
        // Inputs come from the request keys Number, Name, Description, ModuleJson, CatalogId and
        // PermClassId.
        String number = StringUtils.getStringValue(param.get("Number"));
        String name = StringUtils.getStringValue(param.get("Name"));
        String description = StringUtils.getStringValue(param.get("Description"));
        String moduleJson = StringUtils.getStringValue(param.get("ModuleJson"));

        long catalogId = LongUtil.toLong(param.get("CatalogId"));
        long permClassId = LongUtil.toLong(param.get("PermClassId"));

        // Checks run in a fixed order and the first failure returns its message: empty number,
        // number format, duplicate number in this model and app, empty name, catalog id 0, then
        // empty module JSON. The duplicate lookup therefore runs even when the name is empty.
        if (StringUtils.isEmpty(number)) {
            return new ExcelApiOutput(false,
                    ResManager.loadKDString("编码不能为空。", "FidmModuleAction_5", "fi-bcm-formplugin", new Object[0]));
        }
        if (!BCMNumberRule.checkNumber(number)) {
            return new ExcelApiOutput(false,
                    ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，"
                            + "不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "FidmModuleAction_6",
                            "fi-bcm-formplugin", new Object[0]));
        }

        boolean existsModuleNumber = ModuleServiceHelper.isExsistMoudleNumber(
                this.modelId, number, AppCatalogTypeEnum.FIDM_CATALOG.getAppId());

        if (existsModuleNumber) {
            return new ExcelApiOutput(false,
                    ResManager.loadKDString("编码重复。", "FidmModuleAction_7", "fi-bcm-formplugin", new Object[0]));
        }
        if (StringUtils.isEmpty(name)) {
            return new ExcelApiOutput(false,
                    ResManager.loadKDString("名称不能为空。", "FidmModuleAction_8", "fi-bcm-formplugin", new Object[0]));
        }
        if (catalogId == 0L) {
            return new ExcelApiOutput(false,
                    ResManager.loadKDString("组件库分类不能为空。", "FidmModuleAction_9", "fi-bcm-formplugin", new Object[0]));
        }
        if (StringUtils.isEmpty(moduleJson)) {
            return new ExcelApiOutput(false,
                    ResManager.loadKDString("未选择组件。", "FidmModuleAction_10", "fi-bcm-formplugin", new Object[0]));
        }

        // The module JSON is parsed only after it is known to be non-empty. The dataset id is
        // taken from it through AnalysisServiceHelper, and the stored type is the ModuleEnum
        // number found from its "type" field.
        JSONObject json = JSON.parseObject(moduleJson);
        // 保存到组件库
        Map<String, Object> params = new HashMap<>(12);
        params.put(FIELD_NUMBER, number);
        params.put("name", name);
        params.put("catalog", catalogId);
        params.put("permclass", permClassId);
        params.put("description", description);
        params.put("datasetId", AnalysisServiceHelper.getDatasetId(json));
        // The raw JSON text, not the parsed object, is stored as the properties string.
        params.put("propertiesStr", moduleJson);
        params.put("type", ModuleEnum.getModuleByType(json.getString("type")).getNumber());

        Long id = ModuleServiceHelper.saveModuleToRepositoryList(this.modelId, params,
                AppCatalogTypeEnum.FIDM_CATALOG.getAppId());
        // A null or non-positive id from the save helper is reported as a save-as failure;
        // otherwise the output carries the new id.
        if (id != null && id > 0L) {
            return new ExcelApiOutput(id);
        } else {
            return new ExcelApiOutput(false,
                    ResManager.loadKDString("另存为组件失败。", "FidmModuleAction_11", "fi-bcm-formplugin", new Object[0]));
        }
    }

}
