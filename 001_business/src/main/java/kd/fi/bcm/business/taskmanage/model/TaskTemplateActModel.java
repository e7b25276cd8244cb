package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * An activity of a task record (entry acttemplateentry of bcm_taskrecord).
 */
public class TaskTemplateActModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean cycletable;

    private TaskTemplateActModel(boolean cycletable) {
        this.cycletable = cycletable;
    }

    public static TaskTemplateActModel dynToModel(Long activityId) {
        // This searches the task records' activity entries; if several match, only one row is
        // used.
        DynamicObject act = QueryServiceHelper.queryOne("bcm_taskrecord", "acttemplateentry.iscycletable",
                new QFilter("acttemplateentry.activity", "=", activityId).toArray());
        // An activity found in no task record counts as not a cycle table.
        return new TaskTemplateActModel(act != null && act.getBoolean("acttemplateentry.iscycletable"));
    }

    /** Whether the activity works on cycle tables rather than report templates. */
    public boolean isCycletable() {
        return cycletable;
    }
}
