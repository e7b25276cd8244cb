/*
 * Turns a list of module items into an ordered map from bookmark key to Word node. For each item,
 * WebModuleConvert produces the converted result. Text-like types become text nodes, table and
 * report-section types become parsed table nodes, and every other type becomes a sized image node.
 * Each node is tagged with the bookmark key, module id, result code and a small name/id/type map.
 * Conversion errors and exceptions become text nodes holding the message, so one failing module
 * does not stop the others.
 */
package kd.fi.bcm.formplugin.disclosure.web;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.enums.ModuleEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;
import kd.fi.bcm.formplugin.disclosure.word.WordNodeJsonHelper;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordImageNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTableNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTextNode;

public class WebModuleToNodeHelper {

    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(WebModuleToNodeHelper.class);

    /**
     * Null entries are skipped. On success, the converted data is written back into the item under
     * "data", so the caller's list is changed.
     */
    public static Map<String, WordNode> createBookmarkNodes(JSONArray itemList) {

        String tips = "";
        // Insertion order follows the item order. A repeated bookmark key replaces the earlier
        // node but keeps its original position.
        Map<String, WordNode> bookmarkNodes = new LinkedHashMap<>(2);

        for (Object item : itemList) {
            JSONObject itemObject = (JSONObject) item;
            if (itemObject == null) {
                continue;
            }

            WordNode moduleNode = null;
            String bookmarkKey = DisclosureJsonHelper.getValue(itemObject, "bookmark", "key", "module01");
            // An empty bookmark key is replaced by a generated global id so the node still gets a
            // map key.
            if (StringUtils.isEmpty(bookmarkKey)) {
                bookmarkKey = String.valueOf(GlobalIdUtil.genGlobalLongId());
            }
            String moduleId = itemObject.getString("id");
            String resultCode = "";
            Map<String, String> userFlag = new HashMap<>(2);
            userFlag.put("moduleName", itemObject.getString("name"));
            userFlag.put("moduleId", moduleId);
            userFlag.put("moduleType", itemObject.getString("type"));

            try {
                JSONObject dataResult = WebModuleConvert.convertToHtml(itemObject);
                resultCode = DisclosureJsonHelper.getValue(dataResult, "code", "0000");
                if (!resultCode.equalsIgnoreCase("0000")) {
                    // A failed conversion is still placed in the document, showing the failure
                    // message as text.
                    moduleNode = createTextNode(DisclosureJsonHelper.getValue(dataResult, "message", ""));
                } else {
                    String moduleType = itemObject.getString("type");
                    if (ModuleEnum.VAR.getType().equalsIgnoreCase(moduleType)
                            || ModuleEnum.REPORT_INFO.getType().equalsIgnoreCase(moduleType)
                            || ModuleEnum.TOC.getType().equalsIgnoreCase(moduleType)) {
                        // These types were reduced by WebModuleConvert to {result: text}, so only
                        // that string is needed.
                        moduleNode = createTextNode(DisclosureJsonHelper.getValue(dataResult, "data", "result", ""));
                    } else if (ModuleEnum.TABLE.getType().equalsIgnoreCase(moduleType)) {
                        moduleNode = createTableNode(dataResult);
                    } else if (ModuleEnum.REPORT_SECTION.getType().equalsIgnoreCase(moduleType)) {
                        moduleNode = createTableNodeByReportSection(dataResult);
                    } else {
                        // All remaining types, the charts among them, become an image node whose
                        // size and name come from the item itself, not from the converted data.
                        moduleNode = createImageNode(itemObject);
                    }
                    itemObject.put("data", dataResult.get("data"));
                }
            } catch (Exception ex) {
                logger.error("dm createBookmarkNodes fail", ex);
                tips = ResManager.loadKDString("结果数据转为Html时异常，请检查！",
                        "WebHtmlService_6", "fi-bcm-formplugin", new Object[0]);
                moduleNode = createTextNode(tips);
                // Marks the node as failed even though convertToHtml itself reports errors through
                // codes.
                resultCode = "0001";
            }

            if (moduleNode != null) {
                // The bookmark key doubles as the node id, tying the node to its map entry.
                moduleNode.setId(bookmarkKey);
                moduleNode.setDataModeuleId(moduleId);
                moduleNode.setDataModeuleResultCode(resultCode);
                moduleNode.setUserFlag(userFlag);
                bookmarkNodes.put(bookmarkKey, moduleNode);
            }
        }

        return bookmarkNodes;
    }

    /**
     * Parses the JSON string in data.tableNode into a table node. When data or the parsed node is
     * missing, it returns a text node with an "empty result" tip.
     */
    private static WordNode createTableNode(JSONObject dataResult) {

        String tips = "";
        WordTableNode tableNode = null;
        if (dataResult.getJSONObject("data") != null) {
            tableNode = (WordTableNode) WordNodeJsonHelper.parseObject(dataResult.getJSONObject("data").getString("tableNode"));
        }
        if (tableNode == null) {
            tips = ResManager.loadKDString("计算结果数据为空，请检查！",
                    "WebHtmlService_4", "fi-bcm-formplugin", new Object[0]);
            return createTextNode(tips);
        }
        return tableNode;
    }

    private static WordNode createImageNode(JSONObject itemObject) {
        WordImageNode imageNode = new WordImageNode();
        imageNode.setDescription(itemObject.getString("name"));
        imageNode.setName(itemObject.getString("name"));
        // scale the configured size by a fixed factor of 27.62 for the Word image
        imageNode.setWidth(27.62 * DisclosureJsonHelper.getValue(itemObject, "width", 15.0));
        // With the defaults, width 15.0 gives 414.3 and height 10.0 gives 276.2.
        imageNode.setHeight(27.62 * DisclosureJsonHelper.getValue(itemObject, "height", 10.0));
        return imageNode;
    }

    /**
     * Same parsing and fallback as createTableNode, reading the same "tableNode" field.
     */
    private static WordNode createTableNodeByReportSection(JSONObject dataResult) {
        String tips = "";
        WordTableNode tableNode = null;
        if (dataResult.getJSONObject("data") != null) {
            tableNode = (WordTableNode) WordNodeJsonHelper.parseObject(dataResult.getJSONObject("data").getString("tableNode"));
        }
        if (tableNode == null) {
            tips = ResManager.loadKDString("计算结果数据为空，请检查！",
                    "WebHtmlService_4", "fi-bcm-formplugin", new Object[0]);
            return createTextNode(tips);
        }
        return tableNode;
    }

    private static WordTextNode createTextNode(String content) {
        WordTextNode textNode = new WordTextNode();
        textNode.setContent(content);
        return textNode;
    }
}
