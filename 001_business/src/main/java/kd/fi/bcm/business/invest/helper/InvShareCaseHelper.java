/*
 * Reads the id, number and name of share cases (bcm_invsharecase) for a set of ids; the class only
 * holds static queries and is never instantiated.
 */
package kd.fi.bcm.business.invest.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Share cases (bcm_invsharecase).
 */
public class InvShareCaseHelper {

    private InvShareCaseHelper() {
    }

    /**
     * Ids without a stored share case give no row.
     */
    public static DynamicObjectCollection queryBy(Set<Long> ids) {
        return QueryServiceHelper.query("bcm_invsharecase", "id,number,name", new QFilter("id", "in", ids).toArray());
    }
}
