package kd.fi.bcm.business.formula.model.inv;

import kd.fi.bcm.business.formula.model.AbstractFormula;

/**
 * Esp(relation type, ratio, scenario, year, period, shareholder, investee): a ratio of a
 * shareholding relation (bcm_invrelation) of the merge node.
 */
public class EspFormula extends AbstractFormula {
}
