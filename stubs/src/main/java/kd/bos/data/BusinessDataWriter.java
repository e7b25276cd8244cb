// Stand-in for the host platform's kd.bos.data.BusinessDataWriter: writes and deletes objects of an entity in the store.
package kd.bos.data;

import java.util.Arrays;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.Store;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

public class BusinessDataWriter {
    public static Object[] save(DynamicObjectType type, Object[] objs) {
        OrmEngine.save(Arrays.stream(objs).map(o -> (DynamicObject) o).toArray(DynamicObject[]::new));
        return objs;
    }

    public static void delete(String entity, QFilter[] filters) {
        OrmEngine.delete(Store.entity(entity), OrmEngine.ids(entity, filters));
    }

    public static void clearDataEntityCache(DynamicObjectType type) {
        while (type.getParent() != null) type = type.getParent();
        OrmEngine.clearCache(type.getName());
    }
}
