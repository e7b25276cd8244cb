/*
 * Static helpers that answer consolidation questions for a model, scenario, year and period:
 * whether a child entity is merged into its parent, which merge data source an entity uses, and
 * which members of a dimension take part in merging. Merge flags come from bcm_mergestructinfo
 * rows keyed by parent and child number; where no row exists, a parent whose storage type is LABEL
 * counts as not merging its children and any other parent as merging them. Data sources come from
 * bcm_mergesetentity with SIRpt as the default, and saveMergeDataSet rewrites them after marking
 * the affected entities and their ancestors through MergeStatusHelper. Many lookups are memoised
 * in the global node cache or a per-thread cache, so repeated calls within a request reuse one
 * query. execMerge and execCalculate run the service's check first and start work only when it
 * succeeds.
 */
package kd.fi.bcm.business.mergecontrol;

import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.sql.MDDataChecker;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections.CollectionUtils;

public class MergeControlHelper {

    /**
     * Service used for the pre-checks and for actually starting a full merge or a calculation in
     * execMerge and execCalculate.
     */
    private static final MergeControlService mergeService = MergeControlService.getInstance();

    /**
     * Service that knows which scenarios are quote scenes and which entities are versioned for a
     * period; the versioned set is reached through getAllVersionedOrgs so it loads once per cache
     * key.
     */
    private static final MergeEntityService meService = MergeEntityService.getInstance();
    /**
     * Process members whose data rows isValidateMDData checks against cancelled parent-child
     * merges; rows in any other process pass that check.
     */
    static final Set<String> NOT_MERGE_PROCESSES = Sets.newHashSet("CCTotal", "CC", "PRPT", "ARPT");

    public static boolean isQuoteScene(Long modelId, Long scenarioId) {
        return meService.isQuoteScene(modelId, scenarioId);
    }

    /**
     * Data is locked for a quote scene unless the entity is versioned for the period; outside a
     * quote scene the short-circuit skips the versioning lookup entirely.
     */
    public static boolean isQuoteLocked(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId) {
        return meService.isQuoteScene(modelId, scenarioId) && !isVersionedOrg(modelId, scenarioId, yearId, periodId, orgId);
    }

    public static boolean isVersionedOrg(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId) {
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        // An id missing from the member cache is treated as versioned, which in turn makes
        // isQuoteLocked report it as unlocked.
        if (IDNumberTreeNode.NotFoundTreeNode == orgNode) {
            return true;
        }
        Set<String> versionedOrgs = getAllVersionedOrgs(modelId,  scenarioId, yearId, periodId);
        if (versionedOrgs.isEmpty()) {
            return false;
        }
        // Versioned entities are matched by member number, so every tree copy carrying a versioned
        // number counts as versioned.
        return versionedOrgs.contains(orgNode.getNumber());
    }

    public static Set<String> getAllVersionedOrgs(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        // The loaded set is kept in the common cache under meService.packKey for the four ids, so
        // the service query runs only when that key is absent.
        return  GlobalCacheServiceHelper.getOrLoadFromCommonCache(meService.packKey(modelId, scenarioId, yearId, periodId),
                        () -> meService.getAllVersionedOrgs(modelId, scenarioId, yearId, periodId));
    }


    /**
     * Maps each direct child number of a parent to whether it is merged into that parent for the
     * period. Explicit bcm_mergestructinfo rows win; with none, every child in the member tree
     * gets the same flag, false when the parent is a LABEL member and true otherwise. For example,
     * a LABEL parent with children A and B and no rows yields {A=false, B=false}.
     */
    public static Map<String, Boolean> getIfMergeMapByParentOrgId(Long modelId, Long scenarioId, String yearNum, Long periodId, Long parentOrgId) {
        // The key uses the year number rather than its id, matching the year.number filter below,
        // so callers must pass the number.
        String cacheKey = String.format("%s_%s_%s_%s_%s_%s", "queryDirectSubIdMerge", modelId, scenarioId, yearNum, periodId, parentOrgId);
        return GlobalCacheServiceHelper.getOrLoadNode(cacheKey, () -> {
            IDNumberTreeNode parentOrgNode = MemberReader.findEntityMemberById(modelId, parentOrgId);
            Map<String, Boolean> isMerge = new HashMap<>(16);
            QFBuilder qf = new QFBuilder("model", "=", modelId);
            qf.add("scenario", "=", scenarioId);
            qf.add("year.number", "=", yearNum);
            qf.add("period", "=", periodId);
            // Rows are selected by the parent's number, so every copy of that parent number in the
            // tree contributes rows.
            qf.add("orgpnumber", "=", parentOrgNode.getNumber());
            DynamicObjectCollection data = QueryServiceHelper.query("bcm_mergestructinfo", "orgnumber, ismerge", qf.toArray());
            // The fallback applies only when the query found no row at all for this parent; once
            // any row exists, children without a row are simply absent from the map.
            if (data.isEmpty()) {
                StorageTypeEnum storageType = parentOrgNode.getBaseTreeNode().getStorageType();
                boolean isLabel = storageType == StorageTypeEnum.LABEL;
                List<IDNumberTreeNode> children = MemberReader.findEntityMemberById(LongUtil.toLong(modelId),
                        parentOrgId).getChildren();
                for (IDNumberTreeNode orgNode : children) {
                    isMerge.put(orgNode.getNumber(), !isLabel);
                }
            } else {
                // A repeated child number keeps the flag of the last row read.
                data.forEach(d -> {
                    Boolean b = isMerge.put(d.getString("orgnumber"), d.getBoolean("ismerge"));
                });
            }
            return isMerge;
        });

    }


