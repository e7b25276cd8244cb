package kd.fi.bcm.business.integration.di.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The conditions one member mapping puts on the source dimensions.
 */
public class DimMappingFilter {

    /**
     * Kept in the order added. An empty list means the mapping puts no condition on any source
     * dimension.
     */
    private final List<CellFilterInfo> cellInfos = new ArrayList<>(4);

    public void addCellInfo(CellFilterInfo info) {
        cellInfos.add(info);
    }

    public boolean isEmpty() {
        return cellInfos.isEmpty();
    }
}
