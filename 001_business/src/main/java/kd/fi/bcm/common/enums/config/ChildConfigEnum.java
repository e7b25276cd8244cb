package kd.fi.bcm.common.enums.config;

public enum ChildConfigEnum {
    DEFAULT(true);

    private final boolean config;

    ChildConfigEnum(boolean config) {
        this.config = config;
    }

    /**
     * True for DEFAULT, the only constant, so every child setting reads as on.
     */
    public boolean isConfig() {
        return config;
    }

    /** The preset value of a child setting of a parameter; child settings are on unless stored otherwise. */
    public static ChildConfigEnum getSingleValueByConfigNumber(String configNumber, String childKey) {
        return DEFAULT;
    }
}
