package kd.fi.bcm.business.faranalysis;

public class DimDefaultValueHelper {
}
