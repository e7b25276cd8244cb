/*
 * Serves the WebOffice disclosure editor by building the JSON a chapter page opens with, opening
 * documents in a preview browser, and saving an edited Word file. dataInit and dataReportEdit both
 * combine DisclosureServiceHelper data with a page config from getDefaultPageConfig. Both also
 * append chapter check messages to the caller's strTips list. Saving starts in handleFileUrl,
 * which reads the file info the client sent, then hands a save operation to
 * DisclosureServiceHelper.save; that operation's body calls uploadFile to move the cached temp
 * file into the attachment service. No state is shared apart from the static logger.
 */
package kd.fi.bcm.formplugin.disclosure.weboffice;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.helper.WebOfficeBrowserHelper;
import kd.bos.mvc.form.helper.WebOfficeBrowserParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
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
import kd.fi.bcm.spread.common.util.StringUtil;

public class WebOfficeServiceHelper {

    /**
     * Logs only the message text of encoding and stream-close failures in uploadFile, at info
     * level.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WebOfficeServiceHelper.class);

    /**
     * Builds edit-mode data for a chapter: the object from DisclosureServiceHelper.dataInit plus a
     * "pageConfig" entry. strTips is changed in place: messages from checkChapter for the
     * WebOffice open type are added to it, so the caller reads them after the call.
     */
    public static JSONObject dataInit(Long dmModelId, Long chapterId, boolean isReset, List<String> strTips) {


        JSONObject dataObj = DisclosureServiceHelper.dataInit(dmModelId, chapterId,isReset,strTips);

        // Only the url column of the fidm_chapter row with this id is read.
        DynamicObject chapterDy=QueryServiceHelper.queryOne("fidm_chapter",
                "url",
                new QFilter("id", "=", chapterId).toArray());

        List<String> charpterTips= DisclosureServiceHelper.checkChapter(chapterId, OpenWordEnum.WEBOFFICE.getTypeToInt() );
        if(charpterTips.size()>0)strTips.addAll(charpterTips);

        Object pageConfig = getDefaultPageConfig(dmModelId, chapterId,chapterDy.getString("url") , false);
        dataObj.put("pageConfig", pageConfig);
        return dataObj;
    }

    /**
     * word文件保存
     *
     * @param dmModelId 模板Id
     * @param chapterId 章节Id
     * @param eventArgs 事件名称
     * @param urls      地址
     * @return 保存成功
     */
    public static boolean save(Long dmModelId, Long chapterId, String eventArgs, Object[] urls) {

        DynamicObject chapter = DisclosureServiceHelper.getChapter(chapterId);
        // urls[0] carries the client's file info; its "url" is the temp-cache location, and
        // uploadFile appends .docx to its "name".
        Map<String, String> urlMap = handleFileUrl(urls);
        String filePath = urlMap.get("filePath");
        String fileName = urlMap.get("fileName");
        String tempUrl = urlMap.get("url");
        // appId, formId and pkId are read back by uploadFile to build the attachment storage path
        // from this chapter's id.
        Map<String, Object> filePathDataMap = new HashMap<>(4);
        filePathDataMap.put("appId", "fidm");
        filePathDataMap.put("formId", "fidm_webofficedesign");
        filePathDataMap.put("pkId", chapter.getLong("id"));

        // The upload is deferred: the lambda ignores its parameter, returns the new attachment
        // url, and runs only when DisclosureServiceHelper.save invokes it.
        ISaveOperation saveOperation = param -> {
            Map<String, String> uploaDataMap = uploadFile(tempUrl, filePath, fileName, filePathDataMap);
            String newFileUrl = uploaDataMap.get("url");
            return newFileUrl;
        };
        Tuple<Boolean, String> result = DisclosureServiceHelper.save(dmModelId,chapterId,saveOperation,eventArgs,OpenWordEnum.WEBOFFICE.getTypeToInt());
        // Only the success flag of the tuple is returned; its string part is dropped.
        return result.item1;
    }

    /**
     * Builds the report/preview data: unlike dataInit it reads the chapter's previewurl, loads
     * init data without reset, and adds the model's dimension list; strTips gains checkChapter
     * messages as in dataInit.
     */
    public static JSONObject dataReportEdit(Long dmModelId, Long chapterId,List<String> strTips) {
        DynamicObject chapter = DisclosureServiceHelper.getChapter(chapterId);
        Object pageConfig = getDefaultPageConfig(dmModelId, chapterId, chapter.getString("previewurl"), false);
        Map<String, Object> dataInit = DisclosureServiceHelper.getDataInit(dmModelId, chapterId,false,strTips);
        List<Map<String, Object>> dimList = DmSingleF7ServiceHelper.getDimList(dmModelId);
        List<String> charpterTips= DisclosureServiceHelper.checkChapter(chapterId, OpenWordEnum.WEBOFFICE.getTypeToInt() );
        if(charpterTips.size()>0)strTips.addAll(charpterTips);
        // itemList and bookmarkList come from the init map, and the fourth argument is passed as
        // null.
        return DisclosureVueHelper.dataChapterPreviewResult(dataInit.get("itemList"),
                dataInit.get("bookmarkList"),
                pageConfig,
                null,
                dimList,
                DisclosureServiceHelper.getI18n());
    }


