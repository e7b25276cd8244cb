package kd.fi.bcm.common.enums.report;

/** Kinds of report template ("reporttype"). */
public enum ReportType {
    NORMAL("1");

    public final String index;

    ReportType(String index) {
        this.index = index;
    }
}
