package kd.fi.bcm.common.enums.integration;

/** Check state of an integration run ("checkstatus"). */
public enum CheckStatusEnum {
    /**
     * Only READY, value 0, is defined.
     */
    READY("0");

    private final String value;

    CheckStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
