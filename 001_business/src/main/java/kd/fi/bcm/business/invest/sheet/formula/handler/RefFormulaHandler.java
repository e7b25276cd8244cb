package kd.fi.bcm.business.invest.sheet.formula.handler;

/**
 * Cell references: handled as cell areas (kept as written, the line marked as depending on related cells).
 */
public class RefFormulaHandler extends AreaFormulaHandler {
}
