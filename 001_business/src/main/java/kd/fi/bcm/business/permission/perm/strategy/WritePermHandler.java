/*
 * Works out which members of a dimension have write (READWRITE) permission, given each member's
 * explicit permission record and a default permission. When the default is NOPERM, only members
 * explicitly set to READWRITE count, plus the special accounts added by addSpecialAccountNumber or
 * addSpecialAccountId, and the result is then narrowed to the requested members. With any other
 * default, every requested member counts except those whose record is something other than
 * READWRITE. The number variant resolves record ids to member numbers through MemberReader, while
 * the id variant also takes in the ids of each member's share nodes.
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

/**
 * Description: 编写权限处理器
 *
 */
public class WritePermHandler  implements IPermHandler {

    @Override
    public Set<String> getMatchMembersByNum(Long modelId, Long dimId, String entityName, Map<Long, Integer> records,
            Collection<String> memberNums, Integer defaultPerm) {
        Set<String> sets = Sets.newHashSetWithExpectedSize(memberNums.size());
        // With a default of no permission, only an explicit READWRITE grant makes a member
        // writable, so the set built here is an allow-list.
        if (PermEnum.NOPERM.getValue() == defaultPerm) {
            for (Map.Entry<Long, Integer> entry : records.entrySet()) {
                if (PermEnum.READWRITE.getValue() == entry.getValue()) {
                    //有编写权限的成员
                    IDNumberTreeNode member = MemberReader.findMemberById(modelId,entityName, entry.getKey());
                    sets.add(member.getNumber());
                }
            }
            addSpecialAccountNumber(sets, modelId, dimId, entityName);
            return retainAllNums(memberNums, sets);
        } else {
            for (Map.Entry<Long, Integer> entry : records.entrySet()) {
                if (PermEnum.READWRITE.getValue() != entry.getValue()) {
                    //无编写权限的成员,由于存在取反操作
                    IDNumberTreeNode member = MemberReader.findMemberById(modelId,entityName, entry.getKey());
                    sets.add(member.getNumber());
                }
            }
            return removeAllNums(memberNums, sets);//取反
        }
    }

    @Override
    public Set<Long> getMatchMembers(Long modelId, Long dimId, String entityName, Map<Long, Integer> records,
            Collection<Long> memberIds, Integer defaultPerm) {
        Set<Long> sets = Sets.newHashSetWithExpectedSize(memberIds.size());
        // Trace: records {10:READWRITE, 11:READ}, requested {10,11,12}; default NOPERM gives {10}
        // plus any special accounts that were requested, and any other default gives {10,12}.
        if (PermEnum.NOPERM.getValue() == defaultPerm) {
            for (Map.Entry<Long, Integer> entry : records.entrySet()) {
                if (PermEnum.READWRITE.getValue() == entry.getValue()) {
                    //有编写权限的成员
                    IDNumberTreeNode member = MemberReader.findMemberById(modelId,entityName, entry.getKey());
                    sets.add(entry.getKey());
                    // Shared copies of a granted member get the same right, so their ids are added
                    // alongside the member's own id.
                    sets.addAll(member.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
                }
            }
            addSpecialAccountId(sets, modelId,dimId, entityName);
            // The intersection keeps the result inside the requested ids, even for special account
            // ids that were not asked for.
            sets.retainAll(memberIds);
            return sets;
        } else {
            for (Map.Entry<Long, Integer> entry : records.entrySet()) {
                if (PermEnum.READWRITE.getValue() != entry.getValue()) {
                    IDNumberTreeNode member = MemberReader.findMemberById(modelId,entityName, entry.getKey());
                    sets.add(entry.getKey());
                    // Share nodes are denied together with their member, so no shared copy stays
                    // writable after the removal.
                    sets.addAll(member.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
                }
            }
            return removeAllIds(memberIds, sets);
        }
    }
}
