package kd.fi.bcm.common.enums;

/** Confirmation state of a check record ("checkstatus"). */
public enum CheckStatusEnum {
    /**
     * No code "0" is defined; unconfirmed is "2", not "0".
     */
    CONFIRMED("1"),
    UNCONFIRM("2");

    public final String value;

    CheckStatusEnum(String value) {
        this.value = value;
    }
}
