package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * Runs adjustment operations: reads the vouchers in groups, and runs an operation on the
 * adjustment thread pool with an operation record that tracks its progress.
 */
public class AdjustOperationThreadHelper {

    private static final String RECORD = "bcm_adjustoperrecord";

    /**
     * Calls the consumer once per group of vouchers with the vouchers and their entries by voucher
     * id; the query parameter says whether to group and what to read.
     */
    public static void groupAdjustList(List<Long> pkids, AdjustOperQueryParam param, BiConsumer<List<DynamicObject>, Map<Long, List<DynamicObject>>> consumer) {
        // Empty groups are skipped, so there is no "in" filter without values and the consumer
        // never sees an empty group.
        for (List<Long> group : AdjustQueryServiceHelper.batchHandlerAdjustDataList(pkids, param.isForceBatch())) {
            if (group.isEmpty()) {
                continue;
            }
            List<DynamicObject> adjusts;
            List<DynamicObject> entries;
            QFilter byAdjust = new QFilter("adjust", "in", group);
            // Load type 0 reads full objects. Otherwise query rows are read with the fields asked
            // for, defaulting to "id,number" for vouchers and "id,adjust.id" for entries.
            if (param.getLoadType() == 0) {
                // Copied into an ArrayList because validators remove failed vouchers from it; the
                // list from Arrays.asList has a fixed size.
                adjusts = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(group.toArray(), EntityMetadataCache.getDataEntityType("bcm_rptadjust"))));
                // Entry ids are found first, then the entries are loaded in full by id.
                DynamicObject[] ids = BusinessDataServiceHelper.load("bcm_rptadjustdata", "id", new QFilter[]{byAdjust});
                entries = Arrays.asList(BusinessDataServiceHelper.load(Arrays.stream(ids).map(d -> d.get("id")).toArray(), EntityMetadataCache.getDataEntityType("bcm_rptadjustdata")));
            } else {
                adjusts = new ArrayList<>(QueryServiceHelper.query("bcm_rptadjust", param.hasAdjustField() ? param.getAdjustFields() : "id,number",
                        new QFilter[]{new QFilter("id", "in", group)}));
                entries = QueryServiceHelper.query("bcm_rptadjustdata", param.hasEntryField() ? param.getEntryFields() : "id,adjust.id", new QFilter[]{byAdjust});
            }
            // A voucher without entries gets no key here, so consumers must allow for a missing
            // key.
            Map<Long, List<DynamicObject>> byId = new HashMap<>(adjusts.size());
            for (DynamicObject entry : entries) {
                // loaded entries hold the voucher itself, query rows its id ("adjust.id")
                long id = param.getLoadType() == 0 ? entry.getDynamicObject("adjust").getLong("id") : entry.getLong("adjust.id");
                byId.computeIfAbsent(id, k -> new ArrayList<>()).add(entry);
            }
            consumer.accept(adjusts, byId);
        }
    }

    /** A new operation record (status not started) for an operation over count vouchers. */
    public static DynamicObject createAdjustOperRecord(AdjustOperTypeEnum type, long modelId, long scenarioId, long fyId, long periodId, int count) {
        // Saved before it is returned, so the record exists before the operation starts.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD);
        record.set("opertype", type.getName());
        record.set("model", modelId);
        record.set("scenario", scenarioId);
        record.set("year", fyId);
        record.set("period", periodId);
        record.set("count", count);
        record.set("creator", RequestContext.get().getCurrUserId());
        record.set("starttime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /** Keeps the record's latest progress where screens polling it can read it. */
    public static void updateAdjLogCache(DynamicObject record) {
        // Keyed by record id with the value "successcount/count", e.g. "3/10" after three of ten
        // vouchers.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("bcm_adjustoper")
                .put(String.valueOf(record.get("id")), String.format("%s/%s", record.get("successcount"), record.get("count")));
    }

    /** Runs the operation on the adjustment pool with a fresh operation record. */
    public static void excuteInThread(AdjustOperTypeEnum type, Map<String, Object> params, OperationRunable runnable) {
        // A missing model, scenario, year or period becomes 0. A non-numeric value throws on the
        // calling thread before any record is created.
        long modelId = params.get("model") == null ? 0L : Long.parseLong(params.get("model").toString());
        // The record is created and the log started on the calling thread, so the record exists
        // even before the pool picks up the task.
        AdjRecordLog log = new AdjRecordLog().loadRecord(createAdjustOperRecord(type, modelId, toLong(params.get("scenario")),
                toLong(params.get("year")), toLong(params.get("period")), runnable.getCount()));
        log.startLog();
        ThreadPoolService.runInAdjustOperThread(() -> {
            // Any Throwable, errors included, is logged as an error message; a null message is
            // logged as "null". The log is always ended.
            try {
                runnable.run(params, log);
            } catch (Throwable t) {
                log.addErrorMsg(String.valueOf(t.getMessage()));
            } finally {
                log.endLog();
            }
        });
    }

    private static long toLong(Object v) {
        return v == null ? 0L : Long.parseLong(v.toString());
    }
}
