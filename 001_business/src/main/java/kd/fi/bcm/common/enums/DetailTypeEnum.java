/*
 * Two detail types, MEMBERPERM and OTHERS, identified only by constant name.
 */
package kd.fi.bcm.common.enums;

public enum DetailTypeEnum {
    MEMBERPERM,
    OTHERS;
}
