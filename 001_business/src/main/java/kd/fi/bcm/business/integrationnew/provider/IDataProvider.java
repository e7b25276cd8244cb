package kd.fi.bcm.business.integrationnew.provider;

public interface IDataProvider<T> {
}
