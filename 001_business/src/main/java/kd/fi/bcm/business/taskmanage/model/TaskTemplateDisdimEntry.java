/*
 * Immutable holder of one distribution row, filled by TaskTemplateModel from each row of
 * disdimentry. The ids are boxed Longs, while range is a primitive int read with getInt.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;

/**
 * A row of a task template's distribution range: dimension, member (or property value) and range.
 */
public class TaskTemplateDisdimEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long disdimensionid;
    private final Long memberid;
    private final Long propertyvalue;
    /**
     * Kept as an int code, unlike the text range of TaskRecordTplModel.
     */
    private final int range;

    public TaskTemplateDisdimEntry(Long disdimensionid, Long memberid, Long propertyvalue, int range) {
        this.disdimensionid = disdimensionid;
        this.memberid = memberid;
        this.propertyvalue = propertyvalue;
        this.range = range;
    }

    public Long getDisdimensionid() {
        return disdimensionid;
    }

    public Long getMemberid() {
        return memberid;
    }

    public Long getPropertyvalue() {
        return propertyvalue;
    }

    public int getRange() {
        return range;
    }
}
