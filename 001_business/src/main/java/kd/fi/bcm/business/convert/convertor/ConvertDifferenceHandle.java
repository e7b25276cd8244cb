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
     * A row covers the period of its year (of every year with yearscope "1", all years), or every
     * period of the year when it names none. Rows of applytype "1" say where the setting applies,
     * the others where it does not (exceptions): the setting applies when no exception covers the
     * period and, if it has apply rows, one of them covers it. No rows: it applies everywhere. The
     * model's years (yearIdsList) are not needed for this.
     */
    public static boolean isApply(long yearId, long periodId, DynamicObjectCollection effectives, List<Long> yearIdsList) {
        if (effectives == null || effectives.isEmpty()) {
            return true;
        }
        boolean hasApply = false;
        boolean applied = false;
        for (DynamicObject e : effectives) {
            long effPeriod = id(e, "effectiveperiod");
            // Yearscope "1" covers every year. An effective period of 0 (none named) covers every
            // period of the year.
            boolean covers = ("1".equals(e.getString("yearscope")) || id(e, "effectiveyear") == yearId)
                    && (effPeriod == 0L || effPeriod == periodId);
            if ("1".equals(e.getString("applytype"))) {
                hasApply = true;
                applied |= covers;
            } else if (covers) {
                // An exception that covers the period decides at once, whatever apply rows follow.
                return false;
            }
        }
        // For example, if the only apply rows name two other periods, the setting does not apply.
        return !hasApply || applied;
    }

    private static long id(DynamicObject e, String field) {
        Object v = e.get(field);
        // The field may hold a loaded object, a bare id or nothing. Nothing counts as 0.
        return v instanceof DynamicObject ? ((DynamicObject) v).getLong("id") : v == null ? 0L : Long.parseLong(v.toString());
    }
}
