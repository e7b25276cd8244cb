// Stand-in for the host platform's kd.bos.dataentity.utils.OrmUtils: copies of data objects.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {
    public static <T> T clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return (T) new CloneUtils(onlyDbProperty, clearPrimaryKeyValue).clone(source);
    }

    public static <T> T clone(DynamicObject source, DynamicObjectType type, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return (T) new CloneUtils(onlyDbProperty, clearPrimaryKeyValue).clone(type, source);
    }
}
