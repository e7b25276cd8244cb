package kd.fi.bcm.business.faranalysis.strategy;

public class FarModelStrategy {
}
