package kd.fi.bcm.business.formula.model.innertrade;

import kd.fi.bcm.business.formula.model.AbstractFormula;

/**
 * Mf(bill type, ..., seller field, buyer field): the intercompany matching check of a template.
 */
public class MfFormula extends AbstractFormula {
}
