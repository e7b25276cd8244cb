/*
 * Exercises IntrReportHelper.updateStatus on internal trade reports of G01 saved directly to the
 * data store. It checks the counters, actors and times each status change writes, the removal of
 * linked eliminations on a send-back, and the refusal of a send-back once the group's merge flow
 * is submitted. It also checks which companies getSellerBuyerEntity returns. The demo model and
 * one paper template IT01 are set up once and shared, and each status test creates its report in
 * its own period so their reports and eliminations do not meet.
 */
package kd.fi.bcm.business.innertrade.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.DemoModel;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.innertrade.IntrReportStatusEnum;

/** Submitting, completing and sending back an internal trade report of G01 (the screen's status actions). */
class IntrReportHelperTest {

    /**
     * Id of template IT01, saved once in model() and used by every report and setting.
     */
    private static long template;

    @BeforeAll
    static void model() throws Exception {
        DemoModel.load();
        template = save("bcm_papertemplate", "number", "IT01", "model", DemoModel.MODEL).getLong("id");
    }

    /**
     * Each call saves a new report in EDITING status for the given period and returns its id.
     */
    private static long report(long periodId) {
        return save("bcm_intrreportentity", "model", DemoModel.MODEL, "papertemplate", template, "entity", DemoModel.G01, "scenario", DemoModel.MRPT,
                "year", DemoModel.FY2024, "period", periodId, "currency", DemoModel.CNY, "reportstatus", IntrReportStatusEnum.EDITING.value).getLong("id");
    }

