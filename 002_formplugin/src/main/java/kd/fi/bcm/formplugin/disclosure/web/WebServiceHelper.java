/*
 * Static helpers build the JSON payloads that the web disclosure editor and preview pages load,
 * and store what those pages save. The read paths first get an HtmlNode for each chapter, either
 * from a stored preview JSON record or by fetching HTML from a chapter URL. WebHtmlService then
 * turns that node into an HtmlPreviewNode, and getDefaultPageConfig wraps the resulting HTML in a
 * page config. Previews that span several chapters join each chapter's body HTML in sequence
 * order, keep the last non-empty header and footer, and merge the item lists. The save paths parse
 * the page's event JSON, rebuild an HtmlNode from pageConfig's html, headHtml and footHtml, create
 * a document URL, and store chapter, report and preview records.
 */
package kd.fi.bcm.formplugin.disclosure.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.enums.OpenWordEnum;
import kd.fi.bcm.business.disclosure.enums.WordDataType;
import kd.fi.bcm.business.disclosure.enums.WordViewEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.disclosure.Enums.PreviewFormType;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureServiceHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureVueHelper;
import kd.fi.bcm.formplugin.disclosure.base.ISaveOperation;
import kd.fi.bcm.formplugin.disclosure.gpt.DiscloseGPTService;
import kd.fi.bcm.formplugin.disclosure.report.DmSingleF7ServiceHelper;
import kd.fi.bcm.formplugin.disclosure.word.dto.HtmlNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.HtmlPreviewNode;
import kd.fi.bcm.spread.common.util.StringUtil;

public class WebServiceHelper {
    /**
     * Only dataReportPreview writes to this logger, just before it raises the missing-report
     * error.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WebServiceHelper.class);

    /**
     * Builds the editor payload for a template chapter: base data from
     * DisclosureServiceHelper.dataInit, the chapter's design HTML read through its url, a page
     * config and the gpt settings. The caller's strTips list receives the chapter check messages,
     * so it must be mutable.
     */
    public static JSONObject dataInit(Long dmModelId, Long chapterId, boolean isReset, List<String> strTips) {
        // 返回的对象
        JSONObject dataObj = DisclosureServiceHelper.dataInit(dmModelId, chapterId, isReset, strTips);
        DynamicObject chapter = DisclosureServiceHelper.getChapter(chapterId);
        List<String> charpterTips = DisclosureServiceHelper.checkChapter(chapterId, OpenWordEnum.WEB.getTypeToInt());
        // Check messages are appended after any tips that DisclosureServiceHelper.dataInit has
        // already added to the same list.
        if (charpterTips.size() > 0) {
            strTips.addAll(charpterTips);
        }
        // 先取Word设计页面的Html
        HtmlNode htmlNode = new WebHtmlService().getChapterDesginHtml(chapterId, chapter.getString("url"));
        // vue默认处理方式
        Object pageConfig = getDefaultPageConfig(0L, chapterId, htmlNode);
        // The page config was built with reportId 0L, so it has no reportId key, and a positive
        // chapterId fills it with chapter info.
        dataObj.put("pageConfig", pageConfig);

        dataObj.put("gpt", DiscloseGPTService.getGptConfig());

        return dataObj;
    }

