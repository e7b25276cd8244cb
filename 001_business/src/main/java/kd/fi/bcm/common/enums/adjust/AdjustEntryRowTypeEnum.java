package kd.fi.bcm.common.enums.adjust;

/** Kind of an adjustment entry row ("entryrowtype"). */
public enum AdjustEntryRowTypeEnum {
    /**
     * Values are boxed Integers, as held in entryrowtype.
     */
    CURR_DIFF(1),
    RATE_DIFF(2);

    private final Integer value;

    AdjustEntryRowTypeEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
