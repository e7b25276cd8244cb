/*
 * Builds the JSON payloads a WPS plugin page uses to open, preview and edit disclosure template
 * chapters and report chapters, and saves the edited documents back. Each data method loads
 * chapter or report records and derives a ".docx" file name. It passes that name to
 * getDefaultPageConfig, which mints a fresh docId and either copies the source document to a temp
 * file or only adds a token to its URL; the caller then sets its own width and minWidth. Both save
 * methods read docId and saveUploadUrl from the client's pageConfig, upload the edited file
 * through WpsFileServiceHelper and record the returned URL. The template save hands that upload to
 * DisclosureServiceHelper.save as a callback, while the report save writes the chapter itself in a
 * transaction and then stamps the report. previewByUrl opens a middle form as a tooltip on the
 * parent view.
 */
package kd.fi.bcm.formplugin.disclosure.wpsplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.enums.OpenWordEnum;
import kd.fi.bcm.business.disclosure.enums.WordViewEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureFileHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureServiceHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureVueHelper;
import kd.fi.bcm.formplugin.disclosure.base.ISaveOperation;
import kd.fi.bcm.formplugin.disclosure.report.DmSingleF7ServiceHelper;
import kd.fi.bcm.formplugin.disclosure.wps.WpsFileServiceHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 披露报告-WPS插件方式事务处理
 *
 */
