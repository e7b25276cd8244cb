package kd.fi.bcm.formplugin.cslscheme;

public class RptAdjustEntryCopyHelper {

}
