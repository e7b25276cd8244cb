/*
 * Connects a web-view disclosure report editor to its Vue page: toolbar clicks are registered, and
 * page events (save, document-changed, module reset) are handled, with results posted back through
 * SendToVue. dataInit loads the selected chapter's content, or an info message when there is no
 * chapter, and then caches the chapter id that later page requests carry. saveDoc does not write
 * data itself; after its checks pass it only sends a save request to the page.
 */
package kd.fi.bcm.formplugin.disclosure.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.enums.WordViewEnum;
import kd.fi.bcm.formplugin.disclosure.base.AbstractReportEidtPlugin;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureConstants;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureServiceHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureVueHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.spread.common.util.StringUtil;

public class WebReportEditPlugin extends AbstractReportEidtPlugin
        implements UploadListener, BeforeF7SelectListener, TabSelectListener, MainPage {
    protected static final String CTL_TOOLBAR_AP = "toolbarap";

    /**
     * Fixes the word view of this editor to the web variant.
     */
    protected WordViewEnum getWordView() {
        return WordViewEnum.WEB;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this, clicks on items of the toolbar control would not reach this plugin's
        // item-click handling.
        addItemClickListeners(CTL_TOOLBAR_AP);
    }


    @Override
    protected void evSave(String eventArgs) {
        // A success notice appears only when the helper returns true; a false return shows nothing
        // here.
        if (WebServiceHelper.saveReportChapter(getReportId(), getChapterIdForVue(), eventArgs)) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功。", "AbstractReportPlugin_21", "fi-bcm-formplugin", new Object[0]));
        }

    }

    @Override
    protected void evDocumentChanged(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        // The page's payload carries the changed flag under "data", which is passed on as a
        // primitive boolean.
        boolean isChanged = jsonObject.getBoolean("data");
        isDocChangedResult(isChanged);
    }

    @Override
    protected void dataInit() {
        JSONObject result = null;
        String strNoChapterMsg = getNoChapterMsg();
        try {
            // The current node is cached before loading, so later events work against the same
            // selection.
            this.setSelectNodeCache(this.getSelectNode());
            // An empty message means a chapter is available; strTips collects warnings from the
            // helper, and each one is shown as a tip.
            if (StringUtils.isEmpty(strNoChapterMsg)) {
                List<String> strTips = new ArrayList<String>(2);
                result = WebServiceHelper.dataReportEdit(getDmModelId(), getReportId(), getSelectChapterId(), strTips);
                strTips.forEach(m -> {
                    this.getView().showTipNotification(m);
                });
            } else {
                result = DisclosureServiceHelper.dataInfo(strNoChapterMsg);
            }
            SendToVue(result);
        } catch (Exception e) {
            // Any exception becomes an error payload for the page instead of propagating out of
            // dataInit.
            SendToVue(DisclosureServiceHelper.dataError(e));
        }
        // This runs after a failure too, so later page events still find a cached chapter id.
        cacheChapterIdForVue();

    }

    @Override
    protected void isDocChanged() {
        JSONObject data = new JSONObject(2);
        data.fluentPut("id", getChapterIdForVue());
        // Asks the page about unsaved changes, keyed by the chapter id cached for the page.
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DOCUMENT_CHANGED, data, "");
        SendToVue(result);
    }

    @Override
    protected void resetDataOper() {
        JSONObject data = new JSONObject(2);
        data.fluentPut("id", getChapterIdForVue());
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_MODULEDATARESET, data, "");
        SendToVue(result);
    }

    @Override
    protected void evModuleDataReset(String eventArgs) {
        // Empty arguments or a chapter that cannot be found end the reset silently, with nothing
        // sent to the page.
        if (StringUtil.isEmptyString(eventArgs)) {
            return;
        }
        Long selectChapterId = getChapterIdForVue();
        DynamicObject chapter = DisclosureServiceHelper.getChapter(selectChapterId, false);
        if (chapter == null) {
            return;
        }
        JSONObject result = WebServiceHelper.resetModule(getDmModelId(), getReportId(), selectChapterId, eventArgs);
        SendToVue(result);
    }

    @Override
    public boolean saveDoc() {
        // The checks run in this order: chapter selected, non-blank name, template permission. The
        // first one that fails shows its message and returns false.
        if(!checkSelectReportChapter()) {
            return false;
        }
        Long chapterId = getSelectChapterId();
        // The chapter is loaded by the selected chapter id, not by the id cached for the page.
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        if (kd.bos.dataentity.utils.StringUtils.isBlank(chapter.getString("name"))) {

            this.getView()
                .showErrorNotification(ResManager.loadKDString("文件名不能为空。", "AbstractReportPlugin_23", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        String msg=checkAnalysisTemplatePerm();
        if(!StringUtil.isEmptyString(msg)) {
            getView().showTipNotification(msg);
            return false;
        }
        // Returning true means only that the save request was sent to the page.
        SendToVue(DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_SAVE));
        return true;

    }
}
