/*
 * Runs the editing page for a disclosure report's chapters: three chapter trees (all, draft,
 * finalized) sit under a tab control, a toolbar drives save, finalize/draft toggle, download,
 * refresh, reset and exit, and an embedded custom control exchanges events with the client
 * component. Shared state lives in the page cache: the chapter finalize-status map, the current
 * and pending tree node, the pending operation key, the sets of chapters locked by this page or
 * found locked by others, and the cached chapter permission. Chapter and tab switches call
 * isDocChanged, which is empty here; the switch only proceeds when isDocChangedResult later routes
 * a real or simulated Yes into confirmCallBack, using the KEY_OPERATION value stored beforehand.
 * Edit locks are taken in refreshIsCheckItemBtn and released on chapter change, tab change, status
 * toggle and page release.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.common.enums.disclosure.MyReportStatusEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.disclosure.gpt.DiscloseGPTService;
import kd.fi.bcm.formplugin.disclosure.report.ReportChapterHelper;
import kd.fi.bcm.formplugin.disclosure.report.ReportF7Utils;
import kd.fi.bcm.formplugin.disclosure.util.WordToPdfUtils;
import kd.fi.bcm.formplugin.disclosure.web.WebServiceHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Form plugin that ties the tree clicks, tab switches, toolbar clicks and custom-control events to
 * a chapter edit lock on the "fidm_webreport_edit" mutex and to the report records in
 * "fidm_report" and "fidm_chapter"; subclasses fill in the document hooks such as saveDoc,
 * dataInit, isDocChanged and resetDataOper.
 */
public class AbstractReportEidtPlugin extends AbstractBaseDMFormPlugin implements TreeNodeClickListener, TabSelectListener, MainPage {

    /**
     * Model field; initModel fills it from the KEY_MODEL_ID custom parameter and then disables it.
     */
    protected static final String CTL_MODEL = "model";
    protected static final String BTN_SAVE = "btn_save";
    protected static final String BTN_FINALIZE = "btn_finalize";
    protected static final String BTN_DRAFT = "btn_draft";
    protected static final String BTN_DOWNLOADWORD = "btn_downloadword";
    protected static final String BTN_DOWNLOADPDF = "btn_downloadpdf";
    protected static final String BTN_CHAPTER_INFO = "btn_chapter_info";
    protected static final String BTN_REFRESH = "btn_refresh";
    protected static final String BTN_RESET = "btn_reset";
    protected static final String BTN_EXIT = "btn_exit";
    /**
     * Key of the custom control that talks to the client component; SendToVue writes replies into
     * it.
     */
    protected static final String CTL_CUSTOMCONTROLAP = "customcontrolap";
    protected static final String BTN_CLICK_CHAPTER_TAB = "btn_click_chapter_tab";
    /**
     * Operation value stored under KEY_OPERATION when a tree node is clicked; isDocChangedResult
     * maps it to CALLBACKID_CHAPTER_REFRESH.
     */
    protected static final String BTN_CLICK_CHAPTER = "btn_click_chapte";
    /**
     * The three tree keys below pair one-to-one with the three tab keys through
     * getChapterTreeName.
     */
    protected static final String chapter_treeview_all = "chapter_treeview_all";
    protected static final String chapter_treeview_draft = "chapter_treeview_draft";
    protected static final String chapter_treeview_finalize = "chapter_treeview_finalize";
    /**
     * Key of the tab container whose current tab selects which chapter tree is in use.
     */
    protected static final String ctl_tab_report_chapter = "tabap";
    protected static final String ctl_tab_chapter_all = "chapter_all";
    protected static final String ctl_tab_chapter_draft = "chapter_draft";
    protected static final String ctl_tab_chapter_finalize = "chapter_finalize";
    protected static final String PARAM_REPORT_ID = "report_id";
    protected static final String REPORTCHAPTER_BASEINFO_CLOSED = "REPORTCHAPTER_BASEINFO_CLOSED";
    protected static final String REPORT_RESET_CLOSEDCALLBACK = "REPORT_RESET_CLOSEDCALLBACK";
    protected static final String CALLBACKID_REPORT_REFRESH = "callbackid_report_refresh";
    protected static final String CALLBACKID_CHAPTER_REFRESH = "callbackid_chapter_refresh";
    protected static final String CALLBACKID_CHAPTER_CLOSE = "callbackid_chapter_close";
    protected static final String KEY_DESIGN_SELECTNODE = "KEY_DESIGN_SELECTNODE";
    protected static final String KEY_DESIGN_SELECTNODE_NEW = "KEY_DESIGN_SELECTNODE_NEW";
    protected static final String KEY_DESIGN_SELECTTAB = "KEY_DESIGN_SELECTTAB";
    protected static final String KEY_DESIGN_SELECTTAB_NEW = "KEY_DESIGN_SELECTTAB_NEW";
    protected static final String KEY_CHAPTERLIST_SIZE = "KEY_CHAPTERLIST_SIZE";
    protected static final String KEY_OPERATION = "KEY_OPERATION";
    protected static final String KEY_CHAPTER_VUE = "KEY_CHAPTER_VUE";
    /**
     * Page-cache key read as the caption of the tree root; when nothing is cached a default
     * caption is used.
     */
    protected static final String Report_Name = "Report_Name";
    /**
     * Page-cache key of a JSON map from chapter id to Boolean, true when the chapter is finalized;
     * because JSON object keys are strings, lookups use keys such as "1024", not Long values.
     */
    protected static final String Report_Chapters_StatusMap = "Report_Chapters_StatusMap";
    /**
     * Page-cache key of the set of chapter ids that lockChapter found locked by someone other than
     * this page.
     */
    protected static final String OTHLOCKEDCHAPTER = "othlockedchapter";
    /**
     * Page-cache key of the set of chapter ids whose mutex lock this page holds; releaseChapter
     * only releases ids found in this set.
     */
    protected static final String CURLOCKEDCHAPTER = "curlockedchapter";
    /**
     * Operation key passed with every MutexServiceHelper request, lookup and release, so locks
     * taken and released here match.
     */
    protected static final String MODIFYOPERATE = "modify";
    /**
     * Key read from the mutex lock-info map to find the user holding a chapter.
     */
    protected static final String USERID = "userid";
    protected static final String NAME = "name";
    /**
     * Page-cache key holding READWRITE or ONLYREAD for the selected chapter, written by
     * cacheChapterPerm and checked by checkPerm.
     */
    protected static final String CHAPTERPERM = "chapterperm";
    /**
     * Permission value meaning read only; both the chapter and report permission are compared
     * against it.
     */
    protected static final String ONLYREAD = "2";
    protected static final String READWRITE = "1";

