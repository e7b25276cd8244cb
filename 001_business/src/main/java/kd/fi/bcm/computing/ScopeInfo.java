package kd.fi.bcm.computing;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.olap.dataSources.DimensionFilterItem;

/** The cube range a rule runs over: per dimension, the members it covers. */
public class ScopeInfo {

    private final Collection<DimensionFilterItem> filters;

    public ScopeInfo(Collection<DimensionFilterItem> filters) {
        // A null collection becomes an empty list, so getFilters never returns null. A non-null
        // one is kept as given, not copied.
        this.filters = filters == null ? new ArrayList<>() : filters;
    }

    public Collection<DimensionFilterItem> getFilters() {
        return filters;
    }
}
