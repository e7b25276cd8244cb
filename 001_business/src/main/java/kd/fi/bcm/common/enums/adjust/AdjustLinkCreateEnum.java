/*
 * Maps each way a linked adjustment was created to its stored code and turns a code back into its
 * constant.
 */
package kd.fi.bcm.common.enums.adjust;

/** How a linked adjustment was created ("linkcreatetype"). */
public enum AdjustLinkCreateEnum {
    COMMONADJUST("0"),
    AUTOCREATEADJUST("1"),
    MANUALCREATEADJUST("2");

    private final String status;

    AdjustLinkCreateEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Unknown or null codes resolve to COMMONADJUST, e.g. "5" gives COMMONADJUST.
     */
    public static AdjustLinkCreateEnum searchByStatus(String status) {
        for (AdjustLinkCreateEnum e : values()) {
            if (e.status.equals(status)) {
                return e;
            }
        }
        return COMMONADJUST;
    }
}
