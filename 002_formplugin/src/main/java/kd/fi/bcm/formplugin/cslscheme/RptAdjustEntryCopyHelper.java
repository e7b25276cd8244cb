package kd.fi.bcm.formplugin.cslscheme;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Currencies of the adjustment entries of a merge node.
 */
public class RptAdjustEntryCopyHelper {

    /**
     * The currencies the entries of the merge node are converted to: those of its member
     * organisations and its own. A report adjustment ("1") is kept in the merge node's currency
     * only.
     */
    public static Set<Long> getMultipleCurrency(Long modelId, Long mergeId, String bussnesstype) {
        // Keeps the query's order, and repeated currencies collapse to one.
        Set<Long> currencies = new LinkedHashSet<>(8);
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("id", "=", mergeId));
        if (!"1".equals(bussnesstype)) {
            // Besides the node itself, only its direct children (parent = mergeId) are read, not
            // deeper descendants.
            filter = new QFilter("model", "=", modelId).and(new QFilter("parent", "=", mergeId).or(new QFilter("id", "=", mergeId)));
        }
        QueryServiceHelper.query("bcm_entitymembertree", "currency", filter.toArray())
                .forEach(row -> currencies.add(row.getLong("currency")));
        // A currency id of 0 is dropped, so a node whose members have no currency yields an empty
        // set.
        currencies.remove(0L);
        return currencies;
    }
}
