package kd.fi.bcm.business.olap.verify;

public class OlapDataVerifyServiceHelper {
}
