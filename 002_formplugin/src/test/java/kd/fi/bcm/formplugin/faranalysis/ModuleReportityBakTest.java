/*
 * Drives the form that saves analysis components into the component library, against an in-memory
 * store. Setup saves a model, two component catalogs, a global and a local dataset and a library
 * entry already numbered TAKEN. It also saves a permission class held by user 1 and linked to the
 * second catalog. open() feeds the form a JSON item list whose root item names the dataset under
 * test. Each test then sets catalog and number, clicks OK, and checks the stored row or the
 * messages.
 */
package kd.fi.bcm.formplugin.faranalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Saving analysis components to the component library: the name comes from the parent component, the catalog
 * lookup lists the model's component catalogs the user may see, OK stores the whole selection under the parent's type; a component
 * of a local data set, a bad or a taken number stops the save.
 */
class ModuleReportityBakTest {

    private static long modelId;
    private static long catalogId;
    private static long globalDataset;
    private static long localDataset;
    /**
     * The catalog tied to the permission class user 1 holds; the catalog lookup filter is asserted
     * to exclude it.
     */
    private static long hiddenCatalogId;

    /**
     * Creates a record with a fresh id, sets the alternating key/value pairs, saves it at once and
     * returns it. kv must have even length with string keys, so row(e, "number", "K1") sets number
     * to K1.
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
    static void modelWithCatalogAndDatasets() {
        Store.init();
        RequestContext.create(true).setUserId("1");
        modelId = row("fidm_model", "number", "FAR03", "name", "Library model", "modeltype", 1).getLong("id");
        catalogId = row("fidm_modulecatalog", "model", modelId, "number", "K1", "name", "Charts", "catalogtype", "1").getLong("id");
        // Scope 1 and scope 2 tell the global and local datasets apart; only the scope-1 dataset
        // is accepted by the save.
        globalDataset = row("fidm_dataset", "discmodel", modelId, "number", "DS1", "name", "Global", "scope", "1").getLong("id");
        localDataset = row("fidm_dataset", "discmodel", modelId, "number", "DS2", "name", "Local", "scope", "2").getLong("id");
        // Holds the number TAKEN so the duplicate-number check has a row to hit.
        row("fidm_modulerepository", "model", modelId, "number", "TAKEN", "name", "Taken", "scope", "2");
        hiddenCatalogId = row("fidm_modulecatalog", "model", modelId, "number", "K2", "name", "Secret", "catalogtype", "1").getLong("id");
        // The class is given to user 1 with data permission 1 and linked to the hidden catalog;
        // together these drop that catalog from the lookup.
        long secret = row("bcm_permclass", "fidmmodel", modelId).getLong("id");
        row("bcm_permclass_user", "fidmmodel", modelId, "user", 1L, "permclass", secret, "datapermission", "1");
        row("bcm_permclass_entity", "fidmmodel", modelId, "app", "far", "entityname", "fidm_modulecatalog", "entityid", hiddenCatalogId,
                "permclass", secret);
    }

    private static FormView open(long datasetId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("far_module_reportity_bak");
        p.setAppId("far");
        p.setCustomParam("modelId", modelId);
        // Legend (id 2) is a child of the root item "Revenue pie" (id 1, pid 0). The root's name
        // becomes the default name and its type sets the stored type. The root carries the dataset
        // id.
        p.setCustomParam("itemJsonData", "{\"item\":[{\"id\":\"2\",\"pid\":\"1\",\"name\":\"Legend\",\"type\":\"analysis_component_table\"},"
                + "{\"id\":\"1\",\"pid\":\"0\",\"name\":\"Revenue pie\",\"type\":\"analysis_pie_chart_pie\",\"dataset\":{\"id\":" + datasetId + "}}]}");
        return FormView.open(p, FormView.blank("far_analysisdesign", null));
    }

    @Test
    void okStoresTheSelectionInTheLibrary() {
        FormView view = open(globalDataset);
        // The default name comes from the root item, not from the first item in the list.
        assertEquals("Revenue pie", view.getModel().getValue("name"));
        view.f7Select("catalog", catalogId);
        // The lookup opened by f7Select is the first shown form; its first filter limits the
        // catalog type and excludes the hidden catalog.
        String lookup = ((ListShowParameter) view.getShownForms().get(0)).getListFilterParameter().getQFilters().get(0).toString();
        assertTrue(lookup.contains("catalogtype = 1"), lookup);
        assertTrue(lookup.contains("not in [" + hiddenCatalogId + "]"), lookup);
        view.setValue("number", "PIE.01");
        view.click("btnok");

        DynamicObject saved = QueryServiceHelper.queryOne("fidm_modulerepository", "id,type,scope,catalog,datasetid,properties",
                new QFilter("model", "=", modelId).and("number", "=", "PIE.01").toArray());
        // Stored with the root's type, scope 2, the chosen catalog and the root's dataset id.
        // Properties holds the whole item array, child Legend included.
        assertEquals("62", saved.getString("type"));
        assertEquals("2", saved.getString("scope"));
        assertEquals(catalogId, saved.getLong("catalog"));
        assertEquals(globalDataset, saved.getLong("datasetid"));
        assertTrue(saved.getString("properties").startsWith("[") && saved.getString("properties").contains("Legend"));
        assertEquals("保存成功。", view.getMessages().get(0)[1]);
        // The new record's id is returned and the form closes.
        assertEquals(saved.getLong("id"), view.getReturnedData());
        assertTrue(view.isClosed());
    }

    @Test
    void localDatasetBadOrTakenNumberStopTheSave() {
        FormView local = open(localDataset);
        // setValue sets the catalog directly, without opening the lookup.
        local.setValue("catalog", catalogId);
        local.setValue("number", "PIE02");
        local.click("btnok");
        // A local dataset stops the save with this message, and nothing is stored.
        assertEquals("仅全局数据集组件可另存", local.getMessages().get(0)[1]);

        FormView view = open(globalDataset);
        view.setValue("catalog", catalogId);
        // A number starting with a dot fails the format rule; TAKEN then fails as a duplicate, and
        // the messages appear in that order.
        view.setValue("number", ".PIE");
        view.click("btnok");
        view.setValue("number", "TAKEN");
        view.click("btnok");
        // The format message is shown with type tip.
        assertEquals("tip", view.getMessages().get(0)[0]);
        assertTrue(view.getMessages().get(0)[1].startsWith("编码只可包含"));
        assertEquals("编码重复。", view.getMessages().get(1)[1]);
        assertFalse(local.isClosed() || view.isClosed());
        // Neither refused number reached the store.
        assertFalse(QueryServiceHelper.exists("fidm_modulerepository", new QFilter("number", "in", new String[]{"PIE02", ".PIE"}).toArray()));
    }
}
