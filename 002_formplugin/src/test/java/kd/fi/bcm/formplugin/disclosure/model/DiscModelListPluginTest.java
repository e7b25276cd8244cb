/*
 * Exercises the disclosure model list. Before each test the model, model-permission, grant, role
 * and variable tables are cleared, and a current model CUR is saved with an admin record and
 * passed as dmmodelid. The model helper stores apptype and status and, when asked, an admin record
 * for user 1 in the fidm app. Tests then click toolbar buttons, answer confirms and read back the
 * shown rows, the last message and the stored columns.
 */
package kd.fi.bcm.formplugin.disclosure.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;

/** The disclosure model list: models of the application, current and admin columns, enable, delete, add and distribute. */
class DiscModelListPluginTest {

    /**
     * Id of CUR, the model the list is opened as current; delete must refuse it, and the enable
     * test switches it.
     */
    private long current;

    @BeforeEach
    void clean() {
        Store.init();
        RequestContext.create(true).setUserId("1");
        for (String t : new String[]{"t_fidm_model", "t_bcm_modelperm", "t_perm_grant", "t_bcm_funpermrole", "t_fidm_variable"}) {
            DB.execute(DBRoute.of("fidm"), "delete from " + t);
        }
        current = model("CUR", "1", "0", true);
    }

    /**
     * Saves a model with the given apptype and status; the enable test reads status back as "1"
     * after enable and "0" after disable. With admin true it also saves a fidm model-permission
     * row for user 1, which the fidm list needs to show the model.
     */
    private static long model(String number, String appType, String status, boolean admin) {
        long id = GlobalIdUtil.genGlobalLongId();
        DynamicObject m = BusinessDataServiceHelper.newDynamicObject("fidm_model");
        m.set("id", id);
        m.set("number", number);
        m.set("name", number + " model");
        m.set("apptype", appType);
        m.set("status", status);
        SaveServiceHelper.save(new DynamicObject[]{m});
        if (admin) {
            DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
            perm.set("fidmmodel", id);
            perm.set("app", "fidm");
            perm.set("user", 1L);
            perm.set("username", "Alice");
            SaveServiceHelper.save(new DynamicObject[]{perm});
        }
        return id;
    }

