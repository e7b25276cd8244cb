package kd.fi.bcm.business.faranalysis.calculate;

public abstract class AbstractCalculate {
}
