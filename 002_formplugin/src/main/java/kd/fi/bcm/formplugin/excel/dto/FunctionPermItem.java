/*
 * Pairs a form number with a permission item number plus a result flag; the two numbers are fixed
 * at construction and only the flag can change.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * 功能权限项: 表单编码与权限项编码, 默认有权限。
 */
public class FunctionPermItem {

    private String entityNumber;
    private String itemNumber;
    private boolean hasPerm = true;

    public FunctionPermItem(String entityNumber, String itemNumber) {
        this.entityNumber = entityNumber;
        this.itemNumber = itemNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public boolean isHasPerm() {
        return hasPerm;
    }

    public void setHasPerm(boolean hasPerm) {
        this.hasPerm = hasPerm;
    }
}
