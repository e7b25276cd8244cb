package kd.fi.bcm.business.allinone.service;

import kd.fi.bcm.business.script.AggScriptBuilder;

/** Adds the dimension scopes of one aggregation to its script builder. */
@FunctionalInterface
public interface IAggSpecialScopeAdd {

    /**
     * Adds to the given builder in place; nothing is returned.
     */
    void addScope(AggScriptBuilder ss);
}
