// Stand-in for the host platform's form metadata: what a view is built from. One classpath resource per form,
// metadata/<form id>.form.json, beside the entity metadata files (which it does not replace):
//   {"form": "fidm_disc_variable_list", "caption": "Variables", "type": "list",
//    "entity": "fidm_disc_variable",
//    "fields": {"model": "basedata:fidm_model"},
//    "plugins": ["kd.fi.bcm.formplugin.disclosure.variable.VariableListPlugin"],
//    "controls": {"toolbarap": "toolbar", "billlistap": "billlist", "searchap": "search"},
//    "listColumns": ["number", "name"]}
// form: the form id. type: form (a new data entity), bill (the stored record pkId of a BillShowParameter in EDIT
// status, else a new one) or list (its billlist controls show the rows of "entity"). The data model is typed by
// "fields" (the form's own fields, never stored; same field types as the entity metadata) or, without them, by
// "entity" (its metadata file). plugins: class names, created in this order. controls: key and type, one of button,
// toolbar, label, search, entrygrid, treeview, tab (tab:<key> shows tab page <key> first), custom, basedata, combo,
// billlist, cardview, field (a field of the model needs no entry). listColumns: the fields the billlist controls show (default: the entity's plain fields).
package kd.bos.mvc.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import org.apache.commons.io.IOUtils;

public final class FormMetadata {
    private static final Map<String, FormMetadata> CACHE = new ConcurrentHashMap<>();

    private final String formId;
    private final String caption;
    private final String type;
    private final String entity;
    private final JSONObject fields;
    private final List<String> plugins = new ArrayList<>();
    private final Map<String, String> controls = new LinkedHashMap<>();
    private final List<String> listColumns = new ArrayList<>();
    private MainEntityType entityType;

    private FormMetadata(String formId, JSONObject json) {
        this.formId = formId;
        this.caption = json.getString("caption");
        this.type = json.getString("type") == null ? "form" : json.getString("type");
        this.entity = json.getString("entity");
        this.fields = json.getJSONObject("fields");
        JSONArray p = json.getJSONArray("plugins");
        for (int i = 0; p != null && i < p.size(); i++) {
            plugins.add(p.getString(i));
        }
        JSONObject c = json.getJSONObject("controls");
        if (c != null) {
            c.forEach((k, v) -> controls.put(k, String.valueOf(v)));
        }
        JSONArray cols = json.getJSONArray("listColumns");
        for (int i = 0; cols != null && i < cols.size(); i++) {
            listColumns.add(cols.getString(i));
        }
    }

    /** The metadata of form {@code formId}; fails naming the missing file. */
    public static FormMetadata get(String formId) {
        return CACHE.computeIfAbsent(formId, id -> {
            String path = "metadata/" + id + ".form.json";
            try (InputStream in = FormMetadata.class.getClassLoader().getResourceAsStream(path)) {
                if (in == null) {
                    throw new IllegalStateException("no form metadata for '" + id + "' (" + path + ")");
                }
                return new FormMetadata(id, JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8)));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(path + ": " + e.getMessage(), e);
            }
        });
    }

    public String getFormId() {
        return formId;
    }

    public String getCaption() {
        return caption;
    }

    public String getType() {
        return type;
    }

    /** The entity of the form: its "entity", else the form id. */
    public String getEntityId() {
        return entity != null ? entity : formId;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public Map<String, String> getControls() {
        return controls;
    }

    /** The type of the form's data: one made of the "fields", else the entity's. */
    public synchronized MainEntityType getEntityType() {
        if (entityType == null) {
            if (fields == null && entity != null) {
                entityType = EntityMetadataCache.getDataEntityType(entity);
            } else {
                entityType = new MainEntityType(formId);
                if (fields != null) {
                    fields.forEach((name, t) -> {
                        String[] parts = String.valueOf(t).split(":", 2);
                        entityType.addProperty(new DynamicProperty(name, parts[0], null, parts.length > 1 ? parts[1] : null));
                    });
                }
            }
        }
        return entityType;
    }

    /** The columns of the form's lists: "listColumns", else the plain fields of the entity. */
    public List<String> getListColumns() {
        if (!listColumns.isEmpty() || entity == null) {
            return listColumns;
        }
        List<String> cols = new ArrayList<>();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            if (!((DynamicProperty) p).isCollection() && !"id".equals(p.getName())) {
                cols.add(p.getName());
            }
        }
        return cols;
    }
}
