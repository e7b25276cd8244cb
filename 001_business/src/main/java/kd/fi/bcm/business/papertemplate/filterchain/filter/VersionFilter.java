package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.HashSet;
import java.util.Set;

import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.papertemplate.filterchain.AbstractPaperFilter;

/**
 * Replaces each template by the version of its group that is valid in the year and period.
 */
public class VersionFilter extends AbstractPaperFilter {

    private final Long yearId;
    private final Long periodId;

    public VersionFilter(Long yearId, Long periodId) {
        this.yearId = yearId;
        this.periodId = periodId;
    }

    @Override
    public Set<Long> doFilter(Set<Long> tmplIds) {
        // Only the map's values are kept, and in a set, so input templates that resolve to the
        // same version yield a single id.
        return new HashSet<>(IntrTemplateHelper.getRightTplIdByVersioned(getCommonParam().getModelId(), yearId, periodId, tmplIds).values());
    }
}
