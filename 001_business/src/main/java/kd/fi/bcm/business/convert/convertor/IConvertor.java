package kd.fi.bcm.business.convert.convertor;

public interface IConvertor {
}
