/*
 * Keeps the OLAP cube of a consolidation model in step with the dimension members held in the
 * database. The per-model, per-dimension and per-parent entry points all narrow to a set of member
 * rows and pass them to repairModelByScope. That method pushes storage types and parent-to-child
 * aggregation factors to the cube, then runs the entity, process and adjustment follow-ups. The
 * CM006 methods write the model's CM006 config row under a distributed lock. lockUpgradeModel then
 * rebuilds every dimension, and the change variant also refreshes both the shared config cache and
 * the local one.
 */
package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.upgrade.DimProcessEntity;
import kd.fi.bcm.business.util.OlapUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.LocalCacheHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;

public class DynamicComputingServiceHelper {
    private static WatchLogger LOG = BcmLogFactory.getWatchLogInstance(DynamicComputingServiceHelper.class);

    /**
     * If another holder has the lock, tryLock fails and the method returns without touching the
     * config or the cube. The key includes the model id, so different models can upgrade at the
     * same time.
     */
    public static void lockUpgradeModel(long modelId) {
        DLock lock = DLock.create("lockUpgradeModel_" + modelId);
        if (lock.tryLock()) {
            try {
                QFilter filter = new QFilter("model", QCP.equals, modelId);
                QFilter configQf = new QFilter("number", QCP.equals, ConfigEnum.CM006.getNumber());
                DynamicObject config = BusinessDataServiceHelper.loadSingle("bcm_configsetting", "number, model, config", new QFilter[]{filter, configQf});
                if (config == null) {
                    DynamicObject temp = BusinessDataServiceHelper.newDynamicObject("bcm_configsetting");
                    temp.set("number", ConfigEnum.CM006.getNumber());
                    temp.set("name", ConfigEnum.CM006.getName());
                    // A new row gets config set to 1, while an existing row gets true and is saved
                    // as well.
                    temp.set("config", Integer.valueOf(1));
                    temp.set("description", ConfigEnum.CM006.getName());
                    temp.set("model", Long.valueOf(modelId));
                    temp.set("modifier", Long.valueOf(RequestContext.get().getCurrUserId()));
                    temp.set("modifytime", new Date());
                    temp.set("createtime", new Date());
                    SaveServiceHelper.save(new DynamicObject[]{temp});
                } else {
                    config.set("config", true);
                    SaveServiceHelper.save(new DynamicObject[]{config});
                }
                // The full rebuild runs while the lock is still held, so a second call for the
                // same model is skipped until every dimension has been synced.
                updateModel(modelId, MemberReader.findModelNumberById(modelId));
            } finally {
                lock.unlock();
            }
        }
    }

    public static void lockUpgradeModelForChangeCM006(long modelId){
        // The lock name has no separator between the prefix and the id, and it differs from
        // lockUpgradeModel's, so the two methods do not exclude each other.
        DLock lock = DLock.create("lockUpgradeModelForChangeCM006" + modelId);
        if (lock.tryLock()) {
            try {
                // 将模型的cm006设置成新版本
                QFilter modelQf = new QFilter("model",QCP.equals, modelId);
                QFilter configQf = new QFilter("number", QCP.equals, ConfigEnum.CM006.getNumber());
                DynamicObject config = BusinessDataServiceHelper.loadSingle("bcm_configsetting", "number, model, config, modifier, modifytime", new QFilter[]{modelQf, configQf});
                if (config == null) {
                    DynamicObject temp = BusinessDataServiceHelper.newDynamicObject("bcm_configsetting");
                    temp.set("number", ConfigEnum.CM006.getNumber());
                    temp.set("name", ConfigEnum.CM006.getName());
                    temp.set("config", 1);//1代表新版本
                    temp.set("description", ConfigEnum.CM006.getName());
                    temp.set("model", modelId);
                    temp.set("modifier", RequestContext.get().getCurrUserId());
                    temp.set("modifytime", new Date());
                    temp.set("createtime", new Date());
                    SaveServiceHelper.save(new DynamicObject[]{temp});
                } else {
                    config.set("config", 1);
                    config.set("modifier", RequestContext.get().getCurrUserId());
                    config.set("modifytime", new Date());
                    SaveServiceHelper.save(new DynamicObject[]{config});
                }
                //缓存设置为新版本
                ConfigServiceHelper.cacheIt(modelId,ConfigEnum.CM006.getNumber(),true);

                //本地缓存也设置成新版本，保持两处缓存一致
                DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model", "number");
                String modelCUBE = model.getString("number");
                // Builds the local cache key from the helper class's simple name, the literal
                // getBoolParam_, the model number and CM006. For a model numbered M1 this gives
                // ConfigServiceHelpergetBoolParam_M1CM006.
                String configCacheKey = ConfigServiceHelper.class.getSimpleName() + "getBoolParam_" + modelCUBE + "CM006";
                LocalCacheHelper.put(configCacheKey, true);
            } finally {
                lock.unlock();
            }
        }
    }

