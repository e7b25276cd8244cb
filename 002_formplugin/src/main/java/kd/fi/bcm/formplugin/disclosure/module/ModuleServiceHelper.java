package kd.fi.bcm.formplugin.disclosure.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.disclosure.enums.ModuleEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.disclosure.Enums.ComeFromEnum;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetServiceHelper;
import kd.fi.bcm.formplugin.disclosure.report.DmSingleF7ServiceHelper;

/**
 * The module repository (fidm_modulerepository) of a disclosure model: listing, reading, saving
 * modules, and the dimensions and members their previews filter on.
 */
public class ModuleServiceHelper {

    private static final String ENTITY = "fidm_modulerepository";

    /**
     * Module types offered in the disclosure designer (scope "1").
     */
    public static final List<String> FIDMCOMBOITEM = new ArrayList<>(16);

    static {
        // Filled once when the class loads.
        for (ModuleEnum module : ModuleEnum.values()) {
            if ("1".equals(module.getScope())) {
                FIDMCOMBOITEM.add(module.getType());
            }
        }
    }

    public static List<Map<String, Object>> getModuleList(Long dmModelId) {
        return getModuleList(dmModelId, null);
    }

    /**
     * Enabled modules of the model (id, number, name, type, parent catalog), of the given scope
     * when one is given.
     */
    public static List<Map<String, Object>> getModuleList(Long dmModelId, String scope) {
        // Status "1" marks enabled modules.
        QFilter filter = new QFilter("model", "=", dmModelId).and(new QFilter("status", "=", "1"));
        if (scope != null) {
            filter.and(new QFilter("scope", "=", scope));
        }
        List<Map<String, Object>> result = new ArrayList<>(16);
        // Sorted by number. properties is carried so callers can convert the module.
        QueryServiceHelper.query(ENTITY, "id,number,name,type,catalog,properties", filter.toArray(), "number")
                .forEach(row -> result.add(toMap(row)));
        return result;
    }

