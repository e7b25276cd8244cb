/*
 * Exercises the variable list page of one disclosure model through a simulated form view. Each
 * test saves a model and its variables straight to the store, then opens the list with the model
 * id as a custom parameter. It drives toolbar clicks, search input, confirm answers and close
 * callbacks. Assertions read the rows the list shows, the forms it opens and the messages it
 * posts, newest last. The setup method runs before each test and replaces the shared model id, so
 * later helper calls write into the newest model.
 */
package kd.fi.bcm.formplugin.disclosure.variable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Search;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;

/** The global variable list of a disclosure model: listing, search, add, delete, copy and edit link. */
class VariableListPluginTest {

    /**
     * Id of the model the current test works in. The variable helper and the list opener both read
     * it, so reassigning it moves later variables and lists to another model.
     */
    private long modelId;

    @BeforeEach
    void modelWithVariables() {
        Store.init();
        RequestContext.create(true).setUserId("1");
        // A fresh global id per test keeps tests apart in the shared store and also makes the
        // model number unique.
        modelId = GlobalIdUtil.genGlobalLongId();
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("fidm_model");
        model.set("id", modelId);
        model.set("number", "DM" + modelId);
        model.set("name", "Disclosure model");
        SaveServiceHelper.save(new DynamicObject[]{model});
    }

    /**
     * Saves one variable under the current model, storing scope, value type and default value as
     * the given strings, and returns its new id.
     */
    private long variable(String number, String name, String scope, String valueType, String defaultValue) {
        DynamicObject v = BusinessDataServiceHelper.newDynamicObject("fidm_disc_variable");
        long id = GlobalIdUtil.genGlobalLongId();
        v.set("id", id);
        v.set("number", number);
        v.set("name", name);
        v.set("model", modelId);
        v.set("scope", scope);
        v.set("valuetype", valueType);
        v.set("defaultvalue", defaultValue);
        SaveServiceHelper.save(new DynamicObject[]{v});
        return id;
    }

