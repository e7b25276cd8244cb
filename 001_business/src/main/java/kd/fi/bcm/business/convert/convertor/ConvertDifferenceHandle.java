package kd.fi.bcm.business.convert.convertor;

public class ConvertDifferenceHandle {
}
