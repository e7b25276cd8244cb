package kd.fi.bcm.business.serviceHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.DemoModel;
import kd.fi.bcm.common.enums.ReportStatusEnum;

/** Report status changes: a commit counts the commits and locks the report's data and its linked external data; a send back unlocks them. */
class ReportServiceHelperTest {
    private static final long TEMPLATE = 9491L, R1 = 9492L, R2 = 9493L, EXT_MODEL = 9494L;

    @BeforeAll
    static void model() throws Exception {
        DemoModel.load();
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
        tpl.set("id", TEMPLATE);
        tpl.set("number", "T01");
        tpl.set("model", DemoModel.MODEL);
        DynamicObject ref = BusinessDataServiceHelper.newDynamicObject("bcm_extmodelref");
        ref.set("model", DemoModel.MODEL);
        ref.set("template", TEMPLATE);
        ref.set("extmodel", EXT_MODEL);
        SaveServiceHelper.save(new DynamicObject[]{tpl, ref, report(R1, DemoModel.E01), report(R2, DemoModel.E02)});
    }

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

    private static boolean extLocked() {
        return QueryServiceHelper.exists("bcm_extdatalock", new QFilter("extmodel", "=", EXT_MODEL).and("entity", "=", DemoModel.E02).toArray());
    }

    @Test
    void commitLocksAndSendBackUnlocks() {
        Object[] pks = {R1, R2};
        assertTrue(ReportServiceHelper.updateReportStatus(ReportStatusEnum.COMMIT, pks).isEmpty());
        DynamicObject r1 = load(R1);
        assertEquals("D", r1.getString("reportstatus"));
        assertEquals(1, r1.getInt("committimes"));
        Date first = r1.getDate("firstcommittime");
        assertNotNull(first);
        assertEquals(2, QueryServiceHelper.query("bcm_reportdatalock", "report", new QFilter("report", "in", pks).toArray()).size());
        assertTrue(extLocked());

        ReportServiceHelper.updateReportStatus(ReportStatusEnum.COMMIT, new Object[]{R1});
        r1 = load(R1);
        assertEquals(2, r1.getInt("committimes"));
        assertEquals(first, r1.getDate("firstcommittime"));
        assertEquals(1, QueryServiceHelper.query("bcm_reportdatalock", "report", new QFilter("report", "=", R1).toArray()).size());

        ReportServiceHelper.updateReportStatus(ReportStatusEnum.BACK, pks);
        DynamicObject r2 = load(R2);
        assertEquals("E", r2.getString("reportstatus"));
        assertEquals(1, r2.getInt("sendbacktimes"));
        assertNull(r2.get("completer"));
        assertFalse(QueryServiceHelper.exists("bcm_reportdatalock", new QFilter("report", "in", pks).toArray()));
        assertFalse(extLocked());
        assertTrue(ReportServiceHelper.updateReportStatus(ReportStatusEnum.COMMIT, new Object[]{9499L}).isEmpty());
        assertFalse(QueryServiceHelper.exists("bcm_reportdatalock", new QFilter("report", "=", 9499L).toArray()));
    }
}
