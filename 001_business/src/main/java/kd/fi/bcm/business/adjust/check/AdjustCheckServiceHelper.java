package kd.fi.bcm.business.adjust.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;

public class AdjustCheckServiceHelper {

    private static final String ADJUST_DATA = "bcm_rptadjustdata";
    private static final String MEASURE = "FMONEY";
    private static final Set<String> FIXED = new HashSet<>(Arrays.asList("Scenario", "Year", "Period"));

    /**
     * Keeps the cube in step with audited adjustments, after they are audited (isAudit) or before
     * they leave the audited state: the cells their entries touch are set again to the sum
     * (debit minus credit, "summoney") of the entries of the audited adjustments, the given ones
     * counted only when isAudit. Scenario, year and period are fixed; the Entity member is the
     * entry's cube organization ("olaporg") or else its entity.
     */
    public static void doSysToMdd(long modelId, long sceneId, long yearId, long periodId, List<Long> adjustIds, boolean isAudit) {
        if (adjustIds == null || adjustIds.isEmpty()) {
            return;
        }
        List<Dimension> dims = crossDims(modelId);
        String select = selectFields(dims);
        // First pass: only cells the given adjustments touch are written, each starting at zero,
        // so a cell that no other audited entry reaches is written as zero. E.g. if only
        // adjustment A puts 100 on a cell and A is being un-audited, the cell becomes 0.
        Map<List<String>, BigDecimal> cells = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(ADJUST_DATA, select, new QFilter[]{new QFilter("adjust", "in", adjustIds)})) {
            cells.put(cellKey(row, dims), BigDecimal.ZERO);
        }
        QFilter audited = periodFilter(modelId, sceneId, yearId, periodId).and("adjust.status", "=", RptAdjustStatusEnum.AUDIT.status());
        // The adjustments are still audited at this point, so when un-auditing they must be kept
        // out of the sum.
        if (!isAudit) {
            audited.and("adjust", "not in", adjustIds);
        }
        for (DynamicObject row : QueryServiceHelper.query(ADJUST_DATA, select, new QFilter[]{audited})) {
            // Audited entries on cells outside the first pass are ignored, and those cells are not
            // written.
            cells.computeIfPresent(cellKey(row, dims), (k, v) -> v.add(money(row)));
        }
        save(modelId, sceneId, yearId, periodId, dims, cells);
    }

    /**
     * Writes again the cells within the scope (dimension number to member numbers, "olaporg" to
     * the Entity members) from the entries of the adjustments in the given statuses.
     */
    public static void recomputeAuditData(AdjustCheckContext ctx, Map<String, Collection<String>> dimenScopeMap, String[] statuses) {
        long modelId = ctx.getModel().p1;
        List<Dimension> dims = crossDims(modelId);
        QFilter qf = periodFilter(modelId, ctx.getScene(), ctx.getYear(), ctx.getPeriod()).and("adjust.status", "in", statuses);
        Map<List<String>, BigDecimal> cells = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(ADJUST_DATA, selectFields(dims), new QFilter[]{qf})) {
            List<String> key = cellKey(row, dims);
            boolean inScope = true;
            for (int i = 0; i < dims.size() && inScope; i++) {
                // The Entity dimension's scope is stored under "olaporg". A dimension with no
                // scope entry accepts any member. Key positions follow dims.
                Collection<String> scope = dimenScopeMap.get("Entity".equals(dims.get(i).getNumber()) ? "olaporg" : dims.get(i).getNumber());
                inScope = scope == null || scope.contains(key.get(i));
            }
            if (inScope) {
                // Entries on one cell add up. Cells in scope that no entry reaches are not
                // written.
                cells.merge(key, money(row), BigDecimal::add);
            }
        }
        save(modelId, ctx.getScene(), ctx.getYear(), ctx.getPeriod(), dims, cells);
    }

    /**
     * Scenario, year and period are fixed members in the save, so they are left out of the cell
     * key. The order kept here is the order of key positions and cross dimensions.
     */
    private static List<Dimension> crossDims(long modelId) {
        List<Dimension> dims = new ArrayList<>();
        for (Dimension dim : new SchemeContext(modelId).getDimensions()) {
            if (!FIXED.contains(dim.getNumber())) {
                dims.add(dim);
            }
        }
        return dims;
    }

    private static String selectFields(List<Dimension> dims) {
        // Each dimension is read by its mapped field's number, e.g. field f gives "f.number".
        StringBuilder select = new StringBuilder("olaporg,summoney");
        dims.forEach(d -> select.append(',').append(d.getFieldmapped()).append(".number"));
        return select.toString();
    }

    private static QFilter periodFilter(long modelId, long sceneId, long yearId, long periodId) {
        return new QFilter("adjust.model", "=", modelId).and("adjust.scenario", "=", sceneId)
                .and("adjust.year", "=", yearId).and("adjust.period", "=", periodId);
    }

    private static List<String> cellKey(DynamicObject row, List<Dimension> dims) {
        List<String> key = new ArrayList<>(dims.size());
        String olapOrg = row.getString("olaporg");
        for (Dimension dim : dims) {
            // A null or empty olaporg falls back to the entry's entity.
            key.add("Entity".equals(dim.getNumber()) && olapOrg != null && !olapOrg.isEmpty() ? olapOrg
                    : row.getString(dim.getFieldmapped() + ".number"));
        }
        return key;
    }

    private static BigDecimal money(DynamicObject row) {
        BigDecimal v = row.getBigDecimal("summoney");
        // An entry without an amount counts as zero.
        return v == null ? BigDecimal.ZERO : v;
    }

    private static void save(long modelId, long sceneId, long yearId, long periodId, List<Dimension> dims, Map<List<String>, BigDecimal> cells) {
        // With nothing to write there are no lookups and no save.
        if (cells.isEmpty()) {
            return;
        }
        String modelNum = MemberReader.findModelNumberById(modelId);
        OlapSaveBuilder save = new OlapSaveBuilder(modelNum);
        save.addFixedDimension("Scenario", MemberReader.findScenaMemberById(modelNum, sceneId).getNumber());
        save.addFixedDimension("Year", MemberReader.findFyMemberById(modelNum, yearId).getNumber());
        save.addFixedDimension("Period", MemberReader.findPeriodMemberById(modelNum, periodId).getNumber());
        save.setCrossDimensions(dims.stream().map(Dimension::getNumber).toArray(String[]::new));
        save.setMeasures(new String[]{MEASURE});
        List<Pair<String[], Object>> cellSet = new ArrayList<>(cells.size());
        cells.forEach((key, value) -> cellSet.add(Pair.onePair(key.toArray(new String[0]), value)));
        save.setCellSet(cellSet);
        save.doSave();
    }

    /**
     * "parent_child" for the member on the long number path ("Entity!A!B!C") directly under the
     * parent, e.g. parent A gives "A_B"; null when the parent is not on the path above a child.
     */
    public static String getParentDirectChild(String parentNumber, String longNumber) {
        // E.g. "Entity!A!B!C" with parent B gives "B_C". Parent C gives null because it has no
        // child on the path. The first match wins, and a null path gives null.
        String[] path = longNumber == null ? new String[0] : longNumber.split("!");
        for (int i = 0; i < path.length - 1; i++) {
            if (path[i].equals(parentNumber)) {
                return parentNumber + "_" + path[i + 1];
            }
        }
        return null;
    }
}
