/*
 * Builds a log row of the bcm_datacollectlog entity for a formula run. The row is returned
 * unsaved, so the caller must persist it.
 */
package kd.fi.bcm.spread.datacollect;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataCollectServiceHelper {

    private static final String LOG_ENTITY = "bcm_datacollectlog";

    /** A new (unsaved) data-collect log row for a formula run on a template and org. */
    public static DynamicObject getLog(String formula, Long templateId, Long orgId, int logType, Long modelId,
            Long periodId, Long scenarioId, Long yearId, String log, Long currencyId) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        row.set("formula", formula);
        row.set("template", templateId);
        row.set("org", orgId);
        row.set("logtype", logType);
        row.set("model", modelId);
        row.set("period", periodId);
        row.set("scenario", scenarioId);
        row.set("year", yearId);
        row.set("currency", currencyId);
        row.set("log", log);
        // With no request context on the current thread, the creator is stored as 0 rather than
        // failing.
        RequestContext rc = RequestContext.get();
        row.set("creator", rc == null ? 0L : rc.getCurrUserId());
        // The creation time is the clock at the moment the row is built, not when it is saved.
        row.set("createtime", new Date());
        return row;
    }
}
