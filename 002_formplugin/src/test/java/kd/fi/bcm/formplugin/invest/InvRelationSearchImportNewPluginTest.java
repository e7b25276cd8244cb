/*
 * Checks the import of static shareholding relations from the ownership list of merge node G01.
 * The fixture saves the model, G01 with leaf members C01 to C04, the internal-company member C02,
 * relation type "1", template T01 assigned to G01 and an open period. Each test opens the list,
 * runs the import plugin over JSON rows built by relation() and reads the stored relations and
 * logs. The three cases are valid and invalid rows in one batch, a duplicate refused as "new" but
 * updated on "override", and a list with no period that saves nothing.
 */
package kd.fi.bcm.formplugin.invest;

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
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * The import of static shareholding relations under the ownership list of a merge node: valid rows become live
 * relations with their assigned templates and a change log; rows that break the rules are reported with their reasons,
 * and an import without the list's context saves nothing.
 */
class InvRelationSearchImportNewPluginTest {

    /**
     * Each constant is a fresh global id, so the fixture rows and the assertions refer to the same
     * distinct records.
     */
    private static final long MODEL = GlobalIdUtil.genGlobalLongId();
    private static final long SCHEME = GlobalIdUtil.genGlobalLongId();
    private static final long SCENARIO = GlobalIdUtil.genGlobalLongId();
    private static final long YEAR = GlobalIdUtil.genGlobalLongId();
    private static final long PERIOD = GlobalIdUtil.genGlobalLongId();
    private static final long GROUP = GlobalIdUtil.genGlobalLongId();
    private static final long SUB = GlobalIdUtil.genGlobalLongId();
    private static final long HOLDER = GlobalIdUtil.genGlobalLongId();
    private static final long TEMPLATE = GlobalIdUtil.genGlobalLongId();

    @BeforeAll
    static void aMergeNodeWithAnOpenPeriod() {
        Store.init();
        RequestContext.create(true).setUserId("1");
        DynamicObject entityDim = row("bcm_dimension", GlobalIdUtil.genGlobalLongId(), "Entity");
        entityDim.set("membermodel", "bcm_entitymembertree");
        DynamicObject icDim = row("bcm_dimension", GlobalIdUtil.genGlobalLongId(), "InternalCompany");
        icDim.set("membermodel", "bcm_icmembertree");
        DynamicObject model = row("bcm_model", MODEL, "REL01");
        model.set("shownumber", "REL01");
        DynamicObject group = row("bcm_entitymembertree", GROUP, "G01");
        group.set("cslscheme", SCHEME);
        group.set("longnumber", "G01");
        DynamicObject sub = row("bcm_entitymembertree", SUB, "C01");
        sub.set("parent", GROUP);
        sub.set("isleaf", true);
        sub.set("cslscheme", SCHEME);
        DynamicObject holder = row("bcm_entitymembertree", GlobalIdUtil.genGlobalLongId(), "C02");
        holder.set("parent", GROUP);
        holder.set("isleaf", true);
        DynamicObject other = row("bcm_entitymembertree", GlobalIdUtil.genGlobalLongId(), "C03");
        other.set("parent", GROUP);
        other.set("isleaf", true);
        DynamicObject fourth = row("bcm_entitymembertree", GlobalIdUtil.genGlobalLongId(), "C04");
        fourth.set("parent", GROUP);
        fourth.set("isleaf", true);
        // C02 also exists as an internal-company member, under the InternalCompany dimension,
        // because the tests use it as the shareholder.
        DynamicObject icHolder = row("bcm_icmembertree", HOLDER, "C02");
        icHolder.set("dimension", icDim.getLong("id"));
        DynamicObject type = row("bcm_invrelatype", GlobalIdUtil.genGlobalLongId(), "1");
        type.set("categorized", "1");
        type.set("enable", true);
        // The template and its assignment are built without row(), so they get no number or name.
        // T01 is linked by billno and tplnumber, and the assignment ties it to merge node G01.
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("bcm_invelimtemplate");
        template.set("id", TEMPLATE);
        template.set("billno", "T01");
        template.set("model", MODEL);
        template.set("invrelatypebase", type.getLong("id"));
        DynamicObject assign = BusinessDataServiceHelper.newDynamicObject("bcm_invelimtplassign");
        assign.set("model", MODEL);
        assign.set("entity", GROUP);
        assign.set("tplnumber", "T01");
        // The period manager row is for G01 in the same scenario, year and period that the list
        // and the rows use; the import relies on this period.
        DynamicObject open = BusinessDataServiceHelper.newDynamicObject("bcm_periodmanager");
        open.set("model", MODEL);
        open.set("org", GROUP);
        open.set("scenario", SCENARIO);
        open.set("year", YEAR);
        open.set("period", PERIOD);
        open.set("datastatus", true);
        SaveServiceHelper.save(new DynamicObject[]{model, entityDim, icDim, row("bcm_cslscheme", SCHEME, "S01"), row("bcm_scenemembertree", SCENARIO, "Actual"),
                row("bcm_fymembertree", YEAR, "FY2026"), row("bcm_periodmembertree", PERIOD, "M01"), group, sub, holder, other, fourth,
                icHolder, type, template, assign, open});
    }

