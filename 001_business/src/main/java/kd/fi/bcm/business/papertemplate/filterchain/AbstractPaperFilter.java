package kd.fi.bcm.business.papertemplate.filterchain;

import java.util.Set;

/**
 * One link of a template-id filter chain. A narrowing filter keeps part of the ids it is given; an
 * addition filter (isAddFilter) may add ids.
 */
public abstract class AbstractPaperFilter {

    /**
     * Null until setCommonParam is called; the filters shown read it and fail before that.
     */
    private PaperFilterParam commonParam;

    /**
     * Takes the ids passed along the chain and returns the ids to pass on.
     */
    public abstract Set<Long> doFilter(Set<Long> tmplIds);

    /**
     * Narrowing by default; addition filters override this to return true.
     */
    public boolean isAddFilter() {
        return false;
    }

    public PaperFilterParam getCommonParam() {
        return commonParam;
    }

    public void setCommonParam(PaperFilterParam commonParam) {
        this.commonParam = commonParam;
    }
}
