package kd.fi.bcm.business.lockdata;

public class ReportLockDataUtil {
}
