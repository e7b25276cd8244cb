/*
 * Holds one insertable chart as plain mutable properties with no logic, read and written only
 * through its getters and setters.
 */
package kd.fi.bcm.formplugin.excel.dto.fidm;

/**
 * 可插入的图表类型
 */
public class Chart {

    private String number;
    private String name;
    private String type;
    private String formId;
    /**
     * The setter keeps the caller's array itself and the getter returns that same array, so
     * changing its elements on either side changes what this object holds.
     */
    private String[] datasetTypes;
    private String scope;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String[] getDatasetTypes() {
        return datasetTypes;
    }

    public void setDatasetTypes(String[] datasetTypes) {
        this.datasetTypes = datasetTypes;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
