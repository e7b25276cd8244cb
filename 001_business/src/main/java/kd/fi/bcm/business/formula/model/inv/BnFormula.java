package kd.fi.bcm.business.formula.model.inv;

import java.math.BigDecimal;
import java.util.List;

import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.AbstractFormula;

/**
 * Bn(): the balancing line of an elimination template. Its own amount is zero; the difference of
 * its group is put on it when the entries are balanced.
 */
public class BnFormula extends AbstractFormula {

    public static class BnCalculate extends AbstractCalculate<BnFormula> {

        /**
         * Every Bn line calculates to zero. Its share of the group's difference is added only when
         * the entries are balanced.
         */
        @Override
        protected void execCalculate(List<BnFormula> formulas) {
            formulas.forEach(f -> f.setValue(BigDecimal.ZERO));
        }

        /**
         * Bn has nothing to prepare before calculating.
         */
        @Override
        protected void initFormula() {
        }
    }
}