    /**
     * Opens docUrl in the fidm_docpreview form through the WebOffice browser with the address bar
     * hidden; a null or empty docUrl does nothing.
     */
    public static void previewByUrl(IFormView view, String docUrl) {
        if (StringUtil.isEmptyString(docUrl)) {
            return;
        }
        WebOfficeBrowserParam webOfficeBrowserParam = new WebOfficeBrowserParam("fidm_docpreview");
        Map<String, Object> params = new HashMap<>(4);
        params.put("url", docUrl);
        webOfficeBrowserParam.setParams(params);
        webOfficeBrowserParam.setHideAddressBar(true);
        String url = WebOfficeBrowserHelper.buildUrl(webOfficeBrowserParam);
        view.openUrl(url);
    }

    /**
     * 获取默认页面配置
     *
     * @param dmModelId
     * @param chapterId
     * @param isRead
     * @return pageConfig 配置json
     */
    public static Object getDefaultPageConfig(Long dmModelId, Long chapterId, String url, boolean isRead) {
        // The config id is the chapter id as text when chapterId is positive, otherwise a fresh
        // global id; for example, null or 0 gives a newly generated id on every call.
        JSONObject dataObj = new JSONObject();
        dataObj.put("id", chapterId != null && chapterId > 0 ? chapterId.toString() : String.valueOf(GlobalIdUtil.genGlobalLongId()));
        DisclosureServiceHelper.setPageConfigForChapterInfo(dataObj,chapterId);
        dataObj.put("type", WordViewEnum.WEBOFFICE.getType());

        // The session token is added only when the request has a non-empty global session id.
        if(!StringUtil.isEmptyString(RequestContext.get().getGlobalSessionId())){
            dataObj.put("token", RequestContext.get().getGlobalSessionId());
        }
        return dataObj;
    }


    /**
     * When urls[0] is a Map, its "url" becomes both filePath and url and its "name" becomes
     * fileName; otherwise all three come back empty. urls needs at least one element, and a Map
     * lacking "url" or "name" throws NullPointerException on toString.
     */
    public static Map<String, String> handleFileUrl(Object[] urls) {
        Map<String, String> dataMap = new HashMap<>(2);
        Object urlData = urls[0];
        String filePath = "";
        String fileName = "";
        String url = "";
        if (urlData instanceof Map) {
            filePath = ((Map) urlData).get("url").toString();
            fileName = ((Map) urlData).get("name").toString();
            url = filePath;
        }
        dataMap.put("fileName", fileName);
        dataMap.put("filePath", filePath);
        dataMap.put("url", url);
        return dataMap;
    }

    /**
     * word文件存入附件服务器
     *
     * @param tempUrl      临时文件路径
     * @param filePath     顶层文件夹路径
     * @param fileName     文件名称
     * @param fileNameData 文件基础信息，appId,pkId等
     * @return 附件url和文件名称
     */
    public static Map<String, String> uploadFile(String tempUrl, String filePath, String fileName, Map fileNameData) {
        Map<String, String> dataMap = new HashMap<>(2);
        String suffix = ".docx";
        String appId = (String) fileNameData.get("appId");
        String formId = (String) fileNameData.get("formId");
        Object pkId = fileNameData.get("pkId");
        String turl = "";
        // The name always gets .docx appended, e.g. "notes" becomes "notes.docx", and the returned
        // fileName carries the suffix too.
        fileName = fileName+suffix;
        String utf8FileName = fileName ;
        //文件名编码
        try {
            // The encoded name is used as the FileItem name; if encoding fails, it stays unencoded
            // and only the message is logged.
            utf8FileName = URLEncoder.encode(utf8FileName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            logger.info(e.getMessage());
        }
        // Only a temp-cache url containing "tempfile" is uploaded; any other tempUrl yields an
        // empty url in the returned map.
        if (tempUrl.contains("tempfile")) {
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            InputStream in = cache.getInputStream(tempUrl);
            FileService service = FileServiceFactory.getAttachmentFileService();
            // The storage path comes from DisclosureFileHelper.getAttachmentFileName, using appId,
            // formId, pkId and the suffixed, unencoded file name.
            FileItem fileItem = new FileItem(utf8FileName,// 文件中文名
                    DisclosureFileHelper.getAttachmentFileName(appId, formId, pkId, fileName),// 文件路径
                    in);// 文件输入流
            fileItem.setCreateNewFileWhenExists(false);
            // If upload throws, the finally block still closes the stream, but the exception
            // propagates, so the temp file stays in the cache.
            try {
                // 存入附件服务器并返回路径
                turl = service.upload(fileItem);
            } finally {
                try {
                    // The stream is closed after service.upload has read it.
                    in.close();
                } catch (IOException e) {
                    logger.info(e.getMessage());
                }
            }
            // 删除缓存中临时文件
            cache.remove(tempUrl);
        }

        dataMap.put("fileName", fileName);
        dataMap.put("filePath", filePath);
        dataMap.put("url", turl);
        return dataMap;
    }




    /**
     * Builds the same fileName, filePath and url map as handleFileUrl(Object[]), with the same
     * urls[0] precondition.
     */
    public static Map<String, String> handleFileUrl(Object[] urls, String type) {
        Map<String, String> dataMap = new HashMap<>();
        Object urlData = urls[0];
        String filePath = "";
        String fileName = "";
        String url = "";
        if (urlData instanceof Map) {
            filePath = ((Map) urlData).get("url").toString();
            fileName = ((Map) urlData).get("name").toString();
            url = filePath;
        }
        dataMap.put("fileName", fileName);
        dataMap.put("filePath", filePath);
        dataMap.put("url", url);
        return dataMap;
    }




}
