/*
 * Tests the disclosure parameter edit dialogs, each opened through open with model 0 and a
 * parameter number over a blank settings-list view. Before each test the settings and
 * model-permission tables are emptied. Every test therefore begins with no stored value and with a
 * user who administers no model, and makeUserAdmin grants that permission. Values are read back
 * from fidm_configsetting by number to check what a save wrote.
 */
package kd.fi.bcm.formplugin.disclosure.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.Store;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The parameter edit dialogs of the disclosure settings: plain choice (FIDM01), WPS connection (FIDM02), prompts (FIDM04). */
class DMConfigEditPluginTest {

    @BeforeEach
    void emptySettings() {
        Store.init();
        RequestContext.create(true).setUserId("1");
        // These direct deletes keep settings and permissions from carrying over between tests that
        // share one store.
        DB.execute(DBRoute.of("fidm"), "delete from t_fidm_configsetting");
        DB.execute(DBRoute.of("fidm"), "delete from t_bcm_modelperm");
    }

    private static FormView open(String formId, String number) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParam("modelId", "0");
        p.setCustomParam("paramNumber", number);
        return FormView.open(p, FormView.blank("fidm_configsetting_list", null));
    }

    private static DynamicObjectCollection stored(String number) {
        return QueryServiceHelper.query("fidm_configsetting", "model,config,configtext", new QFilter("number", "=", number).toArray());
    }

    /**
     * Saves a fidm model permission for user 1 on disclosure model 7; the first test shows that
     * this enables the save button.
     */
    private static void makeUserAdmin() {
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        perm.set("app", "fidm");
        perm.set("user", 1L);
        perm.set("fidmmodel", 7L);
        SaveServiceHelper.save(new DynamicObject[]{perm});
    }

    @Test
    void choiceParameterOffersTheOpenModesAndSavesTheChoiceOnce() {
        FormView view = open("fidm_configsetting", "FIDM01");
        // The choice offers the values 0 to 3 in order and defaults to 3 when nothing is stored.
        assertEquals(Arrays.asList("0", "1", "2", "3"), view.<ComboEdit>getControl("config").getComboItems().stream()
                .map(i -> i.getValue()).collect(Collectors.toList()));
        assertEquals("3", view.getModel().getValue("config"));
        // Without the permission, number and save are disabled (FALSE). After makeUserAdmin the
        // save button has no enabled entry at all, hence the assertNull.
        assertEquals(Boolean.FALSE, view.getEnabled().get("number"));
        assertEquals(Boolean.FALSE, view.getEnabled().get("btnsave"));

        makeUserAdmin();
        view = open("fidm_configsetting", "FIDM01");
        assertNull(view.getEnabled().get("btnsave"));
        view.setValue("config", "1");
        view.click("btnsave");
        assertEquals(Boolean.TRUE, view.getReturnedData());
        assertTrue(view.isClosed());

        // Reopening shows the stored 1. Saving 0 afterwards updates the same record, leaving
        // exactly one row for FIDM01, with model 0.
        view = open("fidm_configsetting", "FIDM01");
        assertEquals("1", view.getModel().getValue("config"));
        view.setValue("config", "0");
        view.click("btnsave");
        assertEquals(1, stored("FIDM01").size());
        assertEquals("0", stored("FIDM01").get(0).getString("config"));
        assertEquals(0L, stored("FIDM01").get(0).getLong("model"));
    }

    @Test
    void choiceParameterRefusesAnEmptyValueAndUnknownNumbers() {
        FormView view = open("fidm_configsetting", "FIDM01");
        // A null choice makes the click throw, which leaves the dialog open and stores nothing.
        view.setValue("config", null);
        KDBizException e = assertThrows(KDBizException.class, () -> view.click("btnsave"));
        assertEquals("请选择参数值", e.getMessage());
        assertFalse(view.isClosed());
        assertTrue(stored("FIDM01").isEmpty());

        // An unknown number fails as soon as the dialog opens.
        e = assertThrows(KDBizException.class, () -> open("fidm_configsetting", "FIDM99"));
        assertEquals("参数编码不存在", e.getMessage());
    }

    @Test
    void wpsConnectionOpensOnTheDefaultsAndSavesTrimmedJson() {
        // The connection dialog opens with a default domain and an empty app id.
        FormView view = open("fidm_configsetting_fidm02", "FIDM02");
        assertEquals("https://wwo.wps.cn/office/", view.getModel().getValue("domain"));
        assertEquals("", view.getModel().getValue("appid"));
        // Leading and trailing spaces are stripped before the values are written as JSON into
        // configtext, together with the default domain.
        view.setValue("appid", " app01 ");
        view.setValue("appsecrect", "s3cret ");
        view.click("btnsave");
        assertEquals(Boolean.TRUE, view.getReturnedData());
        JSONObject saved = JSON.parseObject(stored("FIDM02").get(0).getString("configtext"));
        assertEquals("app01", saved.getString("appid"));
        assertEquals("s3cret", saved.getString("appsecrect"));
        assertEquals("https://wwo.wps.cn/office/", saved.getString("domain"));

        // Reopening fills the fields from the stored JSON.
        view = open("fidm_configsetting_fidm02", "FIDM02");
        assertEquals("app01", view.getModel().getValue("appid"));
    }

    @Test
    void promptSettingsStayBlankUntilSavedUnderTheEnumNumbers() {
        FormView view = open("fidm_configsetting_fidm04", "FIDM04");
        // With nothing stored, the prompt fields are empty strings rather than null.
        assertEquals("", view.getModel().getValue("gpttext"));
        // Trimmed on save, as the read-back of TXT01 below shows.
        view.setValue("gpttext", " TXT01 ");
        view.setValue("gptmodule", "MOD01");
        view.click("btnsave");
        JSONObject saved = JSON.parseObject(stored("FIDM04").get(0).getString("configtext"));
        assertEquals("TXT01", saved.getString("gpttext"));
        assertEquals("MOD01", saved.getString("gptmodule"));

        view = open("fidm_configsetting_fidm04", "FIDM04");
        assertEquals("TXT01", view.getModel().getValue("gpttext"));
        assertEquals("MOD01", view.getModel().getValue("gptmodule"));
    }
}
