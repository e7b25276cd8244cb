package kd.fi.bcm.common.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public class JSONObjectUtil {
    private JSONObjectUtil() {
    }

    /** The JSON text as an object keeping the order of its keys; null for no text. */
    public static JSONObject parseObjectOrder(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(text, Feature.OrderedField);
    }
}
