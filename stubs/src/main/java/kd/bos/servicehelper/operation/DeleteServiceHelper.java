// Stand-in for the host platform's kd.bos.servicehelper.operation.DeleteServiceHelper: deletes an entity's rows (entries too).
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.Store;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return OrmEngine.delete(Store.entity(entity), OrmEngine.ids(entity, filters));
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return OrmEngine.delete(type, Arrays.asList(pks));
    }
}
