/*
 * Static helpers that find exchange-rate schemas and rate values for a model context (BaseData)
 * and its organisations. Each BaseData has one ModelRate, held in the common cache under
 * RATE_CACHE_PREFIX plus the BaseData string. Schema lookups check that ModelRate first; on a miss
 * they query ExchangeQueryService and write the result back. A single rate is found in three
 * steps: check the currencies, resolve the organisation's RateSchema, then ask the schema for the
 * source/target pair. Batch methods resolve schemas for many organisations first and then let the
 * service fill in their rates.
 */
package kd.fi.bcm.business.convert.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.exception.CvtExchangeException;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.fel.common.StringUtils;

public class ExchangeQueryHelper{

	/**
	 * One service instance shared by every static method; all database access here goes through it
	 * except the direct row lookup in generateRateModel.
	 */
	private static ExchangeQueryService service = new ExchangeQueryService();
	/**
	 * Both getModeRate and the clearRateCache overloads build keys from this prefix, so prefix
	 * invalidation drops every cached ModelRate whose key starts with the given text.
	 */
	public static final String RATE_CACHE_PREFIX = "ratecache_";

	/**
	 * Column list for the bcm_exchagerate lookup in generateRateModel; it names the ten numbered
	 * user-defined and BOY user-defined columns that generateRateModel's loop reads, so the two
	 * must change together.
	 */
	private static String getSelectFields() {
		String necessary = "beginyear,periodend,average,userdefine,boyaveragerate,boyuserdefinedrate"
				+ ",fromid,precision,entity.number";
		String userdefinedrate = "userdefinedrate1,userdefinedrate2,userdefinedrate3,userdefinedrate4,"
				+ "userdefinedrate5,userdefinedrate6,userdefinedrate7,userdefinedrate8,userdefinedrate9,userdefinedrate10";
		String boyuserdefinedrate =  "boyuserdefinedrate1,boyuserdefinedrate2,boyuserdefinedrate3,boyuserdefinedrate4,"
				+ "boyuserdefinedrate5,boyuserdefinedrate6,boyuserdefinedrate7,boyuserdefinedrate8,boyuserdefinedrate9,"
				+ "boyuserdefinedrate10";
		String joint = "entity,model,model.number,scene,fy,period,scene.number,fy.number,period.number";
		String return_triangle = "triangle";
		return necessary+","+userdefinedrate+","+boyuserdefinedrate+","+joint+","+return_triangle;
	}

	/**
	 * 模型下全部汇率
	 *
	 * @param baseData
	 * @return ModelRate
	 */
	public static ModelRate getModeRate(BaseData baseData) {
		// The key depends only on baseData.toString(), so two BaseData objects with equal strings
		// share one ModelRate.
		String key = RATE_CACHE_PREFIX + baseData.toString();
		// getOrLoad builds a new ModelRate only when the key is absent; later calls reuse it and
		// see every schema added to it.
		return (ModelRate) GlobalCacheServiceHelper.getCommonCache().getOrLoad(key,
				() -> new ModelRate(baseData));
	}

	/**
	 * 根据主体，查找汇率方案 1.判断是否有缓存， 2.有缓存则直接去缓存，否则建缓存，取不到则返回空rate
	 *
	 * @param baseData
	 * @param org
	 * @return RateSchema
	 */
	public static RateSchema getRateSchemaByOrg(BaseData baseData, SimpleVo org) {
		// Invalid input yields the shared empty schema instead of null, so getRateData can call
		// getRateModelBySrcTgt on the result without a null check.
		if (org == null || org.id == 0 || baseData == null || baseData == BaseData.EMPTY_BASEDATA) {
			return RateSchema.EMPTY_RATE_SCHEMA;
		}
		ModelRate modelRate = getModeRate(baseData);
		RateSchema schema = modelRate.getRateSchema(org.id);
		// A cached empty schema counts as a miss and triggers a live query below.
		if(schema != null && schema != RateSchema.EMPTY_RATE_SCHEMA){
			return schema;
		}
		// 实时查
		Pair<Boolean, Long> data = service.queryOrgRate(baseData, org);
		IDNumberTreeNode rateEntity = MemberReader.findEntityMemberById(baseData.getModel().id, data.p2);	// 可能找不到
		// An unresolved rate entity returns the empty schema without caching anything, so the next
		// call queries the database again.
		if(rateEntity == IDNumberTreeNode.NotFoundTreeNode){
			return RateSchema.EMPTY_RATE_SCHEMA;
		}
		schema = new RateSchema(baseData, rateEntity);
		// Caching here lets the next call for this org return at the modelRate.getRateSchema check
		// above.
		modelRate.addOrg2RateSchema(org, data.p1, schema);
		return schema;
	}

