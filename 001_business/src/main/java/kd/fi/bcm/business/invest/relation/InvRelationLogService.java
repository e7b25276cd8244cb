/*
 * Buffers relation change logs in memory and writes them in one batch. A caller creates the
 * service through logWithStaticChange and calls collectStaticChange once per relation. It then
 * calls saveLogs once with the operation, which stamps the context ids, operator and time on each
 * pending log and saves them together. The list is then cleared, so the instance can collect
 * again.
 */
package kd.fi.bcm.business.invest.relation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Change log of static shareholding relations (bcm_invrelationlog): each collected change keeps
 * the relation's old and new ratios; the logs are written together with the operation.
 */
public class InvRelationLogService {

    /** What changed the relations. */
    public enum OperationEnum {
        IMPORT_STATIC("4");

        private final String code;

        OperationEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Each name forms two log fields by prefix, for example equvscale gives oldequvscale and
     * newequvscale.
     */
    private static final String[] RATIOS = {"equvscale", "confirmscale", "minconfirmscale"};
    private final InvRelationLogContext ctx;
    private final List<DynamicObject> logs = new ArrayList<>();

    private InvRelationLogService(InvRelationLogContext ctx) {
        this.ctx = ctx;
    }

    public static InvRelationLogService logWithStaticChange(InvRelationLogContext ctx) {
        return new InvRelationLogService(ctx);
    }

    /** Collects the change of a relation from its previous state (none for a new one); unchanged ratios log nothing. */
    public void collectStaticChange(DynamicObject relation, List<?> olds) {
        // Only the first entry of olds is compared. An empty list marks a new relation, which is
        // always logged.
        DynamicObject old = olds.isEmpty() ? null : (DynamicObject) olds.get(0);
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_invrelationlog");
        // A new relation counts as changed from the start, even when all its ratios are null.
        boolean changed = old == null;
        for (String ratio : RATIOS) {
            BigDecimal now = relation.getBigDecimal(ratio);
            BigDecimal before = old == null ? null : old.getBigDecimal(ratio);
            // stripTrailingZeros lets 12.50 and 12.5 compare equal, which BigDecimal.equals alone
            // would not; null equals only null.
            changed |= !Objects.equals(now == null ? null : now.stripTrailingZeros(), before == null ? null : before.stripTrailingZeros());
            // Old and new values are filled for every ratio before the check, even if the log is
            // then discarded.
            log.set("old" + ratio, before);
            log.set("new" + ratio, now);
        }
        if (!changed) {
            return;
        }
        log.set("relation", relation.getLong("id"));
        log.set("shareholder", relation.get("shareholder"));
        log.set("investeecompany", relation.get("investeecompany"));
        log.set("invrelatype", relation.get("invrelatype"));
        logs.add(log);
    }

    public void saveLogs(OperationEnum operation) {
        if (logs.isEmpty()) {
            return;
        }
        // The user id is read once per save and shared by every log in the batch.
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject log : logs) {
            log.set("model", ctx.getModelId());
            log.set("scenario", ctx.getScenarioId());
            log.set("year", ctx.getYearId());
            log.set("period", ctx.getPeriodId());
            log.set("orgunit", ctx.getOrgUnitId());
            log.set("operation", operation.getCode());
            log.set("operator", userId);
            log.set("operatetime", TimeServiceHelper.now());
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        // Cleared only after the save, so a later call does not write the same logs twice. If save
        // throws, the logs stay pending.
        logs.clear();
    }
}
