package kd.fi.bcm.business.formula.calculate.adjust;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * The organisation paths a recomputed entry is summed over: for each detail unit, the chain of
 * units from it up towards the merge node. A unit without a chain is a real path of its own; a
 * chain reads as its unit numbers joined by "_" (nearest first), ending with the detail unit.
 */
public class AggFactorPath {

    /**
     * A shared mutable instance: adding to it or clearing it changes it for every user.
     */
    public static final AggFactorPath emptyOrgAggPath = new AggFactorPath();

    private final Map<String, List<String>> chains = new LinkedHashMap<>();
    private final Set<String> realOrgs = new HashSet<>();

    public void addOrgAggPath(IDNumberTreeNode node, String detailOrg) {
        if (node == null) {
            realOrgs.add(detailOrg);
        } else {
            // Each call appends one unit number, so the joined path follows call order; add from
            // the nearest unit upwards.
            chains.computeIfAbsent(detailOrg, k -> new ArrayList<>()).add(node.getNumber());
        }
    }

    public void mergeOrgAggPath(AggFactorPath other) {
        realOrgs.addAll(other.realOrgs);
        other.chains.forEach((k, v) -> chains.computeIfAbsent(k, x -> new ArrayList<>()).addAll(v));
    }

    public void clear() {
        chains.clear();
        realOrgs.clear();
    }

    public Set<String> getRealOrgPathOrg() {
        Set<String> set = new HashSet<>(realOrgs);
        set.addAll(chains.keySet());
        return Collections.unmodifiableSet(set);
    }

    public Set<String> getVirtualOrgPathSet() {
        Set<String> set = new HashSet<>(realOrgs);
        chains.forEach((org, numbers) -> {
            List<String> path = new ArrayList<>(numbers);
            path.add(org);
            // For example, the chain [B, A] for detail unit D becomes "B_A_D"; a real unit appears
            // as its number alone.
            set.add(String.join("_", path));
        });
        return set;
    }
}
