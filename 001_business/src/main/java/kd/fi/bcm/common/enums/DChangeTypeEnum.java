package kd.fi.bcm.common.enums;

/** How a scenario holds its input data ("dchangetype"). */
public enum DChangeTypeEnum {
    YTD("1"),
    CurrentPeriod("2");

    private final String index;

    DChangeTypeEnum(String index) {
        this.index = index;
    }

    /** The change type stored for a scenario (index or name); YTD when there is none. */
    public static DChangeTypeEnum valueof(String value) {
        for (DChangeTypeEnum e : values()) {
            // Accepts "1", "2" or a constant name in any case; null or unknown gives YTD instead
            // of throwing.
            if (e.index.equals(value) || e.name().equalsIgnoreCase(value)) {
                return e;
            }
        }
        return YTD;
    }
}
