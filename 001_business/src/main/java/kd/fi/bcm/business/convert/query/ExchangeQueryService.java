/*
 * Looks up exchange rates in bcm_exchagerate and decides which rate schema and auto-convert flag
 * apply to an entity. Rate rows are filtered by model, scenario, fiscal year, period, rate schema
 * id (held in the row's "entity" field), and source and target currency. For schemas that
 * ExchangeRateShareSceneHelper reports as shared for the current scenario, rows are read under
 * scene 0 instead. The batch overloads return nothing and instead push each row into its
 * RateSchema through addSrc2TgtRate. queryOrgRate tries three sources in order: active
 * special-rate rules grouped by execution order, then the scenario-0 base conversion formula, then
 * an entity numbered RatePreset; if none exists it throws CvtExchangeException.
 */
package kd.fi.bcm.business.convert.query;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.exception.CvtExchangeException;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchangeRateShareSceneHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DChangeTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class ExchangeQueryService {

    /**
     * Number of the entity whose id serves as the last-resort rate schema in queryOrgRate.
     */
    private static final String RatePreset = "RatePreset";

    /**
     * Unpacks the schema into its base data and rate entity and delegates to the overload below.
     */
    public RateModel queryExchange(RateSchema rateSchema, String srcCurrencyNum, String cvtCurrencyNum) {
        return queryExchange(rateSchema.getBaseData(), rateSchema.getRateEntity(), srcCurrencyNum, cvtCurrencyNum);
    }

    /**
     * 获得单条RateModel
     *
     * @param baseData
     * @param rateSchema
     * @param srcCurrencyNum
     * @param cvtCurrencyNum
     * @return
     */
    public RateModel queryExchange(BaseData baseData, SimpleVo rateSchema, String srcCurrencyNum,
            String cvtCurrencyNum) {
        // A null or EMPTY_BASEDATA context yields the shared empty model without touching the
        // database, so callers test against EMPTY_RATE_MODEL rather than null.
        if (baseData == null || baseData == BaseData.EMPTY_BASEDATA) {
            return RateModel.EMPTY_RATE_MODEL;
        }

        Long modelId = baseData.getModel().id;
        String modelNum = MemberReader.findModelNumberById(modelId);
        // The source number is resolved among process-dimension members and the target among
        // currency members; the two node ids become the source and target filter values.
        IDNumberTreeNode snode = MemberReader.findProcessMemberByNum(modelNum, srcCurrencyNum);
        IDNumberTreeNode tnode = MemberReader.findCurrencyMemberByNum(modelNum, cvtCurrencyNum);

        DynamicObject ratedot = queryExchange(baseData, rateSchema, SimpleVo.newOne(srcCurrencyNum, snode.getId()),
                SimpleVo.newOne(cvtCurrencyNum, tnode.getId()));

        // No matching row means no rate for this pair in this period; the empty sentinel is
        // returned instead of null.
        if (ratedot == null) {
            return RateModel.EMPTY_RATE_MODEL;
        }

        return ExchangeQueryHelper.generateRateModel(ratedot, baseData.getScene().number, srcCurrencyNum,
                cvtCurrencyNum);
    }

    /**
     * 获取需要查询的字段
     * @return
     */
    private String getSelectFields() {
        // One column list serves every rate query. The batch methods read entity, source.number
        // and target.number back from each row, so those columns must stay in the list.
        String selectFields = "beginyear,periodend,average,userdefine,boyaveragerate,boyuserdefinedrate,fromid,precision,entity.number,source.number,target.number,"
                + "userdefinedrate1,userdefinedrate2,userdefinedrate3,userdefinedrate4,userdefinedrate5,userdefinedrate6,userdefinedrate7,userdefinedrate8,userdefinedrate9,userdefinedrate10,"
                + "boyuserdefinedrate1,boyuserdefinedrate2,boyuserdefinedrate3,boyuserdefinedrate4,boyuserdefinedrate5,boyuserdefinedrate6,boyuserdefinedrate7,boyuserdefinedrate8,boyuserdefinedrate9,boyuserdefinedrate10,entity,model,model.number,scene,fy,period,scene.number,fy.number,period.number,triangle";
        return selectFields;
    }

    /**
     * 获得单条汇率
     *
     * @param baseData
     * @param rateSchema 汇率方案
     * @param srcCurrency 源币别<number, id>
     * @param cvtCurrency 目标币别<number, id>
     * @return
     */
    public DynamicObject queryExchange(BaseData baseData, SimpleVo rateSchema, SimpleVo srcCurrency,
            SimpleVo cvtCurrency) {
        // The scenario id is resolved from the scene number through the member tree, and that id
        // is what the scene filter uses.
        Long modelId = baseData.getModel().id;
        String modelNum = MemberReader.findModelNumberById(modelId);
        String sceneNumber = baseData.getScene().number;
        IDNumberTreeNode node = MemberReader.findScenaMemberByNum(modelNum, sceneNumber);
        Long scenarioid = node.getId();
        Long yearid = baseData.getYear().id;
        Long periodid = baseData.getPeriod().id;

        QFilter modelqfilter = new QFilter("model", QCP.equals, modelId);
        QFilter scenarioqfilter = new QFilter("scene", QCP.equals, scenarioid);
        QFilter yearfilter = new QFilter("fy", QCP.equals, yearid);
        QFilter periodfilter = new QFilter("period", QCP.equals, periodid);
        QFilter cvtorgfilter = new QFilter("entity", QCP.equals, rateSchema.id);
        // 共享汇率方案的汇率按场景 0 查询
        if (ExchangeRateShareSceneHelper.isInRateShare(String.valueOf(rateSchema.id), String.valueOf(scenarioid))) {
            // Only the scene condition changes; model, year, period, schema and currencies still
            // apply.
            scenarioqfilter = new QFilter("scene", QCP.equals, 0L);
        }

        QFilter srcCurrencyfilter = new QFilter("source", QCP.equals, srcCurrency.id);
        QFilter cvtCurrencyfilter = new QFilter("target", QCP.equals, cvtCurrency.id);

        String selectFields = getSelectFields();

        // All seven filters are combined with AND, so a row must match every dimension to be
        // returned.
        QFilter[] queryqfilter = new QFilter[] { modelqfilter, scenarioqfilter, yearfilter, periodfilter, cvtorgfilter,
                srcCurrencyfilter, cvtCurrencyfilter };

        return QueryServiceHelper.queryOne("bcm_exchagerate", selectFields, queryqfilter);
    }

    /**
     * 获得两种货币的汇率
     *
     * @param baseData
     * @param org2schemas 组织与汇率方案的对应关系
     * @param srcCurrency
     * @param cvtCurrency
     */
    public void queryExchange(BaseData baseData, Map<Long, RateSchema> org2schemas, SimpleVo srcCurrency,
            SimpleVo cvtCurrency) {
        Long modelId = baseData.getModel().id;
        String modelNum = MemberReader.findModelNumberById(modelId);
        String sceneNum = baseData.getScene().number;

        // Maps org id to rate schema id. The values later become the IN list for the "entity"
        // column, so repeated schema ids are harmless.
        Map<Long, Long> org2schemaId = new HashMap<Long, Long>(org2schemas.size());
        org2schemas.forEach((k, v) -> {
            org2schemaId.put(k, v.getRateSchemaId());
        });

        // Collapses repeated schema instances so that each schema appears once when it is indexed
        // by id below.
        Set<RateSchema> rateSchemas = new HashSet<RateSchema>(org2schemas.values());

        // Collectors.toMap throws IllegalStateException if two schemas left in the set share an
        // id, so each schema id must map to one RateSchema.
        Map<Long, RateSchema> schemaId2Schema = rateSchemas.stream()
                .collect(Collectors.toMap(s -> s.getRateSchemaId(), s -> s));

        IDNumberTreeNode node = MemberReader.findScenaMemberByNum(modelNum, sceneNum);
        // Schema ids whose rates are shared for this scenario; their rows are stored under scene 0
        // and are fetched by the second query.
        Set<Long> shareIds = ExchangeRateShareSceneHelper.getRateShareIdsApplyScene(org2schemaId.values(),
                node.getId());

        QFilter modelqfilter = new QFilter("model", QCP.equals, modelId);
        QFilter scenarioqfilter = new QFilter("scene", QCP.equals, node.getId());
        QFilter yearfilter = new QFilter("fy", QCP.equals, baseData.getYear().id);
        QFilter periodfilter = new QFilter("period", QCP.equals, baseData.getPeriod().id);

        shareIds.stream().forEach(s -> {
            org2schemaId.computeIfPresent(s, (k, v) -> {
                return org2schemaId.remove(k);
            });
        });

        QFilter orgfilter = new QFilter("entity", QCP.in, org2schemaId.values());
        QFilter srcCurrencyfilter = new QFilter("source", QCP.equals, srcCurrency.id);
        QFilter cvtCurrencyfilter = new QFilter("target", QCP.equals, cvtCurrency.id);
        String selectFields = getSelectFields();
        QFilter[] queryqfilter = new QFilter[] { modelqfilter, scenarioqfilter, yearfilter, periodfilter, orgfilter,
                srcCurrencyfilter, cvtCurrencyfilter };

        // First pass: rows recorded under the real scenario for the non-shared schemas.
        DynamicObjectCollection ratedots = QueryServiceHelper.query("bcm_exchagerate", selectFields, queryqfilter);

        // Second pass, only when some schema is shared: the same filters but with scene 0 and the
        // shared schema ids. Its rows are appended to the first result, so one loop handles both.
        if (shareIds.size() > 0) {
            scenarioqfilter = new QFilter("scene", QCP.equals, 0L);
            orgfilter = new QFilter("entity", QCP.in, shareIds);

            queryqfilter = new QFilter[] { modelqfilter, scenarioqfilter, yearfilter, periodfilter, orgfilter,
                    srcCurrencyfilter, cvtCurrencyfilter };

            ratedots.addAll(QueryServiceHelper.query("bcm_exchagerate", selectFields, queryqfilter));
        }

        // Each row's "entity" value is a schema id and routes the row back to its RateSchema. For
        // example, orgs 11 and 12 both mapped to schema 500 give one row with entity 500, which is
        // added once to schema 500. The caller's currency numbers label the rate because both ends
        // are fixed.
        for (DynamicObject onerate : ratedots) {
            Long rateSchemeId = onerate.getLong("entity");
            RateModel rm = ExchangeQueryHelper.generateRateModel(onerate, node.getNumber(), srcCurrency.number,
                    cvtCurrency.number);
            RateSchema rateSchema = schemaId2Schema.get(rateSchemeId);
            rateSchema.addSrc2TgtRate(srcCurrency.number, cvtCurrency.number, rm);
        }
    }

    /**
     * 获得多种货币的汇率
     *
     * @param baseData
     * @param org2schemas 组织与汇率方案的对应关系
     * @param srcCurrency
     * @param cvtCurrency
     */
    public void queryExchange(BaseData baseData, Map<Long, RateSchema> org2schemas, Collection<SimpleVo> srcCurrency,
            Collection<SimpleVo> cvtCurrency) {
        Long modelId = baseData.getModel().id;
        String modelNum = MemberReader.findModelNumberById(modelId);
        String scenarioNum = baseData.getScene().number;
        // Id sets for IN filters. An empty collection leaves that currency unconstrained, as shown
        // below.
        Set<Long> srcIds = srcCurrency.stream().map(s -> s.id).collect(Collectors.toSet());
        Set<Long> tgtIds = cvtCurrency.stream().map(s -> s.id).collect(Collectors.toSet());
        Map<Long, Long> org2schemaId = new HashMap<Long, Long>(org2schemas.size());
        org2schemas.forEach((k, v) -> {
            org2schemaId.put(k, v.getRateSchemaId());
        });

        Set<RateSchema> rateSchemas = new HashSet<RateSchema>(org2schemas.values());

        Map<Long, RateSchema> schemaId2Schema = rateSchemas.stream()
                .collect(Collectors.toMap(s -> s.getRateSchemaId(), s -> s));

        IDNumberTreeNode node = MemberReader.findScenaMemberByNum(modelNum, scenarioNum);

        Set<Long> shareIds = ExchangeRateShareSceneHelper.getRateShareIdsApplyScene(org2schemaId.values(),
                node.getId());

        QFilter modelqfilter = new QFilter("model", QCP.equals, modelId);
        QFilter scenarioqfilter = new QFilter("scene", QCP.equals, node.getId());
        QFilter yearfilter = new QFilter("fy", QCP.equals, baseData.getYear().id);
        QFilter periodfilter = new QFilter("period", QCP.equals, baseData.getPeriod().id);
        shareIds.stream().forEach(s -> {
            org2schemaId.computeIfPresent(s, (k, v) -> {
                return org2schemaId.remove(k);
            });
        });
        QFilter cvtorgfilter = new QFilter("entity", QCP.in, org2schemaId.values());

        // The currency conditions are ANDed onto the model filter object itself. That object is
        // reused in the scene-0 query, so both passes honour them.
        if (!srcIds.isEmpty()) {
            modelqfilter.and(new QFilter("source", QCP.in, srcIds));
        }
        if (!tgtIds.isEmpty()) {
            modelqfilter.and(new QFilter("target", QCP.in, tgtIds));
        }

        String selectFields = getSelectFields();
        QFilter[] queryqfilter = new QFilter[] { modelqfilter, scenarioqfilter, yearfilter, periodfilter,
                cvtorgfilter };

        DynamicObjectCollection ratedots = QueryServiceHelper.query("bcm_exchagerate", selectFields, queryqfilter);
        if (shareIds.size() > 0) {
            scenarioqfilter = new QFilter("scene", QCP.equals, 0L);
            cvtorgfilter = new QFilter("entity", QCP.in, shareIds);

            queryqfilter = new QFilter[] { modelqfilter, scenarioqfilter, yearfilter, periodfilter, cvtorgfilter };

            ratedots.addAll(QueryServiceHelper.query("bcm_exchagerate", selectFields, queryqfilter));
        }

        // Several currency pairs can come back, so each row's own source and target numbers label
        // the rate instead of the caller's arguments.
        for (DynamicObject onerate : ratedots) {
            Long rateSchemeId = onerate.getLong("entity");
            String srcNum = onerate.getString("source.number"), tgtNum = onerate.getString("target.number");
            RateModel rm = ExchangeQueryHelper.generateRateModel(onerate, node.getNumber(), srcNum, tgtNum);
            RateSchema rateSchema = schemaId2Schema.get(rateSchemeId);
            rateSchema.addSrc2TgtRate(srcNum, tgtNum, rm);
        }
    }

    /**
     * 根据实体信息（上下文）获取对应的汇率方案
     *
     * @param baseData
     * @param curorg
     * @return pair result: 系统是否自动换算、汇率 id
     */
    public Pair<Boolean, Long> queryOrgRate(BaseData baseData, SimpleItem curorg) {
        // Adapts a SimpleItem into the SimpleVo form: number first, then id.
        SimpleVo org = new SimpleVo(curorg.getNumber(), curorg.getId());
        return queryOrgRate(baseData, org);
    }

    /**
     * 根据实体信息获取对应的汇率方案
     *
     * @param baseData
     * @param curorg
     * @return pair result: 系统是否自动换算、汇率 id
     */
    public Pair<Boolean, Long> queryOrgRate(BaseData baseData, Pair<Long, String> curorg) {
        // Pair.p1 carries the id and Pair.p2 the number, so the order is swapped when building the
        // SimpleVo.
        SimpleVo org = new SimpleVo(curorg.p2, curorg.p1);
        return queryOrgRate(baseData, org);
    }

    /**
     * 根据实体信息获取对应的汇率方案
     *
     * @param baseData
     * @param curorg
     * @return pair result: 系统是否自动换算、汇率 id
     */
    public Pair<Boolean, Long> queryOrgRate(BaseData baseData, SimpleVo curorg) {
        Long modelId = baseData.getModel().id;
        // Only the tree level is needed. An entity at level 2 always gets isautoconvert false in
        // the base-formula and preset branches, but not when a special rule matches.
        DynamicObject org = BusinessDataServiceHelper.loadSingle(curorg.id, "bcm_entitymembertree",
                "number, level");
        boolean isLevel2 = org.getInt("level") == 2;

        QFilter modelQfilter = new QFilter("model", QCP.equals, modelId);
        QFilter status = new QFilter("status", QCP.equals, "1");

        // 查询特定汇率
        List<DynamicObject> specialrates = new ArrayList<>(10);
        // Loads active rules (status "1") of this model from cache, sorted by executionorder
        // descending, so higher order values are tried first.
        BusinessDataServiceHelper
                .loadFromCache("bcm_specialrate", new QFilter[] { status, modelQfilter })
                .values().stream().sorted(new Comparator<DynamicObject>() {
                    @Override
                    public int compare(DynamicObject dy1, DynamicObject dy2) {
                        return dy2.getBigDecimal("executionorder").compareTo(dy1.getBigDecimal("executionorder"));
                    }
                })
                .forEach(o -> {
                    specialrates.add(o);
                });

        // LinkedHashMap keeps the descending order of the groups. For example, rules with orders
        // 30, 30 and 10 give {30:[a,b], 10:[c]}, and group 30 is evaluated before group 10.
        Map<Integer, List<DynamicObject>> seqGroup = new LinkedHashMap<>(specialrates.size());

        for (DynamicObject dy : specialrates) {
            Integer priority = dy.getInt("executionorder");
            List<DynamicObject> list = seqGroup.computeIfAbsent(priority, k -> new ArrayList<>(10));
            list.add(dy);
        }
        // 查询特定汇率 rateScheme>><isAutoConvert, exchangerate>
        Map<Long, Map<String, Object>> specialRateSchema = handleSeqRates(baseData, seqGroup, Lists.newArrayList(curorg.id));

        Map<String, Object> map = specialRateSchema.get(curorg.id);
        // A matching special rule wins outright, and its isautoconvert is taken as stored with no
        // level-2 override.
        if (map != null && map.size() > 0) {
            return new Pair<Boolean, Long>((Boolean) map.get("isautoconvert"), (Long) map.get("exchangerate"));
        }

        // 查询基础换算公式
        QFilter scenarioQfilter = new QFilter("scenario", QCP.equals, 0);

        DynamicObject baseFormula = BusinessDataServiceHelper.loadSingleFromCache("bcm_basecvtformula",
                "exchangerate.id, isautoconvert", new QFilter[] { modelQfilter, scenarioQfilter });

        if (baseFormula != null) {
            // The level-2 check overrides the formula's isautoconvert; the schema id comes from
            // the formula's exchangerate reference.
            return new Pair<Boolean, Long>(isLevel2 ? false : baseFormula.getBoolean("isautoconvert"),
                    baseFormula.getLong("exchangerate.id"));
        }
        // 查询特定实体（RatePreset）
        QFilter orgNumberQfilter = new QFilter("number", QCP.equals, RatePreset);
        DynamicObject presetorg = BusinessDataServiceHelper.loadSingleFromCache(
                "bcm_entitymembertree",
                "id, name, number", new QFilter[] { modelQfilter, orgNumberQfilter });

        // 【预设汇率方案】
        if (presetorg != null) {
            // The RatePreset entity's own id is returned as the schema id; auto-convert is true
            // except for level-2 entities.
            return new Pair<Boolean, Long>(isLevel2 ? Boolean.FALSE : Boolean.TRUE, presetorg.getLong("id"));
        }

        // Reached when no special rule matched, no base formula exists and no RatePreset entity
        // exists in the model.
        throw new CvtExchangeException(ResManager.loadKDString("找不到通用汇率方案。", "ExchangeQueryService_3", "fi-bcm-business", new Object[0]));
    }

    /**
     * 根据实体信息获取对应的汇率方案
     *
     * @param baseData
     * @param curorgs
     * @return
     */
    public Map<Long, Pair<Boolean, Long>> queryOrgRate(BaseData baseData, Collection<SimpleVo> curorgs) {
        // Batch form of queryOrgRate: the same three-step precedence, but resolved for all orgs at
        // once and keyed by org id.
        Map<Long, Pair<Boolean, Long>> result = new HashMap<Long, Pair<Boolean, Long>>();

        Long modelId = baseData.getModel().id;
        Set<Long> orgIds = curorgs.stream().map(s -> s.id).collect(Collectors.toSet());
        // Loads id and level of every requested org; the last argument sets the sort order of the
        // result.
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,number, level",
                new QFilter("id", QCP.in, orgIds).toArray(),
                "number, level");

        QFilter modelQfilter = new QFilter("model", QCP.equals, modelId);
        QFilter status = new QFilter("status", QCP.equals, "1");

        //1.查询特定汇率
        List<DynamicObject> specialrates = new ArrayList<>(10);
        BusinessDataServiceHelper
                .loadFromCache("bcm_specialrate", new QFilter[] { status, modelQfilter })
                .values().stream().sorted(new Comparator<DynamicObject>() {
                    @Override
                    public int compare(DynamicObject dy1, DynamicObject dy2) {
                        return dy2.getBigDecimal("executionorder").compareTo(dy1.getBigDecimal("executionorder"));
                    }
                })
                .forEach(o -> {
                    specialrates.add(o);
                });

        // 按优先序对候选汇率进行分组,同一序进行运算命中后将跳过更小序的优先运算。
        Map<Integer, List<DynamicObject>> seqGroup = new LinkedHashMap<>(specialrates.size());
        for (DynamicObject dy : specialrates) {
            Integer priority = dy.getInt("executionorder");
            List<DynamicObject> list = seqGroup.computeIfAbsent(priority, k -> new ArrayList<>(10));
            list.add(dy);
        }

        // 查询特定汇率 rateScheme<isAutoConvert, exchangerate>
        Map<Long, Map<String, Object>> specialRateSchema = handleSeqRates(baseData, seqGroup, orgIds);
        // LongUtil.toLong normalises the stored schema id before it is put into the result.
        specialRateSchema.forEach((k, v) -> {
            result.put(k, new Pair<Boolean, Long>((Boolean) v.get("isautoconvert"), LongUtil.toLong(v.get("exchangerate"))));
        });

        // Orgs already settled by a special rule are removed, so the fallbacks below only fill the
        // remaining ones.
        orgs.removeIf(s -> {
            return result.containsKey(s.getLong("id"));
        });

        //2.查询基础换算公式
        QFilter scenarioQfilter = new QFilter("scenario", QCP.equals, 0);
        DynamicObject baseFormula = BusinessDataServiceHelper.loadSingleFromCache("bcm_basecvtformula",
                "exchangerate.id, isautoconvert", new QFilter[] { modelQfilter, scenarioQfilter });

        // If a base formula exists it covers every remaining org and the method returns here; the
        // preset lookup is skipped.
        if (baseFormula != null) {

            for (DynamicObject s : orgs) {
                boolean isLevel2 = s.getInt("level") == 2;
                Pair<Boolean, Long> pair = new Pair<Boolean, Long>(isLevel2 ? false : baseFormula.getBoolean("isautoconvert"),
                        baseFormula.getLong("exchangerate.id"));
                result.put(s.getLong("id"), pair);
            }
            return result;
        }

        //3.查询特定实体（RatePreset）
        QFilter orgNumberQfilter = new QFilter("number", QCP.equals, RatePreset);
        DynamicObject presetorg = BusinessDataServiceHelper.loadSingleFromCache(
                "bcm_entitymembertree",
                "id, name, number", new QFilter[] { modelQfilter, orgNumberQfilter });

        // 【预设汇率方案】
        if (presetorg != null) {
            // Same as the single-org preset branch, applied to each org not yet resolved; level 2
            // again forces false.
            for (DynamicObject s : orgs) {
                boolean isLevel2 = s.getInt("level") == 2;
                Pair<Boolean, Long> pair = new Pair<Boolean, Long>(isLevel2 ? Boolean.FALSE : Boolean.TRUE,
                        presetorg.getLong("id"));
                result.put(s.getLong("id"), pair);
            }
            return result;
        }

        throw new CvtExchangeException(ResManager.loadKDString("找不到通用汇率方案。", "ExchangeQueryService_3", "fi-bcm-business", new Object[0]));
    }

    /**
     * Reads the dchangetype stored on the context's scenario member (from cache) and maps it to
     * DChangeTypeEnum.
     */
    public static DChangeTypeEnum queryScenarioInputChangType(ICvtContext ctx) {
        DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_scenemembertree",
                "dchangetype", new QFBuilder().add("id", QCP.equals, ctx.getScenarioVo().id).toArray());
        return DChangeTypeEnum.valueof(dyna.getString("dchangetype"));
    }

    /**
     * Walks the groups in descending execution order and stops at the first one whose result is
     * non-empty. In the batch case this means that once any org matches in a group, lower groups
     * are never checked for the others. For example, if group 30 matches org A only, org B skips
     * group 10 and falls through to the base formula or preset.
     */
    private Map<Long, Map<String, Object>> handleSeqRates(BaseData baseData,
            Map<Integer, List<DynamicObject>> seqRates, Collection<Long> orgIds) {
        for (List<DynamicObject> rates : seqRates.values()) {
            // Only non-empty groups are evaluated; an empty list could not produce a match.
            if (rates.size() >= 1) {
                Map<Long, Map<String, Object>> result = geMatchedRateScheme(baseData, rates, orgIds);
                if (result != null && !result.isEmpty()) {
                    return result;
                }
            }

        }
        return Collections.emptyMap();
    }

    /**
     * For each org, checks every rule of one group and records the rate schema and auto-convert
     * flag of the rules that match. An org with no match is left out of the result.
     */
    private Map<Long, Map<String, Object>> geMatchedRateScheme(BaseData baseData, List<DynamicObject> rates, Collection<Long> orgIds) {
        Map<Long, Map<String, Object>> result = new HashMap<Long, Map<String, Object>>(8);
        Long modelId = baseData.getModel().id;
        Long scenarioId = baseData.getScene().id;
        // All year ids of the model, passed to isApply for checking the rule's effective ranges.
        List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(modelId);

        for (Long orgId : orgIds) {
            Map<String, Object> rateScheme = new HashMap<>(4);
            // If the org is not in the entity tree, NotFoundTreeNode comes back; then only rules
            // without entry rows can match it.
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, orgId);
            rateLoop:
            for (DynamicObject rate : rates) {
                DynamicObjectCollection effectives = rate.getDynamicObjectCollection("effective");
                // A rule with no scenario applies to every scenario; otherwise its scenario id
                // must equal the context's scene id.
                if (!(rate.getDynamicObject("scenario") == null || rate.getDynamicObject("scenario").getLong("id") == scenarioId)) {
                    continue rateLoop;
                }
                // Rules whose effective ranges do not cover the context year and period are
                // skipped.
                if (!ConvertDifferenceHandle.isApply(baseData.getYear().id, baseData.getPeriod().id, effectives, yearIdsList)) {
                    continue;
                }
                DynamicObjectCollection entryentity = rate.getDynamicObjectCollection("entryentity");
                // A rule with no entry rows applies to every org. Like the member matches below,
                // it overwrites earlier puts, so the last matching rule in the group decides.
                if (entryentity.isEmpty()) {
                    rateScheme.put("exchangerate", rate.getDynamicObject("exchangerate").getLong("id"));
                    rateScheme.put("isautoconvert", rate.getBoolean("isautoconvert"));
                }
                for (DynamicObject member : entryentity) {
                    boolean isCustom = member.getDynamicObject("propertyid") != null;
                    Set<String> temp = new HashSet<String>(16);
                    // Expands the row's dimension member and range (membbound) into the member set
                    // it covers and collects the member numbers. A row with a propertyid is
                    // flagged as custom.
                    new MembRangeItem(
                            member.getDynamicObject("dimension").getString("membermodel"),
                            Long.valueOf(member.getLong("memberid")),
                            null, RangeEnum.getRangeByVal(member.getInt("membbound")),
                            isCustom, modelId
                    ).matchItems(c -> temp.add(c.number));
                    // The org matches the row only if its number is in the expanded set; for
                    // example, a range covering E01 and its children accepts E0101.
                    if (IDNumberTreeNode.NotFoundTreeNode == node || !temp.contains(node.getNumber())) {
                        continue;
                    }
                    rateScheme.put("exchangerate", rate.getDynamicObject("exchangerate").getLong("id"));
                    rateScheme.put("isautoconvert", rate.getBoolean("isautoconvert"));
                }
            }
            // Only orgs with at least one match are added, so an empty result tells handleSeqRates
            // to try the next group.
            if (rateScheme.size() > 0) {
                result.put(orgId, rateScheme);
            }
        }
        return result;
    }

}