    /**
     * Builds a row without saving it, with the same text as number and name. Every entity except
     * bcm_model itself gets the model id.
     */
    private static DynamicObject row(String entity, long id, String number) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        o.set("number", number);
        o.set("name", number);
        if (!"bcm_model".equals(entity)) {
            o.set("model", MODEL);
        }
        return o;
    }

    /** The ownership list of merge node G01, opened as a user opens it. */
    private static FormView ownershipList(boolean withContext) {
        // The list context is set field by field. Leaving out the period is how the third test
        // builds a list with no context.
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bcm_invrelation_search");
        FormView list = FormView.open(p, FormView.blank("home", null));
        list.setValue("model", MODEL);
        list.setValue("cslscheme", SCHEME);
        list.setValue("scenario", SCENARIO);
        list.setValue("year", YEAR);
        if (withContext) {
            list.setValue("period", PERIOD);
        }
        // the list's org tree (InvRelationSearchListPlugin) selected G01, the top member, when the model was set
        return list;
    }

    /**
     * Imports as "new", the type the second test uses for the refused duplicate.
     */
    private static List<ApiResult> importRows(FormView list, ImportLogger logger, JSONObject... rows) {
        return importRows("new", list, logger, rows);
    }

    private static List<ApiResult> importRows(String type, FormView list, ImportLogger logger, JSONObject... rows) {
        // A new plugin is made for each call. Its import context has a blank import form whose
        // parent is the list, so the plugin can reach the list's values, and it carries only the
        // importtype option.
        InvRelationSearchImportNewPlugin plugin = new InvRelationSearchImportNewPlugin();
        plugin.setContext(RequestContext.get(), new ImportContext(FormView.blank("bos_importentity", list), "bcm_invrelation",
                Collections.<String, Object>singletonMap("importtype", type)), new ArrayList<>());
        List<ImportBillData> bills = new ArrayList<>();
        for (JSONObject r : rows) {
            // Serialising and parsing again gives each bill its own JSONObject rather than the
            // caller's.
            bills.add(new ImportBillData(JSON.parseObject(r.toJSONString())));
        }
        return plugin.importData(bills, logger);
    }

    /**
     * Base data is referenced by number maps, and the model by shownumber. The confirm value fills
     * both equvscale and confirmscale, so relation("C02", "C01", "120", "T01") sets both to 120.
     */
    private static JSONObject relation(String holder, String investee, String confirm, String templates) {
        JSONObject r = new JSONObject();
        r.put("model", Collections.singletonMap("shownumber", "REL01"));
        r.put("scenario", Collections.singletonMap("number", "Actual"));
        r.put("year", Collections.singletonMap("number", "FY2026"));
        r.put("period", Collections.singletonMap("number", "M01"));
        r.put("orgunit", Collections.singletonMap("number", "G01"));
        r.put("shareholder", Collections.singletonMap("number", holder));
        r.put("investeecompany", Collections.singletonMap("number", investee));
        r.put("invrelatype", "1");
        r.put("equvscale", new BigDecimal(confirm));
        r.put("confirmscale", new BigDecimal(confirm));
        r.put("minconfirmscale", new BigDecimal("0"));
        r.put("isusedinvrule", false);
        r.put("isconfirmed", false);
        r.put("invelimtemplate", Collections.singletonMap("number", templates));
        return r;
    }

    @SuppressWarnings("unchecked")
    @Test
    void validRowsBecomeLiveRelationsAndBadOnesAreReported() {
        // The first row is valid. The second reuses the same pair with 120, outside 0 to 100. The
        // third names template T09, which does not exist.
        List<ApiResult> results = importRows(ownershipList(true), new ImportLogger(),
                relation("C02", "C01", "80", "T01"), relation("C02", "C01", "120", "T01"), relation("C02", "C03", "60", "T09"));
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_invrelation", "id,confirmscale,isdelete,orgunit,investeecompany",
                new QFilter("model", "=", MODEL).toArray());
        // compareTo is used instead of equals so that a stored scale such as 80.00 still matches
        // 80.
        assertEquals(0, new BigDecimal("80").compareTo(saved.getBigDecimal("confirmscale")));
        // The relation belongs to merge node G01, and investee number C01 was resolved to the SUB
        // id.
        assertEquals(GROUP, saved.getLong("orgunit"));
        assertEquals(SUB, saved.getLong("investeecompany"));
        assertTrue(QueryServiceHelper.exists("bcm_invrelationlog", new QFilter("relation", "=", saved.getLong("id")).toArray()));
        // The first result holds one map per input row, three here, and reports failure because at
        // least one row was refused. Indexes 1 and 2 are the two bad rows.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) results.get(0).getData();
        assertEquals(3, rows.size());
        assertFalse(results.get(0).getSuccess());
        assertTrue(String.valueOf(rows.get(1)).contains("确认持股比例必须在0到100之间。"), String.valueOf(rows.get(1)));
        assertTrue(String.valueOf(rows.get(2)).contains("模板T09不存在或未分配给当前合并节点。"), String.valueOf(rows.get(2)));
    }

    @SuppressWarnings("unchecked")
    @Test
    void anExistingRelationIsRefusedAsNewAndOverriddenWithItsChangeLogged() {
        // Stores C02 to C04 at 30, then keeps the relation's id to show that the later override
        // updates this row instead of adding one.
        importRows(ownershipList(true), new ImportLogger(), relation("C02", "C04", "30", "T01"));
        QFilter pair = new QFilter("model", "=", MODEL).and("investeecompany.number", "=", "C04");
        long id = QueryServiceHelper.queryOne("bcm_invrelation", "id", pair.toArray()).getLong("id");

        List<ApiResult> again = importRows(ownershipList(true), new ImportLogger(), relation("C02", "C04", "35", "T01"));
        String message = String.valueOf(((List<Map<String, Object>>) again.get(0).getData()).get(0).get("message"));
        // The duplicate key lists merge node, investor, investee and type, here G01&C02&C04&1.
        assertTrue(message.contains("已存在合并节点+投资单位+被投单位+股比类型【G01&C02&C04&1】的静态股比关系。"), message);

        importRows("override", ownershipList(true), new ImportLogger(), relation("C02", "C04", "45", "T01"));
        DynamicObject updated = QueryServiceHelper.queryOne("bcm_invrelation", "id,confirmscale", pair.toArray());
        // The same id with scale 45 shows the override edited the existing relation. The log row
        // with old value 30 records the change to 45.
        assertEquals(id, updated.getLong("id"));
        assertEquals(0, new BigDecimal("45").compareTo(updated.getBigDecimal("confirmscale")));
        DynamicObject log = QueryServiceHelper.queryOne("bcm_invrelationlog", "oldconfirmscale,newconfirmscale",
                new QFilter("relation", "=", id).and("oldconfirmscale", "=", new BigDecimal("30")).toArray());
        assertEquals(0, new BigDecimal("45").compareTo(log.getBigDecimal("newconfirmscale")));
    }

    @Test
    void withoutTheListContextNothingIsSaved() {
        // The list has no period, so the import returns no results and no relation with scale 50
        // exists.
        List<ApiResult> results = importRows(ownershipList(false), new ImportLogger(), relation("C02", "C01", "50", "T01"));
        assertTrue(results.isEmpty());
        assertFalse(QueryServiceHelper.exists("bcm_invrelation", new QFilter("confirmscale", "=", new BigDecimal("50")).toArray()));
    }
}
