/*
 * Maps each elimination header source to its stored string code, from 0 for SOURCE to 3 for
 * SHARE_LINKAGE.
 */
package kd.fi.bcm.common.enums;

/** Source of an elimination header ("entrysource"). */
public enum ElimHeaderSourceEnum {
    SOURCE("0"),
    SHARE("1"),
    SOURCE_LINKAGE("2"),
    SHARE_LINKAGE("3");

    private final String value;

    ElimHeaderSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
