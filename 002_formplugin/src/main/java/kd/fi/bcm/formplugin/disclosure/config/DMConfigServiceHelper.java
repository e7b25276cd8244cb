/*
 * Reads and writes disclosure configuration parameters that are stored in the fidm_configsetting
 * entity and defined by ConfigsettingEnum. getItemByNumber and getList build the same map for each
 * parameter: enum defaults go in first, then a stored row, if there is one, overwrites them;
 * getValueByNumber and getTextByNumber each read a single field from that map. save checks the
 * number and model scope the same way getItemByNumber does, inserts or updates the row, and then
 * writes an operation log. Listings hide GPT-related parameters unless the current user passes a
 * license group check. openEidtView opens a modal edit form chosen by the parameter number.
 */
package kd.fi.bcm.formplugin.disclosure.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.disclosure.enums.ConfigsettingEnum;
import kd.fi.bcm.business.disclosure.enums.OpenWordEnum;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 系统参数设置Helper类
 *
 */
public class DMConfigServiceHelper {

    /**
     * 根据编码获取值
     *
     * @param modelId
     * @param number
     * @return
     */
    public static String getValueByNumber(Long modelId, String number) {
        // Returns the stored config when a row exists for the resolved model, otherwise the enum
        // default; a blank or unknown number throws KDBizException inside getItemByNumber.
        Map<String, Object> item = getItemByNumber(modelId, number);
        return item.get("config").toString();
    }

    /**
     * 根据编码获取配置文本
     *
     * @param modelId
     * @param number
     * @return
     */
    public static String getTextByNumber(Long modelId, String number) {
        // With no stored row this is the empty string set in getItemByNumber, which is what
        // getAndCheckOpenWordEnum tests for.
        Map<String, Object> item = getItemByNumber(modelId, number);
        return item.get("configtext").toString();
    }

    /**
     * 根据编码从库查参数，有库则取库数据，没库则取默认数据
     *
     * @param modelId
     * @param number
     * @return
     */
    public static Map<String,Object> getItemByNumber(Long modelId, String number) {
        Map<String, Object> setting = null;
        if (StringUtil.isEmptyString(number)) {
            throw new KDBizException(ResManager.loadKDString("参数编码不能为空", "DMConfigServiceHelper_4", "fi-bcm-formplugin"));
        }
        ConfigsettingEnum enumData = ConfigsettingEnum.getByNumber(number);
        if (enumData == null) {
            throw new KDBizException(ResManager.loadKDString("参数编码不存在", "DMConfigServiceHelper_5", "fi-bcm-formplugin"));
        }
        // Param type "0" marks a global parameter: whatever modelId was passed is replaced by 0,
        // so every model reads the same row. Type "1" needs a positive model id, and any other
        // type keeps modelId unchanged.
        if (enumData.getParamType().equals("0")) {
            modelId = 0L;
        } else if (enumData.getParamType().equals("1") && (modelId == null || modelId <= 0)) {
            throw new KDBizException(ResManager.loadKDString("体系不能为空", "DMConfigServiceHelper_6", "fi-bcm-formplugin"));
        }
        String selectFields = "id,number,name,description,creator.name,createtime,modifier.name,modifytime,isenable,config,model.id,configtext";
        QFilter modelQt = new QFilter("model", "=", modelId);
        QFilter numberQt = new QFilter("number", "=", number);
        // Looks up at most one row by model and number; null means the parameter was never saved,
        // and the defaults below are returned.
        DynamicObject dy = QueryServiceHelper.queryOne("fidm_configsetting", selectFields, new QFilter[]{modelQt,numberQt});

        // Defaults are filled first so the map has the same keys in the same insertion order
        // whether or not a row exists; the capacity of 2 is only an initial size.
        setting = new LinkedHashMap<>(2);
        setting.put("id", 0L);
        setting.put("number", enumData.getNumber());
        setting.put("name", enumData.getName());
        setting.put("config", enumData.getDefaultVal());
        // configname is worked out from both the enum and the row, so it reflects the stored value
        // even though config itself is overwritten only later.
        setting.put("configname", getConfigName(enumData,dy));
        setting.put("description", enumData.getDesc());
        setting.put("modelid", modelId);
        // With no row, creatorname holds the parameter name, creator and modifier hold the current
        // user's name, and both times are the current time.
        setting.put("creatorname", enumData.getName());
        setting.put("createtime", TimeServiceHelper.now());
        setting.put("creator", RequestContext.get().getUserName());
        setting.put("modifier", RequestContext.get().getUserName());
        setting.put("modifytime", TimeServiceHelper.now());
        setting.put("isenable", "1");
        setting.put("configtext", "");

        // Only the audit fields, id, config, configtext and isenable come from the row; name,
        // description, number and modelid always come from the enum or the argument.
        if(dy!= null){
            setting.put("id", dy.getLong("id"));
            setting.put("config", dy.getString("config"));
            setting.put("configtext", dy.getString("configtext"));
            setting.put("creatorname", dy.getString("creator.name"));
            setting.put("isenable", dy.getString("isenable"));
            setting.put("creator", dy.getString("creator.name") );
            setting.put("createtime", dy.getDate("createtime"));
            setting.put("modifier", dy.getString("modifier.name"));
            setting.put("modifytime", dy.getDate("modifytime"));
        }

        return setting;
    }


