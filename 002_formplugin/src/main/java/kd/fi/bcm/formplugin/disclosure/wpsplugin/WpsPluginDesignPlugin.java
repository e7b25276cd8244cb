/*
 * Design-form plugin for template chapters shown in the WPS plugin view mode. dataInit selects the
 * chapter, loads its editor data through WpsPluginServiceHelper or shows a no-chapter message,
 * sends it to Vue, then caches the chapter id and chapter-to-docId map and locks the chapter.
 * Saving and change checks are round trips with the editor: isDocChanged sends a request,
 * evDocumentChanged handles the reply, and evSave persists through
 * WpsPluginServiceHelper.saveTemplateChapter. Closing the report preview child form copies the
 * previewed document to a temp file and tells the editor to open it.
 */
package kd.fi.bcm.formplugin.disclosure.wpsplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.business.disclosure.enums.WordViewEnum;
import kd.fi.bcm.formplugin.disclosure.base.AbstractDesignPlugin;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureConstants;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureFileHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureServiceHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureVueHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * @description wps插件编辑插件
 */
public class WpsPluginDesignPlugin extends AbstractDesignPlugin {
    /**
     * Page-cache key for a JSON map from chapter id, as a string, to the docId the editor was
     * opened with.
     */
    protected static final String KEY_CHAPTERDOCMAP = "KEY_CHAPTERDOCMAP";
    @Override
    protected WordViewEnum getWordView() {
        return WordViewEnum.WPSPLUGIN;
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();

        // Only the fidm_report_preview action is handled; any other action id does nothing beyond
        // the superclass handling.
        switch (actionId) {
            case "fidm_report_preview":
                if (returnData != null) {
                    // The returned data is a serialized string that deSerializedBytes turns back
                    // into a map; a null result ends the handling.
                    Map<String, Object> previewResult = (Map<String, Object>) deSerializedBytes(
                            (String) returnData);
                    if (previewResult == null) {
                        return;
                    }
                    String docUrl = previewResult.get("url") == null ? "" :previewResult.get("url").toString();
                    if ( !StringUtil.isEmptyString(docUrl)) {
                        String title = "";
                        DynamicObject chapter = DisclosureServiceHelper.getChapter(getSelectChapterId(), false);
                        if (chapter != null) {
                            title = chapter.getString("name");
                        }
                        // 下载word后另存为作为临时文件
                        String fileName = DisclosureFileHelper.getRandFileName(title, null);
                        String url = DisclosureFileHelper.uploadTempFile(docUrl, fileName, true);
                        // 调用插件
                        JSONObject data = new JSONObject();
                        data.put("url", url);
                        // The temp file URL is sent as an open-document command, so the editor
                        // loads the previewed content.
                        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_OPENDOC, data, "");
                        SendToVue(result);
                    }
                }
                break;

        }
    }
    @Override
    protected void dataInit() {
        // result stays null when an exception is thrown, so cacheChapterDocMap below returns
        // early.
        JSONObject result = null;
        String noChapterMsg = getNoChapterMsg();
        try {
            setSelectNodeCache(getSelectNode());
            displayChapterInfo();
            // An empty noChapterMsg means a chapter is selected; otherwise only the message is
            // sent to Vue.
            if (StringUtil.isEmptyString(noChapterMsg)){
                List<String> strTips = new ArrayList<>(2);
                result = WpsPluginServiceHelper.dataInit(getDmModelId(),
                        getSelectChapterId(), false, strTips);
                strTips.forEach(m-> getView().showTipNotification(m));
            }else{
                result = DisclosureServiceHelper.dataInfo(noChapterMsg);
            }
            SendToVue(result);
        } catch (Exception ex) {
            SendToVue(DisclosureServiceHelper.dataError(ex));
        }
        // These steps run after the try block, so the chapter id is cached and the chapter locked
        // even when loading failed.
        cacheChapterIdForVue();
        // 缓存章节id和文档Id,业务数据保存时需要使用
        cacheChapterDocMap(result);
        lockChapter();
    }
    /**
     * 缓存章节对应的文档id
     */
    private void cacheChapterDocMap(JSONObject result) {
        if (result == null || result.getJSONObject("pageConfig") == null) {
            return;
        }
        Map<String, String> chapterDocMap = new HashMap<>(2);
        // The existing map is read and extended so entries for other chapters opened in this page
        // remain; reopening a chapter overwrites its entry with the new docId.
        if (getPageCache().get(KEY_CHAPTERDOCMAP) != null) {
            chapterDocMap = SerializationUtils
                    .fromJsonString(getPageCache().get(KEY_CHAPTERDOCMAP), Map.class);
        }
        chapterDocMap.put(getSelectChapterId().toString(), result.getJSONObject("pageConfig")
                .getString("docId"));
        getPageCache().put(KEY_CHAPTERDOCMAP, SerializationUtils
                .toJsonString(chapterDocMap));
    }

    @Override
    protected void evSave(String eventArgs) {
        // Uses the chapter id cached for Vue rather than the current tree selection, so the save
        // targets the chapter the editor was opened with.
        if (WpsPluginServiceHelper.saveTemplateChapter(getDmModelId(), getChapterIdForVue(), eventArgs)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                    "WpsDesignPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
    }
    @Override
    protected void isDocChanged() {
        JSONObject data = new JSONObject(2);
        data.fluentPut("id", getChapterIdForVue());
        Object result = DisclosureVueHelper
                .getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DOCUMENT_CHANGED, data, "");
        SendToVue(result);
    }
    @Override
    protected void evDocumentChanged(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        // The editor's reply carries the changed flag under "data", which is passed to
        // isDocChangedResult.
        boolean isChanged = jsonObject.getBoolean("data");
        this.isDocChangedResult(isChanged);
    }
}
