package kd.fi.bcm.business.integrationnew.model.dataset;

/**
 * A source data row: values by field name.
 */
public interface IRow {

    /**
     * Keys are source field names, such as the "number" and "assgrp" that GLDataSet reads.
     */
    Object get(String key);
}
