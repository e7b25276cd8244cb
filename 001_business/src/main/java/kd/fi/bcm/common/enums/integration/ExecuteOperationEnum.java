/*
 * Two operation codes, "1" for collecting by action and "2" for integration entry.
 */
package kd.fi.bcm.common.enums.integration;

public enum ExecuteOperationEnum {
    ACTION_COLLECT("1"),
    ENTRY_INTEGRATION("2");

    private final String value;

    ExecuteOperationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
