/*
 * Reads the cycle tables of a model and maps each table id to the ids of its templates, in query
 * order.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cycle tables (bcm_cycletables) group report templates (entry "entryentity", field "template").
 */
public class CycleTablesServiceHelper {

    private CycleTablesServiceHelper() {
    }

    /** Cycle table id to the ids of its templates. */
    public static Map<Long, Set<Long>> getTmplDisCycleTablesDetail(Long modelId, Set<Long> cycleIds) {
        Map<Long, Set<Long>> result = new HashMap<>(cycleIds.size());
        QFilter qf = new QFilter("model", "=", modelId).and("id", "in", cycleIds);
        // The query returns one row per entry, so a table with three templates comes back three
        // times and computeIfAbsent groups the rows under one key.
        for (DynamicObject row : QueryServiceHelper.query("bcm_cycletables", "id,entryentity.template", qf.toArray())) {
            Set<Long> templates = result.computeIfAbsent(row.getLong("id"), k -> new LinkedHashSet<>());
            // Rows without a template read as 0 and are skipped, so a table without entries still
            // gets a key with an empty set; ids not found in the model get no key.
            if (row.getLong("entryentity.template") != 0L) {
                templates.add(row.getLong("entryentity.template"));
            }
        }
        return result;
    }
}
