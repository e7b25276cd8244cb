/*
 * Answers questions about exchange-rate share scenes for rate organizations, and writes rate rows
 * into the OLAP cube. The lookup methods read the share flag from the entity member tree and the
 * scene links from bcm_rateplanscenes. Single-entity answers are memoised in ThreadCache, and
 * scene lists are narrowed by period through each scene's sceneperiod entries. saveOlap4Rows
 * builds the dimension coordinates from a FixedItem context and writes rows to one scene, or to
 * every share scene that applies in the period. calcTriangleRate derives cross rates through a
 * locked or intermediate currency, saves each row and pushes it to OLAP through saveOlap4Rows; the
 * period-open and write-permission checks reuse the same share-scene lookups.
 */
package kd.fi.bcm.business.exchangeRate;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.ModelServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.graph.DGraph;
import kd.fi.bcm.common.graph.Edge;
import kd.fi.bcm.common.graph.ListDGraph;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections4.map.MultiKeyMap;

/**
 * 汇率共享场景工具类
 *
 */
public class ExchangeRateShareSceneHelper {

    /**
     * Resource project passed to ResManager.loadKDString when building the error messages that
     * triangle-rate calculation adds to its ResultBox.
     */
    private static final String SYSTEM_TYPE = "fi-bcm-business";
    
    /**
     * 写入Olap的默认汇率列
     */
    private static String[] rateColumns4Olap = new String[] { "beginyear", "boyaveragerate",
    		"boyuserdefinedrate", "periodend", "average", "userdefine" };

    /**
     * 全部预置汇率列
     */
    private static String[] rateColumns = new String[] { "beginyear", "boyaveragerate",
    		"boyuserdefinedrate","boyuserdefinedrate1", "boyuserdefinedrate2", "boyuserdefinedrate3", "boyuserdefinedrate4",
    		"boyuserdefinedrate5", "boyuserdefinedrate6","boyuserdefinedrate7", "boyuserdefinedrate8","boyuserdefinedrate9",
    		"boyuserdefinedrate10","periodend", "average", 
    		"userdefine", "userdefinedrate1", "userdefinedrate2", "userdefinedrate3", "userdefinedrate4", "userdefinedrate5", 
			"userdefinedrate6", "userdefinedrate7", "userdefinedrate8", "userdefinedrate9", "userdefinedrate10"};

    /**
     * 汇率组织是否已开启共享场景
     * @param entityId 组织ID
     * @return
     */
    public static Boolean isOpenRateShare(String entityId){

        // The answer is cached per thread under a key built from the raw entityId text, so
        // repeated calls in the same thread return the first answer without querying again.
        return (Boolean)ThreadCache.get("issharescene" + entityId, () -> {
            Long id = LongUtil.toLong(entityId);

            // An id of 0 is treated as no organization and answers false without touching the
            // database.
            if(id == 0l){
                return Boolean.FALSE;
            }

            QFBuilder qf = new QFBuilder("id","=",id);
            // Reads only the issharescene column of the single entity member with this id.
            DynamicObject rateplan = QueryServiceHelper.queryOne("bcm_entitymembertree", "issharescene", qf.toArray());

            return rateplan.getBoolean("issharescene");

        });
    }

    /**
     * 传入汇率共享组织ID，场景ID，判断是否在共享适用场景范围内
     * @param entityId 共享组织ID
     * @param sceneId 场景Id
     * @return
     */
    public static Boolean isInRateShare(String entityId, String sceneId){

        // Cached per thread under the entity and scene together. Both 0 and -1 count as no
        // organization here, while isOpenRateShare only rejects 0.
        return (Boolean)ThreadCache.get("rateinsharescene" + entityId + "_" + sceneId, () -> {
            Long id = LongUtil.toLong(entityId);

            if(id == 0l || id == -1l){
                return Boolean.FALSE;
            }

            QFBuilder qf = new QFBuilder("id","=",id);
            DynamicObject rateplan = QueryServiceHelper.queryOne("bcm_entitymembertree","issharescene",qf.toArray());
            Boolean issharescene = rateplan.getBoolean("issharescene");

            // A link row is consulted only for a share-enabled organization; otherwise the answer
            // is false. Example: entity 1001 with issharescene on and a link row (1001, scene 55)
            // answers true for scene 55 and false for scene 56.
            if(issharescene){
                QFBuilder myqf = new QFBuilder("rateplan","=", id);
                myqf.add(new QFilter("scene", "=", LongUtil.toLong(sceneId)));

                return QueryServiceHelper.exists("bcm_rateplanscenes", myqf.toArray());
            }

            return Boolean.FALSE;
        });
    }

    /**
     * 获取共享场景数据集
     * @param entityId 共享组织ID
     * @return
     */
    public static DynamicObjectCollection getShareScenes(Long entityId){

        // Loads the full entity record. When sharing is on, it returns the scene object referenced
        // by each link row; with sharing off it returns an empty collection. Either result is
        // cached per thread per entity.
        return (DynamicObjectCollection)ThreadCache.get("ratesharesceneobjs" + entityId, () -> {

            DynamicObject rateplan = BusinessDataServiceHelper.loadSingle(entityId, "bcm_entitymembertree");
            Boolean issharescene = rateplan.getBoolean("issharescene");

            if(issharescene){

                QFBuilder qf = new QFBuilder("rateplan", "=", entityId);

                // loadFromCache returns the link rows keyed by row id. Only the scene reference of
                // each row is kept, so a scene linked by two rows appears twice.
                Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("bcm_rateplanscenes", "id,rateplan,scene",
                        qf.toArray());
                return result.values().stream().map(s -> s.getDynamicObject("scene"))
                	.collect(Collectors.toCollection(DynamicObjectCollection::new));
            }

            return new DynamicObjectCollection();    
        });

    }

    /**
     * 获取共享场景Id集合
     * @param entityId 共享组织ID
     * @return
     */
    public static Set<Long> getRateShareSceneIds(Long entityId){

        // Projects the thread-cached share scenes to their ids. The resulting set is cached
        // separately under its own per-entity key.
        return (Set<Long>)ThreadCache.get("ratesharesceneids" + entityId, () -> {
            DynamicObjectCollection scenes = getShareScenes(entityId);

            return scenes.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
        });

    }
    
