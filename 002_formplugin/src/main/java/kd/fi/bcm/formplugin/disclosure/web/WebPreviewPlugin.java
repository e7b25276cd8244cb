/*
 * Form plugin for the web preview page. When new data is created, it reads the "previewResult"
 * parameter and asks WebServiceHelper.dataPreview for the preview using the model id. It then
 * caches the document url in the page cache and pushes the result, or an error payload, into the
 * custom control. The download button later reads that cached url, builds the full attachment url
 * and sends a "download" action to the client. The app id is forced to "fidm" before the base
 * handlers run.
 */
package kd.fi.bcm.formplugin.disclosure.web;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.url.UrlService;
import kd.fi.bcm.business.disclosure.enums.WordViewEnum;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureServiceHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;

public class WebPreviewPlugin extends AbstractBaseDMFormPlugin implements MainPage {

    protected static final String CTL_CUSTOMCONTROLAP = "customcontrolap";

    /**
     * Marks this view as the web variant of the Word views.
     */
    protected WordViewEnum getWordView() {
        return WordViewEnum.WEB;
    }

    @Override
    public void registerListener(EventObject e) {
        // Set before calling super so the app id is already "fidm" while the base registration
        // runs.
        resetAppId();
        super.registerListener(e);
        this.addClickListeners("btndownload");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btndownload":
                // The url was cached by dataInit and is an empty string when the preview carried
                // none.
                String docUrl = UrlService.getAttachmentFullUrl(getPageCache().get("url"));
                this.getView().getService(IClientViewProxy.class).addAction("download", docUrl);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        resetAppId();
        super.afterCreateNewData(e);
        dataInit();
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        super.customEvent(evt);
    }

    /**
     * Sends any object to the front-end custom control; both the preview result and error payloads
     * go through here.
     */
    protected void SendToVue(Object data) {
        CustomControl custom = this.getView().getControl(CTL_CUSTOMCONTROLAP);
        custom.setData(data);
    }

    private void resetAppId() {
        this.getView().getFormShowParameter().setAppId("fidm");
    }

    private void dataInit() {
        // The preview parameters are required; without them the page fails with a business error
        // before any preview is requested.
        Map<String, Object> previewResult = (Map)getFormCustomParam("previewResult");
        if(previewResult == null) {
            throw new KDBizException(ResManager.loadKDString("预览参数为空，请重新操作!",
                    "AbstractDesignPlugin_20", "fi-bcm-formplugin", new Object[0]));
        }
        try {
            JSONObject result = WebServiceHelper.dataPreview(getDmModelId(), previewResult);
            // A missing url is stored as an empty string so the download handler always finds a
            // cache entry.
            String docUrl = previewResult.get("url") == null ? "" : previewResult.get("url").toString();
            this.getPageCache().put("url", docUrl);
            SendToVue(result);
        } catch (Exception ex) {
            // Any failure in building the preview is shown in the control as an error payload
            // instead of propagating.
            SendToVue(DisclosureServiceHelper.dataError(ex));
        }
    }

    /**
     * Read from the form's custom parameters; it is null when "KEY_MODEL_ID" is not passed.
     */
    public Long getDmModelId() {
        Long modelId = (Long) getFormCustomParam("KEY_MODEL_ID");
        return modelId;
    }

}