    /**
     * Registers this plugin on all three trees so treeNodeClick receives clicks from whichever
     * tree belongs to the current tab.
     */
    @Override
    public void initialize() {
        super.initialize();
        TreeView treeViewAll = getView().getControl(chapter_treeview_all);
        treeViewAll.addTreeNodeClickListener(this);
        TreeView treeViewDraft = getView().getControl(chapter_treeview_draft);
        treeViewDraft.addTreeNodeClickListener(this);
        TreeView treeViewFinalize = getView().getControl(chapter_treeview_finalize);
        treeViewFinalize.addTreeNodeClickListener(this);
    }

    /**
     * The application id is reset before the superclass registers its listeners; toolbar clicks
     * then reach itemClick and tab changes reach tabSelected.
     */
    @Override
    public void registerListener(EventObject e) {
        resetAppId();
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
    }

    /**
     * Order matters here: the model and parameters are set first, then the tree build fills the
     * status map and permission cache, and only after that can refreshIsCheckItemBtn decide on
     * buttons and the edit lock.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Sets the app id from the "appId" custom parameter without checking the business app id
        // that resetAppId prefers.
        getView().getFormShowParameter().setAppId( (String) getView().getFormShowParameter().getCustomParam("appId"));
        initModel();
        initParamsF7();
        refreshChapterTree(getCurrentTab());
        checkReportStatus();
        dataInit();
        refreshIsCheckItemBtn();
    }

    /**
     * 操作前校验 ： 报告已锁定无法操作、章节已定稿无法操作、当前根节点无法操作
     */
    protected Boolean checkReportAndChapterStatus(){
        String selectedNodeId = getSelectNodeId(getChapterTreeName(getCurrentTab()));
        // "0" is the id initChapterTree gives the root node, which is never edited as a chapter.
        if ("0".equals(selectedNodeId)) {
            return Boolean.FALSE;
        }
        if (!checkReportBeforeLocked()) {
            return Boolean.FALSE;
        }
        if (!checkChapterBeforeLocked()) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * The report passes only when isedit is "0", status is "1" and checkReportPerm returns an
     * empty string; a missing report id fails at once.
     */
    protected Boolean checkReportBeforeLocked() {
        Long reportId = getReportId();
        if (Objects.isNull(reportId)) {
            return Boolean.FALSE;
        }
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report","id,status,isedit", new QFilter("id", "=", reportId).toArray());
        String status = report.getString("status");
        String isedit = report.getString("isedit");
        if (!"0".equals(isedit)) {
            return Boolean.FALSE;
        }
        if (!"1".equals(status)) {
            return Boolean.FALSE;
        }
        // A non-empty result from checkReportPerm is treated throughout this class as lacking
        // read-write permission on the report.
        if (!StringUtil.isEmptyString(checkReportPerm())){
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Returns FALSE when the status map is not cached yet, and TRUE when no chapter is selected;
     * otherwise the chapter's finalized flag decides.
     */
    protected Boolean checkChapterBeforeLocked() {
        String chapterStatus = getPageCache().get(Report_Chapters_StatusMap);
        if (StringUtils.isEmpty(chapterStatus)) {
            return Boolean.FALSE;
        }
        Map<String,Boolean> statusMap = (Map<String,Boolean>)SerializationUtils.fromJsonString(chapterStatus, Map.class);
        Long chapterId = getSelectChapterId();
        if (Objects.nonNull(chapterId)) {
            // The id is turned into a string key to match the deserialized JSON map, e.g. chapter
            // 1024 is looked up as "1024".
            Boolean finalChapter = statusMap.get(chapterId + "");
            if (finalChapter) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Releases this page's lock on one chapter. If a "bos_datalock" row still exists for it, the
     * mutex is released and the shrunken set is written back only when the release succeeds, so a
     * failed release keeps the id cached. If no row exists, the id is just dropped from the cache.
     * Ids not in this page's set are left alone.
     */
    protected void releaseChapter(String chapterId) {
        String lockedChapterCache = getPageCache().get(CURLOCKEDCHAPTER);
        if (Objects.nonNull(lockedChapterCache)) {
            Set<String>  currentLockedChapter  = (Set<String>)SerializationUtils.fromJsonString(lockedChapterCache, Set.class);
            QFilter lockedChapterFilter = new QFilter("objectid", "=", chapterId);
            boolean lockedChapterExist = QueryServiceHelper.exists("bos_datalock",
                new QFilter[]{lockedChapterFilter});
            if (lockedChapterExist) {
                if (currentLockedChapter.remove(chapterId)) {
                    Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(chapterId,"fidm_webreport_edit",MODIFYOPERATE);
                    if (lockInfo != null && lockInfo.size() > 0) {
                        boolean isRelease = MutexServiceHelper.release(chapterId, "fidm_webreport_edit",MODIFYOPERATE);
                        if (isRelease) {
                            getPageCache().put(CURLOCKEDCHAPTER, SerializationUtils.toJsonString(currentLockedChapter));
                        }
                    }
                }
            } else {
                if (currentLockedChapter.remove(chapterId)) {
                    getPageCache().put(CURLOCKEDCHAPTER, SerializationUtils.toJsonString(currentLockedChapter));
                }
            }
        }
    }

    /**
     * Each releaseChapter call reads the cache again and works on its own copy, so removing ids
     * there does not disturb this loop over the set deserialized here.
     */
    protected void releaseChapterALL(){
        String lockedChapterCache = getPageCache().get(CURLOCKEDCHAPTER);
        if(StringUtils.isNotEmpty(lockedChapterCache)){
            Set<String>  currentLockedChapter  = (Set<String>)SerializationUtils.fromJsonString(lockedChapterCache, Set.class);
            for(String chapterStr:currentLockedChapter){
                if(StringUtils.isNotEmpty(chapterStr)){
                    releaseChapter(chapterStr);
                }
            }
        }
    }

    /**
     * Tries to take the edit lock on the selected chapter. When lock info already exists and the
     * id is not in this page's set, the holder is reported, the id is recorded as locked by others
     * and save is disabled. When no lock info exists, a new lock is requested and, on success,
     * added to this page's set.
     */
    protected void lockChapter() {
        Long selectChapterId = getSelectChapterId();
        if (Objects.nonNull(selectChapterId)) {
            String selectChapterIdStr = String.valueOf(selectChapterId);
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(selectChapterIdStr, "fidm_webreport_edit", MODIFYOPERATE);
            if (lockInfo != null && !lockInfo.isEmpty()) {
                String curLockedChapter = getPageCache().get(CURLOCKEDCHAPTER);
                if (Objects.nonNull(curLockedChapter)) {
                    Set<String> currentLockedChapter = (Set<String>)SerializationUtils.fromJsonString(curLockedChapter, Set.class);
                    // The chapter is already locked by this page, so nothing more is needed.
                    if (currentLockedChapter.contains(selectChapterIdStr)) {
                        return;
                    }
                }
                String lockedUserId = lockInfo.get(USERID);
                // The lock info's user id must be numeric, since it is parsed with Long.parseLong
                // to look up the holder's name.
                Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(lockedUserId));
                String currentUserName = (String) userInfo.get(NAME);
                if (kd.bos.util.StringUtils.isNotEmpty(currentUserName)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("当前章节已被%s锁定，请使用查看方式查看。","AbstractReportPlugin_0","fi-bcm-formplugin"),currentUserName));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("当前章节已锁定，请使用查看方式查看。","AbstractReportPlugin_1","fi-bcm-formplugin"));
                }
                String othLockedChapterStr = getPageCache().get(OTHLOCKEDCHAPTER);
                Set<String> othLockedChapter = new HashSet<>();
                if (Objects.nonNull(othLockedChapterStr)) {
                    othLockedChapter= (Set<String>)SerializationUtils.fromJsonString(othLockedChapterStr, Set.class);
                }
                othLockedChapter.add(selectChapterIdStr);
                getPageCache().put(OTHLOCKEDCHAPTER, SerializationUtils.toJsonString(othLockedChapter));
                // Disabling save here undoes the enable that refreshIsCheckItemBtn did just before
                // calling this method.
                getView().setEnable(Boolean.FALSE, BTN_SAVE);
            } else {
                // A failed request leaves the cache unchanged and save stays enabled.
                Boolean isLocked = MutexServiceHelper.request(selectChapterIdStr, "fidm_webreport_edit", MODIFYOPERATE);
                if (isLocked) {
                    String curLockedChapter = getPageCache().get(CURLOCKEDCHAPTER);
                    Set<String> currentLockedChapter = new HashSet<>();
                    if (Objects.nonNull(curLockedChapter)) {
                        currentLockedChapter = (Set<String>)SerializationUtils.fromJsonString(curLockedChapter, Set.class);
                    }
                    currentLockedChapter.add(selectChapterIdStr);
                    getPageCache().put(CURLOCKEDCHAPTER, SerializationUtils.toJsonString(currentLockedChapter));
                }
            }
        }
    }

    /**
     * Save and the finalize/draft toggle run only after checkPerm passes. Refresh and exit store
     * their operation key before calling isDocChanged, because isDocChangedResult reads that key
     * to pick the matching confirmation callback.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_SAVE:
                if (checkPerm()) {
                    saveDoc();
                }
                break;
            case BTN_FINALIZE:
            case BTN_DRAFT:
                if (checkPerm()) {
                    setCurrReportChapterStatus();
                }
                break;
            case BTN_DOWNLOADWORD:
            case BTN_DOWNLOADPDF:
                downloadReport(itemKey);
                break;
            case BTN_CHAPTER_INFO:
                modifyReportChapterInfo();
                break;
            case BTN_REFRESH:
                getPageCache().put(KEY_OPERATION,BTN_REFRESH);
                isDocChanged();
                break;
            case BTN_RESET:
                resetChapter();
                break;
            case BTN_EXIT:
                getPageCache().put(KEY_OPERATION,BTN_EXIT);
                isDocChanged();
                break;
            default:
                break;
        }
    }

    /**
     * 操作前校验权限  ：  报告关联的模型对于当前操作用户是否具有读写权限、报告章节的操作权限
     */
    protected boolean checkPerm(){
        String chapterPerm = getPageCache().get(CHAPTERPERM);
        if (!StringUtil.isEmptyString(checkReportPerm())) {
            getView().showTipNotification(ResManager.loadKDString("您没有该报告的读写权限。","AbstractReportPlugin_2","fi-bcm-formplugin"));
            return false;
        }
        if (ONLYREAD.equals(chapterPerm)){
            getView().showTipNotification(ResManager.loadKDString("您没有该章节的读写权限。","AbstractReportPlugin_3","fi-bcm-formplugin"));
            return false;
        }
        return true;
    }

    /**
    * 弹窗操作逻辑
    */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        switch (key) {
            case CALLBACKID_REPORT_REFRESH:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    // A refresh rebuilds the chapter tree of the current tab.
                    refreshChapterTree(getCurrentTab());
                    dataInit();
                    refreshIsCheckItemBtn();
                    getView().showSuccessNotification(ResManager.loadKDString("刷新成功。",
                            "AbstractReportPlugin_6", "fi-bcm-formplugin"));
                } else {
                    // Declining a refresh drops any pending node so a later confirmation cannot
                    // focus it.
                    setSelectNodeNewCache(null);
                }
                break;
            case CALLBACKID_CHAPTER_REFRESH:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    // Focusing the pending node also makes it the current-node cache through
                    // focusTreeNode, after which the pending cache is cleared and the document and
                    // lock state are rebuilt for it.
                    focusTreeNode(getSelectNodeNewCache());
                    setSelectNodeNewCache(null);
                    dataInit();
                    refreshIsCheckItemBtn();
                } else {
                    setSelectNodeNewCache(null);
                }
                break;
            case CALLBACKID_CHAPTER_CLOSE:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    this.getView().close();
                }
                break;
            case REPORT_RESET_CLOSEDCALLBACK:
                if (MessageBoxResult.Yes.equals(evt.getResult())) {//确认重置当前章节
                    resetDataOper();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        switch (actionId) {
            case REPORTCHAPTER_BASEINFO_CLOSED:
                if (Objects.nonNull(returnData)) {
                    refreshChapterTree(getCurrentTab());
                    dataInit();
                    refreshIsCheckItemBtn();
                    getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                            "AbstractReportPlugin_4", "fi-bcm-formplugin"));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        String eventName = evt.getEventName();
        String eventArgs = evt.getEventArgs();
        try {
            DisclosureConstants.CallBackType callBackType = DisclosureConstants.CallBackType.valueOf(eventName);
            putCallBackType(callBackType,eventArgs);
        } catch (Exception e) {
            // 非回调类型的事件名不缓存
        }
        if (eventName.equals(DisclosureConstants.CallBackType.EVENT_SAVE.toString())) {
            //保存
            evSave(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_DOCUMENT_CHANGED.toString())) {
            //文档已修改
            evDocumentChanged(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_FOCUS_BOOKMARK.toString())) {
            //聚焦书签
            evFocusBookMark(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_MODULEDATARESET.toString())) {
            //组件数据重置
            evModuleDataReset(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_AI_USER_COMMAND.toString())) {
            //Ai指令
            evAIUserCommand(eventArgs);
        } else if (eventName.equals(DisclosureConstants.CallBackType.EVENT_UPLOAD_IMAGE.toString())) {
            //上传图片
            evUploadImage(eventArgs);
        }
    }


    /**
     * Empty hook: at this level a save event from the client component does nothing beyond the
     * argument caching in customEvent.
     */
    protected void evSave(String eventArgs) {
    }

    protected void evDocumentChanged(String eventArgs) {
    }

    protected void evFocusBookMark(String eventArgs) {
    }

    protected void evModuleDataReset(String eventArgs) {
    }

    /**
     * Forwards an AI command to DiscloseGPTService and sends the result back to the client
     * component. For type "1" the "content" field holds a module id, which is replaced by that
     * module's data before the call. A business error or any other failure is turned into an error
     * payload carrying the command's primaryKey, so the client can match it to its request.
     */
    protected void evAIUserCommand(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        // Stays empty when the arguments do not parse to an object; the raw arguments are then
        // passed on unchanged.
        String primaryKey = "";
        if (jsonObject != null) {
            String type = jsonObject.getString("type");
            primaryKey = jsonObject.getString("primaryKey");
            if ("1".equals(type)) {
                JSONObject item = WebServiceHelper.getModuleByReport(getDmModelId(), getReportId(), getChapterIdForVue(), LongUtil.toLong(jsonObject.getString("content")));
                if (item != null) {
                    Object itemDataResult = item.get("data");
                    if (itemDataResult == null) {
                        // This exception is thrown before the try block, so it leaves the method
                        // instead of being sent to the client as an error payload.
                        throw new KDBizException(ResManager.loadKDString("组件结果数据查找失败，可能为旧版本不支持，请检查！", "AbstractDesignPlugin_21", "fi-bcm-formplugin"));
                    }
                    jsonObject.put("content", itemDataResult);
                }
                eventArgs = jsonObject.toJSONString();
            }
        }
        try {
            Object result = DiscloseGPTService.invokeGpt(eventArgs);
            SendToVue(result);
        } catch (KDBizException bizException) {
            SendToVue(DisclosureVueHelper.getErrorResult(DisclosureConstants.PropsDataType.DATA_AI_USER_COMMAND, bizException.getMessage(), primaryKey));
        } catch (Exception ex) {
            String tips = ResManager.loadKDString("执行GPT功能异常，请检查！", "AbstractDesignPlugin_20", "fi-bcm-formplugin");
            SendToVue(DisclosureVueHelper.getErrorResult(DisclosureConstants.PropsDataType.DATA_AI_USER_COMMAND, tips, primaryKey));
        }

    }

    /**
     * Stores a base64 PNG from the client as a file under "fidm_webdesign", using a fresh global
     * id as the record id and another as the file name, then returns the image id and its URL
     * tagged with the request's primaryKey.
     */
    protected void evUploadImage(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String id = jsonObject.getString("id");
        String base64String = jsonObject.getString("base64");
        String url = DisclosureFileHelper.uploadGenealFile("fidm_webdesign", GlobalIdUtil.genGlobalLongId(), GlobalIdUtil.genGlobalLongId() + ".png", base64String, true);
        JSONObject data = new JSONObject(2);
        data.fluentPut("id", id);
        data.fluentPut("src", url);
        Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_UPLOAD_IMAGE, data, jsonObject.getString("primaryKey"));
        SendToVue(result);
    }

    /**
     * Pushing data into the custom control is how both AI and image replies reach the client
     * component.
     */
    protected void SendToVue(Object data) {
        CustomControl custom = this.getView().getControl(CTL_CUSTOMCONTROLAP);
        custom.setData(data);
    }

    protected void putCallBackType(DisclosureConstants.CallBackType callBackType, String value){
        getPageCache().put("KEY_" + callBackType.toString(), value);
    }

    /**
     * 获取报告主键Id
     */
    protected Long getReportId() {
        Long reportId = (Long) getFormCustomParam(PARAM_REPORT_ID);
        return reportId;
    }

    /**
     * 刷新完成状态与保存按钮
     */
    private void refreshIsCheckItemBtn() {
        checkChapterStatus();
        getView().setEnable(Boolean.TRUE,BTN_SAVE);
        getView().setVisible(true,new String[] { BTN_SAVE });
        if (checkReportAndChapterStatus()) {
            lockChapter();
        } else {
            getView().setEnable(Boolean.FALSE,BTN_SAVE);
            getView().setVisible(false,new String[] { BTN_SAVE });
        }
    }

    /**
     * 标记章节状态
     */
    private void checkChapterStatus(){
        String status = getPageCache().get(Report_Chapters_StatusMap);
        if (StringUtils.isEmpty(status)) {
            return;
        }
        Map<String, Boolean> statusMap = (Map<String, Boolean>)SerializationUtils.fromJsonString(status, Map.class);
        Long chapterId = getSelectChapterId();
        Boolean isFinalized = statusMap.get(chapterId + "");
        // With no selected chapter the key is "null" and nothing is found, so the choice falls
        // back to whether the finalized tab is open.
        if (isFinalized == null) {
                isFinalized = ctl_tab_chapter_finalize.equals(getCurrentTab());
        }
        getView().setVisible(!isFinalized, new String[]{BTN_FINALIZE});
        getView().setVisible(isFinalized, new String[]{BTN_DRAFT});
    }

    /**
     * 文档保存
     */
    protected boolean saveDoc() {
        return false;
    }

    /**
    * 下载报告(word/pdf)
    */
    private void downloadReport(String opKey) {
        if (!checkSelectReportChapter()) {
            return;
        }
        String errInfo = ResManager.loadKDString("下载报告失败。", "AbstractReportPlugin_5", "fi-bcm-formplugin");
        List<Object> reports=new ArrayList<>();
        reports.add(getSelectChapterId());
        DynamicObjectCollection docs = QueryServiceHelper.query(
            "fidm_chapter", "name,previewurl",
            new QFilter("id", "in", reports).toArray(), "sequence asc");
        if (docs.size() == 0) {
            getView().showErrorNotification(errInfo);
        } else {
            if (opKey.equals(BTN_DOWNLOADPDF)) {
                String pdfUrl = WordToPdfUtils.getPdfUrl(docs.get(0).getString("previewurl"),
                        docs.get(0).getString("name"));
                pdfUrl = UrlService.getAttachmentFullUrl(pdfUrl);
                getView().getService(IClientViewProxy.class).addAction("download", pdfUrl);
            } else {
                String docUrl = UrlService.getAttachmentFullUrl(docs.get(0).getString("previewurl"));
                getView().getService(IClientViewProxy.class).addAction("download", docUrl);
            }
        }
    }

    /**
     * 修改报告章节信息
     */
    private void modifyReportChapterInfo(){
        // 打开 "报告章节基本信息" 页面
        ReportChapterHelper.openReportChapterEditView(this,getSelectChapterId(),getPageCache().get(CHAPTERPERM));
    }

    /**
     * 重置本章节文档中的组件数据
     */
    private void  resetChapter() {
        Long selectChapterId = getSelectChapterId();
        if (!Objects.isNull(getReportId()) && !Objects.isNull(selectChapterId)) {
            getView().showConfirm(ResManager.loadKDString("请确认是否重置本编辑内容中的组件数据？","AbstractReportPlugin_8","fi-bcm-formplugin"),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(REPORT_RESET_CLOSEDCALLBACK, this));
        } else {
            getView().showTipNotification(ResManager.loadKDString("请先选择“章节”。","AbstractReportPlugin_7","fi-bcm-formplugin"));
        }
    }
    /**
     * 切换报告章节定稿/非定稿状态
     */
    private boolean setCurrReportChapterStatus(){
        if (!checkSelectReportChapter()) {
            return false;
        }
        DynamicObject rpt = BusinessDataServiceHelper.loadSingle(getReportId(), "fidm_report");
        if(rpt != null){
            DynamicObjectCollection entryentitys = rpt.getDynamicObjectCollection("entryentity");
            Long selectChapterId = getSelectChapterId();
            List<DynamicObject> dynamicObjects = entryentitys.stream()
                .filter(v -> v.getLong("chapter.id") == selectChapterId).collect(Collectors.toList());
            // Defaults to the finalize message and is replaced with the draft message when a
            // finalized chapter is turned back into a draft.
            String operationName = ResManager.loadKDString("定稿成功。", "AbstractReportPlugin_9", "fi-bcm-formplugin");
            if (!dynamicObjects.isEmpty()) {
                String status = getPageCache().get(Report_Chapters_StatusMap);
                Map<String, Boolean> statusMap = (Map<String, Boolean>)SerializationUtils.fromJsonString(status, Map.class);
                Boolean isFinalized = statusMap.get(selectChapterId + "");
                if (isFinalized) {
                    dynamicObjects.get(0).set("ischeck", "0");
                    operationName = ResManager.loadKDString("改为草稿。", "AbstractReportPlugin_10", "fi-bcm-formplugin");
                } else {
                    dynamicObjects.get(0).set("ischeck", "1");
                }
            }
            // The whole report is saved even when no entry row matched the selected chapter.
            try {
                SaveServiceHelper.save(new DynamicObject[]{rpt});
                refreshChapterTree(getCurrentTab());
                dataInit();
                if (Objects.nonNull(selectChapterId)) {
                    releaseChapter(String.valueOf(selectChapterId));
                }
                refreshIsCheckItemBtn();
                getView().showSuccessNotification(operationName);
                return true;
            } catch (KDException e) {
                log.error(e);
            }
        }
        return false;
    }
    /**
     *  刷新章节树
     *
     * @param tabName 控件 Tab 的标识
     */
    private void refreshChapterTree(String tabName) {
        Long reportId = getReportId();
        if (Objects.isNull(reportId)) {
            return;
        }
        Map<Long,Boolean> reportChapterStatus = ReportChapterHelper.getCurrReportChapterStatus(reportId);
        // Serializing turns the Long keys into JSON strings, which is why readers of this map use
        // string keys.
        String reportChaptersJson = SerializationUtils.toJsonString(reportChapterStatus);
        getView().getPageCache().put(Report_Chapters_StatusMap, reportChaptersJson);
        List<Map<String, String>> treeList = ReportChapterHelper.getReportChapterTreeList(reportId, tabName);
        initChapterTree(treeList, tabName);
        getPageCache().put(KEY_CHAPTERLIST_SIZE, String.valueOf(treeList.size()));
        cacheChapterPerm();
    }

    /**
     * Returns 0 when no tree has been built yet.
     */
    protected  int getChapterSize(){
        String chapterSizeStr = getPageCache().get(KEY_CHAPTERLIST_SIZE);
        return kd.bos.util.StringUtils.isNotEmpty(chapterSizeStr)?Integer.parseInt(chapterSizeStr):0;
    }

    /**
     * Returns an empty string while the last built tree had at least one chapter.
     */
    protected String getNoChapterMsg(){
        String msg = "";
        if(getChapterSize()==0){
            msg = ResManager.loadKDString("无章节数据，请重新选择章节。","AbstractDesignPlugin_16","fi-bcm-formplugin");
        }
        return msg ;
    }
    
    /**
     * 初始化章节树
     *
     * @param treeList 章节数据
     * @param tabName  控件 Tab 的标识
     */
    private void initChapterTree(List<Map<String, String>> treeList, String tabName) {
        TreeView tree = this.getControl(getChapterTreeName(tabName));
        tree.deleteAllNodes();
        TreeNode treeRoot = new TreeNode();
        treeRoot.setId("0");
        String rootText = getPageCache().get(Report_Name);
        if (StringUtils.isEmpty(rootText)) {
            rootText = ResManager.loadKDString("报告章节",
                "AbstractReportPlugin_11", "fi-bcm-formplugin");
        }
        treeRoot.setText(rootText);
        treeRoot.setParentid("");
        BCMTreeUtils.setEntryNode(treeRoot, treeList, treeRoot.getId());
        BCMTreeUtils.spreadAllNode(treeRoot);
        tree.addNode(treeRoot);
        if (CollectionUtils.isEmpty(treeList)) {
            tree.focusNode(treeRoot);
            setSelectNodeCache(treeRoot);
        } else {
            Map<String, Object> map = new HashMap<>();
            // Copies the entry into a Map<String, Object> because focusTreeNode only accepts that
            // type, not Map<String, String>.
            treeList.get(0).entrySet().forEach(e -> map.put(e.getKey(), e.getValue()));
            focusTreeNode(map);
        }
    }

    /**
     *  根据控件 Tab 标识得到章节树标识
     * @param tabName 控件 Tab 标识
     * @return 章节树标识
     */
    private String getChapterTreeName(String tabName) {
        if (Objects.equals(ctl_tab_chapter_all, tabName)) {
            return chapter_treeview_all;
        } else if (Objects.equals(ctl_tab_chapter_draft, tabName)) {
            return chapter_treeview_draft;
        } else if (Objects.equals(ctl_tab_chapter_finalize, tabName)) {
            return chapter_treeview_finalize;
        }
        return null;
    }

    /**
     * 获取当前页签
     * @return 当前页签
     */
    private String getCurrentTab() {
        Tab tab = this.getControl(ctl_tab_report_chapter);
        return tab.getCurrentTab();
    }

    /**
     * 选中章节树中的节点
     *
     * @param selectNode 选中的节点
     */
    protected void focusTreeNode(Map<String, Object> selectNode) {
        TreeNode node = new TreeNode();
        node.setId((String) selectNode.get("id"));
        node.setText((String) selectNode.get("text"));
        node.setParentid((String) selectNode.get("parentid"));
        focusTreeNode(node);
    }

    /**
     *  选中章节树中的节点
     * @param selectNode 选中的节点
     */
    protected void focusTreeNode(TreeNode selectNode) {
        TreeView tree = this.getControl(getChapterTreeName(getCurrentTab()));
        tree.focusNode(selectNode);
        setSelectNodeCache(selectNode);
    }

    /**
     *  选择模型  model
     */
    private void initModel() {
        Long modelId = (Long) getFormCustomParam("KEY_MODEL_ID");
        getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        this.setValue(CTL_MODEL, modelId);
        this.getView().setEnable(Boolean.FALSE, CTL_MODEL);
    }


    /**
     * 参数配置 F7
     */
    private void initParamsF7() {
        Long modelId = (Long) getFormCustomParam("KEY_MODEL_ID");
        ReportF7Utils.initParamsF7(modelId, getReportId(),this);
    }

    /**
     * 获取模型主键Id
     */
    public Long getDmModelId() {
        Long modelId = (Long) getFormCustomParam("KEY_MODEL_ID");
        return modelId;
    }


    /**
     * 文档数据初始化
     */
    protected void dataInit() {}

    /**
     * 缓存章节ID，用于vue传递
     */
    protected void cacheChapterIdForVue(){
        if(getSelectChapterId()!=null){
            getPageCache().put(KEY_CHAPTER_VUE,getSelectChapterId().toString());
        }else {
            getPageCache().put(KEY_CHAPTER_VUE,null);
        }
    }

    /**
     * 获取vue中章节Id
     */
    protected Long getChapterIdForVue() {
        Long chapterId = getSelectChapterId();
        if(chapterId==null||chapterId==0){
            chapterId= LongUtil.toLong(getPageCache().get(KEY_CHAPTER_VUE));
        }
        return chapterId;
    }

    /**
     * 校验是否已选中报告章节
     */
    protected boolean checkSelectReportChapter() {
        Long chapterId = getSelectChapterId();
        if (Objects.isNull(chapterId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择“章节”。",
                "AbstractReportPlugin_7", "fi-bcm-formplugin"));
            return false;
        }
        return true;
    }

    /**
    * 获取当前选中的报告章节Id
    */
    protected Long getSelectChapterId() {
        String selectedNodeId = getSelectNodeId(getChapterTreeName(getCurrentTab()));
        Long chapterId = null;
        if (StringUtils.isNotEmpty(selectedNodeId) && !Objects.equals("0", selectedNodeId)) {
            chapterId = Long.valueOf(selectedNodeId);
        }
        return chapterId;
    }

    protected Map<String, Object>  getSelectNode() {
        return getSelectNode(getChapterTreeName(getCurrentTab()));
    }

    /**
     * 获取选中节点
     */
    protected Map<String, Object>  getSelectNode(String controlKey) {
        TreeView tree = this.getControl(controlKey);
        TreeView.TreeState treeState = tree.getTreeState();
        Map<String,Object> node = treeState.getFocusNode();
        return node;
    }

    /**
     * 获取选中节点的ID
     */
    protected String getSelectNodeId(String controlKey) {
        TreeView tree = this.getControl(controlKey);
        TreeView.TreeState treeState = tree.getTreeState();
        return treeState.getFocusNodeId();
    }

    /**
     * Returns true when the new selection is the cached chapter, which makes treeNodeClick stop;
     * otherwise the old chapter's lock is released. Root maps to "", so moving from chapter "5" to
     * the root counts as a change and releases "5".
     */
    protected boolean checkChangeChapter(){
        TreeNode oldNode = getSelectNodeCache();
        String oldChapterId = oldNode.getId();
        Long newChapterId = getSelectChapterId();
        boolean ifSameChapter = Objects.equals(oldChapterId, Objects.nonNull(newChapterId)?newChapterId.toString():"");
        if(!ifSameChapter){
            releaseChapter(oldChapterId);
        }
        return ifSameChapter ;
    }

    /**
     * 获取上次选中的节点
     */
    protected TreeNode getSelectNodeCache() {
        String json = getPageCache().get(KEY_DESIGN_SELECTNODE);
        TreeNode node = JacksonUtils.fromJson(json,TreeNode.class);
        return node;
    }

    /**
     * 缓存选中的节点
     */
    protected void setSelectNodeCache(Object selectNode) {
        getPageCache().put(KEY_DESIGN_SELECTNODE, JacksonUtils.toJson(selectNode));
    }


    /**
     * 获取本次新选中的节点
     */
    protected TreeNode getSelectNodeNewCache() {
        String json = getPageCache().get(KEY_DESIGN_SELECTNODE_NEW);
        TreeNode node = JacksonUtils.fromJson(json,TreeNode.class);
        return node;
    }


    /**
     * 缓存选中的节点
     */
    protected void setSelectNodeNewCache(Object selectNode) {
        getPageCache().put(KEY_DESIGN_SELECTNODE_NEW, JacksonUtils.toJson(selectNode));
    }

    /**
     * Runs only when the tab differs from the cached one. It releases every lock this page holds
     * and rebuilds the tree for the new tab, then either asks isDocChanged (previous tab had
     * chapters) or simulates a Yes straight away. Both lead to CALLBACKID_CHAPTER_REFRESH with the
     * pending node.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String key = tabSelectEvent.getTabKey();
        switch (key) {
            case "chapter_all":
            case "chapter_draft":
            case "chapter_finalize": {
                int oldChapterSize =getChapterSize();
                if(checkChangeChapterTab()){
                    return ;
                }
                //切换页签释放已锁定的章节
                releaseChapterALL();
                refreshChapterTree(getCurrentTab());
                Long chapterId = getSelectChapterId();
                // refreshChapterTree has just focused and cached the new tree's first chapter, or
                // the root when the tree is empty, so this reads that node and not the one
                // selected before the switch.
                TreeNode oldNode = getSelectNodeCache();
                //防止章节树空时有重新焦点
                if (chapterId != null) {
                    // When the previous tab's tree had chapters, the change check goes through
                    // isDocChanged; otherwise the confirmation is skipped below.
                    if ((oldChapterSize != 0 && oldNode != null && !kd.bos.util.StringUtils.isEmpty(oldNode.getId())
                        && !oldNode.getId().equals("0"))) {
                        getPageCache().put(KEY_OPERATION,BTN_CLICK_CHAPTER_TAB);
                        isDocChanged();
                        setSelectNodeNewCache(getSelectNode());
                        focusTreeNode(getSelectNodeCache());
                    } else {
                        setSelectNodeNewCache(getSelectNode());
                        getPageCache().put(KEY_OPERATION,BTN_CLICK_CHAPTER_TAB);
                        isDocChangedResult(false);//模拟“是”确认
                    }

                } else if (oldNode != null && !kd.bos.util.StringUtils.isEmpty(oldNode.getId())
                        && LongUtil.toLong(oldNode.getId()) > 0L) {
                    setSelectNodeNewCache(getSelectNodeCache());
                    focusTreeNode(getSelectNodeCache());
                }else{
                    getPageCache().put(KEY_OPERATION,BTN_CLICK_CHAPTER_TAB);
                    isDocChangedResult(false);//模拟“是”确认
                }
                break;
            }
        }
    }

    /**
    * 章节树节点点击时切换章节
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "chapter_treeview_all":
            case "chapter_treeview_draft":
            case "chapter_treeview_finalize": {
                if(checkChangeChapter()){
                    return ;
                }
                Long chapterId = getSelectChapterId();
                TreeNode oldNode = getSelectNodeCache();
                //防止章节树空时有重新焦点
                if (chapterId != null) {
                    if (oldNode == null || kd.bos.util.StringUtils.isEmpty(oldNode.getId()) || oldNode.getId().equals("0")) {
                        setSelectNodeNewCache(getSelectNode());
                        getPageCache().put(KEY_OPERATION,BTN_CLICK_CHAPTER);
                        isDocChangedResult(false);
                        return;
                    }
                } else if (oldNode != null && !kd.bos.util.StringUtils.isEmpty(oldNode.getId())) {
                    if ((LongUtil.toLong(oldNode.getId()) > 0L)) {
                        setSelectNodeNewCache(getSelectNodeCache());
                        focusTreeNode(getSelectNodeCache());
                        return;
                    }
                }
                cacheChapterPerm();
                setSelectNodeNewCache(getSelectNode());
                // Focus goes back to the previously selected chapter; the clicked node waits in
                // the pending cache until a Yes on CALLBACKID_CHAPTER_REFRESH focuses it.
                focusTreeNode(getSelectNodeCache());
                isDocChanged();
                getPageCache().put(KEY_OPERATION,BTN_CLICK_CHAPTER);
                break;
            }
        }
    }

    /**
     * 获取选中页签
     */
    protected String getSelectTab() {
        Tab tab = this.getControl(ctl_tab_report_chapter);
        return tab.getCurrentTab();
    }

    /**
     *  页签定位
     * @param tabKey 页签标识
     */
    protected void activeTab(String tabKey) {
        Tab tab = this.getControl(ctl_tab_report_chapter);
        tab.activeTab(tabKey);
    }

    /**
     *  页签是否切换
     */
    protected boolean checkChangeChapterTab(){
        String oldTab = getSelectTabCache();
        String newTab = getSelectTab();
        return Objects.equals(oldTab, newTab);
    }

    /**
     * 获取上次选中的页签
     */
    protected String getSelectTabCache() {
        String json = getPageCache().get(KEY_DESIGN_SELECTTAB);
        return json;
    }

    /**
     * 缓存选中的页签
     */
    protected void setSelectTabCache(String selectTab) {
        getPageCache().put(KEY_DESIGN_SELECTTAB, selectTab);
    }
    /**
    * 新增/编辑时根据报告状态判断可操作内容
    */
    private void checkReportStatus() {
        Long reportId = getReportId();
        if (Objects.isNull(reportId)) {
            return;
        }
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report","id,status,isedit", new QFilter("id", "=", reportId).toArray());
        if(report!=null){
            String status = report.getString("status");
            String isedit = report.getString("isedit");
            if (!"1".equals(status)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("当前报告已经%s,无法进行编辑仅以查看功能打开。",
                        "AbstractReportPlugin_15", "fi-bcm-formplugin"),MyReportStatusEnum.getStatusEnumByValue(status).bridge.getDescription()));
            }
            if (!"0".equals(isedit)) {
                getView().showTipNotification(ResManager.loadKDString("当前报告生成前已被设置无法编辑，仅以查看功能打开。",
                        "AbstractReportPlugin_16", "fi-bcm-formplugin"));
            }
            String reportPerm = checkReportPerm();
            if (!StringUtil.isEmptyString(reportPerm)){
                getView().showTipNotification(ResManager.loadKDString("您没有该报告的读写权限。",
                        "AbstractReportPlugin_2", "fi-bcm-formplugin"));
            }
        }
    }

    /**
     * Locks are released before the superclass handles the release, so chapters held by this page
     * do not stay locked after it closes.
     */
    @Override
    public void pageRelease(EventObject e) {
        releaseChapterALL();
        super.pageRelease(e);
    }

    /**
    *   缓存章节权限：1-可编辑 2-只读
    */
    private void cacheChapterPerm(){
        Long newChapterId = getSelectChapterId();
        String chapterPerm = PermClassEntityHelper.getSingleFIDMPermission("fidm_chapter", newChapterId, getDmModelId(), getUserId(), "fidmmodel");
        String reportPerm =(String) getView().getFormShowParameter().getCustomParam("reportperm") ;
        if (!StringUtil.equals(ONLYREAD,chapterPerm) && !StringUtil.equals(ONLYREAD,reportPerm)) {
            getPageCache().put(CHAPTERPERM,READWRITE);
        } else {
            getPageCache().put(CHAPTERPERM,ONLYREAD);
        }
    }

    /**
    * 页签切换或切换章节时判断是否已编写未保存内容，是否继续操作，结果通过回调返回
    */
    protected void isDocChanged(){}

    /**
     * Chooses the confirmation by the stored operation: refresh, exit and chapter click show an
     * OK/Cancel box when changed, or call confirmCallBack directly with a built Yes event when
     * not. A tab switch always takes the direct Yes with CALLBACKID_CHAPTER_REFRESH, and any other
     * operation does nothing.
     */
    protected void isDocChangedResult(boolean isChanged){
        String operation = getPageCache().get(KEY_OPERATION);
        String msg = ResManager.loadKDString("数据已修改，本操作会丢失修改的内容，是否确认继续？", "AbstractDesignPlugin_18", "fi-bcm-formplugin");
        if(BTN_REFRESH.equals(operation)){
            if (isChanged) {
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_REPORT_REFRESH, this));
            }else {
                MessageBoxClosedEvent event = new MessageBoxClosedEvent(this,CALLBACKID_REPORT_REFRESH,MessageBoxResult.Yes.getValue());
                confirmCallBack(event);
            }
        }else if(BTN_EXIT.equals(operation)){
            if (isChanged) {
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_CHAPTER_CLOSE, this));
            }else {
                MessageBoxClosedEvent event = new MessageBoxClosedEvent(this,CALLBACKID_CHAPTER_CLOSE,MessageBoxResult.Yes.getValue());
                confirmCallBack(event);
            }
        }else if(BTN_CLICK_CHAPTER.equals(operation)){
            if (isChanged) {
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_CHAPTER_REFRESH, this));
            }else {
                MessageBoxClosedEvent event = new MessageBoxClosedEvent(this,CALLBACKID_CHAPTER_REFRESH,MessageBoxResult.Yes.getValue());
                confirmCallBack(event);
            }
        }else if(BTN_CLICK_CHAPTER_TAB.equals(operation)){
            MessageBoxClosedEvent event = new MessageBoxClosedEvent(this,CALLBACKID_CHAPTER_REFRESH,MessageBoxResult.Yes.getValue());
            confirmCallBack(event);
        }
    }

    /**
    * 重置当前章节数据
    */
    protected void resetDataOper(){}

    /**
     * Prefers the business app id and falls back to the "appId" custom parameter when it is empty.
     */
    private void resetAppId() {
        String bizAppId = getBizAppId();
        if (StringUtils.isNotEmpty(bizAppId)) {
            getView().getFormShowParameter().setAppId(bizAppId);
        } else {
            getView().getFormShowParameter().setAppId((String) getView().getFormShowParameter().getCustomParam("appId"));
        }
    }
}
