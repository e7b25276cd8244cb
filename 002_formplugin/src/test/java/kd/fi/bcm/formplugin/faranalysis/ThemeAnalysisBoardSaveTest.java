/*
 * Checks saving a board under a theme analysis, using one model with three themes. Theme T1 holds
 * boards with sequences 1, 2 and 5, theme T3 holds a board with sequence 9, and permission rows
 * for user 1 hide theme T2. Both tests open the same board form through openSave. The first picks
 * T1 through the lookup and saves B6, then checks the stored row, the returned id, the closed view
 * and the publish log. The second sets T1 directly, reuses the taken number B1 and checks that the
 * view stays open with one B1 row in the store.
 */
package kd.fi.bcm.formplugin.faranalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Saving a board into a theme analysis: the lookup lists the model's themes the user may see, the board goes after
 * the theme's last one with a publish log of kind "2"; a taken number is refused.
 */
class ThemeAnalysisBoardSaveTest {

    private static long modelId;
    private static long themeId;
    private static long hiddenThemeId;

    /**
     * Builds a row with a fresh global id and saves it at once, so later rows can point at its id.
     * The varargs alternate field name and value, and an odd count fails at kv[i + 1].
     */
    private static DynamicObject row(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", GlobalIdUtil.genGlobalLongId());
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    @BeforeAll
    static void themeWithBoards() {
        // The store is initialised before any save, and the user id "1" is the same user 1L that
        // the permission row below names.
        Store.init();
        RequestContext.create(true).setUserId("1");
        modelId = row("fidm_model", "number", "FAR02", "name", "Theme model", "modeltype", 1).getLong("id");
        themeId = row("far_themeanalysis", "model", modelId, "number", "T1", "name", "Growth").getLong("id");
        hiddenThemeId = row("far_themeanalysis", "model", modelId, "number", "T2", "name", "Secret").getLong("id");
        long otherTheme = row("far_themeanalysis", "model", modelId, "number", "T3", "name", "Other").getLong("id");
        // The gap at 5 sets the expected result apart: following the last board gives 6, while
        // counting the three boards plus one would give 4.
        for (int seq : new int[]{1, 2, 5}) {
            row("far_themeanalysisboard", "model", modelId, "themeanalysis", themeId, "number", "B" + seq, "name", "Board", "sequence", seq);
        }
        // This board sits in another theme of the same model with sequence 9, so a sequence taken
        // over the whole model would give 10 instead of 6.
        row("far_themeanalysisboard", "model", modelId, "themeanalysis", otherTheme, "number", "X9", "name", "Other", "sequence", 9);
        // The three permission rows link user 1 to one class and that class to the hidden theme;
        // the lookup is expected to leave that theme out.
        long secret = row("bcm_permclass", "fidmmodel", modelId).getLong("id");
        row("bcm_permclass_user", "fidmmodel", modelId, "user", 1L, "permclass", secret, "datapermission", "1");
        row("bcm_permclass_entity", "fidmmodel", modelId, "app", "far", "entityname", "far_themeanalysis",
                "entityid", hiddenThemeId, "permclass", secret);
    }

    /**
     * Opens the board form from a blank "home" parent with a model id, template 88 and a view
     * layout. Template 88 is the key the publish log is later queried by, and the layout string is
     * expected back unchanged in viewdata.
     */
    private static FormView openSave() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("far_themeanalysisboard");
        p.setCustomParam("dmmodelid", modelId);
        p.setCustomParam("templateID", 88L);
        p.setCustomParam("viewdata", "{\"queryConfig\":{},\"itemList\":[]}");
        return FormView.open(p, FormView.blank("home", null));
    }

    @Test
    void boardGoesAfterTheLastOneOfItsTheme() {
        FormView view = openSave();
        assertEquals(Boolean.FALSE, view.getVisible().get("defaultparamflex"));
        // Choosing through f7Select opens the lookup as the first shown form. The first filter of
        // that lookup must exclude the hidden theme's id.
        view.f7Select("themeanalysis", themeId);
        ListShowParameter lookup = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("主题分析列表", lookup.getCaption());
        assertTrue(lookup.getListFilterParameter().getQFilters().get(0).toString().contains("not in [" + hiddenThemeId + "]"));
        view.setValue("number", "B6");
        view.setValue("name", "Margins");
        view.click("btn_save");

        // The new board is found by model and number. Its sequence is 6 (last sequence 5 plus 1),
        // its viewdata equals the layout passed in, and its id is what the view returns before it
        // closes.
        DynamicObject board = QueryServiceHelper.queryOne("far_themeanalysisboard", "id,sequence,viewdata",
                new QFilter("model", "=", modelId).and("number", "=", "B6").toArray());
        assertEquals(6, board.getInt("sequence"));
        assertEquals("{\"queryConfig\":{},\"itemList\":[]}", board.getString("viewdata"));
        assertEquals(board.getLong("id"), view.getReturnedData());
        assertTrue(view.isClosed());
        // The publish log is found by template 88. It carries the board name as name, the theme
        // name as path and "2" as publishtype.
        DynamicObject log = QueryServiceHelper.queryOne("far_publishlog", "name,path,publishtype", new QFilter("template", "=", 88L).toArray());
        assertEquals("Margins", log.getString("name"));
        assertEquals("Growth", log.getString("path"));
        assertEquals("2", log.getString("publishtype"));
    }

    @Test
    void takenNumberIsRefused() {
        FormView view = openSave();
        // The theme is set directly, with no lookup, so this case covers only the number check on
        // save.
        view.setValue("themeanalysis", themeId);
        view.setValue("number", "B1");
        view.setValue("name", "Copy");
        view.click("btn_save");
        // The refusal is the second element of the first message. The count check below shows that
        // no second B1 row was stored.
        assertEquals("B1: “编码” 已存在。", view.getMessages().get(0)[1]);
        assertFalse(view.isClosed());
        assertEquals(1, QueryServiceHelper.query("far_themeanalysisboard", "id", new QFilter("model", "=", modelId).and("number", "=", "B1").toArray()).size());
    }
}
