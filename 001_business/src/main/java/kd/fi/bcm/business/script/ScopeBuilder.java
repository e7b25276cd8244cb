/*
 * Holds one member array per dimension number and turns the list into a ScopeInfo of
 * DimensionFilterItem for the script engine. A later addDimensionScope for the same dimension
 * replaces the earlier entry and moves it to the end of the list.
 */
package kd.fi.bcm.business.script;

import java.util.ArrayList;
import java.util.List;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.fi.bcm.computing.ScopeInfo;

/**
 * The members a script runs on, per dimension.
 */
public class ScopeBuilder {

    /** The members of one dimension in the scope. */
    public static class DimensionScopeInfo {

        private final String dimNum;
        private String[] scope;

        public DimensionScopeInfo(String dimNum, String[] scope) {
            this.dimNum = dimNum;
            this.scope = scope;
        }

        public String getDimNum() {
            return dimNum;
        }

        public String[] getScope() {
            return scope;
        }

        public void setScope(String[] scope) {
            this.scope = scope;
        }
    }

    private final List<DimensionScopeInfo> scopes = new ArrayList<>(16);

    /** Sets the members of the dimension, replacing any given before. */
    public ScopeBuilder addDimensionScope(String dimNum, String... members) {
        // The old entry is removed first so each dimension appears once; the last call wins.
        scopes.removeIf(s -> s.getDimNum().equals(dimNum));
        scopes.add(new DimensionScopeInfo(dimNum, members));
        return this;
    }

    public List<DimensionScopeInfo> getScopes() {
        // Returns the live list, so changes made through it also change what genScopeInfo
        // produces.
        return scopes;
    }

    public ScopeInfo genScopeInfo() {
        List<DimensionFilterItem> filters = new ArrayList<>(scopes.size());
        // One filter item per dimension, in list order, with the member array passed as it is.
        scopes.forEach(s -> filters.add(new DimensionFilterItem(s.getDimNum(), s.getScope())));
        return new ScopeInfo(filters);
    }
}
