/*
 * Import mode codes; only replacing import, code "1", is defined.
 */
package kd.fi.bcm.common.enums.integration;

public enum ISImpModeEnum {
    REPLACEIMPORT("1");

    private final String code;

    ISImpModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