    /**
     * Assembles a whole-report preview from the chapters listed in the report's entry rows. Each
     * chapter uses its stored preview JSON when one exists; otherwise the preview is regenerated
     * from the chapter's previewurl, and that regenerated preview is not saved here.
     */
    public static JSONObject dataReportPreview(Long dmModelId, Long reportId) {
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        // A missing report is logged with its id and then raised as a business exception, so
        // callers never get a partial preview.
        if (report == null) {
            logger.error("report id not exist:" + reportId);
            throw new KDBizException(ResManager.loadKDString("我的报告数据不存在", "DisclosureServiceHelper_8", "fi-bcm-formplugin", new Object[0]));
        }
        DynamicObjectCollection entryentitys = report.getDynamicObjectCollection("entryentity");
        // Entry rows only supply chapter ids; the chapters are reloaded below, so duplicate ids
        // collapse in the IN filter.
        List<Long> chapterids = entryentitys.stream().map(x -> x.getLong("chapter.id")).collect(Collectors.toList());

        WebHtmlService webHtmlService = new WebHtmlService();
        StringBuilder chapterHtml = new StringBuilder();
        String headHtml = "";
        String footHtml = "";
        JSONArray allChapterItemList = new JSONArray();

        QFBuilder qf = new QFBuilder("model", "=", dmModelId);
        qf.add(new QFilter("id", "in", chapterids));
        // The chapters are filtered by model and sorted by sequence, so the preview follows
        // chapter sequence rather than entry-row order, and chapters from another model are left
        // out.
        DynamicObject[] chapters = BusinessDataServiceHelper.load("fidm_chapter", "id,previewurl", qf.toArray(), "sequence");
        HtmlPreviewNode previewJson = null;
        for (DynamicObject chapter : chapters) {
            Long chapterId = chapter.getLong("id");
            String docUrl = chapter.getString("previewurl");
            DynamicObject reportJsonDy = webHtmlService.getChapterPreviewJsonObject(reportId, chapterId);
            // No stored preview for this report and chapter, so the source HTML is fetched from
            // previewurl and run through the preview builder.
            if (reportJsonDy == null) {
                HtmlNode sourceHtmlNode = webHtmlService.getHtmlByUrl(docUrl);
                // 生成预览的Html
                previewJson = webHtmlService.createPreviewHtml(dmModelId, reportId, chapterId, sourceHtmlNode);
            } else {
                // 生成预览的Html
                previewJson = JSON.parseObject(reportJsonDy.getString("content"), HtmlPreviewNode.class);
            }
            HtmlNode previewNode = previewJson.getHtmlNode();
            JSONArray previewItemList = previewJson.getItemList();
            // Body HTML is concatenated in sequence order, while header and footer are overwritten
            // by each later chapter that has one. Example: headers "h1", "" and "h3" give "h3";
            // headers "h1", "" and "" give "h1".
            if (StringUtils.isNotEmpty(previewNode.getHtml())) {
                chapterHtml.append(previewNode.getHtml());
            }
            if (previewItemList != null && previewItemList.size() > 0) {
                allChapterItemList.addAll(previewItemList);
            }
            if (StringUtils.isNotEmpty(previewNode.getHeadHtml())) {
                headHtml = previewNode.getHeadHtml();
            }
            if (StringUtils.isNotEmpty(previewNode.getFootHtml())) {
                footHtml = previewNode.getFootHtml();
            }
        }

        // The chapterId argument is 0L, so the combined page gets a generated id and no chapter
        // info, but it does carry reportId when that is positive.
        JSONObject pageConfig = getDefaultPageConfig(reportId, 0L, new HtmlNode(chapterHtml.toString(), headHtml, footHtml));


        // The merged item list is passed twice: once filtered through getItemListByNoDataResult,
        // and once converted into a bookmark list.
        return DisclosureVueHelper.dataPreviewResult(pageConfig,
                DisclosureServiceHelper.getI18n(),
                DisclosureServiceHelper.getItemListByNoDataResult(allChapterItemList),
                DisclosureServiceHelper.convertToBookList(allChapterItemList));
    }


    /**
     * Reports are handled one at a time with no shared transaction, so an exception stops the loop
     * and leaves earlier reports already written.
     */
    public static void createReportHtml(Long dmModelId, List<Long> reportIds) {
        for (Long reportId : reportIds) {
            createReportHtml(dmModelId, reportId);
        }
    }

