/*
 * Holds one global variable as an AuditedItem with its type, scope, permission class, dimension,
 * default value and enum entries, and has no logic beyond getters and setters. Ids are primitive
 * longs that read as 0 when unset.
 */
package kd.fi.bcm.formplugin.excel.dto.fidm;

import java.util.List;

import kd.fi.bcm.formplugin.excel.dto.AuditedItem;

/**
 * 全局变量
 */
public class Variable extends AuditedItem {

    private long chapterId;
    private String type;
    private String scope;
    /**
     * A primitive long, so a variable with no permission class set reads as 0.
     */
    private long permClassId;
    private String describe;
    /**
     * A primitive long, so a variable not bound to a dimension reads as 0.
     */
    private long dimId;
    /**
     * Kept as a String whatever the variable's type.
     */
    private String defaultValue;
    /**
     * The setter keeps the caller's list itself, so later changes to that list show through
     * getEnums; the list is null until set.
     */
    private List<VariableEnum> enums;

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

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public long getPermClassId() {
        return permClassId;
    }

    public void setPermClassId(long permClassId) {
        this.permClassId = permClassId;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public long getDimId() {
        return dimId;
    }

    public void setDimId(long dimId) {
        this.dimId = dimId;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List<VariableEnum> getEnums() {
        return enums;
    }

    public void setEnums(List<VariableEnum> enums) {
        this.enums = enums;
    }
}
