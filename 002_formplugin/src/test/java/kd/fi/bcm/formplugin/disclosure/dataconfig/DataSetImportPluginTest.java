/*
 * Runs the dataset import plugin against an in-memory store. Before each test the dataset,
 * single-row and permission tables are emptied. Then a new consolidation model of report type 1 is
 * saved, with Entity and Account dimensions, a permission for user 1 and a disclosure model, all
 * under fresh ids. importRows hands JSON rows to a new plugin, with the disclosure model id and
 * the import type as options, and single reads back a dataset's single row by number. Tests check
 * the logged errors, the saved fields and what an override changes.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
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

/** The dataset import from the dataset list: new single- and multi-row datasets, the row checks and an override. */
class DataSetImportPluginTest {

    /**
     * Set anew for each test; the consolidation number embeds its id, so every test's model number
     * is unique.
     */
    private long dmModelId;
    private long bcmModelId;
    private String bcmNumber;

    @BeforeEach
    void models() {
        Store.init();
        RequestContext.create(true).setUserId("1");
        // Only these three tables are cleared. Model and dimension rows from earlier tests remain,
        // and that is why ids and numbers are regenerated.
        for (String t : new String[]{"t_fidm_dataset", "t_fidm_dataset_single", "t_bcm_modelperm"}) {
            DB.execute(DBRoute.of("fidm"), "delete from " + t);
        }
        bcmModelId = GlobalIdUtil.genGlobalLongId();
        bcmNumber = "CM" + bcmModelId;
        DynamicObject bcm = BusinessDataServiceHelper.newDynamicObject("bcm_model");
        bcm.set("id", bcmModelId);
        bcm.set("number", bcmNumber);
        bcm.set("shownumber", bcmNumber);
        bcm.set("name", "Consolidation");
        bcm.set("reporttype", "1");
        // Entity has short number E and sequence 1, Account has A and sequence 2; the row
        // expression E.Group,A.Sales uses these short numbers.
        DynamicObject entity = dimension("Entity", "E", 1);
        DynamicObject account = dimension("Account", "A", 2);
        // Gives user 1 a permission on the consolidation model; the third test shows that the
        // import requires this of the source model.
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        perm.set("model", bcmModelId);
        perm.set("user", 1L);
        dmModelId = GlobalIdUtil.genGlobalLongId();
        DynamicObject dm = BusinessDataServiceHelper.newDynamicObject("fidm_model");
        dm.set("id", dmModelId);
        dm.set("number", "DM" + dmModelId);
        dm.set("name", "Disclosure");
        dm.set("modeltype", "1");
        SaveServiceHelper.save(new DynamicObject[]{bcm});
        SaveServiceHelper.save(new DynamicObject[]{entity, account});
        SaveServiceHelper.save(new DynamicObject[]{perm, });
        SaveServiceHelper.save(new DynamicObject[]{dm});
    }

    private DynamicObject dimension(String number, String shortNumber, int seq) {
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
        d.set("number", number);
        d.set("name", number);
        d.set("shortnumber", shortNumber);
        d.set("model", bcmModelId);
        d.set("dseq", seq);
        return d;
    }

    /**
     * Builds one import row: the dataset's number and name nested under dataset, source type 2
     * with the given source model number, a fixed expression and value field, and the given
     * default value.
     */
    private JSONObject row(String number, String name, String source, String defValue) {
        JSONObject dataset = new JSONObject();
        dataset.put("number", number);
        dataset.put("name", name);
        JSONObject row = new JSONObject();
        row.put("dataset", dataset);
        row.put("datasrctype", "2");
        row.put("datasrcnumber", source);
        row.put("expression", "E.Group,A.Sales");
        row.put("value", "FMONEY");
        row.put("defvalue", defValue);
        return row;
    }

    /**
     * The option key BcmModelId carries the disclosure model id, not the consolidation one, and
     * the target entity is the single-row form.
     */
    private ImportLogger importRows(String type, JSONObject... rows) {
        Map<String, Object> option = new HashMap<>();
        option.put("BcmModelId", dmModelId);
        option.put("importtype", type);
        DataSetImportPlugin plugin = new DataSetImportPlugin();
        plugin.setContext(RequestContext.get(), new ImportContext(FormView.blank("bos_importentity", null), "fidm_dataset_single", option),
                new ArrayList<>());
        List<ImportBillData> bills = new ArrayList<>();
        for (JSONObject row : rows) {
            bills.add(new ImportBillData(row));
        }
        ImportLogger logger = new ImportLogger();
        plugin.importData(bills, logger);
        return logger;
    }

    /**
     * Reads a dataset's single row by dataset number within this test's disclosure model, with the
     * dataset's type, status and scope reached through the dataset reference.
     */
    private DynamicObject single(String number) {
        return QueryServiceHelper.queryOne("fidm_dataset_single", "datasrcid,defvalue,expression,membernum,top,dataset.type,dataset.status,dataset.scope",
                new QFilter("dataset.number", "=", number).and("dataset.discmodel", "=", dmModelId).toArray());
    }

