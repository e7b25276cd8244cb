package kd.fi.bcm.common.enums;

/** Source of an elimination header ("entrysource"). */
public enum ElimHeaderSourceEnum {
    SOURCE("0"),
    SOURCE_LINKAGE("1"),
    SHARE("2"),
    SHARE_LINKAGE("3");

    private final String value;

    ElimHeaderSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
