/*
 * Routes every request to preview, view or edit a disclosure report, or to design a report
 * template, to the page that fits the configured document editor type. Each public entry point
 * reads the editor type from DMConfigServiceHelper and compares it with the WPS, WPSPLUGIN and
 * WEBOFFICE enum types; any other value falls through to the plain web page branch. The branches
 * then either build a FormShowParameter and show it through the parent view, open a WebOffice
 * browser URL, or hand off to an editor-specific service helper. The WPS branches, and the IE
 * branch for WebOffice templates, use a fixed page id so that an already open tab is found and
 * activated instead of a second one being opened. The WPS plugin branches instead open an
 * intermediate page that receives the target form id and the names of the parameters it should
 * forward.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.helper.WebOfficeBrowserHelper;
import kd.bos.mvc.form.helper.WebOfficeBrowserParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DocumentFormType;
import kd.fi.bcm.business.disclosure.enums.OpenWordEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.disclosure.config.DMConfigServiceHelper;
import kd.fi.bcm.formplugin.disclosure.web.WebServiceHelper;
import kd.fi.bcm.formplugin.disclosure.weboffice.WebOfficeServiceHelper;
import kd.fi.bcm.formplugin.disclosure.wps.WpsServiceHelper;
import kd.fi.bcm.formplugin.disclosure.wpsplugin.WpsPluginServiceHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * All members are static and no instance state is kept, so callers use the class directly and
 * calls do not depend on each other.
 */
