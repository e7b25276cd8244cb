/*
 * Holds one dataset as an AuditedItem with a few extra properties and no logic; each field is read
 * and written only through its own getter and setter.
 */
package kd.fi.bcm.formplugin.excel.dto.fidm;

import kd.fi.bcm.formplugin.excel.dto.AuditedItem;

/**
 * 数据集
 */
public class DataSet extends AuditedItem {

    /**
     * A primitive long, so a dataset whose chapter was never set reads as 0, not null.
     */
    private long chapterId;
    private String type;
    /**
     * Defaults to false until set.
     */
    private boolean status;
    private String scope;
    /**
     * Kept as an unparsed string; nothing here checks its format.
     */
    private String params;

    public long getChapterId() {
        return chapterId;
    }

    public void setChapterId(long chapterId) {
        this.chapterId = chapterId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }
}
