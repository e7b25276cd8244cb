// Stand-in for the host platform's kd.bos.olap.dataSources.FunctionCommandInfo: a named server function with parameters.
package kd.bos.olap.dataSources;

import kd.bos.olap.common.PropertyBag;

public class FunctionCommandInfo extends CommandInfo {
    private final String name;
    private final PropertyBag parameters;

    public FunctionCommandInfo(String name) {
        this(name, new PropertyBag());
    }

    public FunctionCommandInfo(String name, PropertyBag parameters) {
        this.name = name;
        this.parameters = parameters;
    }

    public String getName() {
        return name;
    }

    public PropertyBag getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return "function " + name + parameters;
    }
}
