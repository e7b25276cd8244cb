/*
 * Drives the dataset list of a disclosure model through its view. Before each test the dataset,
 * permission-class and grant tables are emptied and a fresh disclosure model is saved. The helpers
 * then seed datasets, source rows and permission links, and the list is opened with the model id
 * as dmmodelid. Tests click tree nodes, toolbar buttons and rows, and read back the shown row
 * numbers, the recorded messages and actions, the opened forms and the stored status column. Rows
 * saved after the list is open appear only once a model switch, refresh or closing callback
 * reloads it.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;

/** The dataset list of a disclosure model: type tree, permission classes, new, enable, delete, read-only rows and import. */
class DatasetListPluginTest {

    /**
     * Disclosure model the list is opened for. The dataset helper links every new dataset to it,
     * so tests reassign it to move to another model.
     */
    private long modelId;

    @BeforeEach
    void model() {
        // Runs before every test so none starts with datasets, permission links or grants left by
        // another; the deletes go through the fidm route.
        Store.init();
        RequestContext.create(true).setUserId("1");
        for (String t : new String[]{"t_fidm_dataset", "t_fidm_dataset_single", "t_fidm_dataset_multivalue", "t_bcm_permclass_entity",
                "t_bcm_permclass_user", "t_perm_grant"}) {
            DB.execute(DBRoute.of("fidm"), "delete from " + t);
        }
        modelId = model("1");
    }

    /**
     * Saves a disclosure model under a fresh global id and returns that id; numbering it DM plus
     * the id keeps numbers distinct across calls. Passing "3" gives the model the budget tests
     * refuse.
     */
    private static long model(String modelType) {
        long id = GlobalIdUtil.genGlobalLongId();
        DynamicObject m = BusinessDataServiceHelper.newDynamicObject("fidm_model");
        m.set("id", id);
        m.set("number", "DM" + id);
        m.set("name", "Disclosure model");
        m.set("modeltype", modelType);
        SaveServiceHelper.save(new DynamicObject[]{m});
        return id;
    }

    /**
     * Saves a dataset of the current model plus one single-value source row pointing back at it.
     * The delete test later looks that row up, both to reference it and to check it is removed.
     * Type "3" datasets are the ones node 3 of the tree filters to and that open the multi-value
     * editor.
     */
    private long dataset(String number, String type, boolean enabled) {
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject("fidm_dataset");
        long id = GlobalIdUtil.genGlobalLongId();
        d.set("id", id);
        d.set("number", number);
        d.set("name", number + " set");
        d.set("discmodel", modelId);
        d.set("type", type);
        d.set("scope", "1");
        d.set("status", enabled);
        DynamicObject single = BusinessDataServiceHelper.newDynamicObject("fidm_dataset_single");
        single.set("dataset", id);
        single.set("datasrctype", "1");
        single.set("datasrcnumber", "SRC");
        SaveServiceHelper.save(new DynamicObject[]{d});
        SaveServiceHelper.save(new DynamicObject[]{single});
        return id;
    }

    /**
     * Puts a dataset into a permission class and gives user 1 a data permission on that class. In
     * these tests "1" hides the dataset from the list and "2" shows its row but makes it
     * read-only.
     */
    private void permClass(long datasetId, long permClass, String permission) {
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
        link.set("fidmmodel", modelId);
        link.set("app", "fidm");
        link.set("entityname", "fidm_dataset");
        link.set("entityid", datasetId);
        link.set("permclass", permClass);
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_user");
        user.set("fidmmodel", modelId);
        user.set("user", 1L);
        user.set("permclass", permClass);
        user.set("datapermission", permission);
        SaveServiceHelper.save(new DynamicObject[]{link});
        SaveServiceHelper.save(new DynamicObject[]{user});
    }

