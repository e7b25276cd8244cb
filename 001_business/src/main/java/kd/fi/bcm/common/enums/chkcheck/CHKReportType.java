package kd.fi.bcm.common.enums.chkcheck;

/** The kind of report a check runs on. */
public enum CHKReportType {
    NORMALREPORT("normal"),
    CSLREPORT("csl"),
    CWPREPORT("cwp"),
    QUERYREPORT("query");

    private final String sign;

    CHKReportType(String sign) {
        this.sign = sign;
    }

    /**
     * The sign is lowercase text, e.g. "csl" for CSLREPORT.
     */
    public String getSign() {
        return sign;
    }
}
