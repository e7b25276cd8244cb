package kd.fi.bcm.computing;

import java.util.HashMap;
import java.util.Map;

/** The arguments a script run was started with; builtin functions read their options from them. */
public class ScriptBuiltin {

    /**
     * getArgs returns this live map, so callers put options into it directly.
     */
    private final Map<String, Object> args = new HashMap<>();

    public Map<String, Object> getArgs() {
        return args;
    }
}
