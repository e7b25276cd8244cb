package kd.fi.bcm.business.bizrule.extendscript;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * A query of extended data built by a rule script: besides the member filter it knows the
 * comparison used for each dimension ("in", "not in" ...), the script's outline and the members
 * that are fixed (one member asked for).
 */
public class QueryCommand extends EdQueryComInfo {

    private final IOutline outline;
    private final Map<String, String> dimQcpMap;

    public QueryCommand(String showNumber, String extGroup, String datamodel, IOutline outline, Map<String, String> dimQcpMap) {
        super(showNumber, extGroup, datamodel);
        this.outline = outline;
        this.dimQcpMap = dimQcpMap;
    }

    public IOutline getOutline() {
        return outline;
    }

    public Map<String, String> getDimQcpMap() {
        return dimQcpMap;
    }

    /** Dimensions filtered to exactly one member with "in" or "=", and that member. */
    public Map<String, String> getFixDims() {
        // A dimension counts as fixed only when it has a single entry with no comma and an "in"
        // (any case) or "=" comparison. Entity [E01] with "in" gives Entity=E01; [E01,E02] or "not
        // in" gives nothing. dimQcpMap must not be null here.
        Map<String, String> fix = new HashMap<>();
        getDimFilter().forEach((dim, members) -> {
            String qcp = dimQcpMap.get(dim);
            if (members != null && members.length == 1 && !members[0].contains(",") && ("in".equalsIgnoreCase(qcp) || "=".equals(qcp))) {
                fix.put(dim, members[0]);
            }
        });
        return fix;
    }
}
