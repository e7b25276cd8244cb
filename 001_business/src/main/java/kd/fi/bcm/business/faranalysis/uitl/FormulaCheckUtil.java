package kd.fi.bcm.business.faranalysis.uitl;

public class FormulaCheckUtil {
}
