// Stand-in for the host platform's kd.bos.orm.ORM: makes new objects of an entity.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Store.entity(entity));
    }
}
