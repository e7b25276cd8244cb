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

/**
 * The import of common entry templates: valid rows become disabled templates of the model's adjustment catalog, an
 * override import updates the template of the same code, and rows with an unknown model, a bad execute order or an
 * existing code are logged.
 */
class AdjComTplBatchImportPluginTest {

    private static final long MODEL = GlobalIdUtil.genGlobalLongId();

    @BeforeAll
    static void aModelWithTheAdjustmentCatalog() {
        Store.init();
        RequestContext.create(true).setUserId("1");
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("bcm_model");
        model.set("id", MODEL);
        model.set("number", "ADJM");
        model.set("shownumber", "ADJM-S");
        model.set("name", "Adjust model");
        DynamicObject catalog = BusinessDataServiceHelper.newDynamicObject("bcm_papertemplatecatalog");
        catalog.set("model", MODEL);
        catalog.set("number", "C01");
        catalog.set("name", "Common entries");
        catalog.set("longnumber", "ROOT!PRTADJUST!C01");
        SaveServiceHelper.save(new DynamicObject[]{model, catalog});
    }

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

    private static DynamicObject template(String number) {
        return QueryServiceHelper.queryOne("bcm_papertemplate", "id,group,executeorder,status,templatetype,data",
                new QFilter("model", "=", MODEL).and("number", "=", number).toArray());
    }

    @Test
    void newRowsBecomeDisabledTemplatesAndAnOverrideUpdatesThem() {
        ImportLogger logger = importRows("new", row("ADJM-S", "T01", "3"));
        assertTrue(logger.getErrors().isEmpty(), logger.getErrors().toString());
        DynamicObject created = template("T01");
        assertEquals("1", created.getString("templatetype"));
        assertEquals("0", created.getString("status"));
        assertEquals(0, new BigDecimal("3").compareTo(created.getBigDecimal("executeorder")));
        assertFalse(created.getString("data").isEmpty());

        logger = importRows("override", row("ADJM-S", "T01", "7"));
        assertTrue(logger.getErrors().isEmpty(), logger.getErrors().toString());
        DynamicObject updated = template("T01");
        assertEquals(created.getLong("id"), updated.getLong("id"));
        assertEquals(created.getLong("group"), updated.getLong("group"));
        assertEquals(0, new BigDecimal("7").compareTo(updated.getBigDecimal("executeorder")));
    }

    @Test
    void rowsThatBreakTheRulesAreLoggedAndNotSaved() {
        importRows("new", row("ADJM-S", "T02", "1"));
        ImportLogger logger = importRows("new", row("NOPE", "T03", "1"), row("ADJM-S", "T04", "0"),
                row("ADJM-S", "T05", "100000"), row("ADJM-S", "T02", "1"));
        Map<Integer, String> errors = logger.getErrors();
        assertEquals("系统中不存在导入的体系编码。", errors.get(0));
        assertEquals("模板的执行顺序只能填写1-99999。", errors.get(1));
        assertEquals("模板的执行顺序只能填写1-99999。", errors.get(2));
        assertEquals("体系[ADJM]中已存在编码为[T02]的通用分录模板。", errors.get(3));
        assertEquals(null, template("T04"));
        assertEquals("数据不存在，无法覆盖。", importRows("override", row("ADJM-S", "T09", "1")).getErrors().get(0));
    }
}
