/*
 * Narrowing filter for the template-id chain that delegates to the paper-template helper, passing
 * the chain's model plus this filter's year and period ids.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.Set;

import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.papertemplate.filterchain.AbstractPaperFilter;

/**
 * Keeps the templates whose effective range covers the year and period.
 */
public class YearPeriodFilter extends AbstractPaperFilter {

    private final Long yearId;
    private final Long periodId;

    public YearPeriodFilter(Long yearId, Long periodId) {
        this.yearId = yearId;
        this.periodId = periodId;
    }

    @Override
    public Set<Long> doFilter(Set<Long> tmplIds) {
        // The common parameter must be set before this call, since the model id is read from it.
        return PaperTemplateHelper.queryEffectiveTmpls(getCommonParam().getModelId(), yearId, periodId, tmplIds);
    }
}
