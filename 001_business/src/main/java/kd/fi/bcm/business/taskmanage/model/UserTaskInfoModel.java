/*
 * Built only through dynToModel, which reads the activity row by id and then its user task. Each
 * model pairs the activity id with the UserTaskModel of its owning task.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * One activity of a user task (bcm_usertaskinfo: usertask, activity).
 */
public class UserTaskInfoModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long activity;
    private final UserTaskModel userTaskModel;

    private UserTaskInfoModel(Long activity, UserTaskModel userTaskModel) {
        this.activity = activity;
        this.userTaskModel = userTaskModel;
    }

    public static UserTaskInfoModel dynToModel(Long userTaskInfoId) {
        DynamicObject info = QueryServiceHelper.queryOne("bcm_usertaskinfo", "activity,usertask", new QFilter("id", "=", userTaskInfoId).toArray());
        // The second query is keyed by the usertask of the first; if the first finds no row and
        // returns null, reading its usertask throws NullPointerException.
        DynamicObject userTask = QueryServiceHelper.queryOne("bcm_usertask", "id,member,taskrecord",
                new QFilter("id", "=", info.getLong("usertask")).toArray());
        return new UserTaskInfoModel(info.getLong("activity"), new UserTaskModel(userTask));
    }

    public Long getActivity() {
        return activity;
    }

    public UserTaskModel getUserTaskModel() {
        return userTaskModel;
    }
}
