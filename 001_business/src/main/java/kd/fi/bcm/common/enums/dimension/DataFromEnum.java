package kd.fi.bcm.common.enums.dimension;

/** Where carried data is taken from ("datafrom"). */
public enum DataFromEnum {
    /**
     * NULL is the constant with value 0, not a Java null.
     */
    NULL(0),
    LSP_YTD(1),
    LSP_CURRENTPERIOD(2),
    LSP_ENDBALANCE(3);

    private final int value;

    DataFromEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
