package kd.fi.bcm.business.formula.model.fidm;

import kd.fi.bcm.business.formula.model.AbstractFormula;

/**
 * V_DS / VS_DS("connect tag", "dim.member,...", measure, ...): a value (or the rows) of a report
 * model (bcm_isngmodel), which the report system behind its connect tag serves.
 */
public class VDsFormula extends AbstractFormula {
}
