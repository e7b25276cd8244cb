/*
 * Holds a component in brief as a NamedItem with its catalog, template, type and properties, and
 * has no logic beyond getters and setters.
 */
package kd.fi.bcm.formplugin.excel.dto.fidm;

import kd.fi.bcm.formplugin.excel.dto.NamedItem;

/**
 * 组件(简要)
 */
public class ModuleSimple extends NamedItem {

    /**
     * Primitive longs, so a component with no catalog or template set reads as 0 for that id.
     */
    private long catalogId;
    private long templateId;
    private String type;
    private String typeNumber;
    private boolean status;
    /**
     * Kept as a raw string; no parsing or validation happens in this class.
     */
    private String properties;

    public long getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(long catalogId) {
        this.catalogId = catalogId;
    }

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTypeNumber() {
        return typeNumber;
    }

    public void setTypeNumber(String typeNumber) {
        this.typeNumber = typeNumber;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }
}