    /**
     * Regenerates and stores the preview JSON for every chapter of one report, whether or not a
     * preview already exists. A missing report is silently ignored, and chapter fields are read
     * through the entry's chapter reference.
     */
    public static void createReportHtml(Long dmModelId, Long reportId) {
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        if (report == null) {
            return;
        }
        DynamicObjectCollection entryEntitys = report.getDynamicObjectCollection("entryentity");

        WebHtmlService webHtmlService = new WebHtmlService();

        for (DynamicObject entry : entryEntitys) {
            Long chapterId = entry.getLong("chapter.id");
            String docUrl = entry.getString("chapter.url");
            String previewUrl = entry.getString("chapter.previewurl");
            HtmlNode sourceHtmlNode = null;
            // The design HTML record is looked up with a fixed Date argument; when none is found,
            // the source HTML is fetched from the chapter's url instead.
            DynamicObject htmlDy = webHtmlService.getChapterDesginHtmlObject(chapterId, new Date(631123200000L));
            if (htmlDy == null) {
                sourceHtmlNode = webHtmlService.getHtmlByUrl(docUrl);
            } else {
                sourceHtmlNode = JSONObject.parseObject(htmlDy.getString("content"), HtmlNode.class);
            }
            // 生成预览的Html
            HtmlPreviewNode previewJson = webHtmlService.createPreviewHtml(dmModelId, reportId, chapterId, sourceHtmlNode);
            // Each chapter's preview is stored against its previewurl, so a later
            // dataReportPreview call can reuse it without regenerating.
            webHtmlService.savePreviewHtml(dmModelId, reportId, chapterId, previewUrl, previewJson);
        }
    }

    /**
     * Builds the editor payload for one chapter inside a report. The stored preview JSON is reused
     * only when the chapter's savewordtype is WEB. Example: a chapter last saved by another editor
     * type is regenerated from previewurl even if stored JSON exists, and that regenerated result
     * is not saved here.
     */
    public static JSONObject dataReportEdit(Long dmModelId, Long reportId, Long chapterId, List<String> strTips) {

        WebHtmlService webHtmlService = new WebHtmlService();

        DynamicObject chapter = DisclosureServiceHelper.getChapter(chapterId);
        int savewordtype = chapter.getInt("savewordtype");
        HtmlPreviewNode previewJson = null;
        DynamicObject reportJsonDy = webHtmlService.getChapterPreviewJsonObject(reportId, chapterId);
        if (reportJsonDy == null || savewordtype != OpenWordEnum.WEB.getTypeToInt()) {
            // 无reportjson数据或非Web保存时,按预览地址取html后重新生成reportjson数据
            String docUrl = chapter.getString("previewurl");
            HtmlNode sourceHtmlNode = webHtmlService.getHtmlByUrl(docUrl);
            // 生成预览的Html
            previewJson = webHtmlService.createPreviewHtml(dmModelId, reportId, chapterId, sourceHtmlNode);
        } else {
            // 生成预览的Html
            previewJson = JSON.parseObject(reportJsonDy.getString("content"), HtmlPreviewNode.class);
        }

        // Chapter check messages are added to the caller's strTips list, which therefore must be
        // mutable.
        List<String> charpterTips = DisclosureServiceHelper.checkChapter(chapterId, OpenWordEnum.WEB.getTypeToInt());
        if (charpterTips.size() > 0) {
            strTips.addAll(charpterTips);
        }
        // vue默认处理方式
        JSONObject pageConfig = getDefaultPageConfig(dmModelId, chapterId, previewJson.getHtmlNode());

        // An empty array stands in for a missing item list, so the item and bookmark helpers below
        // always receive a list.
        JSONArray itemList = previewJson.getItemList();
        if (itemList == null) {
            itemList = new JSONArray();
        }
        // The model's dimension list is returned with the payload alongside the gpt settings and
        // i18n texts.
        List<Map<String, Object>> dimList = DmSingleF7ServiceHelper.getDimList(dmModelId);

        Object gpt = DiscloseGPTService.getGptConfig();
        return DisclosureVueHelper.dataChapterPreviewResult(DisclosureServiceHelper.getItemListByNoDataResult(itemList),
                DisclosureServiceHelper.convertToBookList(itemList),
                pageConfig, gpt, dimList, DisclosureServiceHelper.getI18n());
    }


