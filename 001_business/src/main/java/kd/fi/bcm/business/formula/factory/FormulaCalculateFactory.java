package kd.fi.bcm.business.formula.factory;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.register.FormulaConfig;

/**
 * Hands out a fresh calculator for a formula name, as registered in {@link FormulaConfig}.
 */
public class FormulaCalculateFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getCalculateHandle(String formulaName) {
        Class<?> clazz = FormulaConfig.getInstance().getCalculator(formulaName);
        try {
            return (T) clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new KDBizException(String.format("new instance class %s fail,cause:%s", clazz.getName(), e.getMessage()));
        }
    }
}