    /**
     * Loads only the fields in IntrReportHelper.BASE_FIELD, which must include every field the
     * assertions read.
     */
    private static DynamicObject load(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "bcm_intrreportentity", IntrReportHelper.BASE_FIELD);
    }

    @Test
    void submittingTwiceCountsBothAndKeepsTheFirstTime() throws Exception {
        long id = report(DemoModel.M01);
        IntrReportHelper.updateStatus(7L, id, IntrReportStatusEnum.REPORTED.value);
        DynamicObject first = load(id);
        // The pause makes the second submission's time later than the first, so the after() check
        // below can hold.
        Thread.sleep(20);
        IntrReportHelper.updateStatus(8L, id, IntrReportStatusEnum.REPORTED.value);
        DynamicObject rpt = load(id);
        // A second submission keeps status "B", counts 2 and records the latest submitter 8, while
        // firstcommittime keeps the first call's value.
        assertEquals("B", rpt.getString("reportstatus"));
        assertEquals(2, rpt.getInt("committimes"));
        assertEquals(8L, rpt.getLong("commitor"));
        assertEquals(first.getDate("firstcommittime"), rpt.getDate("firstcommittime"));
        assertTrue(rpt.getDate("committime").after(rpt.getDate("firstcommittime")));

        IntrReportHelper.updateStatus(9L, id, IntrReportStatusEnum.COMPLETE.value);
        rpt = load(id);
        // Completion sets status "D", the completer and a completion time.
        assertEquals("D", rpt.getString("reportstatus"));
        assertEquals(9L, rpt.getLong("completer"));
        assertNotNull(rpt.getDate("completetime"));
    }

    /**
     * Takes alternating field names and values, so an odd count would read past the array's end.
     * The saved object is returned so its id can be read.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    /**
     * Saves an elimination in period M02 for G01 with the given status and links it to the setting
     * through a mapping row of biztype "3".
     */
    private static long elimination(long settingId, String status) {
        long elim = save("bcm_rptadjust", "model", DemoModel.MODEL, "scenario", DemoModel.MRPT, "year", DemoModel.FY2024,
                "period", DemoModel.M02, "entity", DemoModel.G01, "status", status).getLong("id");
        save("bcm_linkadjust_mapping", "model", DemoModel.MODEL, "biztype", "3", "linkid", settingId, "elim", elim);
        return elim;
    }

    @Test
    void sendingBackRemovesTheEliminationsAndCountsTheSendBack() {
        long id = report(DemoModel.M02);
        long setting = save("bcm_adjsetting", "model", DemoModel.MODEL, "templateid", template, "status", "1").getLong("id");
        long audited = elimination(setting, "D");
        long draft = elimination(setting, "A");
        IntrReportHelper.updateStatus(7L, id, IntrReportStatusEnum.REPORTED.value);
        IntrReportHelper.updateStatus(5L, id, IntrReportStatusEnum.REJECTED.value);
        // After the send-back, the elimination saved with status "D" is gone while the one with
        // status "A" remains.
        assertFalse(QueryServiceHelper.exists("bcm_rptadjust", audited));
        assertTrue(QueryServiceHelper.exists("bcm_rptadjust", draft));
        DynamicObject rpt = load(id);
        assertEquals("C", rpt.getString("reportstatus"));
        assertEquals(1, rpt.getInt("sendbacktimes"));
        assertEquals(5L, rpt.getLong("sendbacker"));
        // The send-back counts 1 and records sendbacker 5 without changing committimes.
        assertEquals(1, rpt.getInt("committimes"));
    }

    @Test
    void aSendBackIsRefusedOnceTheGroupsFlowIsSubmitted() {
        long id = report(DemoModel.M03);
        IntrReportHelper.updateStatus(7L, id, IntrReportStatusEnum.REPORTED.value);
        // A flow status row "B" for G01 in the same period makes the send-back fail. The row is
        // deleted in finally so it cannot outlive this method.
        DynamicObject flow = save("bcm_mergecontrolstatus", "model", DemoModel.MODEL, "scenario", DemoModel.MRPT, "year", DemoModel.FY2024,
                "period", DemoModel.M03, "orgnumber", "G01", "currencynumber", "EC", "flowstatus", "B");
        try {
            KDBizException e = assertThrows(KDBizException.class, () -> IntrReportHelper.updateStatus(5L, id, IntrReportStatusEnum.REJECTED.value));
            assertTrue(e.getMessage().contains("删除分录失败：合并组织 G01 对应的智能合并默认币流程已提交"), e.getMessage());
        } finally {
            DeleteServiceHelper.delete("bcm_mergecontrolstatus", new QFilter("id", "=", flow.getLong("id")).toArray());
        }
        DynamicObject rpt = load(id);
        // The refused send-back leaves the report submitted and its send-back count at 0.
        assertEquals("B", rpt.getString("reportstatus"));
        assertEquals(0, rpt.getInt("sendbacktimes"));
        // An id with no report behind it also raises KDBizException.
        assertThrows(KDBizException.class, () -> IntrReportHelper.updateStatus(7L, 123456789L, IntrReportStatusEnum.REPORTED.value));
    }

    @Test
    void theTradingPartnersOfAGroupAreItsEffectiveCompanies() {
        Tuple<Long, String, String> g01 = Tuple.create(DemoModel.G01, "G01", MemberReader.findEntityMemberById(DemoModel.MODEL, DemoModel.G01).getLongNumber());
        SimpleItem scene = SimpleItem.newOne(DemoModel.MRPT, "MRpt");
        SimpleItem year = SimpleItem.newOne(DemoModel.FY2024, "FY2024");
        SimpleItem period = SimpleItem.newOne(DemoModel.M01, "M_M01");
        // With null as the last argument both E01 and E02 come back, and with "02" only E02 does.
        // The numbers are sorted, so the order the helper returns does not matter.
        assertEquals("[E01, E02]", numbers(IntrReportHelper.getSellerBuyerEntity(DemoModel.MODEL, g01, scene, year, period, null)));
        assertEquals("[E02]", numbers(IntrReportHelper.getSellerBuyerEntity(DemoModel.MODEL, g01, scene, year, period, "02")));
    }

    private static String numbers(List<IDNumberTreeNode> nodes) {
        return nodes.stream().map(IDNumberTreeNode::getNumber).sorted().collect(Collectors.toList()).toString();
    }
}
