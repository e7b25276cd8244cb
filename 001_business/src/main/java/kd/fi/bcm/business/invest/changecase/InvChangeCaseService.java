/*
 * Checks whether investment change cases that are about to be enabled clash with cases that are
 * already enabled in the same model. enableCheck first calls querySameTypeAbleCases, which loads
 * the input cases and their enabled peers and fills caseScenarioCache with each case's parsed
 * scenario pairs. It then builds a case-to-dimension-scope map with getCase2Scope, whose callback
 * also loads the referenced dimensions. Cases are grouped by change type and charge-against flag,
 * and each group of disabled candidates is handed to an InvChangeCaseEntryService that shares the
 * cache. Because that service reads the cache, the query step must run first.
 */
package kd.fi.bcm.business.invest.changecase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * @Description 投资变动案例管理
 * 需要检查一级:是否存在相同的
 * 二级:变动案例明细行维度,适用场景
 */
public class InvChangeCaseService {

    /**
     * 投资变动案例管理实体
     */
    public static final String ENTITY_NAME = "bcm_invchangecaseentity";
    /**
     * 模型
     */
    public static final String MODEL = "model";

    /**
     * 场景
     */
    public static final String SCENARIO = "scenario";

    /**
     * 变动类型
     */
    public static final String CHANGE_TYPE = "changetype";

    /**
     * 状态
     */
    public static final String STATUS = "status";

    /**
     * 编码
     */
    public static final String NUMBER = "number";

    public static final String NAME = "name";

    public static final String CHARGE_AGAINST = "chargeagainst";

    public static final String DIM_SCOPE = "dimscope";

    public static final String DIMENSION = "dimension";

    public static final String MEMBER_ID = "memberid";

    public static final String SCOPE = "scope";

    public static final String SCENARIOS = "scenarios";

    private long modelId;

    /**
     * Maps a case id to the scenario pairs that CheckUtil.analyzingScenariosPair parsed from it;
     * it lives as long as the instance, so repeated checks reuse earlier parses.
     */
    private Map<Long, Set<Pair<Long, String>>> caseScenarioCache = new HashMap<>(16);


    public InvChangeCaseService(long modelId) {
        this.modelId = modelId;
    }


    /**
     * Only input cases whose status is false are checked, in groups keyed by buildKey; input cases
     * that are already enabled are skipped; the messages from all groups are merged into one
     * joiner separated by CRLF.
     */
    public StringJoiner enableCheck(Collection<DynamicObject> cases) {
        //过滤出和cases同一个组的,获取他们维度明细数据,应用场景
        DynamicObject[] allCase = querySameTypeAbleCases(cases);

        Map<Long, DynamicObject> dimId2Dy = new HashMap<>();
        // The callback runs once, after every scope row has been read, and loads all referenced
        // dimensions from cache in a single call into dimId2Dy; the id list may hold repeats.
        Map<Long, Map<Long, List<DimScope>>> case2Scope = getCase2Scope(allCase, dimIds -> BusinessDataServiceHelper.loadFromCache(dimIds.toArray(),
                "bcm_dimension").forEach((k, v) -> dimId2Dy.put((Long) k, v)));
        Collector<DynamicObject, ?, Map<String, Set<Long>>> groupingBy = Collectors.groupingBy(this::buildKey,
                Collectors.mapping(dy -> dy.getLong("id"), Collectors.toSet()));
        // The enabled set comes from the loaded rows, so it uses stored status, while the disabled
        // set below uses the status on the caller's objects.
        Map<String, Set<Long>> allAbleCase = Arrays.stream(allCase).filter(dy -> dy.getBoolean(STATUS)).collect(groupingBy);
        Map<String, Set<Long>> checkDisableCase = cases.stream().filter(dy -> !dy.getBoolean(STATUS)).collect(groupingBy);
        StringJoiner msg = new StringJoiner("\r\n");
        checkDisableCase.forEach((key, checkCaseIds) -> {
            Set<Long> ableCaseIds = allAbleCase.getOrDefault(key, Collections.emptySet());
            // A case that is disabled in the input but stored as enabled shows up in both sets;
            // removing it stops it from being checked against itself.
            checkCaseIds.removeAll(ableCaseIds);
            // A new entry service is created for each group, but every one reads the same
            // caseScenarioCache.
            InvChangeCaseEntryService entryService = new InvChangeCaseEntryService(caseScenarioCache);
            StringJoiner stringJoiner = entryService.enableCheck(checkCaseIds, ableCaseIds, case2Scope, dimId2Dy);
            msg.merge(stringJoiner);
        });
        return msg;
    }