    @Test
    void newRowsBecomeEnabledDatasetsOfTheModelAndBadRowsAreLogged() {
        // DS02 becomes a multi-row dataset because it names a dimension, members and a top count.
        JSONObject multi = row("DS02", "Sales rows", bcmNumber, "");
        multi.put("dimnum", "A");
        multi.put("membernum", "m1,m2");
        multi.put("top", "3");
        // Five rows: a valid DS01, DS03 with unknown source NOPE, D S with a space in its number,
        // a second DS01 that repeats the first in the file, and DS02. Three errors are expected,
        // one for each bad row.
        ImportLogger logger = importRows("new", row("DS01", "Sales", bcmNumber, "0"), row("DS03", "Unknown", "NOPE", "0"),
                row("D S", "Spaced", bcmNumber, "0"), row("DS01", "Sales", bcmNumber, "0"), multi);

        String errors = logger.getErrors().toString();
        assertEquals(3, logger.getErrors().size(), errors);
        assertTrue(errors.contains("未查询到\"NOPE\"体系。"), errors);
        assertTrue(errors.contains("编码只能由字母、数字、小数点、下划线和横线组成。"), errors);
        assertTrue(errors.contains("当前记录在文件中重复。"), errors);

        DynamicObject ds01 = single("DS01");
        // A plain row becomes a type 1 dataset, enabled and with scope 1, and stores the source
        // model's id in datasrcid.
        assertEquals("1", ds01.getString("dataset.type"));
        assertTrue(ds01.getBoolean("dataset.status"));
        assertEquals("1", ds01.getString("dataset.scope"));
        assertEquals(bcmModelId, ds01.getLong("datasrcid"));
        assertEquals("0", ds01.getString("defvalue"));
        DynamicObject ds02 = single("DS02");
        assertEquals("2", ds02.getString("dataset.type"));
        // The comma-separated members are stored as a JSON array, and top is stored as an int.
        assertEquals("[\"m1\",\"m2\"]", ds02.getString("membernum"));
        assertEquals(3, ds02.getInt("top"));
    }

    @Test
    void overrideUpdatesTheSourceRowButKeepsNameAndType() {
        // Creates DS01, so the following override has a record to update.
        importRows("new", row("DS01", "Sales", bcmNumber, "0"));
        JSONObject changed = row("DS01", "Sales", bcmNumber, "5");
        changed.put("expression", "E.Group,A.Cost");
        ImportLogger logger = importRows("override", changed);
        assertTrue(logger.getErrors().isEmpty(), logger.getErrors().toString());
        assertEquals("E.Group,A.Cost", single("DS01").getString("expression"));
        assertEquals("5", single("DS01").getString("defvalue"));
        // There is still only one DS01 dataset, so the override updated the existing record.
        assertEquals(1, QueryServiceHelper.query("fidm_dataset", "id", new QFilter("number", "=", "DS01").toArray()).size());

        // An override with a changed name is refused, because code and name must match the stored
        // dataset.
        logger = importRows("override", row("DS01", "Renamed", bcmNumber, "0"));
        assertTrue(logger.getErrors().toString().contains("编码与名称不匹配。"), logger.getErrors().toString());
        // An empty default value on an override of this dataset logs the type-update failure.
        logger = importRows("override", row("DS01", "Sales", bcmNumber, ""));
        assertTrue(logger.getErrors().toString().contains("数据集类型更新失败。"), logger.getErrors().toString());

        // A new import of an existing number is refused.
        logger = importRows("new", row("DS01", "Sales", bcmNumber, "0"));
        assertTrue(logger.getErrors().toString().contains("本条数据已存在，无法新增。"), logger.getErrors().toString());
    }

    @Test
    void theSourceMustMatchItsTypeAndBeAdministeredByTheUser() {
        String rpt = "RPT" + bcmModelId;
        String foreign = "FRN" + bcmModelId;
        // Adds two consolidation models: one of report type 2, and one of type 1 on which user 1
        // has no permission.
        for (String[] m : new String[][]{{rpt, "2"}, {foreign, "1"}}) {
            DynamicObject bcm = BusinessDataServiceHelper.newDynamicObject("bcm_model");
            bcm.set("number", m[0]);
            bcm.set("shownumber", m[0]);
            bcm.set("reporttype", m[1]);
            SaveServiceHelper.save(new DynamicObject[]{bcm});
        }
        // Source type 1 on a report-type-1 model is a mismatch, and so is the default source type
        // 2 on the report-type-2 model.
        JSONObject current = row("DS01", "Own", bcmNumber, "0");
        current.put("datasrctype", "1");
        ImportLogger logger = importRows("new", current, row("DS02", "Report as merge", rpt, "0"), row("DS03", "Not mine", foreign, "0"));
        assertEquals("来源编码和数据来源类型不匹配，请修改后重新导入。", logger.getErrors().get(0));
        assertEquals("来源编码和数据来源类型不匹配，请修改后重新导入。", logger.getErrors().get(1));
        // The foreign model matches its source type, but user 1 has no permission on it.
        assertEquals("没有\"" + foreign + "\"体系管理员导入失败。", logger.getErrors().get(2));
        // None of the three rows was saved.
        assertTrue(QueryServiceHelper.query("fidm_dataset", "id", new QFilter("discmodel", "=", dmModelId).toArray()).isEmpty());
    }
}
