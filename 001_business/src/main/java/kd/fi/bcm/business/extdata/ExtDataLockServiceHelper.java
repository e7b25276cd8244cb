/*
 * Each lock is one bcm_extdatalock row for an extended model within a slice of model, entity,
 * scenario, year, period and currency. slice builds the filter that all three public methods start
 * from. lockMultiExtData checks each extended model with isLocked and saves rows only for those
 * not yet locked, so locking twice adds no duplicate rows. unlockMulExtData removes the locks of
 * all the given extended models in one delete.
 */
package kd.fi.bcm.business.extdata;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Locks of extended data: a report committed for an entity, scenario, year, period and currency
 * locks the extended models its templates use, until it is sent back.
 */
public class ExtDataLockServiceHelper {

    private static final String LOCK = "bcm_extdatalock";

    private static QFilter slice(Long modelId, Long entityId, Long scenarioId, Long yearId, Long periodId, Long currencyId) {
        return new QFilter("model", "=", modelId).and("entity", "=", entityId).and("scenario", "=", scenarioId)
                .and("year", "=", yearId).and("period", "=", periodId).and("currency", "=", currencyId);
    }

    public static boolean isLocked(Long modelId, long extModelId, Long entityId, Long scenarioId, Long yearId, Long periodId, Long currencyId) {
        return QueryServiceHelper.exists(LOCK, new QFilter[]{slice(modelId, entityId, scenarioId, yearId, periodId, currencyId).and("extmodel", "=", extModelId)});
    }

    public static void lockMultiExtData(Long modelId, Set<Long> extModels, Long entityId, Long scenarioId, Long yearId, Long periodId, Long currencyId) {
        List<DynamicObject> locks = new ArrayList<>(extModels.size());
        for (Long extModel : extModels) {
            // Each check is a separate query, so locking n extended models reads the lock table n
            // times before the single save.
            if (!isLocked(modelId, extModel, entityId, scenarioId, yearId, periodId, currencyId)) {
                DynamicObject lock = BusinessDataServiceHelper.newDynamicObject(LOCK);
                lock.set("model", modelId);
                lock.set("extmodel", extModel);
                lock.set("entity", entityId);
                lock.set("scenario", scenarioId);
                lock.set("year", yearId);
                lock.set("period", periodId);
                lock.set("currency", currencyId);
                locks.add(lock);
            }
        }
        // When every model is already locked, this saves an empty array.
        SaveServiceHelper.save(locks.toArray(new DynamicObject[0]));
    }

    public static void unlockMulExtData(Long modelId, Set<Long> extModels, Long entityId, Long scenarioId, Long yearId, Long periodId, Long currencyId) {
        // The "in" filter matches every given model's lock in the slice at once. Models that were
        // not locked simply match no row.
        DeleteServiceHelper.delete(LOCK, new QFilter[]{slice(modelId, entityId, scenarioId, yearId, periodId, currencyId).and("extmodel", "in", extModels)});
    }
}
