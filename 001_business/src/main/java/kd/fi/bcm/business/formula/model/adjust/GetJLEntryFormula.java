package kd.fi.bcm.business.formula.model.adjust;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.formula.model.VFormula;

/**
 * GetJLEntry(merge, mergescope, dimension members, computetype): the recomputed adjustment entry
 * amount, summed over the organisation paths the formula aggregates.
 */
public class GetJLEntryFormula extends VFormula {

    private String aggScopeStr;

    /** Sums the result cells whose key names one of the paths (all cells when there is none). */
    public void fillBack(Map<String, Object> result, Set<String> orgPaths) {
        BigDecimal sum = null;
        for (Map.Entry<String, Object> e : result.entrySet()) {
            // A path matches when it appears anywhere in the key text, so a shorter path can match
            // several keys. Null values are skipped.
            if (e.getValue() == null || !orgPaths.isEmpty() && orgPaths.stream().noneMatch(p -> e.getKey().contains(p))) {
                continue;
            }
            // A value that is not a BigDecimal is parsed from its text; non-numeric text throws.
            BigDecimal v = e.getValue() instanceof BigDecimal ? (BigDecimal) e.getValue() : new BigDecimal(e.getValue().toString());
            sum = sum == null ? v : sum.add(v);
        }
        // Paths are joined in the set's iteration order.
        aggScopeStr = orgPaths.isEmpty() ? "" : String.join(",", orgPaths);
        // No matching cell leaves the value null.
        setValue(sum);
    }

    public String getAggScopeStr() {
        return aggScopeStr;
    }
}
