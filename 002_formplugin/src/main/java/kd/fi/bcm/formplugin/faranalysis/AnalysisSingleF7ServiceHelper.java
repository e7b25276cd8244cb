package kd.fi.bcm.formplugin.faranalysis;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.disclosure.report.DmSingleF7ServiceHelper;

/**
 * Dimension lookups of the analysis designer over the source model of a disclosure model.
 */
public class AnalysisSingleF7ServiceHelper {

    /**
     * The dimensions come from the disclosure model alone; modelId does not change the list.
     */
    public static List<Map<String, Object>> getDimList(Long dmModelId, Long modelId) {
        return DmSingleF7ServiceHelper.getDimList(dmModelId);
    }

    /**
     * The dimensions the analysis can filter on, keyed "dimension id/dimension number", with the
     * members a lookup is limited to (all members when the set is empty, or only the given ones).
     */
    public static Map<String, Set<Long>> getDimDataMap(Long dmModelId, Long modelId, Set<Long> memberIds) {
        // LinkedHashMap keeps the dimensions in the order getDimList returns them.
        Map<String, Set<Long>> result = new LinkedHashMap<>(16);
        for (Map<String, Object> dim : getDimList(dmModelId, modelId)) {
            // Key example: dimension id 12, number "Entity" gives "12/Entity". Each dimension gets
            // its own copy of the set, so later changes to one dimension's members leave the
            // others as they are.
            result.put(dim.get("id") + "/" + dim.get("number"), memberIds == null ? new HashSet<>(0) : new HashSet<>(memberIds));
        }
        return result;
    }

    /**
     * Limits the member lookup of the dimension to the source model and to the members the
     * template allows for it.
     */
    public static void beforeF7Select(BeforeF7SelectEvent evt, Long modelId, Map<String, Set<Long>> templateDimMap,
                                      Map<String, Long> f7dimMap, Object scenario, String dimKey) {
        QFilter filter = new QFilter("model", "=", modelId);
        Long dimId = f7dimMap.get(dimKey);
        templateDimMap.forEach((key, members) -> {
            // The trailing "/" keeps dimension 1 from matching key "12/…". A null or empty set
            // adds no member limit. A dimKey missing from f7dimMap gives prefix "null/", so no
            // member limit is added.
            if (key.startsWith(dimId + "/") && members != null && !members.isEmpty()) {
                filter.and(new QFilter("id", "in", LongUtil.toLongList(members)));
            }
        });
        // The filter reaches the lookup only when it opens as a list; other show parameters keep
        // only the scenario.
        if (evt.getFormShowParameter() instanceof ListShowParameter) {
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(filter);
        }
        // A null scenario sets no "scenario" parameter.
        if (scenario != null) {
            evt.getFormShowParameter().setCustomParam("scenario", scenario);
        }
    }
}
