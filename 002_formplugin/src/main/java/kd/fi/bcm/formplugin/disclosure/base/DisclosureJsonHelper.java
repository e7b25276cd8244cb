/*
 * Every multi-key overload walks its path with node, one key per step, and reads the last key with
 * convert or getJSONArray; a null object at any step simply carries null forward.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

/**
 * Reads nested values of the module property JSON. A missing node on the path, a missing value or
 * a value that cannot be converted to the default's type gives the default.
 */
public class DisclosureJsonHelper {

    public static <T> T getValue(JSONObject json, String key, T defaultVal) {
        return convert(json == null ? null : json.get(key), defaultVal);
    }

    public static <T> T getValue(JSONObject json, String key1, String key2, T defaultVal) {
        return getValue(node(json, key1), key2, defaultVal);
    }

    public static <T> T getValue(JSONObject json, String key1, String key2, String key3, T defaultVal) {
        return getValue(node(node(json, key1), key2), key3, defaultVal);
    }

    public static JSONObject getJsonObject(JSONObject json, String key1, String key2) {
        return node(node(json, key1), key2);
    }

    public static JSONObject getJsonObject(JSONObject json, String key1, String key2, String key3) {
        return node(node(node(json, key1), key2), key3);
    }

    public static JSONObject getJsonObject(JSONObject json, String key1, String key2, JSONObject defaultVal) {
        // The default is used only when the path yields no object; an object that is found is
        // returned as is.
        JSONObject value = getJsonObject(json, key1, key2);
        return value == null ? defaultVal : value;
    }

    public static JSONArray getJSONArray(JSONObject json, String key) {
        Object value = json == null ? null : json.get(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        return value == null ? null : TypeUtils.castToJavaBean(value, JSONArray.class);
    }

    public static JSONArray getJSONArray(JSONObject json, String key1, String key2) {
        return getJSONArray(node(json, key1), key2);
    }

    private static JSONObject node(JSONObject json, String key) {
        if (json == null) {
            return null;
        }
        Object value = json.get(key);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        try {
            // A value that is not an object is cast with TypeUtils.castToJavaBean, and a failed
            // cast counts as a missing node.
            return value == null ? null : TypeUtils.castToJavaBean(value, JSONObject.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T convert(Object value, T defaultVal) {
        if (value == null) {
            return defaultVal;
        }
        if (defaultVal == null) {
            // With a null default there is no type to convert to, so the raw value comes back, and
            // a wrong type only shows up as a ClassCastException at the caller.
            return (T) value;
        }
        // For example, "" read with default 0 gives 0, while "" read with default "x" gives "".
        if (value instanceof String && ((String) value).isEmpty() && !(defaultVal instanceof String)) {
            return defaultVal;
        }
        try {
            // The target is the default's runtime class, so "12" with default 0 becomes Integer
            // 12; a null result falls back to the default.
            T converted = (T) TypeUtils.castToJavaBean(value, defaultVal.getClass());
            return converted == null ? defaultVal : converted;
        } catch (RuntimeException e) {
            return defaultVal;
        }
    }
}
