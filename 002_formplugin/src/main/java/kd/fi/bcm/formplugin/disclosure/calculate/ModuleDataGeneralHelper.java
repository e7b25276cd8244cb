/*
 * Computes the data a disclosure component shows and stores it on the component's properties under
 * "dataResult". getData dispatches on the component type. Table of contents, report section,
 * report info and table components have their own builders, while every other known type goes
 * through getDataSetInfo. That path resolves the dataset's variable values, filter items and
 * dimension members from the component configuration and the default members. It then fetches the
 * dataset data and its formula text and hands the data to the calculator chosen by
 * CalculateHelper. Failures inside the calculation become a failure result on the properties
 * object rather than an exception.
 */
package kd.fi.bcm.formplugin.disclosure.calculate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.disclosure.DataSetService;
import kd.fi.bcm.business.disclosure.enums.ModuleEnum;
import kd.fi.bcm.business.disclosure.model.DatasetFilterItem;
import kd.fi.bcm.business.disclosure.util.DataSetTurnFormulaUtil;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.disclosure.calculate.reportSection.ReportSectionCalculate;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetServiceHelper;

/**
 * @Description 组件数据计算帮助类
 */
public class ModuleDataGeneralHelper {

    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ModuleDataGeneralHelper.class);

    /**
     * 数据查询入口
     * 具体计算业务走的 getDataSetInfo
     */
    public static JSONObject getData(Long dmModelId, Long reportId, Long chapterId, Map<String, Map> dimDefaultMemberMap,
                                     JSONObject moduleProperties) {
        JSONObject dataResult = null;
        String msg = "";
        String moduleName = moduleProperties.getString("name");
        String moduleType = moduleProperties.getString("type");
        // Each outcome, success or failure, is written into moduleProperties under "dataResult",
        // and that same object is returned.
        try {
            // 如果不存在的组件类型则直接显示通用错误信息
            if (!ModuleEnum.containsType(moduleType)) {
                // An unknown component type gets a localised message naming the module and returns
                // at once.
                msg =  String.format(ResManager.loadKDString("%s:的组件类型还未实现计算业务。", "ModuleDataGeneralHelper_1",
                    "fi-bcm-formplugin"), moduleName);
                moduleProperties.put("dataResult", dataResultFail(msg));
                return moduleProperties;
            }
            // 获取维度默认成员
            if (dimDefaultMemberMap == null) {
                // Default members are looked up from the report only when the caller did not pass
                // them.
                dimDefaultMemberMap = new DataSetService().getDefaultMember(reportId);
            }
            if (ModuleEnum.TOC.getType().equals(moduleType)) {
                // The table of contents needs no dataset; its result holds only a label.
                dataResult = createTOC();
            } else if (ModuleEnum.REPORT_SECTION.getType().equals(moduleType)) {
                // Report section, report info and table components receive the default members in
                // their original nested form, unlike the generic path below.
                dataResult = new ReportSectionCalculate().createReportSection(dmModelId, dimDefaultMemberMap, moduleProperties);
            } else if (ModuleEnum.REPORT_INFO.getType().equals(moduleType)) {
                dataResult = ReportInfoCalculate.createReportInfo(dmModelId, reportId, dimDefaultMemberMap, moduleProperties);
            } else if (ModuleEnum.TABLE.getType().equals(moduleType)) {
                dataResult = TableCalculate.createTable(dmModelId, chapterId, dimDefaultMemberMap, moduleProperties);
            } else {
                // The generic path needs defaults keyed by dimension short number, so the map is
                // reshaped first.
                Map<String, String> dimDefaultMembers = convertToShortNumberMap(dimDefaultMemberMap);
                /**
                 * 具体的计算业务实现在  getDataSetInfo
                 */
                Map<String, Object> dataMap = getDataSetInfo(dmModelId, chapterId, moduleProperties, dimDefaultMembers);
                // CalculateHelper.getDataError decides from dataMap whether the calculation
                // failed. A non-empty message becomes a failure result; otherwise dataMap is
                // wrapped as a success.
                String errorInfo = CalculateHelper.getDataError(moduleName, dataMap);
                if (!StringUtils.isEmpty(errorInfo)) {
                    dataResult = dataResultFail(errorInfo);
                } else {
                    dataResult = dataResultSuccess(dataMap);
                }
            }
            moduleProperties.put("dataResult", dataResult);
        } catch (KDBizException kdBizException) {
            // A business exception shows its own message prefixed with the module name. Any other
            // exception is logged and replaced by a generic localised message.
            moduleProperties.put("dataResult", dataResultFail(moduleName+ ":" + kdBizException.getMessage()));
        } catch (Exception ex) {
            msg =  String.format(ResManager.loadKDString("%s数据计算异常，详情请查看日志。", "ModuleDataGeneralHelper_11",
                "fi-bcm-formplugin"), moduleName);
            logger.error(msg, ex);
            moduleProperties.put("dataResult", dataResultFail(msg));
        }

        return moduleProperties;
    }

    /**
     * 将默认维度值转换成 shortNumber和number的map
     * @param dimDefaultMembers
     * @return
     */
    public static Map<String, String> convertToShortNumberMap(Map<String, Map> dimDefaultMembers) {
        // The outer keys are dropped, and each inner map contributes dimShortNumber → number.
        // Example: {"Entity": {dimShortNumber: "E", number: "E001"}} becomes {"E": "E001"}. When
        // two entries share a short number, the one iterated last wins.
        Map<String, String> newDimDefaultMembers = new HashMap<>(dimDefaultMembers.size());
        for (Map.Entry<String, Map> item : dimDefaultMembers.entrySet()) {
            Map itemMap = item.getValue();
            newDimDefaultMembers.put(itemMap.get("dimShortNumber").toString(), itemMap.get("number").toString());
        }
        return newDimDefaultMembers;
    }

    private static JSONObject createTOC() {
        // 目录只返回一个labelName
        JSONObject result = new JSONObject();
        // The label is fixed text, independent of the model, report and dataset.
        result.put("labelName", "Table of Contents");
        return dataResultSuccess(result);
    }

    /**
     * Returns the calculator's result map with "formular" added, or a map carrying only "errorMsg"
     * when fetching or calculating fails.
     */
    public static Map<String, Object> getDataSetInfo(Long dmModelId, Long chapterId, JSONObject moduleProperties,
                                                     Map<String, String> dimDefaultMembers) {

        Map<String, Object> returnData = new HashMap<>();
        JSONObject datasetObject = moduleProperties.getJSONObject("dataset");
        // With no dataset bound, an empty map is returned with no errorMsg.
        if (Objects.isNull(datasetObject.get("id")) || StringUtils.isEmpty(datasetObject.getString("id"))) {
            return returnData;
        }
        Long datasetId = LongUtil.toLong(datasetObject.get("id"));

        // 获取变量
        Map<String, Object> varParams = getVarParams(dmModelId, chapterId, datasetId, datasetObject.getJSONArray("varParams"));
        // 获取数据集筛选
        List<DatasetFilterItem> datesetFilterItems = getDatasetFilterItems(datasetObject.getJSONArray("datesetFilterItems"));
        // 获取维度
        Map<String, String> dimMembers = getDimMembers(dimDefaultMembers, datasetObject.getJSONArray("dimParams"));

        Boolean isWithName = Boolean.TRUE;
        Object sourcedata;
        Map<String, Object> formular;
        // 获得数据集数据
        try {
            DataSetService dataSetService = new DataSetService();
            sourcedata = dataSetService.getDataByDataSet(datasetId, varParams, isWithName, dimMembers, true, chapterId);
            // getDataByDataSet can hand back a RuntimeException as its result instead of throwing
            // it, so that case is reported the same way as a thrown exception.
            if (sourcedata instanceof RuntimeException) {
                returnDataError(returnData, (RuntimeException)sourcedata);
                return returnData;
            }
            // The formula text is built from the same dataset, variables, dimension members and
            // chapter as the data fetch.
            formular = new DataSetTurnFormulaUtil().getFormulaTextByDataSet(datasetId, varParams, dimMembers, true, chapterId);
        } catch (Exception e1) {
            returnDataError(returnData, e1);
            return returnData;
        }
        // 计算
        try {
            // A null calculator means none exists for this component's properties, and only an
            // errorMsg is returned.
            AbstractCalculate calculateService = CalculateHelper.calInstance(dmModelId, sourcedata, moduleProperties, datesetFilterItems);
            if (calculateService == null) {
                String errorMsg = ResManager.loadKDString("组件计算缺失，无任何计算类", "ModuleDataGeneralHelper_9",
                    "fi-bcm-formplugin");
                returnData.put("errorMsg", errorMsg);
            } else {
                // The calculator's map replaces returnData entirely.
                returnData = calculateService.calculate();

                if (formular != null) {
                    returnData.put("formular", formular);
                }
            }
        } catch (Exception e) {
            String title = ResManager.loadKDString("组件数据计算异常", "ModuleDataGeneralHelper_23",
                "fi-bcm-formplugin");
            // The exception is logged with its stack trace, while the caller only sees the generic
            // title.
            logger.error(title, e);
            returnData.put("errorMsg", title);
            return returnData;
        }

        return returnData;
    }

    private static void returnDataError(Map<String, Object> returnData, Exception e) {
        String excepMsg = ResManager.loadKDString("组件数据集取数异常", "ModuleDataGeneralHelper_8",
            "fi-bcm-formplugin");
        logger.error(excepMsg, e);
        StringBuilder errorMsg = new StringBuilder();
        // The message has the form "<localised title>:<exception message>".
        errorMsg.append(excepMsg).append(":").append(e.getMessage());
        returnData.put("errorMsg", errorMsg.toString());
    }

    /**
     * 获取数据集筛选配置
     * @param filterItemsObject
     * @return
     */
    private static List<DatasetFilterItem> getDatasetFilterItems(com.alibaba.fastjson.JSONArray filterItemsObject) {
        List<DatasetFilterItem> datesetFilterItems = new ArrayList<>();
        if (Objects.nonNull(filterItemsObject)) {
            // The fastjson array is serialised and read back with Jackson into DatasetFilterItem
            // objects; a missing array gives an empty list.
            datesetFilterItems = JacksonUtils.fromJson(filterItemsObject.toJSONString(), new TypeReference<List<DatasetFilterItem>>() {});
        }
        return datesetFilterItems;
    }

    /**
     * 获取变量信息
     * @param dmModelId
     * @param datasetId
     * @param varParamsObject
     * @return
     */
    public static Map<String, Object> getVarParams(Long dmModelId, Long chapterId, Long datasetId, JSONArray varParamsObject) {
        // A HashMap accepts null values, so a variable with no default or modify value is passed
        // on as null.
        Map<String, Object> varParams = new HashMap<>(2);

        // 如果无变量动态配置
        if (Objects.isNull(varParamsObject)) {
            // With no variable configuration an empty map is returned, so the dataset's declared
            // variables are not filled with their defaults either.
            return varParams;
        }

        // 判断是否需要设置替换值
        boolean isNeedRepalce = false;

        // 遍历变量设置项
        for (Object varObject : varParamsObject) {
            JSONObject varJsonObject = (JSONObject)varObject;
            Object modifyvalue = varJsonObject.get("modifyvalue");
            if (Objects.nonNull(modifyvalue) && !StringUtils.isEmpty(modifyvalue.toString())) {
                isNeedRepalce = true;
                break;
            }
        }

        // The variables the dataset declares drive the result; configured entries whose number
        // matches no declared variable are ignored.
        Map<String, Object> varAndDimResult = DatasetServiceHelper.getVarAndDimVars(dmModelId, datasetId, chapterId, false);
        List<Map<String, Object>> varSourceList = (List<Map<String, Object>>)varAndDimResult.get("variableList");
        if (varSourceList.size() == 0) {
            return varParams;
        }

        for (Map<String, Object> varObject : varSourceList) {
            // Declared variables with an empty number are skipped.
            String number = varObject.get("number").toString();
            Object defaultvalue = varObject.get("defaultvalue");
            if (StringUtils.isEmpty(number)) {
                continue;
            }
            JSONObject findDim = null;
            // Only the first configured entry with a matching number is used.
            for (Object object : varParamsObject) {
                JSONObject varJsonObject = (JSONObject)object;
                if (number.equals(varJsonObject.get("number"))) {
                    findDim = varJsonObject;
                    break;
                }
            }
            // 用户有对应的变量设置
            if (findDim != null) {
                Object modifyvalue = findDim.get("modifyvalue");
                if (modifyvalue != null && !StringUtils.isEmpty(modifyvalue.toString())) {
                    // A map-valued modifyvalue contributes its "number" entry, and a map without
                    // one falls back to the default value. Example: modifyvalue {number: "P01",
                    // name: "..."} yields "P01".
                    if (modifyvalue instanceof Map) {
                        if (((Map)modifyvalue).containsKey("number")) {
                            varParams.put(number, ((Map)modifyvalue).get("number"));
                        } else {
                            varParams.put(number, defaultvalue);
                        }
                    } else {
                        // Any other non-empty modifyvalue, such as plain text, is passed through
                        // unchanged.
                        varParams.put(number, modifyvalue);
                    }
                } else {
                    varParams.put(number, defaultvalue);
                }
            } else {
                // Declared variables with no configured entry keep their default value.
                varParams.put(number, defaultvalue);
            }
        }
        return varParams;
    }

    /**
     * 获取配置的维度成员
     * @param dimDefaultMembers
     * @param dimParamsObject
     * @return
     */
    private static Map<String, String> getDimMembers(Map<String, String> dimDefaultMembers, JSONArray dimParamsObject) {
        // Hashtable rejects null keys and values, so every default entry must have a non-null
        // short number and member number.
        Map<String, String> dimMembers = new Hashtable<>();

        if (Objects.nonNull(dimDefaultMembers)) {
            for (Map.Entry<String, String> dim : dimDefaultMembers.entrySet()) {
                dimMembers.put(dim.getKey(), dim.getValue());
            }
        }

        // 按用户的设置,替换默认维度
        if (Objects.nonNull(dimParamsObject)) {
            // Configured entries override or add to the defaults by short number. Entries lacking
            // a short number or a member number leave the map as it is.
            for (Object dimObject : dimParamsObject) {
                JSONObject dimJsonObject = (JSONObject)dimObject;
                String shortName = dimJsonObject.getString("shortNumber");
                if (StringUtils.isEmpty(shortName)) {
                    continue;
                }
                JSONObject member = dimJsonObject.getJSONObject("member");
                if (Objects.nonNull(member)) {
                    String number = member.getString("number");
                    if (!StringUtils.isEmpty(number)) {
                        dimMembers.put(shortName, number);
                    }
                }
            }
        }

        return dimMembers;
    }

    // 下面的方法委托给 CalculateHelper

    /**
     * 成功
     * @param data 数据
     * @return
     */
    public static JSONObject dataResultSuccess(Object data) {
        // Delegates to CalculateHelper, which defines the shape of a success result.
        return CalculateHelper.dataResultSuccess(data);
    }

    /**
     * 错误
     * @param msg 错误信息
     * @return
     */
    public static JSONObject dataResultFail(String msg) {
        // Delegates to CalculateHelper, which defines the shape of a failure result carrying msg.
        return CalculateHelper.dataResultFail(msg);
    }

}
