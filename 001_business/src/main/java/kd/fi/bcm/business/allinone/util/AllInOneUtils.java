/*
 * Static lookups on merge control status rows; this one reads a single EC row and asks McStatus
 * whether its flow is submitted.
 */
package kd.fi.bcm.business.allinone.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;

public class AllInOneUtils {

    private AllInOneUtils() {
    }

    /** Whether the flow of the organization in its own currency (EC) is submitted. */
    public static boolean isSubmitted(long modelId, String orgNumber, long scenarioId, long yearId, long periodId) {
        QFilter qf = new QFilter("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId)
                .and("period", "=", periodId).and("orgnumber", "=", orgNumber).and("currencynumber", "=", "EC");
        DynamicObject ecData = QueryServiceHelper.queryOne("bcm_mergecontrolstatus",
                "flowstatus,archivestatus,calculatestatus", qf.toArray());
        // Only the flow part of the status is used here; the second McStatus argument is passed as
        // null.
        return new McStatus(ecData, null).getFlow().isSubmit();
    }
}
