/*
 * Rebuilds a typed WordNode tree from fastjson JSON. convertToEntity picks the concrete node class
 * from each object's "type" field and recurses into "childs". parseObject wraps it for text input,
 * and copy makes a deep copy by serializing a node and parsing it back.
 */
package kd.fi.bcm.formplugin.disclosure.word;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Type;

import kd.bos.util.StringUtils;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordImageNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordModuleNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordPageBreakNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordParagraphNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordRootNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTableCellNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTableNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTableRowNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTextNode;
import kd.fi.bcm.formplugin.disclosure.word.dto.WordTocNode;

public class WordNodeJsonHelper {




    /**
     * Null or empty text gives null; the result is cast unchecked to T, so a wrong T fails with
     * ClassCastException where the caller uses it.
     */
    public static <T> T parseObject(String text) {
        if (StringUtils.isEmpty(text)) return null;
        JSONObject jsonObject = JSONObject.parseObject(text);
        WordNode wordNode = convertToEntity(jsonObject);
        if (wordNode == null) return null;

        T valEx = (T) wordNode;
        return valEx;
    }

    /**
     * 拷贝Json实体对象
     * @param source 源对象
     * @param <T> 目标对象
     * @return
     */
    public static <T> T copy(WordNode source) {
        // The copy is a tree of new objects, rebuilt with the same per-type class selection as
        // parsing.
        return parseObject(JSON.toJSONString(source));
    }



    public static WordNode convertToEntity(JSONObject jsonObject) {

        WordNode wordNode=null;
        if (jsonObject == null) return wordNode;
        // A missing "type" makes unboxing throw NullPointerException; an unknown number falls back
        // to plain WordNode.
        int type = jsonObject.getInteger("type");

        Type wordNodeType= WordNode.class;
        if (WordConstants.WordNodeType.Root.getType() == type) {
            wordNodeType=WordRootNode.class;
        } else if (WordConstants.WordNodeType.Paragraph.getType() == type) {
            wordNodeType=WordParagraphNode.class;
        }else if (WordConstants.WordNodeType.Text.getType() == type) {
            wordNodeType=WordTextNode.class;
        }
        else if (WordConstants.WordNodeType.Image.getType() == type) {
            wordNodeType=WordImageNode.class;
        }
        else if (WordConstants.WordNodeType.Table.getType() == type) {
            wordNodeType=WordTableNode.class;
        }
        else if (WordConstants.WordNodeType.TableRow.getType() == type) {
            wordNodeType=WordTableRowNode.class;
        }
        else if (WordConstants.WordNodeType.TableCell.getType() == type) {
            wordNodeType=WordTableCellNode.class;
        }
        else if (WordConstants.WordNodeType.PageBreak.getType() == type) {
            wordNodeType=WordPageBreakNode.class;
        }
        else if (WordConstants.WordNodeType.Module.getType() == type) {
            wordNodeType=WordModuleNode.class;
        }
        else if (WordConstants.WordNodeType.Toc.getType() == type) {
            wordNodeType=WordTocNode.class;
        }

        // Fields of the chosen class are filled from the same JSON object, so subclass-specific
        // properties survive.
        wordNode=jsonObject.toJavaObject(wordNodeType);
        wordNode.getChilds().clear();  //清空默认反序列化的子节点，按节点类型重新构建

        JSONArray array = jsonObject.getJSONArray("childs");
        if (array != null) {

            for (Object childObject : array) {

                // Every element of childs must be a JSON object; null elements are skipped, and
                // each child is converted recursively in array order.
                JSONObject child = (JSONObject) childObject;
                if (child == null) continue;

                WordNode childNode = convertToEntity(child);
                if (childNode != null) wordNode.getChilds().add(childNode);
            }
        }

        return wordNode;
    }




}
