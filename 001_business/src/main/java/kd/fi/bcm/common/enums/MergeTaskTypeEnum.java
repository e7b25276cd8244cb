/*
 * Holds one merge task type, CheckUp, with the code checkup.
 */
package kd.fi.bcm.common.enums;

public enum MergeTaskTypeEnum {
    CheckUp("checkup");

    private final String code;

    MergeTaskTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
