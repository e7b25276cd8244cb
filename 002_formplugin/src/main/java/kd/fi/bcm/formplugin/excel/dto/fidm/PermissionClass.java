/*
 * Holds one permission class as plain mutable properties with no logic; each field is read and
 * written only through its own getter and setter.
 */
package kd.fi.bcm.formplugin.excel.dto.fidm;

import java.util.Date;

/**
 * 权限类
 */
public class PermissionClass {

    /**
     * A primitive long, so an unset id reads as 0.
     */
    private long id;
    private String number;
    private String remark;
    private String modifier;
    /**
     * The setter keeps the caller's Date object itself, so later changes to that object show
     * through the getter.
     */
    private Date modifyTime;
    /**
     * Defaults to false, so a permission class that was never filled in reads as having no right.
     */
    private boolean hasRight;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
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

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }
}
