/*
 * Builds and stores report-section modules for disclosure models, and fills in display data on
 * report-section JSON. saveModuleByReportSection takes the field map sent by the report-section
 * component. It picks a default catalog when none is given and writes dimension and member names
 * into each report dimension entry. It then serializes the module as JSON properties, saves a
 * fidm_modulerepository record, and afterwards saves the permission class if one is set.
 * createReportSection does the same name lookup on the dimensions of an old module's
 * commonProperty, logging failures instead of aborting. repairReportSection patches old-shaped
 * report-section properties in place with the linked component's template name and selected range.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.disclosure.enums.ModuleEnum;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.disclosure.Enums.ComeFromEnum;
import kd.fi.bcm.formplugin.disclosure.module.ModuleServiceHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

public class DisclosureReportSectionHelper {

    /**
     * Shared logger; only createReportSection writes to it, once for each dimension entry whose
     * lookup throws.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DisclosureReportSectionHelper.class);

    /**
     * 保存报表节模块 由报表节组件保存
     * @param moduleMap
     */
    public static void saveModuleByReportSection(Map<String, Object> moduleMap) {
        // Values are cast without checks, so a wrong type in the map throws ClassCastException. A
        // null componentId or permclassId fails later, when it is dereferenced or unboxed.
        Long dmmodelId = (Long) moduleMap.get("fidmmodelId");
        String number = (String) moduleMap.get("number");
        String name = (String) moduleMap.get("name");
        String description = (String) moduleMap.get("description");
        // Modules created through this path always carry template 0.
        Long templateId = 0L;
        Long catalogId = (Long) moduleMap.get("catalogId");
        String scope = (String) moduleMap.get("scope");
        Long permclassId = (Long) moduleMap.get("permclassId");
        Long componentId = (Long) moduleMap.get("componentId");
        List<Map<String, String>> reportDims = (List<Map<String, String>>)moduleMap.get("reportDims");

        // The id is generated first so that the same value is used both as the JSON "id" (as a
        // string) and as the saved record's id.
        Long moduleId = GlobalIdUtil.genGlobalLongId();

        // 如果目录为空，默认挂在按层级和顺序排序后的第一个目录下
        if(Objects.isNull(catalogId)){
            QFilter filter = new QFilter("model", "=", dmmodelId);
            filter.and("status", "=", "C");
            // Results are ordered by level, then sequence, so index 0 is the first catalog at the
            // top level. Only catalogs with status "C" count; if there are none, catalogId stays
            // null.
            DynamicObjectCollection catalogList = QueryServiceHelper.query("fidm_modulecatalog", "id,number,name", new QFilter[]{filter}, "level,sequence");
            if(catalogList!=null && catalogList.size()>0){
                catalogId = catalogList.get(0).getLong("id");
            }
        }

        JSONObject newModule = new JSONObject();
        newModule.put("id", moduleId.toString());
        newModule.put("number", number);
        newModule.put("name", name);
        newModule.put("type", ModuleEnum.REPORT_SECTION.getType());
        newModule.put("alignment",  "2");
        newModule.put("width", 15);
        newModule.put("height", 10);

        // 报表节处理设置的维度
        String modelNumber = MemberReader.findModelNumberById(dmmodelId);
        JSONObject reportSection = new JSONObject();
        if (reportDims!=null) {
            for (Map<String,String> reportDim : reportDims) {
                if (reportDim != null) {
                    // Entries are changed in place, so the caller's reportDims list also gains
                    // dim_name and member_name.
                    DynamicObject dimDy = MemberReader.getDimensionDynById(LongUtil.toLong(reportDim.get("dim_id")));
                    if (dimDy != null) {
                        reportDim.put("dim_name", dimDy.getString("name"));
                        String entityName = MemberReader.getEntityNumberByDim(modelNumber, reportDim.get("dim_number"));
                        // A member name is looked up only when member_id is non-empty. If the
                        // member is not found, member_name is simply left absent.
                        if (!StringUtil.isEmptyString(reportDim.get("member_id"))) {
                            IDNumberTreeNode sourceMember = MemberReader.findMemberById(dmmodelId, entityName, LongUtil.toLong(reportDim.get("member_id")));
                            if (sourceMember != null) {
                                reportDim.put("member_name", sourceMember.getName());
                            }
                        }
                    }
                }
            }
        }
        // The list is stored even when it is null, so reportSection always has the key.
        reportSection.put("reportDims", reportDims);
        newModule.put("reportSection", reportSection);

        Map<String, Object> specialMap = new HashMap<>();
        // 报表节模块特有的componentId 报表划屏组件id，后面要用
        specialMap.put("componentId", componentId.toString());
        newModule.put("specialMap", specialMap);

        String type = ModuleEnum.REPORT_SECTION.getType();
        String properties = newModule.toJSONString();

        // 保存到模块库
        DynamicObject module = BusinessDataServiceHelper.newDynamicObject("fidm_modulerepository");
        module.set("id", moduleId);
        module.set("model", dmmodelId);
        module.set("number", number);
        module.set("name", name);
        module.set("type", type);
        module.set("description", description);
        module.set("template", templateId);
        module.set("catalog", catalogId);
        module.set("modifier", RequestContext.get().getCurrUserId());
        module.set("creator", RequestContext.get().getCurrUserId());
        // An empty or null scope defaults to "1".
        module.set("scope", StringUtils.isNotEmpty(scope)? scope : "1");
        module.set("status", "1");
        module.set("applytype", ModuleServiceHelper.getModuleApplyType(type));
        module.set("permclass", permclassId);
        module.set("properties", properties);
        module.set("comefrom", ComeFromEnum.CM.getType());
        // The module is saved before the permission-class step, so that step receives a record
        // that already exists.
        SaveServiceHelper.save(new DynamicObject[] { module });

        // 单独处理模块权限类
        if (permclassId > 0) {
            PermClassEntityHelper.saveDiscPermClass(module, dmmodelId, "fidmmodel", ApplicationTypeEnum.FIDM.getAppnum());
        }
    }

    /**
     * 根据旧报表模块组装 新的数据结构
     * @param dmModelId
     * @param oldModule
     * @return
     */
    public static JSONObject createReportSection(Long dmModelId, JSONObject oldModule) {
        JSONObject reportSection = new JSONObject();

        // 报表节处理设置的维度
        String modelNumber = MemberReader.findModelNumberById(dmModelId);
        // Dimensions are read from the old module's commonProperty.reportDims, and the result may
        // be null.
        JSONArray jsonArray = DisclosureJsonHelper.getJSONArray(oldModule, "commonProperty", "reportDims");
        if (jsonArray != null && jsonArray.size() > 0) {
            for (Object reportDimObject : jsonArray) {
                // An element that is not a JSONObject throws ClassCastException here, outside the
                // try.
                JSONObject reportDim = (JSONObject) reportDimObject;
                if (reportDim != null) {
                    // Each entry is guarded separately, so one failed lookup does not stop the
                    // others. A failing entry keeps any names already written before the
                    // exception.
                    try {
                        DynamicObject dimDy = MemberReader.getDimensionDynById(reportDim.getLong("dim_id"));
                        if (dimDy != null) {
                            reportDim.put("dim_name", dimDy.getString("name"));
                            String entityName = MemberReader.getEntityNumberByDim(modelNumber, reportDim.getString("dim_number"));
                            if (!StringUtil.isEmptyString(reportDim.getString("member_id"))) {
                                IDNumberTreeNode sourceMember = MemberReader.findMemberById(dmModelId, entityName, LongUtil.toLong(reportDim.getString("member_id")));
                                if (sourceMember != null) {
                                    reportDim.put("member_name", sourceMember.getName());
                                }
                            }
                        }
                    } catch (Exception ex) {
                        logger.error("dm createReportSection  getMemberInfo Error", ex);
                    }
                }
            }
        }
        // The same array instance, now enriched, is returned inside the new object. It may be null
        // or empty.
        reportSection.put("reportDims", jsonArray);
        return reportSection;
    }

    /**
     * Adds reportSection.report {name, range} in place to old-style report-section properties. It
     * returns silently whenever a required piece is missing: the properties, the report-section
     * type, reportSection itself, or the component record.
     */
    public static void repairReportSection(JSONObject moduleProperties) {
        if (moduleProperties == null) {
            return;
        }
        // Properties that already use the newer layout are left untouched.
        if (moduleProperties.get("commonProperty") !=null || moduleProperties.get("specialProperty")!=null) {
            // 新模块结构 一般都有commonProperty 或者 specialProperty
            return;
        }
        String moduleType = moduleProperties.getString("type");
        if (!ModuleEnum.REPORT_SECTION.getType().equals(moduleType)) {
            return;
        }
        JSONObject reportSection = moduleProperties.getJSONObject("reportSection");
        if (reportSection == null) {
            return;
        }
        // The component id comes from specialMap.componentId, defaulting to "", and is used to
        // look up the bcm_component_info row.
        String componentId = DisclosureJsonHelper.getValue(moduleProperties, "specialMap", "componentId", "");
        DynamicObject component = QueryServiceHelper.queryOne("bcm_component_info", "id,selectedarea,template.id,template.name", new QFilter("id", "=", LongUtil.toLong(componentId)).toArray());
        if (component == null) {
            return;
        }
        String templateName = component.getString("template.name");
        if(StringUtil.isEmptyString(templateName)){
            // If the component's template is gone, a localized placeholder is used as the name
            // instead.
            templateName = ResManager.loadKDString("报表模板已删除", "DisclosureServiceHelper_10", "fi-bcm-formplugin");
        }

        String selectedarea = component.getString("selectedarea");
        if (!StringUtil.isEmptyString(selectedarea)){
            // Every ':' becomes '-', for example "A1:C5" becomes "A1-C5".
            selectedarea = selectedarea.replace(":", "-");
        }
        JSONObject report = new JSONObject();
        report.put("name", templateName);
        report.put("range", selectedarea);
        // Replaces any existing "report" entry.
        reportSection.put("report", report);
    }
}
