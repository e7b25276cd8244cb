/*
 * Reads and writes per-model configuration switches kept in the bcm_configsetting family of
 * entities. Reads check a per-thread ThreadCache first, then the application cache
 * (AppCacheServiceHelper), then the database. Boolean lookups go through getBoolParam: it checks
 * ThreadCache, then the app cache under "modelId.key", then queryConfig, caching any non-null
 * result and normalizing it with resolverConfigParam. Model id 0 holds the global settings. The
 * upgrade methods compare ConfigEnum definitions against each model's saved rows, create the
 * missing rows in one transaction, and can rebuild the child bcm_adjustbiztypeconfig rows by
 * merging old entries into fresh ones. The scene and exception-organization helpers pair a boolean
 * switch with extra data read from a JSON field or from org entries.
 */
package kd.fi.bcm.business.serviceHelper;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.config.BatchConfigModel;
import kd.fi.bcm.business.config.ConfigModel;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.config.CM053SettingEnum;
import kd.fi.bcm.common.config.CM053TypeEnum;
import kd.fi.bcm.common.config.SceneSettingVo;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ConfigServiceHelper {

    /**
     * Field names shared by the queries below; CONFIG holds the switch value and JSON holds extra
     * settings serialized as text.
     */
    private static final String CONFIG = "config";

    private static final String NUMBER = "number";

    private static final String MODEL = "model";

    private static final String ID = "id";

    private static final String JSON = "json";

    /**
     * Global switches are stored under model id 0, the same id isHwApp and batchUpgradeConfig use
     * for global rows.
     */
    public static boolean getGlobalBoolParam(String key) {
        return getBoolParam(0L, key);
    }

    /**
     * The model id comes first from the app cache under modelnumber + "." + paramNum, and that
     * cached value must parse as a long. Otherwise it comes from loading the bcm_model row by
     * number. An empty string is returned when no id is found or no setting row exists.
     */
    public static String getStringParam(String modelnumber, String paramNum) {
        Object modelIdCache = AppCacheServiceHelper.get(modelnumber + "." + paramNum);
        Long modelId = null;
        if (modelIdCache != null) {
            modelId = Long.parseLong(modelIdCache.toString());
        } else {
            DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("bcm_model",
                    new QFilter[]{new QFilter(NUMBER, "=", modelnumber)});
            if (model != null) {
                modelId = model.getLong(ID);
            }
        }

        if (modelId != null) {
            QFBuilder qf = new QFBuilder();
            qf.add(MODEL, "=", modelId);
            qf.add(NUMBER, "=", paramNum);
            // Only the config field is loaded; its raw text is returned without passing through
            // resolverConfigParam.
            DynamicObject configModel = BusinessDataServiceHelper.loadSingleFromCache("bcm_configsetting", CONFIG, qf.toArray());
            if (configModel != null) {
                String configVal = configModel.getString(CONFIG);
                return configVal;
            }
        }
        return "";
    }


    /**
     * Same lookup as the overload above, but skips model resolution; returns an empty string when
     * no row matches.
     */
    public static String getStringParam(Long modelId, String paramNum) {

        QFBuilder qf = new QFBuilder();
        qf.add(MODEL, "=", modelId);
        qf.add(NUMBER, "=", paramNum);
        DynamicObject configModel = BusinessDataServiceHelper.loadSingleFromCache("bcm_configsetting", CONFIG, qf.toArray());
        if (configModel != null) {
            String configVal = configModel.getString(CONFIG);
            return configVal;
        }
        return "";

    }

    /**
     * Filters on the setting number alone, with no model condition.
     */
    public static String getStringParamNoModel(String paramNum) {

        QFBuilder qf = new QFBuilder();
        qf.add(NUMBER, "=", paramNum);
        DynamicObject configModel = BusinessDataServiceHelper.loadSingleFromCache("bcm_configsetting", CONFIG, qf.toArray());
        if (configModel != null) {
            String configVal = configModel.getString(CONFIG);
            return configVal;
        }
        return "";

    }

    /**
     * Resolves the model id by number through MemberReader, then follows the cached boolean path
     * below.
     */
    public static boolean getBoolParam(String modelNumber, String key) {
        Long modelId = MemberReader.findModelIdByNum(modelNumber);
        return getBoolParam(modelId, key);
    }

    /**
     * Reads CM032 from bcm_configsetting_continu and prefers linkcreatetype, falling back to
     * config when linkcreatetype is empty. Returns "0" when no row exists or the chosen value is
     * null. Nothing here is cached.
     */
    public static String getAdjustContinueType(Long modelid) {
        QFBuilder qf = new QFBuilder();
        qf.add(MODEL, "=", modelid);
        qf.add(NUMBER, "=", "CM032");
        DynamicObject obj = QueryServiceHelper.queryOne("bcm_configsetting_continu", "config,linkcreatetype", qf.toArray());
        Object value = null;
        if (obj != null) {
            value = obj.getString("linkcreatetype");
            if (StringUtil.isEmptyString(value.toString())) {
                value = obj.getString(CONFIG);
            }
        }
        return value == null ? "0" : value.toString();
    }

    /**
     * The CM027 balance is cached under "modelid.adjustbalance". A missing row caches
     * BigDecimal.ZERO, so later calls skip the query either way. The result is always made
     * positive, so a stored -0.05 comes back as 0.05.
     */
    public static BigDecimal getAdjustBalance(Long modelid) {
        String balanceKey = modelid + ".adjustbalance";
        Object value = AppCacheServiceHelper.get(balanceKey);
        if (value == null) {
            QFBuilder qf = new QFBuilder();
            qf.add(MODEL, "=", modelid);
            qf.add(NUMBER, "=", "CM027");
            DynamicObject obj = QueryServiceHelper.queryOne("bcm_adjustbalanceset", "adjustbalance.balance", qf.toArray());
            if (obj != null) {
                value = obj.getBigDecimal("adjustbalance.balance");
            } else {
                value = BigDecimal.ZERO;
            }
            AppCacheServiceHelper.put(balanceKey, value);
        }

        return InvestUtils.convertToBigDecimal(value).abs();
    }

    public static boolean getBoolParam(Long modelid, String key) {

        // Memoized per thread under "modelid|key", so repeated calls in one thread reach neither
        // the app cache nor the database, and a change saved later in the same thread is not seen.
        return (Boolean) ThreadCache.get(modelid + "|" + key, () -> {

            // CM010 and CM011 ignore their own stored value and follow the global P002 switch.
            if ("CM010".equals(key) || "CM011".equals(key)) {
                return ConfigServiceHelper.isHwApp();
            }

            // The app cache key "modelid.key" is the same one cacheIt writes and remove clears. A
            // null from queryConfig is not cached and resolves to false.
            Object value = AppCacheServiceHelper.get(modelid + "." + key);
            if (value == null) {
                value = queryConfig(modelid, key);
                cacheIt(modelid, key, value);
            }
            return resolverConfigParam(value);
        });

    }


    /**
     * 模型维度的，如果想存二级的配置，用这个方法 ，如科目下的子项是样例的赋值控制
     *
     * @param modelid  模型
     * @param key      一级key 如：科目
     * @param filedKey 二级key
     * @return 开关
     */
    public static boolean getBoolParam(Long modelid, String key, String filedKey) {
        // The thread cache key joins the two levels with "_". For example, model 7, key "CM001"
        // and field "x" give "7|CM001_x".
        return (Boolean) ThreadCache.get(modelid + "|" + key + "_" + filedKey, () -> {

            if ("CM010".equals(key) || "CM011".equals(key)) {
                return ConfigServiceHelper.isHwApp();
            }
            // Reads the same key that cacheIt writes at the line below, since cacheIt prefixes
            // "modelid." to key + "_" + filedKey.
            Object value = AppCacheServiceHelper.get(modelid + "." + key + "_" + filedKey);
            if (value == null) {
                // queryFiledConfig returns the filedKey entry from the row's JSON map, or null
                // when the row, the JSON or the entry is missing.
                value = queryFiledConfig(modelid, key, filedKey);
                cacheIt(modelid, key + "_" + filedKey, value);
            }
            // The entry is dropped from the app cache right after it is read or written, so each
            // new thread reloads it from the database. Within one thread, the ThreadCache layers
            // keep the result.
            AppCacheServiceHelper.remove(modelid + "." + key + "_" + filedKey);
            return resolverConfigParam(value);
        });

    }

    /**
     * <b>先查询是否设置例外，如果设置例外，根据配置项，获取配置项数据和非配置项数据。否则需要根据默认和入参array，返回配置或非配置数据</b>
     *
     * @param modelId  模型ID
     * @param key      配置项编码
     * @param memNums  成员编码
     * @return array的成员number，包含配置数据和非配置数据
     *          Pair.p1 配置组的数据
     *          Pair.p2 默认组的数据
     */
    public static Pair<Set<String>, Set<String>> getBoolParamWithExpOrg(Long modelId, String key, String[] memNums) {
        // 判断系统级的参数
        ConfigEnum config = ConfigEnum.getConfigDataByNumber(key);
        // 未支持例外组织
        if (!config.isExceptOrg()) {
            // The switch has no exception organizations, so every member goes to one side by the
            // model's switch. For example, {A,B} with the switch on gives ({A,B}, {}), and with it
            // off gives ({}, {A,B}).
            Set<String> allDft = Sets.newHashSet(memNums);
            if (getBoolParam(modelId, key)) {
                return Pair.onePair(allDft, Collections.emptySet());
            }
            return Pair.onePair(Collections.emptySet(), allDft);
        }

        // 从缓存中获取例外组织
        Object cfg = getCacheOrLoad(modelId, key, ".getBoolParamWithExpOrg", () -> getCfgWithExpOrg(modelId, key));
        // 获取配置与例外组织的编码集合
        Pair<Object, Set<String>> cfgAndExpOrg = (Pair<Object, Set<String>>) cfg;
        // Both result sets are sized for the worst case, where every member lands on one side.
        Pair<Set<String>, Set<String>> res = Pair.onePair(Sets.newHashSetWithExpectedSize(memNums.length), Sets.newHashSetWithExpectedSize(memNums.length));
        for (String s : memNums) {
            // 如果数据范围包含该成员编码 (统一处理：默认配为0，非默认配为1)
            if (cfgAndExpOrg.p2.contains(s)) {
                // Members inside the exception range follow the stored value, compared exactly to
                // the string "1". Members outside it follow the enum default. For example, with
                // stored "1", range {A} and isConfig false, A goes to p1 and B goes to p2.
                if (Objects.equals(cfgAndExpOrg.p1, "1")) {
                    res.p1.add(s);
                } else {
                    res.p2.add(s);
                }
            } else {
                // 如果配置是配置项，走配置组，否则走非配置组
                if (config.isConfig()) {
                    res.p1.add(s);
                } else {
                    res.p2.add(s);
                }
            }
        }
        return res;
    }


    /**
     * 获取配置与例外组织的编码集合
     *
     * @param modelId  模型ID
     * @param key      配置项编码
     * @return Pair.p1 配置
     *          Pair.p2 例外组织的编码集合（排除例外的数据范围类型）
     */
    public static Pair<Object, Set<String>> getCfgWithExpOrg(long modelId, String key) {
        // With no saved row, the enum's text default is returned with an empty range, so the
        // caller puts every member on the default side.
        QFilter qf = new QFilter(MODEL, "=", modelId).and(NUMBER, "=", key);
        String fields = "config,orgentity.entity,orgentity.entity.number,orgentity.entity.id,orgentity.rangevalue";
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle("bcm_configsetting_exptorg", fields, qf.toArray());
        // 不存在配置，取系统默认
        if (Objects.isNull(cfg)) {
            return Pair.onePair(ConfigEnum.getConfigDataByNumber(key).getTextConfig(), Collections.emptySet());
        }
        DynamicObjectCollection orgentity = cfg.getDynamicObjectCollection("orgentity");
        // A linked set merges members that several org entries cover and keeps them in first-seen
        // order.
        Set<String> allEntityNumberSet = Sets.newLinkedHashSetWithExpectedSize(orgentity.size());
        orgentity.forEach(p -> {
            // Each org entry is expanded by its range value into member numbers of the entity tree
            // under member permissions.
            Set<String> entitySet = QueryMemberDetailsHelper.queryMemberNumbersByRange("bcm_entitymembertree", p.getLong("entity.id"),
                    p.getString("entity.number"), p.getInt("rangevalue"), String.valueOf(modelId),DetailTypeEnum.MEMBERPERM);
            // 获取指定的“数据范围类型”的编码集合
            allEntityNumberSet.addAll(entitySet);
        });
        return Pair.onePair(cfg.get(CONFIG), allEntityNumberSet);
    }


    // 初始时期状态，取 CM012 配置的 json 值，为 "1" 时返回 true
    public static boolean getCM012InitPeriodStatus(Long modelId) {
        // Memoized per thread under "querycfg-<modelId>-CM012-initPeriod", so a change saved
        // during the same thread is not picked up.
        return (boolean) ThreadCache.get(String.format("querycfg-%d-CM012-initPeriod", modelId), () -> {
                    QFBuilder qf = new QFBuilder();
                    qf.add(MODEL, "=", modelId);
                    qf.add(NUMBER, "=", "CM012");
                    DynamicObject obj = QueryServiceHelper.queryOne("bcm_configsetting", JSON, qf.toArray());
                    if (obj != null) {
                        String initPeriodStatus = obj.getString(JSON);
                        if (!StringUtil.isEmptyString(initPeriodStatus)) {
                            return "1".equals(initPeriodStatus);
                        }
                        return false;
                    }
                    return false;
                }
        );
    }

    /**
     * Child switches are cached in the app cache under "modelid.key.childKey" but have no
     * ThreadCache layer here; a null result is never cached.
     */
    public static boolean getBoolChildParam(Long modelid, String key, String childKey) {
        Object value = AppCacheServiceHelper.get(modelid + "." + key + "." + childKey);
        if (value == null) {
            value = queryConfig(modelid, key, childKey);
            cacheIt(modelid, key, childKey, value);
        }
        return resolverConfigParam(value);
    }

    /**
     * Maps a stored value to a boolean. A Boolean is returned as is, a String counts only when it
     * is "true" in any case or "1", and an Integer counts only when it is exactly 1. Anything else
     * is false, including null, "0", "yes" and the Long 1L.
     */
    public static boolean resolverConfigParam(Object result) {
        if (result instanceof Boolean) {
            return (boolean) result;
        } else if (result instanceof String) {
            return "true".equalsIgnoreCase(result.toString()) || "1".equals(result.toString());
        } else if (result instanceof Integer) {
            return (int) result == 1;
        }
        return false;
    }

    public static void cacheIt(Long modelid, String key, Object value) {
        // Null is never cached, so a missing value is looked up again on the next call from
        // another thread.
        if (value != null) {
            AppCacheServiceHelper.put(modelid + "." + key, value);
        }
    }

    public static void cacheIt(Long modelid, String key, String childKey, Object value) {
        if (value != null) {
            AppCacheServiceHelper.put(modelid + "." + key + "." + childKey, value);
        }
    }

    /**
     * 从缓存、ThreadCache中获取配置数据，若不存在，返回手动添加的配置数据
     * @param modelId   模型ID
     * @param key   属性Key
     * @param flag  标识，使缓存保存不同类型的配置数据
     * @param sp    手动查询数据
     * @return 配置数据
     */
    public static Object getCacheOrLoad(long modelId, String key, String flag, Supplier<Object> sp) {
        // Builds the app cache key from the model, the key and the flag. For example, 5, "CM001"
        // and ".getBoolParamWithExpOrg" give "5.CM001.getBoolParamWithExpOrg".
        StringBuilder appCacheKey = new StringBuilder().append(modelId).append(".").append(key);
        if (StringUtils.isNotBlank(flag)) {
            appCacheKey.append(flag);
        }

        // The key string is captured before the builder is extended with "ThreadCache" below, so
        // the app cache entry is stored without that suffix.
        String cacheKey = appCacheKey.toString();
        Object value = AppCacheServiceHelper.get(cacheKey);
        if (Objects.nonNull(value)) {
            return value;
        }
        // The supplier runs at most once per thread for this key, and only a non-null result is
        // copied into the app cache.
        value = ThreadCache.get(appCacheKey.append("ThreadCache").toString(), sp::get);
        if (value != null) {
            AppCacheServiceHelper.put(cacheKey, value);
        }
        return value;
    }

    private static Object queryConfig(Long modelid, String key) {
        // Memoized per thread under "querycfg-<modelId>-<key>", so getBoolParam queries at most
        // once per thread even when the app cache entry is removed.
        return ThreadCache.get(
                String.format("querycfg-%d-%s", modelid, key),
                () -> {
                    QFBuilder qf = new QFBuilder();
                    qf.add(MODEL, "=", modelid);
                    qf.add(NUMBER, "=", key);
                    DynamicObject obj = QueryServiceHelper.queryOne("bcm_configsetting", CONFIG, qf.toArray());
                    if (obj != null) {
                        return obj.get(CONFIG);
                    }

                    // With no saved row, the ConfigEnum default (a Boolean) stands in, and
                    // getBoolParam then caches it like a stored value.
                    return ConfigEnum.getConfigDataByNumber(key).isConfig();
                });
    }

    private static Object queryFiledConfig(Long modelid, String key, String filedKey) {
        return ThreadCache.get(
                String.format("querycfg-%d-%s_%s", modelid, key, filedKey),
                () -> getAdditionFieldValue(modelid,key,filedKey));
    }

    /**
     * Finds the first entry whose businesstypevalue matches childKey, ignoring case, and returns
     * its isshow flag.
     */
    private static Object queryConfig(Long modelid, String key, String childKey) {
        QFBuilder qf = new QFBuilder();
        qf.add(MODEL, "=", modelid);
        qf.add(NUMBER, "=", key);
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("bcm_adjustbiztypeconfig",
                "number,model.number,entryentity.isshow,entryentity.businesstypevalue",
                qf.toArray());
        try {
            return obj.getDynamicObjectCollection("entryentity").stream().filter(p -> childKey.equalsIgnoreCase(p.getString("businesstypevalue"))).findFirst().get().getBoolean("isshow");
        } catch (Exception e) {
            // Any failure ends here, such as no row (obj is null) or no matching entry (get() on
            // an empty Optional throws), and the ChildConfigEnum default for the key and child key
            // is used instead.
            return ChildConfigEnum.getSingleValueByConfigNumber(key, childKey).isConfig();
        }
    }

    /**
     * 更新单据配置
     * @param modelId 模型ID
     *
     */
    public static void upgradeConfig(Object modelId) {
        // Upgrades one model's rows without rebuilding the child bcm_adjustbiztypeconfig rows.
        batchUpgradeConfig(Collections.singletonList(modelId),false);
    }

    /**
     * 批量更新单据配置
     * @param modelIds 模型ID集合
     * @param isUpdateOldChildConfig 是否更新老版本子配置数据，模型修复以及初始化用
     */
    public static void batchUpgradeConfig(List<Object> modelIds,boolean isUpdateOldChildConfig) {
        // 获取新配置
        List<BatchConfigModel> batchConfigModels = new ArrayList<>(10);
        // Parent rows and child rows are collected separately so each kind is saved in its own
        // call inside one transaction.
        List<DynamicObject> configdys = new ArrayList<>(10);
        List<DynamicObject> childrenConfigdys = new ArrayList<>(10);
        // Global definitions are written under model 0. Local definitions that have children also
        // supply the batch models that updateChildConfig rebuilds.
        List<ConfigModel> globalConfigs = ConfigEnum.getGlobalConfigData().stream().map(p -> new ConfigModel(p)).collect(Collectors.toList());
        List<ConfigModel> localConfigs = ConfigEnum.getLocalConfigData().stream().map(p -> {
            ConfigModel configModel = new ConfigModel(p);
            if (configModel.hasChildConfig()) {
                batchConfigModels.add(configModel.getBatchConfigModel());
            }
            return configModel;
        }).collect(Collectors.toList());
        //获取旧的配置
        Map<Long, List<DynamicObject>> configs = BusinessDataServiceHelper.loadFromCache("bcm_configsetting",
                new QFilter[]{new QFilter(MODEL, "in", modelIds).or(MODEL, "=", 0L)}).values().stream().collect(Collectors.groupingBy(config -> config.getLong("model.id")));
        // 创建新配置
        createConfigDy(modelIds, configs, localConfigs, configdys, childrenConfigdys);
        // Global rows are created under model 0. The OR filter above loads model 0's existing rows
        // too, so global settings already saved are skipped.
        createConfigDy(Collections.singletonList(0L), configs, globalConfigs, configdys, childrenConfigdys);
        // Both saves share one transaction. Any failure marks it for rollback and rethrows as
        // KDBizException with the stack text, so neither parent nor child rows are kept.
        try (TXHandle tx = TX.required()) {
            try {
                if (!configdys.isEmpty()) {
                    // 更新父配置
                    SaveServiceHelper.save(configdys.toArray(new DynamicObject[0]));
                }
                if (!childrenConfigdys.isEmpty()) {
                    // 更新子配置
                    SaveServiceHelper.save(childrenConfigdys.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        }
        // The child rebuild runs after the first transaction has closed, in a transaction of its
        // own.
        if (isUpdateOldChildConfig){
            updateChildConfig(modelIds, batchConfigModels);
        }
    }

    public static void updateChildConfig(List<Object> modelIds, List<BatchConfigModel> batchConfigModels){
        // Loads every field of the models' existing child rows and groups them by model id.
        Map<Long,List<DynamicObject>> batchConfigMap=Arrays.stream(BusinessDataServiceHelper.load("bcm_adjustbiztypeconfig",String.join(",", EntityMetadataCache.getDataEntityType("bcm_adjustbiztypeconfig").getAllFields().keySet()),new QFilter[]{new QFilter("model","in",modelIds)}))
                .collect(Collectors.groupingBy(p->p.getLong("model.id")));
        Map<String,DynamicObject> modelConfigMap=new HashMap<>();
        List<DynamicObject> toSaveDy=new ArrayList<>(10);
        for (Object modelId:modelIds){
            // The map is cleared for each model so numbers from the previous model are not merged
            // into this one.
            modelConfigMap.clear();
            batchConfigMap.getOrDefault(Long.parseLong(modelId.toString()),new ArrayList<>()).stream().forEach(p->  modelConfigMap.put(p.getString("number"),p));
            // 模型已经存在配置则合并，否则创建默认新配置
            batchConfigModels.stream().forEach(p->{
                // A fresh default row is built for every batch definition. When the model already
                // has a row with that number, its entries are merged into the fresh row in place;
                // the method's return value is not used.
                DynamicObject newDy= p.toDy(modelId)[0];
                if (modelConfigMap.containsKey(p.getNumber())){
                    repairBatchConfigModel(newDy,modelConfigMap.get(p.getNumber()));
                }
                toSaveDy.add(newDy);
            });
        }
        // Old rows are deleted before the new ones are saved in the same transaction, so a failed
        // save rolls back the delete as well.
        try(TXHandle tx=TX.required()){
            try {
                // 清除旧配置
                DeleteServiceHelper.delete("bcm_adjustbiztypeconfig", new QFilter[]{new QFilter(MODEL,"in",modelIds)});
                // 写入新配置
                SaveServiceHelper.save(toSaveDy.toArray(new DynamicObject[0]));
            }catch (Exception e){
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        }

    }
    /**
     * Merges old entries into the new row by businesstypevalue. For example, with new {A,B} and
     * old {B,C}, A keeps its defaults, B takes the old isshow, names and description, and C is
     * appended. Appended entries follow HashMap order, not their old order. Returns the old row;
     * the changes land on newConfigDy.
     */
    private static DynamicObject repairBatchConfigModel(DynamicObject newConfigDy,DynamicObject configDy){
        DynamicObjectCollection childConfigs=newConfigDy.getDynamicObjectCollection("entryentity");
        Map<String,DynamicObject>  containconfigs=new HashMap<>(10);
        // 保留旧的配置
        configDy.getDynamicObjectCollection("entryentity").forEach(p-> containconfigs.put(p.getString("businesstypevalue"),p));
        // 移除旧的 和更新父科目名称
        childConfigs.forEach(childConfig->{
            // Removing matched entries leaves only the old entries that have no new counterpart
            // for the loop below.
            DynamicObject oldDy=containconfigs.remove(childConfig.getString("businesstypevalue"));
            if (oldDy!=null){
                childConfig.set("isshow",oldDy.get("isshow"));
                childConfig.set("presetname",oldDy.get("presetname"));
                childConfig.set("showname",oldDy.get("showname"));
                childConfig.set("entrydescription",oldDy.get("entrydescription"));
            }
        });
        // 设置新的
        containconfigs.forEach((p,v)->{
            DynamicObject newDy=childConfigs.addNew();
            newDy.set("isshow",v.get("isshow"));
            newDy.set("presetname",v.get("presetname"));
            newDy.set("showname",v.get("showname"));
            newDy.set("entrydescription",v.get("entrydescription"));
            newDy.set("businesstypevalue",v.get("businesstypevalue"));
        });
        return configDy;
    }
    /**
     * For each model, collects the numbers of rows already saved and builds rows only for
     * definitions whose number is absent. toDy gives the parent at index 0 and, when the
     * definition has children, the child row at index 1.
     */
    private static void createConfigDy(List<Object> modelIds, Map<Long, List<DynamicObject>> configs, List<ConfigModel> configModels, List<DynamicObject> configdys, List<DynamicObject> childrenConfigdys) {
        modelIds.stream().forEach(modelId -> {
            Long model = Long.parseLong(modelId.toString());
            // Models with no saved rows start from an empty list, so every definition is created
            // for them.
            List<String> existConfig = configs.get(model) == null ? new ArrayList<>(10) : configs.get(model).stream().map(config -> config.getString(NUMBER)).collect(Collectors.toList());
            configModels.forEach(p -> {
                if (!existConfig.contains(p.getNumber())) {
                    DynamicObject[] dynamicObjects = p.toDy(model);
                    //创建配置时添加到缓存,避免后续用户操作时需要重新获取
                    cacheIt(model, p.getNumber(), p.isConfig());
                    configdys.add(dynamicObjects[0]);
                    if (p.hasChildConfig()) {
                        childrenConfigdys.add(dynamicObjects[1]);
                    }
                }
            });
        });
    }

    public static void transConfig() {
        // Loads name and description rows for every model and the global ones, with no filter.
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_configsetting", "id,name,number,description", null);
        for (DynamicObject dy : dys) {
            String name = dy.getString("name");
            String number = dy.getString(NUMBER);
            String description = dy.getString("description");
            // Rows with an empty name are left unchanged but are still saved in the batch below.
            if (StringUtils.isNotEmpty(name)) {
                // Translations are looked up by number, and LanguageUtil combines them with the
                // current text into the multilingual value.
                Map<Lang, String> trans_name = ConfigModel.getLanguageTranslate(name, number);
                Map<Lang, String> trans_des = ConfigModel.getLanguageTranslateDesc(description, number);
                dy.set("name", LanguageUtil.getName(name, trans_name));
                dy.set("description", LanguageUtil.getName(description, trans_des));
            }
        }
        SaveServiceHelper.save(dys);
    }

    /**
     * Reads the global P002 switch from model 0; CM010 and CM011 lookups defer to it.
     */
    public static boolean isHwApp() {
        return getBoolParam(0L, "P002");
    }

    /**
     * Clears only the "modelId.key" app cache entry. ThreadCache entries and the suffixed keys
     * used for flags, child keys and field keys are left as they are.
     */
    public static void remove(Long modelId, String key) {
        AppCacheServiceHelper.remove(modelId + "." + key);
    }


    /**
     * Parses the row's JSON field into a map on every call, with no caching. Returns null when the
     * row is missing or the JSON is empty.
     */
    public static Map<String, Object> getAdditionFieldMap(Long modelId, String configNumber) {
        QFBuilder configBuilder = new QFBuilder();
        configBuilder.add(new QFilter(MODEL, "=", modelId));
        configBuilder.add(new QFilter(NUMBER, "=", configNumber));
        DynamicObject config = QueryServiceHelper.queryOne("bcm_configsetting", JSON, configBuilder.toArray());
        if (config != null) {
            String addtionField = config.getString(JSON);
            if (!StringUtil.isEmptyString(addtionField)) {
                Map<String, Object> addtionFieldMap =
                        (Map<String, Object>) SerializationUtils.fromJsonString(addtionField, Map.class);
                return addtionFieldMap;
            }
        }
        return null;
    }

    /**
     * Returns null when the map is null or lacks controlSign, and also when the entry itself holds
     * null.
     */
    public static Object getAdditionFieldValue(Long modelId, String configNumber, String controlSign) {
        Map<String, Object> addtionFieldMap = getAdditionFieldMap(modelId, configNumber);
        if (addtionFieldMap != null && addtionFieldMap.containsKey(controlSign)) {
            return addtionFieldMap.get(controlSign);
        }
        return null;
    }

    public static DynamicObjectCollection queryConfigByFilter(String selector, QFBuilder qf) {
        return QueryServiceHelper.query("bcm_configsetting", selector, qf.toArray());
    }

    /**
     * CM004: 例外组织配置；
     * 返回的key=true，但不校验的组织集合为空集合表示开启了例外组织，但例外组织未设置详细的例外组织明细
     *
     * @param modelId 模型ID
     * @return 是否开启 CM004 及不校验的组织编码集合
     */
    public static Pair<Boolean, Set<String>> getConfigOfCMO04(Long modelId) {
        // Memoized per thread under modelId + "cm004_exceptOrg". When the switch is off, the org
        // query is skipped and the set stays empty.
        return (Pair<Boolean, Set<String>>) ThreadCache.get(modelId + "cm004_exceptOrg", () -> {
            boolean openCM004 = getBoolParam(modelId, "CM004");
            Set<String> notCheckOrgSet = new HashSet<>();
            if (openCM004) {
                QFilter filter = new QFilter("model", "=", modelId);
                filter.and("number", "=", "CM004");
                String fields = "orgentity,orgentity.entity,orgentity.entity.number,orgentity.entity.id,orgentity.rangevalue";
                // Org entries come from the bcm_configsetting_cm021 view of the CM004 row, and
                // each entry is expanded by its range value into member numbers.
                DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_configsetting_cm021", fields, filter.toArray());
                orgs.forEach(p -> {
                    Set<String> entitySet = QueryMemberDetailsHelper.queryMemberNumbersByRange("bcm_entitymembertree", p.getLong("orgentity.entity.id"),
                            p.getString("orgentity.entity.number"), p.getInt("orgentity.rangevalue"), String.valueOf(modelId),DetailTypeEnum.MEMBERPERM);
                    notCheckOrgSet.addAll(entitySet);
                });
            }
            return Pair.onePair(openCM004, notCheckOrgSet);
        });
    }

    public static void lockCM034(Long modelId){
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("number", "=", "CM034"));
        // Only the stored row changes here; no cache entry for CM034 is cleared.
        DynamicObject dynamicObj = BusinessDataServiceHelper.loadSingle("bcm_configsetting", "config,scenario", filter.toArray());
        // 开启、所有基础场景、所有性质
        dynamicObj.set("config", 1);
        dynamicObj.set("scenario", null);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObj});
    }

    /**
     *
     * @param modelId 模型ID
     * @return true表示开启配置项，List<SceneSettingVo>表示配置项勾选的场景
     */
    @SuppressWarnings("unchecked")
    public static Pair<Boolean, List<SceneSettingVo>> getCM044SceneSetting(Long modelId) {

        // Memoized per thread. The scene list is read only when CM044 is on, so when it is off the
        // result is (false, empty list).
        return (Pair<Boolean, List<SceneSettingVo>>) ThreadCache.get(String.format("getConfig_%d_CM044",modelId), () -> {
            boolean checkParam = ConfigServiceHelper.getBoolParam(modelId, "CM044");
            List<SceneSettingVo> sceneSettingVoList = new ArrayList<>(10);
            if (checkParam) {
                QFBuilder qf = new QFBuilder();
                qf.add(MODEL, "=", modelId);
                qf.add(NUMBER, "=", "CM044");
                DynamicObject jsonObj = QueryServiceHelper.queryOne("bcm_configsetting", JSON, qf.toArray());
                if (jsonObj != null) {
                    String jsonStr = jsonObj.getString(JSON);
                    if (!StringUtil.isEmptyString(jsonStr)) {
                        // The JSON holds a list of SceneSettingVo entries, and an empty string
                        // leaves the list empty.
                        List<SceneSettingVo> list = SerializationUtils.fromJsonStringToList(jsonStr, SceneSettingVo.class);
                        sceneSettingVoList.addAll(list);
                    }
                }
            }
            return Pair.onePair(checkParam, sceneSettingVoList);
        });
    }


    /**
     *
     * @param modelId 模型ID
     * @return true表示开启配置项，List<SceneSettingVo>表示配置项勾选的场景
     */
    @SuppressWarnings("unchecked")
    public static Pair<Boolean, List<SceneSettingVo>> getCM053SceneSetting(Long modelId) {

        // Works the same way as getCM044SceneSetting, for CM053.
        return (Pair<Boolean, List<SceneSettingVo>>) ThreadCache.get(String.format("getConfig_%d_CM053",modelId), () -> {
            boolean checkParam = ConfigServiceHelper.getBoolParam(modelId, "CM053");
            List<SceneSettingVo> sceneSettingVoList = new ArrayList<>(10);
            if (checkParam) {
                QFBuilder qf = new QFBuilder();
                qf.add(MODEL, "=", modelId);
                qf.add(NUMBER, "=", "CM053");
                DynamicObject jsonObj = QueryServiceHelper.queryOne("bcm_configsetting", JSON, qf.toArray());
                if (jsonObj != null) {
                    String jsonStr = jsonObj.getString(JSON);
                    if (!StringUtil.isEmptyString(jsonStr)) {
                        List<SceneSettingVo> list = SerializationUtils.fromJsonStringToList(jsonStr, SceneSettingVo.class);
                        sceneSettingVoList.addAll(list);
                    }
                }
            }
            return Pair.onePair(checkParam, sceneSettingVoList);
        });
    }


    public static CM053SettingEnum checkCM053SceneSetting(Long modelId, Long sceneId) {
        // The scene is matched by number, so its id is first resolved to a member through
        // MemberReader.
        IDNumberTreeNode sceneMember = MemberReader.findScenaMemberById(modelId, sceneId);
        Pair<Boolean, List<SceneSettingVo>> cm053SceneSetting = ConfigServiceHelper.getCM053SceneSetting(modelId);
        if (cm053SceneSetting.p1) {
            // 遍历配置结果，找出申请类型的场景配置信息
            for (SceneSettingVo sceneSettingVo : cm053SceneSetting.p2) {
                // Entries are scanned in list order. The first entry for this scene of type APPLY
                // whose setting is NOT_CONTROL or FORBIDDEN_MERGE decides the result. A matching
                // entry with any other setting is skipped, and the scan goes on.
                if (sceneMember.getNumber().equals(sceneSettingVo.getSceneNumber()) && CM053TypeEnum.APPLY.getValue().equals(sceneSettingVo.getType())) {
                    if (sceneSettingVo.getSetting().equals(CM053SettingEnum.NOT_CONTROL.getValue())) {
                        return CM053SettingEnum.NOT_CONTROL;
                    }
                    if (sceneSettingVo.getSetting().equals(CM053SettingEnum.FORBIDDEN_MERGE.getValue())) {
                        return CM053SettingEnum.FORBIDDEN_MERGE;
                    }
                }
            }
        }
        // 配置项没有开，或者配置项的申请场景没有命中，则默认只报错轻提示
        return CM053SettingEnum.ONLY_TIP;
    }
}
