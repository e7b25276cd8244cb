package kd.fi.bcm.common.enums;

/** Permission of a user on a member. */
public enum PermEnum {
    /**
     * Values rise with access, so comparing getValue() tells whether at least READONLY is held.
     */
    NOPERM(0),
    READONLY(1),
    READWRITE(2);

    private final int value;

    PermEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
