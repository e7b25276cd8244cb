package kd.fi.bcm.business.allinone.util;

public class AllInOneUtils {
}
