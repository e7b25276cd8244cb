/*
 * Creates check formulas and check reports in the demo model, notes two reports in one batch call,
 * and reads both back ordered by id. save builds and saves any entity from name/value pairs.
 * report chains two saves: a formula with the given effect type, then a report on it in M01 with
 * result "2" and an empty note.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.DemoModel;

/** Annotating check reports from their list: the note is appended, and a report whose rule passes on a note is passed. */
class ChkCheckReportListHelperTest {

    /**
     * values must alternate field name and value, with each name a String.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    private static long report(String effect, long entity) {
        // The formula's number and name carry the effect type; its left and right sides read A1001
        // and A2001.
        long formula = save("bcm_chkformula", "number", "CHK" + effect, "name", "check " + effect, "model", DemoModel.MODEL, "chkeffecttype", effect,
                "lformula", "v('Account@A1001')", "rformula", "v('Account@A2001')").getLong("id");
        return save("bcm_chkreport", "model", DemoModel.MODEL, "chkformula", formula, "scenario", DemoModel.MRPT, "year", DemoModel.FY2024,
                "period", DemoModel.M01, "entity", entity, "chkresulttype", "2", "note", "").getLong("id");
    }

    @Test
    void aBatchNoteIsAppendedAndPassesTheReportsWhoseRuleAllowsIt() throws Exception {
        DemoModel.load();
        long passOnNote = report("3", DemoModel.E01);
        long noteOnly = report("1", DemoModel.E02);
        // Both report ids go in one call with the note "agreed".
        ChkCheckReportListHelper.batchNoteReports(FormView.blank("bcm_chkreport", null), new Object[]{passOnNote, noteOnly}, "agreed", DemoModel.MODEL, 0L);
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_chkreport", "id,note,chkresulttype",
                new QFilter("id", "in", Arrays.asList(passOnNote, noteOnly)).toArray(), "id");
        // Rows come back sorted by id, so which expected value applies depends on which report has
        // the smaller id: effect "3" turns to "1", while effect "1" stays "2".
        assertEquals(passOnNote < noteOnly ? "1" : "2", rows.get(0).getString("chkresulttype"));
        assertEquals(passOnNote < noteOnly ? "2" : "1", rows.get(1).getString("chkresulttype"));
        // Both notes are prefixed with "agreed" followed by a full-width comma.
        assertTrue(rows.get(0).getString("note").startsWith("agreed，"), rows.get(0).getString("note"));
        assertTrue(rows.get(1).getString("note").startsWith("agreed，"), rows.get(1).getString("note"));
    }
}
