/*
 * Four source kinds stored as string codes "1" to "4" and read back through getValue.
 */
package kd.fi.bcm.common.enums.integration.di;

/** Source kinds of integrated data. */
public enum DIDataSrcTypeEnum {
    CurSysTable("1"),
    InServiceObj("2"),
    ModelAdptor("3"),
    EASReportPush("4");

    private final String value;

    DIDataSrcTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