    public static void enableModelCM006(long modelId){
        // A single fixed lock name is used for every model, so while one model is being enabled a
        // call for any other model finds the lock taken and does nothing.
        DLock lock = DLock.create("DynamicComputingServiceHelper_Enable");
        if (lock.tryLock()) {
            try {
                QFilter filter = new QFilter("model", QCP.equals, modelId);
                filter.and("number",QCP.equals,ConfigEnum.CM006.getNumber());
                DynamicObject config = BusinessDataServiceHelper.loadSingle("bcm_configsetting", "number, model, config, isenable, modifier, modifytime", new QFilter[]{filter});
                // Only an existing CM006 row is switched on. When the model has no such row the
                // call leaves everything unchanged.
                if (config != null) {
                    config.set("isenable", "1");
                    config.set("modifier", RequestContext.get().getCurrUserId());
                    config.set("modifytime", new Date());
                    SaveServiceHelper.save(new DynamicObject[]{config});
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Splits the model sync in two: every dimension except Scenario gets the full repair, while
     * Scenario members only get their storage types pushed and no aggregation factors.
     */
    public static void syncModel(long modelId){
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
        String modelNum = model.getString("number");
        updateModelNoScene(modelId, modelNum);
        syncStorageTypeOfScene(modelNum);
    }
    /**
     * Reads the model's live (status not A) Scenario members and sends one batch of storage types.
     * Shared members are skipped, codes 2 and 4 map to Stored, 5 maps to DynamicCalc, and any
     * other code is left out of the map.
     */
    private static void syncStorageTypeOfScene(String modelNum){
        String dimNum = SysDimensionEnum.Scenario.getNumber();
        DynamicObjectCollection memCollection = QueryServiceHelper.query("bcm_scenemembertree", "id, number,storagetype", new QFilter("model.number", QCP.equals, modelNum).and(new QFilter("dimension.number", QCP.equals, dimNum)).and(new QFilter("status", "!=", "A")).toArray());
        Map<String, MemberStorageTypes> storageMap = new HashMap<>(memCollection.size());
        for (DynamicObject dyn : memCollection) {
            String storageType = dyn.getString("storagetype");
            String number = dyn.getString("number");
            //非共享
            if (!StorageTypeEnum.SHARE.getOIndex().equals(storageType)) {
                if (storageType.equalsIgnoreCase("2") || storageType.equalsIgnoreCase("4"))
                    storageMap.put(number, MemberStorageTypes.Stored);
                else if (storageType.equalsIgnoreCase("5"))//动态计算
                    storageMap.put(number, MemberStorageTypes.DynamicCalc);
            }
        }
        OlapServiceHelper.batchAlterMemberStorageType(modelNum, dimNum, storageMap);
    }

    @Deprecated
    public static void upgradeAllModel() {
        // Selects every model whose report type is CM or RPT and rebuilds each one in turn with
        // updateModel.
        QFilter appfilter = new QFilter("reporttype", "=", ApplicationTypeEnum.CM.getOIndex()).or("reporttype", "=", ApplicationTypeEnum.RPT.getOIndex());
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_model", "id,number", new QFilter[]{appfilter});

        for (DynamicObject model : doc) {
            long modelId = model.getLong("id");
            String modelNum = model.getString("number");
            updateModel(modelId, modelNum);
        }
    }

    /**
     * Loads every dimension of the model and hands each row to BatchProcessHelper. Each row gets a
     * full repair (isAll true) and timing logs, within the wait timeout from getTimeoutSeconds,
     * which falls back to 3600 seconds.
     */
    public static void updateModel(long modelId, String modelNum) {
        DynamicObjectCollection dimCollection = QueryServiceHelper.query("bcm_dimension", "id, number, memberform", new QFilter("model", QCP.equals, modelId).toArray());
        BatchProcessHelper.handle(dimCollection, dimObj -> {
            String dimNum = dimObj.getString("number");
            LOG.info(String.format("sync_olap_model [%s] with dimension: [%s] begin", modelNum, dimNum));
            long tick = System.currentTimeMillis();
            repairModelByDim(modelNum, dimNum, true);
            LOG.info(String.format("sync_olap_model [%s] with dimension: [%s] cost time: %s", modelNum, dimNum, (System.currentTimeMillis() - tick)));
            return null;
        }, getTimeoutSeconds(3600));
    }

    /**
     * Same per-dimension loop as updateModel, except that the Scenario dimension is filtered out
     * of the query.
     */
    public static void updateModelNoScene(long modelId, String modelNum) {
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        qFilter.and("number","!=",SysDimensionEnum.Scenario.getNumber());
        DynamicObjectCollection dimCollection = QueryServiceHelper.query("bcm_dimension", "id, number, memberform", qFilter.toArray());
        BatchProcessHelper.handle(dimCollection, dimObj -> {
            String dimNum = dimObj.getString("number");
            LOG.info(String.format("sync_olap_model [%s] with dimension: [%s] begin", modelNum, dimNum));
            long tick = System.currentTimeMillis();
            repairModelByDim(modelNum, dimNum, true);
            LOG.info(String.format("sync_olap_model [%s] with dimension: [%s] cost time: %s",  modelNum, dimNum,(System.currentTimeMillis() - tick)));
            return null;
        }, getTimeoutSeconds(3600));
    }

    /**
     * 维度刷新Olap模型
     *
     * @param dimNum
     */
    public static void repairModelByScope(String modelNum, String dimNum, boolean isAll, DynamicObjectCollection memCollection) {
        // The loop fills three maps. parentChildrenMap records child number and aggoprt pairs
        // under each parent id. idNumberMap records which ids may receive their own factor list.
        // storageMap collects the storage types to push.
        long tick = System.currentTimeMillis();
        Map<String, MemberStorageTypes> storageMap = new HashMap<>(memCollection.size());
        Map<Long, PairList<String, Integer>> parentChildrenMap = new HashMap<>(memCollection.size());
        Map<Long, String> idNumberMap = new HashMap<>(16);
        for (DynamicObject dyn : memCollection) {
            String storageType = dyn.getString("storagetype");
            long id = dyn.getLong("id");
            long pid = dyn.getLong("parent.id");
            String number = dyn.getString("number");
            boolean isLeaf = dyn.getBoolean("isleaf");
            if (pid != 0) {
                // The child pair is recorded before the skip test below, so a shared member or an
                // intercompany leaf still counts in its parent's aggregation even though it gets
                // no storage type or factor entry of its own.
                parentChildrenMap.computeIfAbsent(pid, k -> new PairList<>()).addPair(number, dyn.getInt("aggoprt"));
            }
            if ((DimEntityNumEnum.INTERCOMPANY.getNumber().equals(dimNum) && isLeaf) || StorageTypeEnum.SHARE.getOIndex().equals(storageType)) {
                continue;
            }
            // With isAll, every kept member gets a factor entry, and a leaf ends up with an empty
            // list. For A(id 1) over leaves B(id 2) and C(id 3), aggMap becomes A=[B,C], B=[],
            // C=[].
            if (isAll) {
                parentChildrenMap.computeIfAbsent(id, k -> new PairList<>());
            }
            // Without isAll, leaves keep their current storage type, and only non-leaf members are
            // altered.
            if (isAll || !isLeaf) {
                if (storageType.equalsIgnoreCase("2") || storageType.equalsIgnoreCase("4"))
                    storageMap.put(number, MemberStorageTypes.Stored);
                else if (storageType.equalsIgnoreCase("5"))//动态计算
                    storageMap.put(number, MemberStorageTypes.DynamicCalc);
            }
            idNumberMap.put(id, number);
        }
        OlapServiceHelper.batchAlterMemberStorageType(modelNum, dimNum, storageMap);
        Map<String, List<AggFactorMetadataItem>> aggMap = new HashMap<>(16);
        for (Map.Entry<Long, PairList<String, Integer>> entry : parentChildrenMap.entrySet()) {
            Long key = entry.getKey();
            // A parent id with no idNumberMap entry is dropped. This covers a parent outside the
            // collection, a shared parent and a skipped intercompany leaf.
            String number = idNumberMap.get(key);
            if (number != null) {
                PairList<String, Integer> children = entry.getValue();
                List<AggFactorMetadataItem> factorList = new ArrayList<>(children.size());
                Set<String> checkRepeat = new HashSet<>(children.size());
                for (Pair<String, Integer> pair : children) {
                    // A child number seen twice under the same parent is added once, and the
                    // aggoprt of its first occurrence is the one used.
                    if (checkRepeat.add(pair.p1)) {
                        factorList.add(OlapUtils.createAggFactorMetadataItem(pair.p1, pair.p2));
                    }
                }
                aggMap.put(number, factorList);
            }
        }
        OlapServiceHelper.batchRepairAggFactor(modelNum, dimNum, aggMap);
        // The extra parent-factor repair runs only for the entity dimension and only when the
        // model's CM006 flag is on. It covers every member number in the collection, shared ones
        // included.
        if (DimEntityNumEnum.ENTITY.getNumber().equals(dimNum) && ConfigServiceHelper.getBoolParam(modelNum, "CM006")){
            long tick1 = System.currentTimeMillis();
            OlapServiceHelper.repairEntityWithParentFactor(modelNum, memCollection.stream().map(x -> x.getString("number")).collect(Collectors.toSet()));
            LOG.info("repairEntityWithParentFactor:: cost time: " + (System.currentTimeMillis() - tick1));
        }
        if (DimEntityNumEnum.ENTITY.getNumber().equals(dimNum) || DimEntityNumEnum.PROCESS.getNumber().equals(dimNum)) {
            OlapServiceHelper.setProcessShieldRule(modelNum);
        }
        // Runs after the factors are repaired, for every dimension and for both full and partial
        // scopes.
        DimProcessEntity.aggEIRptAndEAdj(modelNum);
        LOG.info("dimension_import:: repairModelByScope cost time: " + (System.currentTimeMillis() - tick));
    }

    public static void repairModelByParents(String modelNum, String dimNum, boolean isAll, Collection<Long> parents) {
        String entityname = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        DynamicObjectCollection memCollection = null;
        if (isAll) {
            // With isAll, the parents' long numbers are read first. Each one becomes a prefix LIKE
            // filter, and all members in the model whose long number starts with one of them are
            // reloaded, so each parent's whole subtree is repaired.
            memCollection = QueryServiceHelper.query(entityname, "longnumber", new QFilter[]{new QFilter("id", QCP.in, parents), new QFilter("status", "!=", "A")});
            QFilter af = new QFilter("model.number", QCP.equals, modelNum).and(new QFilter("status", "!=", "A"));
            // When none of the given parents is found, the empty first result is passed to
            // repairModelByScope as it is.
            if (memCollection != null && memCollection.size() > 0) {
                QFilter nb = new QFilter("longnumber", QCP.like, memCollection.get(0).getString("longnumber") + "%");
                memCollection.forEach(m -> nb.or(new QFilter("longnumber", QCP.like, m.getString("longnumber") + "%")));
                memCollection = QueryServiceHelper.query(entityname, "id, number, parent.id, aggoprt, isleaf, storagetype", new QFilter[]{af, nb});
            }
        } else {
            // Without isAll, only the parents and their direct children are loaded. isleaf is then
            // overwritten on those in-memory rows: 0 for the given parents and 1 for everything
            // else. As a result repairModelByScope alters storage only for the parents, and the
            // children only supply aggregation pairs.
            memCollection = QueryServiceHelper.query(entityname, "id, number, parent.id, aggoprt, isleaf, storagetype", new QFilter[]{new QFilter("id", QCP.in, parents).or(new QFilter("parent", QCP.in, parents)), new QFilter("status", "!=", "A")});
            memCollection.forEach(e -> {
                if (parents.contains(e.getLong("id")))
                    e.set("isleaf", 0);
                else
                    e.set("isleaf", 1);
            });
        }
        if (memCollection != null) {
            repairModelByScope(modelNum, dimNum, isAll, memCollection);
        }
    }

    public static void repairModelByDim(String modelNum, String dimNum, boolean isAll) {
        String entityName = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        // Members stored in bcm_structofextend are not synced to the cube by this method.
        if ("bcm_structofextend".equals(entityName)) {
            return;
        }
        DynamicObjectCollection memCollection = QueryServiceHelper.query(entityName, "id, number, parent.id, aggoprt, isleaf, storagetype", new QFilter("model.number", QCP.equals, modelNum).and(new QFilter("dimension.number", QCP.equals, dimNum)).and(new QFilter("status", "!=", "A")).toArray());
        repairModelByScope(modelNum, dimNum, isAll, memCollection);
        // The Year dimension also has its members' shield rules rebuilt from the same rows. The
        // dimension row is looked up by model number, which gives the ids the rule builder needs.
        if (DimEntityNumEnum.YEAR.getNumber().equalsIgnoreCase(dimNum)) {
            DynamicObject dimensionDy = QueryServiceHelper.queryOne("bcm_dimension", "id, model.id", new QFilter[]{new QFilter("model.number", QCP.equals, modelNum), new QFilter("number", QCP.equals, DimEntityNumEnum.YEAR.getNumber())});
            long modelId = dimensionDy.getLong("model.id");
            long dimensionId = dimensionDy.getLong("id");
            syncMemberShieldRule(modelId,dimensionId,memCollection);
        }
    }

    /**
     * 同步年度维度成员的屏蔽规则
     *
     * @param modelId
     * @param dimensionId
     * @param members
     */
    private static void syncMemberShieldRule(long modelId, long dimensionId, DynamicObjectCollection members){
        if(CollectionUtils.isEmpty(members))
            return;
        // Only members whose storage type matches the STORAGE or UNSHARE index are processed. A
        // member whose rule string is empty is left without a saved rule.
        members.stream().filter(x-> StorageTypeEnum.STORAGE.index.equals(x.getString("storagetype"))||
      StorageTypeEnum.UNSHARE.index.equals(x.getString("storagetype")))
                .forEach(x ->{
                    String shieldDim = ShieldRuleBulider.getRuleStrByMem(dimensionId, x.get("id"));
                    if (StringUtils.isNotEmpty(shieldDim)) {
                        // A new builder is created for each member that has a rule. It resolves a
                        // rule id for the dimension and rule string, and then stores that id
                        // against the member.
                        ShieldRuleBulider srb = new ShieldRuleBulider(modelId);
                        long srid = srb.getShieldRule(dimensionId, shieldDim);
                        srb.save(dimensionId, x.getLong("id"), srid);
                    }
                });
    }

    /**
     * 获取任务等待超时时间
     * @param defaultTimeout
     * @return
     */
    public static int getTimeoutSeconds(int defaultTimeout){
        // Reads the model-independent timeoutSeconds setting, so a value of 7200 gives 7200
        // seconds. A non-numeric value, or a missing one, which Integer.parseInt also rejects with
        // NumberFormatException, returns the caller's default instead.
        try {
            return Integer.parseInt(ConfigServiceHelper.getStringParamNoModel("timeoutSeconds"));
        }
        catch (NumberFormatException ex){
            return defaultTimeout;
        }
    }
}
