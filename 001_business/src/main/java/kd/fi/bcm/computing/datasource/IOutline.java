package kd.fi.bcm.computing.datasource;

import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.ScriptBuiltin;

/** What a running rule script sees of its model: the cube, the context members and the call arguments. */
public interface IOutline {

    String getModelNum();

    ComputingContext getComputingContext();

    /**
     * The context is created from the outline, so it can only be set once the outline exists.
     */
    void setComputingContext(ComputingContext computingContext);

    ScriptBuiltin getBuiltin();
}
