// Stand-in for the host platform's kd.bos.dataentity.entity.LocaleString: a text in several languages (zh_CN is the default one).
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> {
    public static final String DEFAULT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString ls = new LocaleString();
        if (map != null) ls.putAll(map);
        return ls;
    }

    public String getLocaleValue() {
        String v = get(DEFAULT);
        if (v == null && !isEmpty()) v = values().iterator().next();
        return v;
    }

    public void setLocaleValue(String value) {
        put(DEFAULT, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
