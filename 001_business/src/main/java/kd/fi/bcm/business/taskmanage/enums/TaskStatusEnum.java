/*
 * Maps user task statuses to stored codes, READY to "0" and PROCESSING to "1".
 */
package kd.fi.bcm.business.taskmanage.enums;

/**
 * Status of a user's task.
 */
public enum TaskStatusEnum {
    READY("0"), PROCESSING("1");

    private final String code;

    TaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
