/*
 * Exercises TaskRecordServiceHelper on bcm_taskrecord rows saved in @BeforeAll: six records of
 * template TT01 that differ in status, begin time and finished count. The first test pauses,
 * resumes and re-statuses records. The second pages the running records by begin time. The third
 * builds its own record with a user task and two task items, resets it and deletes it.
 */
package kd.fi.bcm.business.taskmanage.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.DemoModel;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.common.Tuple;

/**
 * Task records: pausing and resuming a task, status changes that complete a finished task, the paged query of running tasks, and the
 * reset (user tasks back on their first item) and delete of tasks.
 */
class TaskRecordServiceHelperTest {

    @BeforeAll
    static void model() throws Exception {
        DemoModel.load();
        // All records share template 9501 and the demo model; the arguments are id, status, begin
        // day, total count and finished count.
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("bcm_tasktemplate");
        tpl.set("id", 9501L);
        tpl.set("number", "TT01");
        tpl.set("name", "Monthly close");
        tpl.set("model", DemoModel.MODEL);
        SaveServiceHelper.save(new DynamicObject[]{tpl, record(9502L, "1", null, 2, 1), record(9503L, "1", "2025-03-10", 2, 2),
                record(9504L, "1", "2025-03-20", 1, 0), record(9505L, "2", "2025-03-15", 1, 0), record(9506L, "1", "2025-04-02", 1, 0),
                record(9507L, "1", "2024-05-01", 2, 2)});
    }

    private static DynamicObject record(long id, String status, String begin, int total, int finished) throws Exception {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("bcm_taskrecord");
        r.set("id", id);
        r.set("model", DemoModel.MODEL);
        r.set("tasktemplate", 9501L);
        r.set("status", status);
        // A null begin day leaves begintime empty.
        r.set("begintime", begin == null ? null : day(begin));
        r.set("totalnum", total);
        r.set("finishnum", finished);
        return r;
    }

