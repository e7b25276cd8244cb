/*
 * Caches linkage mapping configurations for one model, scenario, year and period, and answers
 * which of them apply to a given adjustment row. initAdjustLinkageConfig must run first. It
 * gathers the change type numbers of the rows and looks them up in a per-thread map from change
 * type number to configuration IDs. It then loads the matching configurations and their entity
 * scopes into the instance maps, which getNeedLinkageConfig, applyEntity and nonLinkageConfig only
 * read. Change types are keyed by member number throughout, so getChangeTypeKey produces the same
 * keys as the initial lookup.
 */
package kd.fi.bcm.business.adjust.link;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.LinkageTypeEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.QFBuilder;

public class LinkageMappingPool {

    private Long modelId;

    private Long scenarioId;

    private Long periodId;

    /**
     * 年
     */
    private Long yearId;


    /**
     * key 为变动类型编码， value 为联动配置ID集合
     */
    private Map<String, Set<Long>> aclinkIdMap = new HashMap<>(16);

    /**
     * 联动映射配置，提前初始化
     */
    private Map<Object, DynamicObject> curLinkageConfigMap = new HashMap<>(16);

    /**
     * key为联动配置主键id，value为应用范围
     */
    private Map<Long, DimensionScope> linkApplyEntityMap = new HashMap<>(16);

    /**
     * Only stores the IDs; the maps stay empty until initAdjustLinkageConfig runs.
     */
    public LinkageMappingPool(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
    }

    /**
     * Only change types are read here. Distinct base IDs are gathered first so that each one is
     * looked up once, then mapped to member numbers in the change type tree.
     */
    private Set<String> filterAccountAndChangetype(Collection<DynamicObject> adjustData) {
        Set<Long> set = new HashSet<>(16);
        for (DynamicObject e : adjustData) {
            set.add(DynUtils.getBaseId(e, "changetype"));
        }
        return set.stream().map(e -> MemberReader.findMemberById(modelId, "bcm_changetypemembertree", e).getNumber()).collect(Collectors.toSet());
    }

    /**
     * The query keeps enabled configurations (status "1") of the model, limited to the IDs
     * returned for the scenario and to a target-type entry condition. Configurations whose
     * effective settings do not apply to the year and period are then skipped.
     */
    private static Map<String, List<Long>> initAllLinkageConfig(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        Map<String, List<Long>> res = new HashMap<>(16);
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("id", "in", LinkageMappingServiceHelper.queryIds(modelId, scenarioId));
        qf.add("status", "=", "1");
        //只取调整目标的联动配置
        qf.add("entryentity.linkagetype", "=", LinkageTypeEnum.TARGET.getIndex());
        String selector = "id, entryentity.account, entryentity.changetype,entryentity.linkagetype,effective.effectiveyear, effective.effectiveperiod, effective.applytype, effective.yearscope";
        Map<Object, DynamicObject> dys = BusinessDataServiceHelper.loadFromCache("bcm_linkagemapping", selector, qf.toArray());
        if (!dys.isEmpty()) {
            //查询所有年
            List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(modelId);
            //按变动类型聚合联动配置ID
            dys.forEach((linkConfigId, dy) -> {
                DynamicObjectCollection effectives = dy.getDynamicObjectCollection("effective");
                if (ConvertDifferenceHandle.isApply(yearId, periodId, effectives, yearIdsList)) {
                    DynamicObjectCollection entryentity = dy.getDynamicObjectCollection("entryentity");
                    // Each entry whose linkage type is not target adds the configuration ID under
                    // that entry's change type number. A configuration with two such entries for
                    // one change type is listed twice, and the Set in initAdjustLinkageConfig
                    // collapses the duplicate.
                    entryentity.stream().filter(e -> !LinkageTypeEnum.TARGET.getIndex().equals(e.getString("linkagetype"))).forEach(e -> {
                        List<Long> linkageConfigIds = res.computeIfAbsent(e.getString("changetype.number"), k -> new ArrayList<>(10));
                        linkageConfigIds.add((Long) linkConfigId);
                    });
                }
            });
        }
        return res;
    }

    private static Map<String, List<Long>> getAllLinkageConfigCache(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        // The thread cache key includes the model, scenario, year and period, so each combination
        // is loaded once per thread.
        return (Map<String, List<Long>>) ThreadCache.get("linkageMapping-config_" + modelId + "_" + scenarioId + "_" + yearId + "_" + periodId, () -> initAllLinkageConfig(modelId, scenarioId, yearId, periodId));
    }

