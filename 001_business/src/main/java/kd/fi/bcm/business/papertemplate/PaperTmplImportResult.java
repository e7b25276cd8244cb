/*
 * Serializable container that groups import outcomes into three lists of PaperTmplImportInfo:
 * imported, needing an update of an existing group, and failed. The importer fills the lists
 * through the setters and the caller reads them back.
 */
package kd.fi.bcm.business.papertemplate;

import java.io.Serializable;
import java.util.List;

/**
 * Outcome of a template import: the templates imported, those that updated an existing template
 * group and those that failed.
 */
public class PaperTmplImportResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each list is null until set, and the shown code stores and returns the caller's list
     * reference rather than a copy.
     */
    private List<PaperTmplImportInfo> successTmpls;
    private List<PaperTmplImportInfo> needUpdateTmpls;
    private List<PaperTmplImportInfo> failTmpls;

    public List<PaperTmplImportInfo> getSuccessTmpls() {
        return successTmpls;
    }

    public void setSuccessTmpls(List<PaperTmplImportInfo> successTmpls) {
        this.successTmpls = successTmpls;
    }

    public List<PaperTmplImportInfo> getNeedUpdateTmpls() {
        return needUpdateTmpls;
    }

    public void setNeedUpdateTmpls(List<PaperTmplImportInfo> needUpdateTmpls) {
        this.needUpdateTmpls = needUpdateTmpls;
    }

    public List<PaperTmplImportInfo> getFailTmpls() {
        return failTmpls;
    }

    public void setFailTmpls(List<PaperTmplImportInfo> failTmpls) {
        this.failTmpls = failTmpls;
    }
}
