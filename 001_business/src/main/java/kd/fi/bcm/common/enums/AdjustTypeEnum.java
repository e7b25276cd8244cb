package kd.fi.bcm.common.enums;

/** Kinds of adjustment synchronised to the data. */
public enum AdjustTypeEnum {
    /**
     * Carries no code; only the constant name identifies it.
     */
    ELIM;
}
