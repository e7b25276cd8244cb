package kd.fi.bcm.business.formula.model.excelformula;

import java.util.List;

import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.AbstractFormula;

/**
 * REF(cell): the computed value of another cell's expression.
 */
public class ReferenceFormula extends AbstractFormula {

    public String getCell() {
        return getParam(0);
    }

    /** A detached copy; with keepValue the computed value (or error) is copied too. */
    public ReferenceFormula clone(boolean keepValue) {
        ReferenceFormula copy = new ReferenceFormula();
        copyTo(copy);
        if (!keepValue) {
            copy.setValue(null);
            copy.setException(null);
        }
        return copy;
    }

    public static class RefCalculate extends AbstractCalculate<ReferenceFormula> {

        @Override
        protected void execCalculate(List<ReferenceFormula> formulas) {
            formulas.forEach(f -> f.setValue(_ctx.getCalculateService() == null ? null
                    : _ctx.getCalculateService().transVal(_ctx.getCalculateService().getResultMap().get(f.getCell()))));
        }

        @Override
        protected void initFormula() {
        }
    }
}
