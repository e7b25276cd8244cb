/*
 * Runs the parent calculation to load the detail rows for every formula. It then replaces each
 * formula's row list with the sum of its named measure fields across all rows.
 */
package kd.fi.bcm.business.formula.calculate.fidm;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.model.fidm.VSDmExFormula;

/**
 * V_DM_EX: the detail rows as VS_DM_EX reads them, their measure values summed (null without any).
 */
public class VDmExCalculate extends VSDmExCalculate {

    @Override
    @SuppressWarnings("unchecked")
    protected void execCalculate(List formulas) {
        try {
            super.execCalculate(formulas);
        } catch (RuntimeException e) {
            // When the parent calculation throws, every formula in the batch gets that error and
            // no sums are taken.
            formulas.forEach(f -> ((VSDmExFormula) f).setException(e));
            return;
        }
        for (VSDmExFormula f : (List<VSDmExFormula>) formulas) {
            // Formulas that failed, or whose value is not a row list, keep whatever the parent
            // set.
            if (f.hasException() || !(f.getValue() instanceof List)) {
                continue;
            }
            BigDecimal sum = null;
            for (Map<String, Object> row : (List<Map<String, Object>>) f.getValue()) {
                for (String measure : f.getExtfields()) {
                    Object v = row.get(measure);
                    if (v != null) {
                        // Values are parsed from their text, so each one must read as a number.
                        // For example, rows {amt:2} and {amt:3.5} with measure amt give 5.5, and
                        // rows that lack every measure leave the sum null.
                        BigDecimal d = new BigDecimal(v.toString());
                        sum = sum == null ? d : sum.add(d);
                    }
                }
            }
            f.setValue(sum);
        }
    }
}
