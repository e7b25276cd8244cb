/*
 * Full chapter: the summary fields of ChapterSimple plus permission class, catalog name,
 * description, four addresses, audit data, commit and send-back data, and the modules it uses.
 */
package kd.fi.bcm.formplugin.excel.dto.fidm;

import java.util.Date;
import java.util.List;

/**
 * 章节
 */
public class Chapter extends ChapterSimple {

    /**
     * Permission class by id and by number, as in Catalog and ChapterCatalog; nothing here keeps
     * them consistent.
     */
    private long permClassId;
    private String permClassNumber;
    /**
     * Display name of the catalog whose id is held in ChapterSimple.catalogId.
     */
    private String catalogName;
    private String description;
    /**
     * url and previewUrl sit beside fullUrl and previewFullUrl; all four are stored as given, and
     * none is derived from another.
     */
    private String url;
    private String previewUrl;
    private String fullUrl;
    private String previewFullUrl;
    /**
     * Creator, modifier and their times repeat AuditedItem's fields because this class extends
     * ChapterSimple instead.
     */
    private String creator;
    private Date createTime;
    private String modifier;
    private Date modifyTime;
    /**
     * Who committed and when; the state itself is ChapterSimple.commitStatus.
     */
    private String commitor;
    private Date commitTime;
    /**
     * Who sent the chapter back and when, stored independently of the commit fields.
     */
    private String sendBacker;
    private Date sendBackTime;
    /**
     * Module references, each with its own dseq; the list is kept in the order given, not sorted.
     */
    private List<ChapterModule> modules;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public String getFullUrl() {
        return fullUrl;
    }

    public void setFullUrl(String fullUrl) {
        this.fullUrl = fullUrl;
    }

    public String getPreviewFullUrl() {
        return previewFullUrl;
    }

    public void setPreviewFullUrl(String previewFullUrl) {
        this.previewFullUrl = previewFullUrl;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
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

    public String getCommitor() {
        return commitor;
    }

    public void setCommitor(String commitor) {
        this.commitor = commitor;
    }

    public Date getCommitTime() {
        return commitTime;
    }

    public void setCommitTime(Date commitTime) {
        this.commitTime = commitTime;
    }

    public String getSendBacker() {
        return sendBacker;
    }

    public void setSendBacker(String sendBacker) {
        this.sendBacker = sendBacker;
    }

    public Date getSendBackTime() {
        return sendBackTime;
    }

    public void setSendBackTime(Date sendBackTime) {
        this.sendBackTime = sendBackTime;
    }

    public List<ChapterModule> getModules() {
        return modules;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show through getModules.
     */
    public void setModules(List<ChapterModule> modules) {
        this.modules = modules;
    }
}