    /**
     * Reads modelId at call time, so reassigning the field first opens the list for another model.
     */
    private FormView openList() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("fidm_dataset_list");
        p.setAppId("fidm");
        p.setCustomParam("dmmodelid", modelId);
        return FormView.open(p, FormView.blank("home", null));
    }

    private static BillList list(FormView view) {
        return view.getControl("billlistap");
    }

    /**
     * Numbers of the rows currently shown, as a set so row order plays no part in the assertions.
     */
    private static Set<Object> shown(FormView view) {
        return list(view).getShownRows().stream().map(r -> r.get("number")).collect(Collectors.toSet());
    }

    /**
     * The last recorded message: index 0 holds its kind, such as confirm, and index 1 its text,
     * which most assertions compare.
     */
    private static String[] lastMessage(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    /**
     * Reads the stored status column, so it checks what enable and disable saved rather than what
     * the list shows.
     */
    private static boolean enabled(long id) {
        return QueryServiceHelper.queryOne("fidm_dataset", "status", new QFilter("id", "=", id).toArray()).getBoolean("status");
    }

    /**
     * H01's class carries permission "1", so only S01 and M01 show at first. Node 3 narrows the
     * list to the type-3 set, and the root node shows both again.
     */
    @Test
    void listShowsThePermittedDatasetsOfTheClickedTypeAndChosenModel() {
        dataset("S01", "1", false);
        dataset("M01", "3", false);
        long hidden = dataset("H01", "1", false);
        permClass(hidden, 501L, "1");
        FormView view = openList();
        assertEquals(modelId, ((DynamicObject) view.getModel().getValue("dmmodel")).getLong("id"));
        assertEquals(new HashSet<>(Arrays.asList("S01", "M01")), shown(view));

        view.<TreeView>getControl("treeview_group").clickNode("3");
        assertEquals(new HashSet<>(Arrays.asList("M01")), shown(view));
        view.<TreeView>getControl("treeview_group").clickNode("root");
        assertEquals(2, shown(view).size());

        // The new model id is assigned before O01 is saved, so O01 belongs to the new model.
        // Setting the dmmodel field then reloads the list with only that dataset.
        modelId = model("1");
        dataset("O01", "2", false);
        view.setValue("dmmodel", modelId);
        assertEquals(new HashSet<>(Arrays.asList("O01")), shown(view));
    }

    @Test
    void aNoPermLinkSavedWithoutAnApplicationHidesItsDatasetToo() {
        dataset("S01", "1", false);
        permClass(dataset("H01", "1", false), 502L, "1");
        // With the application column cleared on every link, H01 is still hidden, so hiding does
        // not depend on the link naming fidm.
        DB.execute(DBRoute.of("fidm"), "update t_bcm_permclass_entity set fapp = null");
        assertEquals(new HashSet<>(Arrays.asList("S01")), shown(openList()));
    }

    /**
     * The root node starts selected, so new is refused. On node 2 the single-value editor gets the
     * type and the model id as a string; on node 3 the multi-value editor opens instead. N01
     * appearing after the closing callback shows that the callback reloads the list. A type "3"
     * model refuses new and opens no form at all.
     */
    @Test
    void newNeedsATypeNodeAndAModelThatIsNotABudgetOne() {
        FormView view = openList();
        view.itemClick("toolbarap", "btn_new");
        assertEquals("根节点下不能新增。", lastMessage(view)[1]);

        view.<TreeView>getControl("treeview_group").clickNode("2");
        view.itemClick("toolbarap", "btn_new");
        FormShowParameter edit = view.getShownForms().get(0);
        assertEquals("fidm_dataset_single_edit", edit.getFormId());
        assertEquals("2", edit.getCustomParam("type"));
        assertEquals(String.valueOf(modelId), edit.getCustomParam("dmmodelid"));
        view.<TreeView>getControl("treeview_group").clickNode("3");
        view.itemClick("toolbarap", "btn_new");
        assertEquals("fidm_dataset_multivalue_n", view.getShownForms().get(1).getFormId());

        dataset("N01", "3", false);
        view.closedCallBack("dataset_new_close", "saved");
        assertEquals(new HashSet<>(Arrays.asList("N01")), shown(view));

        modelId = model("3");
        view = openList();
        view.<TreeView>getControl("treeview_group").clickNode("1");
        view.itemClick("toolbarap", "btn_new");
        assertEquals("预算体系暂不支持创建数据集。", lastMessage(view)[1]);
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void enableAndDisableWriteTheStatusOfTheSelectedRows() {
        long s01 = dataset("S01", "1", false);
        long s02 = dataset("S02", "1", false);
        FormView view = openList();
        view.itemClick("toolbarap", "btn_enable");
        assertEquals("请选择具体行。", lastMessage(view)[1]);

        list(view).selectRows(s01, s02);
        view.itemClick("toolbarap", "btn_enable");
        assertEquals("启用成功。", lastMessage(view)[1]);
        assertTrue(enabled(s01));
        assertTrue(enabled(s02));
        assertTrue(list(view).getSelectedRows().isEmpty());
        list(view).selectRows(s02);
        view.itemClick("toolbarap", "btn_disable");
        assertEquals("禁用成功。", lastMessage(view)[1]);
        assertFalse(enabled(s02));
    }

    @Test
    void deleteKeepsEnabledAndReferencedDatasetsAndRemovesTheRestWithTheirRows() {
        long on = dataset("ON", "1", true);
        long used = dataset("USED", "1", false);
        long free = dataset("FREE", "1", false);
        long multi = dataset("MULTI", "3", false);
        DynamicObject ref = BusinessDataServiceHelper.newDynamicObject("fidm_dataset_multivalue");
        ref.set("dataset", multi);
        // The reference points at USED's single-value row id, not at the dataset id.
        ref.set("single", QueryServiceHelper.queryOne("fidm_dataset_single", "id", new QFilter("dataset", "=", used).toArray()).getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{ref});
        FormView view = openList();

        view.itemClick("toolbarap", "btn_del");
        assertEquals("请选择需要删除的数据。", lastMessage(view)[1]);
        list(view).selectRows(on, used, free);
        view.itemClick("toolbarap", "btn_del");
        // Nothing is deleted until the confirm is answered with Yes.
        view.answerConfirm("delete_dataset_confirm", MessageBoxResult.Yes);

        assertTrue(view.getMessages().stream().anyMatch(m -> m[1].equals("数据集\"ON set\"已启用,不可删除。")));
        assertTrue(view.getMessages().stream().anyMatch(m -> m[1].equals("数据集【USED set】被多值数据集【MULTI set】引用，无法删除。")));
        assertEquals("成功删除1条数据。", lastMessage(view)[1]);
        assertEquals(new HashSet<>(Arrays.asList("ON", "USED", "MULTI")), shown(view));
        assertFalse(QueryServiceHelper.exists("fidm_dataset_single", new QFilter("dataset", "=", free).toArray()));
    }

    @Test
    void aReadOnlyRowGreysTheBatchButtonsUntilRefresh() {
        long readOnly = dataset("RO", "1", false);
        long writable = dataset("RW", "1", false);
        permClass(readOnly, 502L, "2");
        FormView view = openList();
        view.listRowClick("billlistap", readOnly);
        assertEquals(Boolean.FALSE, view.getEnabled().get("btn_del"));
        assertEquals(Boolean.FALSE, view.getEnabled().get("btn_copy"));
        view.listRowClick("billlistap", writable);
        assertEquals(Boolean.TRUE, view.getEnabled().get("btn_del"));
        view.listRowClick("billlistap", readOnly);
        view.itemClick("toolbarap", "btn_refresh");
        assertEquals(Boolean.TRUE, view.getEnabled().get("btn_enable"));
    }

    @Test
    void copyPreviewEditLinkAndImportOpenTheirDialogs() {
        long s01 = dataset("S01", "1", false);
        FormView view = openList();
        view.itemClick("toolbarap", "btn_copy");
        assertEquals("请选择一行数据。", lastMessage(view)[1]);
        list(view).selectRows(s01);
        view.itemClick("toolbarap", "btn_copy");
        FormShowParameter copy = view.getShownForms().get(0);
        assertEquals("fidm_dataset_single_edit", copy.getFormId());
        assertEquals(Boolean.TRUE, copy.getCustomParam("isCopy"));
        assertEquals(String.valueOf(s01), copy.getCustomParam("dataset_id"));

        list(view).selectRows(s01);
        view.itemClick("toolbarap", "btn_preview");
        assertEquals("fidm_dataset_preview", view.getShownForms().get(1).getFormId());
        assertEquals(Long.valueOf(s01), view.getShownForms().get(1).<Object>getCustomParam("datasetid"));

        long multi = dataset("M01", "3", false);
        // M01 was saved after the view opened, so the list is refreshed before its name link is
        // clicked.
        view.itemClick("toolbarap", "btn_refresh");
        DynamicObject grant = BusinessDataServiceHelper.newDynamicObject("perm_grant");
        grant.set("user", 1L);
        grant.set("permitem", "btn_edit");
        SaveServiceHelper.save(new DynamicObject[]{grant});
        // With a btn_edit grant saved for user 1, the name link of a type-3 row opens the
        // multi-value editor in non-copy mode.
        view.hyperLinkClick("billlistap", "name", multi);
        FormShowParameter edit = view.getShownForms().get(2);
        assertEquals("fidm_dataset_multivalue_n", edit.getFormId());
        assertEquals(Boolean.FALSE, edit.getCustomParam("isCopy"));

        // Import opens a form set up for the single-value entity with DataSetImportPlugin and the
        // model id as a Long; its closing callback reloads the list, so S02 shows.
        view.itemClick("toolbarap", "btn_import");
        FormShowParameter imp = view.getShownForms().get(3);
        assertEquals("fidm_dataset_single", imp.getCustomParam("BillFormId"));
        assertEquals(DataSetImportPlugin.class.getName(), imp.getCustomParam("ImportPlugin"));
        assertEquals(Long.valueOf(modelId), imp.<Object>getCustomParam("BcmModelId"));
        dataset("S02", "1", false);
        view.closedCallBack("importdataback", null);
        assertEquals(new HashSet<>(Arrays.asList("S01", "S02", "M01")), shown(view));
    }

    @Test
    void exportAsksAboutMultiValuedSetsAndRefusesBudgetModels() {
        dataset("S01", "1", false);
        long multi = dataset("M01", "3", false);
        FormView view = openList();
        list(view).selectRows(multi);
        view.itemClick("toolbarap", "btn_export");
        assertEquals("confirm", lastMessage(view)[0]);
        view.answerConfirm("dataset_export_confirm", MessageBoxResult.Yes);
        assertEquals("openUrl", view.getActions().get(view.getActions().size() - 1)[0]);

        modelId = model("3");
        dataset("B01", "1", false);
        view = openList();
        view.itemClick("toolbarap", "btn_export");
        assertEquals("请注意报表切片数据集和多个数值数据集无法导出。", view.getMessages().get(0)[1]);
        assertEquals("导出失败：预算数据集暂不支持导出", lastMessage(view)[1]);
        assertTrue(view.getActions().stream().noneMatch(a -> "openUrl".equals(a[0])));
    }
}
