package kd.fi.bcm.business.dimension.util;

public class ModelUtil {
}
