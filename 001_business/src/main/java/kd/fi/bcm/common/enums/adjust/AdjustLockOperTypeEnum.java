/*
 * One adjustment lock operation type, OrgEntryDataLocker, known only by its name.
 */
package kd.fi.bcm.common.enums.adjust;

public enum AdjustLockOperTypeEnum {
    OrgEntryDataLocker;
}
