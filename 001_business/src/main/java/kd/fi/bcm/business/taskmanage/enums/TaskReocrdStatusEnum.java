package kd.fi.bcm.business.taskmanage.enums;

/**
 * Status of a task record (field status of bcm_taskrecord).
 */
public enum TaskReocrdStatusEnum {
    /**
     * The string values are the stored codes, so they must not change when a constant is renamed.
     */
    RUNNING("1"), SUSPEND("2"), COMPLETE("3");

    private final String value;

    TaskReocrdStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
