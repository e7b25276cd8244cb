package kd.fi.bcm.business.integrationnew.model.dataset;

import java.util.function.Consumer;

/**
 * The rows a data provider loaded.
 */
public interface IDataSet<T> {

    /**
     * GLDataSet visits its rows in the order they were added.
     */
    void forEach(Consumer<? super T> action);
}
