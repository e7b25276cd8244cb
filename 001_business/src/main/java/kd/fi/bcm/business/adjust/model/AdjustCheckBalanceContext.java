package kd.fi.bcm.business.adjust.model;

public class AdjustCheckBalanceContext {
}
