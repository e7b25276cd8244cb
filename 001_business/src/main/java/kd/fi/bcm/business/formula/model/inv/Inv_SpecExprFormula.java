package kd.fi.bcm.business.formula.model.inv;

import kd.fi.bcm.business.formula.model.AbstractFormula;

/**
 * Inv_SpecExpr(...): a special investment expression read from the investment data.
 */
public class Inv_SpecExprFormula extends AbstractFormula {
}
