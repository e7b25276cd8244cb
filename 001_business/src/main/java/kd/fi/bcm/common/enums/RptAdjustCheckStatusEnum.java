/*
 * Holds one adjustment check status, NOTCHECKED, stored as the code 0.
 */
package kd.fi.bcm.common.enums;

public enum RptAdjustCheckStatusEnum {
    NOTCHECKED("0");

    private final String status;

    RptAdjustCheckStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
