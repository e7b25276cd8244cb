package kd.fi.bcm.business.invest.invratio;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Checks shared by the investment relation search and copy: period status and write permission of
 * merge nodes.
 */
public class InvRelationSearchService {

    private InvRelationSearchService() {
    }

    /** The organisations (numbers) whose period is open in the given status field. */
    public static Set<String> batchSelectPeriodStatusOpen(Long modelId, Set<String> orgNums, Long scenarioId, Long yearId,
                                                          Long periodId, String statusField) {
        return PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, orgNums, scenarioId, yearId, periodId, statusField);
    }

    /** Removes from the set, in place, the entity members the user may not write; returns the set. */
    public static Set<Long> dealNoPermOrg(Set<Long> orgIds, Long modelId) {
        // An empty set is returned without a permission query.
        if (!orgIds.isEmpty()) {
            Long dimId = MemberReader.getDimensionIdByNum(modelId, "Entity");
            // retainAll changes the caller's set; ids without write permission are gone after this
            // call.
            orgIds.retainAll(PermissionServiceImpl.getInstance(modelId).matchWritePermMembers(dimId, "bcm_entitymembertree", orgIds));
        }
        return orgIds;
    }

    /** Removes, in place, the organisations whose data period is not open, handing each to the consumer. */
    public static void dealPeriodOpen(Long modelId, Set<Long> orgIds, Long scenarioId, Long yearId, Long periodId,
                                      BiConsumer<Long, String> notOpen) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        Map<Long, String> numbers = new HashMap<>(orgIds.size());
        // Each id's number is kept so it can be both checked and reported after filtering.
        orgIds.forEach(id -> numbers.put(id, MemberReader.findEntityMemberById(modelNum, id).getNumber()));
        // "datastatus" picks the data period status; ids sharing a number share one result.
        Set<String> open = batchSelectPeriodStatusOpen(modelId, new java.util.HashSet<>(numbers.values()), scenarioId, yearId, periodId, "datastatus");
        // Removal and reporting happen in one pass; the consumer gets each removed id with its
        // number, in set order.
        orgIds.removeIf(id -> {
            if (open.contains(numbers.get(id))) {
                return false;
            }
            notOpen.accept(id, numbers.get(id));
            return true;
        });
    }
}
