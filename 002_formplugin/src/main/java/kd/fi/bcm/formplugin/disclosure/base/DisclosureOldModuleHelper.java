package kd.fi.bcm.formplugin.disclosure.base;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * Brings stored module definitions to the shape the designer works with: the property JSON,
 * carrying the module's own id, number, name, type and catalog, and its bookmark key.
 */
public class DisclosureOldModuleHelper {

    /**
     * The module's properties; null when the module has none.
     */
    public static JSONObject converToNewVersion(Long dmModelId, long chapterId, Map<String, Object> moduleMap) {
        Object properties = moduleMap.get("properties");
        // Null, empty or whitespace-only properties all count as none.
        if (properties == null || properties.toString().trim().isEmpty()) {
            return null;
        }
        JSONObject module = JSON.parseObject(properties.toString());
        // Keys already in the properties keep their values; the map only fills the gaps.
        for (String key : new String[]{"id", "number", "name", "type", "parent"}) {
            if (!module.containsKey(key) && moduleMap.get(key) != null) {
                module.put(key, moduleMap.get(key));
            }
        }
        if (module.getJSONObject("bookmark") == null) {
            JSONObject bookmark = new JSONObject();
            // The key is built from the id, e.g. id 42 gives "module42".
            bookmark.put("key", "module" + module.getString("id"));
            module.put("bookmark", bookmark);
        }
        // A chapterId of 0 or below leaves any stored chapterId untouched.
        if (chapterId > 0) {
            module.put("chapterId", chapterId);
        }
        return module;
    }
}
