/*
 * Expands a member, or a defined property value when custom is set, through a range code into the
 * covered members via MembRangeItem. With MEMBERPERM the result is cut down to members the current
 * user may read or write, and it is then projected to numbers or ids. LinkedHashSets keep the
 * match order throughout.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;

/**
 * Members covered by a member (or defined property value) and range; with MEMBERPERM only those
 * the current user may read or write.
 */
public class QueryMemberDetailsHelper {

    private QueryMemberDetailsHelper() {
    }

    private static Set<SimpleItem> resolve(String entityName, Long memberId, String number, int range, String modelId, boolean custom, DetailTypeEnum type) {
        // modelId is parsed here; a non-numeric string throws NumberFormatException.
        Long model = Long.valueOf(modelId);
        Set<SimpleItem> items = new LinkedHashSet<>(16);
        // The custom flag makes the id a defined property value instead of a member.
        new MembRangeItem(entityName, memberId, number, range, custom, model).matchItems(items::add);
        // Other detail types, and an empty match, return the items unfiltered.
        if (type == DetailTypeEnum.MEMBERPERM && !items.isEmpty()) {
            // The dimension id for the permission check is read from the first matched item's
            // node.
            IDNumberTreeNode node = MemberReader.findMemberById(model, entityName, items.iterator().next().getId());
            Set<Long> ids = new LinkedHashSet<>(items.size());
            items.forEach(i -> ids.add(i.getId()));
            Set<Long> allowed = PermissionServiceImpl.getInstance(model).matchReadOrWritePermMembers(node.getDimId(), entityName, ids);
            // Items whose id the permission service does not return are removed.
            items.removeIf(i -> !allowed.contains(i.getId()));
        }
        return items;
    }

    public static Set<String> queryMemberNumbersByRange(String entityName, Long memberId, String number, int range, String modelId, DetailTypeEnum type) {
        Set<String> numbers = new LinkedHashSet<>(16);
        resolve(entityName, memberId, number, range, modelId, false, type).forEach(i -> numbers.add(i.getNumber()));
        return numbers;
    }

    /** Numbers of the members carrying the defined property value, with the range applied. */
    public static Set<String> getMemberIdsByDefinedRange4Number(String entityName, Long propertyValueId, String number, int range, String modelId, DetailTypeEnum type) {
        Set<String> numbers = new LinkedHashSet<>(16);
        resolve(entityName, propertyValueId, number, range, modelId, true, type).forEach(i -> numbers.add(i.getNumber()));
        return numbers;
    }

    public static Set<Long> queryMemberIdsByRange(String entityName, Long memberId, int range, String modelId, DetailTypeEnum type) {
        Set<Long> ids = new LinkedHashSet<>(16);
        // No number is passed; the member is identified by its id alone.
        resolve(entityName, memberId, null, range, modelId, false, type).forEach(i -> ids.add(i.getId()));
        return ids;
    }

    /** Replaces shared orgs by their base orgs. */
    public static Set<Long> change2BaseMember(Set<Long> orgIds) {
        // Takes the values of the returned map; several ids with the same base id collapse into
        // one.
        return new LinkedHashSet<>(TreeStructureServiceHelper.getEntityBaseMemberIds(orgIds).values());
    }

    public static DynamicObject queryOrgMemberDateById(Long orgId) {
        // Returns one row for the id, or null when none matches.
        return QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,name,isleaf,parent,copyfrom,currency,model",
                new QFilter("id", "=", orgId).toArray());
    }
}
