package kd.fi.bcm.business.serviceHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Org tree lookups: a shared org (copied into another place of the tree) stands for its base org.
 */
public class TreeStructureServiceHelper {

    private TreeStructureServiceHelper() {
    }

    /**
     * Keeps the node order and drops repeated numbers.
     */
    public static Set<String> getNumbers(Collection<IDNumberTreeNode> nodes) {
        Set<String> numbers = new LinkedHashSet<>(nodes.size());
        nodes.forEach(n -> numbers.add(n.getNumber()));
        return numbers;
    }

    /** The number of the org's parent, the base org when the parent is shared. */
    public static String getParentOrgBaseNumber(String modelNum, String orgNumber) {
        // A root org has no parent and gives null.
        IDNumberTreeNode parent = MemberReader.findEntityMemberByNum(modelNum, orgNumber).getParent();
        if (parent == null) {
            return null;
        }
        // A shared parent reports the number of the org it was copied from.
        return parent.isShare() ? parent.getBaseTreeNode().getNumber() : parent.getNumber();
    }

    public static Long getEntityBaseMemberId(Long orgId) {
        return getEntityBaseMemberIds(Collections.singleton(orgId)).get(orgId);
    }

    /** Org id to the id of its base org (itself when not shared). */
    public static Map<Long, Long> getEntityBaseMemberIds(Collection<Long> orgIds) {
        Map<Long, Long> result = new HashMap<>(orgIds.size());
        // A copyfrom of 0 means the org is not shared and maps to itself.
        for (DynamicObject row : QueryServiceHelper.query("bcm_entitymembertree", "id,copyfrom", new QFilter("id", "in", orgIds).toArray())) {
            long copyFrom = row.getLong("copyfrom");
            result.put(row.getLong("id"), copyFrom == 0L ? row.getLong("id") : copyFrom);
        }
        // Ids that have no row map to themselves. Example: 5 copied from 3, 7 with copyfrom 0 and
        // 9 missing give {5=3, 7=7, 9=9}.
        orgIds.forEach(id -> result.putIfAbsent(id, id));
        return result;
    }
}
