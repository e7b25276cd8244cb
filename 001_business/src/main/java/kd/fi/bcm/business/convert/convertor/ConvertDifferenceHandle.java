package kd.fi.bcm.business.convert.convertor;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Whether a setting applies in a year and period, from its effective entries (effectiveyear,
 * effectiveperiod, applytype, yearscope).
 */
public class ConvertDifferenceHandle {

    /**
     * An entry applies from its year and period on: applytype "1" only in that period; yearscope
     * "1" only in that year, otherwise in later years too (in the order of the model's years).
     */
    public static boolean isApply(long yearId, long periodId, DynamicObjectCollection effectives, List<Long> yearIdsList) {
        if (effectives == null || effectives.isEmpty()) {
            return true;
        }
        int year = yearIdsList.indexOf(yearId);
        for (DynamicObject e : effectives) {
            long effYear = id(e, "effectiveyear");
            long effPeriod = id(e, "effectiveperiod");
            int from = yearIdsList.indexOf(effYear);
            if (effYear == yearId) {
                if ("1".equals(e.getString("applytype")) ? periodId == effPeriod : periodId >= effPeriod) {
                    return true;
                }
            } else if (from >= 0 && year > from && !"1".equals(e.getString("yearscope"))) {
                return true;
            }
        }
        return false;
    }

    private static long id(DynamicObject e, String field) {
        Object v = e.get(field);
        return v instanceof DynamicObject ? ((DynamicObject) v).getLong("id") : v == null ? 0L : Long.parseLong(v.toString());
    }
}
