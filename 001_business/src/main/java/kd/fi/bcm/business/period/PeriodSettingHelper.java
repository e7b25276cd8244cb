package kd.fi.bcm.business.period;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;

/**
 * Period status of orgs (bcm_periodmanager: model, org, scenario, year, period and the status
 * flags, such as datastatus for data and entrystatus for adjustments). A period is open for an org
 * when its row has the flag set.
 */
public class PeriodSettingHelper {

    private static final String ENTITY = "bcm_periodmanager";

    private PeriodSettingHelper() {
    }

    private static QFilter baseFilter(Long modelId, Collection<String> orgNums, Collection<Long> sceneIds, Collection<Long> fyIds, Collection<Long> periodIds) {
        // A row must match the model and one value of each collection.
        return new QFilter("model", "=", modelId).and("org.number", "in", orgNums).and("scenario", "in", sceneIds)
                .and("year", "in", fyIds).and("period", "in", periodIds);
    }

    /** Numbers of the orgs whose status field is open in the scenario, year and period. */
    public static Set<String> batchSelectPeriodStatusOpen(Long modelId, Set<String> orgNums, Long sceneId, Long fyId, Long periodId, String statusField) {
        // Only org numbers found with the flag set go in; an org with no row for the period counts
        // as closed.
        Set<String> result = new HashSet<>(16);
        QFilter qf = baseFilter(modelId, orgNums, Collections.singleton(sceneId), Collections.singleton(fyId),
                Collections.singleton(periodId)).and(statusField, "=", true);
        QueryServiceHelper.query(ENTITY, "org.number", qf.toArray()).forEach(e -> result.add(e.getString("org.number")));
        return result;
    }

    public static boolean checkPeriodStatus(Long modelId, String orgNum, Long sceneId, Long fyId, Long periodId, String statusField) {
        // An org without a matching row counts as closed, the same as one whose flag is off.
        return batchSelectPeriodStatusOpen(modelId, Collections.singleton(orgNum), sceneId, fyId, periodId, statusField).contains(orgNum);
    }

    /**
     * "orgNumber;scenarioId" to whether the status is open in every given year and period of that
     * scenario.
     */
    public static Map<String, Boolean> batchCheckPeriodStatus2(Long modelId, Set<String> orgNums, Set<Long> sceneIds, Set<Long> fyIds, Set<Long> periodIds, String statusField) {
        Map<String, Integer> openCount = new HashMap<>(16);
        QFilter qf = baseFilter(modelId, orgNums, sceneIds, fyIds, periodIds).and(statusField, "=", true);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "org.number,scenario", qf.toArray())) {
            // Counts the open rows per org and scenario across all the given years and periods;
            // the key must keep the "org;scenario" format built below.
            openCount.merge(row.getString("org.number") + ";" + row.getLong("scenario"), 1, Integer::sum);
        }
        // The count assumes one row per org, scenario, year and period: 2 years and 3 periods need
        // 6 open rows. With an empty year or period set this is 0, so every key comes out true.
        int needed = fyIds.size() * periodIds.size();
        Map<String, Boolean> result = new HashMap<>(16);
        for (String org : orgNums) {
            for (Long scene : sceneIds) {
                String key = org + ";" + scene;
                // Each org and scenario gets a key, so orgs with no open row map to false rather
                // than being left out.
                result.put(key, openCount.getOrDefault(key, 0) >= needed);
            }
        }
        return result;
    }

    /** p1: data period open, p2: adjustment period open. */
    public static Pair<Boolean, Boolean> batchSelectPeriodStatusOpenbyUntreated(Long modelId, String orgNum, Long sceneId, Long fyId, Long periodId) {
        // This runs two separate queries, one per status flag.
        return Pair.onePair(checkPeriodStatus(modelId, orgNum, sceneId, fyId, periodId, "datastatus"),
                checkPeriodStatus(modelId, orgNum, sceneId, fyId, periodId, "entrystatus"));
    }
}
