package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Steps of formula data collection.
 */
public class DataCollectUtil {

    private DataCollectUtil() {
    }

    /** Formula types whose cells can be fetched in one batch (flag batch in formula/formulas.json). */
    public static Set<String> getCanBatchFormulaNums() {
        return ResourcesLoaderUtil.getFormulaNumbers().stream().filter(n -> ResourcesLoaderUtil.getFormulaByNumber(n).isBatch())
                .collect(Collectors.toSet());
    }

    /**
     * A period of a common dimension, mapped through periodMap when given: "from:to" is a range and
     * goes to rangeConsumer as [from, to]; any other value is a single period.
     */
    public static void dealScopePeriodByCommonDim(String period, Map<String, String> periodMap, Consumer<List<String>> rangeConsumer,
            Consumer<String> singleConsumer) {
        // A period missing from periodMap passes through unchanged.
        String mapped = periodMap == null ? period : periodMap.getOrDefault(period, period);
        if (mapped != null && mapped.contains(":")) {
            // Splits at the first colon only, so "a:b:c" gives [a, b:c].
            rangeConsumer.accept(Arrays.asList(mapped.split(":", 2)));
        } else {
            // A null period reaches singleConsumer as null.
            singleConsumer.accept(mapped);
        }
    }

    /** The member set as default; without one (id 0) the dimension's "None" member. */
    public static IDNumberTreeNode getDefautMem(String modelNumber, String dimNumber, long memberId) {
        // Id 0 skips the lookup. An id not found in the member model also falls back to None.
        if (memberId != 0L) {
            IDNumberTreeNode node = MemberReader.findMemberById(modelNumber, MemberReader.getDimensionDynById(
                    MemberReader.getDimensionIdByNum(MemberReader.findModelIdByNum(modelNumber), dimNumber)).getString("membermodel"), memberId);
            if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                return node;
            }
        }
        DynamicObject dim = MemberReader.getDimensionDynById(MemberReader.getDimensionIdByNum(MemberReader.findModelIdByNum(modelNumber), dimNumber));
        // The None member's number is the dimension's short number plus "None", so "EN" gives
        // "ENNone".
        return MemberReader.findMemberByNumber(modelNumber, dimNumber, dim.getString("shortnumber") + "None");
    }

    /**
     * A collection plan (bcm_datacollectscreen): check (whether to warn), orgIds, catalogIds and
     * templateNumbers.
     */
    @SuppressWarnings("rawtypes")
    public static Map<String, List> datacollectscreenById(long planId) {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, "bcm_datacollectscreen",
                "ischeck,orgentry.org,catalogentry.catalog,templateentry.template.number");
        Map<String, List> result = new HashMap<>(4);
        // Wrapped in a one-element list so every value of the map is a list.
        result.put("check", Collections.singletonList(plan.getBoolean("ischeck")));
        result.put("orgIds", ids(plan, "orgentry", "org"));
        result.put("catalogIds", ids(plan, "catalogentry", "catalog"));
        List<String> numbers = new ArrayList<>(8);
        // A plan without template entries gives an empty list, not null.
        plan.getDynamicObjectCollection("templateentry").forEach(e -> numbers.add(e.getString("template.number")));
        result.put("templateNumbers", numbers);
        return result;
    }

    private static List<Long> ids(DynamicObject plan, String entry, String field) {
        List<Long> ids = new ArrayList<>(8);
        plan.getDynamicObjectCollection(entry).forEach(e -> {
            Object v = e.get(field);
            // The field may hold a loaded object or a plain id, and both end up as the id.
            ids.add(v instanceof DynamicObject ? ((DynamicObject) v).getLong("id") : e.getLong(field));
        });
        return ids;
    }
}