	/**
	 * 根据主体，查找汇率自动转换
	 *
	 * @param baseData
	 * @param org
	 * @return Boolean
	 */
	public static Boolean getAutoConvertByOrg(BaseData baseData, SimpleVo org) {
		// Unlike getRateSchemaByOrg, this has no null or empty guard; the ModelRate decides the
		// answer.
		ModelRate modelRate = getModeRate(baseData);
		return modelRate.getAutoConvertByOrg(org);
	}


	/**
	 * 主体相关的Rate
	 *
	 * @param baseData
	 * @param orgs
	 * @return
	 */
	public static Map<Long, RateSchema> getRateSchemaByOrgs(BaseData baseData, Collection<SimpleVo> orgs) {
		ModelRate modelRate = getModeRate(baseData);

		// One query covers every org; the loop records each org-to-rate-entity link in the
		// ModelRate.
		Map<Long, Pair<Boolean, Long>> data = service.queryOrgRate(baseData, orgs);
		// Collecting rate entities in a set means a schema shared by several orgs is built once.
		Set<SimpleVo> rateSet = new HashSet<>(orgs.size());
		for (SimpleVo org : orgs) {
			Long orgId = org.id;
			Pair<Boolean, Long> rate =  data.get(orgId);
			IDNumberTreeNode rateEntity = MemberReader.findEntityMemberById(baseData.getModel().id, rate.p2);	// 可能找不到
			rateSet.add(SimpleVo.newOne(rateEntity));
			modelRate.addOrgId2RateId(orgId, rate.p1, rate.p2);
		}

		rateSet.forEach(s->{
			RateSchema schema = new RateSchema(baseData, s);
			modelRate.addRateSchemas(schema);
		});
		// Returns the map held by the ModelRate itself, not a new map built from orgs.
		return modelRate.getorgId2Schemas();
	}

	/**
	 * 获取汇率数据，指定主体，源币种，目标币种，
	 * @param baseData
	 * @param orgId
	 * @param srcCurrency
	 * @param tgtCurrency 提前判断并校验币种是否合法，可减少无效数据库查询
	 * @return
	 */
	public static RateModel getRateData(BaseData baseData, Long orgId, String srcCurrency, String tgtCurrency){
		// An unknown org id returns the empty model before any rate query; a found id is paired
		// with its member number for the SimpleVo overload.
		IDNumberTreeNode node = MemberReader.findEntityMemberById(baseData.getModel().id, orgId);
		if(IDNumberTreeNode.NotFoundTreeNode == node){
			return RateModel.EMPTY_RATE_MODEL;
		}

		return getRateData(baseData, SimpleVo.newOne(node.getNumber(), orgId), srcCurrency, tgtCurrency);
	}

	/**
	 * 获取汇率数据，指定主体，源币种，目标币种，
	 * @param baseData
	 * @param org
	 * @param srcCurrency
	 * @param tgtCurrency 提前判断并校验币种是否合法，可减少无效数据库查询
	 * @return
	 */
	public static RateModel getRateData(BaseData baseData, SimpleVo org, String srcCurrency, String tgtCurrency){
		if (baseData == null || baseData == BaseData.EMPTY_BASEDATA) {
			return RateModel.EMPTY_RATE_MODEL;
		}
		// The source must exist in the process dimension and the target in the currency dimension;
		// if either is missing, the method returns before any schema lookup.
		if(MemberReader.findProcessMemberByNum(baseData.getCube(), srcCurrency) == IDNumberTreeNode.NotFoundTreeNode
				|| MemberReader.findCurrencyMemberByNum(baseData.getCube(), tgtCurrency) == IDNumberTreeNode.NotFoundTreeNode){
			return RateModel.EMPTY_RATE_MODEL;
		}

		RateSchema schema = getRateSchemaByOrg(baseData, org);
		return schema.getRateModelBySrcTgt(srcCurrency, tgtCurrency);
	}

	/**
	 * 获取汇率数据，指定主体，源币种，目标币种，
	 * @param baseData
	 * @param orgId
	 * @param srcCurrency
	 * @param tgtCurrency 提前判断并校验币种是否合法，可减少无效数据库查询
	 * @param iscurPeriod
	 * @return
	 */
	public static RateModel getRateData(BaseData baseData, Long orgId, String srcCurrency, String tgtCurrency, Boolean iscurPeriod){
		// false switches to the previous period's BaseData; a null flag throws
		// NullPointerException on unboxing.
		if(!iscurPeriod) {
			baseData = baseData.getPreBaseData();
		}
		RateModel rm = getRateData(baseData, orgId, srcCurrency, tgtCurrency);
		return rm;
	}

