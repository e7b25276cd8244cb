package kd.fi.bcm.formplugin.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Effective periods of a template: rows of apply type, fiscal year (or all years, scope "1") and
 * periods.
 */
public class EffectiveYearPeriodUtil {

    /**
     * The effective period ids by "applytype|year id" (year id 0 for all years); stops with a
     * message when a period is given twice for the same apply type and year, counting all-years
     * rows for every year.
     */
    public static Map<String, Set<Long>> getEffectiveInfo(DynamicObjectCollection entries) {
        // Keyed by "applytype|yearId". Year id 0 holds the all-years rows and the rows with no
        // year chosen, so the two kinds share one set.
        Map<String, Set<Long>> result = new HashMap<>(8);
        for (DynamicObject row : entries) {
            DynamicObject year = row.getDynamicObject("yearcol");
            // An all-years scope wins over a chosen year. A row with scope "1" and a year still
            // lands under year 0.
            long yearId = "1".equals(row.getString("yearscopecol")) || year == null ? 0L : year.getLong("id");
            Set<Long> periods = result.computeIfAbsent(row.getString("applytypecol") + "|" + yearId, k -> new HashSet<>(16));
            for (DynamicObject period : row.getDynamicObjectCollection("periodcol")) {
                // add() is false for a period already in the set. A period repeated within one row
                // or across rows of the same apply type and year stops the whole read.
                if (!periods.add(period.getLong("pkid"))) {
                    throw new KDBizException(ResManager.loadKDString("有效期间重复。", "EffectiveYearPeriodUtil_0", "fi-bcm-formplugin", new Object[0]));
                }
            }
        }
        // Runs after every row is grouped, so all-years rows are complete before comparing.
        // Example: "1|0" {p3} and "1|55" {p3, p4} share p3 and throw.
        result.forEach((key, periods) -> {
            String allYears = key.substring(0, key.indexOf('|')) + "|0";
            if (!key.equals(allYears) && result.containsKey(allYears)
                    && periods.stream().anyMatch(result.get(allYears)::contains)) {
                throw new KDBizException(ResManager.loadKDString("有效期间重复。", "EffectiveYearPeriodUtil_0", "fi-bcm-formplugin", new Object[0]));
            }
        });
        return result;
    }
}
