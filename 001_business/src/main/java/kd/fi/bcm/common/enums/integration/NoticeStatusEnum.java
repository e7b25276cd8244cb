package kd.fi.bcm.common.enums.integration;

/** Notification and calculation states of an integration log. */
public enum NoticeStatusEnum {
    NOT_NEED_NOTIFY("0"),
    NOT_NOTIFIED("1"),
    /**
     * These reuse 0 and 1, so a stored value alone does not tell the notify states from the
     * calculate states.
     */
    NOT_NEED_CALCULATE("0"),
    NOT_CALCULATED("1");

    private final String value;

    NoticeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
