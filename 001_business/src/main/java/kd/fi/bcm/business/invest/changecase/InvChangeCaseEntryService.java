/*
 * enableCheck compares every case to be checked with every enabled case. Pairs sharing no scenario
 * are skipped; for the rest, overlapDims expands both cases' member ranges per dimension and
 * intersects them. Each clashing pair adds one localized line to the returned joiner, so an empty
 * joiner means no conflict. Scenarios come from the cache passed in, ranges and dimension records
 * from the caller's maps, and only case numbers and the model are queried here.
 */
package kd.fi.bcm.business.invest.changecase;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DetailTypeEnum;

/**
 * Enable check of investment change cases: a case may not be enabled while an enabled case of the
 * same group applies to one of its scenarios and its dimension ranges meet the case's ranges in
 * every dimension both restrict.
 */
public class InvChangeCaseEntryService {

    /**
     * Keyed by case id; only the Long part of each scenario pair is compared.
     */
    private final Map<Long, Set<Pair<Long, String>>> caseScenarioCache;
    /**
     * Set from each row of the case query in turn, then used by expand to scope member range
     * queries.
     */
    private long modelId;

    public InvChangeCaseEntryService(Map<Long, Set<Pair<Long, String>>> caseScenarioCache) {
        this.caseScenarioCache = caseScenarioCache;
    }

    public StringJoiner enableCheck(Set<Long> checkCaseIds, Set<Long> ableCaseIds,
                                    Map<Long, Map<Long, List<DimScope>>> case2Scope, Map<Long, DynamicObject> dimId2Dy) {
        StringJoiner msg = new StringJoiner("\r\n");
        // If either side is empty there are no pairs, so an empty message returns without any
        // query.
        if (checkCaseIds.isEmpty() || ableCaseIds.isEmpty()) {
            return msg;
        }
        // One query covers both sets; a case in both is fetched once.
        Set<Long> all = new HashSet<>(checkCaseIds);
        all.addAll(ableCaseIds);
        Map<Long, String> numbers = new HashMap<>(all.size());
        QueryServiceHelper.query(InvChangeCaseService.ENTITY_NAME, "id,number,model", new QFilter("id", "in", all).toArray())
                .forEach(dy -> {
                    numbers.put(dy.getLong("id"), dy.getString("number"));
                    modelId = dy.getLong("model");
                });
        for (Long checkId : checkCaseIds) {
            for (Long ableId : ableCaseIds) {
                if (!sharesScenario(checkId, ableId)) {
                    continue;
                }
                // A case missing from case2Scope restricts no dimension. overlapDims then returns
                // an empty joiner, and the pair is reported with an empty dimension list.
                StringJoiner dims = overlapDims(case2Scope.getOrDefault(checkId, Collections.emptyMap()),
                        case2Scope.getOrDefault(ableId, Collections.emptyMap()), dimId2Dy);
                if (dims != null) {
                    // The template takes the case number, the enabled case number and the joined
                    // dimension names in that order. A number the query did not return prints as
                    // "null".
                    msg.add(String.format(ResManager.loadKDString("案例%1$s与已启用的案例%2$s在维度%3$s上范围重叠，不能启用。",
                            "InvChangeCaseEntryService_0", "fi-bcm-business", new Object[0]),
                            numbers.get(checkId), numbers.get(ableId), dims));
                }
            }
        }
        return msg;
    }

    private boolean sharesScenario(Long caseA, Long caseB) {
        Set<Long> a = new HashSet<>();
        caseScenarioCache.getOrDefault(caseA, Collections.emptySet()).forEach(p -> a.add(p.p1));
        // A case absent from the cache has no scenarios, so it shares none.
        return caseScenarioCache.getOrDefault(caseB, Collections.emptySet()).stream().anyMatch(p -> a.contains(p.p1));
    }

    /** The members the scopes cover, each member taken with its range in the dimension's member entity. */
    private Set<Long> expand(List<DimScope> scopes, DynamicObject dim) {
        // Without a dimension record, each scope adds only its own member id and its range code is
        // ignored. With one, the range is expanded through the dimension's member model within
        // this model.
        Set<Long> members = new HashSet<>();
        for (DimScope scope : scopes) {
            if (dim == null) {
                members.add(scope.getMemId());
            } else {
                members.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange(dim.getString("membermodel"), scope.getMemId(),
                        scope.getScope(), String.valueOf(modelId), DetailTypeEnum.OTHERS));
            }
        }
        return members;
    }

    /** The names of the shared dimensions when every one of them meets, else null. */
    private StringJoiner overlapDims(Map<Long, List<DimScope>> a, Map<Long, List<DimScope>> b, Map<Long, DynamicObject> dimId2Dy) {
        StringJoiner dims = new StringJoiner("、");
        for (Map.Entry<Long, List<DimScope>> e : a.entrySet()) {
            List<DimScope> other = b.get(e.getKey());
            // A dimension that only one case restricts does not limit the overlap.
            if (other == null) {
                continue;
            }
            DynamicObject dim = dimId2Dy.get(e.getKey());
            Set<Long> members = expand(e.getValue(), dim);
            // Both sides are expanded with the same dimension record. For example, {1,2,3} against
            // {3,4} leaves {3}, so this dimension meets.
            members.retainAll(expand(other, dim));
            if (members.isEmpty()) {
                // One shared dimension with no common member makes the ranges disjoint, so the
                // pair is not reported.
                return null;
            }
            // Names the dimension by its name field, or by its id when no record was supplied.
            dims.add(dim == null ? String.valueOf(e.getKey()) : dim.getString("name"));
        }
        return dims;
    }
}
