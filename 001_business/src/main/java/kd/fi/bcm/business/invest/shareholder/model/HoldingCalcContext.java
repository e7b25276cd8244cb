package kd.fi.bcm.business.invest.shareholder.model;

public class HoldingCalcContext {
}
