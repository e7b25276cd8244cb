/*
 * Report-chapter editing plugin for the WPS plugin view mode. dataInit checks that the selected
 * chapter exists, loads its editor data through WpsPluginServiceHelper.dataReportEdit, sends it to
 * Vue and caches the chapter id. Saving starts in saveDoc, which validates the chapter name and
 * template permission and then sends a save command to the editor; evSave persists through
 * WpsPluginServiceHelper.saveReportChapter. Data reset is also a round trip: resetDataOper asks
 * the editor, and evModuleDataReset takes the uploaded document URL, refills it with
 * ReportGenerateUpdateService.replaceData and reloads the editor with the result.
 */
package kd.fi.bcm.formplugin.disclosure.wpsplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.enums.WordViewEnum;
import kd.fi.bcm.formplugin.disclosure.base.AbstractReportEidtPlugin;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureConstants;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureServiceHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureVueHelper;
import kd.fi.bcm.formplugin.disclosure.report.ReportGenerateUpdateService;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * @description wps插件章节编辑插件
 */
public class WpsPluginReportEditPlugin extends AbstractReportEidtPlugin implements UploadListener,
        BeforeF7SelectListener, TabSelectListener,
        MainPage {
    /**
     * Toolbar control whose item clicks are registered in registerListener.
     */
    protected static final String CTL_TOOLBAR_AP = "toolbarap";
    protected WordViewEnum getWordView() {
        return WordViewEnum.WPSPLUGIN;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(CTL_TOOLBAR_AP);
    }

    @Override
    protected void evSave(String eventArgs) {
        if (WpsPluginServiceHelper.saveReportChapter(getReportId(), getChapterIdForVue(), eventArgs)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                    "AbstractReportPlugin_21", "fi-bcm-formplugin", new Object[0]));
        }
    }

    @Override
    protected void evDocumentChanged(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        boolean isChanged = jsonObject.getBoolean("data");
        this.isDocChangedResult(isChanged);
    }

    @Override
    protected void dataInit() {
        JSONObject result;
        String noChapterMsg = getNoChapterMsg();
        // The existence check sits outside the try block, so a missing chapter throws
        // KDBizException to the caller instead of being sent to Vue as an error result.
        if (StringUtils.isEmpty(noChapterMsg)) {
            Long chapterId = getSelectChapterId();
            DynamicObject chapterDy = QueryServiceHelper.queryOne("fidm_chapter",
                    "previewurl", new QFilter("id", "=", chapterId).toArray());
            if (chapterDy == null) {
                logger.error("chapter id not exist:" + chapterId);
                throw new KDBizException(ResManager.loadKDString("章节数据不存在",
                        "AbstractReportPlugin_22",
                        "fi-bcm-formplugin", new Object[0]));
            }
        }
        try {
            // 缓存选中节点
            setSelectNodeCache(getSelectNode());
            if (StringUtils.isEmpty(noChapterMsg)){
                List<String> strTips = new ArrayList<>(2);
                // Called with an empty URL and true here, whereas the reset path passes the
                // replaced document URL and false.
                result = WpsPluginServiceHelper.dataReportEdit(getDmModelId(), getReportId(),
                        getSelectChapterId(), strTips, "",true);
                strTips.forEach(m-> getView().showTipNotification(m));
            } else {
                result = DisclosureServiceHelper.dataInfo(noChapterMsg);
            }

            SendToVue(result);
        } catch (Exception ex) {
            SendToVue(DisclosureServiceHelper.dataError(ex));
        }
        // Runs after the try block, so the chapter id is cached even when loading failed.
        cacheChapterIdForVue();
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
    protected void resetDataOper() {
        JSONObject data = new JSONObject(2);
        data.fluentPut("id", getChapterIdForVue());
        Object result = DisclosureVueHelper
                .getPropsDataResult(DisclosureConstants.PropsDataType.DATA_MODULEDATARESET, data, "");
        SendToVue(result);
    }

    @Override
    protected void evModuleDataReset(String eventArgs) {
        // Empty event arguments, or a selected chapter that cannot be loaded, end the reset
        // without any message.
        if (StringUtil.isEmptyString(eventArgs)) {
            return;
        }
        Long selectChapterId = getSelectChapterId();
        DynamicObject chapter = DisclosureServiceHelper.getChapter(selectChapterId, false);
        if (chapter == null ) {
            return;
        }
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        // saveUploadUrl is read from pageConfig with "" as the default, so a reply without it
        // skips the reset.
        String saveUploadUrl = DisclosureJsonHelper.getValue(jsonObject, "pageConfig", "saveUploadUrl", "");
        if (!StringUtil.isEmptyString(saveUploadUrl)) {
            // The file path map gives replaceData the app id fidm, this form's id, the chapter id
            // as primary key, the chapter name as file name and the uploaded URL.
            Map<String, Object> filePathDataMap = new HashMap<>(6);
            filePathDataMap.put("appId", "fidm");
            filePathDataMap.put("formId", getView().getFormShowParameter().getFormId());
            filePathDataMap.put("pkId", selectChapterId);
            filePathDataMap.put("fileName", chapter.get("name"));
            filePathDataMap.put("url", saveUploadUrl);
            JSONObject result = null;
            try {
                String newUrl = ReportGenerateUpdateService
                        .replaceData(getDmModelId(), getReportId(), selectChapterId, filePathDataMap, true);
                // The editor is reloaded from the URL returned by replaceData; any failure in
                // either call is sent to Vue as an error result.
                result = WpsPluginServiceHelper.dataReportEdit(getDmModelId(), getReportId(), getSelectChapterId(),
                        new ArrayList<>(2), newUrl, false);
                SendToVue(result);
            } catch (Exception ex) {
                SendToVue(DisclosureServiceHelper.dataError(ex));
            }
        }
    }

    /**
     * 保存文档
     */
    @Override
    public boolean saveDoc() {
        // Returns false without sending anything when no report chapter is selected.
        if (!checkSelectReportChapter()) {
            return false;
        }
        Long chapterId = getSelectChapterId();
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId,
                "fidm_chapter");
        // A blank chapter name blocks the save, because the name becomes the file name of the
        // saved document.
        if (kd.bos.dataentity.utils.StringUtils.isBlank(chapter.getString("name"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("文件名不能为空。",
                    "AbstractReportPlugin_23",
                    "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // A non-empty permission message is shown as a tip and blocks the save.
        String msg = this.checkAnalysisTemplatePerm();
        if (!StringUtil.isEmptyString(msg)) {
            this.getView().showTipNotification(msg);
            return false;
        }
        // 保存,调用编辑器插件的保存方法
        this.SendToVue(DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_SAVE));
        return true;
    }
}
