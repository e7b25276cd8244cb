package kd.fi.bcm.business.integration.util;

public class IntergrationUtil {
}
