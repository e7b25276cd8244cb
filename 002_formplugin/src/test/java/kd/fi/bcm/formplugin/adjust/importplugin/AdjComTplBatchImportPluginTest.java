/*
 * Drives the common-entry template import plugin against an in-memory store. A one-time setup
 * saves a model, its adjustment catalog C01, an Account dimension and one leaf member A1001. Each
 * test then builds JSON rows, runs them through importRows as a new or override import, and checks
 * the logger's per-row errors and what template lookups return. All tests share the class-wide
 * model and store, so each test uses its own template numbers (T01, T02 and so on, T11) to keep
 * its rows apart from the others'.
 */
package kd.fi.bcm.formplugin.adjust.importplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * The import of common entry templates: valid rows become disabled templates of the model's adjustment catalog, an
 * override import updates the template of the same code, and rows with an unknown model, a bad execute order or an
 * existing code are logged.
 */
class AdjComTplBatchImportPluginTest {

    /**
     * One model id for the whole class; every row and query filters on it, so templates saved by
     * one test stay visible to the others.
     */
    private static final long MODEL = GlobalIdUtil.genGlobalLongId();

    /**
     * Runs once before all tests; Store.init and a request context for user 1 come first because
     * the saves below need both. The rows name the model by shownumber ADJM-S, while the
     * duplicate-code message expected later shows its number ADJM.
     */
    @BeforeAll
    static void aModelWithTheAdjustmentCatalog() {
        Store.init();
        RequestContext.create(true).setUserId("1");
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("bcm_model");
        model.set("id", MODEL);
        model.set("number", "ADJM");
        model.set("shownumber", "ADJM-S");
        model.set("name", "Adjust model");
        // The only catalog saved; rows refer to it by number C01, and a row naming C09 is rejected
        // as unknown in the third test.
        DynamicObject catalog = BusinessDataServiceHelper.newDynamicObject("bcm_papertemplatecatalog");
        catalog.set("model", MODEL);
        catalog.set("number", "C01");
        catalog.set("name", "Common entries");
        catalog.set("longnumber", "ROOT!PRTADJUST!C01");
        DynamicObject accountDim = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
        accountDim.set("id", GlobalIdUtil.genGlobalLongId());
        accountDim.set("model", MODEL);
        accountDim.set("number", "Account");
        accountDim.set("name", "Account");
        accountDim.set("membermodel", "bcm_accountmembertree");
        // A leaf member linked to the Account dimension through the dimension's generated id;
        // A1001 is the only member a row can resolve, and A9999 is never saved.
        DynamicObject cash = BusinessDataServiceHelper.newDynamicObject("bcm_accountmembertree");
        cash.set("model", MODEL);
        cash.set("number", "A1001");
        cash.set("name", "Cash");
        cash.set("dimension", accountDim.getLong("id"));
        cash.set("isleaf", true);
        SaveServiceHelper.save(new DynamicObject[]{model, catalog, accountDim, cash});
    }

    /**
     * Runs a fresh plugin over the given rows and returns its logger. The import context carries
     * only importtype (new or override) in its options, and each row string becomes one
     * ImportBillData. Tests read errors by row index, and a row that passed has no entry.
     */
    private static ImportLogger importRows(String type, String... rows) {
        AdjComTplBatchImportPlugin plugin = new AdjComTplBatchImportPlugin();
        plugin.setContext(RequestContext.get(), new ImportContext(FormView.blank("bos_importentity", null), "bcm_papertemplate",
                Collections.<String, Object>singletonMap("importtype", type)), new ArrayList<>());
        List<ImportBillData> bills = new ArrayList<>();
        for (String row : rows) {
            bills.add(new ImportBillData(JSON.parseObject(row)));
        }
        ImportLogger logger = new ImportLogger();
        plugin.importData(bills, logger);
        return logger;
    }

    /**
     * Builds one template row as JSON text: the model by shownumber, a zh_CN name from the number
     * (T01 gives Template T01), catalog C01, the given execute order as a string and
     * multiplecurrency 0.
     */
    private static String row(String model, String number, String order) {
        JSONObject row = new JSONObject();
        row.put("model", Collections.singletonMap("shownumber", model));
        row.put("number", number);
        row.put("name", Collections.singletonMap("zh_CN", "Template " + number));
        row.put("templatecatalog", Collections.singletonMap("number", "C01"));
        row.put("executeorder", order);
        row.put("multiplecurrency", "0");
        return row.toJSONString();
    }

    /** A template with one Account column and one entry row on {@code account}. */
    private static String withAccountRow(String number, String account) {
        JSONObject row = JSON.parseObject(row("ADJM-S", number, "1"));
        // Declares Account as the template's only spread dimension, so the data row's account
        // member is looked up in that dimension.
        row.put("spreadmembentry", JSON.parseArray("[{\"spreaddimension\": {\"number\": \"Account\"}}]"));
        // One entry row in group 1 with debit 100 and credit 0 on the given account.
        row.put("data", JSON.parseArray("[{\"groupnum\": \"1\", \"description\": \"cash\", \"account\": {\"number\": \"" + account
                + "\"}, \"debit\": \"100\", \"credit\": \"0\"}]"));
        return row.toJSONString();
    }

