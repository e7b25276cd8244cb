/*
 * Distinguishes CURRENT (code 1) from PRE (code 2), read through getIndex.
 */
package kd.fi.bcm.common.enums;

public enum PeriodTypeEnum {
    CURRENT("1"),
    PRE("2");

    private final String index;

    PeriodTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
