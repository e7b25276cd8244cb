/*
 * Two helpers on merge status: one reads a single org's McStatus for a currency through
 * MergeStatusService's batch lookup, the other sets the calculate status of several orgs' rows in
 * a slice back to "A".
 */
package kd.fi.bcm.business.mergecontrol;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Merge status of orgs (bcm_mergecontrolstatus), see MergeStatusService.
 */
public class MergeStatusHelper {

    private MergeStatusHelper() {
    }

    public static McStatus getMcStatusByCurrencyNumber(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId, String currencyNumber) {
        // A batch of one org, whose entry in the result is returned.
        return MergeStatusService.getInstance().batchGetMcStatus(modelId, scenarioId, yearId, periodId, Collections.singleton(orgId), currencyNumber)
                .get(orgId);
    }

    /** Marks the orgs' merge as to be calculated again (calculate status back to "A"). */
    public static void batchUpdateCalcStatus(long modelId, long scenarioId, long yearId, long periodId, Set<Long> orgIds) {
        // Null or empty input returns before any lookup or save.
        if (orgIds == null || orgIds.isEmpty()) {
            return;
        }
        // Status rows are matched by org number, so the ids are turned into numbers first.
        Set<String> numbers = orgIds.stream().map(id -> MemberReader.findEntityMemberById(modelId, id).getNumber()).collect(Collectors.toSet());
        QFilter qf = new QFilter("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId)
                .and("period", "=", periodId).and("orgnumber", "in", numbers);
        DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_mergecontrolstatus", "id,calculatestatus", qf.toArray());
        for (DynamicObject row : rows) {
            row.set("calculatestatus", "A");
        }
        // Only existing rows change; an org without a status row gets none.
        SaveServiceHelper.save(rows);
    }
}
