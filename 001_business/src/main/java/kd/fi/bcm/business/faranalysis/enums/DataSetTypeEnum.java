package kd.fi.bcm.business.faranalysis.enums;

/**
 * Kinds of dataset: single value, multi-row, multi-value.
 */
public enum DataSetTypeEnum {
    /**
     * getType returns the string code, "1" to "3", not the ordinal.
     */
    SINGLE_VALUED("1"),
    MULTIPLE_ROW("2"),
    MULTIPLE_VALUED("3");

    private final String type;

    DataSetTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
