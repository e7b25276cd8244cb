// Stand-in for the host platform's kd.bos.dataentity.entity.CloneUtils: deep copies of data objects (entries copied, references shared),
// optionally with the ids cleared so a save writes new rows. Every property of a type here is stored, so all are copied.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        return clone(source.getDynamicObjectType(), source);
    }

    public Object clone(DynamicObjectType type, DynamicObject source) {
        DynamicObject copy = new DynamicObject(type);
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (!source.containsProperty(p.getName())) continue;
            if (p.isCollection()) {
                DynamicObjectCollection into = copy.getDynamicObjectCollection(p.getName());
                for (DynamicObject item : source.getDynamicObjectCollection(p.getName())) into.add((DynamicObject) clone(p.getItemType(), item));
            } else if ("id".equals(p.getName()) && clearPrimaryKeyValue) {
                copy.set("id", 0L);
            } else {
                Object v = source.getRaw(p.getName());
                if (p.isRef() && v != null && !(v instanceof DynamicObject)) copy.set(p.getName() + "_id", v);
                else copy.setRaw(p.getName(), v instanceof LocaleString ? LocaleString.fromMap((LocaleString) v) : v, false);
            }
        }
        return copy;
    }
}
