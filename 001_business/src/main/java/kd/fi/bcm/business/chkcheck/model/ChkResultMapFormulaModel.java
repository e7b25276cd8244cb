package kd.fi.bcm.business.chkcheck.model;

public class ChkResultMapFormulaModel {
}