public class WpsPluginServiceHelper {

    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WpsPluginServiceHelper.class);

    /**
     * dataMiddle跳转Middle页面数据
     */
    public static JSONObject dataMiddle(String documentFormType, String url) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("type", WordViewEnum.WPSPLUGIN.getType());
        dataObj.put("url", url);
        dataObj.put("prefixUrl", DisclosureFileHelper.getUrlPrefix());
        // A fresh global id is generated on each call, so every middle-page payload carries its
        // own id.
        dataObj.put("id", String.valueOf(GlobalIdUtil.genGlobalLongId()));
        dataObj.put("documentFormType", documentFormType);
        return DisclosureVueHelper.dataMiddle(dataObj, DisclosureServiceHelper.getI18n());
    }

    /**
     * dataInit插件数据初始化
     */
    public static JSONObject dataInit(Long dmModelId, Long chapterId, boolean isReset, List<String> strTips) {
        // strTips is the caller's list: the base init may add warnings to it, and the chapter
        // check below appends more, so the caller reads all tips from the same list.
        JSONObject dataObj = DisclosureServiceHelper.dataInit(dmModelId, chapterId, isReset, strTips);
        DynamicObject chapterDy = DisclosureServiceHelper.getChapter(chapterId);

        List<String> charpterTips = DisclosureServiceHelper.checkChapter(chapterId, OpenWordEnum.WPSPLUGIN.getTypeToInt());
        if(charpterTips.size() > 0){
            strTips.addAll(charpterTips);
        }

        // The name is "<template name>-<chapter name>", with an empty second argument to
        // getRandFileName.
        String fileName = DisclosureFileHelper.getRandFileName(chapterDy.getString("template.name")
                + "-" + chapterDy.getString("name"), "");
        // Passing true makes the editor get a temp copy of the chapter's url, or a blank document
        // when url is empty, instead of the stored file.
        JSONObject pageConfig = getDefaultPageConfig(chapterId, fileName, chapterDy.getString(
                "url"), true);
        // Template design uses 960/650; report preview uses 360/360 and report edit uses 640/640.
        pageConfig.put("width", 960);
        pageConfig.put("minWidth", 650);
        dataObj.put("pageConfig", pageConfig);
        return dataObj;
    }

    public static JSONObject dataReportPreview(Long reportId, Long chapterId,
                                                         String url, boolean isNeedCreateTempFile){
        StringBuilder sb = new StringBuilder();
        DynamicObject report = DisclosureServiceHelper.getReport(reportId);
        sb.append(report.getString("name"));
        // A chapterId of 0 or less means a whole-report preview: report "Annual" gives
        // "Annual.docx", while a positive id with chapter "Notes" gives "Annual-Notes.docx".
        if(chapterId > 0){
            DynamicObject chapter = DisclosureServiceHelper.getChapter(chapterId);
            sb.append("-");
            sb.append(chapter.getString("name"));
        }
        sb.append(".docx");
        String fileName = sb.toString();
        // The flag passes through unchanged: true copies url to a temp file, false only adds a
        // token to url.
        JSONObject pageConfig = getDefaultPageConfig(chapterId, fileName, url, isNeedCreateTempFile);
        pageConfig.put("width", 360);
        pageConfig.put("minWidth", 360);
        return DisclosureVueHelper.dataPreviewResult(pageConfig, DisclosureServiceHelper.getI18n());
    }

    /**
     * 报告章节编辑数据初始化
     */
    public static JSONObject dataReportEdit(Long dmModelId, Long reportId, Long chapterId,
            List<String> strTips, String url, boolean isNeedCreateTempFile) {
        DynamicObject chapter = DisclosureServiceHelper.getChapter(chapterId);
        DynamicObject report = DisclosureServiceHelper.getReport(reportId);
        String fileName = report.getString("name") + "-"
                + chapter.getString("name") + ".docx";
        // With no url given, fall back to the chapter's stored previewurl and force a temp copy,
        // overriding the caller's flag.
        if(StringUtils.isEmpty(url)){
            url = chapter.getString("previewurl");
            isNeedCreateTempFile = true;
        }
        JSONObject pageConfig = getDefaultPageConfig(chapterId, fileName, url, isNeedCreateTempFile);
        pageConfig.put("width", 640);
        pageConfig.put("minWidth", 640);
        // isReset is false here; only itemList and bookmarkList are taken from this map, and they
        // go with the model's dimension list and pageConfig into the chapter preview result.
        Map<String, Object> dataInit = DisclosureServiceHelper.getDataInit(dmModelId, chapterId, false, strTips);
        List<Map<String, Object>> dimList = DmSingleF7ServiceHelper.getDimList(dmModelId);
        List<String> charpterTips = DisclosureServiceHelper.checkChapter(chapterId, OpenWordEnum.WPSPLUGIN.getTypeToInt());
        if(charpterTips.size() > 0){
            strTips.addAll(charpterTips);
        }
        return DisclosureVueHelper.dataChapterPreviewResult(dataInit.get("itemList"), dataInit.get("bookmarkList"),
                pageConfig, null, dimList,
                DisclosureServiceHelper.getI18n());
    }


    /**
     * 保存当前编辑的word模板内容
     */
    public static boolean saveTemplateChapter(Long dmModelId, Long chapterId, String eventArgs) {
        // eventArgs must be JSON with a pageConfig object; docId and saveUploadUrl are both
        // checked for emptiness before any upload.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject pageConfig = jsonObject.getJSONObject("pageConfig");
        DynamicObject chapter = DisclosureServiceHelper.getChapter(chapterId);

        String docId = pageConfig.getString("docId");
        if (StringUtil.isEmptyString(docId)) {
            throw new KDBizException("docId not exists");
        }

        String tempUrl = pageConfig.getString("saveUploadUrl");
        if (StringUtil.isEmptyString(tempUrl)) {
            throw new KDBizException("saveUploadUrl not exists");
        }

        String formId = "fidm_reportdesign";
        String fileName = chapter.getString("name") + ".docx";

        // The upload is deferred: DisclosureServiceHelper.save runs this callback and uses the URL
        // it returns; the argument c is not used.
        ISaveOperation saveOperation = c -> {
            String newFileUrl = WpsFileServiceHelper.uploadFile(tempUrl, formId, docId,
                    fileName);
            return newFileUrl;
        };

        Tuple<Boolean, String> result = DisclosureServiceHelper.save(dmModelId, chapterId, saveOperation, eventArgs, OpenWordEnum.WPSPLUGIN.getTypeToInt());
        // Only the success flag of the tuple is returned; its string part is dropped.
        return result.item1;
    }

    /**
     * 调用浏览word插件实时预览当前模板数据,包括只读和非只读
     *
     * @param view 视图
     * @param name 当前文档名称
     * @param url  文档在文件管理中的Key
     */
    public static void previewByUrl(IFormView view, Long dmModelId, String name, String url) {
        // Nothing opens for a null or empty url.
        if (StringUtil.isEmptyString(url)) {
            return;
        }

        IFormView parentView = view.getParentView();
        String formId = "fidm_wpsplugin_middle";
        // Appending a fresh global id to the form id gives each preview its own page instance.
        String pageId = formId + GlobalIdUtil.genGlobalLongId();

        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("KEY_MODEL_ID", dmModelId);
        customParams.put("name", name);
        customParams.put("url", url);

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.getOpenStyle().setShowType(ShowType.ToolTips);
        formShowParameter.setPageId(pageId);

        // The form is shown on the parent view, and this view then sends the parent's form action
        // so it reaches the client.
        parentView.showForm(formShowParameter);
        view.sendFormAction(parentView);
    }

    /**
     * 获取默认的pageConfig
     *
     * @param chapterId            章节id
     * @param fileName             文档名称
     * @param docUrl               文档在文件管理中的路径
     * @param isNeedCreateTempFile 是否复制一份新的文件
     */
    private static JSONObject getDefaultPageConfig(Long chapterId,
            String fileName, String docUrl, boolean isNeedCreateTempFile) {

        // docId is new on every call and not tied to the chapter; the client sends it back in
        // pageConfig on save, where it is passed to uploadFile.
        Long docId = GlobalIdUtil.genGlobalLongId();

        JSONObject dataObj = new JSONObject();
        // A positive chapterId is used as the id; null, zero or negative (as in a whole-report
        // preview) gets a generated string id instead.
        dataObj.put("id", chapterId != null && chapterId > 0 ? chapterId.toString() : String.valueOf(GlobalIdUtil.genStringId()));
        DisclosureServiceHelper.setPageConfigForChapterInfo(dataObj, chapterId);

        String tempUrl = "";
        // Three cases: copy with no docUrl gives a blank temp document named fileName, copy with a
        // docUrl gives a temp copy of that file, and no copy only adds a token to docUrl.
        if(isNeedCreateTempFile) {
            if (StringUtil.isEmptyString(docUrl)) {
                // 没有就生成一个空白文档
                tempUrl = DisclosureFileHelper.uploadEmptyTempFile(fileName, true);
            } else {
                tempUrl = DisclosureFileHelper.uploadTempFile(docUrl, fileName, true);
            }
        } else {
            tempUrl = DisclosureFileHelper.addToken(docUrl);
        }

        dataObj.put("docId", docId.toString());
        dataObj.put("wpsUrl", tempUrl);
        dataObj.put("prefixUrl", DisclosureFileHelper.getUrlPrefix());
        dataObj.put("wpsUrlFileName", fileName);
        dataObj.put("type", WordViewEnum.WPSPLUGIN.getType());
        // The session token is added only when the global session id is non-empty.
        if(!StringUtil.isEmptyString(RequestContext.get().getGlobalSessionId())) {
            dataObj.put("token", RequestContext.get().getGlobalSessionId());
        }
        dataObj.put("appId", "fidm");
        dataObj.put("formId", "fidm_wpsplugindesign");//加载浏览模板插件的页面
        return dataObj;
    }

    /**
     * 保存当前编辑的报告章节内容
     */
    public static boolean saveReportChapter(Long reportId, Long chapterId, String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject pageConfig = jsonObject.getJSONObject("pageConfig");

        // The chapter is loaded here directly, and a missing chapter throws a localized business
        // error before any upload.
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        if(chapter == null) {
            throw new KDBizException(ResManager.loadKDString("章节数据不存在", "DisclosureServiceHelper_3", "fi-bcm-formplugin"));
        }
        String docId = pageConfig.getString("docId");
        String tempUrl = pageConfig.getString("saveUploadUrl");

        String formId = "fidm_webofficedesign";
        String fileName = chapter.getString("name") + ".docx";
        String newFileUrl = WpsFileServiceHelper.uploadFile(tempUrl, formId, docId,
                fileName);
        // savewordtype records that the WPS plugin saved this chapter, and previewurl now points
        // at the uploaded file.
        chapter.set("savewordtype", OpenWordEnum.WPSPLUGIN.getTypeToInt());
        chapter.set("previewurl", newFileUrl);
        chapter.set("modifytime", TimeServiceHelper.now());
        // 保存数据
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{chapter});
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
            }
        }

        // The report is stamped with the current user and time in a separate save; a missing
        // report is skipped without error.
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        if(report != null) {
            report.set("modifier", RequestContext.get().getCurrUserId());
            report.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{report});
        }

        // The result is true whenever no exception was thrown; failures surface only as
        // exceptions.
        return true;
    }
}
