package kd.fi.bcm.common.enums.innertrade;

/** How a dimension member is shown in an internal trade report. */
public enum IntrDimDisplayModeEnum {
    NUMBER("1"),
    NAME("2"),
    NUMBERANDNAME("3");

    private final String value;

    IntrDimDisplayModeEnum(String value) {
        this.value = value;
    }

    /**
     * Null or an unknown value gives NUMBER, never null.
     */
    public static IntrDimDisplayModeEnum getEnumByValue(String key) {
        for (IntrDimDisplayModeEnum e : values()) {
            if (e.value.equals(key)) {
                return e;
            }
        }
        return NUMBER;
    }
}
