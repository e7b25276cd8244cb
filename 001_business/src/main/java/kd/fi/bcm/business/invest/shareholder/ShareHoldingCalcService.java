/*
 * Computes static shareholding relations for the merge nodes reached from the org list and writes
 * them to bcm_invrelation. The setters configure a run, and calcShareHolding collects the merge
 * nodes and keeps those whose base node maps to this share case. For each such node, calcMerge
 * builds a holder-to-investee ratio graph from bcm_invsharerela, walks every simple path
 * depth-first, derives the D, A and M rows, and save replaces the stored rows. holderWalkPaths
 * keeps filling across runs on the same instance, and the holderScope set by calcShareHolding also
 * narrows the rows that save deletes.
 */
package kd.fi.bcm.business.invest.shareholder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.invstructuretable.InvDynamicStockService;
import kd.fi.bcm.business.invest.shareholder.model.HoldingCalcContext.WalkPath;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvStaticStockRatioConstant;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Static shareholding ratios (bcm_invrelation) of merge nodes: from the equity changes of the
 * share case up to the period end, every holder -> investee pair under a merge node gets its
 * direct ratio (D), the equivalent ratio summed over all holding paths (A) and the ratio of its
 * strongest single path (M). Every path walked is kept by merge node and "holder->investee".
 */
public class ShareHoldingCalcService {

    private static final BigDecimal HUNDRED = new BigDecimal(100);
    private final long modelId;
    private final long scenarioId;
    private final long fyId;
    private final long periodId;
    private final String modelNum;
    /** 2: rows changed by hand keep their confirmed ratio */
    private int calcType;
    /**
     * Compared with CalcRangeEnum.includeSub to decide whether merge sub-nodes join the run.
     */
    private int calcRange;
    private List<String> orgUnitIdLists = Collections.emptyList();
    /**
     * Decimal places for each path ratio and for every stored scale; 2 unless set.
     */
    private int accuracy = 2;
    /**
     * Only merge nodes whose base id maps to this value in orgToCaseMap are calculated; with the
     * empty default map none are.
     */
    private long caseId;
    private Map<Long, Long> orgToCaseMap = Collections.emptyMap();
    /**
     * Row key is the merge node number and column key is "holder->investee"; the value is the list
     * of WalkPath for that pair.
     */
    private final Table<String, String, Object> holderWalkPaths = HashBasedTable.create();
    /** holders recalculated by the current run (null: all) */
    private Collection<String> holderScope;

