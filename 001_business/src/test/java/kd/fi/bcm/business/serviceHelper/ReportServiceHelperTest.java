/*
 * Drives report status changes through ReportServiceHelper and checks what they leave in the
 * database. A @BeforeAll saves template T01, a link from it to an external data model, and two
 * completed reports: R1 for E01 and R2 for E02. The tests commit and send back these and further
 * reports, then read back counters, bcm_reportdatalock rows and bcm_extdatalock rows. Another test
 * checks that completion is refused while a data collection for the same org and period runs. The
 * last test loads a separate model and saves cube cells around a commit and a send back, to see
 * when writes are refused.
 */
package kd.fi.bcm.business.serviceHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.starter.Start;
import kd.fi.bcm.business.DemoModel;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

/**
 * Report status changes: a commit counts the commits and locks the report's data and its linked external data; a send back unlocks them.
 * In a model with the lock measure (lock-model.json) the committed report's cells refuse new values until it is sent back.
 */
class ReportServiceHelperTest {
    /**
     * Ids of the template, the two reports and the external data model that the template links to.
     */
    private static final long TEMPLATE = 9491L, R1 = 9492L, R2 = 9493L, EXT_MODEL = 9494L;

    @BeforeAll
    static void model() throws Exception {
        DemoModel.load();
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
        tpl.set("id", TEMPLATE);
        tpl.set("number", "T01");
        tpl.set("model", DemoModel.MODEL);
        // The template-to-ext-model link through which a commit is expected to lock external data
        // as well.
        DynamicObject ref = BusinessDataServiceHelper.newDynamicObject("bcm_extmodelref");
        ref.set("model", DemoModel.MODEL);
        ref.set("template", TEMPLATE);
        ref.set("extmodel", EXT_MODEL);
        SaveServiceHelper.save(new DynamicObject[]{tpl, ref, report(R1, DemoModel.E01), report(R2, DemoModel.E02)});
    }

