/*
 * Builds the page configuration that a WPS online editor needs and wraps it in the JSON results
 * sent to the Vue front end, and saves edited documents back as permanent files. The init, preview
 * and edit methods all go through getDefaultPageConfig, which asks WpsFileServiceHelper for a
 * temporary document URL and a docId. The two save methods do the reverse: they take the docId the
 * editor returns in pageConfig, find the highest-version row for it in fidm_wpsfile_history, and
 * upload that row's download URL as a .docx. A template chapter is recorded through
 * DisclosureServiceHelper.save, while a report chapter's previewurl is written directly.
 */
package kd.fi.bcm.formplugin.disclosure.wps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.disclosure.enums.OpenWordEnum;
import kd.fi.bcm.business.disclosure.enums.WordViewEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureServiceHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureVueHelper;
import kd.fi.bcm.formplugin.disclosure.base.ISaveOperation;
import kd.fi.bcm.formplugin.disclosure.report.DmSingleF7ServiceHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * @description wps调用服务实现类
 */
public class WpsServiceHelper {
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WpsServiceHelper.class);

    /**
     * Adds the WPS chapter check tips to the caller's strTips list and attaches an editable
     * pageConfig built from the chapter's "url" field to the base data from
     * DisclosureServiceHelper.
     */
    public static JSONObject dataInit(Long dmModelId, Long chapterId, boolean isReset, List<String> strTips) {
        JSONObject dataObj = DisclosureServiceHelper.dataInit(dmModelId, chapterId, isReset, strTips);
        DynamicObject chapterDy = QueryServiceHelper.queryOne("fidm_chapter",
                "url", new QFilter("id", "=", chapterId).toArray());
        List<String> charpterTips = DisclosureServiceHelper.checkChapter(chapterId, OpenWordEnum.WPS.getTypeToInt());
        if (charpterTips.size() > 0) {
            strTips.addAll(charpterTips);
        }
        Object pageConfig = getDefaultPageConfig(dmModelId, chapterId, chapterDy.getString("url"), false);
        dataObj.put("pageConfig", pageConfig);
        return dataObj;
    }


    /**
     * Opens the given URL in edit mode (isRead false) and returns only the preview result, with no
     * item or bookmark lists.
     */
    public static JSONObject dataReportPreview(Long dmModelId, Long chapterId, String url) {
        Object pageConfig = getDefaultPageConfig(dmModelId, chapterId, url, false);
        return DisclosureVueHelper
                .dataPreviewResult(pageConfig, DisclosureServiceHelper.getI18n());
    }


    /**
     * Unlike dataInit, the editor is built from the chapter's "previewurl". Item and bookmark
     * lists, the model's dimension list and the chapter tips are added, so the front end gets a
     * full chapter editing result.
     */
    public static JSONObject dataReportEdit(Long dmModelId, Long chapterId, List<String> strTips) {
        DynamicObject chapter = DisclosureServiceHelper.getChapter(chapterId);
        Object pageConfig = getDefaultPageConfig(dmModelId, chapterId, chapter.getString("previewurl"), false);
        Map<String, Object> dataInit = DisclosureServiceHelper.getDataInit(dmModelId, chapterId, false, strTips);
        List<Map<String, Object>> dimList = DmSingleF7ServiceHelper.getDimList(dmModelId);
        List<String> charpterTips = DisclosureServiceHelper.checkChapter(chapterId, OpenWordEnum.WPS.getTypeToInt());
        if (charpterTips.size() > 0) {
            strTips.addAll(charpterTips);
        }
        return DisclosureVueHelper
                .dataChapterPreviewResult(dataInit.get("itemList"), dataInit.get("bookmarkList"), pageConfig, null,
                        dimList,
                        DisclosureServiceHelper.getI18n());
    }


    public static JSONObject dataPreview(Long dmModelId, String url) {
        // Passing 0L as the chapter id makes getDefaultPageConfig generate a random page id, and
        // isRead true requests a read-only document.
        Object pageConfig = getDefaultPageConfig(dmModelId, 0L, url, true);
        return DisclosureVueHelper.dataPreviewResult(pageConfig, DisclosureServiceHelper.getI18n());
    }


    /**
     * Returns the success flag (item1) that DisclosureServiceHelper.save reports; a docId with no
     * history row throws KDBizException instead of returning false.
     */
    public static boolean saveTemplateChapter(Long dmModelId, Long chapterId, String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject pageConfig = jsonObject.getJSONObject("pageConfig");
        DynamicObject chapter = DisclosureServiceHelper.getChapter(chapterId);
        String docId = pageConfig.getString("docId");
        QFilter qf = new QFilter("docid", "=", docId);
        // The rows are ordered by version, so the last element below is the highest version for
        // this docId.
        DynamicObjectCollection wpsfileList = QueryServiceHelper
                .query("fidm_wpsfile_history", "id,downloadurl,chapterid,version", new QFilter[]{qf},
                        "version");
        if (wpsfileList.size() == 0) {
            throw new KDBizException("docId=" + docId + "not exists");
        }
        DynamicObject wpsfile = wpsfileList.get(wpsfileList.size() - 1);
        String tempUrl = wpsfile.getString("downloadurl");
        String formId = "fidm_reportdesign";
        String fileName = chapter.getString("name") + ".docx";
        // The upload is not run here; it is wrapped in an ISaveOperation and handed to
        // DisclosureServiceHelper.save, which gets the permanent file URL from it.
        ISaveOperation saveOperation = (ctx) -> {
            String newFileUrl = WpsFileServiceHelper.uploadFile(tempUrl, formId, docId, fileName);
            return newFileUrl;
        };
        Tuple<Boolean, String> result = DisclosureServiceHelper
                .save(dmModelId, chapterId, saveOperation, eventArgs, OpenWordEnum.WPS.getTypeToInt());
        return result.item1;
    }


    /**
     * Does nothing when url is empty. When the main view already holds a view with the computed
     * page id, that tab is activated. Otherwise a fidm_wpspreview tab is opened through the parent
     * view, with caption "name-Preview" and the URL, model id and app id as custom parameters.
     */
    public static void previewByUrl(final IFormView view, final String appId, final Long dmModelId, final String name,
            final String url) {
        if (StringUtil.isEmptyString(url)) {
            return;
        }
        IFormView mainPageView = view.getMainView();
        IFormView parentView = view.getParentView();
        String formId = "fidm_wpspreview";
        String pageId = GlobalIdUtil.genStringId() + formId;
        String tips = ResManager
                .loadKDString("预览", "DisclosureServiceHelper_4",
                        "fi-bcm-formplugin", new Object[0]);
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            view.sendFormAction(childFormView);
        } else {
            Map<String, Object> customParams = new HashMap<>(8);
            customParams.put("url", url);
            customParams.put("KEY_MODEL_ID", dmModelId);
            customParams.put("appId", appId);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(formId);
            formShowParameter.setCustomParams(customParams);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCaption(name + "-" + tips);
            formShowParameter.setPageId(pageId);
            // Without a parent view no tab is opened and no form action is sent.
            if (parentView != null) {
                parentView.showForm(formShowParameter);
                view.sendFormAction(parentView);
            }
        }
    }

    /**
     * 获取默认参数
     */
    private static Object getDefaultPageConfig(Long dmModelId, Long chapterId, String url, boolean isRead) {
        // Every page config goes through here; the docId and url from WpsFileServiceHelper are
        // what the save methods later use to find the edited file.
        Map<String, String> result = WpsFileServiceHelper.createDocTempUrl(dmModelId, chapterId, url, isRead);
        JSONObject dataObj = new JSONObject();
        // A positive chapter id is used as the page id; null or 0, as dataPreview passes, gets a
        // freshly generated id instead.
        dataObj.put("id", chapterId != null && chapterId > 0 ? chapterId.toString() : String.valueOf(GlobalIdUtil.genStringId()));
        DisclosureServiceHelper.setPageConfigForChapterInfo(dataObj, chapterId);
        dataObj.put("docId", result.get("docId"));
        dataObj.put("wpsUrl", result.get("url"));
        dataObj.put("type", WordViewEnum.WPS.getType());
        // The session token is only added when the global session id is not empty.
        if (!StringUtil.isEmptyString(RequestContext.get().getGlobalSessionId())) {
            dataObj.put("token", RequestContext.get().getGlobalSessionId());
        }
        return dataObj;

    }


    /**
     * Returns true whenever no exception is thrown. A missing chapter or a docId with no history
     * row both throw KDBizException before anything is uploaded.
     */
    public static boolean saveReportChapter(Long reportId, Long chapterId, String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject pageConfig = jsonObject.getJSONObject("pageConfig");
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        if (chapter == null) {
            throw new KDBizException(ResManager.loadKDString("章节数据不存在",
                    "DisclosureServiceHelper_3",
                    "fi-bcm-formplugin", new Object[0]));

        }
        String docId = pageConfig.getString("docId");
        QFilter qf = new QFilter("docid", "=", docId);
        DynamicObjectCollection wpsfileList = QueryServiceHelper
                .query("fidm_wpsfile_history", "id,downloadurl,chapterid,version", new QFilter[]{qf},
                        "version");
        if (wpsfileList.size() == 0) {
            throw new KDBizException("docId=" + docId + "not exists");
        }
        DynamicObject wpsfile = wpsfileList.get(wpsfileList.size() - 1);
        String tempUrl = wpsfile.getString("downloadurl");
        String formId = "fidm_webofficedesign";
        String fileName = chapter.getString("name") + ".docx";
        // Uploads immediately under form id fidm_webofficedesign, before the chapter is saved, so
        // a failed save still leaves the uploaded file.
        String newFileUrl = WpsFileServiceHelper.uploadFile(tempUrl, formId, docId, fileName);
        chapter.set("savewordtype", OpenWordEnum.WPS.getTypeToInt());
        chapter.set("previewurl", newFileUrl);
        chapter.set("modifytime", TimeServiceHelper.now());
        // The chapter save runs in a required transaction; any failure marks it for rollback and
        // is rethrown as KDBizException with the original message.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{chapter});
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }
        // 更新修改时间和修改人
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        // The report's modifier and modify time are saved outside the chapter transaction, and a
        // missing report is skipped without error.
        if (report != null) {
            report.set("modifier", RequestContext.get().getCurrUserId());
            report.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{report});
        }
        return true;
    }
}
