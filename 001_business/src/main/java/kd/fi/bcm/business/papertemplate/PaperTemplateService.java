package kd.fi.bcm.business.papertemplate;

import kd.fi.bcm.common.enums.TemplateCatalogEnum;

public class PaperTemplateService {

    private PaperTemplateService() {
    }

    /**
     * The preset catalog a catalog belongs to: the first part of its long number after the root
     * ("root!PRTADJUST!..." belongs to PRTADJUST); null when it is under none of them.
     */
    public static TemplateCatalogEnum getCatalogEnumByLongnumber(String longNumber) {
        // A null long number belongs to no catalog.
        if (longNumber == null) {
            return null;
        }
        // Parts are checked in order, so the first preset number after the root wins. ROOT itself
        // never matches.
        for (String part : longNumber.split("!")) {
            for (TemplateCatalogEnum e : TemplateCatalogEnum.values()) {
                if (e != TemplateCatalogEnum.ROOT && e.getNumber().equals(part)) {
                    return e;
                }
            }
        }
        return null;
    }
}