    private static Date day(String d) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(d);
    }

    private static String status(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "bcm_taskrecord").getString("status");
    }

    @Test
    void pauseResumeAndStatusChanges() {
        // beginRecord returns the record, and with false it sets status "2".
        assertEquals(9502L, TaskRecordServiceHelper.beginRecord(9502L, false).getId());
        assertEquals("2", status(9502L));
        // A second false call leaves "2", so the call does not toggle.
        TaskRecordServiceHelper.beginRecord(9502L, false);
        assertEquals("2", status(9502L));
        // true brings the record back to "1".
        TaskRecordServiceHelper.beginRecord(9502L, true);
        assertEquals("1", status(9502L));

        DynamicObject[] records = TaskRecordServiceHelper.loadTaskRecords(new HashSet<>(Arrays.asList(9502L, 9507L)));
        // records[0] is 9502, which has never had a begin time.
        assertNull(records[0].get("begintime"));
        // RUNNING sets 9502 to "1" and fills its begin time. 9507, with 2 of 2 items finished,
        // goes to "3" instead.
        TaskRecordServiceHelper.modifyTaskRecordStatus(TaskReocrdStatusEnum.RUNNING, records);
        assertEquals("1", status(9502L));
        assertNotNull(BusinessDataServiceHelper.loadSingle(9502L, "bcm_taskrecord").getDate("begintime"));
        assertEquals("3", status(9507L));
        // SUSPEND takes 9502 back to "2".
        TaskRecordServiceHelper.modifyTaskRecordStatus(TaskReocrdStatusEnum.SUSPEND, TaskRecordServiceHelper.loadTaskRecords(new HashSet<>(Arrays.asList(9502L))));
        assertEquals("2", status(9502L));
    }

    @Test
    void runningTasksArePagedByStartTime() throws Exception {
        // Page 1 of size 1: only 9503 and 9504 are running with a begin time inside the range.
        // 9505 has status "2", 9506 begins after the end, and 9507 begins before the start. 9502
        // is paused or has no begin time, depending on which test ran first.
        Tuple<List<TaskRecordModel>, Integer, Integer> page = TaskRecordServiceHelper.queryTaskRecordByApi(day("2025-03-01"), day("2025-03-31"), 1, 1);
        // Both counts are 2 here: two records match, and pages of one row make two pages.
        assertEquals(2, page.p2.intValue());
        assertEquals(2, page.p3.intValue());
        assertEquals(1, page.p1.size());
        assertEquals(DemoModel.MODEL, page.p1.get(0).getModelId().longValue());
        List<TaskRecordModel> second = TaskRecordServiceHelper.queryTaskRecordByApi(day("2025-03-01"), day("2025-03-31"), 2, 1).p1;
        // Ordered by begin time, so the earlier 9503 is on page 1 and 9504 on page 2.
        assertEquals(Arrays.asList(9503L, 9504L), Arrays.asList(page.p1.get(0).getId(), second.get(0).getId()));
        // With no end and no paging, 9506 joins the two, and the second count is null when no page
        // is asked for.
        Tuple<List<TaskRecordModel>, Integer, Integer> all = TaskRecordServiceHelper.queryTaskRecordByApi(day("2025-03-01"), null, null, null);
        assertEquals(3, all.p1.size());
        assertNull(all.p2);
    }

    /**
     * Builds an unsaved row whose fields alternate name and value; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static DynamicObject row(String entity, long id, Object... fields) {
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject(entity);
        d.set("id", id);
        for (int i = 0; i < fields.length; i += 2) {
            d.set((String) fields[i], fields[i + 1]);
        }
        return d;
    }

    @Test
    void aResetTaskStartsAgainAtItsFirstItemAndADeletedOneIsGone() {
        // One record is half done at 1 of 2, with its user task on activity 9546. It has task
        // items for activity 9545 at sequence 1 and 9546 at sequence 2.
        SaveServiceHelper.save(new DynamicObject[]{row("bcm_tasktemplate", 9541L, "number", "TT41", "model", DemoModel.MODEL),
                row("bcm_taskrecord", 9542L, "model", DemoModel.MODEL, "tasktemplate", 9541L, "status", "2", "totalnum", 2, "finishnum", 1, "scheduleid", "S42"),
                row("bcm_usertask", 9543L, "model", DemoModel.MODEL, "taskrecord", 9542L, "status", "2", "activity", 9546L, "finishnum", 1),
                row("bcm_usertaskinfo", 9544L, "usertask", 9543L, "activity", 9545L, "status", "2", "executeseq", 1),
                row("bcm_usertaskinfo", 9547L, "usertask", 9543L, "activity", 9546L, "status", "2", "executeseq", 2)});
        // Reset zeroes the record's finished count and puts the user task back at status "1", on
        // the sequence-1 activity with nothing finished. It also sets the sequence-2 item to "0".
        TaskRecordServiceHelper.resetTaskRecord(Collections.singleton(9542L));
        assertEquals(0, BusinessDataServiceHelper.loadSingle(9542L, "bcm_taskrecord").getInt("finishnum"));
        DynamicObject userTask = QueryServiceHelper.queryOne("bcm_usertask", "status,activity,finishnum", new QFilter("id", "=", 9543L).toArray());
        assertEquals("1", userTask.getString("status"));
        assertEquals(9545L, userTask.getLong("activity"));
        assertEquals(0, userTask.getInt("finishnum"));
        assertEquals("0", QueryServiceHelper.queryOne("bcm_usertaskinfo", "status", new QFilter("id", "=", 9547L).toArray()).getString("status"));

        // Delete returns the schedule ids of the removed records, here S42, and also removes the
        // user task's items.
        assertEquals(Collections.singleton("S42"), TaskRecordServiceHelper.deleteTaskRecord(Collections.singleton(9542L)));
        assertFalse(QueryServiceHelper.exists("bcm_taskrecord", new QFilter("id", "=", 9542L).toArray()));
        assertFalse(QueryServiceHelper.exists("bcm_usertaskinfo", new QFilter("usertask", "=", 9543L).toArray()));
    }
}
