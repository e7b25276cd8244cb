package kd.fi.bcm.business.convert.util;

public class ConvertServiceHelper {
}
