package kd.fi.bcm.formplugin.faranalysis.components;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Hands out the component of a repository module.
 */
public class CompomentsFactory {

    /**
     * Every module type gets the same class; the type is only written into the item's JSON.
     */
    public static AbstractCompoments getInstance(DynamicObject module) {
        return new AbstractCompoments(module.getLong("id"), module.getString("type"));
    }
}
