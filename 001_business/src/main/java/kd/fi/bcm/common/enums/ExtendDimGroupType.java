package kd.fi.bcm.common.enums;

/** Group types of an extension model: common data or equity data. */
public enum ExtendDimGroupType {
    COMMON("1"),
    EQUITY("2");

    private final String index;

    ExtendDimGroupType(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    public static ExtendDimGroupType getEnumByIndex(String key) {
        for (ExtendDimGroupType e : values()) {
            if (e.index.equals(key)) {
                return e;
            }
        }
        // Unknown or null keys fall back to COMMON, the same as a stored "1".
        return COMMON;
    }
}
