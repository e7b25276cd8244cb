package kd.fi.bcm.business.invest.sheet.formula;

public class InvestCalContext {
}
