package kd.fi.bcm.fel.context;

import java.util.HashMap;
import java.util.Map;

/** Variable values of an expression engine, by name. */
public class FelContext {

    /**
     * A later set of a name replaces the earlier value; null values are stored too.
     */
    private final Map<String, Object> vars = new HashMap<>();

    public void set(String name, Object value) {
        vars.put(name, value);
    }
}
