package kd.fi.bcm.business.mergecontrol;

public class MergeCondition {
}
