// Stand-in for the host platform's kd.bos.entity.MainEntityType: the type of a stored entity, read from its metadata JSON.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }
}
