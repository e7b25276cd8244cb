/*
 * Maps the start, success and error states of a logged operation to the int codes 0, 1 and 2.
 */
package kd.fi.bcm.common.enums.adjust;

/** State of a logged adjustment operation. */
public enum AdjustOperationStatusEnum {
    STARTSTATUS(0),
    SUCCESSSTATUS(1),
    ERRORSTATUS(2);

    private final int status;

    AdjustOperationStatusEnum(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