    /**
     * 获取所有系统参数,优先从库中获取
     *
     * @param modelId
     * @return
     */
    public static List<Map<String, Object>> getList(Long modelId) {
        List<Map<String, Object>> list = new ArrayList<>(2);
        String selectFields = "id,number,name,description,creator.name,createtime,modifier.name,modifytime,isenable,config,model.id,configtext";

        // One query loads every row for the model, and each enum entry is then matched in memory
        // instead of querying once per parameter.
        DynamicObjectCollection dbList =
                QueryServiceHelper.query("fidm_configsetting", selectFields, new QFilter("model", "=", modelId).toArray());

        List<String> notDisplays = getNotDisplayParams();

        // A null or zero modelId selects the global parameter list ("0"); any other value, for
        // example 5, selects the per-model list ("1").
        String paramType = "0";
        if(modelId != null && modelId.longValue() != 0L){
            paramType = "1";
        }
        List<ConfigsettingEnum> enumList = ConfigsettingEnum.getList(paramType);
        for (ConfigsettingEnum enumData : enumList) {
            // Matches by number; if several rows share a number, findAny may return any of them.
            DynamicObject dy = dbList.stream().filter(m -> m.getString("number").equals(enumData.getNumber())).findAny().orElse(null);

            // Hidden parameters are left out of the list entirely, so callers never see them.
            if(notDisplays.contains(enumData.getNumber())){
                continue;
            }

            // Builds the same map as getItemByNumber, so a change to the map's shape must be made
            // in both places.
            Map<String, Object> setting = new LinkedHashMap<>(2);
            setting.put("id", 0L);
            setting.put("number", enumData.getNumber());
            setting.put("name", enumData.getName());
            setting.put("config", enumData.getDefaultVal());
            setting.put("configname", getConfigName(enumData,dy));
            setting.put("description", enumData.getDesc());
            setting.put("modelid", modelId);
            setting.put("creatorname", enumData.getName());
            setting.put("createtime", TimeServiceHelper.now());
            setting.put("creator", RequestContext.get().getUserName());
            setting.put("modifier", RequestContext.get().getUserName());
            setting.put("modifytime", TimeServiceHelper.now());
            setting.put("isenable", "1");
            setting.put("configtext", "");

            if(dy!= null){
                setting.put("id", dy.getLong("id"));
                setting.put("config", dy.getString("config"));
                setting.put("configtext", dy.getString("configtext"));
                setting.put("creatorname", dy.getString("creator.name"));
                setting.put("isenable", dy.getString("isenable"));
                setting.put("creator", dy.getString("creator.name") );
                setting.put("createtime", dy.getDate("createtime"));
                setting.put("modifier", dy.getString("modifier.name"));
                setting.put("modifytime", dy.getDate("modifytime"));
            }

            list.add(setting);
        }

        return list;
    }

    /**
     * 查询不用展示的编码
     * @return
     */
    public static List<String> getNotDisplayParams(){
        List<String> notDisplays = new ArrayList<>(100);
        // When the GPT license check fails, FIDM03 and FIDM04 are hidden; otherwise the list is
        // empty and nothing is hidden.
        if(!checkGPTParamsExist()){
            notDisplays.add(ConfigsettingEnum.FIDM03.getNumber());
            notDisplays.add(ConfigsettingEnum.FIDM04.getNumber());
        }
        return notDisplays;
    }

