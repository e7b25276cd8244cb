package kd.fi.bcm.business.formula.model.innertrade;

import java.math.BigDecimal;

import kd.fi.bcm.business.formula.model.AbstractFormula;

/**
 * Dvb("model@field", "model@field", ...): a value shared out by the ratio of a detail field.
 */
public class DvbFormula extends AbstractFormula {

    public void fillBack(BigDecimal result) {
        // A null result sets the value to null and leaves any error in place.
        setValue(result);
    }
}
