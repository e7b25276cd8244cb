/*
 * Builds the row list of a VS_DM_V formula: the calculator resolves the cube, filters the query by
 * the expression's members, groups it by the row dimensions, makes one map per result key, then
 * sorts and cuts the rows; a runtime failure becomes that formula's exception.
 */
package kd.fi.bcm.business.formula.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * VS_DM_V("model", "dim.member,...", measure, group by, order by, asc, top): the rows of a model's
 * cube read by a multi-row disclosure dataset, one a member combination of the grouped dimensions
 * (all the expression's dimensions when none is given), with the measure's value; order "0" is
 * descending, top 0 (or none) keeps every row.
 */
public class VSDmFormula extends AbstractFormula {

    public static class VSDmCalculate extends AbstractCalculate<VSDmFormula> {

        @Override
        protected void execCalculate(List<VSDmFormula> formulas) {
            for (VSDmFormula f : formulas) {
                try {
                    f.setValue(rows(f));
                } catch (RuntimeException e) {
                    f.setException(e);
                }
            }
        }

        /**
         * Unknown short numbers stay as written and blank items are skipped; null gives an empty
         * list.
         */
        private static List<String> dims(String cube, String list) {
            Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(cube);
            List<String> dims = new ArrayList<>();
            for (String sn : list == null ? new String[0] : list.split(",")) {
                if (!sn.trim().isEmpty()) {
                    dims.add(shortNums.getOrDefault(sn.trim(), sn.trim()));
                }
            }
            return dims;
        }

        private static List<Map<String, Object>> rows(VSDmFormula f) {
            String cube = VDmFormula.cubeOf(f.getParam(0));
            Map<String, String[]> members = VDmFormula.members(cube, f.getParam(1));
            List<String> rowDims = dims(cube, f.getParam(3));
            // With no group-by every expression dimension groups the rows, a bare one too:
            // "E.{E01;E02},A" groups by both.
            if (rowDims.isEmpty()) {
                rowDims.addAll(members.keySet());
            }
            String measure = VDmFormula.measure(f, 2);
            SelectCommandInfo q = new SelectCommandInfo();
            q.addDims(rowDims.toArray(new String[0]));
            members.forEach((d, m) -> {
                // A bare dimension is grouped but not filtered, so all its members return.
                if (m.length > 0) {
                    q.addFilter(d, m);
                }
            });
            q.addMeasures(measure);
            List<Map<String, Object>> rows = new ArrayList<>();
            OlapServiceHelper.queryData(q, cube).forEach((key, v) -> {
                Map<String, Object> row = new LinkedHashMap<>();
                // Key parts follow the row-dimension order; -1 keeps trailing empty parts, and a
                // missing part becomes null.
                String[] ms = key.split("\\|", -1);
                for (int i = 0; i < rowDims.size(); i++) {
                    row.put(rowDims.get(i), i < ms.length ? ms[i] : null);
                }
                row.put(measure, v);
                rows.add(row);
            });
            List<String> order = dims(cube, f.getParam(4));
            if (!order.isEmpty()) {
                // Later order dimensions break ties; only a sixth parameter of "0" reverses the
                // whole chain to descending.
                Comparator<Map<String, Object>> by = (x, y) -> cmp(x.get(order.get(0)), y.get(order.get(0)));
                for (String d : order.subList(1, order.size())) {
                    by = by.thenComparing((x, y) -> cmp(x.get(d), y.get(d)));
                }
                rows.sort("0".equals(f.getParam(5)) ? by.reversed() : by);
            }
            String top = f.getParam(6);
            // Only digits count, so null, blank or "-3" keeps every row; digits past int range
            // throw and become the formula's exception.
            int n = top == null || !top.trim().matches("\\d+") ? 0 : Integer.parseInt(top.trim());
            // E.g. five rows with top "3" give the first three as a copy; top "9" returns all
            // five.
            return n > 0 && n < rows.size() ? new ArrayList<>(rows.subList(0, n)) : rows;
        }

        /**
         * Decimals compare by value (1.0 equals 1.00), other numbers as doubles, the rest as text,
         * so member "10" sorts before "9".
         */
        private static int cmp(Object a, Object b) {
            if (a instanceof BigDecimal && b instanceof BigDecimal) {
                return ((BigDecimal) a).compareTo((BigDecimal) b);
            }
            if (a instanceof Number && b instanceof Number) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return String.valueOf(a).compareTo(String.valueOf(b));
        }

        @Override
        protected void initFormula() {
        }
    }
}
