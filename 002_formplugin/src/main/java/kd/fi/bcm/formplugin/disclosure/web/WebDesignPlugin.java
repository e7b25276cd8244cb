/*
 * Drives the web-mode disclosure design form. It reports the WEB word view to its base class,
 * loads the selected chapter's design content, pushes it to the Vue front end, saves what the
 * front end sends back and handles the preview dialog's result. Loading caches the selected node
 * and shows chapter info, then either fetches content through WebServiceHelper or sends a
 * no-chapter message. The chapter id cached for Vue at the end of loading is the id that save and
 * the document-changed request use. The document-changed check is a round trip: isDocChanged sends
 * the request and evDocumentChanged receives the front end's boolean answer.
 */
package kd.fi.bcm.formplugin.disclosure.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.business.disclosure.enums.WordViewEnum;
import kd.fi.bcm.formplugin.disclosure.base.AbstractDesignPlugin;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureConstants;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureServiceHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureVueHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

public class WebDesignPlugin extends AbstractDesignPlugin {

    /**
     * Tells the shared design base class that this plugin works on the web view of the document.
     */
    @Override
    protected WordViewEnum getWordView() {
        return WordViewEnum.WEB;
    }

    /**
     * 系统方法：弹出窗口回调
     *
     * @param e：ClosedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The base class handles the callback first; this plugin then acts only on the preview
        // action id, and other ids pass through the switch untouched.
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        switch (actionId) {
            case "fidm_report_preview":
                if (returnData != null) {
                    // The dialog returns a string that is passed through deSerializedBytes and
                    // read as a map; a null result means there is nothing to preview, so the
                    // method returns without opening anything.
                    Map<String, Object> previewResult = (Map<String, Object>) deSerializedBytes((String) returnData);
                    if (previewResult == null) {
                        return;
                    }
                    WebServiceHelper.previewByUrl(this.getView(), this.getBizAppId(), getDmModelId(),
                            getView().getFormShowParameter().getCaption(), (Map<String, Object>) deSerializedBytes((String) returnData));
                }
                break;
        }
    }


    @Override
    protected void dataInit() {
        JSONObject result = null;
        String noChapterMsg = getNoChapterMsg();
        try {
            this.setSelectNodeCache(this.getSelectNode());
            displayChapterInfo();
            // An empty no-chapter message means a chapter is selected. Any tips the helper adds to
            // strTips are each shown as a separate notification.
            if (StringUtil.isEmptyString(noChapterMsg)) {
                List<String> strTips = new ArrayList<>(2);
                result = WebServiceHelper.dataInit(this.getDmModelId(), getSelectChapterId(), false, strTips);
                strTips.forEach(m -> this.getView().showTipNotification(m));
            } else {
                // With no usable chapter, the message itself becomes the payload sent to the front
                // end.
                result = DisclosureServiceHelper.dataInfo(noChapterMsg);
            }

            SendToVue(result);
        } catch (Exception ex) {
            // A failure is not rethrown; it is sent to the front end as an error payload instead.
            SendToVue(DisclosureServiceHelper.dataError(ex));
        }
        // These two calls sit outside the try, so the chapter id is cached for Vue and the chapter
        // is locked whether loading succeeded or failed.
        cacheChapterIdForVue();
        lockChapter();
    }


    @Override
    protected void evSave(String eventArgs) {
        // The success notice appears only when the helper returns true; a false result shows
        // nothing from here.
        if (WebServiceHelper.saveTemplateChapter(this.getDmModelId(), this.getChapterIdForVue(), eventArgs)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractDesignPlugin_2", "fi-bcm-formplugin"));
        }
    }

    @Override
    protected void isDocChanged() {
        JSONObject data = new JSONObject(2);
        data.fluentPut("id", getChapterIdForVue());
        // The request carries only the chapter id; the answer comes back asynchronously through
        // evDocumentChanged.
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DOCUMENT_CHANGED, data, "");
        SendToVue(result);
    }

    @Override
    protected void evDocumentChanged(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        // The front end's answer is read from the "data" key and handed to the base class.
        boolean isChanged = jsonObject.getBoolean("data");
        isDocChangedResult(isChanged);
    }
}
