/*
 * Chapter category node: CatalogSimple's tree fields and long number plus parent name, permission
 * class and description, without Catalog's audit fields.
 */
package kd.fi.bcm.formplugin.excel.dto.fidm;

/**
 * 章节分类
 */
public class ChapterCatalog extends CatalogSimple {

    private String parentName;
    /**
     * Permission class both as id and as number; nothing here keeps the two consistent.
     */
    private long permClassId;
    private String permClassNumber;
    private String description;

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public long getPermClassId() {
        return permClassId;
    }

    public void setPermClassId(long permClassId) {
        this.permClassId = permClassId;
    }

    public String getPermClassNumber() {
        return permClassNumber;
    }

    public void setPermClassNumber(String permClassNumber) {
        this.permClassNumber = permClassNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
