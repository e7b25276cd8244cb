package kd.fi.bcm.business.check;

public class CheckResult {
}
