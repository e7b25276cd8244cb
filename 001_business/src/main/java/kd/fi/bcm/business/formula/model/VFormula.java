package kd.fi.bcm.business.formula.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * V("dim.member", ...): a cube value addressed by dimension members.
 */
public class VFormula extends AbstractFormula {

    /** "A.R3011" gives {"A", "R3011"}; text without a dot gives one item. */
    public static String[] splitDimAndMemb(String param) {
        int index = param.indexOf('.');
        // Splits at the first dot only: "A.R3011.x" gives {"A", "R3011.x"}.
        return index < 0 ? new String[]{param} : new String[]{param.substring(0, index), param.substring(index + 1)};
    }

    /**
     * The cube value at the context's entity, year, period, scenario, currency (and the members of
     * its "filter" map), the formula's members in their place; cells of the dimensions left open
     * are summed, and no cell gives null. A first parameter without a dot names the model read
     * (by show number, e.g. V("MOD01","E.E01",...)); the context's members belong to the
     * context's own cube and only apply when that one is read.
     */
    public static class VCalculate extends AbstractCalculate<VFormula> {

        @Override
        protected void execCalculate(List<VFormula> formulas) {
            for (VFormula f : formulas) {
                String cube = _ctx.getCubeNumber();
                int first = 0;
                // An empty first parameter does not name a model. It stays a member parameter and
                // is ignored below, because it has no dot.
                if (f.getParamList().size() > 0 && !f.getParam(0).trim().isEmpty() && splitDimAndMemb(f.getParam(0)).length == 1) {
                    try {
                        cube = VDmFormula.cubeOf(f.getParam(0).trim());
                    } catch (RuntimeException e) {
                        // An unknown model fails only this formula.
                        f.setException(e);
                        continue;
                    }
                    first = 1;
                }
                Map<String, String> members = new HashMap<>();
                if (cube.equals(_ctx.getCubeNumber())) {
                    put(members, "Entity", _ctx.getOrg());
                    put(members, "Year", _ctx.getYear());
                    put(members, "Period", _ctx.getPeriod());
                    put(members, "Scenario", _ctx.getScenario());
                    put(members, "Currency", _ctx.getCurrency());
                    Map<String, String> filter = _ctx.getProperty("filter");
                    if (filter != null) {
                        // Filter members are put after the five fixed ones, so a filter entry for
                        // Entity, Year and the others replaces the context's.
                        filter.forEach((d, m) -> put(members, d, m));
                    }
                }
                Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(cube);
                for (int i = first; i < f.getParamList().size(); i++) {
                    String[] dm = splitDimAndMemb(f.getParam(i));
                    // Formula members are put last, so they override context and filter members of
                    // the same dimension. Items without a dot are ignored.
                    if (dm.length == 2) {
                        members.put(shortNums.getOrDefault(dm[0].trim(), dm[0].trim()), dm[1].trim());
                    }
                }
                SelectCommandInfo q = new SelectCommandInfo();
                q.addDims("Entity");
                // Each dimension filters on exactly one member here.
                members.forEach((d, m) -> q.addFilter(d, m));
                q.addMeasures("FMONEY");
                BigDecimal sum = null;
                try {
                    for (Object v : OlapServiceHelper.queryData(q, cube).values()) {
                        // Null cells are skipped. A cell whose text is not a number throws inside
                        // the try and fails this formula.
                        sum = v == null ? sum : sum == null ? new BigDecimal(v.toString()) : sum.add(new BigDecimal(v.toString()));
                    }
                } catch (RuntimeException e) {
                    f.setException(e);
                    continue;
                }
                f.setValue(sum);
            }
        }

        private static void put(Map<String, String> members, String dim, String member) {
            // Null or empty context members leave their dimension unfiltered.
            if (member != null && !member.isEmpty()) {
                members.put(dim, member);
            }
        }

        @Override
        protected void initFormula() {
        }
    }
}
