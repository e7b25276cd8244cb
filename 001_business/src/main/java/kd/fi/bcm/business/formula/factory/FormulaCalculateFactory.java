package kd.fi.bcm.business.formula.factory;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.register.FormulaConfig;

/**
 * Hands out a fresh calculator for a formula name, as registered in {@link FormulaConfig}; the
 * formulas of a name no calculator is installed for fail one by one, so the rest of a batch still
 * computes.
 */
public class FormulaCalculateFactory {

    /**
     * The cast is unchecked: asking for the wrong T fails with ClassCastException where the caller
     * assigns the result.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getCalculateHandle(String formulaName) {
        Class<?> clazz = FormulaConfig.getInstance().getCalculator(formulaName);
        if (clazz == null) {
            // Instead of throwing here, returns a calculator that fails each formula of this name,
            // so the other names in the batch still compute.
            return (T) new NoCalculator(formulaName);
        }
        try {
            // Every call makes a new instance, so calculator state is never shared between calls.
            return (T) clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            // A registered class without an accessible no-argument constructor fails the whole
            // call, unlike an unregistered name.
            throw new KDBizException(String.format("new instance class %s fail,cause:%s", clazz.getName(), e.getMessage()));
        }
    }

    private static final class NoCalculator extends AbstractCalculate<IFormula> {
        private final String name;

        NoCalculator(String name) {
            this.name = name;
        }

        @Override
        protected void execCalculate(List<IFormula> formulas) {
            formulas.forEach(f -> f.setException(new KDBizException(String.format("formula %s cannot be calculated here", name))));
        }

        @Override
        protected void initFormula() {
        }
    }
}
