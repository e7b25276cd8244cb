/*
 * Picks the candidate members that the records do not grant read-write. With a default of no
 * permission, members recorded as read-write, plus ExchangeRate and its children for accounts, are
 * removed from the candidates. With any other default, only candidates that have a record other
 * than read-write are kept. Both forms follow the same two branches, one by member number and one
 * by member id.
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

public class NoAndReadPermHandler implements IPermHandler {

    @Override
    public Set<String> getMatchMembersByNum(Long modelId, Long dimId, String entityName, Map<Long, Integer> records, Collection<String> memberNums, Integer defaultPerm) {
        Set<String> sets = Sets.newHashSetWithExpectedSize(memberNums.size());
        // defaultPerm is unboxed here, so it must not be null.
        if(PermEnum.NOPERM.getValue() == defaultPerm.intValue()){
            for (Map.Entry<Long, Integer> entry : records.entrySet()) {
                if(PermEnum.READWRITE.getValue() == entry.getValue().intValue()){
                    // Each record id is resolved to its member through MemberReader, and the
                    // member number is what gets compared with the candidates.
                    IDNumberTreeNode member = MemberReader.findMemberById(modelId.longValue(), entityName, entry.getKey());
                    sets.add(member.getNumber());
                }
            }
            // 科目汇率的特殊处理逻辑
            addSpecialAccountNumber(sets, modelId, dimId, entityName);
            // Example: records {10: read-write, 11: read-only}, where member 10 has number "A",
            // and candidates {"A", "B"} give {"B"}.
            return removeAllNums(memberNums, sets);
        }else{
            for (Map.Entry<Long, Integer> entry : records.entrySet()) {
                if(PermEnum.READWRITE.getValue() != entry.getValue().intValue()){
                    IDNumberTreeNode member = MemberReader.findMemberById(modelId.longValue(), entityName, entry.getKey());
                    sets.add(member.getNumber());
                }
            }
            // Candidates with no record at all are dropped in this branch, because only recorded
            // numbers are kept.
            return retainAllNums(memberNums, sets);
        }
    }

    @Override
    public Set<Long> getMatchMembers(Long modelId, Long dimId, String entityName, Map<Long, Integer> records, Collection<Long> memberIds, Integer defaultPerm) {
        Set<Long> sets = Sets.newHashSetWithExpectedSize(memberIds.size());
        if(PermEnum.NOPERM.getValue() == defaultPerm.intValue()){
            for (Map.Entry<Long, Integer> entry : records.entrySet()) {
                if(PermEnum.READWRITE.getValue() == entry.getValue().intValue()){
                    IDNumberTreeNode member = MemberReader.findMemberById(modelId.longValue(), entityName, entry.getKey());
                    sets.add(entry.getKey());
                    // The member's share-node ids are added as well, so shared copies of a matched
                    // member are treated the same way.
                    sets.addAll(member.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
                }
            }
            // 科目汇率的特殊处理逻辑
            addSpecialAccountId(sets, modelId, dimId, entityName);
            return removeAllIds(memberIds, sets);
        }else{
            for (Map.Entry<Long, Integer> entry : records.entrySet()) {
                if(PermEnum.READWRITE.getValue() != entry.getValue().intValue()){
                    IDNumberTreeNode member = MemberReader.findMemberById(modelId.longValue(), entityName, entry.getKey());
                    sets.add(entry.getKey());
                    sets.addAll(member.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
                }
            }
            // retainAll narrows sets in place, and that same set is returned below.
            sets.retainAll(memberIds);
        }
        return sets;
    }
}
