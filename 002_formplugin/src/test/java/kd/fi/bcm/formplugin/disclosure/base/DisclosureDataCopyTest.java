/*
 * Exercises the disclosure copy dialog and the chapter copy helper against an in-memory store. A
 * one-time setup saves model DM01 and variable V01, which is tied to chapter 42. openCopyDialog
 * opens the copy form over a blank home view with that model and variable as custom parameters,
 * fills in number and name, and clicks OK. The tests then inspect the store, the dialog's
 * messages, its returned data and closed state, and what the parent received. The chapter test
 * builds its own chapter, module and chapter variable and calls the helper directly.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DisclosureCopyEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.disclosure.web.DisclosureFixture;

/**
 * The copy dialog opened by the host with a variable of a model: OK saves the copy, returns TRUE to the parent and
 * closes; an empty number only shows the tip. A chapter copy gets its own modules under the old bookmark keys and
 * the chapter's variables.
 */
class DisclosureDataCopyTest {

    /**
     * Generated once and shared; both the dialog's custom parameters and the queries use these
     * ids.
     */
    private static long modelId;
    private static long variableId;

    @BeforeAll
    static void storeWithAVariable() {
        Store.init();
        RequestContext.create(true).setUserId("1");
        modelId = GlobalIdUtil.genGlobalLongId();
        variableId = GlobalIdUtil.genGlobalLongId();
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("fidm_model");
        model.set("id", modelId);
        model.set("number", "DM01");
        model.set("name", "Disclosure model");
        DynamicObject variable = BusinessDataServiceHelper.newDynamicObject("fidm_disc_variable");
        variable.set("id", variableId);
        variable.set("number", "V01");
        variable.set("name", "Revenue");
        variable.set("model", modelId);
        // The source sits on chapter 42, yet the first test expects the copy's chapterid to be 0.
        variable.set("chapterid", 42L);
        SaveServiceHelper.save(new DynamicObject[]{model, variable});
    }

    /**
     * Opens the dialog to copy variableId, sets both inputs and presses OK in one step, so callers
     * see only the state after the click. The copy type comes from the enum's Variable entry.
     */
    private static FormView openCopyDialog(String number, String name) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("fidm_data_copy");
        p.setCustomParam("dmmodelid", modelId);
        p.setCustomParam("copyType", DisclosureCopyEnum.Variable.getType());
        p.setCustomParam("copyId", variableId);
        // The blank home view becomes the parent, and the returned value is later read from it.
        FormView dialog = FormView.open(p, FormView.blank("home", null));
        dialog.setValue("number", number);
        dialog.setValue("name", name);
        dialog.click("btnok");
        return dialog;
    }

    @Test
    void okSavesTheCopyReturnsTrueAndCloses() {
        FormView dialog = openCopyDialog("V01-COPY", "Revenue copy");
        QFilter copy = new QFilter("model", "=", modelId).and("number", "=", "V01-COPY");
        assertTrue(QueryServiceHelper.exists("fidm_disc_variable", copy.toArray()));
        assertEquals(0L, QueryServiceHelper.queryOne("fidm_disc_variable", "chapterid", copy.toArray()).getLong("chapterid"));
        assertEquals(Boolean.TRUE, dialog.getReturnedData());
        assertTrue(dialog.isClosed());
        // The parent's first received entry holds the returned value at index 1.
        assertEquals(Boolean.TRUE, ((FormView) dialog.getParentView()).getReceived().get(0)[1]);
    }

    @Test
    void emptyNumberShowsTheTip() {
        // The number is empty while a name is given; the dialog must show the tip and stay open.
        FormView dialog = openCopyDialog("", "Nameless");
        assertEquals("tip", dialog.getMessages().get(0)[0]);
        assertEquals("请输入编码和名称。", dialog.getMessages().get(0)[1]);
        assertFalse(dialog.isClosed());
        // No variable with an empty number was saved.
        assertFalse(QueryServiceHelper.exists("fidm_disc_variable", new QFilter("model", "=", modelId).and("number", "=", "").toArray()));
    }

    @Test
    void aChapterCopyGetsItsOwnModulesUnderTheOldKeysAndTheVariables() {
        // The module's properties hold its own id as JSON, and the copy must rewrite this to the
        // new module's id.
        long module = DisclosureFixture.save("fidm_modulerepository", "number", "M01", "name", "Revenue", "model", modelId,
                "type", "1", "properties", "{\"id\":\"1\"}");
        long source = DisclosureFixture.save("fidm_chapter", "number", "C01", "name", "Overview", "model", modelId);
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(source, "fidm_chapter");
        // Links the module to the source chapter under bookmark key bm_rev.
        DynamicObject entry = chapter.getDynamicObjectCollection("entryentity").addNew();
        entry.set("module", module);
        entry.set("key", "bm_rev");
        SaveServiceHelper.save(new DynamicObject[]{chapter});
        // A variable that belongs to the source chapter, which the copy must duplicate onto the
        // target chapter.
        DisclosureFixture.save("fidm_disc_variable", "number", "LV1", "model", modelId, "chapterid", source);
        // The target chapter exists before the copy; copyChapter fills it rather than creating it.
        long copy = DisclosureFixture.save("fidm_chapter", "number", "C02", "name", "Overview copy", "model", modelId);

        DisclosureCopyHelper.copyChapter(source, copy);
        DynamicObject copied = BusinessDataServiceHelper.loadSingle(copy, "fidm_chapter").getDynamicObjectCollection("entryentity").get(0);
        long copiedModule = copied.getLong("module.id");
        // The entry points to a new module, yet keeps the bookmark key bm_rev.
        assertNotEquals(module, copiedModule);
        assertEquals("bm_rev", copied.getString("key"));
        // The copied module's properties now carry the copied module's own id.
        assertEquals("{\"id\":\"" + copiedModule + "\"}", QueryServiceHelper.queryOne("fidm_modulerepository", "properties",
                new QFilter("id", "=", copiedModule).toArray()).getString("properties"));
        assertTrue(QueryServiceHelper.exists("fidm_disc_variable", new QFilter("chapterid", "=", copy).and("number", "=", "LV1").toArray()));
    }
}