    /**
     * 生成预览的Html
     *
     * @param dmModelId
     * @param previewResult
     * @return
     */
    public static JSONObject dataPreview(Long dmModelId,
                                         Map<String, Object> previewResult) {
        // A null request returns null, and no preview is built or saved.
        if (previewResult == null) {
            return null;
        }
        WebHtmlService webHtmlService = new WebHtmlService();

        // Missing map entries become empty strings; a form type that matches none of Desgin,
        // Module or Chapter falls into the template branch.
        String previewFormType = previewResult.get("previewFormType") == null ? "" : previewResult.get("previewFormType").toString();
        String docUrl = previewResult.get("url") == null ? "" : previewResult.get("url").toString();
        Long reportId = LongUtil.toLong(previewResult.get("reportId"));

        // 取原Html,如果为空则新增
        HtmlNode sourceHtmlNode = new HtmlNode();
        HtmlPreviewNode previewJson = new HtmlPreviewNode();

        Long chapterId = LongUtil.toLong(previewResult.get("chapterId"));
        // Design HTML is loaded only for a positive chapterId; otherwise sourceHtmlNode stays a
        // new, empty HtmlNode.
        if (chapterId != null && chapterId > 0) {
            sourceHtmlNode = webHtmlService.getChapterDesginHtml(chapterId, docUrl);
        }

        // 执行预览时候要更新vue的这个说明这是最新的数据
        if (PreviewFormType.Desgin.getType().equals(previewFormType)) {
            // The Desgin and Chapter branches both preview the chapter's design HTML under its own
            // chapterId.
            previewJson = webHtmlService.createPreviewHtml(dmModelId, reportId, chapterId, sourceHtmlNode);
        } else if (PreviewFormType.Module.getType().equals(previewFormType)) {
            // Module previews reset chapterId to 0, so the preview comes from docUrl alone, the
            // page config gets a generated id, and the final save is keyed by chapter 0.
            chapterId = 0l;
            sourceHtmlNode = webHtmlService.getHtmlByUrl(docUrl);
            previewJson = webHtmlService.createPreviewHtml(dmModelId, reportId, chapterId, sourceHtmlNode);
        } else if (PreviewFormType.Chapter.getType().equals(previewFormType)) {
            previewJson = webHtmlService.createPreviewHtml(dmModelId, reportId, chapterId, sourceHtmlNode);
        } else { //模板预览
            // A template preview covers every chapter of the template in sequence order; each
            // chapter with a url is previewed and saved on its own, then all of them are merged
            // into one previewJson.
            chapterId = 0l;
            Long templateId = LongUtil.toLong(previewResult.get("templateId"));
            List<QFilter> qFilters = new ArrayList<>(2);
            qFilters.add(new QFilter("model", "=", dmModelId));
            qFilters.add(new QFilter("template", "=", templateId));
            DynamicObjectCollection chapters = QueryServiceHelper.query("fidm_chapter",
                    "id,name,previewurl,url,modifytime",
                    qFilters.toArray(new QFilter[0]), "sequence");

            StringBuilder chapterHtml = new StringBuilder();
            JSONArray allChapterItemList = new JSONArray();
            String headHtml = "";
            String footHtml = "";
            for (DynamicObject chapter : chapters) {
                Long templateChapterId = chapter.getLong("id");
                String url = chapter.getString("url");
                // Chapters without a url are skipped entirely: they are neither previewed, saved
                // nor merged.
                if (StringUtils.isNotEmpty(url)) {
                    sourceHtmlNode = webHtmlService.getChapterDesginHtml(templateChapterId, url);
                    previewJson = webHtmlService.createPreviewHtml(dmModelId, reportId, templateChapterId, sourceHtmlNode);
                    HtmlNode previewHtmlNode = previewJson.getHtmlNode();
                    JSONArray previewItemList = previewJson.getItemList();
                    if (StringUtils.isNotEmpty(previewHtmlNode.getHtml())) {
                        chapterHtml.append(previewHtmlNode.getHtml());
                    }

                    if (previewItemList != null && previewItemList.size() > 0) {
                        allChapterItemList.addAll(previewItemList);
                    }

                    if (StringUtils.isNotEmpty(previewHtmlNode.getHeadHtml())) {
                        headHtml = previewHtmlNode.getHeadHtml();
                    }
                    if (StringUtils.isNotEmpty(previewHtmlNode.getFootHtml())) {
                        footHtml = previewHtmlNode.getFootHtml();
                    }
                    //保存每个章节的预览数据
                    webHtmlService.savePreviewHtml(dmModelId, reportId, templateChapterId, url, previewJson);
                }
            }
            // When no chapter had a url, previewJson is still the initial empty HtmlPreviewNode,
            // so the result is empty HTML and an empty item list.
            previewJson.setHtmlNode(new HtmlNode(chapterHtml.toString(), headHtml, footHtml));
            previewJson.setItemList(allChapterItemList);
        }


        // vue默认处理方式
        JSONObject pageConfig = getDefaultPageConfig(reportId, chapterId, previewJson.getHtmlNode());
        JSONArray itemList = previewJson.getItemList();
        // getDefaultPageConfig always returns a new object, so this save runs on every call that
        // reaches it. It is keyed by the current chapterId, which is 0 for Module and template
        // previews, and by docUrl.
        if (pageConfig != null) {
            webHtmlService.savePreviewHtml(dmModelId, reportId, chapterId, docUrl, previewJson);
        }

        return DisclosureVueHelper.dataPreviewResult(pageConfig, DisclosureServiceHelper.getI18n(),
                DisclosureServiceHelper.getItemListByNoDataResult(itemList),
                DisclosureServiceHelper.convertToBookList(itemList));
    }

