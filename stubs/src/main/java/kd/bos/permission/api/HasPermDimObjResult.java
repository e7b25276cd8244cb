// Stand-in for the host platform's kd.bos.permission.api.HasPermDimObjResult: the dimension objects (e.g. models) a user may use.
package kd.bos.permission.api;

import java.util.Set;

public class HasPermDimObjResult {
    private final boolean hasAllDimObjPerm;
    private final Set<Long> hasPermDimObjs;

    public HasPermDimObjResult(boolean hasAllDimObjPerm, Set<Long> hasPermDimObjs) {
        this.hasAllDimObjPerm = hasAllDimObjPerm;
        this.hasPermDimObjs = hasPermDimObjs;
    }

    public boolean hasAllDimObjPerm() { return hasAllDimObjPerm; }
    public Set<Long> getHasPermDimObjs() { return hasPermDimObjs; }
}
