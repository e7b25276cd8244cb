package kd.fi.bcm.common.msservice;

public class MsServiceHelper {

}
