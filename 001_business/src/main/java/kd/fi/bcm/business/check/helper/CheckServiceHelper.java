package kd.fi.bcm.business.check.helper;

public class CheckServiceHelper {
}
