/*
 * Holds one report's full record on top of ReportSimple: ordering, the template and catalog it
 * belongs to, document locations, archive and attachment flags, the year, period, scenario and
 * version ids, extra parameter data and dimensions, and a who-and-when pair for steps such as
 * create, modify, submit, callback, review, cancel review, archive and cancel archive. Each getter
 * returns its field as stored and each setter overwrites it with no validation, copying or state
 * check, so nothing here enforces lifecycle order or keeps flags and timestamps consistent; that
 * is up to the code that fills the object.
 */
package kd.fi.bcm.formplugin.excel.dto.fidm;

import java.util.Date;
import java.util.List;

/**
 * Unset numeric ids default to 0, booleans to false and references to null, so a 0 id cannot be
 * told apart from one never set.
 */
public class  Report  extends ReportSimple{

    // 显示顺序
    private int dseq;
    //对应模板
    private String templateName;
    //对应模板目录ID
    private long templateCatalogId;
    //对应模板目录
    private String templateCatalogName;
    //显示文件地址
    private String docUrl;
    //完整路径
    private String fullUrl;
    //报表状态
    private boolean isArchived;
    //是否有附件
    private boolean attachmentflag;
    //对应年
    private  long yearId;
    //期间
    private long periodId;
    //场景
    private long scenarioId;
    //版本
    private long versionId;
    //附加日期
    private  long dataType;
    //附加信息名称
    private String param;
    //附加信息number
    private String paramNumber;
    //报表目录权限id
    private long permClassId ;
    //创建时间
    private Date createTime;
    //创建者
    private String creator;
    //修改时间
    private Date modifyTime;
    //修改人
    private String modifier;
    //上报时间
    private Date submitTime;
    //上报人
    private String submitter;
    //撤回上报时间
    private Date callbackTime;
    //撤回上报人
    private String callbacker;
    //审核时间
    private Date reviewTime;
    //审核
    private String reviewer;
    //取消审核时间
    private Date cancelReviewerTime;
    //取消审核人
    private String cancelReviewer;
    //归档时间
    private Date archiveTime;
    //归档人
    private String archiver;
    //取消归档时间
    private Date cancelArchiveTime;
    //取消归档人
    private String cancelArchiver;
    //附加维度信息成员
    private List<TemplateDimension> paramDimensions;


    /**
     * Returns the raw int, 0 by default; nothing here prevents duplicate or negative values.
     */
    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public long getTemplateCatalogId() {
        return templateCatalogId;
    }

    public void setTemplateCatalogId(long templateCatalogId) {
        this.templateCatalogId = templateCatalogId;
    }

    public String getTemplateCatalogName() {
        return templateCatalogName;
    }

    public void setTemplateCatalogName(String templateCatalogName) {
        this.templateCatalogName = templateCatalogName;
    }

    public String getDocUrl() {
        return docUrl;
    }

    public void setDocUrl(String docUrl) {
        this.docUrl = docUrl;
    }

    /**
     * Named getIsArchived rather than isArchived, so under JavaBeans naming this pair exposes a
     * property called isArchived, not archived, and tools that map by bean property names will use
     * that key.
     */
    public boolean getIsArchived() {
        return isArchived;
    }

    /**
     * The parameter is named archived, so the bare assignment writes the isArchived field without
     * needing this.
     */
    public void setIsArchived(boolean archived) {
        isArchived = archived;
    }

    /**
     * Unlike the archived flag, this uses the is prefix, so the bean property name here is
     * attachmentflag.
     */
    public boolean isAttachmentflag() {
        return attachmentflag;
    }

    public void setAttachmentflag(boolean attachmentflag) {
        this.attachmentflag = attachmentflag;
    }

    public long getYearId() {
        return yearId;
    }

    public void setYearId(long yearId) {
        this.yearId = yearId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public long getVersionId() {
        return versionId;
    }

    public void setVersionId(long versionId) {
        this.versionId = versionId;
    }

    /**
     * Returns the long exactly as set, 0 when unset; no conversion happens here.
     */
    public long getDataType() {
        return dataType;
    }

    public void setDataType(long dataType) {
        this.dataType = dataType;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getParamNumber() {
        return paramNumber;
    }

    public void setParamNumber(String paramNumber) {
        this.paramNumber = paramNumber;
    }

    public long getPermClassId() {
        return permClassId;
    }

    public void setPermClassId(long permClassId) {
        this.permClassId = permClassId;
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

    /**
     * Submit, callback, review, cancel review, archive and cancel archive each have an independent
     * time and person pair; setting one does not clear or check the others.
     */
    public Date getSubmitTime() {
        return submitTime;
    }

    public void setSubmitTime(Date submitTime) {
        this.submitTime = submitTime;
    }

    public String getSubmitter() {
        return submitter;
    }

    public void setSubmitter(String submitter) {
        this.submitter = submitter;
    }

    public Date getCallbackTime() {
        return callbackTime;
    }

    public void setCallbackTime(Date callbackTime) {
        this.callbackTime = callbackTime;
    }

    public String getCallbacker() {
        return callbacker;
    }

    public void setCallbacker(String callbacker) {
        this.callbacker = callbacker;
    }

    public Date getReviewTime() {
        return reviewTime;
    }

    public void setReviewTime(Date reviewTime) {
        this.reviewTime = reviewTime;
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }

    public Date getCancelReviewerTime() {
        return cancelReviewerTime;
    }

    public void setCancelReviewerTime(Date cancelReviewerTime) {
        this.cancelReviewerTime = cancelReviewerTime;
    }

    public String getCancelReviewer() {
        return cancelReviewer;
    }

    public void setCancelReviewer(String cancelReviewer) {
        this.cancelReviewer = cancelReviewer;
    }

    /**
     * Returns the stored Date itself, not a copy, so mutating the result changes this report's
     * archive time; the same holds for every Date getter here.
     */
    public Date getArchiveTime() {
        return archiveTime;
    }

    public void setArchiveTime(Date archiveTime) {
        this.archiveTime = archiveTime;
    }

    public String getArchiver() {
        return archiver;
    }

    public void setArchiver(String archiver) {
        this.archiver = archiver;
    }

    public Date getCancelArchiveTime() {
        return cancelArchiveTime;
    }

    public void setCancelArchiveTime(Date cancelArchiveTime) {
        this.cancelArchiveTime = cancelArchiveTime;
    }

    public String getCancelArchiver() {
        return cancelArchiver;
    }

    public void setCancelArchiver(String cancelArchiver) {
        this.cancelArchiver = cancelArchiver;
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

    public String getFullUrl() {
        return fullUrl;
    }

    public void setFullUrl(String fullUrl) {
        this.fullUrl = fullUrl;
    }

    /**
     * Returns the stored list reference, null until setParamDimensions is called, so callers must
     * handle null before iterating.
     */
    public List<TemplateDimension> getParamDimensions() {
        return paramDimensions;
    }

    /**
     * Keeps the caller's list without copying; adding or removing elements through either
     * reference affects both.
     */
    public void setParamDimensions(List<TemplateDimension> paramDimensions) {
        this.paramDimensions = paramDimensions;
    }
}