    /**
     * 获取多个共享组织对应共享场景
     */
    public static Map<Long, Set<Long>> getRateShareSceneIds(Collection<Long> entityIds) {
    	// Unlike the single-entity overload, this one is not thread-cached. It reads the share
    	// flag of all given entities in one query, then loads link rows only for the share-enabled
    	// ones and groups the scene ids by rateplan id. Entities that are not share-enabled, or
    	// have no links, get no key at all, so callers must read a missing key as no scenes.
    	Map<Long, Set<Long>> entity2Scenes = new HashMap<>(entityIds.size());
    	QFBuilder qf = new QFBuilder("id", QCP.in, entityIds);
    	DynamicObjectCollection rateplans = QueryServiceHelper.query("bcm_entitymembertree", "id,issharescene", qf.toArray());
    	Set<Long> shareIds = rateplans.stream().filter(s -> s.getBoolean("issharescene"))
    		.map(v -> v.getLong("id")).collect(Collectors.toSet());
    	QFBuilder myqf = new QFBuilder("rateplan", QCP.in, shareIds);
    	Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("bcm_rateplanscenes",
    			"id,rateplan,scene", myqf.toArray());
        // Example: link rows (1001,55), (1001,56) and (1002,55) give {1001=[55,56], 1002=[55]}.
        Map<Long, List<DynamicObject>> data = result.values().stream()
        	.collect(Collectors.groupingBy(s -> s.getLong("rateplan.id")));
        data.forEach((k, v) -> entity2Scenes.put(k, 
        		v.stream().map(s -> s.getLong("scene.id")).collect(Collectors.toSet())));
        
        return entity2Scenes;
    }
    
    /**
     * 获取共享组织,适用共享场景,在当前期间
     * 
     * @param entityIds
     * @param periodId
     * @return
     */
    public static Map<Long, Set<Long>> getRateShare2ApplySceneInPeriod(Set<Long> entityIds, Long periodId) {
    	// Collects every share scene of every entity. It then asks once which of those scenes list
    	// periodId among their applicable periods, and trims each entity's set to the answer.
    	Map<Long, Set<Long>> entity2Scenes = getRateShareSceneIds(entityIds);
    	Set<Long> allSceneIds = entity2Scenes.values().stream().flatMap(sc -> sc.stream()).collect(Collectors.toSet());
    	Set<Long> validSceneIds = getApplySceneIds(allSceneIds, periodId);
        for (Map.Entry<Long, Set<Long>> kv : entity2Scenes.entrySet()) {
        	Set<Long> curValue = kv.getValue();
        	// retainAll changes the set held in the map, so setValue stores that same set back.
        	// Example: {1001=[55,56]} with only scene 55 valid in the period becomes {1001=[55]}.
        	curValue.retainAll(validSceneIds);
        	kv.setValue(curValue);
        }
    	return entity2Scenes;
    }
    
    /**
     * 获取共享组织,适用共享场景,在当前期间
     * 
     * @param entityId
     * @param periodId
     * @return
     */
    public static Set<Long> getRateShare2ApplySceneInPeriod(Long entityId, Long periodId) {
    	// Wraps the batch version for one entity. A missing or empty entry yields a new empty set,
    	// so callers never receive null.
    	Map<Long, Set<Long>> data = getRateShare2ApplySceneInPeriod(Sets.newHashSet(entityId), periodId);
    	Set<Long> curSceneIds = data.get(entityId);
    	if (curSceneIds == null || curSceneIds.isEmpty()) {
    		return new HashSet<>();
    	}
    	return curSceneIds;
    }

