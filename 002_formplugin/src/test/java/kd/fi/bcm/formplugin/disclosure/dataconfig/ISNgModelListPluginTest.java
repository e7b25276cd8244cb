/*
 * Empties the report-model table, saves B02 before A01, opens the picker list and checks that the
 * rows come back in ascending number order. It then selects B02, saves A00 and clicks refresh. A00
 * appearing first shows that refresh re-queries and keeps the sort, and the empty selection shows
 * that refresh also drops it.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The report-model picker list: every model by number; refresh reloads it and drops the selection. */
class ISNgModelListPluginTest {

    /**
     * No id is set before saving, so the id returned is the one the save assigned; the test
     * selects rows by it.
     */
    private static long ngModel(String number) {
        DynamicObject m = BusinessDataServiceHelper.newDynamicObject("bcm_isngmodel");
        m.set("number", number);
        m.set("name", number + " model");
        m.set("connecttag", "tag-" + number);
        SaveServiceHelper.save(new DynamicObject[]{m});
        return m.getLong("id");
    }

    private static List<Object> numbers(BillList list) {
        // Kept as a list rather than a set, because the order of the rows is what is asserted.
        return list.getShownRows().stream().map(r -> r.get("number")).collect(Collectors.toList());
    }

    @Test
    void listIsSortedByNumberAndRefreshReloadsAndClearsTheSelection() {
        Store.init();
        RequestContext.create(true).setUserId("1");
        DB.execute(DBRoute.of("fidm"), "delete from t_bcm_isngmodel");
        long b = ngModel("B02");
        ngModel("A01");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bcm_isngmodel_list");
        p.setAppId("fidm");
        FormView view = FormView.open(p, FormView.blank("home", null));
        BillList list = view.getControl("billlistap");
        assertEquals(Arrays.asList("A01", "B02"), numbers(list));

        list.selectRows(b);
        // A00 is saved while the view is open and sorts before A01, so its place after refresh
        // checks both the reload and the ordering.
        ngModel("A00");
        view.itemClick("toolbarap", "btn_refresh");
        assertEquals(Arrays.asList("A00", "A01", "B02"), numbers(list));
        assertTrue(list.getSelectedRows().isEmpty());
    }
}
