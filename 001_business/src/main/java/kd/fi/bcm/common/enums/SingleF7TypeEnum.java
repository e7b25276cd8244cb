/*
 * Three single F7 types, COMMON, LEAF and DM, known only by name.
 */
package kd.fi.bcm.common.enums;

public enum SingleF7TypeEnum {
    COMMON,
    LEAF,
    DM;
}
