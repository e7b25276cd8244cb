package kd.fi.bcm.formplugin.pageinteraction;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IPageCache;
import kd.fi.bcm.business.faranalysis.model.ParamData;
import kd.fi.bcm.business.page.model.Element;

/**
 * The run-time fields of a dynamic page, one per parameter, kept in the page cache; a field's
 * key (sign) is its parameter number in lower case.
 */
public class DynamicPageModel {

    private static final String KEY = "dynamic_params";

    private final List<ParamData> params;

    public DynamicPageModel(IPageCache pageCache) {
        String json = pageCache.get(KEY);
        // With nothing saved there are no parameters, and every lookup returns null.
        this.params = json == null ? new ArrayList<>(0) : JSON.parseArray(json, ParamData.class);
    }

    public static void save(IPageCache pageCache, List<ParamData> params) {
        // Replaces the parameters saved before.
        pageCache.put(KEY, JSON.toJSONString(params));
    }

    /**
     * The field of the sign; null when the page has no such run-time field.
     */
    public Element findElementBySign(String sign) {
        // Matching ignores case and the first match wins, so sign "entity" finds number "Entity".
        // Parameters without a number never match.
        return params.stream().filter(p -> p.getNumber() != null && p.getNumber().equalsIgnoreCase(sign))
                .findFirst().map(ParamElement::new).orElse(null);
    }

    /**
     * A run-time field and the parameter it was made for.
     */
    public static class ParamElement extends Element {

        private final ParamData param;

        ParamElement(ParamData param) {
            this.param = param;
        }

        public ParamData getParam() {
            return param;
        }
    }
}
