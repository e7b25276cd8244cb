/*
 * Enum with a single constant, LOG, and no fields.
 */
package kd.fi.bcm.common.enums;

public enum BizRuleDebugLogInfoEnum {
    LOG;
}
