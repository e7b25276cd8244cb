package kd.fi.bcm.formplugin.disclosure.variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;

/**
 * Disclosure variables: global ones of a model, local ones of a chapter, and where a variable is
 * referenced.
 */
public class VariableService {

    private static final String ENTITY = "fidm_disc_variable";

    /**
     * Global variables are the ones stored with chapterid 0.
     */
    public static List<Map<String, String>> getVariableTreeList(Long dmModelId) {
        return getChapterTreeList(dmModelId, 0L);
    }

    public static List<Map<String, String>> getChapterTreeList(Long dmModelId, Long chapterId) {
        // A null chapterId is treated as 0, which returns the global variables.
        return toTree(new QFilter("model", "=", dmModelId).and(new QFilter("chapterid", "=", chapterId == null ? 0L : chapterId)));
    }

    private static List<Map<String, String>> toTree(QFilter filter) {
        List<Map<String, String>> result = new ArrayList<>(16);
        // Nodes are sorted by variable number.
        QueryServiceHelper.query(ENTITY, "id,number,name,valuetype,defaultvalue", filter.toArray(), "number").forEach(row -> result.add(toNode(row)));
        return result;
    }

    /**
     * A variable row in the shape of the variable lists: id, number, name, type, defaultvalue.
     */
    public static Map<String, String> toNode(DynamicObject row) {
        Map<String, String> node = new HashMap<>(8);
        // Every value is kept as a string, the id too.
        node.put("id", row.getString("id"));
        node.put("number", row.getString("number"));
        node.put("name", row.getString("name"));
        node.put("type", row.getString("valuetype"));
        node.put("defaultvalue", row.getString("defaultvalue"));
        return node;
    }

    /**
     * Whether a dataset or a module still references the variable ($number$ in its definition),
     * with the message to show when it does.
     */
    public static Pair<Boolean, String> isVariableUsed(long variableId, String name) {
        // Dataset references are checked first. Module properties are searched only when no
        // dataset uses the variable and the variable still exists.
        DynamicObject variable = QueryServiceHelper.queryOne(ENTITY, "number", new QFilter("id", "=", variableId).toArray());
        boolean used = QueryServiceHelper.exists("fidm_dataset_variable", new QFilter("variable", "=", variableId).toArray());
        if (!used && variable != null) {
            String sign = "$" + variable.getString("number") + "$";
            // A module counts as referencing the variable when its properties text contains
            // $number$ anywhere.
            used = QueryServiceHelper.exists("fidm_modulerepository", new QFilter("properties", "like", "%" + sign + "%").toArray());
        }
        // The message is empty when the variable is unused; name serves only in the message.
        String msg = used ? String.format(ResManager.loadKDString("变量“%s”已被引用，不能删除。", "VariableService_0", "fi-bcm-formplugin", new Object[0]), name) : "";
        return Pair.onePair(used, msg);
    }
}
