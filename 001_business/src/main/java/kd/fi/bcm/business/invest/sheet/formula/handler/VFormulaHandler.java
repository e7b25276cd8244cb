package kd.fi.bcm.business.invest.sheet.formula.handler;

public class VFormulaHandler {
}
