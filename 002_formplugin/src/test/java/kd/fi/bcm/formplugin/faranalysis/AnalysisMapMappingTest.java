/*
 * Drives the map-mapping form against an in-memory store. One-time setup saves a model and its
 * Entity dimension. open() shows the form with three areas and a member for Beijing only. Each
 * test then selects rows, clicks buttons and answers the member picker through closedCallBack
 * before reading what OK returns. Setup must run first, because open() and the assertions read the
 * static ids it assigns. Each test opens its own view, so row edits never carry from one test to
 * the other.
 */
package kd.fi.bcm.formplugin.faranalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.Store;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Mapping the areas of a map chart to members of a dimension: one row an area, prefilled from the given mapping; the
 * member picker fills the selected row; OK returns every area to the designer, a member used twice is refused.
 */
class AnalysisMapMappingTest {

    /**
     * Assigned in setup and passed by open() as the form's modelId parameter.
     */
    private static long modelId;
    /**
     * Id of the saved Entity dimension; the picker's filter is asserted to contain it.
     */
    private static long dimensionId;

    @BeforeAll
    static void modelWithEntityDimension() {
        // The store and a request context for user 1 must exist before any record is built or
        // saved.
        Store.init();
        RequestContext.create(true).setUserId("1");
        modelId = GlobalIdUtil.genGlobalLongId();
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("fidm_model");
        model.set("id", modelId);
        model.set("number", "FAR04");
        model.set("modeltype", 1);
        dimensionId = GlobalIdUtil.genGlobalLongId();
        DynamicObject dim = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
        dim.set("id", dimensionId);
        dim.set("number", "Entity");
        dim.set("model", modelId);
        // Points the dimension at the entity member tree, the same form id the picker is asserted
        // to open.
        dim.set("membermodel", "bcm_entitymembertree");
        // Saved together in one call; the dimension refers to the model through the id generated
        // above.
        SaveServiceHelper.save(new DynamicObject[]{model, dim});
    }

    private static FormView open() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("far_map_mapping");
        p.setCustomParam("modelId", modelId);
        p.setCustomParam("dimNumber", "Entity");
        // Three areas give three rows, in this order: row 0 is Beijing, row 1 Shanghai, row 2
        // Hubei.
        p.setCustomParam("address", JSON.parseArray("[\"Beijing\",\"Shanghai\",\"Hubei\"]"));
        // Ids travel as strings in the mapping, and the prefilled row is asserted to hold "11" as
        // the long 11.
        p.setCustomParam("mapping", JSON.parseObject("{\"Beijing\":{\"id\":\"11\",\"number\":\"BJ\",\"name\":\"Beijing Co\"}}"));
        // The parent is a blank designer view, which receives the returned data when OK is
        // clicked.
        return FormView.open(p, FormView.blank("far_analysisdesign", null));
    }

    private static DynamicObjectCollection rows(FormView view) {
        // Reads the rows from the current data entity on every call, so later assertions see edits
        // made after earlier reads.
        return view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
    }

    /**
     * Builds an unsaved member record shaped like a picker result; the name is the number plus "
     * Co", so "SH" gives "SH Co".
     */
    private static DynamicObject member(long id, String number) {
        DynamicObject m = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
        m.set("id", id);
        m.set("number", number);
        m.set("name", number + " Co");
        return m;
    }

    @Test
    void pickedMembersGoBackToTheDesigner() {
        FormView view = open();
        assertEquals(3, rows(view).size());
        assertEquals(11L, rows(view).get(0).getLong("member_id"));
        // With no row selected the click posts the message checked next, read from element 1 of
        // the first message entry.
        view.click("btn_select_member");
        assertEquals("请选中一条记录。", view.getMessages().get(0)[1]);
        ((EntryGrid) view.getControl("entryentity")).selectRows(1);
        view.click("btn_select_member");
        // The picker opened after the selection is the first shown form, so the first click showed
        // none.
        FormShowParameter picker = view.getShownForms().get(0);
        assertEquals("bcm_entitymembertree", (String) picker.getCustomParam("billFormId"));
        assertTrue(((String) picker.getCustomParam("filter")).contains(String.valueOf(dimensionId)));
        // Simulates the picker closing with member 12; the form writes its number SH into the
        // selected row 1.
        view.closedCallBack("singleMemberF7", member(12L, "SH"));
        assertEquals("SH", rows(view).get(1).getString("member_number"));

        // OK returns the dimension number under mappingDim and every area under data, keyed by
        // area name. Hubei is present even though no member was ever chosen for it.
        view.click("btn_ok");
        JSONObject result = (JSONObject) view.getReturnedData();
        assertEquals("Entity", result.get("mappingDim"));
        Map<String, JSONObject> data = (Map<String, JSONObject>) result.get("data");
        assertEquals("12", data.get("Shanghai").getString("id"));
        assertEquals("BJ", data.get("Beijing").getString("number"));
        assertTrue(data.containsKey("Hubei"));
        assertTrue(view.isClosed());
    }

    @Test
    void aMemberUsedTwiceIsRefusedAndResetClearsAll() {
        // Row 2 is Hubei; giving it member 11, already mapped to Beijing, puts one member on two
        // areas.
        FormView view = open();
        ((EntryGrid) view.getControl("entryentity")).selectRows(2);
        view.click("btn_select_member");
        view.closedCallBack("singleMemberF7", member(11L, "BJ"));
        // OK throws instead of returning, and the view stays open.
        assertThrows(KDBizException.class, () -> view.click("btn_ok"));
        assertFalse(view.isClosed());

        // Reset clears every row, which removes the duplicate so OK succeeds; all three areas
        // still come back, Beijing with an empty entry.
        view.click("btn_reset_all");
        view.click("btn_ok");
        Map<String, JSONObject> data = (Map<String, JSONObject>) ((JSONObject) view.getReturnedData()).get("data");
        assertEquals(3, data.size());
        assertTrue(data.get("Beijing").isEmpty());
    }
}
