package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A row of an inner-trade table: field number to value, the stored row id and whether it is a
 * difference row.
 */
public class IntrRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    /**
     * A Boolean object that may be null. isDiffRow reads null as false.
     */
    private Boolean diffRow;
    private final Map<String, Object> data;

    /**
     * A new row: it has no stored id and is not a difference row.
     */
    public IntrRow(Map<String, Object> data) {
        this(null, false, data);
    }

    /** The row stored in a data row: each field's value from its bound column. */
    public IntrRow(List<IntrField> fields, DynamicObject dyn) {
        // The map is sized for one entry per field plus the extra "sid" entry. dyn must have "id"
        // and "sid" columns.
        this(dyn.getLong("id"), false, new HashMap<>(fields.size() + 1));
        fields.forEach(f -> data.put(f.getNumber(), f.getBoundField() == null ? null : dyn.get(f.getBoundField())));
        // Put after the fields, so it overwrites any field whose number is "sid".
        data.put("sid", dyn.get("sid"));
    }

    public IntrRow(Long id, Boolean diffRow, Map<String, Object> data) {
        this.id = id;
        this.diffRow = diffRow;
        this.data = data;
    }

    public Long getId() {
        return id;
    }

    public boolean isDiffRow() {
        return Boolean.TRUE.equals(diffRow);
    }

    public void setDiffRow(Boolean diffRow) {
        this.diffRow = diffRow;
    }

    public Map<String, Object> getData() {
        return data;
    }

    /** The sheet row the data came from ("sid" AIT_n), when known. */
    public Integer getRowNumber() {
        Object sid = data == null ? null : data.get("sid");
        // Returns null when there is no data, no sid, or a sid without the AIT_ prefix.
        if (sid == null || !sid.toString().startsWith("AIT_")) {
            return null;
        }
        // For example, "AIT_12" gives 12. A suffix that is not a number throws
        // NumberFormatException.
        return Integer.valueOf(sid.toString().substring(4));
    }
}
