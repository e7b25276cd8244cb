package kd.fi.bcm.business.util.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectCollectionUtil {

    private DynamicObjectCollectionUtil() {
    }

    /** The long values of a field over all rows, such as the ids of a multi-select base data field. */
    public static Long[] getFieldPKArray(DynamicObjectCollection coll, String field) {
        // Rows keep their order, and an empty collection gives an empty array.
        return coll.stream().map(e -> e.getLong(field)).toArray(Long[]::new);
    }
}