    /**
     * Collects every parent-child relation that is not merged for the period, keyed by child
     * number, each value a pair of child number then parent number. A child under several parents
     * can carry several pairs, while identical pairs collapse in the multimap.
     */
    public static HashMultimap<String, Pair<String, String>> getCancelMergeDataByModel(long modelId, long scenarioId,
                                                                                   long yearId, long periodId) {
        // The bar separator keeps the four ids apart in the cache key.
        String cacheKey = Joiner.on("|").join("notmerg-", modelId, scenarioId, yearId, periodId);
        return GlobalCacheServiceHelper.getOrLoadNode(cacheKey, () -> {
            HashMultimap<String, Pair<String, String>> notMergeMap = HashMultimap.create();
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", modelId);
            qf.add("scenario", "=", scenarioId);
            qf.add("year", "=", yearId);
            qf.add("period", "=", periodId);
            DynamicObjectCollection data = QueryServiceHelper.query("bcm_mergestructinfo",
                    "orgnumber,orgpnumber, ismerge", qf.toArray());
            // Explicit merge rows are remembered as parent_child strings so the LABEL pass below
            // can tell which implicitly unmerged children were switched back on.
            Set<String> mergeSet = new HashSet<>();
            data.forEach(d -> {
                if (d.getBoolean("ismerge")) {
                    mergeSet.add(d.getString("orgpnumber") + "_" + d.getString("orgnumber"));
                } else {
                    notMergeMap.put(d.getString("orgnumber"),
                            Pair.onePair(d.getString("orgnumber"), d.getString("orgpnumber")));
                }
            });
            // Second pass over every entity member: children of a LABEL parent default to not
            // merged, except under the root Entity member, which is skipped.
            MemberReader.findMemberByConsumer(MemberReader.findModelNumberById(modelId),
                    PresetConstant.ENTITY_DIM, (node) -> {
                        if (IDNumberTreeNode.NotFoundTreeNode != node
                                && !"Entity".equals(node.getNumber())
                                && node.getStorageType() == StorageTypeEnum.LABEL) {
                            node.getChildren().forEach(c -> {
                                // A child is exempted only when its getVirtualEntityForSearch
                                // value equals a parent_child key built above, so that value must
                                // use the same form for an explicit merge row to take effect.
                                if (!mergeSet.contains(c.getVirtualEntityForSearch())) {
                                    notMergeMap.put(c.getNumber(),
                                                    Pair.onePair(c.getNumber(),
                                                                    c.getParent().getNumber()));
                                }
                            });
                        }
                    });
            return notMergeMap;
        });

    }

    /**
     * Returns false for a data row whose process and entity shapes disagree, or whose compound
     * entity is a cancelled merge under one of the NOT_MERGE_PROCESSES; every other row passes.
     * Each dimension value is taken from the checker's overrides first and from the row second.
     */
    public static boolean isValidateMDData(String modelNum, Row row, MDDataChecker checker) {
        String process = checker.getOrDefault(PresetConstant.PROCESS_DIM, row.getString(PresetConstant.PROCESS_DIM));
        String entity = checker.getOrDefault(PresetConstant.ENTITY_DIM, row.getString(PresetConstant.ENTITY_DIM));
        String fy = checker.getOrDefault(PresetConstant.FY_DIM, row.getString(PresetConstant.FY_DIM));
        // Without a process, entity or year there is nothing to check, so the row passes.
        if (StringUtils.isEmpty(process) || StringUtils.isEmpty(entity) || StringUtils.isEmpty(fy)) {
            return true;
        }
        // Shape rule: a relation process needs a compound entity containing an underscore and any
        // other process needs a plain entity; when the checker turns off its parent-son check the
        // rule is skipped. For example, a relation process with entity A fails while A_B passes.
        if (!((OrgRelaProcessMembPool.isRelaProcess(process) && entity.contains("_"))
                || (!OrgRelaProcessMembPool.isRelaProcess(process) && !entity.contains("_"))
                || !checker.isCheckPar_Son())) {
            return false;
        }
        // Only the listed processes with a compound entity go on to the cancelled-merge lookup.
        if (!NOT_MERGE_PROCESSES.contains(process)) {
            return true;
        }
        if (!entity.contains("_")) {
            return true;
        }
        String period = checker.getOrDefault(PresetConstant.PERIOD_DIM, row.getString(PresetConstant.PERIOD_DIM));
        String scene = checker.getOrDefault(PresetConstant.SCENE_DIM, row.getString(PresetConstant.SCENE_DIM));
        // Member ids are memoised in the thread cache so a batch of rows resolves each number
        // once.
        long modelId = (Long) ThreadCache.get("mid:" + modelNum, () -> MemberReader.findModelIdByNum(modelNum));
        long fyId = (Long) ThreadCache.get("fyid:" + fy, ()-> MemberReader.findFyMemberByNum(modelNum, fy).getId());
        long periodId = (Long) ThreadCache.get("periodid:" + period, ()-> MemberReader.findPeriodMemberByNum(modelNum, period).getId());
        long sceneId = (Long) ThreadCache.get("sceneid:" + scene, ()-> MemberReader.findScenaMemberByNum(modelNum, scene).getId());
        // Set of parent_child strings for all cancelled relations of the period, built once per
        // thread and key. Each pair holds child then parent, so joining p2 before p1 gives
        // parent_child; a cancelled relation from P to C makes entity P_C fail here.
        Set<String> notMergeOrgs = (Set<String>) ThreadCache
                .get(Joiner.on("|").join("nomerge-set", modelNum, fy, period, scene), ()-> {
                    Set<String> set = new HashSet<>(10);
                    getCancelMergeDataByModel(modelId, sceneId, fyId, periodId).asMap().values()
                            .forEach(pl -> pl.forEach(p-> set.add(Joiner.on("_").join(p.p2, p.p1))));
                    return set;
                });
        return !notMergeOrgs.contains(entity);
    }

    /**
     * True when the entity is not merged into its parent for the period. An explicit row decides;
     * without one, the entity counts as cancelled when its parent is a LABEL member, and as merged
     * when its parent is not found.
     */
    public static boolean isCancelMerge(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId) {
        Table<String, String, Boolean> table = getAllStructInfoForTable(modelId, scenarioId, yearId, periodId);
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        // The table row is the parent number and the column the child number, so the lookup is per
        // relation rather than per entity.
        Boolean isMerge = table.get(orgNode.getParent().getNumber(), orgNode.getNumber());
        if(isMerge == null && orgNode.getParent() != IDNumberTreeNode.NotFoundTreeNode ){
            StorageTypeEnum parentStorage = orgNode.getParent().getBaseTreeNode().getStorageType();
            return parentStorage == StorageTypeEnum.LABEL;
        }
        return Boolean.FALSE.equals(isMerge);
    }

    /**
     * Returns child number to merge flag for one parent from the thread-cached structure table,
     * with the same LABEL fallback as getIfMergeMapByParentOrgId when the table holds nothing for
     * the parent.
     */
    public static Map<String, Boolean> getMergeMapByUnitOrg(Long modelId, Long scenarioId, Long yearId, Long periodId, Long parentId) {
        IDNumberTreeNode parentNode = MemberReader.findEntityMemberById(LongUtil.toLong(modelId), LongUtil.toLong(parentId));
        String parentNumber = parentNode.getNumber();
        Table<String, String, Boolean> table = getAllStructInfoForTable(modelId, scenarioId, yearId, periodId);
        // When the parent has entries this is the table's own row view, so writes to the returned
        // map reach the cached table.
        Map<String, Boolean> mcMap = table.rowMap().get(parentNumber);
        if(mcMap == null){
            mcMap = new HashMap<>(16);
        }
        // Only the fresh map can be empty here, because a row present in a Guava table holds at
        // least one column.
        if(mcMap.isEmpty()){
            StorageTypeEnum parentStorage = parentNode.getBaseTreeNode().getStorageType();
            boolean isLabel = parentStorage == StorageTypeEnum.LABEL;
            List<IDNumberTreeNode> children = parentNode.getChildren();
            for (IDNumberTreeNode o : children) {
                mcMap.put(o.getNumber(), !isLabel);
            }
        }
        return mcMap;
    }


