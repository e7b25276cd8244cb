package kd.fi.bcm.business.integrationnew.model.dataset;

public interface IDataSet<T> {
}
