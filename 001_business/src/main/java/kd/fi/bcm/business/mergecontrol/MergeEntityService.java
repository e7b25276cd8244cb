package kd.fi.bcm.business.mergecontrol;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Org versioning in versioned (quote) scenarios: the orgs versioned for a period are listed in
 * bcm_mergeentityversion (model, scenario, year, period, org).
 */
public class MergeEntityService {

    private static final MergeEntityService INSTANCE = new MergeEntityService();

    private MergeEntityService() {
    }

    public static MergeEntityService getInstance() {
        return INSTANCE;
    }

    /** Whether the scenario is versioned, quoting another scenario for orgs not versioned. */
    public boolean isQuoteScene(Long modelId, Long scenarioId) {
        IDNumberTreeNode scene = MemberReader.findScenaMemberById(modelId, scenarioId);
        // False when the scenario member is not found, or its "isversioned" property is absent or
        // not Boolean TRUE.
        return scene != null && Boolean.TRUE.equals(scene.getProperty("isversioned"));
    }

    public String packKey(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        // Parts are joined by "_", so model 1, scenario 2, year 3, period 4 gives
        // "versionedOrgs_1_2_3_4". A null id shows as "null".
        return "versionedOrgs_" + modelId + "_" + scenarioId + "_" + yearId + "_" + periodId;
    }

    /** Numbers of the orgs versioned in the period. */
    public Set<String> getAllVersionedOrgs(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        QFilter qf = new QFilter("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId).and("period", "=", periodId);
        Set<String> result = new HashSet<>(16);
        // An org listed more than once in the period adds one number. The set is empty when no org
        // is versioned.
        QueryServiceHelper.query("bcm_mergeentityversion", "org.number", qf.toArray()).forEach(e -> result.add(e.getString("org.number")));
        return result;
    }

    /** Of the orgs, the numbers of those versioned in the period. */
    public Set<String> getVersionedOrgs(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds) {
        QFilter qf = new QFilter("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId).and("period", "=", periodId)
                .and("org", "in", orgIds);
        Set<String> result = new HashSet<>(16);
        // Only orgs in orgIds that have a version row for the period are returned, so the result
        // can be smaller than orgIds.
        QueryServiceHelper.query("bcm_mergeentityversion", "org.number", qf.toArray()).forEach(e -> result.add(e.getString("org.number")));
        return result;
    }
}
