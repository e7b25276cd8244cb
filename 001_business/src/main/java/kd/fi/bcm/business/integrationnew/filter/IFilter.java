package kd.fi.bcm.business.integrationnew.filter;

public interface IFilter<T> {
}
