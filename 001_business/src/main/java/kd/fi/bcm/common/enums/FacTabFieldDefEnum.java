/*
 * Maps each fact table measure to its column name, read through getField, e.g. FIELD_MONEY gives
 * FMONEY.
 */
package kd.fi.bcm.common.enums;

/** Measures of the fact table. */
public enum FacTabFieldDefEnum {
    FIELD_MONEY("FMONEY"),
    FIELD_SOURCE("FSOURCE"),
    FIELD_LOCK("FLOCK");

    private final String field;

    FacTabFieldDefEnum(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