    /**
     * 获取共享场景下的所有适用期间
     * @param entityId 共享组织ID
     * @param yearNumber 会计年
     * @return
     */
    public static HashMap<Long, Set<Long>> getRateShareScenePeriodIds(String entityId,String yearNumber){
    	// Starts from the entity's thread-cached share scene ids. For each scene it collects the
    	// period ids, then drops the adjustment periods that do not belong to yearNumber; ordinary
    	// periods are kept whatever year they belong to.
    	Set<Long> sceneIds = getRateShareSceneIds(LongUtil.toLong(entityId));
    	HashMap<Long, Set<Long>> periodIds = new HashMap<>(8);
    	
    	QFilter filter = new QFilter("id", "in", sceneIds);
    	DynamicObject[] dot = BusinessDataServiceHelper.load("bcm_scenemembertree", "sceneperiod", filter.toArray());
    	Arrays.stream(dot).forEach(s -> {
    		Long sceneId = s.getLong("id");
    		DynamicObjectCollection sceneperiod = s.getDynamicObjectCollection("sceneperiod");
    		Set<Long> periods = sceneperiod.stream().map(p -> p.getDynamicObject("fbasedataid").getLong("id"))
    				.collect(Collectors.toSet());
    		// Only the adjustment periods (isadjust 1) among the scene's periods are fetched, with
    		// their useyear text, because only they are filtered by year. This runs one query per
    		// scene.
    		QFilter qflter = new QFilter("id", "in", periods).and("isadjust", "=", "1");
    		DynamicObjectCollection adjusts = QueryServiceHelper.query("bcm_periodmembertree",
    				"id,isadjust,useyear", new QFilter[] {qflter}, "dseq");
    		Map<Long,String> adjmap = adjusts.stream().
    							collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getString("useyear")));
    		filterValidPeriods(yearNumber,periods,adjmap);
        	periodIds.put(sceneId, periods);
    	});
    	return periodIds;
    }

    /**
     * 获取指定场景下的所有适用期间
     * @param sceneId 场景ID
     * @param yearNumber 会计年number
     * @return
     */
    public static Set<Long> getScenePeriodIds(String sceneId,String yearNumber) {
    	// Applies the same period logic as getRateShareScenePeriodIds, but for a single scene
    	// loaded by its id.
    	QFilter filter = new QFilter("id", "=", LongUtil.toLong(sceneId));
    	DynamicObject dot = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "sceneperiod", filter.toArray());
    	DynamicObjectCollection sceneperiod = dot.getDynamicObjectCollection("sceneperiod");
    	Set<Long> periods = sceneperiod.stream().map(p -> p.getDynamicObject("fbasedataid").getLong("id"))
    			.collect(Collectors.toSet());
    	QFilter qflter = new QFilter("id", "in", periods).and("isadjust", "=", "1");
    	DynamicObjectCollection adjusts = QueryServiceHelper.query("bcm_periodmembertree",
    				"id,isadjust,useyear", new QFilter[] {qflter}, "dseq");
        Map<Long,String> adjmap = adjusts.stream().
				collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getString("useyear")));
    	filterValidPeriods(yearNumber,periods,adjmap);
    	return periods;
    }

    /**
     * 从期间当中，删除不属于当前年的调整期间
     * @param fynumber 会计年
     * @param ps 期间Ids
     * @param adjmap 调整期间Ids
     */
    private static void filterValidPeriods(String fynumber,Set<Long> ps,Map<Long,String> adjmap){
        // An adjustment period is removed when its useyear text does not contain fynumber as a
        // substring, so this is a containment test, not equality. Example: fynumber B keeps a
        // period whose useyear is A,B and removes one whose useyear is A. ps is modified in place.
        Set<Long> noPeriod = new HashSet<Long>(ps.size());
        adjmap.forEach((k,v) -> {
           if (!v.contains(fynumber)){
               noPeriod.add(k);
           }
        });
        ps.removeAll(noPeriod);
    }

    /**
     * 获取共享场景适用期间包含传入期间
     * @param sceneIds 共享场景
     * @param periodId 期间
     * @return
     */
    public static Set<Long> getApplySceneIds(Set<Long> sceneIds,Long periodId){
    	// Keeps the scenes whose sceneperiod entries include periodId, comparing the ids as
    	// strings, so periodId must not be null. Scene ids that load does not find are left out of
    	// the result.
    	QFilter filter = new QFilter("id", "in", sceneIds);
    	DynamicObject[] dot = BusinessDataServiceHelper.load("bcm_scenemembertree", "sceneperiod", filter.toArray());
    	return Arrays.stream(dot)
    			.filter(s -> {
    				DynamicObjectCollection sceneperiod = s.getDynamicObjectCollection("sceneperiod");
    				return sceneperiod.stream()
    							.anyMatch(p -> Objects.equals(periodId.toString(),
    									p.getDynamicObject("fbasedataid").getString("id")));
    			}).map(s -> s.getLong("id"))
    			.collect(Collectors.toSet());
    }
    
    /**
     * 获取共享组织中,适用指定场景下的组织id
     * @param entityIds 共享组织Ids
     * @param sceneId 传入共享场景Id
     * @return
     */
    public static Set<Long> getRateShareIdsApplyScene(Collection<Long> entityIds,Long sceneId){
    	// Starts from a copy of the input ids and removes each entity whose share scenes lack
    	// sceneId. Entities that are not share-enabled are absent from the batch map and are
    	// removed too. Example: {1001=[55,56], 1002=[56]} with sceneId 55 leaves [1001].
    	Map<Long, Set<Long>> entity2Scenes = getRateShareSceneIds(entityIds);
    	HashSet<Long> result = new HashSet<>(entityIds);
    	result.removeIf(s -> {
    		Set<Long> scene = entity2Scenes.get(s);
    		if (scene == null || !scene.contains(sceneId))
    			return Boolean.TRUE;
    		return Boolean.FALSE;
    	});
    	return result;
    }

    /**
     * 清除模型共享组织适用的共享场景缓存
     * @param modelId 模型Id
     */
    public static void clearCommonCacheForRateOrgShareSceneNumberByModelId(long modelId){

        // Drops only the common-cache entry keyed by this model id. The per-thread entries used by
        // the lookups above are not affected by this call.
        CacheGenFactory.getCommonCache().invalidateByKey("RateOrgShareSceneNumber" + modelId);
    }
    
    /**
     * 将汇率行的汇率列保存到Olap
     *
     * @param rows
     * @param isDelete
     * @param ctx
     * @param updateCol 为null表示更新所有列, 为Map表示按汇率列更新指定行, 为List表示更新指定的列
     * @param sourceEnum 
     */
    public static void saveOlap4Rows(List<DynamicObject> rows, boolean isDelete,FixedItem ctx, Object updateCol, OlapSourceEnum sourceEnum) {
    	// Null or empty rows mean there is nothing to write.
    	if(rows == null || rows.size() == 0) {
    		return;
    	}
     	// Starts with the default OLAP columns plus one column for each exchange-rate account of
     	// the model. The account numbers are mapped through getRealRateNumber and the list is
     	// deduplicated.
     	List<String> allRateColumnsOlap = getAllrateColumns(ctx.getModelId(),rateColumns4Olap);
     	HashMap<String, Set<String>> updateRows = null;
    	// updateCol selects the mode. A HashMap from column to source|target keys limits each
    	// column to the matching rows, and an empty map writes nothing. A List replaces the column
    	// list. Null, or any other type, including a Map that is not a HashMap, writes every
    	// column for every row.
    	if(updateCol != null) {
    		if(updateCol instanceof HashMap) {
    			updateRows = (HashMap<String, Set<String>>) updateCol;
    			if(updateRows.isEmpty())
    				return;
    		}else if (updateCol instanceof List){
    			allRateColumnsOlap = new ArrayList<>((Collection<String>) updateCol);
    		}
    	}

        String modelNumber = ctx.getModelNum();

        List<Pair<String, String>> pairs = new ArrayList<>();
        // Coordinates start with the context's scenario, year, period and entity. The scenario
        // pair is removed again further down and handled as a set of scene numbers instead.
        Pair<String, String> scenePair = Pair.onePair(DimTypesEnum.SCENARIO.getNumber(), ctx.getScenarioNum());
        Pair<String, String> fyPair = Pair.onePair(DimTypesEnum.YEAR.getNumber(), ctx.getFyNum());
        Pair<String, String> periodPair = Pair.onePair(DimTypesEnum.PERIOD.getNumber(), ctx.getPeriodNum());
        Pair<String, String> entityPair = Pair.onePair(DimTypesEnum.ENTITY.getNumber(), ctx.getEntityNum());
        // The intercompany coordinate is a preset member taken from PresetConstant. It is appended
        // after the optional audit-trail and change-type pairs.
        Pair<String, String> interCompany = Pair.onePair(DimTypesEnum.INTERCOMPANY.getNumber(),
                        PresetConstant.INTERNALCOMPANY_MEMS.get(2));
        
        pairs.add(scenePair);
        pairs.add(fyPair);
        pairs.add(periodPair);
        pairs.add(entityPair);
        
        // Each optional dimension gets a fixed member only when the model has that dimension, so
        // the length of the coordinate list varies from model to model.
        if (MemberReader.isExistDimension(modelNumber, PresetConstant.AUDITTRIAL_DIM)) {
            Pair<String, String> at = Pair.onePair(DimTypesEnum.AUDITTRIAL.getNumber(),
            				"ATNone");
            pairs.add(at);
        }
        if (MemberReader.isExistDimension(modelNumber, PresetConstant.CHANGETYPE_DIM)) {
            Pair<String, String> ct = Pair.onePair(DimTypesEnum.CHANGETYPE.getNumber(),
                            PresetConstant.CHANGETYPE_MEMS.get(1));
            pairs.add(ct);
        }
        pairs.add(interCompany);
        
        QFilter modelFilter = new QFilter("id", "=", ctx.getModelId());
        // A single query reads the model switches: multi-GAAP and data-sort support each add their
        // dimension, and defineddim is read further down.
        DynamicObject modelDyn = QueryServiceHelper.queryOne("bcm_model",
        		"isspptmultrule, isspptdatasort, defineddim", new QFilter[] {modelFilter});
        if (modelDyn.getBoolean("isspptmultrule")) {
            Pair<String, String> rule = Pair.onePair(DimTypesEnum.MULTIGAAP.getNumber(),
                            PresetConstant.RULE_MEMS.get(1));
            pairs.add(rule);
        }
        
        if (modelDyn.getBoolean("isspptdatasort")) {
        		Pair<String, String> rule = Pair.onePair(DimTypesEnum.DATASORT.getNumber(),
                        "Actual");
                pairs.add(rule);
        }
       
        if (DimensionServiceHelper.existsMyCompanyDim(ctx.getModelId())) {
        	Pair<String, String> rule = Pair.onePair(DimTypesEnum.MYCOMPANY.getNumber(),
        			"MCNone");
            pairs.add(rule);
        }
          
        ApplicationTypeEnum app = ModelServiceHelper.getModelApp(ctx.getModelId());
        // defineddim is consulted only for these three application types. It is tested with
        // contains, so a value holding the digits 1, 2 and 3 adds all three system dimensions,
        // each with its short-number None member.
        if (app == ApplicationTypeEnum.RPT || app == ApplicationTypeEnum.UNRPT
                || app == ApplicationTypeEnum.PUB) {
            String defineddim = modelDyn.getString("defineddim");
            if (defineddim.contains("1")) {
                pairs.add(Pair.onePair(SysDimensionEnum.Project.getNumber(),
                                SysDimensionEnum.Project.getShortnumber() + "None"));

            }
            if (defineddim.contains("2")) {
                pairs.add(Pair.onePair(SysDimensionEnum.BusinessPartner.getNumber(),
                                SysDimensionEnum.BusinessPartner.getShortnumber()
                                                + "None"));
            }
            if (defineddim.contains("3")) {
                pairs.add(Pair.onePair(SysDimensionEnum.MultiBook.getNumber(),
                                SysDimensionEnum.MultiBook.getShortnumber() + "None"));
            }
        }
        
        // Each user-defined dimension of the model is pinned to a system member at level 2 whose
        // number ends in None.
        List<DynamicObject> userDefines = QueryDimensionServiceHelper.getUserDefineDim(ctx.getModelId());
        
        // 取自定义维度的id，获取NONE成员
        Set<Long> dimIDs = new HashSet<>();
        userDefines.forEach(u -> dimIDs.add(u.getLong("id")));
        QFilter dimFilter = new QFilter("dimension", "in", dimIDs);
        QFilter modelFilter4Define = new QFilter("model", "=", ctx.getModelId());
        QFilter levelFilter = new QFilter("level", "=", 2); // 第二层
        QFilter isSysFilter = new QFilter("ISSYSMEMBER", "=", 1);
        QFilter numberFilter = new QFilter("number", QCP.like,
                "%None");
        DynamicObjectCollection dimMembers =
                        QueryServiceHelper.query("bcm_userdefinedmembertree",
                                "dimension,number", new QFilter[] {modelFilter4Define,
                                				 dimFilter, numberFilter, levelFilter, isSysFilter});
        // dimMap keeps one member number per dimension: if several rows match, the last one read
        // wins. A dimension with no matching row gets a null member in its pair.
        Map<Long, String> dimMap = new HashMap<>();
        for (DynamicObject member : dimMembers) {
            Long dimID = member.getLong("dimension");
            String number = member.getString("number");
            dimMap.put(dimID, number);
        }

        userDefines.forEach(u -> {

            Long dimID = u.getLong("id");
            String dimNumber = u.getString("number");
            Pair<String, String> userDefineP = Pair.onePair(dimNumber, dimMap.get(dimID));
            pairs.add(userDefineP);
        });
        // The entity, scenario and period pairs are added unconditionally above. The guard still
        // returns without writing if any of them is missing.
        Optional<Pair<String, String>> entity = pairs.stream().filter(s -> DimTypesEnum.ENTITY.getNumber().equals(s.p1)).findFirst();
        Optional<Pair<String, String>> scene = pairs.stream().filter(s -> DimTypesEnum.SCENARIO.getNumber().equals(s.p1)).findFirst();
        Optional<Pair<String, String>> period = pairs.stream().filter(s -> DimTypesEnum.PERIOD.getNumber().equals(s.p1)).findFirst();
        Set<String> sceneNumbers = new HashSet<>(8);
        if (!entity.isPresent() || !scene.isPresent() || !period.isPresent())
        	return;
        
        // The entity and period members are resolved by number to get the ids that the share-scene
        // lookup needs.
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(modelNumber, entity.get().p2);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(modelNumber, period.get().p2);
        Boolean isShareScene = Boolean.FALSE;
        // A scenario id of 0 in the context means: write to every share scene of the entity that
        // applies in this period; otherwise only the context's scenario is written. In both
        // branches the scenario pair leaves the list and the scene numbers go into sceneNumbers.
        // Share scene ids not found in the model are skipped.
        if (ctx.getScenarioId() == 0l) {
        	pairs.remove(scene.get());
        	isShareScene = Boolean.TRUE;
        	Set<Long> sceneIds = getRateShare2ApplySceneInPeriod(entityNode.getId(), periodNode.getId());
        	sceneIds.forEach(s -> {
        		IDNumberTreeNode curScene = MemberReader.findScenaMemberById(modelNumber, s);
        		if (IDNumberTreeNode.NotFoundTreeNode != curScene) {
        			sceneNumbers.add(curScene.getNumber());
        		}
        	});
        }else {
        	sceneNumbers.add(scene.get().p2);
        	pairs.remove(scene.get());
        }
        
        // In map mode, each column is written only for rows whose source.number|target.number key
        // is in that column's set. Example: an entry periodend → {A|B} writes periodend for the
        // A-to-B row only. The all-column loop below is then skipped.
        if(updateRows != null) {
        	updateRows.forEach((k, v) -> {
    	        List<DynamicObject> changedrows = rows.stream().filter(s -> v.contains(s.getString("source.number") + "|" + s.getString("target.number"))).collect(Collectors.toList());
    	        ExchageRateServiceHelper.saveExchangeRate4Rows(pairs, changedrows, k, modelNumber,
    						isDelete, sceneNumbers, sourceEnum);
        	});
        	return;                   
        	
		}
        
        // Otherwise every selected column is written for all rows, with one call per column.
        for (String property : allRateColumnsOlap) {
        	
			ExchageRateServiceHelper.saveExchangeRate4Rows(pairs, rows, property, modelNumber,
					isDelete, sceneNumbers, sourceEnum);
        }
    }
    
    
    /**
     * 获取所有汇率列(比如beginyear，periodend)
	 * @param modelId
	 * @param rateColumns
	 * @return
     */
	public static List<String> getAllrateColumns(Long modelId,String[] rateColumns) {
		// A null rateColumns is treated as empty. Account numbers are translated into column
		// names, lowercased and appended, then duplicates are dropped keeping first-seen order.
		// Example: defaults [beginyear, periodend] plus accounts ClosingRate and MyRate give
		// [beginyear, periodend, myrate].
		DynamicObjectCollection defineDyc = getAllRateAccount(modelId);
		List<String> allRateColumns = new ArrayList<>(Arrays.asList(rateColumns == null ? new String[0] : rateColumns));
		if (defineDyc != null && defineDyc.size() > 0) {
			allRateColumns.addAll(defineDyc.stream().map(item -> {return getRealRateNumber(item.getString("number")).toLowerCase(Locale.ENGLISH);}).collect(Collectors.toList()));
		}
		return allRateColumns.stream().distinct().collect(Collectors.toList());
	}
	
	/**
     * 根据汇率科目编码返回汇率列名(比如ClosingRate返回periodend)
     * @param rateNumber
     * @return
     */
	public static String getRealRateNumber(String rateNumber) {
		// The switch tests the original casing, so only exact preset account numbers map to a
		// column name. Anything else, including a preset written in other casing, is returned
		// lowercased. Example: AverageRate gives average, while averagerate stays averagerate.
		String result = rateNumber.toLowerCase(Locale.ENGLISH);
		switch (rateNumber) {
		case "ClosingRate":
			result = "periodend";
			break;
		case "AverageRate":
			result = "average";
			break;
		case "UserdefinedRate":
			result = "userdefine";
			break;
		case "BOYRate":
			result = "beginyear";
			break;
		case "BOYAverageRate":
			result = "boyaveragerate";
			break;
		case "BOYUserdefinedRate":
			result = "boyuserdefinedrate";
			break;
		default:
			break;
		}
		return result;
	}
	
	/**
     * 获取模型下所有汇率类型的汇率科目
     * @param modelId
     * @return
     */
    public static DynamicObjectCollection getAllRateAccount(Long modelId){
    	// A model id of 0 returns an empty collection without a query. Otherwise the result is the
    	// children of ExchangeRate in the model whose account type is the exchange-rate type.
    	if(modelId.longValue() == 0l) {
    		return new DynamicObjectCollection();
    	}
    	QFilter filter = new QFilter("model", QCP.equals, modelId);
		filter.and("parent.number", QCP.equals, "ExchangeRate");		
		filter.and("accounttype", QCP.equals, AccountTypeEnum.EXCHANGERATE.index);
    	DynamicObjectCollection defineDyc = QueryServiceHelper.query("bcm_accountmembertree", "id,name,number", filter.toArray());
    	return defineDyc;
    }
    
	/**
     * 获取模型下所有自定义汇率
     * @param modelId
     * @return
     */
    public static DynamicObjectCollection getUserDefinedRateAccount(Long modelId){
    	// Uses the same model and parent filter, but selects the non-system members instead of
    	// filtering by account type.
    	if(modelId.longValue() == 0l) {
    		return new DynamicObjectCollection();
    	}
    	QFilter filter1 = new QFilter("model", QCP.equals, modelId);
		QFilter pnumf = new QFilter("parent.number", QCP.equals, "ExchangeRate");
		QFilter isSysFilter = new QFilter("issysmember", QCP.equals, 0); 
    	DynamicObjectCollection defineDyc = QueryServiceHelper.query("bcm_accountmembertree", "id,name,number", new QFilter[] {filter1, pnumf,isSysFilter});
    	return defineDyc;
    }

	/**
	 * 根据三角汇率基础信息生成组合折算汇率
	 * 
	 * @param fixedItem
	 */
	public static ResultBox calcTriangleRate(FixedItem fixedItem) {
		// Each triangle base-info row of the model is processed in sort order, independently of
		// the others. An error for one pair goes into the ResultBox and does not stop the later
		// pairs; with no rows the box is returned empty.
		ResultBox result = ResultBox.of();
		QFilter filter = new QFilter("model", "=", fixedItem.getModelId());
		DynamicObject[] triangleBaseInfos = BusinessDataServiceHelper.load("bcm_trianglebaseinfo", "source,target",
				filter.toArray(), "sort");
		if (triangleBaseInfos == null || triangleBaseInfos.length == 0)
			return result;
		for (DynamicObject triangleBaseInfo : triangleBaseInfos) {
			doTriangleTran(fixedItem, triangleBaseInfo, result);
		}
		return result;
	}

	/**
	 * 计算源币到目标币的组合汇率：
	 * 源币设置了锁定币时，经锁定币换算并覆盖已有汇率；
	 * 否则已存在非组合汇率时不覆盖，不存在时经中间币换算，多个中间币取优先级最高的。
	 * @param fixedItem
	 * @param triangleBaseInfo
	 * @param result
	 */
	private static void doTriangleTran(FixedItem fixedItem, DynamicObject triangleBaseInfo, ResultBox result) {
		// source_id is the raw reference id of the source currency, used to load its lockcurr
		// setting.
		Long sourceid = triangleBaseInfo.getLong("source_id");
		DynamicObject sourceProcess = BusinessDataServiceHelper.loadSingle(sourceid, "bcm_processmembertree",
				"id,lockcurr"); // 源币信息
		String sourcenumber = triangleBaseInfo.getString("source.number"); // 源币币种
		String targetnumber = triangleBaseInfo.getString("target.number"); // 目标币币种

		// 已存在的源币-目标币汇率
		Map<String, String> filedsMap = Maps.newHashMap();
		filedsMap.put("source", sourcenumber);
		filedsMap.put("target", targetnumber);
		// All rates are read within the FixedItem's model, scenario, year, period and entity. The
		// first existing source-to-target row, if any, is kept so that a new triangle row can take
		// over its id.
		List<DynamicObject> defineRate = getSourceRate(filedsMap, fixedItem);
		DynamicObject originObj = null; // 源汇率
		if (defineRate.size() > 0) {
			originObj = defineRate.get(0);
		}
		// Locked case: both legs, source→lock and lock→target, must exist, or an error is
		// recorded. The existing direct row is then overwritten however it was made.
		if (sourceProcess.getDynamicObject("lockcurr") != null) { // 设置了锁定币
			String lockcurrNumber = sourceProcess.getString("lockcurr.number"); // 锁定币

			filedsMap.clear();
			filedsMap.put("source", sourcenumber);
			filedsMap.put("target", lockcurrNumber);
			List<DynamicObject> lockRate1 = getSourceRate(filedsMap, fixedItem);

			filedsMap.clear();
			filedsMap.put("source", lockcurrNumber);
			filedsMap.put("target", targetnumber);
			List<DynamicObject> lockRate2 = getSourceRate(filedsMap, fixedItem);

			if (lockRate1.size() == 0 || lockRate2.size() == 0) {
				result.addError(String.format(ResManager.loadKDString("%1$s->%2$s的中间币已锁定%3$s，不存在锁定方向的汇率数据。",
						"ExchangeRateShareSceneHelper_1", SYSTEM_TYPE, new Object[0]), sourcenumber, targetnumber,
						lockcurrNumber));
				return;
			}
			insertTriangleRate(fixedItem, lockRate1.get(0), lockRate2.get(0), sourcenumber, targetnumber, true,
					originObj);
		} else {

			// 判断是否存在非组合交易汇率，yes，退出
			if (defineRate.size() > 0) {
				// Unlocked case: an existing source→target row with an empty triangle path is a
				// directly entered rate, so it is left untouched and an error is recorded. Rows
				// that earlier triangulation produced are recalculated.
				Optional<DynamicObject> notTraigle = defineRate.stream()
						.filter(s -> StringUtils.isEmpty(s.getString("triangle"))).findFirst();
				if (notTraigle.isPresent()) {
					result.addError(String.format(ResManager.loadKDString("%1$s到%2$s已经存在汇率，非锁定不覆盖。",
							"ExchangeRateShareSceneHelper_2", SYSTEM_TYPE, new Object[0]), sourcenumber, targetnumber));
					return;
				}
			}

			HashMap<String, String> source = new HashMap<>(1);
			source.put("source", sourcenumber);
			HashMap<String, String> target = new HashMap<>(1);
			target.put("target", targetnumber);
			// 拼装有向图
			List<String> mediumnumbers = getMediumNum(getSourceRate(source, fixedItem), getSourceRate(target, fixedItem),
					sourcenumber, targetnumber);
			// With no intermediate currency there is no triangle for this pair, and, unlike the
			// other failures, no error is recorded.
			if (mediumnumbers == null || mediumnumbers.isEmpty())
				return;
			if (mediumnumbers.size() == 1) { // 中间币种唯一
				String mediumnum = mediumnumbers.get(0);
				filedsMap = Maps.newHashMap();
				filedsMap.put("source", sourcenumber);
				filedsMap.put("target", mediumnum);
				List<DynamicObject> rate1 = getSourceRate(filedsMap, fixedItem);

				filedsMap.clear();
				filedsMap.put("source", mediumnum);
				filedsMap.put("target", targetnumber);
				List<DynamicObject> rate2 = getSourceRate(filedsMap, fixedItem);

				// A missing leg ends processing of this pair without recording an error.
				if (rate1.size() == 0 || rate2.size() == 0) {
					return;
				}
				insertTriangleRate(fixedItem, rate1.get(0), rate2.get(0), sourcenumber, targetnumber, false, originObj);
			} else {
				// 中间币种多个，取优先级最高的中间币种，并不锁定中间币
				QFilter modelFilter = new QFilter("model", QCP.equals, fixedItem.getModelId());
				QFilter sourceFilter = new QFilter("parent.number", QCP.equals, "TCF");
				QFilter numberFilter = new QFilter("number", "in", mediumnumbers);
				QFilter priorityFilter = new QFilter("priority", ">", 0);
				QFilter currencyFilter = modelFilter.and(sourceFilter).and(numberFilter).and(priorityFilter);
				DynamicObject[] currencys = BusinessDataServiceHelper.load("bcm_processmembertree",
						"id,name,number,priority", new QFilter[] { currencyFilter }, "priority asc", 1); // 最高优先级
				// If none of the candidates has a priority above zero, an error is recorded
				// instead.
				if (currencys == null || currencys.length == 0) {
					result.addError(ResManager.loadKDString("存在多个中间币汇率，但没有指定优先级。",
							"ExchangeRateShareSceneHelper_3", SYSTEM_TYPE, new Object[0]));
					return;
				}

				String mediumnum = currencys[0].getString("number");
				filedsMap = Maps.newHashMap();
				filedsMap.put("source", sourcenumber);
				filedsMap.put("target", mediumnum);
				List<DynamicObject> rate1 = getSourceRate(filedsMap, fixedItem);

				filedsMap.clear();
				filedsMap.put("source", mediumnum);
				filedsMap.put("target", targetnumber);
				List<DynamicObject> rate2 = getSourceRate(filedsMap, fixedItem);

				// As in the single-candidate branch, a missing leg ends silently.
				if (rate1.size() == 0 || rate2.size() == 0) {
					return;
				}
				insertTriangleRate(fixedItem, rate1.get(0), rate2.get(0), sourcenumber, targetnumber, false, originObj);
			}
		}
	}

	/**
	 * 保存组合交易汇率
	 * 
	 * @param fixedItem
	 * @param rate      源币-锁定币汇率 or 源币-中间币汇率
	 * @param rate2     锁定币-目标币汇率 or 中间币-目标币汇率
	 * @param lock      true为锁定币汇率
	 * @param originObj 已存在的源币-目标币汇率
	 */
	private static void insertTriangleRate(FixedItem fixedItem, DynamicObject rate, DynamicObject rate2,
			String sourcenumber, String targetnumber, boolean lock, DynamicObject originObj) {
		Long modelId = fixedItem.getModelId();
		// The boolean model parameter CM009 decides whether the beginning-of-year columns keep the
		// computed values. When it is false, they are reset on a new row, and on an update they
		// are copied from the existing row.
		boolean isUpdateRate = ConfigServiceHelper.getBoolParam(modelId, "CM009");
		// Reverse rows are looked up for both legs, because a leg with a non-zero fromid is
		// computed from its reverse row rather than its own values.
		DynamicObject rateRevert = getReversionRow(fixedItem, rate); // 逆向交易汇率
		DynamicObject rateRevert2 = getReversionRow(fixedItem, rate2); // 逆向交易汇率
		// The combined row takes the larger of the two legs' precisions. Example: 4 and 6 give 6.
		int precision = Math.max(rate.getInt("precision"), rate2.getInt("precision"));
		CloneUtils clone = new CloneUtils(true, true);
		// The first leg is deep-cloned as a template, so model, scene, year, period and entity
		// carry over. The id, sequence, source, target, rate columns and path are then replaced.
		DynamicObject rowObj = (DynamicObject) clone.clone(rate);
		rowObj.set("id", GlobalIdUtil.genGlobalLongId());
		// getNextSeq supplies the next eseq within the leg's scene, year, period and entity.
		rowObj.set("eseq", getNextSeq(rate.getLong("model.id"), rate.getLong("scene.id"), rate.getLong("fy.id"),
				rate.getLong("period.id"), rate.getLong("entity.id"))); // 生成序号
		// source is looked up in the process member tree and target in the currency member tree,
		// both by number within the model.
		rowObj.set("source", BusinessDataServiceHelper.loadSingle("bcm_processmembertree", "id,number", new QFilter[] {
				new QFilter("model", "=", fixedItem.getModelId()), new QFilter("number", QCP.equals, sourcenumber) }));
		rowObj.set("target",
				BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number",
						new QFilter[] { new QFilter("model", "=", modelId),
								new QFilter("number", QCP.equals, targetnumber) }));

		// The rate is computed for every preset column plus each rate-account column of the model.
		List<String> allRateColumns = getAllrateColumns(modelId, rateColumns);
		for (String property : allRateColumns) {
			// There are four cases for each column. If both legs are reversed and have reverse
			// rows, the rate is 1/(r1'·r2'), or zero if either reverse is zero; example: reverses
			// 2 and 4 give 0.125. If only the second leg is reversed, the rate is r1/r2'. If only
			// the first is reversed, it is r2/r1'. Otherwise it is r1·r2 rounded to the precision;
			// example: 1.5 × 2.25 = 3.375.
			if (rate.getLong("fromid") != 0l && rateRevert != null && rate2.getLong("fromid") != 0l
					&& rateRevert2 != null) { // 逆向交易
				rowObj.set(property,
						rateRevert.getBigDecimal(property).compareTo(BigDecimal.ZERO) != 0
								&& rateRevert2.getBigDecimal(property).compareTo(BigDecimal.ZERO) != 0
										? BigDecimal.ONE
												.divide(rateRevert.getBigDecimal(property)
														.multiply(rateRevert2.getBigDecimal(property)), precision, RoundingMode.HALF_UP)
										: BigDecimal.ZERO);
			} else if (rate.getLong("fromid") == 0l && rate2.getLong("fromid") != 0l && rateRevert2 != null) {
				rowObj.set(property, rateRevert2.getBigDecimal(property).compareTo(BigDecimal.ZERO) == 0
						? BigDecimal.ZERO
						: rate.getBigDecimal(property).divide(rateRevert2.getBigDecimal(property), precision, RoundingMode.HALF_UP));
			} else if (rate2.getLong("fromid") == 0l && rate.getLong("fromid") != 0l && rateRevert != null) {
				rowObj.set(property, rateRevert.getBigDecimal(property).compareTo(BigDecimal.ZERO) == 0
						? BigDecimal.ZERO
						: rate2.getBigDecimal(property).divide(rateRevert.getBigDecimal(property), precision, RoundingMode.HALF_UP));
			} else {
				rowObj.set(property, rate.getBigDecimal(property).multiply(rate2.getBigDecimal(property))
							.setScale(precision, RoundingMode.HALF_UP));
			}
		}
		// With CM009 off, ExchangeRateCopyServiceHelper resets the beginning-of-year columns on
		// the new row.
		if (!isUpdateRate) {
			// 恢复期初汇率
			ExchangeRateCopyServiceHelper.resetBeginRateCols(modelId, rowObj);
		}
		// The row is marked as a triangle result. The path text source -> middle -> target is
		// built from the two legs, fromid 0 means it is not derived from a reverse rate, and
		// mutual is cleared.
		rowObj.set("precision", precision);
		rowObj.set("mutual", Boolean.FALSE); // 不启用交叉锁定
		rowObj.set("triangle", rate.getDynamicObject("source").getString("number") + " -> "
				+ rate.getDynamicObject("target").getString("number") + " -> "
				+ rate2.getDynamicObject("target").getString("number")); // 路径
		rowObj.set("fromid", 0l);

		// When a direct row already exists, the new values take over that row's id, so the update
		// overwrites it in place. With CM009 off, the existing row's beginning-of-year columns are
		// kept.
		if (originObj != null) {
			rowObj.set("id", originObj.getLong("id"));
			if (!isUpdateRate) {
				// 恢复期初汇率
				ExchangeRateCopyServiceHelper.getBeginRateCols(modelId).forEach(s ->{
					rowObj.set(s, originObj.get(s));
				});
			}
			List<DynamicObject> updateList = new ArrayList<>(10);
			updateList.add(rowObj);
			long fromId = originObj.getLong("fromid");
			// Only in the locked case, and only when the old row was reverse-derived or mutually
			// locked, its reverse row is also updated with mutual and fromid cleared, so that the
			// two rows stop being linked.
			if (lock && (fromId > 0l || originObj.getBoolean("mutual"))) { // 存在交叉锁定或者逆向交易就覆盖
				// 交叉锁定，逆向必须也要更新
				DynamicObject reversionRow = getReversionRow(fixedItem, originObj);
				if (reversionRow != null) {
					reversionRow.set("mutual", Boolean.FALSE);
					reversionRow.set("fromid", 0l);
				}
				updateList.add(reversionRow);
			}
			SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
		} else {
			SaveServiceHelper.save(new DynamicObject[] { rowObj });
		}
		// The saved row is written to OLAP for every column in the FixedItem's context, with
		// source S1.
		saveOlap4Rows(Collections.singletonList(rowObj), false, fixedItem, null, OlapSourceEnum.S1);
	}

	/**
	 * 获取可以兑换成对面币（目标币）的中间币
	 * 
	 * @param sourceDynamics 转换币 -> 中间币 汇率set
	 * @param targetDynamics 中间币 -> 对面币汇率set
	 * @return
	 */
	private static List<String> getMediumNum(List<DynamicObject> sourceDynamics, List<DynamicObject> targetDynamics,
			String srcCurrencyNum, String cvtCurrencyNum) {
		// Every currency number that appears on either rate list becomes a graph node, and every
		// rate becomes an edge from its source to its target. The list that visit returns between
		// the two currency numbers is handed back unchanged.
		Set<String> nodeSet = new HashSet<>(10);
		sourceDynamics.forEach(dy -> {
			nodeSet.add(((DynamicObject) dy.get("source")).getString("number"));
			nodeSet.add(((DynamicObject) dy.get("target")).getString("number"));
		});
		targetDynamics.forEach(dy -> {
			nodeSet.add(((DynamicObject) dy.get("source")).getString("number"));
			nodeSet.add(((DynamicObject) dy.get("target")).getString("number"));
		});
		ListDGraph graph = new ListDGraph();
		for(String number: nodeSet)
			((DGraph) graph).add(number);
		sourceDynamics.forEach(dy -> graph.add(new Edge(((DynamicObject) dy.get("source")).getString("number"),
				((DynamicObject) dy.get("target")).getString("number"))));

		targetDynamics.forEach(dy -> graph.add(new Edge(((DynamicObject) dy.get("source")).getString("number"),
				((DynamicObject) dy.get("target")).getString("number"))));
		
		return ((DGraph) graph).visit(srcCurrencyNum, cvtCurrencyNum);
	}
	
    /**
     * Filters on the FixedItem's model, scenario, year, period and entity, plus each map entry as
     * an equality on key.number. Every field of the entity type is loaded, which
     * insertTriangleRate needs when it clones a row and reads the rate columns. Rows whose source
     * or target reference is missing are dropped.
     */
    private static List<DynamicObject> getSourceRate(Map<String, String> field2value, FixedItem fixedItem) {
		List<DynamicObject> result = new ArrayList<>(10);
		QFBuilder qfBuilder = new QFBuilder("model", QCP.equals, fixedItem.getModelId());
		qfBuilder.add("scene", QCP.equals, fixedItem.getScenarioId());
		qfBuilder.add("fy", QCP.equals, fixedItem.getFyId());
		qfBuilder.add("period", QCP.equals, fixedItem.getPeriodId());
		qfBuilder.add("entity", QCP.equals, fixedItem.getEntityId());
		field2value.forEach((k, v) -> qfBuilder.add(k + ".number", QCP.equals, v));
		Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields().keySet();
		DynamicObject[] rates = BusinessDataServiceHelper.load("bcm_exchagerate", String.join(",", fields),
				qfBuilder.toArray());
		for (DynamicObject temprate : rates) {
			if (temprate.getDynamicObject("source") == null || temprate.getDynamicObject("target") == null)
				continue;
			result.add(temprate);
		}
		return result;
	}
	
    /**
     * 获取源目交易的逆向交易，源币-目标币，反向业务数据
     * 
     * @param fixedItem
     * @param rate
     * @return
     */
    private static DynamicObject getReversionRow(FixedItem fixedItem, DynamicObject rate) {
    	// Swaps the source and target of the given rate and returns the first matching row in the
    	// same context, or null when there is none.
    	Map<String, String> filedsMap = Maps.newHashMap();
		filedsMap.put("source", rate.getDynamicObject("target").getString("number"));
		filedsMap.put("target", rate.getDynamicObject("source").getString("number"));
    	List<DynamicObject> defineRate = getSourceRate(filedsMap, fixedItem);
    	
    	if (defineRate.size() == 0)
    		return null;
		return defineRate.get(0);
    }
	
	public static int getNextSeq(Long modelId,  Long sceneId, Long fyId, Long periodId, Long entityId) {
		// The first call for a scene, year, period and entity reads the highest eseq and starts a
		// thread-cached counter one above it, or at 0 when there are no rows. Each call returns
		// the counter and then increments it, so rows saved in one thread get consecutive numbers
		// without another query. Example: a highest eseq of 7 yields 8, then 9.
		return ((AtomicInteger) ThreadCache.get("seq@" + sceneId + fyId + periodId + entityId, () -> {
			QFBuilder qfBuilder = new QFBuilder("model", QCP.equals, modelId).add("scene", QCP.equals, sceneId)
					.add("fy", QCP.equals, fyId).add("period", QCP.equals, periodId).add("entity", QCP.equals, entityId);
			
			DynamicObjectCollection eseqAscList = QueryServiceHelper.query("bcm_exchagerate", "id, eseq",
					qfBuilder.toArray(), "eseq desc", 1);
			
			Integer seq = eseqAscList != null && eseqAscList.size() > 0 ? eseqAscList.get(0).getInt("eseq") : 0;
			return new AtomicInteger( seq != null ? seq +1 : 0);
		})).getAndIncrement();
	}
	
	 /**
     * 检查共享组织适用的所有共享场景在当前期间是否开放
     * 
     * @param modelId
     * @param rateSchemaId
     * @param scenId
     * @param fyId
     * @param periodId
     * @return 期间开放返回true
     */
	public static Boolean checkRateSharePeriodSceneOpen(Long modelId, Long rateSchemaId, Long scenId, Long fyId, Long periodId) {
		// When the boolean model parameter CM012 is false, the check is skipped and the answer is
		// true.
		if (!ConfigServiceHelper.getBoolParam(modelId, "CM012")) {
			return Boolean.TRUE;
		}
		IDNumberTreeNode enode = MemberReader.findEntityMemberById(modelId, rateSchemaId);
		// Outside sharing, only the given scene's period status is checked, for the organization's
		// number.
		if (!isInRateShare(rateSchemaId.toString(), scenId.toString())) {
			return PeriodSettingHelper.checkPeriodStatus(modelId, enode.getNumber(), scenId, fyId, periodId, "datastatus");
		}
		// Within sharing, every share scene that applies in periodId must be open.
		// batchCheckPeriodStatus2 keys its results as orgNumber;sceneId, and they are split here
		// into a two-part key.
		Set<Long> shareScenes = getRateShareSceneIds(rateSchemaId);
		Set<Long> validScenes = getApplySceneIds(shareScenes, periodId);
		Map<String, Boolean> isOpenMap = PeriodSettingHelper.batchCheckPeriodStatus2(modelId, Sets.newHashSet(enode.getNumber()),
				validScenes, Sets.newHashSet(fyId), Sets.newHashSet(periodId), "datastatus");
		MultiKeyMap<String, Boolean> orgSceneMap = new MultiKeyMap<>();
		isOpenMap.forEach((k,v) -> {
			String[] keys = k.split("\\;");
			orgSceneMap.put(keys[0], keys[1], v);
		});
		
		// The answer is true only if every valid scene is open. With no valid scenes, the loop
		// finds nothing to fail on, so the answer is true.
		if (getIsAllSceneOpen(orgSceneMap, enode.getNumber(), validScenes)) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	/**
	 * 批量判断期间是否开放
	 * @param modelId
	 * @param rateSchemaIds
	 * @param sceneId
	 * @param fyId
	 * @param periodId
	 * @return
	 */
	public static Set<Long> checkRatePeriodSceneOpen(Long modelId, Set<Long> rateSchemaIds, Long sceneId, Long fyId, Long periodId) {
		// With CM012 off, the given ids are all returned as open, as the same set object.
		if (!ConfigServiceHelper.getBoolParam(modelId, "CM012")) {
			return rateSchemaIds;
		}
		Set<Long> openIds = new HashSet<>(rateSchemaIds.size());
		Map<Long, String> orgId2Num = new HashMap<>(rateSchemaIds.size());
		// Ids whose entity member is not found in the model are left out of orgId2Num, so they
		// never count as open.
		rateSchemaIds.stream().forEach(s -> {
			IDNumberTreeNode orgnode = MemberReader.findEntityMemberById(modelId, s);
			if (IDNumberTreeNode.NotFoundTreeNode != orgnode) {
				orgId2Num.put(orgnode.getId(), orgnode.getNumber());
			}
		});
		
		Map<String, Boolean> isOpenMap = PeriodSettingHelper.batchCheckPeriodStatus2(modelId, Sets.newHashSet(orgId2Num.values()),
				Sets.newHashSet(sceneId), Sets.newHashSet(fyId), Sets.newHashSet(periodId), "datastatus");
		MultiKeyMap<String, Boolean> orgSceneMap = new MultiKeyMap<>();
		isOpenMap.forEach((k, v) -> {
			String[] keys = k.split("\\;");
			orgSceneMap.put(keys[0], keys[1], v);
		});
		// An id counts as open when its organization number has an open status for the single
		// given scene.
		rateSchemaIds.forEach(s -> {
			String orgNum = orgId2Num.get(s);
			if (orgNum != null && getIsAllSceneOpen(orgSceneMap, orgNum, Sets.newHashSet(sceneId))) {
				openIds.add(s);
			}
		});
		
		return openIds;
	}
	
	/**
	 * Looks up each scene by organization number and scene id text. The first false returns false,
	 * and an empty scene set returns true.
	 */
	private static Boolean getIsAllSceneOpen(MultiKeyMap<String, Boolean> orgSceneMap, String orgNum, 
			Set<Long> sceneIds) {
		for (Long sceneId : sceneIds) {
			if (!orgSceneMap.get(orgNum, sceneId.toString())) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}
	
	/**
	 * 在适用共享场景下是否都有写权限,不传期间(periodId)就全局判断
	 * 
	 * @param modelId
	 * @param entityId
	 * @param sceneId
	 * @param periodId
	 * @return
	 */
	public static Boolean hasWritePermInAllScene(Long modelId, Long entityId, Long sceneId, Long periodId) {
		// Write permission is checked against the dimension of the given scene's member node.
		IDNumberTreeNode snode = MemberReader.findScenaMemberById(modelId, sceneId);
		// If the scene is a share scene of the entity, every share scene must grant write; they
		// are narrowed to those that apply in periodId only when LongUtil.isvalidLong accepts that
		// id. Otherwise only the given scene is checked. Example: share scenes 55 and 56 with
		// write on 55 only give false.
		if (isInRateShare(entityId.toString(), sceneId.toString())) {
			Set<Long> shareScenes = getRateShareSceneIds(entityId);
			if (LongUtil.isvalidLong(periodId)) {
				shareScenes = getApplySceneIds(shareScenes, periodId);
			}
			return !shareScenes.stream().anyMatch(s -> {
				return !PermissionServiceImpl.getInstance(modelId).hasWritePerm(snode.getDimId(), s);
			});
		}
		return PermissionServiceImpl.getInstance(modelId).hasWritePerm(snode.getDimId(), sceneId);
	}
	
}
