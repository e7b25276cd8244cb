package kd.fi.bcm.common.enums.config;

/** Report state a process waits for (parameter CM018). */
public enum ProcessSelectionEnum {
    /**
     * The values are text: 1 for commit, 2 for complete.
     */
    REPORTCOMMIT("1"),
    REPORTCOMPETE("2");

    private final String value;

    ProcessSelectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
