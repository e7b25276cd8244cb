package kd.fi.bcm.business.invest.changecase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.invest.InvCaseHandleRunStatusEnum;

/**
 * Helpers of the investment case handling (page dimensions, their cases and run logs).
 */
public class InvChangeHandleServiceHelper {

    private InvChangeHandleServiceHelper() {
    }

    /** A run log row (bcm_invcasehandlelog) of a page dimension. */
    public static DynamicObject buildLogDynamicObject(long pageDimId, long caseId, InvCaseHandleRunStatusEnum status, String msg) {
        // Built but not saved here, so the caller saves it.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_invcasehandlelog");
        log.set("pagedim", pageDimId);
        log.set("case", caseId);
        log.set("status", status.getIndex());
        log.set("reason", msg);
        log.set("operator", RequestContext.get().getCurrUserId());
        log.set("operatedate", TimeServiceHelper.now());
        return log;
    }

    /** p1: page dimension by id; p2: its case (bcm_invchangecaseentity) by the same page id. */
    public static Pair<Map<Long, DynamicObject>, Map<Long, DynamicObject>> getDim2CaseMap(Object[] pageDimIds) {
        // Keeps page dimensions in load order. Both maps end up with the same keys.
        Map<Long, DynamicObject> dims = new LinkedHashMap<>(pageDimIds.length);
        Map<Long, DynamicObject> cases = new HashMap<>(pageDimIds.length);
        // Ids the cache cannot load are absent from the result and are silently skipped.
        Map<Object, DynamicObject> loaded = BusinessDataServiceHelper.loadFromCache(pageDimIds, "bcm_invcasepagedim");
        Map<Long, DynamicObject> caseCache = new HashMap<>(8);
        for (DynamicObject dim : loaded.values()) {
            long id = dim.getLong("id");
            long caseId = InvCasePageDimService.getCaseId(dim);
            // Pages of the same case load it only once. A null load is not stored by
            // computeIfAbsent, so a missing case is retried for each page.
            DynamicObject caseDy = caseCache.computeIfAbsent(caseId,
                    k -> BusinessDataServiceHelper.loadSingleFromCache(k, "bcm_invchangecaseentity"));
            // Pages whose case cannot be loaded are left out of both maps.
            if (caseDy != null) {
                dims.put(id, dim);
                cases.put(id, caseDy);
            }
        }
        return new Pair<>(dims, cases);
    }

    /**
     * After a merge of an organization, runs again the page dimensions that ran successfully into
     * it (as target parent) in the period of the merge and write to one of the given processes.
     */
    public static void handleAfterMerge(ExecuteContext ctx, List<String> processes) {
        String org = ctx.getOrg().getNumber();
        QFilter qf = new QFilter("model", "=", ctx.getModel().getNumber()).and("scenario", "=", ctx.getScenario().getNumber())
                .and("year", "=", ctx.getFy().getNumber()).and("period", "=", ctx.getPeriod().getNumber())
                .and(new QFilter("entity", "=", org).or("entity", "like", org + "_%"));
        // A page dimension that ran more than once is kept once, in first-seen order.
        Set<Object> pageDimIds = new LinkedHashSet<>(8);
        for (DynamicObject run : QueryServiceHelper.query("bcm_invcasepagedimrun", "pagedim,targetdim", qf.toArray())) {
            // targetdim is a comma list of dimension@member entries. For example,
            // "Account@A1,Process@P1" matches when processes contains "P1".
            List<String> target = Arrays.asList(run.getString("targetdim").split(","));
            if (processes.stream().anyMatch(p -> target.contains("Process@" + p))) {
                pageDimIds.add(run.getLong("pagedim"));
            }
        }
        // The re-run service is only created when at least one run matched.
        if (!pageDimIds.isEmpty()) {
            new InvCasePageDimRunService(ctx).reRunAfterMerge(getDim2CaseMap(pageDimIds.toArray()));
        }
    }

    /** One lock per model, year and scenario. */
    public static String getLockKey(ExecuteContext ctx) {
        // Example: model 10, year 20, scenario 30 gives "bcm_invcasehandle_10_20_30". Different
        // periods and orgs of the same model, year and scenario share the lock.
        return "bcm_invcasehandle_" + ctx.getModel().getId() + "_" + ctx.getFy().getId() + "_" + ctx.getScenario().getId();
    }

    /**
     * The target currency: a configured concrete currency stays; blank means the org's own
     * currency (EC), and EC/PC are resolved through the process.
     */
    public static String tranCurrency(String modelNum, Long orgId, String currency, String process) {
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNum, orgId);
        // A null or empty currency is handled as EC.
        String cur = currency == null || currency.isEmpty() ? "EC" : currency;
        // Any other currency is returned as configured, without translation.
        if (!"EC".equals(cur) && !"PC".equals(cur)) {
            return cur;
        }
        String trans = TransMemberUtil.getTransOrgAndCurbyOrgId(org, MemberReader.findModelIdByNum(modelNum), process, cur).p2;
        // When the translation yields no currency, the org's own currency is used.
        return trans == null || trans.isEmpty() ? org.getCurrency() : trans;
    }

    /** Dimension number -> member node of mapping rows (NotFoundTreeNode when deleted). */
    public static Map<String, IDNumberTreeNode> tranEntryToNode(List<DynamicObject> entries, String modelNum) {
        Map<String, IDNumberTreeNode> nodes = new LinkedHashMap<>(entries.size());
        for (DynamicObject e : entries) {
            String dimNumber = e.getString("dimnumber");
            IDNumberTreeNode node = MemberReader.findMemberById(modelNum, MemberReader.getEntityNumberByDim(modelNum, dimNumber), e.getLong("membid"));
            // Members not found map to NotFoundTreeNode, so values are never null. A repeated
            // dimension number overwrites the earlier node but keeps its position.
            nodes.put(dimNumber, node == null ? IDNumberTreeNode.NotFoundTreeNode : node);
        }
        return nodes;
    }
}
