/*
 * Extends the brief template with its description, permission class, catalog name, audit fields
 * and two dimension lists, and has no logic of its own. The fields sit on top of the catalog id,
 * dseq and status that TemplateSimple adds to NamedItem, so one object carries both the brief and
 * the full view of a template. Every field is read and written only through its own getter and
 * setter.
 */
package kd.fi.bcm.formplugin.excel.dto.fidm;

import java.util.Date;
import java.util.List;

/**
 * 报告模板
 */
public class Template extends TemplateSimple {

    private String description;
    /**
     * Holds both the permission class id and its number; nothing here keeps the two in step, so a
     * caller that changes one must set the other itself.
     */
    private long permClassId;
    private String permClassNumber;
    private String catalogName;
    /**
     * Both dates are kept as the Date objects the caller passes in, so mutating them afterwards
     * changes this template.
     */
    private Date createTime;
    private String creator;
    private Date modifyTime;
    private String modifier;
    private boolean hasReportNameRule;
    /**
     * The two lists are separate fields: one for the template's dimensions and one for its
     * parameter dimensions.
     */
    private List<TemplateDimension> templateDimensions;
    private List<TemplateDimension> templateParamDimensions;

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

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public boolean isHasReportNameRule() {
        return hasReportNameRule;
    }

    public void setHasReportNameRule(boolean hasReportNameRule) {
        this.hasReportNameRule = hasReportNameRule;
    }

    public List<TemplateDimension> getTemplateDimensions() {
        return templateDimensions;
    }

    /**
     * Stores the caller's list itself, not a copy, so elements added or removed through either
     * reference show up in the other; the list is null until set.
     */
    public void setTemplateDimensions(List<TemplateDimension> templateDimensions) {
        this.templateDimensions = templateDimensions;
    }

    public List<TemplateDimension> getTemplateParamDimensions() {
        return templateParamDimensions;
    }

    /**
     * Like the setter above, this keeps the caller's list rather than a copy.
     */
    public void setTemplateParamDimensions(List<TemplateDimension> templateParamDimensions) {
        this.templateParamDimensions = templateParamDimensions;
    }
}
