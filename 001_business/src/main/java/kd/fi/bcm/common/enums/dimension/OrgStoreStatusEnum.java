package kd.fi.bcm.common.enums.dimension;

/** Storage state of an organisation member ("status"). */
public enum OrgStoreStatusEnum {
    /**
     * Only the temporary-save state A is defined.
     */
    TEMPSAVE("A");

    private final String value;

    OrgStoreStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
