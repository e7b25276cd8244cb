/*
 * Tests of the model's org-change handling list, run against an in-memory store seeded once before
 * all tests. Setup saves a CM model with a report model beside it, the scheme S01 with group G01
 * and companies, four cases distributed to the scheme, and pages in different run statuses. Each
 * test opens the list through openList, which fixes model, scenario and year, then drives the
 * tree, toolbar, confirm answers, lookups and dialog callbacks the way a user would, and checks
 * the stored rows and the last message. The rows are static and shared, so deletions and loads
 * done by one test stay in the store for later tests in the same run.
 */
package kd.fi.bcm.formplugin.invest.changecase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.invest.InvCaseChangeTypeEnum;
import kd.fi.bcm.common.enums.invest.InvCaseHandleRunStatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * The list of org-change data handling of a model: the cases of the scheme make the left tree, a case click shows its
 * pages, loading the orgs changed in a period makes their pages, executing refuses pages whose orgs left the
 * structure, and deleting the selected pages after the confirm keeps those that already ran successfully.
 */
class InvCaseHandleListPluginTest {

    /** A report model below every other model id, so a lookup not kept to the application meets it first. */
    private static final long REPORT_MODEL = 9000L;
    /**
     * Ids of the rows saved in setup; the tests click, select and query by them.
     */
    private static final long MODEL = GlobalIdUtil.genGlobalLongId();
    private static final long SCENARIO = GlobalIdUtil.genGlobalLongId();
    private static final long YEAR = GlobalIdUtil.genGlobalLongId();
    private static final long PERIOD = GlobalIdUtil.genGlobalLongId();
    private static final long SCHEME = GlobalIdUtil.genGlobalLongId();
    private static final long PARENT = GlobalIdUtil.genGlobalLongId();
    private static final long ORG = GlobalIdUtil.genGlobalLongId();
    /**
     * The case every page gets from page() unless the caller overrides it.
     */
    private static final long CASE = GlobalIdUtil.genGlobalLongId();
    /**
     * DONE (SUCCESS) and WAITING (NOHANDLE) are the only pages left on CASE, which is why clicking
     * CASE shows exactly two rows.
     */
    private static final long DONE = GlobalIdUtil.genGlobalLongId();
    private static final long WAITING = GlobalIdUtil.genGlobalLongId();
    private static final long NEW_CASE = GlobalIdUtil.genGlobalLongId();
    private static final long NEW_ORG = GlobalIdUtil.genGlobalLongId();
    private static final long ENTITY_DIM = GlobalIdUtil.genGlobalLongId();
    /**
     * STALE is moved onto OTHER_CASE, so the execute test finds it alone under that case.
     */
    private static final long OTHER_CASE = GlobalIdUtil.genGlobalLongId();
    private static final long STALE = GlobalIdUtil.genGlobalLongId();
    /**
     * RUN_CASE and UNRUN are built in inTheStructure, around the G09 group and its C06 company.
     */
    private static final long RUN_CASE = GlobalIdUtil.genGlobalLongId();
    private static final long UNRUN = GlobalIdUtil.genGlobalLongId();

