package kd.fi.bcm.business.util;

import kd.bos.olap.dataSources.AggFactorMetadataItem;

public class OlapUtils {

    private OlapUtils() {
    }

    /** An aggregation factor: the member and how it adds into its parent (1 add, -1 subtract ...). */
    public static AggFactorMetadataItem createAggFactorMetadataItem(String member, int aggOprt) {
        // The factor is passed on unchecked, so any int reaches the item.
        return new AggFactorMetadataItem(member, aggOprt);
    }
}