    /**
     * Resolves the merge data source of each entity number: every number starts at SIRpt and is
     * replaced by any saved setting for the period.
     */
    public static Map<String, MergeDataSourceEnum>  getMergeSource (Object modelId, Object scenarioId,
                                                              Object yearId, Object periodId, Set<String> orgNums) {
        Set<Long> ids = new HashSet<>(orgNums.size());
        // orgNums must be non-null, since its size is read before anything else.
        Map<String, MergeDataSourceEnum> result = new HashMap<>(orgNums.size());
        for (String orgNum : orgNums) {
            // Each number becomes its base member id because saveMergeDataSet stores settings
            // against base members; a shared copy therefore reads its base member's setting.
            IDNumberTreeNode node = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), orgNum);
            ids.add(node.getBaseTreeNode().getId());
            result.put(orgNum, MergeDataSourceEnum.SIRpt);
        }

        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("scenario", "=", scenarioId)
                .add("year", "=", yearId)
                .add("period", "=", periodId)
                .add("org", "in", ids);

        BusinessDataServiceHelper
                .loadFromCache("bcm_mergesetentity", "org.number, mergedatasource", qf.toArray())
                .values().forEach(e -> {
                    // Entries are set by the saved org's number, which replaces the SIRpt default
                    // when it equals a requested number.
                    result.put(e.getString("org.number"),
                            MergeDataSourceEnum.getValueByIndex(e.getString("mergedatasource")));
                });
        return result;
    }

    /**
     * Single-entity form: looks the base member id up in the cached map from geAllMergeDs and
     * falls back to SIRpt when no setting or only a blank one is stored.
     */
    public static MergeDataSourceEnum getMergeSource (Object modelId, Object scenarioId,
                                                                Object yearId, Object periodId, Object orgId) {
        IDNumberTreeNode node = MemberReader.findEntityMemberById(LongUtil.toLong(modelId), LongUtil.toLong(orgId));
        long baseId = node.getBaseTreeNode().getId();
        Map<Long, String> mdsMap = geAllMergeDs(modelId, scenarioId, yearId, periodId);
        String mds = mdsMap.get(baseId);
        if (!StringUtils.isBlank(mds))
        {
            return MergeDataSourceEnum.getValueByIndex(mds);
        }
        return MergeDataSourceEnum.SIRpt;
    }

    /**
     * Saves merge data source settings (org id to data source index) for a period and returns the
     * saved objects, or an empty array when nothing changed. Changed entities and, unless excluded
     * below, their ancestors are passed to the status update first; then the old setting rows are
     * deleted and new ones saved.
     */
    public static Object[] saveMergeDataSet(long modelId, long scenarioId, long yearId, long periodId,
                                            Map<Long, String> data){
        if (data.isEmpty()) return new Object[0];
        // Incoming ids are swapped for base member ids so settings are stored once per base
        // entity; if two ids share a base, whichever is written last survives.
        Map<Long,  Long> source2tarOrgId = TreeStructureServiceHelper.getEntityBaseMemberIds(data.keySet());
        Map<Long,String> newData =new HashMap<>(data.size());
        data.forEach((k,v)->{newData.put(source2tarOrgId.get(k),v);});
        data=newData;
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("scenario", "=", scenarioId)
                .and("year", "=", yearId)
                .and("period", "=", periodId);
        QFBuilder qfHas = new QFBuilder();
        qfHas.add(qf).add("org", "in", data.keySet());
        Map<Object, DynamicObject> hasSetData = BusinessDataServiceHelper.loadFromCache("bcm_mergesetentity",
                "org.id, mergedatasource", qfHas.toArray());
        Map<Long, String> orgIdMergeSet = new HashMap<>();
        // Existing settings keyed by the stored org id, to compare against the requested values.
        hasSetData.values().forEach(d -> orgIdMergeSet.put(d.getLong("org.id"), d.getString("mergedatasource")));

        List<Long> changedOrgIds = new ArrayList<>();
        List<Long> noInitMcStatus = new ArrayList<>();
        for (Map.Entry<Long, String> entry : data.entrySet()) {
            Long key = entry.getKey();
            String value = entry.getValue();

            // An org counts as changed when it has no saved setting or a different one.
            if(orgIdMergeSet.get(key) == null || !orgIdMergeSet.get(key).equals(value)){
                changedOrgIds.add(key);
            }
            // A first setting equal to the SIRpt default is still saved, but its ancestors are not
            // queued for the status update below.
            if(!orgIdMergeSet.containsKey(key) && MergeDataSourceEnum.SIRpt.getIndex().equals(value)){
                noInitMcStatus.add(key);
            }
        }


        // Nothing to save or update when every value matches what is stored.
        if (CollectionUtils.isEmpty(changedOrgIds)) return new Object[0];
        QFBuilder qfd = new QFBuilder("id", "in", changedOrgIds);
        Map<Object, DynamicObject> orgDys = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree",
                "id, longnumber", qfd.toArray());

        // Drops changed entities that are ancestors of another changed entity, because the
        // descendant's ancestor query below already returns them. For example, with changed E!A
        // and E!A!B, removing E!A from E!A!B leaves !B, so E!A is filtered out and E!A!B's
        // ancestors include it.
        Set<String> filterOut = new HashSet<>();
        for(DynamicObject di : orgDys.values()){
            String longNumberi =  di.getString("longnumber");
            // SIRpt-first entities neither filter others out nor get filtered, since they take no
            // part in ancestor collection.
            if(filterOut.contains(longNumberi) || noInitMcStatus.contains(di.getLong("id"))){
                continue;
            }
            for(DynamicObject dj : orgDys.values()){
                String longNumberj =  dj.getString("longnumber");
                if(filterOut.contains(longNumberj) || longNumberi.equals(longNumberj)|| noInitMcStatus.contains(dj.getLong("id"))){
                    continue;
                }

                // The leading separator check stops E!AB from counting as a descendant of E!A,
                // since removing E!A leaves B.
                if(longNumberi.startsWith(longNumberj) && longNumberi.replace(longNumberj, "").startsWith("!")){
                    filterOut.add(longNumberj);
                }
            }
        }
        List<DynamicObject> mergeDataSets = new ArrayList<>(changedOrgIds.size());
        // All new rows share the current user and one timestamp.
        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        // Starts with every changed entity; ancestors are added below so the status update covers
        // the whole path upward.
        Set<Long> orgIds = new HashSet<>(changedOrgIds);
        for (Long orgId : changedOrgIds) {
            DynamicObject mergeDataSet = BusinessDataServiceHelper.newDynamicObject("bcm_mergesetentity");
            mergeDataSet.set("model", modelId);
            mergeDataSet.set("scenario", scenarioId);
            mergeDataSet.set("year", yearId);
            mergeDataSet.set("period", periodId);
            mergeDataSet.set("org", orgId);
            mergeDataSet.set("mergedatasource", data.get(orgId));
            mergeDataSet.set("modifier", userId);
            mergeDataSet.set("modifytime", now);
            mergeDataSets.add(mergeDataSet);
            DynamicObject dy = orgDys.get(orgId);
            // Ancestors are collected only for entities found in the tree, not filtered out and
            // not SIRpt-first.
            if(dy == null || filterOut.contains(dy.getString("longnumber")) || noInitMcStatus.contains(orgId)){
                continue;
            }
            // isInclude true adds the entity's own row to its ancestors.
            DynamicObjectCollection orgs = getOrgParents(modelId, dy.getString("longnumber"), true);
            orgIds.addAll(orgs.stream().map(o -> o.getLong("id")).collect(Collectors.toSet()));
        }

        // The status update runs before the settings are rewritten; deleting before saving leaves
        // one setting row per changed entity for the period.
        MergeStatusHelper.batchUpdateCalcStatus(modelId, scenarioId, yearId, periodId, orgIds);
        DeleteServiceHelper.delete("bcm_mergesetentity", new QFBuilder().add(qf).add("org", "in", changedOrgIds).toArray());
        return SaveServiceHelper.save(mergeDataSets.toArray(new DynamicObject[0]));
    }

    /**
     * Queries tree rows (id, number, isleaf, level) for the ancestors of a long number, optionally
     * including the node itself. Prefixes start at the second segment and stop before the last, so
     * the first segment alone is not queried. Example: E!A!B!C gives E!A and E!A!B, plus E!A!B!C
     * when isInclude is true; a single-segment number gives only itself when included.
     */
    public static DynamicObjectCollection getOrgParents(long modelId, String longnumber, boolean isInclude) {
        String[] orgNumbers = longnumber.split("!");
        List<String> list = new ArrayList<>(orgNumbers.length);
        String tmpStr = orgNumbers[0];
        for (int i = 1; i < orgNumbers.length - 1; i++) {
            tmpStr = tmpStr.concat("!").concat(orgNumbers[i]);
            list.add(tmpStr);
        }

        if (isInclude) {
            list.add(longnumber);
        }
        QFilter qcs = new QFilter("model", "=", modelId);
        qcs.and("longnumber", "in", list.toArray());
        // Excludes the root Entity row by long number.
        qcs.and("longnumber", "!=", "Entity");

        return QueryServiceHelper.query("bcm_entitymembertree", "id,number,isleaf,level", new QFilter[] { qcs });
    }


    /**
     * Numbers of accounts flagged to take part in merging whose storage type is STORAGE or
     * UNSHARE, cached per model.
     */
    public static List<String> getMergeAccounts(Object modelId) {
        return GlobalCacheServiceHelper.getOrLoadNode("mergeAcct#" + modelId, () -> {
            List<String> storageTypes = new ArrayList<>(2);
            storageTypes.add(StorageTypeEnum.STORAGE.index);
            storageTypes.add(StorageTypeEnum.UNSHARE.index);
            QFilter qfilter = new QFilter("model", "=", modelId);
            qfilter.and("isparticipmerge", "=", true);
            qfilter.and("storagetype", "in", storageTypes);
            DynamicObjectCollection mergeAccounts = QueryServiceHelper.query("bcm_accountmembertree", "number", new QFilter[] { qfilter });
            List<String> accountList = new ArrayList<>(mergeAccounts.size());
            mergeAccounts.forEach(m -> accountList.add(m.getString("number")));
            return accountList;
        });
    }

    /**
     * Change type numbers flagged for merging with STORAGE or UNSHARE storage, leaving out BFLY
     * and BOP, cached per model.
     */
    public static List<String> getMergeChangeType(long modelId) {
        return GlobalCacheServiceHelper.getOrLoadNode("mergeChangeType#" + modelId, () -> {
            List<String> storageTypes = new ArrayList<>(2);
            storageTypes.add(StorageTypeEnum.STORAGE.index);
            storageTypes.add(StorageTypeEnum.UNSHARE.index);

            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", modelId);
            qf.add("ismerge", "=", true);
            qf.and("storagetype", "in", storageTypes);
            qf.add("number", "not in", Arrays.asList("BFLY", "BOP"));
            DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_changetypemembertree",
                    "number", qf.toArray());
            return dyns.stream().map(dyn -> dyn.getString("number")).collect(Collectors.toList());
        });
    }


    /**
     * Numbers of a dimension's members that take part in merging, with STORAGE or UNSHARE storage;
     * the account dimension is filtered on isparticipmerge and others on ismerge.
     */
    public static List<String> getMergeMembers(String modelNum, String dimNum) {
        String cacheKey = GlobalCacheServiceHelper.packAboutDimCacheKey(modelNum, dimNum) + "#getMergeMembers";
        String entityName = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        // A dimension that is not a merge dimension gets a new empty list without touching the
        // cache.
        if(!DimEntityNumEnum.isMergeDim(entityName)) return new ArrayList<>(16);
        return GlobalCacheServiceHelper.getOrLoadNode(cacheKey, () -> {
            long modelId = MemberReader.findModelIdByNum(modelNum);
            long dimId = MemberReader.getDimensionIdByNum(modelId, dimNum);
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and(new QFilter("dimension", "=", dimId));
            if(DimEntityNumEnum.ACCOUNT.getNumber().equals(dimNum)) {
                filter.and(new QFilter("isparticipmerge", "=", true));
            }else {
                filter.and(new QFilter("ismerge", "=", true));
            }
            List<String> storageTypes = new ArrayList<>(2);
            storageTypes.add(StorageTypeEnum.STORAGE.index);
            storageTypes.add(StorageTypeEnum.UNSHARE.index);
            filter.and(new QFilter("storagetype", "in", storageTypes));
            return QueryServiceHelper.query(entityName, "number", filter.toArray()).stream().map(m->m.getString("number")).collect(Collectors.toList());
        });
    }
    
    /**
     * Complement of getMergeMembers: members whose merge flag is false, kept in the dimension
     * member cache instead of the node cache.
     */
    public static List<String> getNoMergeMembersForAllInOneMerge(String modelNum, String dimNum) {
        String cacheKey = GlobalCacheServiceHelper.packAboutDimCacheKey(modelNum, dimNum) + "-getNoMergeMembers";
        String entityName = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        if(!DimEntityNumEnum.isMergeDim(entityName)) return new ArrayList<>(16);
        return GlobalCacheServiceHelper.getDimMemberCache().getOrLoad(cacheKey, () -> {
            long modelId = MemberReader.findModelIdByNum(modelNum);
            long dimId = MemberReader.getDimensionIdByNum(modelId, dimNum);
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and(new QFilter("dimension", "=", dimId));
            if(DimEntityNumEnum.ACCOUNT.getNumber().equals(dimNum)) {
                filter.and(new QFilter("isparticipmerge", "=", false));
            }else {
                filter.and(new QFilter("ismerge", "=", false));
            }
            List<String> storageTypes = new ArrayList<>(2);
            storageTypes.add(StorageTypeEnum.STORAGE.index);
            storageTypes.add(StorageTypeEnum.UNSHARE.index);
            filter.and(new QFilter("storagetype", "in", storageTypes));
            return QueryServiceHelper.query(entityName, "number", filter.toArray()).stream().map(m->m.getString("number")).collect(Collectors.toList());
        });
    }


    /**
     * Numbers of the model's dimensions whose issysdimension flag is 0, cached in the dimension
     * member cache.
     */
    public static List<String> getUserDefineDimensionNumListByModel(Long modelId) {
        return GlobalCacheServiceHelper.getDimMemberCache().getOrLoad("userDefineDim#" + modelId, () -> {
            QFilter[] filters = new QFBuilder().add("model", "=", modelId).add("issysdimension", "=", "0").toArray();
            return QueryServiceHelper.query("bcm_dimension","number", filters).stream()
                    .map(e -> e.getString("number")).collect(Collectors.toList());
        });
    }


    /**
     * Org id to merge data source index for every saved setting in the period; rows written
     * through saveMergeDataSet carry base member ids, and a repeated org keeps the last row read.
     */
    public static Map<Long, String> geAllMergeDs(Object modelId, Object scenarioId, Object yearId, Object periodId) {
        return GlobalCacheServiceHelper.getOrLoadNode("getAllMergeDs" + modelId + scenarioId + yearId + periodId, () -> {
            QFBuilder qf = new QFBuilder("model", "=", modelId);
            qf.add("scenario", "=", scenarioId)
                    .add("year", "=", yearId)
                    .add("period", "=", periodId);
            DynamicObjectCollection mdsColl = QueryServiceHelper.query("bcm_mergesetentity",
                    "org,mergedatasource",
                    qf.toArray());
            Map<Long, String> mdsMap = new HashMap<>(mdsColl.size());
            mdsColl.forEach(m -> {
                String s = mdsMap.put(m.getLong("org"), m.getString("mergedatasource"));
            });
            return mdsMap;
        });
    }

    /**
     * Collects numbers of entities below orgLongNumber that are not merged, together with their
     * descendants, for the period. A number shared by several tree nodes is dropped when one of
     * its copies is merged or sits outside a non-merged branch. Returns an empty set when
     * orgLongNumber is null; the result is memoised per thread.
     */
    public static Set<String> getNoMergeOrgWithChildrenByNumber(Long modelId, Long scenarioId, Long yearId,
                                                                Long periodId, String orgLongNumber) {
        return (Set<String>) ThreadCache.get(modelId + "|" + scenarioId + "|" + yearId + "|" + periodId + "|" + orgLongNumber, () -> {
            Set<String> notMergeOrgNumSet = new HashSet<>(16);
            if (orgLongNumber != null) {
                QFBuilder orgFilter = new QFBuilder("model", "=", modelId);
                // Only descendants of the given node are read, and members with status A are
                // excluded.
                orgFilter.add("longnumber", "like", orgLongNumber + "!%");
                orgFilter.and("status", "!=", "A");
                DynamicObjectCollection orgCollection = QueryServiceHelper.query("bcm_entitymembertree",
                        "id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent.number,dseq,copyfrom,share,storagetype,isexchangerate",
                        orgFilter.toArray());
                String yearNum = MemberReader.findFyMemberById(MemberReader.findModelNumberById(modelId), yearId).getNumber();
                FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, yearNum, periodId);
                // Removes descendants absent from the period's merge structure, so later steps
                // count only entities present in it.
                EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgCollection);
                Set<Long> orgIdVersionSet = orgCollection.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
                DynamicObjectCollection noMergeOrgList = OrgServiceHelper.getNoMergeOrgList(orgCollection, modelId, scenarioId, yearId, periodId);
                Set<Long> noMergeOrgIdSet = noMergeOrgList.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
                // Ids of the version-filtered descendants of every non-merged entity, used to tell
                // whether a shared copy sits inside a non-merged branch.
                Set<Long> noMergeChildrenOrgId = new HashSet<>(16);
                for (Long orgId : noMergeOrgIdSet) {
                    IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
                    if (orgNode.isLeaf()) continue;
                    List<IDNumberTreeNode> allChildren = orgNode.getAllChildren();
                    for (IDNumberTreeNode child : allChildren) {
                        if (orgIdVersionSet.contains(child.getId())) {
                            noMergeChildrenOrgId.add(child.getId());
                        }
                    }
                }
                //归组过滤处理
                //组织也是共享节点
                Set<String> noMergeOrgNumberSet = noMergeOrgList.stream().map(r -> r.getString("number")).collect(Collectors.toSet());
                Set<String> mergeOrgNumberSet = new HashSet<>(16);
                // Grouping by number finds shared entities, meaning numbers with more than one
                // copy below the node.
                Map<String, List<DynamicObject>> orgNumGroupMap = orgCollection.stream().collect(Collectors.groupingBy(e -> e.getString("number")));
                for (Map.Entry<String, List<DynamicObject>> entry : orgNumGroupMap.entrySet()){
                    String key = entry.getKey();
                    List<DynamicObject> value = entry.getValue();
                    if (value.size() > 1){
                        Set<Long> commonNumberOrgId = value.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
                        // A non-merged shared number with at least one copy not listed as
                        // non-merged has all its copies removed from the non-merged list.
                        if (noMergeOrgNumberSet.contains(key)) {
                            commonNumberOrgId.removeAll(noMergeOrgIdSet);
                            if (!commonNumberOrgId.isEmpty()){
                                noMergeOrgList.removeAll(value);
                            }
                        } else {
                            // A merged shared number with at least one copy outside every
                            // non-merged branch is kept out of the child expansion below. For
                            // example, S under both unmerged A and merged B stays merged, because
                            // its copy under B survives.
                            commonNumberOrgId.removeAll(noMergeChildrenOrgId);
                            if (!commonNumberOrgId.isEmpty()){
                                mergeOrgNumberSet.add(key);
                            }
                        }
                    }
                }

                //noMergeOrgList去除归组
                for (DynamicObject org : noMergeOrgList) {
                    // Each remaining non-merged entity adds its own number and the numbers of its
                    // version-filtered descendants, except shared numbers kept as merged above.
                    IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, org.getLong("id"));
                    notMergeOrgNumSet.add(orgNode.getNumber());
                    if (orgNode.isLeaf()) continue;
                    List<IDNumberTreeNode> allChildren = orgNode.getAllChildren();
                    for (IDNumberTreeNode child : allChildren) {
                        if (orgIdVersionSet.contains(child.getId()) && !mergeOrgNumberSet.contains(child.getNumber())) {
                            notMergeOrgNumSet.add(child.getNumber());
                        }
                    }
                }
            }
            return notMergeOrgNumSet;
        });
    }

    /**
     * Keys of the structure map whose flag is false, each in the form parent!child.
     */
    public static Set<String> getNoMergeByNumber(Long modelId,Long scenarioId,Long yearId,Long periodId ) {
        Set<String> notMergeKey = new HashSet<>();
        Map<String, Boolean> allStructInfoForMap = getAllStructInfoForMap(modelId,scenarioId,yearId,periodId);
        for (Map.Entry<String, Boolean> entry : allStructInfoForMap.entrySet()) {
            if (!entry.getValue()) {
                notMergeKey.add(entry.getKey());
            }
        }
        return notMergeKey;
    }

    public static Map<String, Boolean> getAllStructInfoForMap(Long modelId,Long scenarioId,Long yearId,Long periodId ){
        // Thread-cached map of parent!child to merge flag for the period, read through a DataSet
        // that the try block closes; a repeated relation keeps the last row.
        return (Map<String, Boolean>)BcmThreadCache.get("MergeStructInfoMap",scenarioId,yearId,periodId,()->{
            Map<String,Boolean> structInfoMap = new HashMap<>();
            QFBuilder qfBuilder = new QFBuilder("model","=",modelId);
            qfBuilder.add("scenario","=",scenarioId);
            qfBuilder.add("year","=",yearId);
            qfBuilder.add("period","=",periodId);
            try (DataSet ds =  QueryServiceHelper.queryDataSet("queryMergeStructInfo","bcm_mergestructinfo",
                    "orgnumber,orgpnumber,ismerge", qfBuilder.toArray(), null)) {
                ds.forEachRemaining(p -> {
                  structInfoMap.put(p.getString("orgpnumber")+"!"+p.getString("orgnumber"), p.getBoolean("ismerge"));
                });
            }
            return structInfoMap;
        });
    }

    public static Table<String, String, Boolean> getAllStructInfoForTable(Long modelId, Long scenarioId, Long yearId, Long periodId){
        // Same rows as getAllStructInfoForMap, held as a table with parent number as row and child
        // number as column, and thread-cached under its own name.
        return (Table<String, String, Boolean>) BcmThreadCache.get("MergeStructInfoTable", scenarioId, yearId, periodId, () -> {
            Table<String, String, Boolean> structInfoTable = HashBasedTable.create();
            QFBuilder qfBuilder = new QFBuilder("model","=",modelId);
            qfBuilder.add("scenario","=",scenarioId);
            qfBuilder.add("year","=",yearId);
            qfBuilder.add("period","=",periodId);
            try (DataSet ds =  QueryServiceHelper.queryDataSet("queryMergeStructInfo","bcm_mergestructinfo",
                    "orgnumber,orgpnumber,ismerge", qfBuilder.toArray(), null)) {
                ds.forEachRemaining(p -> structInfoTable.put(p.getString("orgpnumber"), p.getString("orgnumber") , p.getBoolean("ismerge")));
            }
            return structInfoTable;
        });
    }


    public static ResultBox execMerge(FixedItem fixedItem, MergeCondition condition) {
        // A full merge starts only after checkMerge succeeds; the check result is returned either
        // way and carries the progress id when the service returns one.
        ResultBox result = mergeService.checkMerge(fixedItem, OpItemEnum.EXEC_ALLMERGE);
        if (result.isSuccess()) {
            Long mergeProgressId = mergeService.execAllMerge(fixedItem, condition);
            if (mergeProgressId != null) {
                result.setData(mergeProgressId);
            }
        }
        return result;
    }

    public static ResultBox execCalculate(FixedItem fixedItem, MergeCondition condition) {
        // The calculation runs only after checkCalculate succeeds, and the check result is what
        // the caller gets back.
        ResultBox result = mergeService.checkCalculate(fixedItem, OpItemEnum.EXEC_CALCULATE);
        if (result.isSuccess()) {
            mergeService.executeCalculate(fixedItem, condition);
        }
        return result;
    }

    /**
     * Elimination and adjustment processes for a unit, one inner list per group. CM02 models use
     * EJE alone, while other models group EJE with its breakdown processes.
     */
    public static List<List<String>> getUnitElimProcesses(long modelId) {
        List<List<String>> elimProcess = new ArrayList<>(16);
        elimProcess.add(Collections.singletonList("ADJ"));
        elimProcess.add(Collections.singletonList("CADJ"));
        if (DimensionServiceHelper.isCM02Model(modelId)) {
            elimProcess.add(Collections.singletonList("EJE"));
        } else {
            elimProcess.add(Arrays.asList("EJE", "EICA", "EIT", "EOE", "ECF", "EOther"));
        }
        elimProcess.add(Collections.singletonList("CCADJ"));
        elimProcess.add(Collections.singletonList("DADJ"));
        elimProcess.add(Collections.singletonList("DEJE"));
        return elimProcess;
    }

    /**
     * Only the DADJ and DEJE groups, each as its own single-item list.
     */
    public static List<List<String>> getUnitDADJAndDEJEProcesses() {
        List<List<String>> DADJAndDEJEProcess = new ArrayList<>(16);
        DADJAndDEJEProcess.add(Collections.singletonList("DADJ"));
        DADJAndDEJEProcess.add(Collections.singletonList("DEJE"));
        return DADJAndDEJEProcess;
    }


    /**
     * Flat list of adjustment processes for a unit. For non-CM02 models it holds the breakdown
     * processes without EJE itself, and unlike getUnitElimProcesses it has no DADJ or DEJE.
     */
    public static List<String> getUnitProcess(long modelId) {
        List<String> adjProcess = new ArrayList<>(16);
        adjProcess.add("ADJ");
        adjProcess.add("CADJ");
        if (DimensionServiceHelper.isCM02Model(modelId)) {
            adjProcess.add("EJE");
        } else {
            adjProcess.addAll(Arrays.asList("EICA", "EIT", "EOE", "ECF", "EOther"));
        }
        adjProcess.add("CCADJ");

        return adjProcess;
    }


    /**
     * 获取未合并主体及其所有子节点，返回为未合并的主体及父节点号
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param orgLongNumber
     * @return
     */
    public static List<Pair<String, String>> getNoMergeOrgListWithChildrenByNumber(Long modelId, Long scenarioId, Long yearId,
                                                                             Long periodId, String orgLongNumber){
        // Memoised per thread. Reads non-merged relations (ismerge 0) for the period and returns
        // each non-merged entity below orgLongNumber, plus all its descendants, as (number, parent
        // number) pairs, one per long number. With orgLongNumber null the number to long number
        // map stays empty, so the result is empty.
        return (List<Pair<String, String>>) ThreadCache.get("setICMemeberBackgroundColor:" + modelId + "|" + scenarioId + "|" + yearId + "|" + periodId + "|" + orgLongNumber, ()->{
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model", "=", modelId);
            qfBuilder.add("scenario", "=", scenarioId);
            qfBuilder.add("year", "=", yearId);
            qfBuilder.add("period", "=", periodId);
            qfBuilder.add("ismerge", "in" , "0");
            HashMultimap<String, String> num2Longnumbers = HashMultimap.create();
            if (orgLongNumber != null) {
                QFBuilder orgFilter = new QFBuilder("model", "=", modelId);
                orgFilter.add("longnumber", "like", orgLongNumber + "!%");
                orgFilter.and("status", "!=", "A");
                DynamicObjectCollection orgCollection = QueryServiceHelper.query("bcm_entitymembertree",
                        "id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent.number,dseq,copyfrom,share,storagetype,isexchangerate",
                        orgFilter.toArray());
                // 是否开启了主体变更，如果开启了，进行主体变更的处理
                String yearNum = MemberReader.findFyMemberById(MemberReader.findModelNumberById(modelId), yearId).getNumber();
                FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, yearNum, periodId);
                // Descendants outside the period's merge structure are dropped before the numbers
                // are gathered.
                EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgCollection);

                Set<String> allChildrenNumber = orgCollection.stream().map(r -> r.getString("number")).collect(Collectors.toSet());
                for (DynamicObject obj : orgCollection){
                    num2Longnumbers.put(obj.getString("number"), obj.getString("longnumber"));
                }
                // When no descendant survives, the relation query is not narrowed by number, but
                // the empty long number map still yields no pairs.
                if (!allChildrenNumber.isEmpty()) {
                    qfBuilder.add("orgnumber", "in", allChildrenNumber);
                }
            }

            DynamicObjectCollection notMergeOrgINfo = QueryServiceHelper.query("bcm_mergestructinfo", "orgpnumber,orgnumber",
                    qfBuilder.toArray());
            List<Pair<String,String>> notMergeOrgNums = new ArrayList<>(16);
            Set<String> longnumbers = new HashSet<>(16);
            String modelNumber = MemberReader.findModelNumberById(modelId);
            for (DynamicObject org : notMergeOrgINfo) {
                String orgNumber = org.getString("orgnumber");
                String orgPnumber = org.getString("orgpnumber");
                Set<String> orglongnumbers = num2Longnumbers.get(orgNumber);
                // A shared number may have several long numbers; only a copy whose path contains
                // parent!child from this relation is used.
                for (String orglongnumber : orglongnumbers) {
                    if(orglongnumber.contains(orgPnumber+"!"+orgNumber))
                    {
                        IDNumberTreeNode orgNode = MemberReader.findMemberByLongNumber(modelNumber, DimTypesEnum.ENTITY.getNumber(), orglongnumber);
                        // Long numbers already emitted are skipped, so a copy reached both
                        // directly and as a descendant appears once; the containment check keeps
                        // only copies under the requested node. A node whose parent is null is
                        // paired with an empty string.
                        if (!longnumbers.contains(orgNode.getLongNumber()) && orgNode.getLongNumber().contains(orgLongNumber)) {
                            notMergeOrgNums.add(Pair.onePair(orgNode.getNumber(), orgNode.getParent() == null ? "" : orgNode.getParent().getNumber()));
                            longnumbers.add(orgNode.getLongNumber());
                        }
                        if (!orgNode.isLeaf()) {
                            List<IDNumberTreeNode> allChildren = orgNode.getAllChildren();
                            for (IDNumberTreeNode child : allChildren) {
                                if (!longnumbers.contains(child.getLongNumber()) && child.getLongNumber().contains(orgLongNumber)) {
                                    longnumbers.add(child.getLongNumber());
                                    notMergeOrgNums.add(Pair.onePair(child.getNumber(), child.getParent() == null ? "" : child.getParent().getNumber()));
                                }
                            }
                        }
                    }
                }
            }
            return notMergeOrgNums;
        });
    }

    /**
     * 获取主体的所有子节点，返回共享主体只包含实际未合并的主体
     * @param modelId
     * @param cube
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param orgNumber
     * @param orgLongNumber
     * @return
     */
    public static Set<String> getallNoMergeOrgWithChildrenByNumber (Long modelId,String cube,Long scenarioId, Long yearId,
                                                          Long periodId, String orgNumber, String orgLongNumber){
        // Keeps a non-merged number only when every copy of it under orgNumber is non-merged, or
        // when the number does not occur under that node at all. For example, S listed once but
        // found twice below the node is dropped, since one copy is still merged.
        List<Pair<String, String>> notMergeOrgNums = getNoMergeOrgListWithChildrenByNumber(modelId, scenarioId, yearId, periodId, orgLongNumber);
        Map<String,Integer> noMerge2Num2Sums = new HashMap<>(16);
        for (Pair<String, String> orgNum : notMergeOrgNums) {
            noMerge2Num2Sums.merge(orgNum.p1, 1, Integer::sum);
        }
        // The cube argument is used as the model number for this lookup.
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(cube, orgNumber);
        Map<String,Integer> num2Sums = new HashMap<>(16);
        if (!orgNode.isLeaf()) {
            List<IDNumberTreeNode> allChildren = orgNode.getAllChildren();
            for (IDNumberTreeNode child : allChildren) {
                num2Sums.merge(child.getNumber(), 1, Integer::sum);
            }
        }
        Set<String> final_noMerges = new HashSet<>(16);
        for(Map.Entry<String,Integer> entry : noMerge2Num2Sums.entrySet()){
            // The counts are boxed Integers, so Objects.equals compares their values.
            if(num2Sums.get(entry.getKey()) == null || Objects.equals(num2Sums.get(entry.getKey()), entry.getValue()))
            {
                final_noMerges.add(entry.getKey());
            }
        }


        return final_noMerges;
    }

    public static Set<Long> getNoMergeOrgIdWithChildrenByNumber(Long modelId, Long scenarioId, Long yearId,
                                                             Long periodId, String orgLongNumber) {
        // Memoised per thread. Returns ids of entities below orgLongNumber that are non-merged for
        // the period, together with all their descendants and the nodes the merge-structure filter
        // removed.
        return (Set<Long>) ThreadCache.get("ExtDataQueryService.getAllChildMergeOrg" + modelId +"|" + scenarioId + "|" + yearId + "|" + periodId + "|" + orgLongNumber, () -> {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model", "=", modelId);
            qfBuilder.add("scenario", "=", scenarioId);
            qfBuilder.add("year", "=", yearId);
            qfBuilder.add("period", "=", periodId);
            qfBuilder.add("ismerge", "in", "0");
            List<Long> removeNodes = new ArrayList<>(16);
            if (orgLongNumber != null) {
                QFBuilder orgFilter = new QFBuilder("model", "=", modelId);
                orgFilter.add("longnumber", "like", orgLongNumber + "!%");
                orgFilter.and("status", "!=", "A");
                DynamicObjectCollection orgCollection = QueryServiceHelper.query("bcm_entitymembertree",
                        "id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent.number,dseq,copyfrom,share,storagetype,isexchangerate",
                        orgFilter.toArray());
                // 是否开启了主体变更，如果开启了，进行主体变更的处理
                String yearNum = MemberReader.findFyMemberById(MemberReader.findModelNumberById(modelId), yearId).getNumber();

                FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, scenarioId, yearNum, periodId);
                // The ids removed by the merge-structure filter are kept here and added to the
                // result at the end.
                removeNodes.addAll(EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgCollection));


                Set<String> allChildrenNumber = orgCollection.stream().map(r -> r.getString("number")).collect(Collectors.toSet());
                if (allChildrenNumber.size() > 0) {
                    qfBuilder.add("orgnumber", "in", allChildrenNumber);
                }
            }
            DynamicObjectCollection notMergeOrgINfo = QueryServiceHelper.query("bcm_mergestructinfo", "orglnumber,orgpnumber,orgnumber",
                    qfBuilder.toArray());
            Set<Long> notMergeOrgNumSet = new HashSet<>(16);
            String modelNumber = MemberReader.findModelNumberById(modelId);
            for (DynamicObject org : notMergeOrgINfo) {
                String orgNumber = org.getString("orgnumber");
                String orgPnumber = org.getString("orgpnumber");
                // Relations carry numbers only, so the main node for the number is checked first
                // and its shared copies second, to find the copy under the requested node whose
                // parent matches the relation.
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(modelNumber, orgNumber);
                List<IDNumberTreeNode> matchedNodes = new ArrayList<>(2);

                // Without a long number or a parent number the relation cannot be placed, so the
                // main node is taken as it is.
                if (StringUtils.isNotEmpty(orgNode.getLongNumber()) && StringUtils.isNotEmpty(orgPnumber)) {
                    if (orgNode.getLongNumber().startsWith(orgLongNumber + "!") && orgPnumber.equals(orgNode.getParent().getNumber())) {
                        notMergeOrgNumSet.add(orgNode.getId());
                        matchedNodes.add(orgNode);
                    } else {
                        for (IDNumberTreeNode shareNode : orgNode.getShareNodes()) {
                            if (shareNode.getLongNumber().startsWith(orgLongNumber + "!") && orgPnumber.equals(shareNode.getParent().getNumber())) {
                                notMergeOrgNumSet.add(shareNode.getId());
                                matchedNodes.add(shareNode);
                            }
                        }
                    }
                }else {
                    notMergeOrgNumSet.add(orgNode.getId());
                    matchedNodes.add(orgNode);
                }
                // Every descendant of a matched copy is counted as non-merged too, without the
                // version filter.
                for (IDNumberTreeNode matchedNode : matchedNodes) {
                    if (matchedNode.isLeaf()) continue;
                    List<IDNumberTreeNode> allChildren = matchedNode.getAllChildren();
                    for (IDNumberTreeNode child : allChildren) {
                      notMergeOrgNumSet.add(child.getId());
                    }
                }
            }
            // 合并结构过滤掉的节点也视为未合并
            notMergeOrgNumSet.addAll(removeNodes);
            return notMergeOrgNumSet;
        });
    }




    /**
     * Numbers that occur more than once among all descendants of the entry entity, meaning shared
     * members. For example, descendants numbered A, B and A give {A}. Cached per model and entity.
     */
    public static Set<String> getAllShareNumbers(Long modelId, Long entryOrgId) {
         return GlobalCacheServiceHelper.getOrLoadNode("getAllShareNumbers" + modelId + entryOrgId, () -> {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, entryOrgId);
            List<IDNumberTreeNode> allChildren = orgNode.getAllChildren();
            Set<String> orgNumbers = new HashSet<>(16);
            Set<String> shareNumbers = new HashSet<>(16);
            allChildren.forEach(o -> {
                String orgNumber = o.getNumber();
                if (!orgNumbers.add(orgNumber)) {
                    shareNumbers.add(orgNumber);
                }
            });
            return shareNumbers;
        });
    }

    public static Set<String> batchGetMcDataInProgress(Long modelId, Long scenarioId, Long yearId, Long periodId,
                                                       Collection<String> orgNumbers, Long progressId) {
        // Returns the numbers of the given entities whose control status row for this progress has
        // calculatestatus Z; of the selected fields only orgnumber is used.
        QFBuilder qcf = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId)
                .and("period", "=", periodId).and("orgnumber", "in", orgNumbers).and("progressid", "=", progressId)
                .and("calculatestatus", "=", "Z");
        DynamicObjectCollection mcs = QueryServiceHelper.query("bcm_mergecontrolstatus",
                "id,calculatestatus,flowstatus,archivestatus,checkstatus,progressid,flowtask,begintime,endtime,orgnumber,currencynumber,modifier.name", qcf.toArray());
        return mcs.stream().map(m -> m.getString("orgnumber")).collect(Collectors.toSet());
    }
}
