package kd.fi.bcm.business.serviceHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.OlapConnection;

/**
 * Per thread: the cubes working in a sandbox, each on one OLAP connection kept for the whole run,
 * so what the run writes stays visible to its own queries.
 */
public class OlapSandBoxContext {

    /**
     * One context per thread, created on first use. Cube names and connections never cross
     * threads.
     */
    private static final ThreadLocal<OlapSandBoxContext> CONTEXT = ThreadLocal.withInitial(OlapSandBoxContext::new);

    private final Set<String> sandboxCubes = new HashSet<>(4);
    private final Map<String, OlapConnection> connections = new HashMap<>(4);

    public static OlapSandBoxContext get() {
        return CONTEXT.get();
    }

    public boolean isSandboxEnv(String cube) {
        return sandboxCubes.contains(cube);
    }

    /**
     * Adding a cube that is already open has no effect.
     */
    public void openSandBoxEnv(String cube) {
        sandboxCubes.add(cube);
    }

    /** Ends the sandbox of the cube and closes its connection. */
    public void closeSandBoxEnv(String cube) {
        sandboxCubes.remove(cube);
        OlapConnection conn = connections.remove(cube);
        if (conn != null) {
            conn.close();
        }
    }

    /** Keeps the connection unless the cube already has one. */
    public void initOlapConnection(String cube, OlapConnection conn) {
        connections.putIfAbsent(cube, conn);
    }

    public OlapConnection getOlapConnection(String cube) {
        return connections.get(cube);
    }
}