    /**
     * 判断是否拥有GPT参数授权
     * @return
     */
    public static boolean checkGPTParamsExist(){
        // The license group id checked for the current user.
        Long groupId = 606L;
        //产品主版本号不低于6时才校验用户授权
        Long userId = RequestContext.get().getCurrUserId();
        String licenseVersion = LicenseServiceHelper.getProductVersion();
        // Only the leading segment of the product version is read: "6.0.1" gives 6 and runs the
        // user check, while "5.2" returns false without checking. A non-numeric leading segment
        // makes parseInt throw NumberFormatException.
        if(Integer.parseInt(licenseVersion.split("\\.")[0]) >= 6){
            LicenseCheckResult result = LicenseServiceHelper.checkUserInGroup(userId, groupId);
            // Boolean.TRUE.equals treats a null hasLicense the same as false.
            if (Boolean.TRUE.equals(result.getHasLicense())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取参数名称和枚举描述
     *
     * @param enumData
     * @param dy
     * @return
     */
    private static String getConfigName(ConfigsettingEnum enumData,DynamicObject dy) {
        // Fallback label for flag parameters whose value is neither "0" nor "1".
        String val = "-";
        // For FIDM01 the stored (or default) open-type code is turned into the OpenWordEnum name;
        // a code with no matching enum is returned as is.
        if (enumData == ConfigsettingEnum.FIDM01) {
            String type = dy == null ? enumData.getDefaultVal() : dy.getString("config");
            OpenWordEnum openWordEnum = OpenWordEnum.getByType(type);
            if(openWordEnum == null){
                return type;
            } else {
                return openWordEnum.getName();
            }
        } else if (enumData == ConfigsettingEnum.FIDM02
                || enumData == ConfigsettingEnum.FIDM04) {
            if (dy != null) {
                return ResManager.loadKDString("已设置", "DMConfigServiceHelper_0", "fi-bcm-formplugin");
            } else {
                return ResManager.loadKDString("未设置", "DMConfigServiceHelper_1", "fi-bcm-formplugin");
            }
        } else {
            // Every other parameter is treated as a yes/no flag: "0" shows 否, "1" shows 是, and
            // anything else shows "-".
            String type = dy == null ? enumData.getDefaultVal() : dy.getString("config");
            if (type.equals("0")) {
                return ResManager.loadKDString("否", "DMConfigServiceHelper_2", "fi-bcm-formplugin");
            } else if (type.equals("1")) {
                return ResManager.loadKDString("是", "DMConfigServiceHelper_3", "fi-bcm-formplugin");
            }else return val;
        }
    }

    /**
     * 获取配置值枚举
     *
     * @param number
     * @return
     */
    public static List<ComboItem> getConfigItem(String number) {
        List<ComboItem> list = new ArrayList<>(2);
        if (ConfigsettingEnum.FIDM01.getNumber().equals(number)) {
            // FIDM01 options come from OpenWordEnum with the EPMCLIENT entry removed, so it cannot
            // be chosen in the combo.
            list = OpenWordEnum.getItems();
            list = list.stream().filter(m -> !OpenWordEnum.EPMCLIENT.getType().equals(m.getValue())).collect(Collectors.toList());
        } else {
            // Every other number gets the two fixed flag options, whose values "0" and "1" match
            // the labels getConfigName produces.
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(ResManager.loadKDString("否", "DMConfigServiceHelper_2", "fi-bcm-formplugin")));
            item.setValue("0");
            list.add(item);

            ComboItem item1 = new ComboItem();
            item1.setCaption(new LocaleString(ResManager.loadKDString("是", "DMConfigServiceHelper_3", "fi-bcm-formplugin")));
            item1.setValue("1");
            list.add(item1);
        }
        return list;
    }

    /**
     * 打开编辑界面
     *
     * @param plugin
     * @param modelId
     * @param number
     */
    public static void openEidtView(AbstractFormPlugin plugin, Long modelId, String number) {
        // A blank number returns without opening anything, unlike getItemByNumber and save, which
        // throw.
        if (StringUtil.isEmptyString(number)) {
            return;
        }
        Map<String, Object> params = new HashMap<>(2);
        // Both values are passed to the opened form as strings under the keys modelId and
        // paramNumber.
        params.put("modelId", modelId.toString());
        params.put("paramNumber", number);
        String formId = "fidm_configsetting";
        // FIDM02 and FIDM04 have their own edit forms; every other number uses the generic
        // fidm_configsetting form.
        if (ConfigsettingEnum.FIDM02.getNumber().equals(number)) {
            formId = "fidm_configsetting_fidm02";
        } else if (ConfigsettingEnum.FIDM04.getNumber().equals(number)){
            formId = "fidm_configsetting_fidm04";
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(params);
        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.setCaption(ResManager.loadKDString("参数设置", "DMConfigServiceHelper_10", "fi-bcm-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id fidm_configsetting lets the calling plugin's close handler tell this
        // modal's return apart from others.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "fidm_configsetting");
        formShowParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * 保存系统参数
     *
     * @param modelId
     * @param number
     * @param configVal
     * @param configtext
     * @return
     */
    public static boolean save(Long modelId, String number, String configVal, String configtext) {
        if (StringUtil.isEmptyString(number)) {
            throw new KDBizException(ResManager.loadKDString("参数编码不能为空", "DMConfigServiceHelper_4", "fi-bcm-formplugin"));
        }
        ConfigsettingEnum enumData = ConfigsettingEnum.getByNumber(number);
        if (enumData == null) {
            throw new KDBizException(ResManager.loadKDString("参数编码不存在", "DMConfigServiceHelper_5", "fi-bcm-formplugin"));
        }
        // Same scope rule as getItemByNumber, so a global parameter is always saved under model 0
        // and read back from there.
        if (enumData.getParamType().equals("0")) {
            modelId = 0L;
        } else if (enumData.getParamType().equals("1") && (modelId == null || modelId <= 0)) {
            throw new KDBizException(ResManager.loadKDString("体系不能为空", "DMConfigServiceHelper_6", "fi-bcm-formplugin"));
        }
        boolean isInsert = false;
        QFilter modelQt = new QFilter("model", "=", modelId);
        QFilter numberQt = new QFilter("number", "=", number);
        // Loads the full entity by model and number so it can be updated in place; null leads to
        // an insert instead.
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache("fidm_configsetting",
                new QFilter[]{modelQt,numberQt});
        if (dy == null) {
            // A new row gets a fresh global id, starts enabled, and records the current user id
            // and time as its creator.
            dy = BusinessDataServiceHelper.newDynamicObject("fidm_configsetting");
            dy.set("id", GlobalIdUtil.genGlobalLongId());
            dy.set("number", enumData.getNumber());
            dy.set("isenable", "1");
            dy.set("creator", RequestContext.get().getCurrUserId());
            dy.set("createtime", TimeServiceHelper.now());
            isInsert = true;
        }
        // Model, name and description are refreshed from the enum on every save, not only on
        // insert.
        dy.set("model", modelId);
        dy.set("name", enumData.getName());
        dy.set("description", enumData.getDesc());
        dy.set("modifier", RequestContext.get().getCurrUserId());
        dy.set("modifytime", TimeServiceHelper.now());
        // A blank value leaves the existing field unchanged, so a caller can save only configtext
        // by passing an empty configVal, or the reverse.
        if (!StringUtil.isEmptyString(configVal)) {
            dy.set("config", configVal);
        }
        if(!StringUtil.isEmptyString(configtext)){
            dy.set("configtext", configtext);
        }
        // The insert flag picks save for a new object and update for a loaded one.
        if(isInsert){
            SaveServiceHelper.save(new DynamicObject[]{dy});
        } else {
            SaveServiceHelper.update(new DynamicObject[]{dy});
        }

        // The log records configVal, or configtext when configVal is blank, so saving only text
        // still logs a value.
        String realVal = configVal;
        if(StringUtil.isEmptyString(realVal)){
            realVal = configtext;
        }
        //写日志
        String opName = ResManager.loadKDString("修改参数值", "DMConfigServiceHelper_7", "fi-bcm-formplugin");
        // The first placeholder gets "number name," and the second gets the value, for example a
        // number, its name and "1".
        String opDescriotion = String.format(ResManager.loadKDString("%1$s修改参数值为\"%2$s\"成功", "DMConfigServiceHelper_8", "fi-bcm-formplugin"), number + " " + enumData.getName() + ",", realVal);
        writeLog(modelId, opName, opDescriotion, "fidm_configsetting");
        return true;
    }

    /**
     * 检查WPS设置并返回打开方式
     * @return 打开方式，参考OpenWordEnum
     */
    public static String getAndCheckOpenWordEnum(){
        // The open mode is global, so it is read at model 0.
        String openType = DMConfigServiceHelper.getValueByNumber(0L, ConfigsettingEnum.FIDM01.getNumber());
        // Choosing WPS needs the FIDM02 integration text to be set; if it is empty, an error tells
        // the user to configure it before any document can be opened.
        if (openType.equals(OpenWordEnum.WPS.getType())) {
            String wpsSetting = DMConfigServiceHelper.getTextByNumber(0L, ConfigsettingEnum.FIDM02.getNumber());
            if (StringUtil.isEmptyString(wpsSetting)) {
                throw new KDBizException(ResManager.loadKDString("启用文件编辑方式-金山WPS在线版，需要配置金山WPS在线版对接，请到参数设置中设置！", "DiscTemplateListPlugin_30", "fi-bcm-formplugin"));
            }
        }
        return openType;
    }

    /**
     * 写日志
     *
     * @param modelId
     * @param opName
     * @param opDescriotion
     * @param formId
     */
    private static void writeLog(Long modelId, String opName, String opDescriotion, String formId) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        // The log entry is built from the operation name, description, model id and form id, then
        // handed to the platform log service.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, modelId, formId);
        logService.addLog(logInfo);
    }
}