	/**
	 * 获取汇率数据，指定主体，源币种，目标币种，
	 * @param baseData
	 * @param org
	 * @param srcCurrency
	 * @param tgtCurrency 提前判断并校验币种是否合法，可减少无效数据库查询
	 * @param iscurPeriod
	 * @return
	 */
	public static RateModel getRateData(BaseData baseData, SimpleVo org, String srcCurrency, String tgtCurrency, Boolean iscurPeriod){
		// Same previous-period switch as the Long overload, for callers that already hold a
		// SimpleVo.
		if(!iscurPeriod) {
			baseData = baseData.getPreBaseData();
		}
		RateModel rm = getRateData(baseData, org, srcCurrency, tgtCurrency);
		return rm;
	}

	/**
	 * 查询汇率数据
	 *
	 * @param rateSchema
	 * @param srcCurrencyNum
	 *            节点编码
	 * @param cvtCurrencyNum
	 *            节点编码
	 * @return RateModel
	 */
	public static RateModel getRateData(RateSchema rateSchema, String srcCurrencyNum, String cvtCurrencyNum) {
		// Only a non-empty result is stored on the schema through addSrc2TgtRate; an empty result
		// is not stored, so a repeat call queries again.
		RateModel rm = service.queryExchange(rateSchema.getBaseData(), rateSchema.getRateEntity(),srcCurrencyNum, cvtCurrencyNum);
		if(rm == null || rm == RateModel.EMPTY_RATE_MODEL){
			return RateModel.EMPTY_RATE_MODEL;
		}
		rateSchema.addSrc2TgtRate(srcCurrencyNum, cvtCurrencyNum, rm);
		return rm;
	}

	/**
	 * 查询多主体汇率数据.
	 * @param baseData
	 * @param orgs
	 * @param srcCurrency
	 * @param tgtCurrency
	 * @return
	 */
	public static Map<Long, RateModel> getMultiRateData(BaseData baseData, Collection<SimpleVo> orgs,
			String srcCurrency,	String tgtCurrency) {
		// Null baseData or a blank currency returns a new, mutable, empty map.
		if (baseData == null || StringUtils.isBlank(srcCurrency) || StringUtils.isBlank(tgtCurrency)) {
			return new HashMap<Long, RateModel>();
		}
		Map<Long, RateSchema> org2schemas = getRateSchemaByOrgs(baseData, orgs);

		String modelNum  = baseData.getCube();
		IDNumberTreeNode src = MemberReader.findProcessMemberByNum(modelNum, srcCurrency);
		IDNumberTreeNode tgt = MemberReader.findCurrencyMemberByNum(modelNum, tgtCurrency);
		// The service fills the schemas in place and its return value is unused; rates are read
		// back from each schema below.
		service.queryExchange(baseData, org2schemas, SimpleVo.newOne(src), SimpleVo.newOne(tgt));

		Map<Long, RateModel> org2rate = new HashMap<>(org2schemas.size());
		org2schemas.forEach((k,v)->{
			RateModel rateModel = v.getRateModelBySrcTgt(srcCurrency, tgtCurrency);
			// Orgs whose schema has no rate for the pair are left out, so the result can have
			// fewer keys than orgs.
			if(rateModel != null){
				org2rate.put(k, rateModel);
			}
		});
		return org2rate;
	}