    /**
     * Builds, without saving, a completed report of T01 for the demo scenario, FY2024, M01 and
     * CNY; only the id and the org vary.
     */
    private static DynamicObject report(long id, long entity) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
        r.set("id", id);
        r.set("model", DemoModel.MODEL);
        r.set("template", TEMPLATE);
        r.set("entity", entity);
        r.set("scene", DemoModel.MRPT);
        r.set("fyear", DemoModel.FY2024);
        r.set("period", DemoModel.M01);
        r.set("currency", DemoModel.CNY);
        r.set("reportstatus", ReportStatusEnum.COMPLETE.status());
        r.set("completer", 1L);
        return r;
    }

    private static DynamicObject load(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "bcm_reportentity");
    }

    /**
     * True while EXT_MODEL has a lock row for E02, the org of R2.
     */
    private static boolean extLocked() {
        return QueryServiceHelper.exists("bcm_extdatalock", new QFilter("extmodel", "=", EXT_MODEL).and("entity", "=", DemoModel.E02).toArray());
    }

    @Test
    void commitLocksAndSendBackUnlocks() {
        Object[] pks = {R1, R2};
        // An empty result means no report was refused; both reports go to status "D".
        assertTrue(ReportServiceHelper.updateReportStatus(ReportStatusEnum.COMMIT, pks).isEmpty());
        DynamicObject r1 = load(R1);
        assertEquals("D", r1.getString("reportstatus"));
        assertEquals(1, r1.getInt("committimes"));
        Date first = r1.getDate("firstcommittime");
        assertNotNull(first);
        // One lock row per committed report, so two here.
        assertEquals(2, QueryServiceHelper.query("bcm_reportdatalock", "report", new QFilter("report", "in", pks).toArray()).size());
        assertTrue(extLocked());

        // Committing R1 again raises the counter to 2 and keeps the first commit time. R1 still
        // has a single lock row, not a second one.
        ReportServiceHelper.updateReportStatus(ReportStatusEnum.COMMIT, new Object[]{R1});
        r1 = load(R1);
        assertEquals(2, r1.getInt("committimes"));
        assertEquals(first, r1.getDate("firstcommittime"));
        assertEquals(1, QueryServiceHelper.query("bcm_reportdatalock", "report", new QFilter("report", "=", R1).toArray()).size());

        // Send back moves both reports to "E", counts the send back and clears the completer. It
        // also removes both report locks and the external lock.
        ReportServiceHelper.updateReportStatus(ReportStatusEnum.BACK, pks);
        DynamicObject r2 = load(R2);
        assertEquals("E", r2.getString("reportstatus"));
        assertEquals(1, r2.getInt("sendbacktimes"));
        assertNull(r2.get("completer"));
        assertFalse(QueryServiceHelper.exists("bcm_reportdatalock", new QFilter("report", "in", pks).toArray()));
        assertFalse(extLocked());
        // An id with no report gives an empty result and leaves no lock row behind.
        assertTrue(ReportServiceHelper.updateReportStatus(ReportStatusEnum.COMMIT, new Object[]{9499L}).isEmpty());
        assertFalse(QueryServiceHelper.exists("bcm_reportdatalock", new QFilter("report", "=", 9499L).toArray()));
        ReportServiceHelper.updateDescription(new Object[]{R1}, Collections.singletonMap("description", "checked"));
        assertEquals("checked", load(R1).getString("description"));
    }

    @Test
    void aCommitLocksTheExternalDataOfEachReportsOrg() {
        // Two more completed reports, one per org, so the count below shows one external lock per
        // org.
        SaveServiceHelper.save(new DynamicObject[]{report(9497L, DemoModel.E01), report(9498L, DemoModel.E02)});
        ReportServiceHelper.updateReportStatus(ReportStatusEnum.COMMIT, new Object[]{9497L, 9498L});
        // Counted before the send back, and asserted after it, so the locks are released even when
        // the count is wrong and cannot leak into other tests.
        int locks = QueryServiceHelper.query("bcm_extdatalock", "entity", new QFilter("extmodel", "=", EXT_MODEL).toArray()).size();
        ReportServiceHelper.updateReportStatus(ReportStatusEnum.BACK, new Object[]{9497L, 9498L});
        assertEquals(2, locks);
    }

    @Test
    void aReportCannotBeCompletedWhileItsDataCollectionRuns() {
        // Report keys in the form verifyCompeteStatus reads them: the template's name and id, and
        // org E02.
        Map<String, Object> tpl = new HashMap<>();
        tpl.put("template.name", "T01");
        tpl.put("template.id", TEMPLATE);
        tpl.put("entity.id", DemoModel.E02);
        DynamicObject scene = BusinessDataServiceHelper.loadSingle(DemoModel.MRPT, "bcm_scenemembertree");
        DynamicObject year = BusinessDataServiceHelper.loadSingle(DemoModel.FY2024, "bcm_fymembertree");
        DynamicObject period = BusinessDataServiceHelper.loadSingle(DemoModel.M02, "bcm_periodmembertree");
        // null means nothing blocks the status change while no collection exists for E02, MRpt,
        // FY2024 and M02.
        assertNull(ReportServiceHelper.verifyCompeteStatus(tpl, "B", DemoModel.MODEL, DemoModel.MODEL_NUM, scene, year, period, true, ""));
        DynamicObject run = BusinessDataServiceHelper.newDynamicObject("bcm_datacollect");
        run.set("model", DemoModel.MODEL);
        run.set("org", DemoModel.E02);
        run.set("scenario", DemoModel.MRPT);
        run.set("fy", DemoModel.FY2024);
        run.set("period", DemoModel.M02);
        run.set("template", TEMPLATE);
        // A collection row for the same org, scenario, year, period and template, with
        // collectstatus "1", which the next check expects to be reported as running.
        run.set("collectstatus", "1");
        SaveServiceHelper.save(new DynamicObject[]{run});
        // The method now returns a message instead of null, matched on its running-state text.
        assertTrue(ReportServiceHelper.verifyCompeteStatus(tpl, "B", DemoModel.MODEL, DemoModel.MODEL_NUM, scene, year, period, true, "")
                .contains("执行中"));
    }

    /**
     * Dimension order of every cube cell; save() passes its members in exactly this order.
     */
    private static final String[] CELL = {"Entity", "Account", "Scenario", "Year", "Period", "Currency", "Process", "AuditTrail"};

    /** Saves the money of the LOCK01 cell of E01/MRpt/FY2024/M_M01/CNY/EntityInput with that account and process. */
    private static void save(String account, String process, Object value) {
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(CELL);
        info.setMeasures(new String[]{"FMONEY"});
        CellSet cells = new CellSet(CELL, new String[]{"FMONEY"});
        cells.set(new String[]{"E01", account, "MRpt", "FY2024", "M_M01", "CNY", process, "EntityInput"}, "FMONEY", value);
        // Writes to cube LOCK01 with the last flag false; a refused write surfaces as
        // KDBizException, which the test relies on.
        OlapServiceHelper.saveData(info, cells, "LOCK01", false);
    }

    /**
     * Reads FMONEY for one account and process, grouped by Entity, and returns the first value, or
     * null when nothing is stored.
     */
    private static Object money(String account, String process) {
        SelectCommandInfo q = new SelectCommandInfo();
        q.addDims("Entity");
        q.addFilter("Account", account);
        q.addFilter("Process", process);
        q.addMeasures("FMONEY");
        return OlapServiceHelper.queryData(q, "LOCK01").values().stream().findFirst().orElse(null);
    }

    @Test
    void committedReportCellsRefuseNewValuesUntilSentBack() throws Exception {
        // Loads lock-model.json, whose ids the template, report and cells below refer to.
        Start.loadData("src/test/resources/lock-model.json");
        // A sheet with data area A1:A2. A1 holds account A1001, and A2 holds A2001 with process
        // ADJ.
        SpreadManager sm = new SpreadManager("Sheet1", null);
        PositionInfo area = new PositionInfo();
        area.setAreaRange("A1:A2");
        sm.getAreaManager().getPostionInfoSet().add(area);
        Cell a1001 = sm.getBook().getSheet(0).getOrCreateCell(0, 0);
        a1001.setMdDataDomain(true);
        a1001.addDim2UserObject(new DimMember("A1001", "A1001", 8813L, new Dimension("Account", "Account")));
        Cell adjusted = sm.getBook().getSheet(0).getOrCreateCell(1, 0);
        adjusted.setMdDataDomain(true);
        adjusted.addDim2UserObject(new DimMember("A2001", "A2001", 8814L, new Dimension("Account", "Account")));
        adjusted.addDim2UserObject(new DimMember("ADJ", "ADJ", 8825L, new Dimension("Process", "Process")));
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
        tpl.set("id", 8850L);
        tpl.set("number", "TL01");
        tpl.set("model", 8800L);
        // The template layout is stored as the JSON of the whole SpreadManager.
        tpl.set("data", JSON.toJSONString(sm));
        DynamicObject view = tpl.getDynamicObjectCollection("viewpointmembentry").addNew();
        view.set("viewdimension", 8808L);
        view.set("viewmembid", 8824L);
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
        report.set("id", 8860L);
        report.set("model", 8800L);
        report.set("template", 8850L);
        report.set("entity", 8811L);
        report.set("scene", 8816L);
        report.set("fyear", 8818L);
        report.set("period", 8820L);
        report.set("currency", 8822L);
        report.set("reportstatus", ReportStatusEnum.COMPLETE.status());
        SaveServiceHelper.save(new DynamicObject[]{tpl, report});
        // Written while the report is still complete, so the write goes through.
        save("A1001", "IRpt", 10);

        ReportServiceHelper.updateReportStatus(ReportStatusEnum.COMMIT, new Object[]{8860L});
        // After the commit the A1001 cell refuses 20 and keeps 10; compareTo ignores scale, so 10
        // and 10.00 both match.
        assertThrows(KDBizException.class, () -> save("A1001", "IRpt", 20));
        assertEquals(0, new BigDecimal("10").compareTo(new BigDecimal(money("A1001", "IRpt").toString())));
        // A2001 under IRpt is not a template cell and takes a value. The test also expects A2001
        // under ADJ, the template's second cell, to accept 7.
        save("A2001", "IRpt", 5);
        save("A2001", "ADJ", 7);

        ReportServiceHelper.updateReportStatus(ReportStatusEnum.BACK, new Object[]{8860L});
        // After the send back the same write succeeds and the value becomes 20.
        save("A1001", "IRpt", 20);
        assertEquals(0, new BigDecimal("20").compareTo(new BigDecimal(money("A1001", "IRpt").toString())));
    }
}
