/*
 * Defines the strategy for filtering dimension members by permission records, a map from member id
 * to a permission value, against a default permission. Each implementation builds a set of matched
 * members from the records and then either keeps only those candidates or removes them. The
 * default methods do that set arithmetic for ids and for numbers, and add the account dimension's
 * ExchangeRate member and its children. Number matching compares only the text after a candidate's
 * last underscore, so a prefixed number matches its base number.
 */
package kd.fi.bcm.business.permission.perm.strategy;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

public interface IPermHandler {

    /**
     * 以permRecord记录为基准，从memberNums中筛选出匹配的成员编码
     * @param modelId 模型id
     * @param dimId 维度id
     * @param fullName 维度实体名
     * @param records 权限记录
     * @param memberNums 过滤前的成员编码集合
     * @param defaultPerm 默认权限
     */
    Set<String> getMatchMembersByNum(Long modelId, Long dimId, String fullName, Map<Long, Integer> records, Collection<String> memberNums, Integer defaultPerm);

    /**
     * 以permRecord记录为基准，从memberIds中筛选出匹配的成员id
     * @param modelId 模型id
     * @param dimId 维度id
     * @param fullName 维度实体名
     * @param records 权限记录
     * @param memberIds 过滤前的成员id集合
     * @param defaultPerm 默认权限
     */
    Set<Long> getMatchMembers(Long modelId, Long dimId, String fullName, Map<Long, Integer> records, Collection<Long> memberIds, Integer defaultPerm);

    /**
     * 由于被过滤的id是包含取消的共享节点，不需要在此处额外去掉了
     * @param memberIds 需要展示的id
     * @param ids permrecord被过滤之后剩下的id
     * @return 取两个集合的差集
     */
    default Set<Long> removeAllIds(Collection<Long> memberIds, Set<Long> ids){
        // The candidates are copied into a new set, so the caller's collection is left unchanged
        // and duplicate ids collapse.
        Set<Long> newMemberIds = Sets.newHashSet(memberIds);
        newMemberIds.removeAll(ids);
        return newMemberIds;
    }

    /**
     * Difference by number. Example: candidates {"A", "X_A", "B"} with nums {"A"} leave {"B"},
     * because "X_A" is judged by its last part "A".
     */
    default Set<String> removeAllNums(Collection<String> memberNums, Set<String> nums){
        return memberNums.stream().filter(t -> {
            // Splitting "X_Y_A" on "_" gives ["X", "Y", "A"], and only the last element, "A", is
            // looked up.
            if (t.contains("_")) {
                String[] s1 = t.split("_");
                return !nums.contains(s1[s1.length - 1]);
            }
            return !nums.contains(t);
        }).collect(Collectors.toSet());
    }

    /**
     * 由于被过滤的id是包含取消的共享节点，不需要在此处额外去掉了
     * 给共享节点添加替代编码，必要时整理member的时候需要清洗掉
     * @param memberNums 需要展示的num
     * @param nums permrecord被过滤之后剩下的num
     * @return 取两个集合的交集
     */
    default Set<String> retainAllNums(Collection<String> memberNums, Set<String> nums){
        // Intersection by number. Example: candidates {"A", "X_A", "B"} with nums {"A"} keep {"A",
        // "X_A"}.
        return memberNums.stream().filter(t -> {
            if (t.contains("_")) {
                String[] s1 = t.split("_");
                return nums.contains(s1[s1.length - 1]);
            }
            return nums.contains(t);
        }).collect(Collectors.toSet());
    }

    /**
     * 特殊处理科目-汇率子节点的控制
     * 把汇率成员及其子节点（除了共享节点）加入集合
     * 不进行共享节点的处理和拷贝
     */
    default void addSpecialAccountNumber(Set<String> numbers, Long modelId, Long dimId, String entityName){
        // Members of any entity other than the account entity get no special handling, and the set
        // is left untouched.
        boolean isAccount = Objects.equals(DimEntityNumEnum.ACCOUNT.getEntityNum(), entityName);
        if(!isAccount){
            return;
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String dimNum = MemberReader.getDimensionNumById(dimId);
        IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNumber, dimNum, "ExchangeRate");
        // When the dimension has no ExchangeRate member, nothing is added.
        if(Objects.equals(memberByNumber, IDNumberTreeNode.NotFoundTreeNode)){
            return;
        }
        numbers.add(memberByNumber.getNumber());
        // Children that are share nodes are left out, so only the numbers of ExchangeRate and its
        // non-share children are added.
        List<IDNumberTreeNode> allChildren = memberByNumber.getAllChildren(2);
        for (IDNumberTreeNode allChild : allChildren) {
            if(!allChild.isShare()){
                numbers.add(allChild.getNumber());
            }
        }
    }

    /**
     * 特殊处理科目-汇率子节点的控制
     * 把汇率成员及其子节点（除了共享节点）加入集合
     * 在此处把共享节点进行拷贝
     */
    default void addSpecialAccountId(Set<Long> ids, Long modelId, Long dimId, String entityName){
        boolean isAccount = Objects.equals(DimEntityNumEnum.ACCOUNT.getEntityNum(), entityName);
        if(!isAccount){
            return;
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String dimNum = MemberReader.getDimensionNumById(dimId);
        IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNumber, dimNum, "ExchangeRate");
        if(Objects.equals(memberByNumber, IDNumberTreeNode.NotFoundTreeNode)){
            return;
        }
        // 除了共享节点都需要计算权限，共享仅做展示不处理
        ids.add(memberByNumber.getId());
        // Unlike the number form, this adds the ids of the share nodes of ExchangeRate and of each
        // non-share child, because ids cannot be matched through a base-number suffix.
        ids.addAll(memberByNumber.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
        List<IDNumberTreeNode> allChildren = memberByNumber.getAllChildren(2);
        for (IDNumberTreeNode allChild : allChildren) {
            if(!allChild.isShare()){
                ids.add(allChild.getId());
                ids.addAll(allChild.getShareNodes().stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
            }
        }
    }
}
