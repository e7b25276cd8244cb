/*
 * Pairs each preset catalog number with the template type code of its templates.
 */
package kd.fi.bcm.common.enums;

/** Preset template catalogs and the template type each holds. */
public enum TemplateCatalogEnum {
    /**
     * Catalog numbers here equal their constant names except ROOT, whose number is lowercase.
     */
    ROOT("root", ""),
    PRTADJUST("PRTADJUST", "1"),
    INNERTRADE("INNERTRADE", "2"),
    INVELIM("INVELIM", "3");

    private final String number;
    private final String templatetype;

    TemplateCatalogEnum(String number, String templatetype) {
        this.number = number;
        this.templatetype = templatetype;
    }

    public String getNumber() {
        return number;
    }

    public String getTemplatetype() {
        return templatetype;
    }
}
