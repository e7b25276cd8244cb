// Stand-in for the host platform's kd.bos.orm.impl.ORMUtil: turns the rows of a data set into plain objects named after an entity.
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ORMUtil {
    public static DynamicObjectCollection toDynamicObjectCollection(DataSet ds, String entity) {
        DynamicObjectType type = new DynamicObjectType(entity);
        Field[] fields = ds.getRowMeta().getFields();
        for (Field f : fields) type.addProperty(new DynamicProperty(f.getName(), "any", null, null));
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (Row r : ds) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < fields.length; i++) o.setRaw(fields[i].getName(), r.get(i), false);
            out.add(o);
        }
        return out;
    }
}
