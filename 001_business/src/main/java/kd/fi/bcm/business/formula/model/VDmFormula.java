package kd.fi.bcm.business.formula.model;

/**
 * V_DM_V("dim.member", ...): a value of a disclosure model addressed by dimension members.
 */
public class VDmFormula extends VFormula {
}
