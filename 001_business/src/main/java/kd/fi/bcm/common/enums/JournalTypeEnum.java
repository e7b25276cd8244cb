package kd.fi.bcm.common.enums;

/** Adjustment journals carried on per period or per year ("journaltype"). */
public enum JournalTypeEnum {
    PERIOD("1"),
    YEAR("2");

    private final String key;

    JournalTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public static JournalTypeEnum getEumByKey(String key) {
        for (JournalTypeEnum e : values()) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        // Unknown or null keys fall back to PERIOD, the same as a stored "1".
        return PERIOD;
    }
}
