package kd.fi.bcm.business.extdata.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An extended field (member of an extended group): number, data type, the data-table column it is
 * stored in and, for an enumerated field, its enumeration.
 */
public class ExtField {

    private final long id;
    private final String number;
    private final String dataType;
    private final String mapped;
    private final long enumItemId;

    /** From a row whose field properties are named prefix + "id", prefix + "number" ... */
    public ExtField(DynamicObject row, String prefix) {
        this.id = row.getLong(prefix + "id");
        this.number = row.getString(prefix + "number");
        this.dataType = row.getString(prefix + "datatype");
        this.mapped = row.getString(prefix + "fieldmapped");
        // Read as a long whatever the data type, so a non-enumerated field holds whatever the row
        // has.
        this.enumItemId = row.getLong(prefix + "enumitem");
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getDataType() {
        return dataType;
    }

    public String getMapped() {
        return mapped;
    }

    public long getEnumItemId() {
        return enumItemId;
    }
}
