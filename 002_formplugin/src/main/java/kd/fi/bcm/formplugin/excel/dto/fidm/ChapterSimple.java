/*
 * Summary of a chapter: id, number and name plus order, linked template and report ids, check and
 * enable flags, commit status and owning catalog id.
 */
package kd.fi.bcm.formplugin.excel.dto.fidm;

import kd.fi.bcm.formplugin.excel.dto.NamedItem;

/**
 * 章节(简要)
 */
public class ChapterSimple extends NamedItem {

    private int dseq;
    private long templateId;
    private long reportId;
    /**
     * Read through getIsCheck, so its bean property is isCheck, while enable is read through
     * isEnable and its property is enable.
     */
    private boolean isCheck;
    private boolean enable;
    /**
     * Commit state held as a string; Chapter adds who committed and when.
     */
    private String commitStatus;
    /**
     * Links the chapter to its catalog by id; Chapter adds the catalog's name.
     */
    private long catalogId;

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public long getReportId() {
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public boolean getIsCheck() {
        return isCheck;
    }

    public void setIsCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getCommitStatus() {
        return commitStatus;
    }

    public void setCommitStatus(String commitStatus) {
        this.commitStatus = commitStatus;
    }

    public long getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(long catalogId) {
        this.catalogId = catalogId;
    }
}
