/*
 * Holds each report state as a one-letter status code from A to F plus an operation number, and
 * resolves a status code back to its state.
 */
package kd.fi.bcm.common.enums;

/** States of a report ("reportstatus") and the operation number that leads to each. */
public enum ReportStatusEnum {
    UNWEAVE("A", "unweave"),
    WEAVING("B", "weaving"),
    COMPLETE("C", "complete"),
    COMMIT("D", "commit"),
    BACK("E", "back"),
    BACKAPPLY("F", "backapply");

    private final String status;
    private final String number;

    ReportStatusEnum(String status, String number) {
        this.status = status;
        this.number = number;
    }

    public String status() {
        return status;
    }

    public String number() {
        return number;
    }

    /**
     * Matches only the letter, not the operation number; unknown or null keys fall back to
     * UNWEAVE, e.g. "Z" gives UNWEAVE.
     */
    public static ReportStatusEnum getStatusEnumBy(String key) {
        for (ReportStatusEnum e : values()) {
            if (e.status.equals(key)) {
                return e;
            }
        }
        return UNWEAVE;
    }
}