    /**
     * Saves a template chapter from the page's event JSON, which must contain pageConfig. The save
     * operation handed to DisclosureServiceHelper.save ignores its argument and creates a document
     * URL from the edited HTML, items and bookmarks. The design HTML is stored only when that save
     * reports success, and that same flag is returned.
     */
    public static boolean saveTemplateChapter(Long dmModelId, Long chapterId, String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject pageConfig = jsonObject.getJSONObject("pageConfig");
        JSONArray itemList =  jsonObject.getJSONArray("itemList");
        JSONArray bookmarkList =  jsonObject.getJSONArray("bookmarkList");

        DynamicObject chapter = DisclosureServiceHelper.getChapter(chapterId);
        HtmlNode htmlNode = new HtmlNode(pageConfig.getString("html"), pageConfig.getString("headHtml"), pageConfig.getString("footHtml"));
        WebHtmlService webHtmlService = new WebHtmlService();
        ISaveOperation saveOperation = (c) -> webHtmlService.createUrlByHtml(chapterId, chapter.getString("name"), htmlNode, itemList, bookmarkList, true);

        // A page without a docId gets a new global id, so the design record is always stored under
        // some id.
        String docId = pageConfig.getString("docId");
        if (StringUtils.isEmpty(docId)) {
            docId = String.valueOf(GlobalIdUtil.genGlobalLongId());
        }
        Tuple<Boolean, String> result = DisclosureServiceHelper.save(dmModelId, chapterId, saveOperation, eventArgs, OpenWordEnum.WEB.getTypeToInt());
        if (result.item1) {
            // result.item2 from the save call is passed on to the design-HTML record together with
            // the docId.
            webHtmlService.saveTemplateDesginHtml(dmModelId, chapterId, docId, result.item2, htmlNode);
        }
        return result.item1;
    }


