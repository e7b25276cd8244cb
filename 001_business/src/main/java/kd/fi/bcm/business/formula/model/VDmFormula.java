package kd.fi.bcm.business.formula.model;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * V_DM_V("model", "dim.member,...", measure, ""): a value of a model's cube read by a disclosure
 * dataset, the model given by its show number; a member may list several ("{m1;m2}").
 */
public class VDmFormula extends VFormula {

    /** The cube number of a model given by show number (or number). */
    public static String cubeOf(String model) {
        String cube = MemberReader.findModelNumberByShowNum(model);
        // A failed show-number lookup still passes when the text is itself a model number with a
        // non-zero id. Only then is the text used as the cube.
        if (cube == null && MemberReader.findModelIdByNum(model) == 0L) {
            throw new KDBizException(String.format("model %s not found", model));
        }
        return cube == null ? model : cube;
    }

    /** Dimension number to members of "SN.member,SN.{m1;m2},..." (short numbers or numbers); a dimension alone has none. */
    public static Map<String, String[]> members(String cube, String expression) {
        Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(cube);
        Map<String, String[]> members = new LinkedHashMap<>();
        // A null expression gives an empty map. "E.{E01;E02},A" gives E's dimension {"E01","E02"}
        // and A's an empty array.
        for (String item : expression == null ? new String[0] : expression.split(",")) {
            String[] dm = splitDimAndMemb(item.trim());
            // An empty item, as in "a,,b" or ".x", is skipped.
            if (dm[0].isEmpty()) {
                continue;
            }
            String m = dm.length == 2 ? dm[1].trim() : "";
            if (m.startsWith("{") && m.endsWith("}")) {
                m = m.substring(1, m.length() - 1);
            }
            // Unknown short numbers are kept as written. A repeated dimension keeps only its last
            // members, and "{}" gives none.
            members.put(shortNums.getOrDefault(dm[0].trim(), dm[0].trim()), m.isEmpty() ? new String[0] : m.split(";"));
        }
        return members;
    }

    /** The measure parameter at index, FMONEY when blank. */
    static String measure(AbstractFormula f, int index) {
        String m = f.getParam(index);
        return m == null || m.trim().isEmpty() ? "FMONEY" : m.trim();
    }

    /** The sum of the cells the members select (dimensions left out count with every member); no cell gives null. */
    public static class VDmCalculate extends AbstractCalculate<VDmFormula> {

        @Override
        protected void execCalculate(List<VDmFormula> formulas) {
            for (VDmFormula f : formulas) {
                try {
                    String cube = cubeOf(f.getParam(0));
                    SelectCommandInfo q = new SelectCommandInfo();
                    q.addDims("Entity");
                    members(cube, f.getParam(1)).forEach((d, m) -> {
                        // A dimension without members is not filtered, so the sum covers all of
                        // its members.
                        if (m.length > 0) {
                            q.addFilter(d, m);
                        }
                    });
                    q.addMeasures(measure(f, 2));
                    BigDecimal sum = null;
                    for (Object v : OlapServiceHelper.queryData(q, cube).values()) {
                        // Null cells are skipped. A cell whose text is not a number throws
                        // NumberFormatException, which fails only this formula.
                        sum = v == null ? sum : sum == null ? new BigDecimal(v.toString()) : sum.add(new BigDecimal(v.toString()));
                    }
                    f.setValue(sum);
                } catch (RuntimeException e) {
                    f.setException(e);
                }
            }
        }

        @Override
        protected void initFormula() {
        }
    }
}
