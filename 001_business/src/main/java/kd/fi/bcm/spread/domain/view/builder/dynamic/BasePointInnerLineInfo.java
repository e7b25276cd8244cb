/*
 * Holds one float dimension and its member scopes. The setter accepts only the concrete Dimension
 * while the getter returns it as IDimension, and the scope list starts empty and is handed out
 * live.
 */
package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimension;

/** A float dimension of a base point and the member scopes it expands to. */
public class BasePointInnerLineInfo implements Serializable {

    private IDimension dimension;
    private List<DynaMembScopeInfo> dynaMembScopes = new ArrayList<>();

    public IDimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public List<DynaMembScopeInfo> getDynaMembScopes() {
        return dynaMembScopes;
    }

    public void setDynaMembScopes(List<DynaMembScopeInfo> dynaMembScopes) {
        this.dynaMembScopes = dynaMembScopes;
    }
}
