/*
 * Converts disclosure chapter content between stored Word documents, an HtmlNode holding body,
 * head and foot HTML, and rows of the fidm_word_history entity. Design content comes from the
 * newest design-JSON row (with reportId 0) or, when there is none, is converted from the document
 * URL. Saving a design or a preview inserts a new row, and the readers pick the newest row by
 * modifytime, so the last save wins. Previews load the report's stored result JSON, turn its
 * itemList into bookmark nodes and substitute them into a clone of the body HTML, optionally
 * recomputing each matched item first. Returned HTML is then passed through htmlReplace to insert
 * a fresh image ticket.
 */
package kd.fi.bcm.formplugin.disclosure.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.DataSetService;
import kd.fi.bcm.business.disclosure.enums.OpenWordEnum;
import kd.fi.bcm.business.disclosure.enums.WordDataType;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureFileHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureServiceHelper;
import kd.fi.bcm.formplugin.disclosure.calculate.ModuleDataGeneralHelper;
import kd.fi.bcm.formplugin.disclosure.word.HtmlConvert;
import kd.fi.bcm.formplugin.disclosure.word.WordConstants;
import kd.fi.bcm.formplugin.disclosure.word.WordConvert;
import kd.fi.bcm.formplugin.disclosure.word.dto.HtmlNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.HtmlPreviewNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordRootNode;

public class WebHtmlService {

    /**
     * Shared by every instance; used to log conversion failures before they are rethrown as
     * business exceptions.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WebHtmlService.class);

    public HtmlNode getHtmlByUrl(String docUrl) {
        HtmlNode htmlNode = new HtmlNode();
        String tips = "";
        //无对应网页编辑模式的模板内容，直接返回空数据
        if (StringUtils.isEmpty(docUrl)) {
            // An empty URL yields an HtmlNode with no body, head or foot set.
            return htmlNode;
        }
        try {
            // try-with-resources closes the document stream even when conversion fails.
            try (InputStream in = DisclosureFileHelper.getDocFileInputStream(docUrl)) {
                WordConvert wordConvert = new WordConvert();
                HtmlConvert htmlConvert = new HtmlConvert();
                List<WordRootNode> rootNodes = wordConvert.fromWord(in);
                for (WordRootNode rootNode : rootNodes) {
                    String html = htmlConvert.toHtml(rootNode);
                    // Each root node is routed by content type into the body, head or foot slot. A
                    // later root of the same type overwrites an earlier one, and roots of any
                    // other type are dropped.
                    if (WordConstants.WordContentType.Content.getType() == rootNode.getContentType()) {
                        htmlNode.setHtml(html);
                    } else if (WordConstants.WordContentType.Head.getType() == rootNode.getContentType()) {
                        htmlNode.setHeadHtml(html);
                    } else if (WordConstants.WordContentType.Foot.getType() == rootNode.getContentType()) {
                        htmlNode.setFootHtml(html);
                    }
                }
                return htmlNode;
            }
        } catch (Exception ex) {
            // Every conversion error, including a failure to open the stream, is logged and
            // surfaced as one localized business message.
            tips = ResManager.loadKDString("转换在线文档显示数据失败！", "WebHtmlService_0", "fi-bcm-formplugin");
            logger.error("dm convert", ex);
            throw new KDBizException(tips);
        }
    }


    /**
     * webofiice 的网页JSON数据：fidm_word_history
     *
     * @param chapterId:章节ID
     * @param modifytime:比较时间
     */
    public DynamicObject getChapterDesginHtmlObject(Long chapterId, Date modifytime) {
        // Stays 0 when the caller supplies a comparison time, so the WEB save-type check below
        // then compares against 0.
        int savewordtype = 0;
        if (chapterId == null || chapterId <= 0)
            return null;
        DynamicObject chapter = DisclosureServiceHelper.getChapter(chapterId);
        // With no comparison time given, the chapter's own modifytime and save type are used.
        if (modifytime == null) {
            modifytime = chapter.getDate("modifytime");
            savewordtype = chapter.getInt("savewordtype");
        }
        List<QFilter> qFilters = new ArrayList<>(2);
        // Design rows are stored with reportId 0, which is what saveTemplateDesginHtml writes.
        qFilters.add(new QFilter("reportId", "=", 0L));
        qFilters.add(new QFilter("chapterid", "=", chapterId));
        qFilters.add(new QFilter("type", "=", WordDataType.ChapterDeginJson.getType()));

        // Sorting by modifytime descending with a limit of 1 fetches only the newest design row.
        DynamicObjectCollection webList = QueryServiceHelper.query("fidm_word_history",
                "id,downloadurl,chapterid,content,modifytime",
                qFilters.toArray(new QFilter[0]),
                "modifytime desc", 1);
        //没有记录返回null
        if (webList.size() == 0)
            return null;
        DynamicObject wordHistory = webList.get(0);
        //非网页保存且比较时间晚于记录修改时间10毫秒以上时，不使用该记录
        if (savewordtype != OpenWordEnum.WEB.getTypeToInt() && (modifytime.getTime() > wordHistory.getDate("modifytime").getTime() + 10)) {
            return null;
        }
        return wordHistory;
    }


