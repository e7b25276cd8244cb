/*
 * Holds the single data trace source DI_OUTPUT, whose code matches its constant name.
 */
package kd.fi.bcm.common.enums;

public enum DataTraceSourceEnum {
    DI_OUTPUT("DI_OUTPUT");

    private final String code;

    DataTraceSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
