/*
 * Gives each batch adjustment operation a lowercase name, read through getName rather than name(),
 * e.g. PERIODCONTINUEOPERATION gives periodcontinue.
 */
package kd.fi.bcm.common.enums.adjust;

/** Batch operations on adjustments. */
public enum AdjustOperTypeEnum {
    CHECKTARLINKREPEATOPERATION("checktarlinkrepeat"),
    PERIODCONTINUEOPERATION("periodcontinue"),
    YEARCONTINUEOPERATION("yearcontinue"),
    SHAREOPERATION("share"),
    MIX_OPERATION("mix");

    private final String name;

    AdjustOperTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
