/*
 * Updates the check status of reports after their check results change. Each distinct (entity,
 * template) among the changed rows gets one existence query against bcm_chkreport in the same
 * model, scenario, year and period, looking for any result that is not a pass. Only the pairs with
 * none are loaded from bcm_reportentity, marked passed and saved.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;

/**
 * Keeps the check status of reports in step with their check results.
 */
public class ChkCheckStatusHelper {

    /**
     * After check results changed: every report (bcm_reportentity, by entity and template) whose
     * check results (bcm_chkreport) now all pass is marked passed ("chkstatus").
     */
    public static void dealChkStsAfterChangeReport(long modelId, long sceneId, long yearId, long periodId, long cslschemeId, DynamicObject[] changed) {
        Map<Pair<Long, Long>, Boolean> passed = new HashMap<>();
        for (DynamicObject r : changed) {
            Pair<Long, Long> key = Pair.onePair(r.getLong("entity.id"), r.getLong("template.id"));
            // computeIfAbsent runs the query once per pair, so several changed rows of the same
            // report cost one lookup.
            passed.computeIfAbsent(key, k -> !QueryServiceHelper.exists("bcm_chkreport", new QFilter[]{slice(modelId, sceneId, yearId, periodId)
                    .and("entity", "=", k.p1).and("template", "=", k.p2).and("chkresulttype", "!=", ChkResultTypeEnum.PASS.getIndex())}));
        }
        passed.forEach((k, ok) -> {
            // Pairs that still have a result that is not a pass are left as they are. This method
            // only ever sets the passed status.
            if (ok) {
                DynamicObject[] reports = BusinessDataServiceHelper.load("bcm_reportentity", "id,chkstatus",
                        new QFilter[]{new QFilter("model", "=", modelId).and("scene", "=", sceneId).and("fyear", "=", yearId).and("period", "=", periodId)
                                .and("entity", "=", k.p1).and("template", "=", k.p2)});
                for (DynamicObject report : reports) {
                    report.set("chkstatus", ChkResultTypeEnum.PASS.getIndex());
                }
                SaveServiceHelper.save(reports);
            }
        });
    }

    private static QFilter slice(long modelId, long sceneId, long yearId, long periodId) {
        return new QFilter("model", "=", modelId).and("scenario", "=", sceneId).and("year", "=", yearId).and("period", "=", periodId);
    }
}