    @BeforeAll
    static void aModelWithCasesAndPages() {
        // The store is set up before any save, and user "1" is the user all tests run as; the
        // first test switches to "2" and restores it.
        Store.init();
        RequestContext.create(true).setUserId("1");
        DynamicObject scheme = row("bcm_cslscheme", SCHEME, "S01");
        DynamicObject parent = row("bcm_entitymembertree", PARENT, "G01");
        parent.set("cslscheme", SCHEME);
        DynamicObject org = row("bcm_entitymembertree", ORG, "C01");
        org.set("cslscheme", SCHEME);
        org.set("parent", PARENT);
        DynamicObject aCase = row("bcm_invchangecaseentity", CASE, "CASE01");
        // Each case gets one distribute entry naming SCHEME, which ties it to the scheme the list
        // tree is built from.
        aCase.getDynamicObjectCollection("distributeentry").addNew().set("cslscheme", SCHEME);
        DynamicObject newCase = row("bcm_invchangecaseentity", NEW_CASE, "CASE02");
        // CONTROLNEW here matches the change record of C05 below, so a load for CASE02 picks up
        // that org.
        newCase.set("changetype", InvCaseChangeTypeEnum.CONTROLNEW.getIndex());
        newCase.getDynamicObjectCollection("distributeentry").addNew().set("cslscheme", SCHEME);
        DynamicObject otherCase = row("bcm_invchangecaseentity", OTHER_CASE, "CASE03");
        otherCase.getDynamicObjectCollection("distributeentry").addNew().set("cslscheme", SCHEME);
        // page() sets case CASE, so this override keeps CASE at two pages; ORG, its target org,
        // has no change records, unlike C05, G09 and C06.
        DynamicObject stale = page(STALE, InvCaseHandleRunStatusEnum.NOHANDLE);
        stale.set("case", OTHER_CASE);
        DynamicObject newOrg = row("bcm_entitymembertree", NEW_ORG, "C05");
        newOrg.set("cslscheme", SCHEME);
        newOrg.set("parent", PARENT);
        newOrg.set("isleaf", true);
        // The change record dates C05 to 15 January 2026, inside January, the only month of M01
        // (effmonth = expmonth = 1), so a load for M01 finds it.
        DynamicObject change = newOrg.getDynamicObjectCollection("bizchangerds").addNew();
        change.set("changetype", InvCaseChangeTypeEnum.CONTROLNEW.getIndex());
        change.set("bizeffdate", new GregorianCalendar(2026, Calendar.JANUARY, 15).getTime());
        DynamicObject scenario = row("bcm_scenemembertree", SCENARIO, "Actual");
        // The scenario lists M01 among its periods.
        scenario.getDynamicObjectCollection("sceneperiod").addNew().set("fbasedataid", PERIOD);
        DynamicObject period = row("bcm_periodmembertree", PERIOD, "M01");
        period.set("effmonth", 1);
        period.set("expmonth", 1);
        period.set("isleaf", true);
        // Both dimensions name the member entity they hold; the load test reads the Period
        // dimension back by model and number.
        DynamicObject entityDim = row("bcm_dimension", ENTITY_DIM, "Entity");
        entityDim.set("membermodel", "bcm_entitymembertree");
        DynamicObject periodDim = row("bcm_dimension", GlobalIdUtil.genGlobalLongId(), "Period");
        periodDim.set("membermodel", "bcm_periodmembertree");
        // Saves the G09 and C06 group, RUN_CASE, UNRUN and their two open period rows.
        SaveServiceHelper.save(inTheStructure());
        DynamicObject reportModel = row("bcm_model", REPORT_MODEL, "RPT02");
        reportModel.set("reporttype", ApplicationTypeEnum.RPT.getOIndex());
        // MODEL is the CM application model all other rows point to and openList selects.
        DynamicObject model = row("bcm_model", MODEL, "INV02");
        model.set("reporttype", ApplicationTypeEnum.CM.getOIndex());
        // One save for all remaining rows, including the year FY2026 whose number the lookup test
        // expects.
        SaveServiceHelper.save(new DynamicObject[]{reportModel, model, scenario,
                row("bcm_fymembertree", YEAR, "FY2026"), period, scheme, parent, org, aCase, newCase, newOrg, periodDim, entityDim, otherCase, stale,
                page(DONE, InvCaseHandleRunStatusEnum.SUCCESS), page(WAITING, InvCaseHandleRunStatusEnum.NOHANDLE)});
    }

