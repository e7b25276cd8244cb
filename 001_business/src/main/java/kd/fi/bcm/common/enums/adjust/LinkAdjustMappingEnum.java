package kd.fi.bcm.common.enums.adjust;

/** What a linked adjustment was generated from ("biztype"). */
public enum LinkAdjustMappingEnum {
    /**
     * The bizType codes 1 to 3 are text.
     */
    CHECK_RECORD("1"),
    INTER_TRADE_EXTDATA("2"),
    INTER_TRADE_ADJSETTING("3");

    private final String bizType;

    LinkAdjustMappingEnum(String bizType) {
        this.bizType = bizType;
    }

    public String getBizType() {
        return bizType;
    }
}
