/*
 * Maps each adjustment source type to an int code running from 0 for MANUAL to 6 for SHEETINV, in
 * declaration order.
 */
package kd.fi.bcm.common.enums;

/** Source type of an adjustment ("sourcetype"). */
public enum ElimRptAdjSourceTypeEnum {
    MANUAL(0),
    AUTO(1),
    LINK(2),
    CONTINUE(3),
    SHARE(4),
    COMMON_PAPER(5),
    SHEETINV(6);

    private final int value;

    ElimRptAdjSourceTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
