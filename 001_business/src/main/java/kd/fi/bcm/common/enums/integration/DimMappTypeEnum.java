/*
 * Mapping kinds stored as string codes "1" to "4"; no reverse lookup is provided.
 */
package kd.fi.bcm.common.enums.integration;

/** Kinds of dimension mapping ("mappedtype"). */
public enum DimMappTypeEnum {
    SIMPLE("1"),
    COMBO("2"),
    SPECIAL("3"),
    TARGET_DEFAULT("4");

    private final String code;

    DimMappTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
