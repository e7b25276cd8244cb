package kd.fi.bcm.business.chkcheck.util;

public class NumberQuantileValueUtil {
}
