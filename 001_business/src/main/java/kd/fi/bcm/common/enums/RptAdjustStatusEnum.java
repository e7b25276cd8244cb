/*
 * Maps each adjustment state to a one-letter code from A for TEMPSAVE to E for BACK.
 */
package kd.fi.bcm.common.enums;

/** States of an adjustment ("status"). */
public enum RptAdjustStatusEnum {
    TEMPSAVE("A"),
    SAVE("B"),
    COMMIT("C"),
    AUDIT("D"),
    BACK("E");

    private final String status;

    RptAdjustStatusEnum(String status) {
        this.status = status;
    }

    public String status() {
        return status;
    }
}
