/*
 * Rounds the first parameter half up to the digits of the second (zero when absent) for each ROUND
 * formula in a batch.
 */
package kd.fi.bcm.business.formula.model.excelformula;

import java.math.RoundingMode;
import java.util.List;

import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.AbstractFormula;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;

/**
 * ROUND(value, digits), half up.
 */
public class ROUNDFormula extends AbstractFormula {

    public static class RoundCalculate extends AbstractCalculate<ROUNDFormula> {

        @Override
        protected void execCalculate(List<ROUNDFormula> formulas) {
            for (ROUNDFormula f : formulas) {
                Object v = eval(f.getParamList().get(0));
                // An Exception returned by the evaluation becomes the formula's error instead of
                // being rounded.
                if (v instanceof Exception) {
                    f.setException((Exception) v);
                    continue;
                }
                int digits = f.getParamList().size() > 1 ? new java.math.BigDecimal(String.valueOf(eval(f.getParamList().get(1)))).intValue() : 0;
                // E.g. 2.345 at 2 digits gives 2.35; negative digits round left of the point, so
                // 125 at -1 gives 1.3E+2; null stays null.
                f.setValue(v == null ? null : new java.math.BigDecimal(v.toString()).setScale(digits, RoundingMode.HALF_UP));
            }
        }

        private Object eval(ParamItem item) {
            // A nested formula gives its computed value; any other parameter is evaluated as
            // expression text.
            return item.getParam() instanceof IFormula ? ((IFormula) item.getParam()).getValue() : getFelEngine().calculate(String.valueOf(item.getParam()));
        }

        @Override
        protected void initFormula() {
        }
    }
}