    /**
     * The module as a map (id, number, name, type, parent, properties); null when it is not a
     * module of the model.
     */
    public static Map<String, Object> getModule(Long dmModelId, Long moduleId) {
        // Filtering on the model as well makes an id from another model give null.
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "id,number,name,type,catalog,properties",
                new QFilter("model", "=", dmModelId).and(new QFilter("id", "=", moduleId)).toArray());
        return row == null ? null : toMap(row);
    }

    private static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> map = new HashMap<>(8);
        map.put("id", row.getString("id"));
        map.put("number", row.getString("number"));
        map.put("name", row.getString("name"));
        map.put("type", row.getString("type"));
        // The catalog is exposed as "parent", the key DisclosureOldModuleHelper copies into the
        // properties.
        map.put("parent", row.getString("catalog"));
        map.put("properties", row.getString("properties"));
        return map;
    }

    /**
     * Report sections are applied from the consolidation side ("2"), other modules in the
     * designer ("1").
     */
    public static String getModuleApplyType(String type) {
        // Any other type, null included, gives "1".
        return ModuleEnum.REPORT_SECTION.getType().equals(type) ? "2" : "1";
    }

    public static boolean isExsistMoudleNumber(long dmModelId, String number, String appId) {
        // Numbers are unique per model and scope, so one number may exist once under each app.
        return QueryServiceHelper.exists(ENTITY, new QFilter("model", "=", dmModelId).and(new QFilter("number", "=", number))
                .and(new QFilter("scope", "=", scope(appId))).toArray());
    }

    /**
     * Saves a module to the repository from the given number, name, catalog, permclass,
     * description, datasetId, propertiesStr and type; returns its id.
     */
    public static Long saveModuleToRepositoryList(long dmModelId, Map<String, Object> params, String appId) {
        DynamicObject module = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        long userId = RequestContext.get().getCurrUserId();
        module.set("model", dmModelId);
        module.set("number", params.get("number"));
        module.set("name", params.get("name"));
        module.set("catalog", LongUtil.toLong(params.get("catalog")));
        module.set("permclass", LongUtil.toLong(params.get("permclass")));
        module.set("description", params.get("description"));
        module.set("datasetid", LongUtil.toLong(params.get("datasetId")));
        module.set("properties", params.get("propertiesStr"));
        Object type = params.get("type");
        // The type parameter carries a module number and is stored as that module's type.
        module.set("type", type == null ? null : moduleType(type.toString()));
        module.set("scope", scope(appId));
        module.set("status", "1");
        // Derived from the type set above, so it must come after it.
        module.set("applytype", getModuleApplyType(module.getString("type")));
        module.set("comefrom", ComeFromEnum.FIDM.getType());
        module.set("template", 0L);
        module.set("creator", userId);
        module.set("modifier", userId);
        module.set("createtime", TimeServiceHelper.now());
        module.set("modifytime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{module});
        return module.getLong("id");
    }

    /** The type of a module number: a disclosure module's, else an analysis component's. */
    private static String moduleType(String number) {
        ModuleEnum module = ModuleEnum.getModuleByNumber(number);
        // The disclosure enum is checked first, so a number known to both gives the disclosure
        // type.
        return module != null ? module.getType() : kd.fi.bcm.business.faranalysis.enums.ModuleEnum.getModuleByNumber(number).getType();
    }

    private static String scope(String appId) {
        // "far" gives scope "2"; any other app id, null included, gives "1".
        return "far".equals(appId) ? "2" : "1";
    }

    /**
     * The dimensions a dataset module reads (their ids) and the members preset in the module's
     * dataset parameters (by dimension number).
     */
    public static void previewModuleForDimsAndMembers(long dmModelId, long dataSetId, JSONObject moduleProperties,
                                                      List<String> filterDimIdList, Map<String, String> filterMembers,
                                                      List<String> filterReadDimNumbers) {
        // Chapter 0 skips the chapter filter. Only shortNumberList is used here, and it holds
        // every dimension of the model.
        List<String> shortNumbers = (List<String>) DatasetServiceHelper.getVarAndDimVars(dmModelId, dataSetId, 0L, false).get("shortNumberList");
        JSONArray dimParams = DisclosureJsonHelper.getJSONArray(moduleProperties, "dataset", "dimParams");
        for (Map<String, Object> dim : DmSingleF7ServiceHelper.getDimList(dmModelId)) {
            if (!shortNumbers.contains(String.valueOf(dim.get("shortNumber")))) {
                continue;
            }
            String number = String.valueOf(dim.get("number"));
            // The lists and the map are filled in place, so callers must pass mutable ones.
            filterDimIdList.add(String.valueOf(dim.get("id")));
            filterReadDimNumbers.add(number);
            if (dimParams != null) {
                // The first parameter of this dimension that has a memberId wins. An entry that is
                // not an object throws ClassCastException.
                dimParams.stream().map(p -> (JSONObject) p).filter(p -> number.equals(p.getString("number")))
                        .filter(p -> p.get("memberId") != null).findFirst()
                        .ifPresent(p -> filterMembers.put(number, p.getString("memberId")));
            }
        }
    }

    /**
     * The dimensions of a report section module and the members it was cut on.
     */
    public static void previewModuleByReportSection(String modelType, JSONObject moduleProperties,
                                                    List<String> filterDimIdList, Map<String, String> filterMembers) {
        for (JSONObject dim : reportDims(moduleProperties)) {
            // Entries without dim_id are skipped. Members are keyed by dim_number, which may be
            // null.
            if (dim.getString("dim_id") == null || dim.getString("dim_id").isEmpty()) {
                continue;
            }
            filterDimIdList.add(dim.getString("dim_id"));
            if (dim.getString("member_id") != null && !dim.getString("member_id").isEmpty()) {
                filterMembers.put(dim.getString("dim_number"), dim.getString("member_id"));
            }
        }
    }

    /**
     * Sets the members of a report section module to those chosen for the report: keyValue holds
     * the member object by lower-case dimension number, dimF7Map the member id by dimension number.
     */
    public static void generateReportByReportSection(JSONObject moduleProperties, Map<String, Long> dimF7Map,
                                                     Map<String, DynamicObject> keyValue) {
        for (JSONObject dim : reportDims(moduleProperties)) {
            String number = dim.getString("dim_number");
            // keyValue is looked up by lower-case number and wins over dimF7Map, which takes the
            // number as written. With neither, the stored member is kept.
            DynamicObject member = number == null ? null : keyValue.get(number.toLowerCase());
            if (member != null) {
                dim.put("member_id", member.getString("id"));
                dim.put("member_number", member.getString("number"));
                dim.put("member_name", member.getString("name"));
            } else if (number != null && dimF7Map.containsKey(number)) {
                dim.put("member_id", String.valueOf(dimF7Map.get(number)));
            }
        }
    }

    private static List<JSONObject> reportDims(JSONObject moduleProperties) {
        // moduleProperties must not be null. A missing reportSection gives an empty list, and
        // entries that are not objects are dropped.
        JSONArray dims = DisclosureJsonHelper.getJSONArray(moduleProperties.getJSONObject("reportSection"), "reportDims");
        List<JSONObject> result = new ArrayList<>(8);
        if (dims != null) {
            dims.stream().filter(d -> d instanceof JSONObject).forEach(d -> result.add((JSONObject) d));
        }
        return result;
    }
}
