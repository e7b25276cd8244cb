/*
 * Three fetch kinds, identified only by constant name and ordinal.
 */
package kd.fi.bcm.common.enums.invest;

public enum InvFetchType {
    ConfirmBeginScale,
    ConfirmChangeScale,
    ConfirmEndScale;
}
