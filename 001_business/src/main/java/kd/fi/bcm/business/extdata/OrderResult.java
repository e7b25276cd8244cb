package kd.fi.bcm.business.extdata;

import kd.bos.algo.DataSet;

/**
 * A data set with the order and extra group-by columns it must be sorted and grouped by.
 */
public class OrderResult {

    private final DataSet ds;
    private final String[] order;
    private final String[] groupby;

    /**
     * The arrays are kept as given, not copied; getters return the same arrays.
     */
    public OrderResult(DataSet ds, String[] order, String[] groupby) {
        this.ds = ds;
        this.order = order;
        this.groupby = groupby;
    }

    public DataSet getDs() {
        return ds;
    }

    public String[] getOrder() {
        return order;
    }

    public String[] getGroupby() {
        return groupby;
    }
}
