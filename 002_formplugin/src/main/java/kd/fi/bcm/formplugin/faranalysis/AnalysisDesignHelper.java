/*
 * Builds the JSON objects sent to the analysis designer's front end. payload starts every result
 * with the dataType and the current server time as "t". page adds itemList, pageConfig,
 * queryConfig and i18n for the page-shaped results. Each public builder then adds its own keys, so
 * the key sets differ by dataType, and every call makes a new JSONObject.
 */
package kd.fi.bcm.formplugin.faranalysis;

import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignConstants.PropsDataType;

/**
 * Builds the payloads sent to the analysis designer's front end; each carries its dataType and a
 * server timestamp t.
 */
public class AnalysisDesignHelper {

    /**
     * dataType is an Object, so callers can pass a PropsDataType or any other value. A null
     * primaryKey is sent as an empty string, so the key is always present.
     */
    public static JSONObject getPropsDataResult(Object dataType, Object data, String primaryKey) {
        JSONObject result = payload(dataType);
        result.put("data", data);
        result.put("primaryKey", primaryKey == null ? "" : primaryKey);
        return result;
    }

    /**
     * Everything the designer opens with: the page (items, page and query config), the global and
     * local variables and datasets, the dimensions and modules to pick from.
     */
    public static JSONObject dataInit(Object itemList, Object pageConfig, Object queryConfig, Object gbVarList, Object localVarList,
                                      Object gbDatasetList, Object localDatasetList, Object dimList, Object moduleList, Object i18n,
                                      boolean isReset, Long chapterId) {
        // On top of the page keys, adds the variable, dataset, dimension and module lists as
        // given, plus the reset flag and the chapter id.
        JSONObject result = page(PropsDataType.DATA_INIT, itemList, pageConfig, queryConfig, i18n);
        result.put("gbVarList", gbVarList);
        result.put("localVarList", localVarList);
        result.put("gbDatasetList", gbDatasetList);
        result.put("localDatasetList", localDatasetList);
        result.put("dimList", dimList);
        result.put("moduleList", moduleList);
        result.put("isReset", isReset);
        result.put("chapterId", chapterId);
        return result;
    }

    public static JSONObject dataPreviewResult(boolean isDesignMode, Object itemList, Object pageConfig, Object queryConfig, Object i18n, Long chapterId) {
        // Unlike dataInit, adds only the design-mode flag and the chapter id to the page keys.
        JSONObject result = page(PropsDataType.DATA_PREVIEW, itemList, pageConfig, queryConfig, i18n);
        result.put("isDesignMode", isDesignMode);
        result.put("chapterId", chapterId);
        return result;
    }

    public static JSONObject paramPreviewResult(boolean isDesignMode, Object data, Object pageConfig, Object queryConfig, Object i18n, String primaryKey) {
        // Passes null for the item list, so this payload carries its content under "data" and its
        // "itemList" entry is null. A null primaryKey becomes an empty string, as in
        // getPropsDataResult.
        JSONObject result = page(PropsDataType.DATA_PARAM_PREVIEW, null, pageConfig, queryConfig, i18n);
        result.put("isDesignMode", isDesignMode);
        result.put("data", data);
        result.put("primaryKey", primaryKey == null ? "" : primaryKey);
        return result;
    }

    public static JSONObject themePageRefreshPreviewResult(boolean isDesignMode, Object itemList, Object pageConfig, Object queryConfig, Object i18n) {
        // Carries the page keys and the design-mode flag but no chapter id.
        JSONObject result = page(PropsDataType.DATA_THEME_PAGE_REFRESH, itemList, pageConfig, queryConfig, i18n);
        result.put("isDesignMode", isDesignMode);
        return result;
    }

    private static JSONObject page(PropsDataType dataType, Object itemList, Object pageConfig, Object queryConfig, Object i18n) {
        JSONObject result = payload(dataType);
        // The four values are put as given, so a null argument gives a key mapped to null.
        result.put("itemList", itemList);
        result.put("pageConfig", pageConfig);
        result.put("queryConfig", queryConfig);
        result.put("i18n", i18n);
        return result;
    }

    private static JSONObject payload(Object dataType) {
        JSONObject result = new JSONObject();
        result.put("dataType", dataType);
        // Takes the time from TimeServiceHelper.now() when the payload is built.
        result.put("t", TimeServiceHelper.now());
        return result;
    }
}
