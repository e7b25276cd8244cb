package kd.fi.bcm.computing;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.computing.datasource.IOutline;

/** The members a rule runs for on a cube connection: per dimension number, the member's id and number. */
public class ComputingContext {

    private final Map<String, Pair<Long, String>> scopeItems;

    /**
     * The connection and the outline are not kept. The map is kept without copying, so later
     * changes to it show here.
     */
    public ComputingContext(OlapConnection connection, IOutline outline, Map<String, Pair<Long, String>> scopeItems) {
        // A null map becomes an empty one, so getScopeItems never gives null.
        this.scopeItems = scopeItems == null ? new LinkedHashMap<>() : scopeItems;
    }

    /** A context that becomes the outline's current one. */
    public static ComputingContext create(OlapConnection connection, IOutline outline,
            Map<String, Pair<Long, String>> scopeItems) {
        ComputingContext ctx = new ComputingContext(connection, outline, scopeItems);
        // This replaces whatever context the outline had. The engine reads the members from it
        // through ctxMembers.
        outline.setComputingContext(ctx);
        return ctx;
    }

    public Map<String, Pair<Long, String>> getScopeItems() {
        return scopeItems;
    }
}
