package kd.fi.bcm.business.invest.shareholder;

public class ShareHoldingCalcService {
}
