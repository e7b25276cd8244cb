package kd.fi.bcm.business.invest.helper;

import java.util.Collection;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Static shareholding relations (bcm_invrelation).
 */
public class InvStaticStockRatioHelper {

    private InvStaticStockRatioHelper() {
    }

    /** The relations (deleted ones included) of the merge nodes in a model, scenario, year and period. */
    public static DynamicObjectCollection loadRelationByF7(long modelId, long scenarioId, long yearId, long periodId,
                                                           Collection<Long> orgUnitIds, String selectFields) {
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("scenario", "=", scenarioId);
        qf.add("year", "=", yearId);
        qf.add("period", "=", periodId);
        qf.add("orgunit", "in", orgUnitIds);
        // selectFields decides which columns the rows carry.
        return QueryServiceHelper.query("bcm_invrelation", selectFields, qf.toArray());
    }

    /** Inserts new relations. */
    public static void newAddSave(Set<DynamicObject> relations) {
        // An empty set makes no save call.
        if (!relations.isEmpty()) {
            SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
        }
    }

    /** Writes relations that keep the id of a stored one over it. */
    public static void updateStockRadioInfo(Set<DynamicObject> relations) {
        if (!relations.isEmpty()) {
            // Update writes over the stored rows by id; new relations go through newAddSave
            // instead.
            SaveServiceHelper.update(relations.toArray(new DynamicObject[0]));
        }
    }
}
