package kd.fi.bcm.business.formula.calculate.fidm;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.fidm.VDsFormula;

/**
 * V_DS / VS_DS: the report models' data belongs to the report system behind their connect tag,
 * which is not part of this deployment; each formula reports it.
 */
public class VDsCalculate extends AbstractCalculate<VDsFormula> {

    @Override
    protected void execCalculate(List<VDsFormula> formulas) {
        // Nothing is queried. Every formula fails with its report model number (the first
        // parameter, or empty when there are none) and its name.
        formulas.forEach(f -> f.setException(new KDBizException(
                String.format("service not available: report model %s (%s)", f.getParamList().isEmpty() ? "" : f.getParamList().get(0), f.getName()))));
    }

    @Override
    protected void initFormula() {
    }
}
