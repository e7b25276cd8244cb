/*
 * Ties each way of converting a change type to its stored string code, and turns a code back into
 * its constant.
 */
package kd.fi.bcm.common.enums;

/** How a change type is converted ("changeway"). */
public enum ChangewayEnum {
    NONE("0"),
    THIS("1"),
    End("2"),
    CREATE("3"),
    EARLYYEARADJUST("4");

    private final String index;

    ChangewayEnum(String index) {
        this.index = index;
    }

    /**
     * Scans all five codes in turn; an unknown or null key falls back to NONE instead of failing,
     * e.g. "9" gives NONE.
     */
    public static ChangewayEnum getChangewayEnumByIndex(String key) {
        for (ChangewayEnum e : values()) {
            if (e.index.equals(key)) {
                return e;
            }
        }
        return NONE;
    }

    /**
     * Same lookup under another name, with the same NONE fallback.
     */
    public static ChangewayEnum getChangewayEnumByIndexkdec(String index) {
        return getChangewayEnumByIndex(index);
    }
}
