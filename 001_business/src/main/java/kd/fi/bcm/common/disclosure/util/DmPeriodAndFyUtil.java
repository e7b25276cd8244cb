package kd.fi.bcm.common.disclosure.util;

public class DmPeriodAndFyUtil {

}
