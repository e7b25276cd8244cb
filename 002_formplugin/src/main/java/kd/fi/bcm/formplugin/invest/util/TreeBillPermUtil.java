package kd.fi.bcm.formplugin.invest.util;

public class TreeBillPermUtil {

}
