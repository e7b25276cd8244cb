package kd.fi.bcm.common.enums.dimension;

/** Whether a member is preset ("issysmember"). */
public enum DimMemTypeEnum {
    /**
     * Only codes 0 and 2 are defined, held as text.
     */
    UNSYSMEM("0"),
    INTERFACE("2");

    private final String index;

    DimMemTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
