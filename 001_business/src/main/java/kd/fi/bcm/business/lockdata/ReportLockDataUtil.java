package kd.fi.bcm.business.lockdata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Data locks of committed reports (bcm_reportdatalock: report, locker, locktime): a committed
 * report's data stays locked until the report is sent back.
 */
public class ReportLockDataUtil {

    private static final String ENTITY = "bcm_reportdatalock";

    private ReportLockDataUtil() {
    }

    public static void lockByReport(Object[] reportIds) {
        unLockByReport(reportIds);
        List<DynamicObject> locks = new ArrayList<>(reportIds.length);
        for (Object id : reportIds) {
            DynamicObject lock = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            lock.set("report", id);
            lock.set("locker", RequestContext.get().getCurrUserId());
            lock.set("locktime", TimeServiceHelper.now());
            locks.add(lock);
        }
        SaveServiceHelper.save(locks.toArray(new DynamicObject[0]));
    }

    public static void unLockByReport(Object[] reportIds) {
        DeleteServiceHelper.delete(ENTITY, new QFilter("report", "in", reportIds).toArray());
    }
}
