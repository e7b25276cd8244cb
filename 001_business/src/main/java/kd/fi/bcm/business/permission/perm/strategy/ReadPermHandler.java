/*
 * Keeps only the candidate members that the records mark as read-only. The default permission is
 * ignored and no ExchangeRate handling is applied, so a candidate without a read-only record is
 * never returned. Matching is by member number or by member id with share nodes.
 */
package kd.fi.bcm.business.permission.perm.strategy;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;

public class ReadPermHandler implements IPermHandler {

    @Override
    public Set<String> getMatchMembersByNum(Long modelId, Long dimId, String entityName, Map<Long, Integer> records, Collection<String> memberNums, Integer defaultPerm) {
        Set<String> sets = Sets.newHashSetWithExpectedSize(memberNums.size());
        // 先过滤出只读的permRecord记录加入集合
        for (Map.Entry<Long, Integer> entry : records.entrySet()) {
            // Records with any value other than read-only are ignored, whatever the default is.
            if(PermEnum.READONLY.getValue() == entry.getValue().intValue()){
                IDNumberTreeNode member = MemberReader.findMemberById(modelId.longValue(), entityName, entry.getKey());
                sets.add(member.getNumber());
            }
        }
        // Example: records {10: read-only, 11: read-write}, where member 10 is "A" and member 11
        // is "B", with candidates {"A", "X_A", "B"} give {"A", "X_A"}.
        return retainAllNums(memberNums, sets);
    }

    @Override
    public Set<Long> getMatchMembers(Long modelId, Long dimId, String entityName, Map<Long, Integer> records, Collection<Long> memberIds, Integer defaultPerm) {
        Set<Long> sets = Sets.newHashSetWithExpectedSize(memberIds.size());
        // 先过滤出只读的permRecord记录加入集合
        for (Map.Entry<Long, Integer> entry : records.entrySet()) {
            if(PermEnum.READONLY.getValue() == entry.getValue().intValue()){
                IDNumberTreeNode member = MemberReader.findMemberById(modelId.longValue(), entityName, entry.getKey());
                sets.add(entry.getKey());
                // The share-node ids of each read-only member are added, so its shared copies
                // among the candidates are kept as well.
                sets.addAll(member.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
            }
        }
        // sets相当于只读权限的数据，所以取交集
        sets.retainAll(memberIds);
        return sets;
    }
}
