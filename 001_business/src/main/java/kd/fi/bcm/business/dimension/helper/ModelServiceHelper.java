package kd.fi.bcm.business.dimension.helper;

public class ModelServiceHelper {
}
