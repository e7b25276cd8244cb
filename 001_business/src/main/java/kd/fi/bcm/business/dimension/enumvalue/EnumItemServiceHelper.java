package kd.fi.bcm.business.dimension.enumvalue;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Values of enumerations.
 */
public class EnumItemServiceHelper {

    /** The enumeration values (id, number, name, enumvalue) of the given ids. */
    public static DynamicObjectCollection queryEnumValueByValueId(Collection<Long> ids) {
        // One "in" query. An id with no row simply gives no row, so the result can be shorter than
        // ids.
        return QueryServiceHelper.query("bcm_enumvalue", "id,number,name,enumvalue", new QFilter[]{new QFilter("id", "in", ids)});
    }
}