    private FormView openList() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("fidm_model_list");
        p.setAppId("fidm");
        p.setCustomParam("dmmodelid", current);
        return FormView.open(p, FormView.blank("home", null));
    }

    private static BillList list(FormView view) {
        return view.getControl("billlistap");
    }

    private static Map<String, Map<String, Object>> rows(FormView view) {
        // Rows keyed by number; toMap throws on a duplicate key, so every model a test saves has a
        // distinct number.
        return list(view).getShownRows().stream().collect(Collectors.toMap(r -> (String) r.get("number"), r -> r));
    }

    private static String[] lastMessage(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    private static String status(long id) {
        // Reads the stored status rather than the row shown in the list.
        return QueryServiceHelper.queryOne("fidm_model", "status", new QFilter("id", "=", id).toArray()).getString("status");
    }

    @Test
    void listShowsTheApplicationsModelsMarkingTheCurrentOneAndTheAdmin() {
        model("BOTH", "3", "1", true);
        long far = model("FAR", "2", "0", true);
        FormView view = openList();
        Map<String, Map<String, Object>> rows = rows(view);
        assertEquals(new HashSet<>(Arrays.asList("CUR", "BOTH")), rows.keySet());
        assertEquals("当前体系", rows.get("CUR").get("iscurrent"));
        assertEquals("", rows.get("BOTH").get("iscurrent"));
        assertEquals("Alice", rows.get("BOTH").get("adminname"));

        // OTHER has apptype 1 but no admin record, and stays out of the fidm list.
        model("OTHER", "1", "0", false);
        view = openList();
        assertEquals(new HashSet<>(Arrays.asList("CUR", "BOTH")), rows(view).keySet());

        // Opened under far_publishcardcontent without dmmodelid, all four models show. The admin
        // column comes only from far-app permission rows, so BOTH's fidm admin is blank there.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("fidm_model_list");
        p.setAppId("fidm");
        DynamicObject farAdmin = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        farAdmin.set("fidmmodel", far);
        farAdmin.set("app", "far");
        farAdmin.set("username", "Bob");
        SaveServiceHelper.save(new DynamicObject[]{farAdmin});
        view = FormView.open(p, FormView.blank("far_publishcardcontent", null));
        assertEquals(new HashSet<>(Arrays.asList("CUR", "BOTH", "FAR", "OTHER")), rows(view).keySet());
        assertEquals("Bob", rows(view).get("FAR").get("adminname"));
        assertEquals("", rows(view).get("BOTH").get("adminname"));
    }

    @Test
    void enableChecksTheSelectionThenSwitchesTheStatusOnce() {
        long mine = model("MINE", "1", "0", true);
        FormView view = openList();
        view.itemClick("toolbarap", "btn_enable");
        assertEquals("请选择具体行。", lastMessage(view)[1]);
        list(view).selectRows(mine, current);
        view.itemClick("toolbarap", "btn_enable");
        assertEquals("只能选中一个体系。", lastMessage(view)[1]);

        view = openList();
        list(view).selectRows(current);
        view.itemClick("toolbarap", "btn_enable");
        assertEquals("已启用。", lastMessage(view)[1]);
        assertEquals("1", status(current));
        list(view).selectRows(current);
        view.itemClick("toolbarap", "btn_enable");
        assertEquals("体系已启用。", lastMessage(view)[1]);
        list(view).selectRows(current);
        view.itemClick("toolbarap", "btn_disable");
        assertEquals("已禁用。", lastMessage(view)[1]);
        assertEquals("0", status(current));
    }

    @Test
    void deleteRefusesTheCurrentEnabledOrUsedModelsAndNarrowsSharedOnes() {
        long enabled = model("ON", "1", "1", true);
        long used = model("USED", "1", "0", true);
        long shared = model("SHARED", "3", "0", true);
        DynamicObject v = BusinessDataServiceHelper.newDynamicObject("fidm_disc_variable");
        v.set("number", "V01");
        v.set("model", used);
        SaveServiceHelper.save(new DynamicObject[]{v});
        FormView view = openList();

        list(view).selectRows(current);
        view.itemClick("toolbarap", "btn_delete");
        assertEquals("当前模型不可删除。", lastMessage(view)[1]);
        list(view).selectRows(enabled);
        view.itemClick("toolbarap", "btn_delete");
        assertEquals("已启用的体系不可删除。", lastMessage(view)[1]);

        list(view).selectRows(used);
        view.itemClick("toolbarap", "btn_delete");
        assertEquals("confirm", lastMessage(view)[0]);
        view.answerConfirm("btn_delete", MessageBoxResult.Yes);
        assertEquals("该体系下存在变量，不可删除。", lastMessage(view)[1]);
        assertTrue(QueryServiceHelper.exists("fidm_model", new QFilter("id", "=", used).toArray()));

        // Emptying t_fidm_variable removes V01, after which the same delete succeeds and also
        // removes the model's permission row.
        DB.execute(DBRoute.of("fidm"), "delete from t_fidm_variable");
        list(view).selectRows(used);
        view.itemClick("toolbarap", "btn_delete");
        view.answerConfirm("btn_delete", MessageBoxResult.Yes);
        assertEquals("删除成功。", lastMessage(view)[1]);
        assertFalse(QueryServiceHelper.exists("fidm_model", new QFilter("id", "=", used).toArray()));
        assertFalse(QueryServiceHelper.exists("bcm_modelperm", new QFilter("fidmmodel", "=", used).toArray()));
        assertFalse(rows(view).containsKey("USED"));

        // SHARED has apptype 3: deleting it from the fidm list keeps the record, sets apptype to 2
        // and drops it from this list.
        list(view).selectRows(shared);
        view.itemClick("toolbarap", "btn_delete");
        view.answerConfirm("btn_delete", MessageBoxResult.Yes);
        assertEquals("2", QueryServiceHelper.queryOne("fidm_model", "apptype", new QFilter("id", "=", shared).toArray()).getString("apptype"));
        assertFalse(rows(view).containsKey("SHARED"));
    }

    @Test
    void addNewNeedsThePermissionItemAndTheGuideClosingRefreshes() {
        FormView view = openList();
        view.itemClick("toolbarap", "btn_addnew");
        assertEquals("您没有此操作权限。", lastMessage(view)[1]);
        assertTrue(view.getShownForms().isEmpty());

        DynamicObject grant = BusinessDataServiceHelper.newDynamicObject("perm_grant");
        grant.set("user", 1L);
        grant.set("entity", "fidm_model");
        grant.set("permitem", "47156aff000000ac");
        SaveServiceHelper.save(new DynamicObject[]{grant});
        view.itemClick("toolbarap", "btn_addnew");
        assertEquals("fidm_modelguide", view.getShownForms().get(0).getFormId());

        model("NEW", "1", "0", true);
        view.closedCallBack("fidm_modelguide", null);
        assertTrue(rows(view).containsKey("NEW"));
    }

    @Test
    void distributeOpensTheModelsAdminRecord() {
        FormView view = openList();
        list(view).selectRows(current);
        view.itemClick("toolbarap", "btn_distribute");
        BillShowParameter perm = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("bcm_modelperm", perm.getFormId());
        assertEquals(OperationStatus.EDIT, perm.getStatus());
        Set<Object> permIds = QueryServiceHelper.query("bcm_modelperm", "id", new QFilter("fidmmodel", "=", current).toArray())
                .stream().map(r -> r.getString("id")).collect(Collectors.toSet());
        assertTrue(permIds.contains(perm.getPkId()));
        assertEquals("fidm_model", perm.getCustomParam("parentFormId"));
    }
}