    private FormView openList() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("fidm_disc_variable_list");
        p.setAppId("fidm");
        // The list takes its model from this parameter; the page receives no other model id when
        // it opens.
        p.setCustomParam("dmmodelid", modelId);
        return FormView.open(p, FormView.blank("home", null));
    }

    private static BillList list(FormView view) {
        return view.getControl("billlistap");
    }

    private static List<String> shownNumbers(FormView view) {
        return list(view).getShownRows().stream().map(r -> String.valueOf(r.get("number"))).collect(Collectors.toList());
    }

    /**
     * Each message is a string pair: index 0 holds the kind, such as confirm or success, and index
     * 1 holds the text.
     */
    private static String[] lastMessage(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    @Test
    void listShowsTheChosenModelsGlobalVariablesAndSearchNarrowsThem() {
        // With value type 2 and default 12.500, the list is expected to show the value trimmed to
        // 12.5.
        variable("RATE01", "Tax rate", "1", "2", "12.500");
        long account = GlobalIdUtil.genGlobalLongId();
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject("bcm_accountmembertree");
        member.set("id", account);
        member.set("number", "A01");
        member.set("name", "Cash");
        SaveServiceHelper.save(new DynamicObject[]{member});
        // Value type 1 stores an account member id as the default. Once the member type is set on
        // the row, the list shows the member's name, Cash, instead of the id.
        long dim = variable("V02", "Revenue", "1", "1", String.valueOf(account));
        DynamicObject v02 = BusinessDataServiceHelper.loadSingle(dim, "fidm_disc_variable");
        v02.set("dimmembertype", "bcm_accountmembertree");
        SaveServiceHelper.save(new DynamicObject[]{v02});
        // Scope 2 is left out of the list, which is why two rows are expected rather than three.
        variable("L01", "Local", "2", "3", "x");
        FormView view = openList();
        assertEquals(2, shownNumbers(view).size());
        assertTrue(shownNumbers(view).containsAll(java.util.Arrays.asList("RATE01", "V02")));
        assertEquals("12.5", list(view).getShownRows().stream().filter(r -> "RATE01".equals(r.get("number"))).findFirst().get().get("defaultvalue"));

        assertEquals("Cash", list(view).getShownRows().stream().filter(r -> "V02".equals(r.get("number"))).findFirst().get().get("defaultvalue"));

        // Searching for rate narrows the list to RATE01 alone, and entering an empty search brings
        // both rows back.
        view.<Search>getControl("searchap").enter("rate");
        assertEquals(java.util.Collections.singletonList("RATE01"), shownNumbers(view));
        view.<Search>getControl("searchap").enter("");
        assertEquals(2, shownNumbers(view).size());

        // Running the setup again creates a second model and points modelId at it, so W01 belongs
        // to the new model. Changing the page's model field then shows only W01.
        modelWithVariables();
        variable("W01", "Other model", "1", "3", "");
        view.setValue("model", modelId);
        assertEquals(java.util.Collections.singletonList("W01"), shownNumbers(view));
    }

    @Test
    void addNewOpensTheDetailPageAndItsClosingRefreshesTheList() {
        FormView view = openList();
        // Add-new opens the detail form in add mode, passing the model id as a string and scope 1
        // as custom parameters.
        view.itemClick("toolbarap", "btn_addnew");
        FormShowParameter detail = view.getShownForms().get(0);
        assertEquals("fidm_disc_variable", detail.getFormId());
        assertEquals(OperationStatus.ADDNEW, detail.getStatus());
        assertEquals(String.valueOf(modelId), detail.getCustomParam("DISC_MODEL_ID"));
        assertEquals("1", detail.getCustomParam("varscop"));

        // V09 is saved before the close callback, so the reload that the callback triggers has a
        // new row to show after posting the save message.
        variable("V09", "Saved meanwhile", "1", "3", "");
        view.closedCallBack("dm_disc_variable_close", "saved");
        assertEquals("保存成功。", lastMessage(view)[1]);
        assertEquals(java.util.Collections.singletonList("V09"), shownNumbers(view));
    }

    @Test
    void deleteAsksFirstAndKeepsVariablesStillReferenced() {
        long free = variable("V02", "Revenue", "1", "3", "");
        long used = variable("V03", "Cost", "1", "3", "");
        // A dataset variable row pointing at V03 makes it referenced, which blocks its deletion.
        DynamicObject ref = BusinessDataServiceHelper.newDynamicObject("fidm_dataset_variable");
        ref.set("variable", used);
        SaveServiceHelper.save(new DynamicObject[]{ref});
        FormView view = openList();

        // With no rows selected, delete only posts a prompt and asks nothing.
        view.itemClick("toolbarap", "btn_delete");
        assertEquals("请选择需要删除的数据。", lastMessage(view)[1]);

        list(view).selectRows(free, used);
        view.itemClick("toolbarap", "btn_delete");
        assertEquals("confirm", lastMessage(view)[0]);
        // After Yes, each selected variable is handled separately. The referenced Cost is refused
        // with its own message, the free one is deleted, the final message counts one deletion and
        // V03 is left.
        view.answerConfirm("callbackid_del_confirm", MessageBoxResult.Yes);

        assertTrue(view.getMessages().stream().anyMatch(m -> m[1].equals("变量“Cost”已被引用，不能删除。")));
        assertEquals("成功删除1条数据。", lastMessage(view)[1]);
        assertEquals(java.util.Collections.singletonList("V03"), shownNumbers(view));
    }

    @Test
    void copyWritesTheCopyAndATakenNumberGoesThroughTheCopyDialog() {
        long v01 = variable("V01", "Revenue", "1", "3", "");
        FormView view = openList();
        // Copy without a selection posts a prompt. With V01 selected, the copy is written at once,
        // with "copy" appended to both number and name.
        view.itemClick("toolbarap", "btn_copy");
        assertEquals("请选择一条要复制的数据。", lastMessage(view)[1]);

        list(view).selectRows(v01);
        view.itemClick("toolbarap", "btn_copy");
        assertEquals("复制成功。", lastMessage(view)[1]);
        assertTrue(QueryServiceHelper.exists("fidm_disc_variable",
                new QFilter("model", "=", modelId).and("number", "=", "V01copy").and("name", "=", "Revenuecopy").toArray()));

        // A second copy of V01 would need the taken number V01copy, so the page asks first. Yes
        // opens the copy dialog with the source id, and closing it with TRUE posts the copy
        // success message.
        list(view).selectRows(v01);
        view.itemClick("toolbarap", "btn_copy");
        assertEquals("confirm", lastMessage(view)[0]);
        view.answerConfirm("callbackid_copyval", MessageBoxResult.Yes);
        FormShowParameter copy = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("fidm_data_copy", copy.getFormId());
        assertEquals(Long.valueOf(v01), copy.<Object>getCustomParam("copyId"));
        view.closedCallBack("fidm_data_copy", Boolean.TRUE);
        assertEquals("复制成功。", lastMessage(view)[1]);
    }

    @Test
    void nameLinkOpensTheVariableForEditOnlyWithTheEditPermission() {
        long v01 = variable("V01", "Revenue", "1", "3", "");
        FormView view = openList();
        // Without a grant, the name link throws the permission error and opens no form.
        KDBizException e = assertThrows(KDBizException.class, () -> view.hyperLinkClick("billlistap", "name", v01));
        assertEquals("您没有此操作权限。", e.getMessage());
        assertTrue(view.getShownForms().isEmpty());

        // A grant row for user 1 on the edit item lets the link open the variable in edit mode
        // under its primary key, with the edit caption.
        DynamicObject grant = BusinessDataServiceHelper.newDynamicObject("perm_grant");
        grant.set("user", 1L);
        grant.set("permitem", "btn_edit");
        SaveServiceHelper.save(new DynamicObject[]{grant});
        view.hyperLinkClick("billlistap", "name", v01);
        FormShowParameter detail = view.getShownForms().get(0);
        assertEquals(OperationStatus.EDIT, detail.getStatus());
        assertEquals(String.valueOf(v01), ((BillShowParameter) detail).getPkId());
        assertEquals("变量编辑", detail.getCaption());
    }
}
