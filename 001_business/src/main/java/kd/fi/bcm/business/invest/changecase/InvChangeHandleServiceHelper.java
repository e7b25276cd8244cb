package kd.fi.bcm.business.invest.changecase;

public class InvChangeHandleServiceHelper {
}
