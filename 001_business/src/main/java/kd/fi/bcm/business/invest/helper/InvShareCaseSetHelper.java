package kd.fi.bcm.business.invest.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Which share case each merge node uses (bcm_invsharecaseset).
 */
public class InvShareCaseSetHelper {

    private InvShareCaseSetHelper() {
    }

    /** merge node (base) id -> share case id, for the nodes that have one. */
    public static Map<Long, Long> findShareCaseByOrg(Long modelId, Long scenarioId, Set<Long> orgIds) {
        QFilter qf = new QFilter("model", "=", modelId).and("scenario", "=", scenarioId).and("org", "in", orgIds);
        // Nodes with no row stay out of the map, so get returns null for them.
        Map<Long, Long> result = new HashMap<>(orgIds.size());
        for (DynamicObject row : QueryServiceHelper.query("bcm_invsharecaseset", "org,sharecase", qf.toArray())) {
            // If a node has several rows, the last one read wins.
            result.put(row.getLong("org"), row.getLong("sharecase"));
        }
        return result;
    }
}