    @Test
    void entryRowsAreKeptInTheTemplateSheetAndUnknownMembersRefused() {
        // T11 names the saved member and is imported; T12 names A9999 and is refused, so only
        // index 1 carries an error.
        ImportLogger logger = importRows("new", withAccountRow("T11", "A1001"), withAccountRow("T12", "A9999"));
        assertEquals(null, logger.getErrors().get(0));
        assertEquals("系统维度[Account]中不存在编码为[A9999]的成员。", logger.getErrors().get(1));
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_papertemplate", "id,data,spreadmembentry.spreaddimension",
                new QFilter("model", "=", MODEL).and("number", "=", "T11").toArray());
        // The data field holds the serialized spread; the debit of 100 is read back from cell (1,
        // 4) of the first sheet.
        SpreadManager sheet = ObjectSerialUtil.deSerializedBytes(saved.getString("data"));
        assertEquals("100", String.valueOf(sheet.getBook().getSheet(0).getCell(1, 4).getValue()));
        assertEquals(null, template("T12"));
    }

    /**
     * Looks up a template of the class model by number and returns null when none exists, which
     * the tests use to prove that a row was not saved.
     */
    private static DynamicObject template(String number) {
        return QueryServiceHelper.queryOne("bcm_papertemplate", "id,group,executeorder,status,templatetype,data",
                new QFilter("model", "=", MODEL).and("number", "=", number).toArray());
    }

    @Test
    void newRowsBecomeDisabledTemplatesAndAnOverrideUpdatesThem() {
        ImportLogger logger = importRows("new", row("ADJM-S", "T01", "3"));
        assertTrue(logger.getErrors().isEmpty(), logger.getErrors().toString());
        DynamicObject created = template("T01");
        // A new template is stored with templatetype 1 and status 0, and with non-empty sheet data
        // even though this row has no entry data.
        assertEquals("1", created.getString("templatetype"));
        assertEquals("0", created.getString("status"));
        // BigDecimal.compareTo ignores scale, so a stored 3.00 still counts as equal to 3.
        assertEquals(0, new BigDecimal("3").compareTo(created.getBigDecimal("executeorder")));
        assertFalse(created.getString("data").isEmpty());

        // An override with the same number changes only the order, to 7. Because id and group stay
        // the same, the existing record was updated rather than a second one created.
        logger = importRows("override", row("ADJM-S", "T01", "7"));
        assertTrue(logger.getErrors().isEmpty(), logger.getErrors().toString());
        DynamicObject updated = template("T01");
        assertEquals(created.getLong("id"), updated.getLong("id"));
        assertEquals(created.getLong("group"), updated.getLong("group"));
        assertEquals(0, new BigDecimal("7").compareTo(updated.getBigDecimal("executeorder")));
    }

    @Test
    void rowsThatBreakTheRulesAreLoggedAndNotSaved() {
        // Saves T02 first, so that the last row of the next batch hits an existing code.
        importRows("new", row("ADJM-S", "T02", "1"));
        // Each of the four rows breaks one rule: unknown model NOPE, order 0 and order 100000
        // outside the range 1 to 99999, and the duplicate T02.
        ImportLogger logger = importRows("new", row("NOPE", "T03", "1"), row("ADJM-S", "T04", "0"),
                row("ADJM-S", "T05", "100000"), row("ADJM-S", "T02", "1"));
        Map<Integer, String> errors = logger.getErrors();
        assertEquals("系统中不存在导入的体系编码。", errors.get(0));
        assertEquals("模板的执行顺序只能填写1-99999。", errors.get(1));
        assertEquals("模板的执行顺序只能填写1-99999。", errors.get(2));
        assertEquals("体系[ADJM]中已存在编码为[T02]的通用分录模板。", errors.get(3));
        // T04 failed only on its order and still was not saved.
        assertEquals(null, template("T04"));
        // Overriding T09, which was never imported, logs the no-data message.
        assertEquals("数据不存在，无法覆盖。", importRows("override", row("ADJM-S", "T09", "1")).getErrors().get(0));

        // The second batch has catalog C09, which does not exist, an effective row without
        // applytype, and a year scope of all years that still names an effective year.
        JSONObject otherCatalog = JSON.parseObject(row("ADJM-S", "T06", "1"));
        otherCatalog.put("templatecatalog", Collections.singletonMap("number", "C09"));
        JSONObject noApplyType = JSON.parseObject(row("ADJM-S", "T07", "1"));
        noApplyType.put("effective", JSON.parseArray("[{\"yearscope\": \"1\"}]"));
        JSONObject yearInAllYears = JSON.parseObject(row("ADJM-S", "T08", "1"));
        yearInAllYears.put("effective", JSON.parseArray("[{\"applytype\": \"1\", \"yearscope\": \"1\", \"effectiveyear\": {\"number\": \"FY2026\"}}]"));
        errors = importRows("new", otherCatalog.toJSONString(), noApplyType.toJSONString(), yearInAllYears.toJSONString()).getErrors();
        assertEquals("系统中不存在导入的模板分类编码。", errors.get(0));
        assertEquals("适用类型不能为空。", errors.get(1));
        assertEquals("财年范围是所有财年时，有效财年必须为空。", errors.get(2));
    }
}
