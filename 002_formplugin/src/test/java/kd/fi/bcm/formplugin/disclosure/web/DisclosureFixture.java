package kd.fi.bcm.formplugin.disclosure.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.jsoup.Jsoup;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;

/** Disclosure models, templates and chapters made for the page tests, and what a page sent its editor. */
public final class DisclosureFixture {

    private DisclosureFixture() {
    }

    /**
     * Field values come in name/value pairs; an odd count throws. "id" is set first, so a pair
     * named "id" overrides it, and the returned id would no longer match the row.
     */
    public static long save(String entity, Object... fieldValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        long id = GlobalIdUtil.genGlobalLongId();
        row.set("id", id);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return id;
    }

    public static long model(String number) {
        return save("fidm_model", "number", number, "name", "Disclosure model " + number);
    }

    public static long template(long modelId, String number) {
        return save("fidm_template", "number", number, "name", "Annual report " + number, "model", modelId);
    }

    public static long chapter(long modelId, long templateId, String number, String name, int seq) {
        // Chapters are saved enabled ("1"), so they are copied and listed.
        return save("fidm_chapter", "number", number, "name", name, "sequence", seq, "model", modelId, "template", templateId, "enable", "1");
    }

    /** Puts the row {@code entityId} of {@code entity} in a permission class on which user 1 has {@code datapermission}. */
    public static void permission(long modelId, String entity, long entityId, String datapermission) {
        // The class id is only a key shared by the two rows below; no class row is saved.
        long permClass = GlobalIdUtil.genGlobalLongId();
        save("bcm_permclass_user", "fidmmodel", modelId, "user", 1L, "permclass", permClass, "datapermission", datapermission);
        save("bcm_permclass_entity", "fidmmodel", modelId, "entityname", entity, "entityid", entityId, "permclass", permClass);
    }

    /** The text an editor html shows, each space the page writes as "&nbsp; " read as one. */
    public static String text(String html) {
        // Jsoup turns "&nbsp;" into U+00A0, so each "U+00A0 space" pair collapses into one space.
        return Jsoup.parse(html).text().replace("\u00a0 ", " ");
    }

    public static JSONObject editorData(FormView view) {
        // The editor's data is turned into a JSONObject so tests can read nested fields by name.
        return (JSONObject) JSON.toJSON(((CustomControl) view.getControl("customcontrolap")).getData());
    }
}
