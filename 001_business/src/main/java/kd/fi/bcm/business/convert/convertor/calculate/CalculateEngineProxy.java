package kd.fi.bcm.business.convert.convertor.calculate;

public class CalculateEngineProxy {
}