	/**
	 * @param baseData
	 * @param orgIds
	 * @param srcCurrencys
	 * @param tgtCurrencys
	 * @return
	 */
	public static Map<Long, RateSchema> getMultiRateDatasByOrgIds(BaseData baseData, Collection<Long> orgIds,
			Collection<String> srcCurrencys,
			Collection<String> tgtCurrencys) {

		Collection<SimpleVo> orgVos = new HashSet<>(orgIds.size());
		Long modelId = baseData.getModel().id;
		orgIds.forEach(s->{
			// Each id becomes a SimpleVo from its entity node, even when the node is the not-found
			// node.
			IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, s);
			orgVos.add(SimpleVo.newOne(node));
		});
		return getMultiRateDatas(baseData, orgVos, srcCurrencys, tgtCurrencys);
	}

	/**
	 * 查询多套汇率方案，多个币种的汇率数据。
	 * @param baseData
	 * @param orgs
	 * @param srcCurrencys 为null时按空集合处理
	 * @param tgtCurrencys 为null时按空集合处理
	 * @return
	 */
	public static Map<Long, RateSchema> getMultiRateDatas(BaseData baseData, Collection<SimpleVo> orgs,
			Collection<String> srcCurrencys, Collection<String> tgtCurrencys) {
		// Null currency collections are treated as empty, so the service is still called with
		// empty lists.
		if(srcCurrencys == null){
			srcCurrencys = new ArrayList<>();
		}
		if(tgtCurrencys == null){
			tgtCurrencys = new ArrayList<>();
		}
		Map<Long, RateSchema> org2schemas = getRateSchemaByOrgs(baseData, orgs);
		// Uses the model number looked up from the model id, whereas getMultiRateData uses
		// baseData.getCube().
		String modelNum = MemberReader.findModelNumberById(baseData.getModel().id);
		List<SimpleVo> svos = new ArrayList<>(srcCurrencys.size());
		List<SimpleVo> tvos = new ArrayList<>(tgtCurrencys.size());
		srcCurrencys.forEach(s->{
			IDNumberTreeNode src = MemberReader.findProcessMemberByNum(modelNum, s);
			svos.add(SimpleVo.newOne(src.getNumber(), src.getId()));
		});
		tgtCurrencys.forEach(s->{
			IDNumberTreeNode tgt = MemberReader.findCurrencyMemberByNum(modelNum, s);
			tvos.add(SimpleVo.newOne(tgt.getNumber(), tgt.getId()));
		});

		// Rates are written into the schemas in org2schemas, which is returned so callers read
		// them per org.
		service.queryExchange(baseData, org2schemas, svos, tvos);
		return org2schemas;
	}

	/**
	 * 根据数据 生成汇率
	 *
	 * @param ratedot
	 * @return RateModel
	 */
	public static RateModel generateRateModel(DynamicObject ratedot, String sceneNumber,
			String srcNum, String tgtNum) {

		DynamicObject rightObj = null;
		boolean isMultiply;
		// A fromid of 0 means the row holds its own rates (isMultiply true). Otherwise the rates
		// come from the row with that id and isMultiply is false.
		long fromId = ratedot.getLong("fromid");
		if (fromId == 0) {
			rightObj = ratedot;
			isMultiply = true;
		} else {
			isMultiply = false;
			QFilter qfilter = new QFilter("id", "=", fromId);
			rightObj = QueryServiceHelper.queryOne("bcm_exchagerate", getSelectFields(), new QFilter[] { qfilter });
			// A missing referenced row throws CvtExchangeException with a localized message rather
			// than returning an empty model.
			if (rightObj == null) {
				throw new CvtExchangeException(
						ResManager.loadKDString("汇率数据有误", "ExchangeQueryService_1", "fi-bcm-business", new Object[0]));
			}
		}
		// Holds 6 named rates plus 10 BOY user-defined and 10 user-defined rates, 26 entries in
		// all, within the initial capacity of 32.
		Map<String, BigDecimal> rateMap =  new HashMap<>(32);
		rateMap.put("BOYRate", rightObj.getBigDecimal("beginyear"));
		rateMap.put("BOYAverageRate", rightObj.getBigDecimal("boyaveragerate"));
		rateMap.put("BOYUserdefinedRate", rightObj.getBigDecimal("boyuserdefinedrate"));
		rateMap.put("ClosingRate", rightObj.getBigDecimal("periodend"));
		rateMap.put("AverageRate", rightObj.getBigDecimal("average"));
		rateMap.put("UserdefinedRate", rightObj.getBigDecimal("userdefine"));
		// For example, i = 3 maps column userdefinedrate3 to key "UserdefinedRate3".
		for(int i=1; i<=10; i++){
			rateMap.put("BOYUserdefinedRate"+i, rightObj.getBigDecimal("boyuserdefinedrate"+i));
			rateMap.put("UserdefinedRate"+i, rightObj.getBigDecimal("userdefinedrate"+i));
		}
		// Rates, precision and entity.number come from rightObj, which is the referenced row when
		// fromid is set.
		RateModel ratemodel = new RateModel(
				rightObj.getBigDecimal("beginyear"), rightObj.getBigDecimal("boyaveragerate"),
				rightObj.getBigDecimal("boyuserdefinedrate"), rightObj.getBigDecimal("periodend"),
				rightObj.getBigDecimal("average"), rightObj.getBigDecimal("userdefine"),
				rateMap,
				isMultiply, rightObj.getInt("precision"), rightObj.getString("entity.number"));
		// The tag is taken from the original row, not rightObj, and joins model, scene, year,
		// period, entity, source and target numbers with no separator.
		ratemodel.setTag(ratedot.getString("model.number") + sceneNumber + ratedot.getString("fy.number")
				+ ratedot.getString("period.number") + ratedot.getString("entity.number") + srcNum + tgtNum);
		return ratemodel;
	}




	/**
	 * 根据模版数据清除缓存
	 *
	 * @param baseData
	 */
	public static void clearRateCache(BaseData baseData) {
		// Prefix invalidation also removes any cached key that merely begins with this BaseData's
		// string.
		String key = RATE_CACHE_PREFIX + baseData.toString();
		CacheGenFactory.getCommonCache().invalidateStartsWithKey(key);
	}

	/**
	 * 根据模型编码清除缓存
	 *
	 * @param modelNum
	 */
	public static void clearRateCache(String modelNum) {
		// Drops every rate cache whose key starts with the prefix followed by this model number.
		String key = RATE_CACHE_PREFIX + modelNum;
		CacheGenFactory.getCommonCache().invalidateStartsWithKey(key);
	}
	


	/**
	 * 获取汇率数据
	 * 
	 * @param baseData
	 * @param org
	 * @param srcCurrency  本位币
	 * @param tgtCurrency
	 * @param iscurPeriod
	 * @return
	 */

	public static RateModel getRateModel(BaseData baseData, SimpleVo org, String srcCurrency, String tgtCurrency, Boolean iscurPeriod) {
		// Same previous-period switch as the five-argument getRateData overload; a null flag also
		// fails on unboxing.
		if (!iscurPeriod) {
			// 获取上一期
			baseData = baseData.getPreBaseData();
		}

		RateModel rm = getRateData(baseData, org, srcCurrency, tgtCurrency);
		return rm;
	}

	/**
	 * @param modelId
	 * @param sceneId
	 * @param fyId
	 * @param periodId
	 * @param curorg
	 * @return
	 */
	public static Boolean getAutoConvert(Long modelId, Long sceneId, Long fyId, Long periodId, SimpleVo curorg) {
		// Rebuilds the context from member ids in the scenario, year and period dimensions, then
		// follows the cached ModelRate path.
		IDNumberTreeNode snode = MemberReader.findScenaMemberById(modelId, sceneId);
		IDNumberTreeNode fnode = MemberReader.findFyMemberById(modelId, fyId);
		IDNumberTreeNode pnode = MemberReader.findPeriodMemberById(modelId, periodId);
		BaseData baseData = new BaseData(modelId, snode, fnode, pnode);

		return getAutoConvertByOrg(baseData, curorg);
	}
	
	
	
	/**
	 * @param baseData
	 * @param orgId
	 * @return
	 */
	public static Boolean getAutoConvert(BaseData baseData, Long orgId) {
		// The entity node is wrapped as found; a not-found node is passed on unchanged.
		IDNumberTreeNode enode = MemberReader.findEntityMemberById(baseData.getModel().id, orgId);	
		return getAutoConvertByOrg(baseData, SimpleVo.newOne(enode));
	}

	/**
	 * @param baseData
	 * @param curorg
	 * @return
	 */
	public static Pair<Boolean, Long> queryOrgRate(BaseData baseData, SimpleVo curorg) {

		// A direct service query, with no caching in ModelRate.
		return service.queryOrgRate(baseData, curorg);
	}

	/**
	 * @param baseData
	 * @param curorgs
	 * @return
	 */
	public static Map<Long, Pair<Boolean, Long>> queryOrgRate(BaseData baseData, Collection<SimpleVo> curorgs) {
		return service.queryOrgRate(baseData, curorgs);
	}

	/**
	 * @param modelId
	 * @param sceneId
	 * @param fyId
	 * @param periodId
	 * @param curorgs
	 * @return
	 */
	public static Map<Long, Pair<Boolean, Long>> queryOrgRate( Long modelId, Long sceneId, Long fyId, Long periodId, Collection<SimpleVo> curorgs) {
		// Builds BaseData the same way as getAutoConvert, then queries every org in one call
		// without caching.
		IDNumberTreeNode snode = MemberReader.findScenaMemberById(modelId, sceneId);
		IDNumberTreeNode fnode = MemberReader.findFyMemberById(modelId, fyId);
		IDNumberTreeNode pnode = MemberReader.findPeriodMemberById(modelId, periodId);
		BaseData baseData = new BaseData(modelId, snode, fnode, pnode);
		return service.queryOrgRate(baseData, curorgs);
	}

}
