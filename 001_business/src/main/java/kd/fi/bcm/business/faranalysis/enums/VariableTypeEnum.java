/*
 * CalculateHelper compares ParamData's valuetype with DIM's code, which is 1.
 */
package kd.fi.bcm.business.faranalysis.enums;

/**
 * Kinds of analysis variable value.
 */
public enum VariableTypeEnum {
    DIM(1);

    private final int code;

    VariableTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
