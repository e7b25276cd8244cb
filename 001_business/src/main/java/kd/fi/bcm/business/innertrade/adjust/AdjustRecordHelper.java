package kd.fi.bcm.business.innertrade.adjust;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Generates and removes the eliminations of inner-trade reports.
 */
public class AdjustRecordHelper {

    private AdjustRecordHelper() {
    }

    /** Eliminations of every inner-trade report of the merge org in the period, for one process. */
    public static Map<String, String> generateAdj4SmartMerge(long modelId, long scenarioId, long yearId, long periodId, Long currencyId,
            long mergeOrgId, Long processId) {
        QFilter qf = new QFilter("model", "=", modelId).and("entity", "=", mergeOrgId).and("scenario", "=", scenarioId)
                .and("year", "=", yearId).and("period", "=", periodId);
        // Templates come from the merge org's report rows in the period. The set drops repeats,
        // and no rows gives an empty set.
        Set<Long> templateIds = QueryServiceHelper.query("bcm_intrreportentity", "papertemplate", qf.toArray()).stream()
                .map(e -> e.getLong("papertemplate")).collect(Collectors.toSet());
        AdjustICContext ctx = new AdjustICContext(modelId, templateIds, scenarioId, yearId, periodId, currencyId, mergeOrgId,
                Collections.singleton(processId));
        return new AdjustRecordService(ctx).generateAdjustInfo();
    }

    /** Removes the eliminations generated from a report that is sent back. */
    public static Map<String, String> deleteAdjustForBack(long modelId, long templateId, long scenarioId, long yearId, long periodId,
            long currencyId, long mergeOrgId) {
        AdjustICContext ctx = new AdjustICContext(modelId, Collections.singleton(templateId), scenarioId, yearId, periodId, currencyId,
                mergeOrgId, Collections.emptySet());
        return new AdjustRecordService(ctx).deleteAdjustForBack();
    }
}
