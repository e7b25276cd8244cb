package kd.fi.bcm.business.adjust.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;

/**
 * Helpers shared by the adjustment operations.
 */
public class AdjustOperationHelper {

    /**
     * A copy of a voucher or entry: with isOrmCopy a deep copy of every property (entries
     * included) without its primary key; otherwise a plain copy of the values read.
     */
    public static DynamicObject copyDynamicObject(DynamicObject source, boolean isOrmCopy) {
        if (isOrmCopy) {
            return (DynamicObject) OrmUtils.clone(source, false, true);
        }
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        source.getDynamicObjectType().getProperties().forEach(p -> copy.set(p.getName(), source.get(p.getName())));
        return copy;
    }
}
