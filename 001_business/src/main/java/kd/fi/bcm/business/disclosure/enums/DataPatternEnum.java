package kd.fi.bcm.business.disclosure.enums;

/**
 * Units amounts are shown in, with the ratio to yuan.
 */
public enum DataPatternEnum {
    /**
     * The ratio is how many yuan one unit holds. For example, 12,500,000 yuan shown in
     * TEN_THOUSAND is 1250.
     */
    YUAN("1", 1),
    THOUSAND("2", 1000),
    TEN_THOUSAND("3", 10000),
    MILLION("4", 1000000),
    HUNDRED_MILLION("5", 100000000);

    private final String type;
    private final int ratio;

    DataPatternEnum(String type, int ratio) {
        this.type = type;
        this.ratio = ratio;
    }

    public String getType() {
        return type;
    }

    public int getRatio() {
        return ratio;
    }

    /** The unit of a type; yuan for an unknown one. */
    public static DataPatternEnum getDataPatternByType(String type) {
        // A null or unknown type falls back to YUAN, whose ratio of 1 leaves amounts unscaled.
        for (DataPatternEnum e : values()) {
            if (e.type.equals(type)) {
                return e;
            }
        }
        return YUAN;
    }
}
