/*
 * Holds one stage operation type, COMMIT, with the code commit.
 */
package kd.fi.bcm.common.enums;

public enum StageOpTypeEnum {
    COMMIT("commit");

    private final String code;

    StageOpTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