    /**
     * webofiice 的网页JSON数据：fidm_word_history
     *
     * @param reportId:报告ID
     * @param chapterId:章节ID
     */
    public DynamicObject getChapterPreviewJsonObject(Long reportId, Long chapterId) {
        // Unlike the design lookup, this does no staleness check; the newest preview row for the
        // report and chapter is returned as is.
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("reportId", "=", reportId));
        qFilters.add(new QFilter("chapterid", "=", chapterId));
        qFilters.add(new QFilter("type", "=", WordDataType.ChapterPreviewJson.getType()));

        DynamicObjectCollection webList = QueryServiceHelper.query("fidm_word_history",
                "id,downloadurl,chapterid,content,modifytime",
                qFilters.toArray(new QFilter[0]),
                "modifytime desc", 1);
        //没有记录返回null
        if (webList.size() == 0)
            return null;
        DynamicObject wordHistory = webList.get(0);
        return wordHistory;
    }


    public HtmlNode getChapterDesginHtml(Long chapterId, String docUrl) {
        HtmlNode htmlNode = new HtmlNode();
        // Passing null makes the lookup compare against the chapter's own modifytime and save
        // type.
        DynamicObject htmlDy = this.getChapterDesginHtmlObject(chapterId, null);
        if (htmlDy != null) {
            String content = htmlDy.getString("content");
            if (StringUtils.isEmpty(content))
                return htmlNode;
            htmlNode = JSON.parseObject(content, HtmlNode.class);
        } else {
            // Falls back to converting the stored document when no usable design row exists.
            htmlNode = getHtmlByUrl(docUrl);
        }
        //处理URL替换
        htmlReplace(htmlNode);
        return htmlNode;
    }


    /**
     * 创建预览章节HTML
     *
     * @param dmModelId
     * @param reportId
     * @param chapterId
     * @param htmlNode
     * @return
     */
    public HtmlPreviewNode createPreviewHtml(Long dmModelId, Long reportId, Long chapterId, HtmlNode htmlNode) {
        try {
            HtmlPreviewNode previewResult = new HtmlPreviewNode();
            String html = htmlNode.getHtml();
            //查询报告的数据结果
            JSONArray itemList = new JSONArray();
            List<QFilter> qFilters = new ArrayList<>(2);
            qFilters.add(new QFilter("model", "=", dmModelId));
            qFilters.add(new QFilter("reportId", "=", reportId));
            // The chapter filter is applied only for a positive id; otherwise the result row is
            // matched on model and report alone.
            if (chapterId != null && chapterId > 0) {
                qFilters.add(new QFilter("chapterId", "=", chapterId));
            }
            qFilters.add(new QFilter("type", "=", WordDataType.ReportResultJson.getType()));
            // queryOne takes a single result row; it is assumed that at most one result row
            // matches these filters.
            DynamicObject reportResult = QueryServiceHelper.queryOne("fidm_word_history",
                    "id,content",
                    qFilters.toArray(new QFilter[0]));
            //无数据的情况，则不处理
            if (reportResult == null) {
                previewResult.setHtmlNode(htmlNode);
                previewResult.setItemList(itemList);
                return previewResult;
            }
            JSONObject result = JSON.parseObject(reportResult.getString("content"));
            itemList = result.getJSONArray("itemList");

            //创建组件节点
            Map<String, WordNode> bookmarkNodes = WebModuleToNodeHelper.createBookmarkNodes(itemList);
            HtmlConvert htmlConvert = new HtmlConvert();
            // Only the body HTML has its bookmarks replaced; head and foot keep their original
            // content.
            html = htmlConvert.replaceBookmark(html, bookmarkNodes);
            //克隆当前节点代码，避免将数据替换占位符时重复替换
            HtmlNode newNode = htmlNode.clone();
            newNode.setHtml(html);
            htmlReplace(newNode);
            previewResult.setHtmlNode(newNode);
            previewResult.setItemList(itemList);
            return previewResult;
        } catch (CloneNotSupportedException clonEx) {
            logger.error("dm  createPreviewHtml fail1 ", clonEx);
            throw new KDBizException("createPreviewHtml:" + clonEx.getMessage());
        } catch (Exception ex) {
            logger.error("dm  createPreviewHtml fail2 ", ex);
            throw ex;
        }
    }


    /**
     * 更新按模块重置
     *
     * @param dmModelId
     * @param reportId
     * @param chapterId
     * @param htmlNode
     * @return
     */
    public HtmlPreviewNode createPreviewHtmlByResetModule(Long dmModelId, Long reportId, Long chapterId, HtmlNode htmlNode) {
        String tips = "";
        try {
            HtmlPreviewNode previewResult = new HtmlPreviewNode();
            //查询组件的节点信息
            HtmlConvert htmlConvert = new HtmlConvert();
            // The bookmark elements of the body HTML decide which stored items get recomputed; a
            // body with none is rejected before any query runs.
            List<Map<String, String>> bookmarkElements = htmlConvert.getBookmarkEntitys(htmlNode.getHtml());
            if (bookmarkElements.size() == 0) {
                tips = ResManager.loadKDString("文档内容没有组件，不能做组件数据重置操作！", "DisclosureServiceHelper_11", "fi-bcm-formplugin");
                throw new KDBizException(tips);
            }

            //查询报告数据
            List<QFilter> qFilters = new ArrayList<>(2);
            qFilters.add(new QFilter("model", "=", dmModelId));
            qFilters.add(new QFilter("reportId", "=", reportId));
            if (chapterId != null && chapterId > 0) {
                qFilters.add(new QFilter("chapterId", "=", chapterId));
            }
            qFilters.add(new QFilter("type", "=", WordDataType.ReportResultJson.getType()));
            DynamicObject reportResult = QueryServiceHelper.queryOne("fidm_word_history",
                    "id,content",
                    qFilters.toArray(new QFilter[0]));
            if (reportResult == null) {
                tips = ResManager.loadKDString("报告数据结果数据为空，不能做组件数据重置操作！", "DisclosureServiceHelper_12", "fi-bcm-formplugin");
                throw new KDBizException(tips);
            }
            //重新计算并预览当前章节报告各组件数据
            Map<String, Map> dimDefaultMembers = new DataSetService().getDefaultMember(reportId);
            JSONObject result = JSON.parseObject(reportResult.getString("content"));
            JSONArray itemList = result.getJSONArray("itemList");
            JSONArray newItemList = new JSONArray();
            for (Object item : itemList) {
                JSONObject itemOject = (JSONObject) item;
                if (itemOject == null)
                    continue;
                //查找文档中是否存在该组件，不存在则不参与计算
                String id = itemOject.getString("id");
                // An item matches a document bookmark when its id equals the element's id or
                // moduleId.
                Map<String, String> find = bookmarkElements.stream()
                        .filter(m -> m.get("id").equals(id) || m.get("moduleId").equals(id))
                        .findAny().orElse(null);
                if (find == null) {
                    // If the id does not match, the item's bookmark.key is tried against the same
                    // two fields; an empty key skips this second lookup.
                    String bookmarkKey = DisclosureJsonHelper.getValue(itemOject, "bookmark", "key", "");
                    if (StringUtils.isNotEmpty(bookmarkKey)) {
                        find = bookmarkElements.stream()
                                .filter(m -> bookmarkKey.equals(m.get("id")) || bookmarkKey.equals(m.get("moduleId")))
                                .findAny().orElse(null);
                    }
                }
                // Items that match no bookmark are left out of the new list entirely. Matched
                // items lose their old data and dataResult before being recomputed.
                if (find != null) {
                    itemOject.remove("data");
                    itemOject.remove("dataResult");
                    //计算数据
                    JSONObject moduleProperties = ModuleDataGeneralHelper.getData(dmModelId, reportId, chapterId, dimDefaultMembers, itemOject);
                    newItemList.add(moduleProperties);
                }
            }
            // Stored items exist, but none of them matches a bookmark in this document, so there
            // is nothing to reset.
            if (newItemList.size() == 0) {
                tips = ResManager.loadKDString("文档内容没有组件，不能做组件数据重置操作！", "DisclosureServiceHelper_11", "fi-bcm-formplugin");
                throw new KDBizException(tips);
            }
            //创建组件节点，与图片
            Map<String, WordNode> bookmarkNodes = WebModuleToNodeHelper.createBookmarkNodes(newItemList);

            // A fresh converter is used for the replacement step; the rest follows the same
            // clone-and-replace path as createPreviewHtml.
            htmlConvert = new HtmlConvert();
            String newHtml = htmlConvert.replaceBookmark(htmlNode.getHtml(), bookmarkNodes);
            //克隆当前节点代码，避免将数据替换占位符时重复替换
            HtmlNode newNode = htmlNode.clone();
            newNode.setHtml(newHtml);
            htmlReplace(newNode);
            previewResult.setHtmlNode(newNode);
            // The returned item list is the recalculated one that was used to build the HTML.
            previewResult.setItemList(newItemList);
            return previewResult;
        } catch (CloneNotSupportedException clonEx) {
            logger.error("dm  createPreviewHtmlByResetModule fail1 ", clonEx);
            throw new KDBizException("createPreviewHtml:" + clonEx.getMessage());
        } catch (Exception ex) {
            logger.error("dm  createPreviewHtmlByResetModule fail2 ", ex);
            throw ex;
        }
    }


    /**
     * 保存预览HTML
     *
     * @param dmModelId
     * @param reportId
     * @param chapterId
     * @param docPreivewUrl
     * @param previewJson
     * @return
     */
    public DynamicObject savePreviewHtml(Long dmModelId, Long reportId, Long chapterId, String docPreivewUrl, HtmlPreviewNode previewJson) {
        // Each call inserts a new row rather than updating one, so the preview reader picks up the
        // newest by modifytime.
        DynamicObject htmlDy = BusinessDataServiceHelper.newDynamicObject("fidm_word_history");
        htmlDy.set("id", GlobalIdUtil.genGlobalLongId());
        htmlDy.set("model", dmModelId);
        htmlDy.set("remark", "");
        htmlDy.set("docid", "");
        htmlDy.set("type", WordDataType.ChapterPreviewJson.getType());
        htmlDy.set("reportId", reportId);
        htmlDy.set("chapterid", chapterId);
        htmlDy.set("creator", RequestContext.get().getCurrUserId());
        htmlDy.set("createtime", new Date());
        htmlDy.set("modifier", RequestContext.get().getCurrUserId());
        htmlDy.set("modifytime", new Date());
        htmlDy.set("downloadurl", docPreivewUrl);
        // The whole preview, both HTML node and item list, is stored as JSON in the content field.
        htmlDy.set("content", JSON.toJSONString(previewJson));
        htmlDy.set("name", "PreviewHtmlAndJson");
        SaveServiceHelper.save(new DynamicObject[]{htmlDy});
        return htmlDy;
    }


    /**
     * 通过HTML数据，转换为网页模式的文档文件URL
     *
     * @param chapterId
     * @param fileName
     * @param htmlNode
     * @param itemList
     * @param bookmarkList
     * @return
     */
    public String createUrlByHtml(Long chapterId, String fileName, HtmlNode htmlNode, JSONArray itemList, JSONArray bookmarkList, boolean isDesign) {
        String tips = "";
        String docUrl = "";
        //组件按书签key及组件ID放入属性映射
        Map<String, JSONObject> itemPropertyMap = new LinkedHashMap<>(2);
        for (Object item : itemList) {
            JSONObject itemObject = (JSONObject) item;
            if (itemObject == null)
                continue;
            String itemId = itemObject.getString("id");
            // Without a bookmark list, items are keyed only by their id.
            if (bookmarkList != null) {
                //判断是否组件绑定书签对象，从后台书签列表里，找出对应的书签属性对象
                JSONObject find = (JSONObject) bookmarkList.stream()
                        .filter(m -> ((JSONObject) m).getString("itemId").equals(itemId))
                        .findAny().orElse(null);
                if (find != null) {
                    itemPropertyMap.put(find.getString("key"), itemObject);
                }
            }
            itemPropertyMap.put(itemId, itemObject);
        }
        HtmlConvert htmlConvert = new HtmlConvert(itemPropertyMap);
        WordConvert wordConvert = new WordConvert();
        try {
            List<WordRootNode> rootNodes = new ArrayList<>(3);
            //从HTML转换为文档节点
            String html = htmlNode.getHtml();
            // In design mode, bookmark elements in the body are rewritten using the item map
            // before conversion; head and foot are not rewritten.
            if (isDesign) {
                html = htmlConvert.changeBookmarkElement(html, itemPropertyMap);
            }
            WordRootNode rootNode = htmlConvert.fromHtml(html, WordConstants.WordContentType.Content.getType());
            // A section that converts to null is skipped, so the document may hold fewer than
            // three parts; parts are added as body, then head, then foot.
            if (rootNode != null) {
                rootNodes.add(rootNode);
            }
            rootNode = htmlConvert.fromHtml(htmlNode.getHeadHtml(), WordConstants.WordContentType.Head.getType());
            if (rootNode != null) {
                rootNodes.add(rootNode);
            }
            rootNode = htmlConvert.fromHtml(htmlNode.getFootHtml(), WordConstants.WordContentType.Foot.getType());
            if (rootNode != null) {
                rootNodes.add(rootNode);
            }
            byte[] outputStreamByte = wordConvert.toWord(rootNodes);
            InputStream in = new ByteArrayInputStream(outputStreamByte);
            String formId = "fidm_webofficedesign";
            // The generated document is saved as a new file under the web design form id, the
            // chapter id and the given file name, and its URL is returned.
            docUrl = DisclosureFileHelper.saveAsNew(in, "fidm", formId, chapterId, fileName);
            return docUrl;
        } catch (Exception ex) {
            // Any conversion or save error inside the try is logged and reported as one localized
            // business message.
            tips = ResManager.loadKDString("HTML转换为在线文档失败！", "WebHtmlService_1", "fi-bcm-formplugin");
            logger.error("dm html convert word", ex);
            throw new KDBizException(tips);
        }
    }


    /**
     * 保存JSON到章节信息里
     *
     * @param dmModelId 模型ID
     * @param chapterId 章节ID
     * @param docId     编辑文档ID
     * @param htmlNode  HTML节点数据
     */
    public DynamicObject saveTemplateDesginHtml(Long dmModelId, Long chapterId, String docId, String downloadurl, HtmlNode htmlNode) {
        DynamicObject newHistory = BusinessDataServiceHelper.newDynamicObject("fidm_word_history");
        newHistory.set("id", GlobalIdUtil.genGlobalLongId());
        newHistory.set("model", dmModelId);
        newHistory.set("remark", "");
        newHistory.set("docid", docId);
        // Stored with type ChapterDeginJson and reportId 0, which is the pair
        // getChapterDesginHtmlObject filters on. The current modifytime makes it the newest design
        // row.
        newHistory.set("type", WordDataType.ChapterDeginJson.getType());
        newHistory.set("reportId", 0L);
        newHistory.set("chapterid", chapterId);
        newHistory.set("creator", RequestContext.get().getCurrUserId());
        newHistory.set("createtime", new Date());
        newHistory.set("modifier", RequestContext.get().getCurrUserId());
        newHistory.set("modifytime", new Date());
        newHistory.set("downloadurl", downloadurl);
        newHistory.set("content", JSON.toJSONString(htmlNode));
        // The document id also serves as the row name.
        newHistory.set("name", docId);

        SaveServiceHelper.save(new DynamicObject[]{newHistory});

        return newHistory;
    }


    /**
     * html数的URL替换
     *
     * @param htmlNode
     */
    public void htmlReplace(HtmlNode htmlNode) {
        HtmlConvert htmlConvert = new HtmlConvert();
        // A null node is ignored, so callers can pass a lookup result without checking it.
        if (htmlNode == null)
            return;
        // One ticket is fetched per call and applied to the body, head and foot alike.
        String imageTicket = DisclosureFileHelper.getTicket();
        htmlNode.setHtml(htmlConvert.replaceImageTicket(htmlNode.getHtml(), imageTicket));
        htmlNode.setHeadHtml(htmlConvert.replaceImageTicket(htmlNode.getHeadHtml(), imageTicket));
        htmlNode.setFootHtml(htmlConvert.replaceImageTicket(htmlNode.getFootHtml(), imageTicket));
    }


}
