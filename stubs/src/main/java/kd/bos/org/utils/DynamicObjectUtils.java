// Stand-in for the host platform's kd.bos.org.utils.DynamicObjectUtils: copies the values of one object onto another of the same type.
package kd.bos.org.utils;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObjectUtils {
    public static void copy(DynamicObject source, DynamicObject target) {
        DynamicObject copy = (DynamicObject) new CloneUtils(true, false).clone(source);
        for (IDataEntityProperty ip : source.getDynamicObjectType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (!target.containsProperty(p.getName())) continue;
            if (p.isCollection()) {
                DynamicObjectCollection into = target.getDynamicObjectCollection(p.getName());
                into.clear();
                into.addAll(copy.getDynamicObjectCollection(p.getName()));
            } else {
                target.set(p.getName(), copy.get(p.getName()));
            }
        }
    }
}
