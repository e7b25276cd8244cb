/*
 * Source kinds of a dataset, each stored as a one-digit code.
 */
package kd.fi.bcm.business.disclosure.enums;

/**
 * Where a dataset takes its data from.
 */
public enum DataSrcTypeEnum {
    CURRENT_MODEL("1"),
    MERGE_MODEL("2"),
    RPT_MODEL("3"),
    COMPONENT("4");

    private final String type;

    DataSrcTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public static DataSrcTypeEnum getByType(String type) {
        for (DataSrcTypeEnum e : values()) {
            if (e.type.equals(type)) {
                return e;
            }
        }
        // An unknown or null code gives null, which DataSetTurnFormulaUtil treats as a
        // report-model source.
        return null;
    }
}
