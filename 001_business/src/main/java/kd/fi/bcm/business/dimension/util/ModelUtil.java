package kd.fi.bcm.business.dimension.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Model lookups.
 */
public class ModelUtil {

    /** The model (id, number, shownumber, reporttype) of a number. */
    public static DynamicObject getModel(String number) {
        // The match is exact on number, not on shownumber.
        return QueryServiceHelper.queryOne("bcm_model", "id,number,shownumber,reporttype", new QFilter[]{new QFilter("number", "=", number)});
    }
}
