package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Adjustment headers and their entries (bcm_rptadjustdata, by the header id in "adjust"), kept
 * together for the balance check before saving (of the given model).
 */
public class AdjustCheckBalanceContext {

    private final Map<Long, List<DynamicObject>> adjustDataDys = new HashMap<>(16);

    public AdjustCheckBalanceContext(long modelId, List<DynamicObject> adjusts, List<DynamicObject> adjustDatas) {
        for (DynamicObject data : adjustDatas) {
            adjustDataDys.computeIfAbsent(data.getLong("adjust"), k -> new ArrayList<>()).add(data);
        }
        // Headers without entries still get an empty list, so every header id is a key.
        adjusts.forEach(a -> adjustDataDys.computeIfAbsent(a.getLong("id"), k -> new ArrayList<>()));
    }

    /** header id -> its entry objects */
    public Map<Long, List<DynamicObject>> getAdjustDataDys() {
        return adjustDataDys;
    }

    /** header id -> its entries as the balance check reads them */
    public Map<Long, List<DynamicObject>> getAdjustDatas() {
        // Same map as getAdjustDataDys, so a change through one shows in the other.
        return adjustDataDys;
    }
}
