package kd.fi.bcm.business.adjust.convert;

public class AdjustConvertPathNode {
}
