/*
 * Holds one disclosure model as a NamedItem with plain mutable properties and no logic. Numeric
 * and boolean fields are primitives, so unset values read as 0 or false, while the string and date
 * fields read as null.
 */
package kd.fi.bcm.formplugin.excel.dto.fidm;

import java.util.Date;

import kd.fi.bcm.formplugin.excel.dto.NamedItem;

/**
 * 披露模型
 */
public class Model extends NamedItem {

    private String showNumber;
    /**
     * Primitive ints, so an unset model type or app type reads as 0 and cannot be told apart from
     * a real 0.
     */
    private int modelType;
    private long modelId;
    private boolean status;
    private int appType;
    private String modelSourceType;
    /**
     * A String, unlike the boolean status and isAdmin, so its value is stored as given and no true
     * or false reading is applied here.
     */
    private String isCurrent;
    /**
     * The setter keeps the caller's Date object and the getter returns that same object, so
     * mutating it on either side changes this model.
     */
    private Date modifyTime;
    private boolean isAdmin;

    public String getShowNumber() {
        return showNumber;
    }

    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    public int getModelType() {
        return modelType;
    }

    public void setModelType(int modelType) {
        this.modelType = modelType;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public int getAppType() {
        return appType;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public String getModelSourceType() {
        return modelSourceType;
    }

    public void setModelSourceType(String modelSourceType) {
        this.modelSourceType = modelSourceType;
    }

    public String getIsCurrent() {
        return isCurrent;
    }

    public void setIsCurrent(String isCurrent) {
        this.isCurrent = isCurrent;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * Named getIsAdmin rather than isAdmin, so it returns the isAdmin field under a getter name
     * that starts with get.
     */
    public boolean getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }
}
