package kd.fi.bcm.common.enums.innertrade;

/** States of an internal trade report ("reportstatus"). */
public enum IntrReportStatusEnum {
    EDITING("A"),
    REPORTED("B"),
    REJECTED("C"),
    COMPLETE("D");

    /**
     * The value is a public field; the states A to D are held as text.
     */
    public final String value;

    IntrReportStatusEnum(String value) {
        this.value = value;
    }
}