public class DisclosurePageJumpHelper {
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DisclosurePageJumpHelper.class);


    /**
     * 根据预览地址预览单据/模板
     *
     * @param view          当前页面
     * @param dmModelId     模型id
     * @param name          单据/模板名称
     * @param previewResult 报告单据/模板的预览结果
     */
    public static void previewByUrl(IFormView view, Long dmModelId, String name, Map<String, Object> previewResult) {
        // A null preview result opens nothing and reports nothing to the user.
        if(previewResult==null){
            return;
        }
        // A missing "url" entry becomes an empty string, and the dispatch below still runs with
        // it; showPreviewDoc returns early in that case instead.
        String docUrl = previewResult.get("url") == null ? "" : previewResult.get("url").toString();
        // The editor type is read on every call, so a configuration change applies to the next
        // preview without any cached state here.
        String openType = DMConfigServiceHelper.getAndCheckOpenWordEnum();
        if (openType.equals(OpenWordEnum.WPS.getType())) {
            // The WPS viewer is given the raw document URL, the app id "fidm", the model id and
            // the display name.
            WpsServiceHelper.previewByUrl(view, "fidm", dmModelId, name, docUrl);
        } else if (openType.equals(OpenWordEnum.WPSPLUGIN.getType())) {
            // The plugin branch first derives a random file name from the given name, then uploads
            // the document at docUrl as a temporary file and previews the URL that upload returns,
            // passing the generated file name rather than the original name.
            String fileName =DisclosureFileHelper.getRandFileName(name,null);
            String url = DisclosureFileHelper.uploadTempFile(docUrl,fileName,true);
            WpsPluginServiceHelper.previewByUrl(view, dmModelId, fileName, url);
        } else if (openType.equals(OpenWordEnum.WEBOFFICE.getType())) {
            // The WebOffice branch needs only the document URL; the model id and name are not
            // passed on.
            WebOfficeServiceHelper.previewByUrl(view, docUrl);
        } else {
            // The default web branch receives the whole preview result map rather than only the
            // extracted URL, so any other keys in it reach WebServiceHelper.
            WebServiceHelper.previewByUrl(view, "fidm", dmModelId, name, previewResult);
        }
    }

    /**
     * 打开报告查看页面
     *
     * @param view
     * @param reportId   报告id
     * @param modelId    模型id
     * @param perm       权限
     */
    public static void openReportPage(IFormView view, Long reportId, Long modelId, String perm) {
        // Same four-way dispatch as previewByUrl, keyed on the configured editor type; the view,
        // report id, model id and permission string are passed unchanged to the chosen branch.
        String openType = DMConfigServiceHelper.getAndCheckOpenWordEnum();
        if (openType.equals(OpenWordEnum.WPS.getType())) {
            openReportPageByWps(view, reportId, modelId, perm);
        } else if (openType.equals(OpenWordEnum.WPSPLUGIN.getType())) {
            openReportPageByWpsPlugin(view, reportId, modelId, perm);
        } else if (openType.equals(OpenWordEnum.WEBOFFICE.getType())) {
            openReportPageByWebOffice(view, reportId, modelId, perm);
        } else {
            openReportPageByWeb(view, reportId, modelId, perm);
        }


    }

    /**
     * 打开网页报告查看页面
     *
     * @param view
     * @param reportId   报告id
     * @param modelId    模型id
     * @param perm       权限
     */
    private static void openReportPageByWeb(IFormView view, Long reportId, Long modelId, String perm) {
        // Only the parent view is used to show the page; when it is null this method opens
        // nothing.
        IFormView parentView = view.getParentView();
        String formId = "fidm_cat_webreport";
        // The page id joins the report id, the form id and a freshly generated global id, e.g.
        // report 101 gives "101fidm_cat_webreport" followed by a new id, so each call opens a
        // separate tab even for the same report.
        String pageId = reportId + formId + GlobalIdUtil.genGlobalLongId();
        // The report row is read only to get the tab caption; if no row matches, the caption is
        // empty but the page still opens.
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "id,name", new QFilter("id", "=", reportId).toArray());
        // The model id is stored under both "KEY_MODEL_ID" and "dmmodelid", and the same five keys
        // are set by every report view and edit branch.
        Map<String, Object> customParams = new HashMap(8);
        customParams.put("report_id", reportId);
        customParams.put("appId", "fidm");
        customParams.put("reportperm", perm);
        customParams.put("KEY_MODEL_ID", modelId);
        customParams.put("dmmodelid", modelId);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCaption(report == null ? "" : report.getString("name"));
        formShowParameter.setPageId(pageId);
        if (parentView != null) {
            parentView.showForm(formShowParameter);
            // Sending the parent view's form actions from this view makes the showForm queued on
            // the parent part of the current response.
            view.sendFormAction(parentView);
        }
    }

    /**
     * 打开weboffice报告查看页面
     *
     * @param view
     * @param reportId   报告id
     * @param modelId    模型id
     * @param perm       权限
     */
    private static void openReportPageByWebOffice(IFormView view, Long reportId, Long modelId, String perm) {
        Map<String, Object> customParams = new HashMap(8);
        customParams.put("report_id", reportId);
        customParams.put("appId", "fidm");
        customParams.put("reportperm", perm);
        customParams.put("KEY_MODEL_ID", modelId);
        customParams.put("dmmodelid", modelId);
        // The WebOffice branch opens the fidm_cat_report form through a browser URL built from the
        // same custom parameters; no report lookup or caption is needed here.
        WebOfficeBrowserParam webOfficeBrowserParam = new WebOfficeBrowserParam("fidm_cat_report");
        webOfficeBrowserParam.setParams(customParams);
        // The address bar is hidden on the opened WebOffice browser window.
        webOfficeBrowserParam.setHideAddressBar(true);
        String url = WebOfficeBrowserHelper.buildUrl(webOfficeBrowserParam);
        view.openUrl(url);
    }

    /**
     * 打开wps报告查看页面
     *
     * @param view
     * @param reportId   报告id
     * @param modelId    模型id
     * @param perm       权限
     */
    private static void openReportPageByWps(IFormView view, Long reportId, Long modelId, String perm) {
        // The main view is used to look up an already open tab, while the parent view is used to
        // open a new one.
        IFormView mainPageView = view.getMainView();
        IFormView parentView = view.getParentView();
        String formId = "fidm_cat_wpsreport";
        // The page id has no random part, e.g. report 101 gives "101fidm_cat_wpsreport", so a
        // repeated call for the same report finds the existing tab below.
        String pageId = reportId + formId;
        // When a tab with this page id is already open, it is activated and its actions are sent
        // with this response; no new page is built and the report is not queried again.
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            view.sendFormAction(childFormView);
        } else {
            // The report is queried only when a new tab is needed, and a missing row again leads
            // to an empty caption.
            DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "id,name", new QFilter("id", "=", reportId).toArray());
            Map<String, Object> customParams = new HashMap(8);
            customParams.put("report_id", reportId);
            customParams.put("appId", "fidm");
            customParams.put("reportperm", perm);
            customParams.put("KEY_MODEL_ID", modelId);
            customParams.put("dmmodelid", modelId);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(formId);
            formShowParameter.setCustomParams(customParams);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCaption(report == null ? "" : report.getString("name"));
            formShowParameter.setPageId(pageId);
            if (parentView != null) {
                parentView.showForm(formShowParameter);
                view.sendFormAction(parentView);
            }

        }

    }

    /**
     * 打开wps加强插件的报告查看页面
     *
     * @param view
     * @param reportId   报告id
     * @param modelId    模型id
     * @param perm       权限
     */
    private static void openReportPageByWpsPlugin(IFormView view, Long reportId, Long modelId, String perm) {
        Map<String, Object> customParams = new HashMap(8);
        customParams.put("report_id", reportId);
        customParams.put("appId", "fidm");
        customParams.put("reportperm", perm);
        customParams.put("KEY_MODEL_ID", modelId);
        customParams.put("dmmodelid", modelId);
        // The document form type tells the intermediate page that this request is a report
        // preview.
        customParams.put("documentFormType", DocumentFormType.RpeortPreview.getType());
        // The joined key list is built before "documentFormId" is added, so it names the six keys
        // set above but not documentFormId; since the map is a HashMap, the order of names in the
        // string is not fixed.
        customParams.put("middlePagefields",String.join(",",customParams.keySet()));
        // The intermediate page is told which report form to open next through this key.
        customParams.put("documentFormId","fidm_cat_wpspluginreport");
        IFormView parentView = view.getParentView();
        // The intermediate form, not the report form, is what gets shown here; a new global id
        // makes its page id unique on every call.
        String formId ="fidm_wpsplugin_middle";
        String pageId = formId + GlobalIdUtil.genGlobalLongId();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(customParams);
        // The intermediate page is shown with the ToolTips show type rather than as a new main
        // tab.
        formShowParameter.getOpenStyle().setShowType(ShowType.ToolTips);
        formShowParameter.setPageId(pageId);
        // Without a parent view nothing is shown.
        if (parentView != null) {
            parentView.showForm(formShowParameter);
            view.sendFormAction(parentView);
        }

    }


    /**
     * 打开报告编辑页面
     *
     * @param view
     * @param reportId   报告id
     * @param modelId    模型id
     * @param perm       权限
     */
    public static void openEditPage(IFormView view, Long reportId, Long modelId, String perm) {
        // Same four-way dispatch as openReportPage, but each branch opens an edit form instead of
        // a view form.
        String openType = DMConfigServiceHelper.getAndCheckOpenWordEnum();
        if (openType.equals(OpenWordEnum.WPS.getType())) {
            openEditPageByWps(view, reportId, modelId, perm);
        } else if (openType.equals(OpenWordEnum.WPSPLUGIN.getType())) {
            openEditPageByWpsPlugin(view, reportId, modelId, perm);
        } else if (openType.equals(OpenWordEnum.WEBOFFICE.getType())) {
            openEditPageByWebOffice(view, reportId, modelId, perm);
        } else {
            openEditPageByWeb(view, reportId, modelId, perm);
        }
    }

    /**
     * 打开网页报告编辑页面
     *
     * @param view
     * @param reportId   报告id
     * @param modelId    模型id
     * @param perm       权限
     */
    private static void openEditPageByWeb(IFormView view, Long reportId, Long modelId, String perm) {
        IFormView parentView = view.getParentView();
        String formId = "fidm_webreport_edit";
        // A fresh global id in the page id means every edit request opens its own tab.
        String pageId = reportId + formId + GlobalIdUtil.genGlobalLongId();
        // The localized word for "edit" is appended to the report name in the tab caption.
        String titleTips = ResManager.loadKDString("编辑", "DmMyReportListPlugin_25", "fi-bcm-formplugin");
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "id,name", new QFilter("id", "=", reportId).toArray());
        Map<String, Object> customParams = new HashMap(8);
        customParams.put("report_id", reportId);
        customParams.put("appId", "fidm");
        customParams.put("KEY_MODEL_ID", modelId);
        customParams.put("reportperm", perm);
        customParams.put("dmmodelid", modelId);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The ternary covers the whole concatenation, so a missing report gives an empty caption
        // with no suffix, while a report named "Q1" gives "Q1-" followed by the localized edit
        // text.
        formShowParameter.setCaption(report == null ? "" : report.getString("name") + "-" + titleTips);
        formShowParameter.setPageId(pageId);
        if (parentView != null) {
            parentView.showForm(formShowParameter);
            view.sendFormAction(parentView);
        } else {
            view.showForm(formShowParameter);
        }
    }

    /**
     * 打开wps加强插件的报告编辑页面
     *
     * @param view
     * @param reportId   报告id
     * @param modelId    模型id
     * @param perm       权限
     */
    private static void openEditPageByWpsPlugin(IFormView view, Long reportId, Long modelId, String perm) {
        Map<String, Object> customParams = new HashMap(8);
        customParams.put("report_id", reportId);
        customParams.put("appId", "fidm");
        customParams.put("KEY_MODEL_ID", modelId);
        customParams.put("reportperm", perm);
        customParams.put("dmmodelid", modelId);
        // Marks the request as a report edit so the intermediate page treats it differently from
        // the preview request built in openReportPageByWpsPlugin.
        customParams.put("documentFormType", DocumentFormType.RpeortEdit.getType());
        // As in the preview branch, the list holds the six keys set so far and leaves out
        // documentFormId, which is added next.
        customParams.put("middlePagefields",String.join(",",customParams.keySet()));
        // The intermediate page is pointed at the plugin edit form for reports.
        customParams.put("documentFormId","fidm_wpspluginreport_edit");
        IFormView parentView = view.getParentView();
        String formId ="fidm_wpsplugin_middle";
        // Each call gets a new intermediate page id, so plugin edit requests are never reused.
        String pageId = formId + GlobalIdUtil.genGlobalLongId();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(customParams);
        // The intermediate page is again shown with the ToolTips show type.
        formShowParameter.getOpenStyle().setShowType(ShowType.ToolTips);
        formShowParameter.setPageId(pageId);
        if (parentView != null) {
            parentView.showForm(formShowParameter);
            view.sendFormAction(parentView);
        }

    }

    /**
     * 打开wps报告编辑页面
     *
     * @param view
     * @param reportId   报告id
     * @param modelId    模型id
     * @param perm       权限
     */
    private static void openEditPageByWps(IFormView view, Long reportId, Long modelId, String perm) {
        IFormView mainPageView = view.getMainView();
        IFormView parentView = view.getParentView();
        String formId = "fidm_wpsreport_edit";
        // The fixed page id, e.g. "101fidm_wpsreport_edit" for report 101, lets a second edit
        // request for the same report bring the open tab forward.
        String pageId = reportId + formId;
        String titleTips = ResManager.loadKDString("编辑", "DmMyReportListPlugin_25", "fi-bcm-formplugin");
        // An existing tab is activated as it is, so its caption and parameters are not refreshed.
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            view.sendFormAction(childFormView);
        } else {
            DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "id,name", new QFilter("id", "=", reportId).toArray());
            Map<String, Object> customParams = new HashMap(8);
            customParams.put("report_id", reportId);
            customParams.put("appId", "fidm");
            customParams.put("KEY_MODEL_ID", modelId);
            customParams.put("reportperm", perm);
            customParams.put("dmmodelid", modelId);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(formId);
            formShowParameter.setCustomParams(customParams);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Same caption rule as the web edit page: an empty caption for a missing report,
            // otherwise the name, a hyphen and the localized edit text.
            formShowParameter.setCaption(report == null ? "" : report.getString("name") + "-" + titleTips);
            formShowParameter.setPageId(pageId);
            if (parentView != null) {
                parentView.showForm(formShowParameter);
                view.sendFormAction(parentView);
            }
        }

    }

    /**
     * 打开weboffice报告编辑页面
     *
     * @param view
     * @param reportId   报告id
     * @param modelId    模型id
     * @param perm       权限
     */
    private static void openEditPageByWebOffice(IFormView view, Long reportId, Long modelId, String perm) {
        Map<String, Object> customParams = new HashMap(8);
        customParams.put("report_id", reportId);
        customParams.put("appId", "fidm");
        customParams.put("KEY_MODEL_ID", modelId);
        customParams.put("reportperm", perm);
        customParams.put("dmmodelid", modelId);
        // The WebOffice edit branch targets the fidm_report_edit form and carries the same five
        // report parameters inside the built URL.
        WebOfficeBrowserParam webOfficeBrowserParam = new WebOfficeBrowserParam("fidm_report_edit");
        webOfficeBrowserParam.setParams(customParams);
        webOfficeBrowserParam.setHideAddressBar(true);
        String url = WebOfficeBrowserHelper.buildUrl(webOfficeBrowserParam);
        view.openUrl(url);
    }

    /**
     * 打开报告模板设计界面
     *
     * @param view       当前页面
     * @param modelId    模型id
     * @param templateId 模板id
     * @param perm       权限
     */
    public static void showTemplateEdit(IFormView view, Long modelId, Long templateId, String perm) {
        // Dispatches template design requests on the configured editor type in the same way as the
        // report entry points.
        String openType = DMConfigServiceHelper.getAndCheckOpenWordEnum();
        if (openType.equals(OpenWordEnum.WPS.getType())) {
            showTemplateEditByWps(view, modelId, templateId, perm);
        } else if (openType.equals(OpenWordEnum.WPSPLUGIN.getType())) {
            showTemplateEditByWpsPlugin(view, modelId, templateId, perm);
        } else if (openType.equals(OpenWordEnum.WEBOFFICE.getType())) {
            showTemplateEditByWebOffice(view, modelId, templateId, perm);
        } else {
            showTemplateEditByWeb(view, modelId, templateId, perm);
        }

    }

    /**
     * 打开网页报告模板设计界面
     *
     * @param view       当前页面
     * @param modelId    模型id
     * @param templateId 模板id
     * @param perm       权限
     */
    private static void showTemplateEditByWeb(IFormView view, Long modelId, Long templateId, String perm) {
        // The template row supplies its id, number and name; when no row matches the id, the
        // method returns and no designer opens, and each of the four template branches starts the
        // same way.
        DynamicObject templateDy = QueryServiceHelper.queryOne("fidm_template", "id, name, number", new QFilter("id", "=", templateId).toArray());
        if (templateDy == null) {
            return;
        }
        IFormView parentView = view.getParentView();
        String formId = "fidm_webdesign";
        // A fresh global id in the page id means the web designer opens a new tab on every call.
        String pageId = templateId + formId + GlobalIdUtil.genGlobalLongId();
        Map<String, Object> customParams = new HashMap(8);
        // Template pages take "templateID", "number", "fileName" and "catalogPerm" instead of the
        // report keys, and they set only "KEY_MODEL_ID" for the model, not "dmmodelid".
        customParams.put("templateID", templateDy.get("id"));
        customParams.put("number", templateDy.getString("number"));
        customParams.put("fileName", templateDy.getString("name"));
        customParams.put("appId", "fidm");
        customParams.put("catalogPerm", perm);
        customParams.put("KEY_MODEL_ID", modelId);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The tab caption is the template name.
        formShowParameter.setCaption(templateDy.getString("name"));
        formShowParameter.setPageId(pageId);
        if (parentView != null) {
            parentView.showForm(formShowParameter);
            view.sendFormAction(parentView);
        }
    }

    /**
     * 打开weboffice报告模板设计界面
     *
     * @param view       当前页面
     * @param modelId    模型id
     * @param templateId 模板id
     * @param perm       权限
     */
    private static void showTemplateEditByWebOffice(IFormView view, Long modelId, Long templateId, String perm) {
        DynamicObject templateDy = QueryServiceHelper.queryOne("fidm_template", "id, name, number", new QFilter("id", "=", templateId).toArray());
        if (templateDy == null) {
            return;
        }

        Map<String, Object> customParams = new HashMap(8);
        customParams.put("templateID", templateDy.get("id"));
        customParams.put("number", templateDy.getString("number"));
        customParams.put("fileName", templateDy.getString("name"));
        customParams.put("appId", "fidm");
        customParams.put("catalogPerm", perm);
        customParams.put("KEY_MODEL_ID", modelId);
        String formId = "fidm_webofficedesign";
        // The request user agent decides how the WebOffice designer opens.
        String userAgent = RequestContext.get().getUserAgent();
        // IE浏览器在页签中打开，其他浏览器通过weboffice地址打开
        if (userAgent.contains("MSIE") || userAgent.contains("Trident")) {
            IFormView mainPageView = view.getMainView();
            IFormView parentView = view.getParentView();
            // In the IE branch the page id is fixed, e.g. template 7 gives
            // "7fidm_webofficedesign", so an open designer tab for that template is reused.
            String pageId = templateId + formId;

            // An open tab is activated and its actions are sent with this response; otherwise a
            // new main tab is shown through the parent view.
            if (mainPageView != null && mainPageView.getView(pageId) != null) {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                view.sendFormAction(childFormView);
            } else {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId(formId);
                formShowParameter.setCustomParams(customParams);
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCaption(templateDy.getString("name"));
                formShowParameter.setPageId(pageId);
                if (parentView != null) {
                    parentView.showForm(formShowParameter);
                    view.sendFormAction(parentView);
                }
            }

        } else {
            // Browsers other than IE get a WebOffice browser URL for the same form id with the
            // same parameters and a hidden address bar.
            WebOfficeBrowserParam webOfficeBrowserParam = new WebOfficeBrowserParam(formId);
            webOfficeBrowserParam.setParams(customParams);
            webOfficeBrowserParam.setHideAddressBar(true);
            String url = WebOfficeBrowserHelper.buildUrl(webOfficeBrowserParam);
            view.openUrl(url);

        }


    }

    /**
     * 打开wps报告模板设计界面
     *
     * @param view       当前页面
     * @param modelId    模型id
     * @param templateId 模板id
     * @param perm       权限
     */
    private static void showTemplateEditByWps(IFormView view, Long modelId, Long templateId, String perm) {
        DynamicObject templateDy = QueryServiceHelper.queryOne("fidm_template", "id, name, number", new QFilter("id", "=", templateId).toArray());
        if (templateDy == null) {
            return;
        }
        IFormView mainPageView = view.getMainView();
        IFormView parentView = view.getParentView();
        String formId = "fidm_wpsdesign";
        // A fixed page id, e.g. "7fidm_wpsdesign", makes repeated WPS design requests for one
        // template bring back the same tab.
        String pageId = templateId + formId;
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            view.sendFormAction(childFormView);
        } else {
            // The parameters are built only when a new tab is needed, so an already open designer
            // keeps the parameters it was first opened with.
            Map<String, Object> customParams = new HashMap(8);
            customParams.put("templateID", templateDy.get("id"));
            customParams.put("number", templateDy.getString("number"));
            customParams.put("fileName", templateDy.getString("name"));
            customParams.put("appId", "fidm");
            customParams.put("catalogPerm", perm);
            customParams.put("KEY_MODEL_ID", modelId);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(formId);
            formShowParameter.setCustomParams(customParams);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCaption(templateDy.getString("name"));
            formShowParameter.setPageId(pageId);
            if (parentView != null) {
                parentView.showForm(formShowParameter);
                view.sendFormAction(parentView);
            }

        }

    }

    /**
     * 打开wps加强控件报告模板设计界面
     *
     * @param view       当前页面
     * @param modelId    模型id
     * @param templateId 模板id
     * @param perm       权限
     */
    private static void showTemplateEditByWpsPlugin(IFormView view, Long modelId, Long templateId, String perm) {
        DynamicObject templateDy = QueryServiceHelper.queryOne("fidm_template", "id, name, number", new QFilter("id", "=", templateId).toArray());
        if (templateDy == null) {
            return;
        }
        // 对模板的目录进行一下初始化
        DisclosureServiceHelper.initTemplateDefaultChapter(templateId);
        Map<String, Object> customParams = new HashMap(8);
        customParams.put("templateID", templateDy.get("id"));
        customParams.put("number", templateDy.getString("number"));
        customParams.put("fileName", templateDy.getString("name"));
        customParams.put("appId", "fidm");
        customParams.put("catalogPerm", perm);
        customParams.put("KEY_MODEL_ID", modelId);
        // The document form type marks this as a design edit for the intermediate page.
        customParams.put("documentFormType", DocumentFormType.DesginEdit.getType());
        // At this point the map holds seven keys (templateID, number, fileName, appId,
        // catalogPerm, KEY_MODEL_ID and documentFormType), and these are the names joined here;
        // documentFormId is added afterwards and is not listed.
        customParams.put("middlePagefields",String.join(",",customParams.keySet()));
        // The intermediate page is pointed at the plugin template design form.
        customParams.put("documentFormId","fidm_wpsplugindesign");
        IFormView parentView = view.getParentView();
        String formId ="fidm_wpsplugin_middle";
        // A new global id each time means plugin design requests always open a new intermediate
        // page.
        String pageId = formId + GlobalIdUtil.genGlobalLongId();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.getOpenStyle().setShowType(ShowType.ToolTips);
        formShowParameter.setPageId(pageId);
        if (parentView != null) {
            parentView.showForm(formShowParameter);
            view.sendFormAction(parentView);
        }
    }


    /**
     * 展示子报告预览
     *
     * @param view
     * @param dmModelId 模型id
     * @param previewResult  子报告预览url信息
     * @param title
     */
    public static void showPreviewDoc(IFormView view, Long dmModelId, Map<String, Object> previewResult, String title) {
        // A null result opens nothing.
        if(previewResult==null){
            return;
        }
        String docUrl = previewResult.get("url") == null ? "" : previewResult.get("url").toString();
        // Unlike previewByUrl, an absent or empty URL stops here, so none of the editor branches
        // is reached without a document address.
        if (StringUtil.isEmptyString(docUrl)) {
            return;
        }
        String openType = DMConfigServiceHelper.getAndCheckOpenWordEnum();
        if (openType.equals(OpenWordEnum.WPS.getType())) {
            // The WPS branch takes the title as the display name for the document.
            WpsServiceHelper.previewByUrl(view, "fidm", dmModelId, title, docUrl);
        } else if (openType.equals(OpenWordEnum.WPSPLUGIN.getType())) {
            // The random file name is used only for the temporary upload; the preview itself is
            // given the title and the uploaded file's URL.
            String fileName =DisclosureFileHelper.getRandFileName(title,null);
            String url = DisclosureFileHelper.uploadTempFile(docUrl,fileName,true);
            WpsPluginServiceHelper.previewByUrl(view, dmModelId, title, url);
        } else if (openType.equals(OpenWordEnum.WEBOFFICE.getType())) {
            // WebOffice previews go through the local helper below, which opens a dedicated
            // preview form.
            showPreviewDocByWebOffic(view, docUrl);
        } else {
            // The web branch again gets the whole preview result map, not just the URL.
            WebServiceHelper.previewByUrl(view, "fidm", dmModelId, title, previewResult);
        }
    }

    /**
     * 打开weboffice报告子报告预览页面
     *
     * @param view
     */
    private static void showPreviewDocByWebOffic(IFormView view, String url) {
        // The document URL is passed as the single "url" parameter of the fidm_docpreview form,
        // which is opened through a built WebOffice browser URL with the address bar hidden.
        WebOfficeBrowserParam webOfficeBrowserParam = new WebOfficeBrowserParam("fidm_docpreview");
        Map<String, Object> params = new HashMap(4);
        params.put("url", url);
        webOfficeBrowserParam.setParams(params);
        webOfficeBrowserParam.setHideAddressBar(true);
        String url1 = WebOfficeBrowserHelper.buildUrl(webOfficeBrowserParam);
        // The WebOffice browser URL built above is opened, not the raw document URL passed in.
        view.openUrl(url1);
    }

}