    /**
     * Builds case id → dimension id → list of DimScope (member id and scope value); each case gets
     * an entry even if it has no scope rows.
     */
    private Map<Long, Map<Long, List<DimScope>>> getCase2Scope(DynamicObject[] allCase, Consumer<Collection<Long>> after) {
        Map<Long, Map<Long, List<DimScope>>> case2Scope = new HashMap<>();
        List<Long> dimIds = new ArrayList<>();
        for (DynamicObject dynamicObject : allCase) {
            long id = dynamicObject.getLong("id");
            Map<Long, List<DimScope>> dim2members = case2Scope.computeIfAbsent(id, v -> new HashMap<>());
            DynamicObjectCollection scopes = dynamicObject.getDynamicObjectCollection(DIM_SCOPE);
            for (DynamicObject scope : scopes) {
                long dimension = scope.getLong("dimension.id");

                dimIds.add(dimension);
                List<DimScope> memberList = dim2members.computeIfAbsent(dimension, v -> new ArrayList<>());
                long memberId = scope.getLong(MEMBER_ID);
                int scopeValue = scope.getInt(SCOPE);
                DimScope dimScope = new DimScope();
                dimScope.setScope(scopeValue);
                dimScope.setMemId(memberId);
                memberList.add(dimScope);
            }
        }

        after.accept(dimIds);
        return case2Scope;
    }



    /**
     * Loads the input cases by id, plus enabled cases in this model whose change type and
     * charge-against flag appear among the inputs and whose ids are applied to any scenario the
     * inputs reference.
     */
    private DynamicObject[] querySameTypeAbleCases(Collection<DynamicObject> cases) {
        //获取启用状态的
        Set<String> changeTypes = new HashSet<>(cases.size());
        Set<Long> caseIds = new HashSet<>(cases.size());
        Set<Boolean> chargeAgainst = new HashSet<>(1);
        DynamicObjectCollection scenarios = new DynamicObjectCollection();
        cases.forEach(dynamicObject -> {
            Long caseId = dynamicObject.getLong("id");
            caseIds.add(caseId);
            changeTypes.add(dynamicObject.getString(CHANGE_TYPE));
            chargeAgainst.add(dynamicObject.getBoolean(CHARGE_AGAINST));
            scenarios.addAll(dynamicObject.getDynamicObjectCollection(SCENARIOS));
        });
        // Shared by both scenario-parsing calls so member-range lookups are reused between them.
        Map<String, Set<Pair<Long, String>>> membRangeItemCache = new HashMap<>(16);
        Set<Pair<Long, String>> scenarioPairs = CheckUtil.analyzingScenariosPair(modelId, scenarios, membRangeItemCache);
        Set<Long> scenarioSet = scenarioPairs.stream().map(p -> p.p1).collect(Collectors.toSet());
        Set<Long> ableCaseIds = new HashSet<>(16);
        // Collects, for each scenario id, the case ids of the templates applied to that scenario.
        scenarioSet.stream().map(scenario -> ableCaseIds.addAll(CheckUtil.getApplySceneTmpls(this.modelId, scenario, ENTITY_NAME))).collect(Collectors.toSet());
        QFilter ableCaseFilter = new QFilter(MODEL, "=", modelId).and(CHANGE_TYPE, "in", changeTypes).and(CHARGE_AGAINST, "in", chargeAgainst).and(STATUS, "=", true);
        ableCaseFilter.and("id", "in", ableCaseIds);
        // The OR with the input ids makes sure the input cases load even when they fail the
        // enabled-case filter, for example when they are disabled.
        QFBuilder qfBuilder = new QFBuilder("id", "in", caseIds).or(ableCaseFilter);
        String selectFields = "id,status,changetype,chargeagainst,dimscope," +
                "dimscope.dimension,dimscope.memberid,dimscope.scope,scenarios," +
                "scenarios.isexcept,scenarios.scenariomeb,scenarios.scenarioscope";
        DynamicObject[] allCase = BusinessDataServiceHelper.load(ENTITY_NAME, selectFields, qfBuilder.toArray());
        Arrays.stream(allCase).forEach(checkCase -> {
            Long caseId = checkCase.getLong("id");
            // computeIfAbsent keeps the first parse for each case id, so a case loaded again in a
            // later call reuses its earlier pairs.
            caseScenarioCache.computeIfAbsent(caseId, v -> CheckUtil.analyzingScenariosPair(modelId, checkCase.getDynamicObjectCollection(SCENARIOS), membRangeItemCache));
        });
        return allCase;
    }

    /**
     * Per-thread cache under a key such as "inv_case_ref_scenario_5_9" for model 5 and case 9;
     * scenarioSets is parsed only on the thread's first miss for that key.
     */
    public static Set<Pair<Long, String>> getCaseScenarioCache(Long modelId, Long caseId, DynamicObjectCollection scenarioSets) {
        StringJoiner key = new StringJoiner("_").add("inv_case_ref_scenario").add(String.valueOf(modelId)).add(String.valueOf(caseId));
        return (Set<Pair<Long, String>>) ThreadCache.get(key, () -> CheckUtil.analyzingScenariosPair(modelId, scenarioSets, new HashMap<>(16)));
    }

    /**
     * Joins the change type and charge-against values with "@", so cases share a group only when
     * both fields match.
     */
    private String buildKey(DynamicObject caseDy) {
        return caseDy.getString(CHANGE_TYPE) + "@" + caseDy.getString(CHARGE_AGAINST);
    }

}
