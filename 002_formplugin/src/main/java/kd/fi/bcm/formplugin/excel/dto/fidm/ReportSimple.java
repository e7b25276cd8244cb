/*
 * Holds a report in brief as plain mutable properties with no logic; ids are primitive longs and
 * read as 0 when unset.
 */
package kd.fi.bcm.formplugin.excel.dto.fidm;

/**
 * 报告(简要)
 */
public class ReportSimple {

    private long id;
    private String name;
    private long templateId;
    /**
     * Defaults to false, so a report whose edit flag was never set reads as not editable.
     */
    private boolean canEdit;
    /**
     * An int rather than a boolean, so it holds a numeric status code and starts at 0.
     */
    private int status;
    private long entityId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public boolean isCanEdit() {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }
}
