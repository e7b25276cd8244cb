/*
 * Holds a fixed snapshot of a user task row: its id, the member it is for and the task record it
 * belongs to, read once when the object is built.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A user task (bcm_usertask): the org (member) it is for, within a task record.
 */
public class UserTaskModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final Long member;
    private final Long taskrecord;

    /**
     * Copies the three fields as longs at construction, so later changes to the row do not show
     * here.
     */
    public UserTaskModel(DynamicObject userTask) {
        this.id = userTask.getLong("id");
        this.member = userTask.getLong("member");
        this.taskrecord = userTask.getLong("taskrecord");
    }

    public Long getId() {
        return id;
    }

    public Long getMember() {
        return member;
    }

    public Long getTaskrecord() {
        return taskrecord;
    }
}
