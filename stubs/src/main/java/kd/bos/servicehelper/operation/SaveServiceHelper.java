// Stand-in for the host platform's kd.bos.servicehelper.operation.SaveServiceHelper: writes objects to their entity's tables.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.OrmEngine;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        OrmEngine.save(objs);
        return objs;
    }

    public static Object[] save(DynamicObject[] objs, OperateOption option) {
        return save(objs);
    }

    public static Object[] save(DynamicObjectType type, Object[] objs) {
        return save(Arrays.stream(objs).map(o -> (DynamicObject) o).toArray(DynamicObject[]::new));
    }

    public static void update(DynamicObject obj) {
        OrmEngine.save(new DynamicObject[]{obj});
    }

    public static void update(DynamicObject[] objs) {
        OrmEngine.save(objs);
    }

    public static void clearDataEntityCache(String entity) {
        OrmEngine.clearCache(entity);
    }
}
