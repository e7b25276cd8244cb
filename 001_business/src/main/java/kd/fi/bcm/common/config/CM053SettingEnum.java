/*
 * Maps each per-scenario CM053 setting to its stored code: "0" for no control, "1" for tip only,
 * "2" for merge forbidden.
 */
package kd.fi.bcm.common.config;

/** Settings of parameter CM053 per scenario. */
public enum CM053SettingEnum {
    NOT_CONTROL("0"),
    ONLY_TIP("1"),
    FORBIDDEN_MERGE("2");

    private final String value;

    CM053SettingEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
