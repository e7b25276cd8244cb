/*
 * Holds the adjustment catalog type and builds a filter from it.
 */
package kd.fi.bcm.common.enums;

import kd.bos.orm.query.QFilter;

public enum TemplateCatalogTypeEnum {
    ADJCATALOG(1);

    private final int type;

    TemplateCatalogTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** Template catalogs (not adjustment catalogs), or the root. */
    public static QFilter getTemplateCalcogFilter() {
        // The or admits parent id 0 even for adjustment catalogs; the type is compared as the text
        // "1".
        return new QFilter("catalogtype", "!=", String.valueOf(ADJCATALOG.type)).or("parent.id", "=", 0L);
    }
}
