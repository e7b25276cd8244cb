/*
 * Holds one template usage, FORWEAVE, stored as the code 1.
 */
package kd.fi.bcm.common.enums;

public enum TemplateUsageEnum {
    FORWEAVE("1");

    private final String value;

    TemplateUsageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
