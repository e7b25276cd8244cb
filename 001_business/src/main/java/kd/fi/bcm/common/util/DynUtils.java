package kd.fi.bcm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class DynUtils {
    private DynUtils() {
    }

    /** The id of the base data a (dotted) property of the object refers to; 0 when it is empty. */
    public static long getBaseId(Object object, String property) {
        Object value = object;
        for (String part : property.split("\\.")) {
            if (!(value instanceof DynamicObject)) {
                return 0L;
            }
            value = ((DynamicObject) value).get(part);
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return LongUtil.toLong(value);
    }
}
