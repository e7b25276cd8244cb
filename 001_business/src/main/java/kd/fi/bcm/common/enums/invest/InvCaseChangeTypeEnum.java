/*
 * Four change types stored as string codes "1" to "4"; getIndex returns the stored code.
 */
package kd.fi.bcm.common.enums.invest;

/** Change types of an investment case ("changetype"). */
public enum InvCaseChangeTypeEnum {
    CONTROLNEW("1"),
    CONTROLDEAL("2"),
    NEWPARENT("3"),
    DEALPARENT("4");

    private final String index;

    InvCaseChangeTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
