/*
 * Three template kinds, each with a string code "1" to "3" and a catalog long number equal to its
 * constant name.
 */
package kd.fi.bcm.common.enums.papertemplate;

/** Kinds of paper template, with the long number of their catalog. */
public enum PaperTemplateTypeEnum {
    PRTADJUST("1", "PRTADJUST"),
    INNERTRADE("2", "INNERTRADE"),
    INVELIM("3", "INVELIM");

    private final String code;
    private final String catalogLongNumber;

    PaperTemplateTypeEnum(String code, String catalogLongNumber) {
        this.code = code;
        this.catalogLongNumber = catalogLongNumber;
    }

    public String getCode() {
        return code;
    }

    public String getCatalogLongNumber() {
        return catalogLongNumber;
    }
}
