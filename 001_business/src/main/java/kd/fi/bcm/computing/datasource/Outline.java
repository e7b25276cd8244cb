/*
 * Adapts an open OLAP connection to what a rule script sees of its model. The model number is read
 * from the connection's catalog on every call, while the builtin helper and the computing context
 * belong to this instance. RuleExecuteServiceHelper builds a new one for each parameter it runs.
 */
package kd.fi.bcm.computing.datasource;

import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.ScriptBuiltin;

/** The outline of the cube an OLAP connection is opened on; the model number is the cube's catalog. */
public class Outline implements IOutline {

    private final OlapConnection connection;
    private final ScriptBuiltin builtin = new ScriptBuiltin();
    /**
     * Null until setComputingContext is called, because the constructor leaves it unset.
     */
    private ComputingContext computingContext;

    public Outline(OlapConnection connection) {
        this.connection = connection;
    }

    @Override
    public String getModelNum() {
        return connection.getCatalog();
    }

    @Override
    public ComputingContext getComputingContext() {
        return computingContext;
    }

    @Override
    public void setComputingContext(ComputingContext computingContext) {
        this.computingContext = computingContext;
    }

    @Override
    public ScriptBuiltin getBuiltin() {
        return builtin;
    }
}
