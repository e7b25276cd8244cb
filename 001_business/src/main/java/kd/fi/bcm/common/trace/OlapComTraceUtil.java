package kd.fi.bcm.common.trace;

public class OlapComTraceUtil {

}
