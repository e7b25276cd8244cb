package kd.fi.bcm.business.formula.model.innertrade;

import kd.fi.bcm.business.formula.model.AbstractFormula;

/**
 * Gev("model@field"): the value of a field in the data of one side (seller, buyer or merge model) of the worksheet row.
 */
public class GevFormula extends AbstractFormula {
}
