/*
 * Picks the candidate members that end up with some permission, either read-only or read-write.
 * With a default of no permission, only candidates whose record is not no-permission are kept,
 * plus ExchangeRate and its children for accounts. With any other default, candidates recorded as
 * no permission are removed and all others stay. Both forms follow the same two branches, one by
 * member number and one by member id.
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

public class ReadAndWritePermHandler implements IPermHandler {

    @Override
    public Set<String> getMatchMembersByNum(Long modelId, Long dimId, String entityName, Map<Long, Integer> records, Collection<String> memberNums, Integer defaultPerm) {
        Set<String> sets = Sets.newHashSetWithExpectedSize(memberNums.size());
        // defaultPerm is unboxed, so it must not be null.
        if(PermEnum.NOPERM.getValue() == defaultPerm.intValue()){
            for (Map.Entry<Long, Integer> entry : records.entrySet()) {
                if(PermEnum.NOPERM.getValue() != entry.getValue().intValue()){
                    // The record id is resolved to a member so its number can be compared with the
                    // candidate numbers.
                    IDNumberTreeNode member = MemberReader.findMemberById(modelId.longValue(), entityName, entry.getKey());
                    sets.add(member.getNumber());
                }
            }
            // 科目汇率的特殊处理逻辑
            addSpecialAccountNumber(sets, modelId, dimId, entityName);
            // sets相当于有权限的数据（读写，只读），所以调用retainAllNums
            return retainAllNums(memberNums, sets);
        }else{
            for (Map.Entry<Long, Integer> entry : records.entrySet()) {
                if(PermEnum.NOPERM.getValue() == entry.getValue().intValue()){
                    IDNumberTreeNode member = MemberReader.findMemberById(modelId.longValue(), entityName, entry.getKey());
                    sets.add(member.getNumber());
                }
            }
            // Example: records {10: no permission}, where member 10 has number "A", and candidates
            // {"A", "B"} give {"B"}; unrecorded candidates keep the default.
            return removeAllNums(memberNums, sets);
        }
    }

    @Override
    public Set<Long> getMatchMembers(Long modelId, Long dimId, String entityName, Map<Long, Integer> records, Collection<Long> memberIds, Integer defaultPerm) {
        Set<Long> sets = Sets.newHashSetWithExpectedSize(memberIds.size());
        if(PermEnum.NOPERM.getValue() == defaultPerm.intValue()) {
            for (Map.Entry<Long, Integer> entry : records.entrySet()) {
                if (PermEnum.NOPERM.getValue() != entry.getValue().intValue()) {
                    IDNumberTreeNode member = MemberReader.findMemberById(modelId.longValue(), entityName, entry.getKey());
                    sets.add(entry.getKey());
                    // Share-node ids follow the recorded member, so shared copies get the same
                    // permission.
                    sets.addAll(member.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
                }
            }
            // 科目汇率的特殊处理逻辑
            addSpecialAccountId(sets, modelId, dimId, entityName);
            // sets相当于有权限的数据（读写，只读），所以取交集
            sets.retainAll(memberIds);
            return sets;
        }else{
            for (Map.Entry<Long, Integer> entry : records.entrySet()) {
                if(PermEnum.NOPERM.getValue() == entry.getValue().intValue()){
                    IDNumberTreeNode member = MemberReader.findMemberById(modelId.longValue(), entityName, entry.getKey());
                    sets.add(entry.getKey());
                    sets.addAll(member.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
                }
            }
            // The recorded no-permission ids and their share nodes are removed from a copy of the
            // candidates.
            return removeAllIds(memberIds, sets);
        }
    }
}
