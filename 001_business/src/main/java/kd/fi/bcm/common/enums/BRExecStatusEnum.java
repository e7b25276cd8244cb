package kd.fi.bcm.common.enums;

/** Execution state of a business rule run ("execstatus"). */
public enum BRExecStatusEnum {
    /**
     * Stored as strings; compare getIndex() with the stored value, not the ordinal.
     */
    EXECUTING("0"),
    SUCCESS("1"),
    FAILED("2");

    private final String index;

    BRExecStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
