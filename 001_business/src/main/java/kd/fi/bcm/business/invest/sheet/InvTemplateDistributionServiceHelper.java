package kd.fi.bcm.business.invest.sheet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Template assignments of one model in one assignment entity (e.g. bcm_invelimtplassign): which
 * template numbers are assigned to which entity members.
 */
public class InvTemplateDistributionServiceHelper {

    private final long modelId;
    private final String assignEntity;

    public InvTemplateDistributionServiceHelper(long modelId, String assignEntity) {
        this.modelId = modelId;
        this.assignEntity = assignEntity;
    }

    /** entity id -> the template numbers assigned to it (entities without any are left out). */
    public Map<Long, Set<String>> queryTemplateByEntityIds(Set<Long> entityIds) {
        // Sized for the requested ids, though only entities that have at least one assignment row
        // get a key.
        Map<Long, Set<String>> result = new HashMap<>(entityIds.size());
        QFBuilder qf = new QFBuilder("model", "=", modelId).add("entity", "in", entityIds);
        for (DynamicObject row : QueryServiceHelper.query(assignEntity, "entity,tplnumber", qf.toArray())) {
            // Rows of one entity collect into one set, so a template number assigned twice to the
            // same entity appears once.
            result.computeIfAbsent(row.getLong("entity"), k -> new HashSet<>()).add(row.getString("tplnumber"));
        }
        return result;
    }
}
