/*
 * Each method runs one query built from id collections and works only on its result. loadUserTask
 * wraps bcm_usertask rows as UserTaskModel. queryUserTaskReportAct groups report-type activities
 * by user task. getTaskRecordIdByDataSet keeps task records whose fixed members match all given
 * dimensions.
 */
package kd.fi.bcm.business.taskmanage.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;

/**
 * User tasks (bcm_usertask: model, member, taskrecord) and their activities (bcm_usertaskinfo:
 * usertask, activity, activitytype).
 */
public class UserTaskHelper {

    private UserTaskHelper() {
    }

    public static List<UserTaskModel> loadUserTask(Long modelId, Collection<Long> orgIds, Collection<Long> taskRecordIds) {
        QFilter qf = new QFilter("model", "=", modelId).and("member", "in", orgIds).and("taskrecord", "in", taskRecordIds);
        List<UserTaskModel> result = new ArrayList<>(16);
        QueryServiceHelper.query("bcm_usertask", "id,member,taskrecord", qf.toArray()).forEach(e -> result.add(new UserTaskModel(e)));
        return result;
    }

    public static Map<Long, List<Long>> queryUserTaskReportAct(Collection<Long> userTaskIds, Collection<Long> activityIds) {
        return queryUserTaskReportAct(userTaskIds, activityIds, null);
    }

    /** User task to its report activities, limited to the activities (and status) when given. */
    public static Map<Long, List<Long>> queryUserTaskReportAct(Collection<Long> userTaskIds, Collection<Long> activityIds, String status) {
        // A null activity list or null status adds no condition, so the two-argument overload
        // returns every report activity of the user tasks.
        QFilter qf = new QFilter("usertask", "in", userTaskIds).and("activitytype", "=", TaskActivityTypeEnum.Report.getType());
        if (activityIds != null) {
            qf.and("activity", "in", activityIds);
        }
        if (status != null) {
            qf.and("status", "=", status);
        }
        Map<Long, List<Long>> result = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_usertaskinfo", "usertask,activity", qf.toArray())) {
            // Each row appends one activity: a user task with activities 7 and 9 maps to [7, 9],
            // and user tasks with none are absent from the map.
            result.computeIfAbsent(row.getLong("usertask"), k -> new ArrayList<>(4)).add(row.getLong("activity"));
        }
        return result;
    }

    /** Task records of the model, passing the filter, fixed on the given member of each dimension. */
    public static Set<Long> getTaskRecordIdByDataSet(Long modelId, Map<String, Long> dimMembers, QFilter filter) {
        QFilter qf = new QFilter("model", "=", modelId).and(filter);
        Map<Long, Map<String, Long>> fixed = new HashMap<>(16);
        // The query returns one row per entry with the record id repeated, so rows are folded into
        // a per-record map of dimension number to member id.
        for (DynamicObject row : QueryServiceHelper.query("bcm_taskrecord", "id,filtermemberentry.dimension.number,filtermemberentry.member", qf.toArray())) {
            fixed.computeIfAbsent(row.getLong("id"), k -> new HashMap<>(8))
                    .put(row.getString("filtermemberentry.dimension.number"), row.getLong("filtermemberentry.member"));
        }
        Set<Long> result = new HashSet<>(16);
        fixed.forEach((id, members) -> {
            // A record passes only if it has the same member for every given dimension; extra
            // dimensions on the record are ignored. An empty dimMembers accepts every record, and
            // {Entity: 5} keeps a record fixed on Entity 5 and Period 3.
            if (dimMembers.entrySet().stream().allMatch(e -> e.getValue().equals(members.get(e.getKey())))) {
                result.add(id);
            }
        });
        return result;
    }
}
