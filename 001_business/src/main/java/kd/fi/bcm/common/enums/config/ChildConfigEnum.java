package kd.fi.bcm.common.enums.config;

public enum ChildConfigEnum {
    DEFAULT("", "", true);

    private final String configNumber;
    private final String childKey;
    private final boolean config;

    ChildConfigEnum(String configNumber, String childKey, boolean config) {
        this.configNumber = configNumber;
        this.childKey = childKey;
        this.config = config;
    }

    public boolean isConfig() {
        return config;
    }

    /** The preset value of a child setting of a parameter; child settings are on unless stored otherwise. */
    public static ChildConfigEnum getSingleValueByConfigNumber(String configNumber, String childKey) {
        for (ChildConfigEnum e : values()) {
            if (e.configNumber.equals(configNumber) && e.childKey.equalsIgnoreCase(childKey)) {
                return e;
            }
        }
        return DEFAULT;
    }
}
