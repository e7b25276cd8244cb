package kd.fi.bcm.business.chkcheck.model;

/**
 * A check formula of a check result.
 */
public class ChkFormulaModel {
}
