package kd.fi.bcm.common.json;

import java.util.LinkedHashMap;

/** A JSON object: values by key, in the order they were put. */
public class JSONObject extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }
}
