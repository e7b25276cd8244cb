package kd.fi.bcm.business.formula.model.inv;

import kd.fi.bcm.business.formula.model.AbstractFormula;

/**
 * DEsp(change type, fetch type, scenario, year, period, shareholder, investee): a dynamic
 * shareholding ratio.
 */
public class DEspFormula extends AbstractFormula {
}
