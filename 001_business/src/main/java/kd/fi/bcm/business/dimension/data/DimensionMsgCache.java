package kd.fi.bcm.business.dimension.data;

public class DimensionMsgCache {
}
