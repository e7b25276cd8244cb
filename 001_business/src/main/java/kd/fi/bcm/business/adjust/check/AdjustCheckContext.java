package kd.fi.bcm.business.adjust.check;

public class AdjustCheckContext {
}
