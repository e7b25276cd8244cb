package kd.fi.bcm.business.disclosure.util;

public class DataSetTurnFormulaUtil {
}
