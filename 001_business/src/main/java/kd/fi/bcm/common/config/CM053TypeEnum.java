/*
 * Holds the single CM053 type, APPLY, whose stored code is "1".
 */
package kd.fi.bcm.common.config;

public enum CM053TypeEnum {
    APPLY("1");

    private final String value;

    CM053TypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
