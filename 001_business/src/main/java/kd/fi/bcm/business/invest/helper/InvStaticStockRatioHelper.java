package kd.fi.bcm.business.invest.helper;

public class InvStaticStockRatioHelper {
}