    /**
     * Builds an unsaved row with the given id and the number used as both number and name; for
     * example, row("bcm_entitymembertree", ORG, "C01") also gets model MODEL and dimension
     * ENTITY_DIM.
     */
    private static DynamicObject row(String entity, long id, String number) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        o.set("number", number);
        o.set("name", number);
        // Model rows are the models themselves, so only other entities get the model field.
        if (!"bcm_model".equals(entity)) {
            o.set("model", MODEL);
        }
        if ("bcm_entitymembertree".equals(entity)) {
            o.set("dimension", ENTITY_DIM);
        }
        return o;
    }

    /** Group G09 and its company C06, in the structure since January with their period open, and a page of them not run yet. */
    private static DynamicObject[] inTheStructure() {
        // These ids are not kept as constants; tests reach G09 and C06 only through UNRUN's fields
        // and the messages.
        long group = GlobalIdUtil.genGlobalLongId();
        long company = GlobalIdUtil.genGlobalLongId();
        DynamicObject g = row("bcm_entitymembertree", group, "G09");
        DynamicObject c = row("bcm_entitymembertree", company, "C06");
        c.set("parent", group);
        DynamicObject runCase = row("bcm_invchangecaseentity", RUN_CASE, "CASE04");
        runCase.getDynamicObjectCollection("distributeentry").addNew().set("cslscheme", SCHEME);
        DynamicObject unrun = page(UNRUN, InvCaseHandleRunStatusEnum.NOHANDLE);
        unrun.set("case", RUN_CASE);
        // Source and target org are both C06 with target parent G09, matching the C06 and G09 the
        // recall message is checked for.
        unrun.set("org", company);
        unrun.set("tarorg", company);
        unrun.set("tarparentorg", group);
        unrun.set("tarorgnumber", "G09");
        List<DynamicObject> rows = new ArrayList<>(Arrays.asList(g, c, runCase, unrun));
        // Both G09 and C06 join SCHEME, get a change record effective 1 January 2026, and get a
        // period row with datastatus true for model, scenario, year and M01.
        for (DynamicObject org : new DynamicObject[]{g, c}) {
            org.set("cslscheme", SCHEME);
            DynamicObject since = org.getDynamicObjectCollection("bizchangerds").addNew();
            since.set("changetype", "0");
            since.set("bizeffdate", new GregorianCalendar(2026, Calendar.JANUARY, 1).getTime());
            DynamicObject open = BusinessDataServiceHelper.newDynamicObject("bcm_periodmanager");
            open.set("model", MODEL);
            open.set("org", org.getLong("id"));
            open.set("scenario", SCENARIO);
            open.set("year", YEAR);
            open.set("period", PERIOD);
            open.set("datastatus", true);
            rows.add(open);
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /**
     * Builds an unsaved page on the seeded scenario, year and M01, with M01 also as target period,
     * case CASE, ORG as both source and target org, and PARENT as target parent; callers override
     * case and org as needed.
     */
    private static DynamicObject page(long id, InvCaseHandleRunStatusEnum status) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bcm_invcasepagedim");
        o.set("id", id);
        o.set("model", MODEL);
        o.set("scenario", SCENARIO);
        o.set("year", YEAR);
        o.set("period", PERIOD);
        o.set("tarperiod", PERIOD);
        o.set("case", CASE);
        o.set("org", ORG);
        o.set("tarorg", ORG);
        o.set("tarparentorg", PARENT);
        o.set("status", status.getIndex());
        return o;
    }

    /**
     * Opens the list with no application id under a blank home view, then picks model, scenario
     * and year; no case or entity is chosen, so tests click the tree themselves.
     */
    private static FormView openList() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bcm_invcasehandlelist");
        FormView list = FormView.open(p, FormView.blank("home", null));
        list.setValue("model", MODEL);
        list.setValue("scenario", SCENARIO);
        list.setValue("year", YEAR);
        return list;
    }

    /**
     * User "2" is meant to have no stored choice, and the list is opened with the CM app id and no
     * model, so the model it picks must be one of type CM even with RPT02 saved.
     */
    @Test
    void aUserWithNoStoredChoiceGetsAModelOfTheListsApplication() {
        RequestContext.get().setUserId("2");
        try {
            ListShowParameter p = new ListShowParameter();
            p.setFormId("bcm_invcasehandlelist");
            p.setAppId(ApplicationTypeEnum.CM.getAppnum());
            FormView list = FormView.open(p, FormView.blank("home", null));
            long chosen = ((DynamicObject) list.getModel().getValue("model")).getLong("id");
            assertEquals(ApplicationTypeEnum.CM.getOIndex(),
                    QueryServiceHelper.queryOne("bcm_model", "reporttype", new QFilter("id", "=", chosen).toArray()).getString("reporttype"));
        } finally {
            RequestContext.get().setUserId("1");
        }
    }

    @Test
    void deletingAfterTheConfirmKeepsThePagesThatRan() {
        FormView list = openList();
        TreeView tree = list.getControl("temcatalogtree");
        // The first child of the first tree node is CASE01, shown as number and name joined by
        // four spaces.
        assertEquals("CASE01    CASE01", tree.getNodes().get(0).getChildren().get(0).getText());
        tree.clickNode(String.valueOf(CASE));
        BillList bills = list.getControl("billlistap");
        assertEquals(2, bills.getShownRows().size());

        // Selecting one run and one unrun page, then answering Yes, keeps DONE because it ran
        // successfully and removes WAITING, leaving one shown row.
        bills.selectRows(DONE, WAITING);
        list.itemClick("toolbarap", "btn_delete");
        list.answerConfirm("delete_confirm", MessageBoxResult.Yes);
        assertTrue(QueryServiceHelper.exists("bcm_invcasepagedim", DONE));
        assertFalse(QueryServiceHelper.exists("bcm_invcasepagedim", WAITING));
        assertEquals(1, bills.getShownRows().size());
    }

    /**
     * Selecting only DONE gets the refusal for successful records; clearing the year then gets the
     * incomplete-choice message, and DONE stays stored after both tries.
     */
    @Test
    void onlyRunPagesOrAnIncompleteChoiceDeleteNothing() {
        FormView list = openList();
        BillList bills = list.getControl("billlistap");
        bills.selectRows(DONE);
        list.itemClick("toolbarap", "btn_delete");
        assertEquals("成功执行记录，无法删除。", last(list));
        list.setValue("year", null);
        list.itemClick("toolbarap", "btn_delete");
        assertEquals("请选择完整体系、情景、财年、组织视图。", last(list));
        assertTrue(QueryServiceHelper.exists("bcm_invcasepagedim", DONE));
    }

    @Test
    void loadingOrgsOpensTheDialogOfTheChoiceAndNeedsAPeriodBack() {
        FormView list = openList();
        list.itemClick("toolbarap", "btn_loadorg");
        // The dialog is the last form shown; it receives the ids of YEAR and SCHEME as strings.
        FormShowParameter dialog = list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals("bcm_invcaseloadorg", dialog.getFormId());
        assertEquals(String.valueOf(YEAR), dialog.getCustomParam("yearId"));
        assertEquals(String.valueOf(SCHEME), dialog.getCustomParam("cslschemeId"));
        // A callback with isAllCase "1" and no period gets the empty-period message, and handling
        // with no selected row asks for at least one record.
        list.closedCallBack(InvCaseHandleListPlugin.LOADORG, new HashMap<>(Collections.singletonMap("isAllCase", "1")));
        assertEquals("获取变动组织期间选择为空，请重新选择！", last(list));
        list.itemClick("toolbarap", "btn_handle");
        assertEquals("请至少选择一条记录进行操作。", last(list));
    }

    @Test
    void loadingTheOrgsChangedInAPeriodMakesTheirPagesOnce() {
        FormView list = openList();
        list.<TreeView>getControl("temcatalogtree").clickNode(String.valueOf(NEW_CASE));
        list.itemClick("toolbarap", "btn_loadorg");
        // Reads the model's Period dimension with the fields Dimension is built from.
        DynamicObject dim = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,shortnumber,fieldmapped,issysdimension,membermodel",
                new QFilter("model", "=", MODEL).and("number", "=", "Period").toArray());
        // The scope maps M01 to the VALUE_10 range and is sent Base64-serialized under "period",
        // with isAllCase "0".
        DimensionScope scope = new DimensionScope(String.valueOf(MODEL), new Dimension(dim),
                Collections.singletonMap(PERIOD, RangeEnum.VALUE_10.getValue()));
        Map<String, Object> choice = new HashMap<>();
        choice.put("isAllCase", "0");
        choice.put("period", SerializationUtils.serializeToBase64(scope));
        list.closedCallBack(InvCaseHandleListPlugin.LOADORG, choice);
        assertTrue(last(list).startsWith("方案CASE02，M01月变动组织获取成功。"), last(list));
        // The new page is C05's, with G01 as target parent, M01 as target period and status
        // NOHANDLE.
        DynamicObject page = QueryServiceHelper.queryOne("bcm_invcasepagedim", "id,org,tarparentorg,tarperiod,status",
                new QFilter("case", "=", NEW_CASE).toArray());
        assertEquals(NEW_ORG, page.getLong("org"));
        assertEquals(PARENT, page.getLong("tarparentorg"));
        assertEquals(PERIOD, page.getLong("tarperiod"));
        assertEquals(InvCaseHandleRunStatusEnum.NOHANDLE.getIndex(), page.getString("status"));

        // The same choice again reports existing records for CASE02 and M01, and the page count
        // for CASE02 stays at one.
        list.closedCallBack(InvCaseHandleListPlugin.LOADORG, choice);
        assertTrue(last(list).startsWith("方案CASE02，M01月存在组织获取记录。"), last(list));
        assertEquals(1, QueryServiceHelper.query("bcm_invcasepagedim", "id", new QFilter("case", "=", NEW_CASE).toArray()).size());
    }

    @Test
    void executingAPageWhoseTargetLeftTheStructureFailsWithTheReason() {
        // Executing STALE, whose target is ORG, counts 0 successes and 1 failure with the
        // invalid-target reason.
        FormView list = openList();
        list.<TreeView>getControl("temcatalogtree").clickNode(String.valueOf(OTHER_CASE));
        list.<BillList>getControl("billlistap").selectRows(STALE);
        list.itemClick("toolbarap", "btn_handle");
        // Each message is a String array, so its parts are joined with "|" to search all of them
        // at once.
        String[] shown = list.getMessages().get(list.getMessages().size() - 1);
        assertTrue(String.join("|", shown).contains("成功执行 0 条，失败1条。"), String.join("|", shown));
        assertTrue(String.join("|", shown).contains("目标组织已失效，无法进行操作。"), String.join("|", shown));
        // The failure is written to a handle log row with status FAIL and the reason, while the
        // page itself stays NOHANDLE.
        DynamicObject log = QueryServiceHelper.queryOne("bcm_invcasehandlelog", "status,reason", new QFilter("pagedim", "=", STALE).toArray());
        assertEquals(InvCaseHandleRunStatusEnum.FAIL.getIndex(), log.getString("status"));
        assertEquals("目标组织已失效，无法进行操作。", log.getString("reason"));
        assertEquals(InvCaseHandleRunStatusEnum.NOHANDLE.getIndex(),
                QueryServiceHelper.queryOne("bcm_invcasepagedim", "status", new QFilter("id", "=", STALE).toArray()).getString("status"));
    }

    @Test
    void onlyPagesThatRanCanBeRecalled() {
        FormView list = openList();
        list.<TreeView>getControl("temcatalogtree").clickNode(String.valueOf(RUN_CASE));
        list.<BillList>getControl("billlistap").selectRows(UNRUN);
        list.itemClick("toolbarap", "btn_back");
        String shown = String.join("|", list.getMessages().get(list.getMessages().size() - 1));
        assertTrue(shown.contains("成功撤回 0 条，失败1条。"), shown);
        assertTrue(shown.contains("方案CASE04：源[C06|M01] 至 目标[G09|M01]非执行成功状态。"), shown);
    }

    @Test
    void theTargetOrgLookupKeepsToTheSchemeAndItsChoiceFiltersThePages() {
        FormView list = openList();
        list.f7Select("entity", ORG);
        ListShowParameter lookup = (ListShowParameter) list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals("FY2026", lookup.getCustomParam("yearNum"));
        assertEquals(Boolean.TRUE, lookup.getCustomParam("isContainShare"));
        QFilter[] filters = lookup.getListFilterParameter().getQFilters().toArray(new QFilter[0]);
        // Its filters match five rows: G01, C01, C05, G09 and C06, every entity member saved, each
        // on SCHEME.
        assertEquals(5, QueryServiceHelper.query("bcm_entitymembertree", "id", filters).size());
        // Pages built by page() have ORG as org and PARENT as target parent; with ORG chosen the
        // list shows none, and with PARENT chosen it shows some.
        assertTrue(list.<BillList>getControl("billlistap").getShownRows().isEmpty());
        list.setValue("entity", PARENT);
        assertFalse(list.<BillList>getControl("billlistap").getShownRows().isEmpty());
    }

    /**
     * Text part (index 1) of the newest message; it throws if the view has shown no message yet.
     */
    private static String last(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1)[1];
    }
}
