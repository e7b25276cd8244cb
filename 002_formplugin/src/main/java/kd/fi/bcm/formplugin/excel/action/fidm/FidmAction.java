/*
 * Serves a spreadsheet add-in action driven by a parameter map: the constructor reads the model id
 * from the "ModelId" entry, which getModel later uses to load one fidm_model record. getModels
 * queries enabled fidm_model rows whose model type and app type are 1 or 3, narrows them to
 * permitted ids, and maps each row to a Model DTO. getCharts lists ModuleEnum entries of scope
 * "1", checkLicense chains license checks, and getList and getMap read typed entries from the same
 * parameter map.
 */
package kd.fi.bcm.formplugin.excel.action.fidm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.bcm.business.disclosure.enums.ModuleEnum;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.excel.AbstractWordAction;
import kd.fi.bcm.formplugin.excel.dto.fidm.Chart;
import kd.fi.bcm.formplugin.excel.dto.fidm.Model;

public class FidmAction extends AbstractWordAction {

    /**
     * Set once in the constructor and read by getModel to pick the fidm_model record to load.
     */
    protected long modelId;
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(FidmAction.class);

    private static final String FIELD_MODELTYPE = "modeltype";
    private static final String FIELD_APPTYPE = "apptype";

    public FidmAction(Map<String, Object> param) {
        super(param);
        this.modelId = LongUtil.toLong(param.get("ModelId"));
    }

    /**
     * 获取所有有权限的模型
     */
    public List<Model> getModels() {
        List<QFilter> qFilters = new ArrayList<>(5);
        // Each list entry is one condition; the or pairs stay inside a single entry, so either
        // type value satisfies that condition.
        qFilters.add(new QFilter(FIELD_MODELTYPE, QCP.equals, "1").or(FIELD_MODELTYPE, QCP.equals, "3"));
        qFilters.add(new QFilter("status", QCP.equals, "1"));//可用
        qFilters.add(new QFilter(FIELD_APPTYPE, QCP.equals, "1").or(FIELD_APPTYPE, QCP.equals, "3"));
        //获取模型的权限
        HasPermDimObjResult result = ModelUtil.getHasPermModel(ApplicationTypeEnum.FIDM);
        // A null result or an all-permission result adds no id condition, so every enabled model
        // of the allowed types is returned.
        if(result != null && !result.hasAllDimObjPerm()){
            qFilters.add(new QFilter("id", QCP.in, result.getHasPermDimObjs()));
        }

        DynamicObjectCollection dyModels = QueryServiceHelper.query("fidm_model",
                "id,number,name,modeltype,model,status,apptype,modelsourcetype,iscurrent,modifytime,adminname",
                qFilters.toArray(new QFilter[0]),
                "id asc");
        List<Model> models = new ArrayList<>(dyModels.size());
        for (DynamicObject dy : dyModels) {
            Model model = new Model();
            model.setId(dy.getLong("id"));
            // The internal number joins a prefix, the number and the id, so number "M01" with id
            // 123 gives "CUBEM01123", while showNumber keeps the plain "M01".
            model.setNumber("CUBE" + dy.getString("number") + dy.getString("id"));
            model.setShowNumber(dy.getString("number"));
            model.setName(dy.getString("name"));
            model.setModelType(dy.getInt(FIELD_MODELTYPE));
            model.setModelId(dy.getLong("model"));
            model.setStatus(dy.getBoolean("status"));
            model.setAppType(dy.getInt(FIELD_APPTYPE));
            model.setModelSourceType(dy.getString("modelsourcetype"));
            model.setIsCurrent(dy.getString("iscurrent"));
            model.setModifyTime(dy.getDate("modifytime"));
            // Runs one admin check per returned row.
            model.setIsAdmin(MemberPermHelper.isDiscModelAdmin(dy.getLong("id"), "fidm"));
            models.add(model);
        }
        return models;
    }

    /**
     * 获取可插入图表（仅范围为1的图表）
     */
    public List<Chart> getCharts() {
        // Sized to every enum value as an upper bound, since only scope "1" entries are kept.
        List<Chart> charts = new ArrayList<>(ModuleEnum.values().length);
        for (ModuleEnum module : ModuleEnum.values()) {
            // Calling equals on the literal means an entry with a null scope is skipped instead of
            // throwing.
            if ("1".equals(module.getScope())) {
                Chart chart = new Chart();
                chart.setNumber(module.getNumber());
                chart.setName(module.getName());
                chart.setType(module.getType());
                chart.setFormId(module.getFormId());
                chart.setDatasetTypes(module.getDatasetTypes());
                chart.setScope(module.getScope());
                charts.add(chart);
            }
        }
        return charts;
    }

    /**
     * 生成全局唯一id
     */
    public long getGlobalLongId() {
        return GlobalIdUtil.genGlobalLongId();
    }


    /**
     * 校验是否已经添加到用户组，再到模块校验，v4版本以上才校验
     */
    public LicenseCheckResult checkLicense(String appId) {
        Long groupId = 401l;
        String epmAppId = "2/FPWJAAAGX=";
        String cmAppId = "11H66HLOX4IC";
        String rptAppId = "L/B5N23NCFS";
        String fidmAppId = "2IFNVZ0SS0W4";
        Long userId = RequestContext.get().getCurrUserId();
        LicenseCheckResult result = new LicenseCheckResult(true, "");
        String licenseVersion = LicenseServiceHelper.getProductVersion();
        // Only the major version before the first dot counts, so "4.0.1" gives 4 and enables the
        // checks; below 4 the default passing result is returned, and a version without a leading
        // number makes parseInt throw.
        if (Integer.parseInt(licenseVersion.split("\\.")[0]) >= 4) {
            // Each later check runs only when the previous one passed, so the returned result is
            // the first failing check or the last passing one.
            result = LicenseServiceHelper.checkUserInGroup(userId, groupId);
            if (Boolean.TRUE.equals(result.getHasLicense())) {
                result = LicenseServiceHelper.checkLicenseModules(epmAppId);
                if (Boolean.TRUE.equals(result.getHasLicense())) {
                    // An appId matching none of the three branches returns the result of the
                    // module check just made.
                    if (ApplicationTypeEnum.CM.getOIndex().equals(appId)) {//判断合并模块是否授权
                        result = LicenseServiceHelper.checkLicenseModules(cmAppId);
                    } else if (ApplicationTypeEnum.RPT.getOIndex().equals(appId)) {//判断报告模块是否授权
                        result = LicenseServiceHelper.checkLicenseModules(rptAppId);
                    } else if (ApplicationTypeEnum.FIDM.getOIndex().equals(appId)) {//判断FIDM模块是否授权
                        result = LicenseServiceHelper.checkLicenseModules(fidmAppId);
                    }
                }
            }
        }
        return result;
    }

    protected DynamicObject getModel() {
        // Loads the full record for the id taken from the constructor parameters.
        return BusinessDataServiceHelper.loadSingle(modelId, "fidm_model");
    }

    protected <T> List<T> getList(String key) {
        // A missing key yields a new empty list; a present value is returned as stored, including
        // null.
        if (this.param.containsKey(key)) {
            return (List<T>) this.param.get(key);
        }
        return new ArrayList<>(0);
    }

    protected Map<String, Long> getMap(String key) {
        // Same rule as getList: a missing key gives a new empty map, and a stored value is
        // returned unchanged.
        if (this.param.containsKey(key)) {
            return (Map<String, Long>) this.param.get(key);
        }
        return new HashMap<>(0);
    }

}
