package kd.fi.bcm.business.formula.model.fidm;

import kd.fi.bcm.business.formula.model.VFormula;

/**
 * V_DM_EX(...): a value of a disclosure model's extended data addressed by dimension members.
 */
public class VDmExFormula extends VFormula {
}
