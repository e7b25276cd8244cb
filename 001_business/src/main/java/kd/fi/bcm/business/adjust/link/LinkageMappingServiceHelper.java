package kd.fi.bcm.business.adjust.link;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.util.DynUtils;

/**
 * Reads linkage configurations (bcm_linkagemapping): which apply to a scenario, the organizations
 * they apply to, and whether a configured member matches a member of the data.
 */
public class LinkageMappingServiceHelper {

    private LinkageMappingServiceHelper() {
    }

    /** Ids of the model's configurations for the scenario; one without a scenario serves every scenario. */
    public static List<Long> queryIds(Long modelId, Long scenarioId) {
        return QueryServiceHelper.query("bcm_linkagemapping", "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("scenario", "in", new Long[]{scenarioId, 0L})}).stream().map(d -> d.getLong("id")).collect(Collectors.toList());
    }

    /**
     * The organizations the configuration applies to (entry "applyentity": member and range, rows
     * marked as exceptions left out); null when it names none, which means every organization.
     */
    public static DimensionScope getApplyEntityScope(Long modelId, DynamicObject config) {
        Map<Long, Integer> ranges = new HashMap<>(8);
        for (DynamicObject row : config.getDynamicObjectCollection("applyentity")) {
            long memId = DynUtils.getBaseId(row, "entitymeb");
            // Rows without a member or marked as exceptions are dropped. For a member listed
            // twice, the later row's range wins.
            if (memId != 0 && !row.getBoolean("entityisexcept")) {
                ranges.put(memId, row.getInt("entityrange"));
            }
        }
        if (ranges.isEmpty()) {
            return null;
        }
        return new DimensionScope(modelId.toString(), new SchemeContext(modelId).getDimensionByNumber("Entity"), ranges);
    }

    /**
     * Whether the data member matches the configured one: a configuration without a member
     * matches any; otherwise the same member, or with exact false also a member below it.
     */
    public static boolean checkIsMatch(IDNumberTreeNode config, IDNumberTreeNode data, boolean exact) {
        // A missing configured member matches even when the data member is missing too.
        if (config == null || config == IDNumberTreeNode.NotFoundTreeNode) {
            return true;
        }
        if (data == null || data == IDNumberTreeNode.NotFoundTreeNode) {
            return false;
        }
        // The trailing "!" keeps "Entity!A" from treating "Entity!AB" as below it, while
        // "Entity!A!B" matches when exact is false.
        return config.getNumber().equals(data.getNumber())
                || (!exact && data.getLongNumber() != null && data.getLongNumber().startsWith(config.getLongNumber() + "!"));
    }
}
