package kd.fi.bcm.common.enums;

/** Where imported members came from. */
public enum DefinedImpSourceEnum {
    /**
     * No constants are declared, so values() returns an empty array.
     */
    ;
}
