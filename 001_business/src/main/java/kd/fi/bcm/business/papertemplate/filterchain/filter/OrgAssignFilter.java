/*
 * Narrowing filter for the template-id chain that asks the intertrade template helper which of the
 * given templates are dispensed to the filter's orgs, within the chain's model.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.HashSet;
import java.util.Set;

import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.papertemplate.filterchain.AbstractPaperFilter;

/**
 * Keeps the templates assigned to any of the given orgs.
 */
public class OrgAssignFilter extends AbstractPaperFilter {

    private final Set<Long> orgIds;

    public OrgAssignFilter(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    @Override
    public Set<Long> doFilter(Set<Long> tmplIds) {
        // The helper returns a map, and only its values are kept as template ids. The HashSet
        // removes duplicates when several keys point to the same template.
        return new HashSet<>(IntrTemplateHelper.queryDispensedTmpls(getCommonParam().getModelId(), orgIds, tmplIds).values());
    }
}
