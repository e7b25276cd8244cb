/*
 * Full template catalog node: the tree fields and long number of CatalogSimple plus description,
 * permission class, parent name and audit data.
 */
package kd.fi.bcm.formplugin.excel.dto.fidm;

import java.util.Date;

/**
 * 模板目录
 */
public class Catalog extends CatalogSimple {

    private String description;
    /**
     * Permission class is given both by id and by number; nothing here keeps the two in step.
     */
    private long permClassId;
    private String permClassNumber;
    /**
     * Parent's display name, held next to the parent id inherited from TreeItem.
     */
    private String parentName;
    /**
     * Creator, modifier and their times repeat AuditedItem's fields because this class extends
     * CatalogSimple instead.
     */
    private String creator;
    private Date createTime;
    private String modifier;
    private Date modifyTime;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
