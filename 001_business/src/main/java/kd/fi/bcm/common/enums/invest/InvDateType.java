/*
 * Date reference points, identified only by constant name and ordinal.
 */
package kd.fi.bcm.common.enums.invest;

public enum InvDateType {
    None,
    PeriodBegin,
    PeriodEnd,
    BeginYear;
}
