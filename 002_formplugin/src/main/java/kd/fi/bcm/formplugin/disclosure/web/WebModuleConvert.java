/*
 * Reshapes a module's computed result, read from the item's "dataResult", into a response object
 * for the web page. convertToHtml first checks that a result exists, that its code is "0000" and
 * that it carries "data". It then hands that "data" object to a converter chosen by the item's
 * "type" and stores the converter's output under "data". Every failure is reported as code "0001"
 * with a message rather than thrown, so callers only need to inspect "code". The chart converters
 * read a further nested "data" object and change its series objects in place.
 */
package kd.fi.bcm.formplugin.disclosure.web;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.disclosure.enums.ModuleEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;
import kd.fi.bcm.formplugin.disclosure.calculate.CalculateHelper;

public class WebModuleConvert {

    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WebModuleConvert.class);

    /**
     * Returns an object with "code" and, on failure, "message", or on success "data". Module types
     * with no converter of their own pass their data through unchanged.
     */
    public static JSONObject convertToHtml(JSONObject itemObject) {
        String tipsGeneral = ResManager.loadKDString("转换计算数据到前端，未知异常！",
                "WebHtmlService_2", "fi-bcm-formplugin", new Object[0]);
        String tips = "";
        JSONObject result = new JSONObject();
        // Success is the default; each failure branch overwrites the code with "0001".
        result.put("code", "0000");

        try {
            JSONObject dataResult = itemObject.getJSONObject("dataResult");
            if (dataResult == null) {
                tips = ResManager.loadKDString("转换计算数据到前端，组件没有进行计算或者计算结果丢失！",
                        "WebHtmlService_3", "fi-bcm-formplugin", new Object[0]);
                // Thrown inside the try, so the KDBizException handler below puts this specific
                // tip into "message" instead of the general one.
                throw new KDBizException(tips);
            }

            // The result's own code defaults to "0000" and is compared ignoring case; any other
            // value is reported with the result's message, or the general tip if it has none.
            String resultCode = DisclosureJsonHelper.getValue(itemObject, "dataResult", "code", "0000");
            if (!resultCode.equalsIgnoreCase("0000")) {
                result.put("code", "0001");
                result.put("message", DisclosureJsonHelper.getValue(itemObject, "dataResult", "message", tipsGeneral));
                return result;
            }

            if (dataResult.get("data") == null) {
                result.put("code", "0001");
                result.put("message", tipsGeneral);
                return result;
            }

            JSONObject data = dataResult.getJSONObject("data");
            String moduleType = itemObject.getString("type");

            // Example: type PIE or DOUGHNUT goes to pieConvert, while STACKED_BAR goes to
            // lineConvert with the type passed along so the converter can choose axis and series
            // style.
            if (ModuleEnum.VAR.getType().equals(moduleType)) {
                result.put("data", varConvert(itemObject, data));
            } else if (ModuleEnum.REPORT_INFO.getType().equals(moduleType)) {
                result.put("data", reportInfoConvert(data));
            } else if (ModuleEnum.TOC.getType().equals(moduleType)) {
                result.put("data", tocConvert(data));
            } else if (ModuleEnum.PIE.getType().equals(moduleType) || ModuleEnum.DOUGHNUT.getType().equals(moduleType)) {
                result.put("data", pieConvert(data));
            } else if (ModuleEnum.STACKED_COLUMNAR.getType().equals(moduleType)
                    || ModuleEnum.STACKED_BAR.getType().equals(moduleType)
                    || ModuleEnum.CLUSTERED_BAR.getType().equals(moduleType)
                    || ModuleEnum.CLUSTERED_COLUMNAR.getType().equals(moduleType)
                    || ModuleEnum.LINE.getType().equals(moduleType)
                    || ModuleEnum.AREA.getType().equals(moduleType)) {
                result.put("data", lineConvert(data, moduleType));
            } else if (ModuleEnum.LINE_STACKED_COLUMNAR.getType().equals(moduleType)
                    || ModuleEnum.LINE_CLUSTERED_COLUMNAR.getType().equals(moduleType)) {
                result.put("data", lineStackedColumnarConvert(data, moduleType));
            } else {
                result.put("data", data);
            }
        } catch (KDBizException kdEx) {
            result.put("code", "0001");
            result.put("message", kdEx.getMessage());
        } catch (Exception ex) {
            logger.error("dm convertToHtml error", ex);
            result.put("code", "0001");
            result.put("message", tipsGeneral);
        }

        return result;
    }

    /**
     * Expects the shape {data: {xAxis, series}} and returns {xAxis, series}. Empty arrays are put
     * in first so that a missing inner "data" still yields both keys.
     */
    private static JSONObject lineStackedColumnarConvert(JSONObject dataObject, String moduleType) {
        JSONObject result = new JSONObject();
        String axisName = "xAxis";
        JSONArray newXAxis = new JSONArray();
        JSONArray newSeries = new JSONArray();
        result.put(axisName, newXAxis);
        result.put("series", newSeries);

        JSONObject data = dataObject.getJSONObject("data");
        if (data == null) {
            return result;
        }

        // Categories are passed through as they are; only the series entries are adjusted.
        newXAxis = data.getJSONArray("xAxis");
        for(Object itemObejct : data.getJSONArray("series")) {
            JSONObject item = (JSONObject) itemObejct;
            // Line series move to the second y axis (index 1), so the line and the columns are
            // measured on separate scales.
            if ("line".equals(item.getString("type"))) {
                item.put("yAxisIndex", 1);
            }
            // In the stacked variant every series shares the single stack name "stack", so all the
            // columns pile on top of each other.
            if (ModuleEnum.LINE_STACKED_COLUMNAR.getType().equals(moduleType)) {
                item.put("stack", "stack");
            }
            newSeries.add(item);
        }

        // Stored again because newXAxis was reassigned above; the earlier put still points at the
        // empty array.
        result.put(axisName, newXAxis);
        result.put("series", newSeries);

        return result;
    }

    /**
     * Same input shape as lineStackedColumnarConvert. For horizontal bar types the categories are
     * stored under "yAxis", although they are still read from the source's "xAxis". Example:
     * STACKED_BAR gives {yAxis: categories, series: [each with stack "stack", type "bar"]}.
     */
    private static JSONObject lineConvert(JSONObject dataObject, String moduleType) {
        JSONObject result = new JSONObject();
        String axisName = "xAxis";
        if (ModuleEnum.STACKED_BAR.getType().equals(moduleType) || ModuleEnum.CLUSTERED_BAR.getType().equals(moduleType)) {
            axisName = "yAxis";
        }
        JSONArray newXAxis = new JSONArray();
        JSONArray newSeries = new JSONArray();
        result.put(axisName, newXAxis);
        result.put("series", newSeries);

        JSONObject data = dataObject.getJSONObject("data");
        if (data == null) {
            return result;
        }

        newXAxis = data.getJSONArray("xAxis");
        for(Object itemObejct : data.getJSONArray("series")) {
            JSONObject item = (JSONObject) itemObejct;
            // Every series gets an inside label by default; only AREA replaces it, with a label on
            // top.
            JSONObject label = new JSONObject();
            label.put("position", "inside");
            item.put("label", label);

            if (ModuleEnum.STACKED_COLUMNAR.getType().equals(moduleType)) {
                item.put("stack", "stack");
                item.put("type", "bar");
            } else if (ModuleEnum.CLUSTERED_COLUMNAR.getType().equals(moduleType)) {
                item.put("type", "bar");
            } else if (ModuleEnum.STACKED_BAR.getType().equals(moduleType)) {
                item.put("stack", "stack");
                item.put("type", "bar");
            } else if (ModuleEnum.CLUSTERED_BAR.getType().equals(moduleType)) {
                item.put("type", "bar");
            } else if (ModuleEnum.LINE.getType().equals(moduleType)) {
                item.put("type", "line");
            } else if (ModuleEnum.AREA.getType().equals(moduleType)) {
                item.put("stack", "stack");
                item.put("type", "line");
                label = new JSONObject();
                label.put("position", "top");
                item.put("label", label);
                // An empty areaStyle object is enough to make a line series draw as a filled area.
                item.put("areaStyle", new JSONObject());
            }
            newSeries.add(item);
        }

        result.put(axisName, newXAxis);
        result.put("series", newSeries);

        return result;
    }

    /**
     * Returns the nested "data" array unchanged, or an empty array when it is absent.
     */
    private static JSONArray pieConvert(JSONObject dataObject) {
        JSONArray data = dataObject.getJSONArray("data");
        if (data == null) {
            return new JSONArray();
        }

        return data;
    }

    /**
     * Returns {result: labelName}, with an empty string when there is no data object.
     */
    private static JSONObject tocConvert(JSONObject dataObject) {
        JSONObject result = new JSONObject();
        String thing = "";
        if(dataObject != null) {
            thing = dataObject.getString("labelName");
        }
        result.put("result", thing);
        return result;
    }

    /**
     * Returns {result: text}, with an empty string when there is no data object.
     */
    private static JSONObject reportInfoConvert(JSONObject dataObject) {
        JSONObject result = new JSONObject();
        String thing = "";
        if(dataObject != null) {
            thing = dataObject.getString("text");
        }
        result.put("result", thing);
        return result;
    }

    /**
     * Numeric values (BigDecimal or Integer only) are run through CalculateHelper with the item's
     * "dataFormat"/"dataPoint" settings. They are then formatted with a DecimalFormat pattern
     * built from the same settings. Any other type, such as a Long or a String, is shown via
     * toString.
     */
    private static JSONObject varConvert(JSONObject itemObject, JSONObject dataObject) {
        JSONObject result = new JSONObject();
        String thing = "";
        if(dataObject != null) {
            Object singleValue = dataObject.get("singleValue");
            String singleValueStr = singleValue.toString();
            if (singleValue instanceof BigDecimal || singleValue instanceof Integer) {
                JSONObject dataFormat = CalculateHelper.getDataFormart(itemObject,"dataFormat", "dataPoint");
                singleValue = CalculateHelper.convertValueToDecimal(singleValue.toString(), dataFormat);
                DecimalFormat df = new DecimalFormat(CalculateHelper.getNumberFormatCode(dataFormat));
                singleValueStr =  df.format(singleValue);
            }

            thing = singleValueStr;
        }
        result.put("result", thing);
        return result;
    }
}
