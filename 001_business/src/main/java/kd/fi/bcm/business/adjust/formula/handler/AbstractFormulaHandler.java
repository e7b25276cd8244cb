package kd.fi.bcm.business.adjust.formula.handler;

public abstract class AbstractFormulaHandler {
}
