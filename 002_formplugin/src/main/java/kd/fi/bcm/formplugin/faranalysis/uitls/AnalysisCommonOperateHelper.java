package kd.fi.bcm.formplugin.faranalysis.uitls;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.faranalysis.model.ParamData;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.formplugin.disclosure.report.DmSingleF7ServiceHelper;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPageModel;

/**
 * Shared operations of the analysis pages: reading the query parameters of an analysis and
 * rewriting the JSON of its items.
 */
public class AnalysisCommonOperateHelper {

    private static final String PARAM_PANEL = "defaultparamflex";

    /**
     * The dimension parameters of the analysis (queryConfig.dimList of the page JSON).
     */
    public static List<ParamData> getDimList(String eventArgs) {
        // A missing queryConfig or dimList gives an empty list.
        JSONObject queryConfig = JSON.parseObject(eventArgs).getJSONObject("queryConfig");
        JSONArray dimList = queryConfig == null ? null : queryConfig.getJSONArray("dimList");
        return dimList == null ? new ArrayList<>(0) : dimList.toJavaList(ParamData.class);
    }

    /**
     * Creates the page's run-time parameter fields, one member field per dimension parameter, and
     * shows their panel.
     */
    public static void createDynamicControl(List<ParamData> dims, IFormView view, AbstractFormPlugin plugin, IPageCache pageCache) {
        // Stored in the page cache so DynamicPageModel can later find the parameter for each field
        // sign.
        DynamicPageModel.save(pageCache, dims);
        view.setVisible(Boolean.TRUE, PARAM_PANEL);
    }

    /**
     * The control of a run-time parameter field: a member field whose lookups the listener
     * filters.
     */
    public static void getControl(OnGetControlArgs e, Element element, Long dmModelId, IFormView view, IDataModel model,
                                  IPageCache pageCache, BeforeF7SelectListener listener, AbstractFormPlugin plugin) {
        // Each call builds a new member field under the requested key. The listener is attached so
        // every lookup from it passes through the filter.
        BasedataEdit edit = new BasedataEdit();
        edit.setKey(e.getKey());
        edit.setView(view);
        edit.addBeforeF7SelectListener(listener);
        e.setControl(edit);
    }

    /**
     * Puts the parameters' default values into their fields (key: prefix plus parameter number in
     * lower case) where the page has them.
     */
    public static void setDefaultValue(List<ParamData> dims, IFormView view, IDataModel model, String prefix) {
        for (ParamData dim : dims) {
            // Example: prefix "f7_" and number "Entity" give key "f7_entity".
            String key = prefix + dim.getNumber().toLowerCase();
            // Parameters without a default, or without a matching field on the page, are skipped,
            // so setValue never targets an unknown property.
            if (dim.getDefaultvalue() != null && model.getDataEntityType().getProperty(key) != null) {
                model.setValue(key, dim.getDefaultvalue());
            }
        }
    }

    /**
     * Limits the member lookup of the dimension field to the dimension's members in the source
     * model of the disclosure model.
     */
    public static void addF7Filter(BeforeF7SelectEvent evt, IDataModel model, IPageCache pageCache, IFormView view,
                                   String dimKey, Long dmModelId) {
        DynamicObject dmModel = QueryServiceHelper.queryOne("fidm_model", "model", new QFilter("id", "=", dmModelId).toArray());
        // When the disclosure model is not found, the filter asks for model 0.
        QFilter filter = new QFilter("model", "=", dmModel == null ? 0L : dmModel.getLong("model"));
        // Numbers are compared ignoring case because field keys are lower case. Only the first
        // matching dimension is used. With no match, the filter limits by model alone.
        DmSingleF7ServiceHelper.getDimList(dmModelId).stream().filter(dim -> dimKey.equalsIgnoreCase(String.valueOf(dim.get("number"))))
                .findFirst().ifPresent(dim -> filter.and(new QFilter("dimension", "=", dim.get("id"))));
        BasedataEdit edit = view.getControl(dimKey);
        // The filter is set only when the page has a control for the key.
        if (edit != null) {
            edit.setQFilter(filter);
        }
    }

    /**
     * The value at the dotted path of the item ("c.lineList"); unless onlyRead, the value is
     * replaced by newValue. Null when a node on the path is missing.
     */
    public static Object changeFieldByPath(JSONObject item, String path, Object newValue, boolean onlyRead) {
        // The dot is escaped because split takes a regex. "c.lineList" walks into "c" and reads
        // "lineList". A path without a dot reads the item itself.
        String[] keys = path.split("\\.");
        JSONObject node = item;
        // The walk stops at the first missing node, and the method then returns null.
        for (int i = 0; i < keys.length - 1 && node != null; i++) {
            node = node.getJSONObject(keys[i]);
        }
        if (node == null) {
            return null;
        }
        Object value = node.get(keys[keys.length - 1]);
        // When writing, the old value is still returned; put adds the key if it is absent.
        if (!onlyRead) {
            node.put(keys[keys.length - 1], newValue);
        }
        return value;
    }

    /**
     * Points the lines of a copied dupont chart at the copied items: every value naming an old item
     * id is replaced by the new id.
     */
    public static void copyDupontLine(Object lineList, Map<String, String> idMap) {
        if (!(lineList instanceof JSONArray)) {
            return;
        }
        // Entries that are not JSON objects are skipped.
        for (Object line : (JSONArray) lineList) {
            if (line instanceof JSONObject) {
                JSONObject json = (JSONObject) line;
                for (Map.Entry<String, Object> entry : json.entrySet()) {
                    // Values are compared in string form, so a numeric id matches its string key
                    // in idMap. Every field of a line is checked, and a match is replaced by the
                    // new id as a string.
                    if (entry.getValue() != null && idMap.containsKey(entry.getValue().toString())) {
                        entry.setValue(idMap.get(entry.getValue().toString()));
                    }
                }
            }
        }
    }
}
