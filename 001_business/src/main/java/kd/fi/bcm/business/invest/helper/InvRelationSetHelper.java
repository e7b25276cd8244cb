package kd.fi.bcm.business.invest.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The investment relation settings of a model (bcm_invrelationset).
 */
public class InvRelationSetHelper {

    private InvRelationSetHelper() {
    }

    /** The model's settings, or null when none are kept. */
    public static DynamicObject queryRelationSet(Long modelId) {
        return QueryServiceHelper.queryOne("bcm_invrelationset", "id,accuracy,supportruleexc,includesameparent",
                new QFilter("model", "=", modelId).toArray());
    }

    /** Decimal places of ratios, "2" when not set. */
    public static String queryAccuracy(Long modelId) {
        DynamicObject set = queryRelationSet(modelId);
        String accuracy = set == null ? null : set.getString("accuracy");
        // A missing set, null or blank accuracy gives "2"; otherwise the trimmed text, e.g. " 4 "
        // gives "4".
        return accuracy == null || accuracy.trim().isEmpty() ? "2" : accuracy.trim();
    }
}
