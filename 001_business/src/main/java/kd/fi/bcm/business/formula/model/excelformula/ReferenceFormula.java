package kd.fi.bcm.business.formula.model.excelformula;

import java.util.List;

import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.model.AbstractFormula;

/**
 * REF(cell): the computed value of another cell's expression; a cell no expression is added for
 * reads the context's external data (e.g. the sheet's own values).
 */
public class ReferenceFormula extends AbstractFormula {

    public String getCell() {
        return getParam(0);
    }

    /** Reads as the cell it names, as the expression wrote it. */
    @Override
    public String toString() {
        // Because getKey uses this text, every REF to the same cell shares one key and one result.
        return getCell();
    }

    /** A detached copy; with keepValue the computed value (or error) is copied too. */
    public ReferenceFormula clone(boolean keepValue) {
        ReferenceFormula copy = new ReferenceFormula();
        copyTo(copy);
        if (!keepValue) {
            // Both are cleared because getValue returns the error whenever one is set.
            copy.setValue(null);
            copy.setException(null);
        }
        return copy;
    }

    public static class RefCalculate extends AbstractCalculate<ReferenceFormula> {

        @Override
        protected void execCalculate(List<ReferenceFormula> formulas) {
            formulas.forEach(f -> {
                CalculateService service = _ctx.getCalculateService();
                // A computed cell wins over external data. containsKey means a cell computed as
                // null reads null instead of falling back.
                if (service != null && service.getResultMap().containsKey(f.getCell())) {
                    f.setValue(service.transVal(service.getResultMap().get(f.getCell())));
                } else if (_ctx.getExternalDataProvider() != null) {
                    f.setValue(_ctx.getExternalDataProvider().get(f.getCell()));
                }
            });
        }

        @Override
        protected void initFormula() {
        }
    }
}
