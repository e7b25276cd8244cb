package kd.fi.bcm.common.enums.invest;

/** Which entities a copy of investment settings covers. */
public enum InvCopyWayEnum {
    /**
     * Codes 1 to 3 are held as text.
     */
    NODE_ONLY("1"),
    NODE_AND_SUB("2"),
    ENTITY_AND_SUB("3");

    private final String type;

    InvCopyWayEnum(String type) {
        this.type = type;
    }

    public String type() {
        return type;
    }
}
