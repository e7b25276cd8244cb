package kd.fi.bcm.business.adjust.formula;

public class AdjustFormulaParseHelper {
}
