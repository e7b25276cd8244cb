/*
 * Narrowing filter for the template-id chain that re-queries bcm_papertemplate for the given ids
 * and keeps those whose status matches the requested state.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.papertemplate.filterchain.AbstractPaperFilter;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Keeps the enabled templates (status 1), or the disabled ones.
 */
public class StatusFilter extends AbstractPaperFilter {

    private final boolean enable;

    public StatusFilter(boolean enable) {
        this.enable = enable;
    }

    @Override
    public Set<Long> doFilter(Set<Long> tmplIds) {
        QFBuilder qf = new QFBuilder("id", "in", tmplIds);
        // The status is compared as the string "1" or "0". Ids with no row in bcm_papertemplate
        // drop out of the result.
        qf.add("status", "=", enable ? "1" : "0");
        return QueryServiceHelper.query("bcm_papertemplate", "id", qf.toArray()).stream()
                .map(e -> e.getLong("id")).collect(Collectors.toSet());
    }
}
