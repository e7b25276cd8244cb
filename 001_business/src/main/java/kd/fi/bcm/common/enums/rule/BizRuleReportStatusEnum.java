package kd.fi.bcm.common.enums.rule;

import java.util.LinkedHashSet;
import java.util.Set;
import kd.fi.bcm.common.enums.ReportStatusEnum;

/** Report status codes used in business rules and the report status each stands for. */
public enum BizRuleReportStatusEnum {
    U("U", ReportStatusEnum.UNWEAVE),
    W("W", ReportStatusEnum.WEAVING),
    C("C", ReportStatusEnum.COMPLETE),
    S("S", ReportStatusEnum.COMMIT),
    B("B", ReportStatusEnum.BACK);

    private final String status;
    private final ReportStatusEnum reportStatus;

    BizRuleReportStatusEnum(String status, ReportStatusEnum reportStatus) {
        this.status = status;
        this.reportStatus = reportStatus;
    }

    public String getStatus() {
        return status;
    }

    /** The status codes rules may use. */
    public static Set<String> getAllStatus() {
        Set<String> codes = new LinkedHashSet<>();
        for (BizRuleReportStatusEnum e : values()) {
            codes.add(e.status);
        }
        return codes;
    }

    public static ReportStatusEnum getReportStatus(String status) {
        for (BizRuleReportStatusEnum e : values()) {
            if (e.status.equals(status)) {
                return e.reportStatus;
            }
        }
        return ReportStatusEnum.UNWEAVE;
    }

    /** The code rules use for a report status; null for a status they have no code for. */
    public static String transReportStatus(ReportStatusEnum reportStatus) {
        for (BizRuleReportStatusEnum e : values()) {
            if (e.reportStatus == reportStatus) {
                return e.status;
            }
        }
        return null;
    }
}
