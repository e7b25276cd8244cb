/*
 * Immutable value holder: the constructor sets all three fields once and the getters only read
 * them. The property value is kept as a Long id, while entity and range stay text.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;

/**
 * A task record's distribution range as text: org (member id), property value and range.
 */
public class TaskRecordTplModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entity;
    private final Long propertyvalue;
    private final String range;

    public TaskRecordTplModel(String entity, Long propertyvalue, String range) {
        this.entity = entity;
        this.propertyvalue = propertyvalue;
        this.range = range;
    }

    public String getEntity() {
        return entity;
    }

    public Long getPropertyvalue() {
        return propertyvalue;
    }

    public String getRange() {
        return range;
    }
}