    /**
     * 初始化联动配置缓存
     *
     */
    public void initAdjustLinkageConfig(Collection<DynamicObject> adjustData) {
        //过滤出所有单据对应的变动类型
        Set<String> keys = filterAccountAndChangetype(adjustData);
        Set<Long> ids = new HashSet<>(16);

        // Every change type here reads the same cached map, so only the first lookup per thread
        // and combination triggers a load.
        keys.stream().forEach(e -> {
            //获取变动类型所对应的联动配置
            List<Long> configs = getAllLinkageConfigCache(modelId, scenarioId, yearId, periodId).getOrDefault(e, Collections.emptyList());
            if (!configs.isEmpty()) {
                // aclinkIdMap accumulates across calls, while ids holds only the configurations
                // from this call.
                Set<Long> tempIds = aclinkIdMap.computeIfAbsent(e, k -> new HashSet<>(16));
                tempIds.addAll(configs);
                //获取所有的联动
                ids.addAll(configs);
            }
        });
        if (!ids.isEmpty()) {
            String selector = "number, entryentity.id, entryentity.template, entryentity.groupnum, entryentity.seq, entryentity.linkagetype, entryentity.weight, entryentity.operator, entryentity.account, entryentity.audittrial, entryentity.changetype, entryentity.mycompany, entryentity.intercompany, entryentity.userdefined1, entryentity.userdefined2, entryentity.userdefined3, entryentity.userdefined4, entryentity.userdefined5, entryentity.userdefined6,entryentity.mycompanyrange, entryentity.intercompanyrange, entryentity.userdefinedrange1, entryentity.userdefinedrange2, entryentity.userdefinedrange3, entryentity.userdefinedrange4, entryentity.userdefinedrange5, entryentity.userdefinedrange6,applyentity.entityisexcept,applyentity.entitymeb,applyentity.property,applyentity.propertyvalue,applyentity.entityrange";
            // The loaded map replaces any earlier one. After a second call, aclinkIdMap may
            // therefore still name IDs that are absent here, and getNeedLinkageConfig drops them
            // as nulls.
            curLinkageConfigMap = BusinessDataServiceHelper.loadFromCache("bcm_linkagemapping", selector, new QFBuilder("id", "in", ids).toArray());
            curLinkageConfigMap.values().forEach(dys -> {
                // Configurations without an apply-entity scope get no entry in linkApplyEntityMap,
                // and applyEntity treats that as applying to every entity.
                DimensionScope entityScope = LinkageMappingServiceHelper.getApplyEntityScope(modelId, dys);
                //有应用范围才放
                if (entityScope != null) {
                    linkApplyEntityMap.put(dys.getLong("id"), entityScope);
                }
            });
        }
    }

    /**
     * 获取分录可联动配置(默认存在则需要联动)
     *
     */
    public List<DynamicObject> getNeedLinkageConfig(DynamicObject adjust) {
        // Uses the same change type number key as the initialisation, so a row whose change type
        // was not in the initial data gets an empty list.
        String acctAndChatKey = getChangeTypeKey(modelId, adjust);
        //联动配置主键ID集合
        Set<Long> linkageConfigIds = aclinkIdMap.getOrDefault(acctAndChatKey, Collections.emptySet());
        return linkageConfigIds.stream().map(e -> curLinkageConfigMap.get(e)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 判断调整数据的实体是否在联动配置的应用范围内，无应用范围时视为适用
     *
     */
    public boolean applyEntity(DynamicObject e, DynamicObject adjustData) {
        DimensionScope dimensionScope = linkApplyEntityMap.get(e.getLong("id"));
        if (dimensionScope == null) {
            return true;
        }
        // For a process where isRelaProcess holds, the merge member is tested instead of the
        // entity member.
        String entityNum = OrgRelaProcessMembPool.isRelaProcess(adjustData.getString("process.number")) ? adjustData.getString("merge.number") : adjustData.getString("entity.number");
        return dimensionScope.contains(entityNum);
    }

    /**
     * 调整单没有配置联动关系
     *
     */
    public boolean nonLinkageConfig() {
        // True when no configurations were loaded, which includes the cases where
        // initAdjustLinkageConfig was never called or found no IDs.
        return curLinkageConfigMap.isEmpty();
    }

    /**
     * Static, with the model ID passed in, so a caller can build the same key without an instance.
     */
    public static String getChangeTypeKey(long model, DynamicObject dy) {
        IDNumberTreeNode chatree = MemberReader.findMemberById(model, "bcm_changetypemembertree", DynUtils.getBaseId(dy, "changetype"));
        return chatree.getNumber();
    }

}
