package kd.fi.bcm.business.adjust.operation;

public class AdjustCopyOperation {
}
