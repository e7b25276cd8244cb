/*
 * Builds the JSON payloads the server sends to the disclosure front-end page. Each factory sets a
 * dataType tag, taken from DisclosureConstants.PropsDataType or passed by the caller, plus a "t"
 * server time from TimeServiceHelper.now(). Each also adds an i18n object holding the current
 * language tag, which a caller-supplied ii18n replaces when not null. The AI, error and generic
 * result builders also carry a primaryKey normalized to "". The error and AI builders additionally
 * carry a success flag.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import kd.bos.lang.Lang;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

public class DisclosureVueHelper {
    /***
     * 获取初始化信息 用于前端
     * @param dataType
     * @return
     */
    public static JSONObject getPropsDataResult(Object dataType) {
        // The minimal payload has only dataType, the language info and the time, with no data,
        // success or primaryKey.
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", dataType);
        dataObj.put("i18n", getI18n());
        dataObj.put("t", TimeServiceHelper.now());
        return dataObj;
    }

    /***
     * 从后台传递到前台
     * @param dataType
     * @param data
     * @return
     */
    public static JSONObject getPropsDataResult(Object dataType, Object data, String primaryKey) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", dataType);
        dataObj.put("data", data);
        dataObj.put("i18n", getI18n());
        dataObj.put("t", TimeServiceHelper.now());
        // A null or empty primaryKey is sent as "", so the key is always present as a string.
        dataObj.put("primaryKey", StringUtil.isEmptyString(primaryKey) ? "" : primaryKey);
        return dataObj;
    }

    /**
     * 传递Ai结果
     * @param data Ai 返回结果
     * @param primaryKey 对话唯一主键
     * @return
     */
    public static JSONObject getAIResult(Object data, String primaryKey) {
        JSONObject dataObj = new JSONObject();
        // The type is fixed to the AI command type and success is always true, so the caller only
        // supplies the AI data and the conversation key.
        dataObj.put("dataType", DisclosureConstants.PropsDataType.DATA_AI_USER_COMMAND);
        dataObj.put("data", data);
        dataObj.put("success", true);
        dataObj.put("i18n", getI18n());
        dataObj.put("t", TimeServiceHelper.now());
        dataObj.put("primaryKey", StringUtil.isEmptyString(primaryKey) ? "" : primaryKey);
        return dataObj;
    }

    /**
     * The failure counterpart of getAIResult: it sends "error" instead of "data" and sets success
     * to false.
     */
    public static JSONObject getErrorResult(Object dataType, String error, String primaryKey) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", dataType);
        dataObj.put("error", error);
        dataObj.put("success", false);
        dataObj.put("t", TimeServiceHelper.now());
        dataObj.put("i18n", getI18n());
        dataObj.put("primaryKey", StringUtil.isEmptyString(primaryKey) ? "" : primaryKey);
        return dataObj;
    }

    /**
     * 默认的 参数初始化的
     * @return
     */
    public static JSONObject dataInit(Object itemList, Object bookmarkList, Object pageConfig, Object gbVarList, Object localVarList, Object gbDatasetList, Object localDatasetList, Object dimList, Object moduleList, Object ii18n, boolean isReset) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", DisclosureConstants.PropsDataType.DATA_INIT);
        dataObj.put("designMode", true);
        dataObj.put("i18n", ii18n == null ? getI18n() : ii18n);
        dataObj.put("pageConfig", pageConfig);
        dataObj.put("gbVarList", gbVarList);
        dataObj.put("localVarList", localVarList);
        dataObj.put("gbDatasetList", gbDatasetList);
        dataObj.put("localDatasetList", localDatasetList);
        dataObj.put("dimList", dimList);
        dataObj.put("itemList", itemList);
        dataObj.put("bookmarkList", bookmarkList);
        dataObj.put("moduleList", moduleList);
        dataObj.put("isReset", isReset);
        dataObj.put("t", TimeServiceHelper.now());
        return dataObj;
    }


    public static JSONObject dataPreviewResult(Object pageConfig, Object ii18n) {
        // Empty lists are passed so that itemList and bookmarkList are still present, as empty
        // arrays.
        return dataPreviewResult(pageConfig, ii18n, new ArrayList<>(2), new ArrayList<>(2));
    }

    public static JSONObject dataPreviewResult(Object pageConfig, Object ii18n, Object itemList, Object bookmarkList) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", DisclosureConstants.PropsDataType.DATA_PREVIEW);
        // Plain preview turns designMode off, while chapter preview below keeps it on.
        dataObj.put("designMode", false);
        dataObj.put("pageConfig", pageConfig);
        dataObj.put("itemList", itemList);
        dataObj.put("bookmarkList", bookmarkList);
        dataObj.put("i18n", ii18n == null ? getI18n() : ii18n);
        dataObj.put("t", TimeServiceHelper.now());
        return dataObj;
    }

    public static JSONObject dataChapterPreviewResult(Object itemList, Object bookmarkList, Object pageConfig, Object gpt, Object dimList, Object ii18n) {
        JSONObject dataObj = new JSONObject();
        // Chapter preview adds gpt and dimList to the preview fields.
        dataObj.put("dataType", DisclosureConstants.PropsDataType.DATA_PREVIEW_CHAPTER);
        dataObj.put("designMode", true);
        dataObj.put("pageConfig", pageConfig);
        dataObj.put("gpt", gpt);
        dataObj.put("dimList", dimList);
        dataObj.put("itemList", itemList);
        dataObj.put("bookmarkList", bookmarkList);
        dataObj.put("i18n", ii18n == null ? getI18n() : ii18n);
        dataObj.put("t", TimeServiceHelper.now());
        return dataObj;
    }

    /**
     * 提示类型的信息
     *
     * @return
     */
    public static JSONObject dataInfo(String message, Object ii18n) {
        JSONObject dataObj = new JSONObject();
        // A message-only payload with no data or success flag.
        dataObj.put("dataType", DisclosureConstants.PropsDataType.DATA_INFO);
        dataObj.put("message", message);
        dataObj.put("i18n", ii18n == null ? getI18n() : ii18n);
        dataObj.put("t", TimeServiceHelper.now());
        return dataObj;
    }

    /**
     * 中间状态数据请求
     *
     * @return
     */
    public static JSONObject dataMiddle(Object data, Object ii18n) {
        JSONObject dataObj = new JSONObject();
        // Carries an intermediate data object under the DATA_MIDDLE type.
        dataObj.put("dataType", DisclosureConstants.PropsDataType.DATA_MIDDLE);
        dataObj.put("data", data);
        dataObj.put("i18n", ii18n == null ? getI18n() : ii18n);
        dataObj.put("t", TimeServiceHelper.now());
        return dataObj;
    }


    /**
     * Returns a JSONObject typed as Object, holding only "lang", the current request language tag
     * from Lang.get().
     */
    public static Object getI18n() {
        Lang lang = Lang.get();
        JSONObject dataObj = new JSONObject();
        dataObj.put("lang", lang.getLangTag());
        return dataObj;
    }
}