    /** orgNumber: the merge node the run starts from; the nodes calculated are those of the org list. */
    public ShareHoldingCalcService(Long modelId, Long scenarioId, Long fyId, Long periodId, String orgNumber) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.fyId = fyId;
        this.periodId = periodId;
        // Resolved once; every member lookup in the run uses this model number.
        this.modelNum = MemberReader.findModelNumberById(modelId);
    }

    public ShareHoldingCalcService setCalcType(int calcType) {
        this.calcType = calcType;
        return this;
    }

    public ShareHoldingCalcService setCalcRange(int calcRange) {
        this.calcRange = calcRange;
        return this;
    }

    public ShareHoldingCalcService setOrgUnitIdLists(List<String> orgUnitIdLists) {
        this.orgUnitIdLists = orgUnitIdLists;
        return this;
    }

    public ShareHoldingCalcService setAccuracy(int accuracy) {
        this.accuracy = accuracy;
        return this;
    }

    public ShareHoldingCalcService setCaseId(long caseId) {
        this.caseId = caseId;
        return this;
    }

    public ShareHoldingCalcService setOrgToCaseMap(Map<Long, Long> orgToCaseMap) {
        this.orgToCaseMap = orgToCaseMap;
        return this;
    }

    public Table<String, String, Object> getHolderWalkPaths() {
        return holderWalkPaths;
    }

    /**
     * Recalculates the merge nodes of the org list (with their merge sub-nodes when the range
     * includes subsidiaries) that use this share case; holders outside holderScope (null: all) are
     * left out.
     */
    public void calcShareHolding(Collection<String> holderScope) {
        this.holderScope = holderScope;
        // Element 1 of the returned array is taken as the period end; changes dated on or before
        // it count.
        Date end = PeriodUtils.calcStartAndEndDate(modelId, fyId, periodId)[1];
        // Keeps first-seen order and drops a node reached twice, such as one that is listed and is
        // also a sub-node of another listed node.
        Set<IDNumberTreeNode> merges = new LinkedHashSet<>();
        for (String id : orgUnitIdLists) {
            // Each entry is parsed with Long.valueOf, so a non-numeric id throws
            // NumberFormatException.
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelNum, Long.valueOf(id));
            // Ids with no entity member are skipped without error.
            if (node == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            merges.add(node);
            if (calcRange == InvDynamicStockService.CalcRangeEnum.includeSub.getCode()) {
                // Only descendants that have children count as merge sub-nodes; leaf members are
                // not calculated as nodes.
                node.getAllChildren().stream().filter(c -> !c.getChildren().isEmpty()).forEach(merges::add);
            }
        }
        for (IDNumberTreeNode merge : merges) {
            // Relations are stored under the base node id, which is also the key looked up in
            // orgToCaseMap.
            Long storeId = merge.getBaseTreeNode().getId();
            // Comparing through Long.equals avoids unboxing a null map value, so a node missing
            // from the map is skipped.
            if (Long.valueOf(caseId).equals(orgToCaseMap.get(storeId))) {
                calcMerge(merge, storeId, end, holderScope);
            }
        }
    }

    private void calcMerge(IDNumberTreeNode merge, Long storeId, Date end, Collection<String> holderScope) {
        Set<String> members = new LinkedHashSet<>();
        // Holder and investee must both be among the node's descendants, so holdings that leave
        // the node's subtree are ignored.
        merge.getAllChildren().forEach(c -> members.add(c.getNumber()));
        QFBuilder qf = InvShareRelaService.getIsolationQFilter(modelId, caseId);
        qf.add("investdate", "<=", end);
        qf.add("shareholder.number", "in", members);
        qf.add("investeecompany.number", "in", members);
        // holder -> investee -> ratio of the latest change (percent)
        Map<String, Map<String, BigDecimal>> edges = new LinkedHashMap<>();
        // Ordered by investdate ascending, so a later change to the same pair overwrites the
        // earlier ratio in the map; a null ratio counts as 0.
        for (DynamicObject row : QueryServiceHelper.query("bcm_invsharerela",
                "shareholder.number,investeecompany.number,sharescale", qf.toArray(), "investdate")) {
            BigDecimal scale = row.getBigDecimal("sharescale");
            edges.computeIfAbsent(row.getString("shareholder.number"), k -> new LinkedHashMap<>())
                    .put(row.getString("investeecompany.number"), scale == null ? BigDecimal.ZERO : scale);
        }
        // Zero ratios are dropped only after all changes are applied, so a later change to 0
        // removes an edge that an earlier change created.
        edges.values().forEach(m -> m.values().removeIf(v -> v.signum() == 0));
        List<DynamicObject> rows = new ArrayList<>();
        for (String holder : edges.keySet()) {
            // Holders outside the scope get no rows, but their edges still carry paths for holders
            // in scope.
            if (holderScope != null && !holderScope.contains(holder)) {
                continue;
            }
            Map<String, List<WalkPath>> paths = new LinkedHashMap<>();
            // visited starts with the holder so no path returns to it, and the start ratio is 1 as
            // a fraction.
            walk(edges, holder, holder, BigDecimal.ONE, new LinkedHashSet<>(Collections.singleton(holder)), paths);
            for (Map.Entry<String, List<WalkPath>> e : paths.entrySet()) {
                String invest = e.getKey();
                // Replaces any list stored for the same node and pair by an earlier run on this
                // instance.
                holderWalkPaths.put(merge.getNumber(), holder + "->" + invest, e.getValue());
                // Non-null only when the holder has a direct edge to this investee.
                BigDecimal direct = edges.get(holder).get(invest);
                BigDecimal sum = BigDecimal.ZERO;
                BigDecimal max = BigDecimal.ZERO;
                for (WalkPath p : e.getValue()) {
                    // A sums the path ratios and M takes the largest, both from already rounded
                    // path values: a direct 60 and 0.8 x 50 = 40 via another member give A 100 and
                    // M 60.
                    sum = sum.add(p.getScale());
                    max = max.max(p.getScale());
                }
                if (direct != null) {
                    rows.add(newRelation(storeId, holder, invest, InvRelaTypeEnum.DirectRelaType, direct));
                }
                // A lone direct path would give A and M equal to D, so only D is written. An
                // investee reached indirectly or by several paths also gets A and M.
                if (e.getValue().size() > 1 || direct == null) {
                    rows.add(newRelation(storeId, holder, invest, InvRelaTypeEnum.INDirectRelaType, sum));
                    rows.add(newRelation(storeId, holder, invest, InvRelaTypeEnum.MultiRelaType, max));
                }
            }
        }
        // Runs even with no rows, so a node whose holdings have vanished loses its stored
        // calculated relations.
        save(storeId, rows);
    }

    /** Depth-first over the holdings; each reached investee collects the path and its ratio. */
    private void walk(Map<String, Map<String, BigDecimal>> edges, String holder, String from, BigDecimal ratio,
                      LinkedHashSet<String> visited, Map<String, List<WalkPath>> paths) {
        // getOrDefault covers members that hold nothing, which end the branch.
        for (Map.Entry<String, BigDecimal> edge : edges.getOrDefault(from, Collections.emptyMap()).entrySet()) {
            String to = edge.getKey();
            // Skipping visited members stops cycles such as A->B->A, so every path is simple.
            if (visited.contains(to)) {
                continue;
            }
            // Ratios are carried as fractions: ratio 0.5 and an edge of 80 give 0.5 x 80 / 100 =
            // 0.4. Dividing by 100 always terminates, so the unscaled divide cannot throw.
            BigDecimal r = ratio.multiply(edge.getValue()).divide(HUNDRED);
            visited.add(to);
            // The path text joins visited in insertion order, such as "A->B->C", and the ratio is
            // turned back into a percent rounded to accuracy.
            paths.computeIfAbsent(to, k -> new ArrayList<>()).add(new WalkPath(String.join("->", visited),
                    r.multiply(HUNDRED).setScale(accuracy, RoundingMode.HALF_UP)));
            walk(edges, holder, to, r, visited, paths);
            // Backtracking lets sibling branches pass through the same member on their own paths.
            visited.remove(to);
        }
    }

    private DynamicObject newRelation(Long storeId, String holder, String invest, InvRelaTypeEnum type, BigDecimal scale) {
        // Rounds again because D values come unrounded from the changes, and A can carry more
        // places than the rounded path values.
        BigDecimal s = scale.setScale(accuracy, RoundingMode.HALF_UP);
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_invrelation");
        dy.set("model", modelId);
        dy.set("scenario", scenarioId);
        dy.set("year", fyId);
        dy.set("period", periodId);
        dy.set("orgunit", storeId);
        // The holder is found in the InternalCompany dimension, while the investee is found as an
        // entity member.
        dy.set("shareholder", MemberReader.findMemberByNumber(modelNum, "InternalCompany", holder).getId());
        dy.set("investeecompany", MemberReader.findEntityMemberByNum(modelNum, invest).getId());
        dy.set("invrelatype", type.getType());
        dy.set("equvscale", s);
        dy.set("confirmscale", s);
        // Minority ratio is 100 minus the ratio, floored at 0: 60 gives 40 and 120 gives 0.
        dy.set("minconfirmscale", HUNDRED.subtract(s).max(BigDecimal.ZERO));
        dy.set("isdelete", InvStaticStockRatioConstant.DeleteStatus.SAVE.getCode());
        dy.set("modifier", RequestContext.get().getCurrUserId());
        dy.set("modifytime", TimeServiceHelper.now());
        return dy;
    }

    /** Replaces the merge node's calculated relations; with calc type 2 hand-changed ratios stay. */
    private void save(Long storeId, List<DynamicObject> rows) {
        // Limited to D, A and M rows of this node and period, so other relation types stay
        // untouched.
        QFBuilder qf = new QFBuilder("model", "=", modelId).add("scenario", "=", scenarioId).add("year", "=", fyId)
                .add("period", "=", periodId).add("orgunit", "=", storeId).add("invrelatype", "in",
                        new String[]{InvRelaTypeEnum.DirectRelaType.getType(), InvRelaTypeEnum.INDirectRelaType.getType(),
                                InvRelaTypeEnum.MultiRelaType.getType()});
        // With a scope, only the rows of holders in scope are replaced, matching the holders
        // calculate just worked on.
        if (holderScope != null) {
            qf.add("shareholder.number", "in", holderScope);
        }
        Map<String, DynamicObject> modified = new HashMap<>(16);
        // Hand-changed rows are read before the delete below removes them.
        if (calcType == 2) {
            for (DynamicObject old : QueryServiceHelper.query("bcm_invrelation",
                    "shareholder,investeecompany,invrelatype,confirmscale,minconfirmscale,ismodified", qf.toArray())) {
                if (old.getBoolean("ismodified")) {
                    // The key joins holder id, investee id and type code with "|"; new rows below
                    // build the same key to find their match.
                    modified.put(old.getLong("shareholder") + "|" + old.getLong("investeecompany") + "|" + old.getString("invrelatype"), old);
                }
            }
        }
        for (DynamicObject row : rows) {
            DynamicObject old = modified.get(row.getLong("shareholder") + "|" + row.getLong("investeecompany") + "|" + row.getString("invrelatype"));
            if (old != null) {
                // Only the confirmed and minority ratios carry over; equvscale keeps the newly
                // calculated value.
                row.set("confirmscale", old.getBigDecimal("confirmscale"));
                row.set("minconfirmscale", old.getBigDecimal("minconfirmscale"));
                row.set("ismodified", true);
            }
        }
        // Matching rows are deleted even when no new rows are saved.
        DeleteServiceHelper.delete("bcm_invrelation", qf.toArray());
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }
}
