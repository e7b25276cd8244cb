/*
 * Catalog tree node that adds a long number to the TreeItem fields; Catalog and ChapterCatalog
 * extend it.
 */
package kd.fi.bcm.formplugin.excel.dto.fidm;

import kd.fi.bcm.formplugin.excel.dto.TreeItem;

/**
 * 模板目录(简要)
 */
public class CatalogSimple extends TreeItem {

    private String longNumber;

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }
}
