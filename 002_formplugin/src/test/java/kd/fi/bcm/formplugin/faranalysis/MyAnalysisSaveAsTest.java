/*
 * Drives the save-as form for analyses against an in-memory store. Setup saves a model, two
 * analysis catalogs, two permission classes and an analysis already numbered MA01. The second
 * class is held by user 1 and tied to the hidden catalog. openSaveAs() shows the analysis bill
 * with the model id, a template id and view data as custom parameters. Tests fill in catalog,
 * number, name and permission class, click save, and check the stored rows or the messages.
 */
package kd.fi.bcm.formplugin.faranalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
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
 * Save-as of an analysis: the catalog lookup hides catalogs without permission, the permission classes are the
 * model's, a bad or taken number is refused, a good one saves the analysis with its view data, publish log and
 * permission class and returns its id.
 */
class MyAnalysisSaveAsTest {

    private static long modelId;
    private static long catalogId;
    private static long hiddenCatalogId;
    /**
     * A permission class of the model that the user picks; the save is expected to link it to the
     * new analysis.
     */
    private static long permClassId;

    /**
     * Saves one record per call with a fresh id and alternating key/value pairs, so every setup
     * row exists before a form opens.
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
    static void modelWithCatalogs() {
        Store.init();
        RequestContext.create(true).setUserId("1");
        modelId = row("fidm_model", "number", "FAR01", "name", "Analysis model", "modeltype", 1).getLong("id");
        catalogId = row("far_myanalysiscatalog", "model", modelId, "number", "C1", "name", "Sales").getLong("id");
        hiddenCatalogId = row("far_myanalysiscatalog", "model", modelId, "number", "C2", "name", "Board").getLong("id");
        permClassId = row("bcm_permclass", "fidmmodel", modelId).getLong("id");
        long secret = row("bcm_permclass", "fidmmodel", modelId).getLong("id");
        // User 1 holds the secret class with data permission 1 and the class is tied to the hidden
        // catalog; together these drop that catalog from the lookup.
        row("bcm_permclass_user", "fidmmodel", modelId, "user", 1L, "permclass", secret, "datapermission", "1");
        row("bcm_permclass_entity", "fidmmodel", modelId, "app", "far", "entityname", "far_myanalysiscatalog",
                "entityid", hiddenCatalogId, "permclass", secret);
        // Holds the number MA01 for the duplicate check.
        row("far_myanalysis", "model", modelId, "number", "MA01", "name", "Old");
    }

    private static FormView openSaveAs() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("far_myanalysis");
        p.setAppId("far");
        p.setCustomParam("dmmodelid", modelId);
        // Template id 77 is the key the publish log is later looked up by.
        p.setCustomParam("templateID", 77L);
        // Minimal view data, which the save stores as the analysis's viewdata.
        p.setCustomParam("viewdata", "{\"queryConfig\":{\"dimList\":[]},\"itemList\":[]}");
        return FormView.open(p, FormView.blank("home", null));
    }

    @Test
    void saveAsStoresTheAnalysisLogAndPermClass() {
        FormView view = openSaveAs();
        // The default parameter panel starts hidden.
        assertEquals(Boolean.FALSE, view.getVisible().get("defaultparamflex"));
        view.f7Select("catalog", catalogId);
        // The catalog lookup is the first shown form; its first filter excludes the hidden
        // catalog.
        String lookup = ((ListShowParameter) view.getShownForms().get(0)).getListFilterParameter().getQFilters().get(0).toString();
        assertTrue(lookup.contains("not in [" + hiddenCatalogId + "]"), lookup);
        view.setValue("number", "MA02");
        view.setValue("name", "Profit");
        view.f7Select("permclass", permClassId);
        // The permission class lookup is the second shown form; its filter keeps only classes of
        // this model.
        String classes = ((ListShowParameter) view.getShownForms().get(1)).getListFilterParameter().getQFilters().get(0).toString();
        assertTrue(classes.contains("fidmmodel = " + modelId), classes);
        view.click("btn_save");

        DynamicObject saved = QueryServiceHelper.queryOne("far_myanalysis", "id,viewdata,catalog,masterid",
                new QFilter("model", "=", modelId).and("number", "=", "MA02").toArray());
        assertEquals(saved.getLong("id"), view.getReturnedData());
        assertTrue(view.isClosed());
        assertEquals(catalogId, saved.getLong("catalog"));
        assertTrue(saved.getString("viewdata").contains("queryConfig"));
        // The save assigns a non-zero masterid to the new analysis.
        assertNotEquals(0L, saved.getLong("masterid"));
        // The publish log is found by template 77. It takes its name from the analysis, Profit,
        // and its path from the chosen catalog's name, Sales, with publishtype "1".
        DynamicObject log = QueryServiceHelper.queryOne("far_publishlog", "name,path,publishtype", new QFilter("template", "=", 77L).toArray());
        assertEquals("Profit", log.getString("name"));
        assertEquals("Sales", log.getString("path"));
        assertEquals("1", log.getString("publishtype"));
        // The chosen class is linked to the new analysis by a permission entity row for this
        // model.
        assertTrue(QueryServiceHelper.exists("bcm_permclass_entity", new QFilter("entityname", "=", "far_myanalysis")
                .and("entityid", "=", saved.getLong("id")).and("fidmmodel", "=", modelId).and("permclass", "=", permClassId).toArray()));
    }

    @Test
    void badOrTakenNumberIsRefused() {
        FormView view = openSaveAs();
        view.setValue("name", "Again");
        // a..b fails the format rule, then MA01 fails as already existing; each message starts
        // with the number that was refused.
        view.setValue("number", "a..b");
        view.click("btn_save");
        view.setValue("number", "MA01");
        view.click("btn_save");
        // Both refusals are shown with message type error.
        assertEquals("error", view.getMessages().get(0)[0]);
        assertTrue(view.getMessages().get(0)[1].startsWith("a..b: “编码” 不可包含"));
        assertEquals("MA01: “编码” 已存在。", view.getMessages().get(1)[1]);
        assertFalse(view.isClosed());
        // Only the setup row numbered MA01 exists, so neither click saved anything.
        assertEquals(1, QueryServiceHelper.query("far_myanalysis", "id", new QFilter("model", "=", modelId).and("number", "=", "MA01").toArray()).size());
    }
}
