package kd.fi.bcm.formplugin.util;

public class EffectiveYearPeriodUtil {

}
