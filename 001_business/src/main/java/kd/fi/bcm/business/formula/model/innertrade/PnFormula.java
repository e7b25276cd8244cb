package kd.fi.bcm.business.formula.model.innertrade;

import kd.fi.bcm.business.formula.model.AbstractFormula;

/**
 * Pn(): the number of the period the worksheet is made for (its month, e.g. 3 for M_M03).
 */
public class PnFormula extends AbstractFormula {
}
