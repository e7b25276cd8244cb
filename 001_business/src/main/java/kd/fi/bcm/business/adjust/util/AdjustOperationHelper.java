package kd.fi.bcm.business.adjust.util;

public class AdjustOperationHelper {
}
