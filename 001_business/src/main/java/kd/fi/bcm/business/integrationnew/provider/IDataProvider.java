package kd.fi.bcm.business.integrationnew.provider;

/**
 * Loads the source data of an integration.
 */
public interface IDataProvider<T> {

    /**
     * In AbstractDataProvider, each call reruns both preparation and reading.
     */
    T loadData();
}