    /**
     * Opens the fidm_webpreview form as a main-window tab, passing previewResult, the model id and
     * the appId as custom parameters. A null previewResult opens nothing.
     */
    public static void previewByUrl(IFormView view, String appId, Long dmModelId, String name, Map<String, Object> previewResult) {
        if (previewResult == null) {
            return;
        }

        IFormView mainPageView = view.getMainView();
        IFormView parentView = view.getParentView();

        String formId = "fidm_webpreview";
        // The page id joins a generated id with the form id; if the main view already holds a view
        // under that id, that view is activated instead of opening a new one.
        String pageId = GlobalIdUtil.genStringId() + formId;
        String tips = ResManager.loadKDString("预览", "DisclosureServiceHelper_4", "fi-bcm-formplugin", new Object[0]);
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            view.sendFormAction(childFormView);
        } else {
            Map<String, Object> customParams = new HashMap<>(8);
            customParams.put("previewResult", previewResult);
            customParams.put("KEY_MODEL_ID", dmModelId);
            customParams.put("appId", appId);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(formId);
            formShowParameter.setCustomParams(customParams);
            //打开类型
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCaption(name + "-" + tips);
            formShowParameter.setPageId(pageId);
            // When a parent view exists, the form is shown through it and its actions are sent
            // back through this view; otherwise this view shows the form itself.
            if (parentView != null) {
                parentView.showForm(formShowParameter);
                view.sendFormAction(parentView);
            } else {
                view.showForm(formShowParameter);
            }
        }

    }


    /**
     * Builds the page config object for the web editor. For example, chapterId 0 gives a generated
     * string id and no chapter info, while chapterId 42 gives id "42" plus chapter info. reportId
     * is added only when positive, a new docId is created on every call, and the session token is
     * added only when it is non-empty.
     */
    public static JSONObject getDefaultPageConfig(Long reportId, Long chapterId, HtmlNode htmlNode) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("id", chapterId != null && chapterId > 0 ? chapterId.toString() : String.valueOf(GlobalIdUtil.genStringId()));
        if (reportId != null && reportId > 0) {
            dataObj.put("reportId", reportId);
        }
        if (chapterId != null && chapterId > 0) {
            DisclosureServiceHelper.setPageConfigForChapterInfo(dataObj, chapterId);
        }
        dataObj.put("docId", String.valueOf(GlobalIdUtil.genGlobalLongId()));
        dataObj.put("html", htmlNode.getHtml());
        dataObj.put("headHtml", htmlNode.getHeadHtml());
        dataObj.put("footHtml", htmlNode.getFootHtml());
        dataObj.put("type", WordViewEnum.WEB.getType());
        if (!StringUtil.isEmptyString(RequestContext.get().getGlobalSessionId())) {
            dataObj.put("token", RequestContext.get().getGlobalSessionId());
        }
        return dataObj;
    }


    /**
     * Saves a chapter edited inside a report. It creates a document URL from the edited HTML, the
     * stored item list and no bookmarks, then updates the chapter (WEB save type, new previewurl,
     * modify time) and stamps the report's modifier and time. Both records are saved in one
     * transaction before the preview JSON is refreshed outside it. It returns true or throws.
     */
    public static boolean saveReportChapter(Long reportId, Long chapterId, String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject pageConfig = jsonObject.getJSONObject("pageConfig");
        JSONArray itemList = new JSONArray();

        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        // A missing chapter stops the save before any URL or record is written.
        if (chapter == null) {
            throw new KDBizException(ResManager.loadKDString("章节数据不存在",
                    "DisclosureServiceHelper_3", "fi-bcm-formplugin",
                    new Object[0]));
        }
        Long dmModelId = chapter.getLong("model.id");

        HtmlNode htmlNode = new HtmlNode(pageConfig.getString("html"), pageConfig.getString("headHtml"), pageConfig.getString("footHtml"));
        WebHtmlService webHtmlService = new WebHtmlService();
        // 取报告章节的预览json数据
        DynamicObject reportJsonDy = webHtmlService.getChapterPreviewJsonObject(reportId, chapterId);
        if (reportJsonDy != null) {
            // Taking the item list from the stored preview keeps the existing component items when
            // only the HTML changes; with no stored preview, an empty list is used.
            itemList = JSON.parseObject(reportJsonDy.getString("content")).getJSONArray("itemList");
        }
        String docUrl = webHtmlService.createUrlByHtml(chapterId, chapter.getString("name"), htmlNode, itemList,null, false);

        // Marking the chapter as WEB-saved is what lets dataReportEdit reuse the stored preview
        // JSON next time.
        chapter.set("savewordtype", OpenWordEnum.WEB.getTypeToInt());
        chapter.set("previewurl", docUrl);
        chapter.set("modifytime", TimeServiceHelper.now());

        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        if (report != null) {
            report.set("modifier", RequestContext.get().getCurrUserId());
            report.set("modifytime", new Date());
        }

        // Any failure while saving marks the transaction for rollback and is rethrown as a
        // business exception carrying the original message, so neither record is left half-saved.
        try (TXHandle tx = TX.required()) {
            try {
                if (chapter != null) {
                    SaveServiceHelper.save(new DynamicObject[]{chapter});
                }
                if (report != null) {
                    SaveServiceHelper.save(new DynamicObject[]{report});
                }
            } catch (Exception e) {
                // 回滚
                tx.markRollback();
                throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
            }
        }

        HtmlPreviewNode previewJson = null;
        // With no stored preview, a fresh one is built from the edited HTML; otherwise the stored
        // item list is kept and only its HTML node is replaced, and either way the result is saved
        // with the new docUrl.
        if (reportJsonDy == null) {
            previewJson = webHtmlService.createPreviewHtml(dmModelId, reportId, chapterId, htmlNode);
        } else {
            // 生成预览的Html
            previewJson = JSON.parseObject(reportJsonDy.getString("content"), HtmlPreviewNode.class);
            previewJson.setHtmlNode(htmlNode);
        }

        webHtmlService.savePreviewHtml(dmModelId, reportId, chapterId, docUrl, previewJson);

        return true;
    }


    /**
     * Runs component modelling again on the HTML currently in the editor and returns a payload in
     * the same shape as dataReportEdit. eventArgs must contain pageConfig, and the rebuilt preview
     * is not saved here.
     */
    public static JSONObject resetModule(Long dmModelId, Long reportId, Long chapterId, String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject pageConfig = jsonObject.getJSONObject("pageConfig");
        HtmlNode htmlNode = new HtmlNode(pageConfig.getString("html"), pageConfig.getString("headHtml"), pageConfig.getString("footHtml"));
        //重新走一次组件建模流程
        HtmlPreviewNode previewJson = new WebHtmlService().createPreviewHtmlByResetModule(dmModelId, reportId, chapterId, htmlNode);

        // vue默认处理方式
        pageConfig = getDefaultPageConfig(dmModelId, chapterId, previewJson.getHtmlNode());
        JSONArray itemList = previewJson.getItemList();
        if (itemList == null) {
            itemList = new JSONArray();
        }
        List<Map<String, Object>> dimList = DmSingleF7ServiceHelper.getDimList(dmModelId);
        Object gpt = DiscloseGPTService.getGptConfig();
        return DisclosureVueHelper.dataChapterPreviewResult(DisclosureServiceHelper.getItemListByNoDataResult(itemList),
                DisclosureServiceHelper.convertToBookList(itemList),
                pageConfig, gpt, dimList, DisclosureServiceHelper.getI18n());
    }

    /**
     * Returns one component item from a report's stored result data, found by model, report,
     * chapter and the report-result type in the word history. It throws when the record is missing
     * or when no item id matches moduleId.
     */
    public static JSONObject getModuleByReport(Long dmModelId, Long reportId, Long chapterId, Long moduleId) {
        // 在历史记录中查询该章节的报告结果数据
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model", "=", dmModelId));
        qFilters.add(new QFilter("reportId", "=", reportId));
        qFilters.add(new QFilter("chapterId", "=", chapterId));
        qFilters.add(new QFilter("type", "=", WordDataType.ReportResultJson.getType()));
        DynamicObject reportResult = QueryServiceHelper.queryOne("fidm_word_history",
                "id,content", qFilters.toArray(new QFilter[0]));
        if (reportResult == null) {
            throw new KDBizException(ResManager.loadKDString("报告中的组件数据残缺，可能为旧版本不支持，请检查！", "DisclosureServiceHelper_17",
                    "fi-bcm-formplugin", new Object[0]));
        }
        JSONArray itemList = null;
        JSONObject result = JSON.parseObject(reportResult.getString("content"));
        if (result != null) {
            itemList = result.getJSONArray("itemList");
        }
        // Null content or a missing itemList becomes an empty array, which leads to the not-found
        // exception below.
        if (itemList == null) {
            itemList = new JSONArray();
        }
        // Bookmark nodes are created over the whole list before the lookup, so the item returned
        // is the one as it stands after that call.
        WebModuleToNodeHelper.createBookmarkNodes(itemList);
        // Ids are compared as strings, ignoring case; for example, moduleId 123 matches an item
        // whose id is the number 123 or the text "123".
        JSONObject item = (JSONObject) itemList.stream().filter(m -> ((Map) m).get("id").toString().equalsIgnoreCase(String.valueOf(moduleId)))
                .findFirst().orElse(null);
        if (item == null) {
            throw new KDBizException(ResManager.loadKDString("页面组件对应组件数据查找失败，可能为旧版本不支持，请检查！", "DisclosureServiceHelper_18",
                    "fi-bcm-formplugin", new Object[0]));
        }
        return item;
    }


}
