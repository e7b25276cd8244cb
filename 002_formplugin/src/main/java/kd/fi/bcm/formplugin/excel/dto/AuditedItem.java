/*
 * Adds creator, modifier and their times to NamedItem's id, number and name, and only stores what
 * it is given.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

/**
 * 编码、名称对象,带创建人/修改人与时间
 */
public class AuditedItem extends NamedItem {

    private String creator;
    /**
     * The setters keep the Date reference the caller passes, so later changes to that Date object
     * show through the getters.
     */
    private Date createTime;
    private String modifier;
    private Date modifyTime;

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
