package kd.fi.bcm.business.formula.model.innertrade;

import kd.fi.bcm.business.formula.model.AbstractFormula;

/**
 * Lyv("model@field"): the value of a field in the previous period's merge row of the worksheet row.
 */
public class LyvFormula extends AbstractFormula {
}
