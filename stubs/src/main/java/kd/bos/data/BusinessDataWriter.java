// Stand-in for the host platform's kd.bos.data.BusinessDataWriter: writes and deletes objects of an entity in the store.
package kd.bos.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessDataWriter {
    public static Object[] save(DynamicObjectType type, Object[] objs) {
        return SaveServiceHelper.save(type, objs);
    }

    public static void delete(String entity, QFilter[] filters) {
        DeleteServiceHelper.delete(entity, filters);
    }

    public static void clearDataEntityCache(DynamicObjectType type) {
        while (type.getParent() != null) type = type.getParent();
        OrmEngine.clearCache(type.getName());
    }
}
