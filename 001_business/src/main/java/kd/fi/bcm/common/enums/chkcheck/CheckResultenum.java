/*
 * Three outcomes of a check: success, failure or a reminder.
 */
package kd.fi.bcm.common.enums.chkcheck;

public enum CheckResultenum {
    SUCCESS,
    FAIL,
    REMIND;
}
