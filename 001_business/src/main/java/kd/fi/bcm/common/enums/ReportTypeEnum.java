/*
 * Maps report types ALL, YEAR and MONTH to the codes 0, 1 and 2.
 */
package kd.fi.bcm.common.enums;

public enum ReportTypeEnum {
    ALL("0"),
    YEAR("1"),
    MONTH("2");

    private final String value;

    ReportTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
