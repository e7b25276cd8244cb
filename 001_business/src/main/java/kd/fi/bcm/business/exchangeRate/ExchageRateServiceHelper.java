/*
 * Keeps consolidation exchange rates in step between the bcm_exchagerate records and the OLAP
 * cube, and runs enabled rate formulas over them. Rate values reach the cube through
 * saveExchangeRate or saveExchangeRate4Rows. Both turn a rate property into an Account member
 * through the shared columns map and address cells by source process and target currency.
 * calcaluateRateFormula loads the writable organisations and narrows them to those with open
 * periods. It then loads their rates through getExchangeRateData, lets a RateFormulaProvider hold
 * the rows while each formula rewrites one rate column, and saves each changed organisation.
 * sysImportRate merges an imported source-by-target table of period-end rates into the existing
 * records, creating missing ones with generateRowData, inside one transaction.
 */
package kd.fi.bcm.business.exchangeRate;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.ctx.RateFormulaProvider;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.util.QCfilterUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.PeriodTypeEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 汇率规划辅助工具
 * */
public class ExchageRateServiceHelper {

	/**
	 * Maps the lower-case rate property names used on rate records to the Account members at
	 * positions 2 to 7 of PresetConstant.ACCOUNT_MEMS; the static block fills it once and the code
	 * only reads it afterwards.
	 */
	private static Map<String, String> columns = new HashMap<>();

	static{
		columns.put("beginyear",PresetConstant.ACCOUNT_MEMS.get(2));
		columns.put("periodend",PresetConstant.ACCOUNT_MEMS.get(3));
		columns.put("average",PresetConstant.ACCOUNT_MEMS.get(4));
		columns.put("userdefine",PresetConstant.ACCOUNT_MEMS.get(5));
		columns.put("boyaveragerate",PresetConstant.ACCOUNT_MEMS.get(6));
		columns.put("boyuserdefinedrate",PresetConstant.ACCOUNT_MEMS.get(7));
	}

	/**
	 * Writes one rate into a single cube cell: Account is the member mapped from property, Process
	 * is the row's source number and Currency is its target number, while the caller's pairs fix
	 * every other dimension. property must be a key of columns, otherwise the Account coordinate
	 * is null.
	 */
	public static void saveExchangeRate(List<Pair<String, String>> pairs, DynamicObject row,String property,BigDecimal rate,String modelNumber) {
		SaveCommandInfo info = new SaveCommandInfo();
		addFiexdDimension(info, pairs);
		info.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		String[] dimKey = { DimTypesEnum.ACCOUNT.getNumber(), DimTypesEnum.PROCESS.getNumber(),
				DimTypesEnum.CURRENCY.getNumber() };
		info.setDimensions(dimKey);
		String[] rowDomain = new String[3];
		rowDomain[0] = columns.get(property);
		rowDomain[1] = row.getDynamicObject("source").getString("number");
		rowDomain[2] = row.getDynamicObject("target").getString("number");
		CellSet cellSets = new CellSet(dimKey , new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		cellSets.setFromQuery(false);
		cellSets.set(rowDomain, FacTabFieldDefEnum.FIELD_MONEY.getField(),rate);
		OlapServiceHelper.saveData(info, cellSets,modelNumber);
	}
	
	/**
	 * Writes or clears one rate column for many rate rows across several scenarios in one cube
	 * save. Account is fixed for the whole batch, so each cell is keyed only by source, target and
	 * scenario; two rows and three scenes give six cells, and an empty scene set writes no cells.
	 */
	public static void  saveExchangeRate4Rows(List<Pair<String, String>> pairs,List< DynamicObject> rows,String property,String modelNumber,boolean isDelete,Set<String> sceneNumbers,OlapSourceEnum sourceEnum){
		if(rows.isEmpty()) return;
		SaveCommandInfo info = new SaveCommandInfo();
		addFiexdDimension(info, pairs);
		// A property that is not a key of columns is used as the Account member number itself, so
		// user-defined rate accounts pass straight through.
		String account = columns.get(property);
		account = account == null ? property : account;
		info.addfixedDimension(new String[] { DimTypesEnum.ACCOUNT.getNumber(), account});
		info.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		OlapCommandUtil.addSourceMeasure(modelNumber, info, sourceEnum);
		List<String> dimKeys = Lists.newArrayList(DimTypesEnum.PROCESS.getNumber(),
				DimTypesEnum.CURRENCY.getNumber(),DimTypesEnum.SCENARIO.getNumber());
		info.setDimensions(dimKeys.toArray(new String[0]));
		CellSet cellSets = new CellSet(dimKeys.toArray(new String[0]) , new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		for(String scenenum : sceneNumbers) {
			for(DynamicObject row : rows) {
				List<String> rowDomain = Lists.newArrayList();
				rowDomain.add(row.getDynamicObject("source").getString("number"));
				rowDomain.add(row.getDynamicObject("target").getString("number"));
				rowDomain.add(scenenum);
				// Deleting writes a null money value into each cell instead of the row's rate.
				if(isDelete) {
					cellSets.set(rowDomain.toArray(new String[0]), FacTabFieldDefEnum.FIELD_MONEY.getField(),null);
				}else {
					// The record field is read by the lower-cased property and rounded half-up to
					// 15 decimals, e.g. 0.1234567890123456 becomes 0.123456789012346.
					cellSets.set(rowDomain.toArray(new String[0]), FacTabFieldDefEnum.FIELD_MONEY.getField(),row.getBigDecimal(property.toLowerCase(Locale.ENGLISH)).setScale(15, RoundingMode.HALF_UP));
				}
			}
		}
		OlapServiceHelper.saveData(info, cellSets,modelNumber,false);
	}
	
	/**
	 * Each pair becomes one fixed dimension, with p1 as the dimension number and p2 as the member
	 * number.
	 */
	private static void addFiexdDimension(SaveCommandInfo info,List<Pair<String, String>> pairs ) {
		for(Pair<String, String> t : pairs) {
			info.addfixedDimension(new String[] { t.p1, t.p2 } );
		}
	}

	/**
	 * Adds the condition that hides exchange-rate planning members for the given member model:
	 * exchange-rate organisations for the entity tree, actual versions for the version member
	 * list, and nothing for the version permission tree. The method returns nothing, so the
	 * condition reaches the caller only through the filter object; a null filter is ignored.
	 */
	public static void delExchangeRatePlanFilter(QFilter filter,String membermodel){
		if(filter == null) return;
		if("bcm_entitymembertree".equals(membermodel)){//组织
			filter.and(new QFilter("isexchangerate", "=", "0"));
		}else if("bcm_eb_versionmember".equals(membermodel)){//版本
			filter.and(new QFilter("isactual", "!=", "1"));
		}else if("bcm_eb_versionmembertree".equals(membermodel)){ //版本perm
		}
	}

	/**
	 * Returns true when the organisation id has at least one direct child that is not an
	 * exchange-rate organisation; one matching row is enough.
	 */
	public static boolean ifOrgHaveChildExceptExc(Object id) {
		boolean isFalse = false;
		QFBuilder qf = new QFBuilder();
		qf.add("parent", "=", id);
		qf.add("isexchangerate", "=", isFalse);
		Object obj = QueryServiceHelper.queryOne("bcm_entitymembertree", "id" , qf.toArray());

		return obj != null;
	}
	
	/**
	 * Collects the model's user-defined rate accounts, keyed by number: the direct children of the
	 * Account member ExchangeRate whose numbers pass isuserdefinedAcct. A zero model id or a
	 * missing ExchangeRate member gives an empty map.
	 */
	public static Map<String,IDNumberTreeNode> getUserdefinedrateAccount(long modelId){
		if(modelId != 0) {
			String modelNum = MemberReader.findModelNumberById(modelId);
			IDNumberTreeNode accountNode = MemberReader.findMemberByNumber(modelNum, "Account", "ExchangeRate");
			if(accountNode != IDNumberTreeNode.NotFoundTreeNode) {
				// toMap throws if two children share a number.
				return accountNode.getBaseTreeNode().getChildren().stream().filter(e -> isuserdefinedAcct(e.getNumber())).collect(Collectors.toMap(k -> k.getNumber(), v -> v));
			}
		}
		return Collections.emptyMap();

	}
	
	/**
	 * Tells whether a number is a numbered user-defined rate account. The bare names
	 * BOYUserdefinedRate and UserdefinedRate give false, anything else starting with either gives
	 * true (e.g. UserdefinedRate3), and all other numbers give false. acctNumber must not be null.
	 */
	public static boolean isuserdefinedAcct(String acctNumber) {
		if("BOYUserdefinedRate".equals(acctNumber) || "UserdefinedRate".equals(acctNumber)){
			return false;
		}
		if(acctNumber.startsWith("BOYUserdefinedRate") || acctNumber.startsWith("UserdefinedRate")) {
			return true;
		}
		return false;
	}

	/**
	 * Variant for numbers that are already lower-cased. The bare names are rejected in any case,
	 * but the prefix test matches only the lower-case prefixes, so userdefinedrate3 gives true
	 * while UserdefinedRate3 gives false.
	 */
	public static boolean isuserdefinedAcctWithIgnoreCase(String acctNumber) {
		if("BOYUserdefinedRate".equalsIgnoreCase(acctNumber) || "UserdefinedRate".equalsIgnoreCase(acctNumber)){
			return false;
		}
		if(acctNumber.startsWith("BOYUserdefinedRate".toLowerCase(Locale.ENGLISH)) || acctNumber.startsWith("UserdefinedRate".toLowerCase(Locale.ENGLISH))) {
			return true;
		}
		return false;
	}
	/**
	 * Lower-cased numbers of the model's user-defined rate accounts, computed once per thread and
	 * model through ThreadCache under a key built from the method name and the model id.
	 */
	public static Set<String> getUserdefinedrateAccountIgnoreCase(long modelId){
		return ThreadCache.get("getUserdefinedrateAccountIgnoreCase" + modelId, () -> getUserdefinedrateAccount(modelId).keySet().stream().map(e -> e.toLowerCase(Locale.ENGLISH)).collect(Collectors.toSet()));
	}
	/**
	 * Map from lower-cased number to name for the same accounts, cached per thread and model; when
	 * two numbers differ only in case, the first name found is kept.
	 */
	public static Map<String,String> getUserdefinedrateNum2NameIgnoreCase(long modelId){
		return ThreadCache.get("getUserdefinedrateNum2NameIgnoreCase" + modelId, () -> getUserdefinedrateAccount(modelId).values().stream().collect(Collectors.toMap(k -> k.getNumber().toLowerCase(Locale.ENGLISH), v -> v.getName(),(v1,v2) -> v1)));
	}

	/**
	 * Runs every enabled rate formula of the model, in executionorder, against the current
	 * scenario, year and period rates of writable organisations whose periods are open. It then
	 * saves each changed organisation's rows, recomputes its triangle rates and pushes the changed
	 * columns to the cube. Per-row formula errors and per-organisation save errors are gathered in
	 * the result instead of stopping the run, and the result data is the comma-joined numbers of
	 * the organisations marked as changed.
	 */
	public static ResultBox calcaluateRateFormula(FixedItem ctx) {
		QFilter qFilter = new QFilter("model", "=", ctx.getModelId());
		qFilter.and("status","=","1");
		Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_rateformula").getAllFields().keySet();
		DynamicObject[] ratesconfig = BusinessDataServiceHelper.load("bcm_rateformula", String.join(",", fields), qFilter.toArray(),"executionorder");
		ResultBox result = ResultBox.of();
		//启用公式数量为0则直接返回
		if(ratesconfig.length == 0) {
			return result; 
		}
		// The provider serves as the formula's external data source and also holds the rate rows;
		// setCurobj tells it which row a formula evaluation works on.
		ICalContext calctx = new CalContext(ctx.getModelNum(),ctx.getModelId(),ctx.getFyId(),ctx.getPeriodId(),ctx.getScenarioId());
		CalculateService calculateService = new CalculateService(calctx);
		RateFormulaProvider provider = new RateFormulaProvider(calctx);
		calculateService.get_ctx().setExternalDataProvider(provider);
		//处理在公式下维护的汇率列
		Set<String> ratefields = EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields().keySet();
		// Writable organisations are the model's exchange-rate organisations, minus those the user
		// can only read or cannot see; two organisations with the same number make the
		// number-keyed map throw.
		DynamicObjectCollection writeRateSchemas = getWriteRateSchema(ctx.getModelId());
		Map<Long, String> writeEntityId2Numbers = writeRateSchemas.stream().collect(Collectors.toMap(s -> s.getLong("id"), s -> s.getString("number")));
		Map<String, Long> writeEntityNumbers2Id = writeRateSchemas.stream().collect(Collectors.toMap(s -> s.getString("number"), s -> s.getLong("id")));
		Set<String> openPeriodOrgs = new HashSet<>(writeEntityId2Numbers.values());
		// 对组织进行是否开启期间的过滤
		if(ConfigServiceHelper.getBoolParam(ctx.getModelId(), "CM012")) {
			openPeriodOrgs = PeriodSettingHelper.batchSelectPeriodStatusOpen(ctx.getModelId(),new HashSet<>(writeEntityId2Numbers.values()),ctx.getScenarioId(),ctx.getFyId(),ctx.getPeriodId(),"datastatus");
			
		}
		// The writable organisations left out here form nowriteNumbers, which is used to report
		// and skip formulas aimed at closed periods.
		Set<Long> openPeriodIds = openPeriodOrgs.stream().map(s -> writeEntityNumbers2Id.get(s)).collect(Collectors.toSet());
		Set<String> nowriteNumbers = new HashSet<>(writeEntityId2Numbers.values());
		nowriteNumbers.removeAll(openPeriodOrgs);
		// Type 0 is passed to the year and period filter for this load; an empty load ends the run
		// with an empty result.
		Map<Object, DynamicObject> data = getExchangeRateData(ctx,"0",openPeriodIds,ratefields);
		if(data.size() == 0) {
			return result;
		}
		// Rows are grouped per organisation and sorted by fromid before the provider gets them, so
		// formulas see each organisation's rates in a stable order.
		Map<Long, List<DynamicObject>> entity2rates = data.values().stream().collect(Collectors.groupingBy(s -> s.getLong("entity.id")));
		Map<Long,List<DynamicObject>> sortedRates = new HashMap<Long,List<DynamicObject>>(entity2rates.size());
		entity2rates.forEach((a,b) -> {
			sortedRates.put(a, b.stream().sorted(Comparator.comparing(s -> s.getLong("fromid"))).collect(Collectors.toList()));
		});
		provider.setOriginData(sortedRates);
		Set<Long> changedEntityIds = new HashSet<Long>(entity2rates.size());
		Set<String> changeCols = new HashSet<>(16);
		// Each formula config first picks its organisation. No organisation means it runs with
		// orgId 0 and marks every open organisation as changed; a closed organisation is reported
		// and skipped.
		Arrays.stream(ratesconfig).forEach(realconfig -> {
			Long entityId = realconfig.getLong("entity.id");
			String entityNum = realconfig.getString("entity.number");
			//标识没有组织参与计算
			if(!LongUtil.isvalidLong(entityId)) {
				result.add(String.format(ResManager.loadKDString("计算公式中汇率组织%1$s期间关闭不参与计算。","ExchageRateServiceHelper_1", "fi-bcm-business", new Object[0]),String.join(",", nowriteNumbers)));
				calctx.setProperty("orgId", 0L);
				changedEntityIds.addAll(openPeriodIds);
			}else {
				//如果组织没有开启期间,则不计算,标识没有组织参与计算
				if(nowriteNumbers.contains(entityNum)) {
					result.add(String.format(ResManager.loadKDString("计算公式中汇率组织%1$s期间关闭不参与计算。","ExchageRateServiceHelper_1", "fi-bcm-business", new Object[0]),entityNum));
					return;
				}
				calctx.setProperty("orgId", entityId);
				changedEntityIds.add(entityId);
			}
			//指定组织的期间未开启则不参与计算
			if(LongUtil.isvalidLong(entityId) && !openPeriodIds.contains(entityId)) {
				return;
			}
			List<DynamicObject> mainData = provider.getMainData();
			String formula = realconfig.getString("formula");
			String account = realconfig.getString("account.number");
			// The formula's account is turned into the rate field it writes, and that field is
			// remembered so that only the changed columns are sent to the cube.
			String realnumber = ExchangeRateShareSceneHelper.getRealRateNumber(account);
			changeCols.add(realnumber);
			for(DynamicObject cur : mainData) {
				// Rows with a triangle value are left alone; calcTriangleRate recomputes their
				// rates during the save.
				if(StringUtils.isNotEmpty(cur.getString("triangle"))){
					continue;
				}
				Object val = cur.getBigDecimal(realnumber);
				int precison = RateFormulaProvider.getPrecision(cur);
				try {
					// An empty formula clears the column to null. A result that is itself an
					// Exception is rethrown so that it reaches the catch along with other
					// failures.
					if(!StringUtils.isEmpty(formula)) {
						provider.setCurobj(cur);
						val = calculateService.singleCalculate(formula);
						//计算单个发生异常不影响整体计算,将异常抛出进行汇总返回。
						if(val instanceof Exception) {
							throw new Exception(((Exception)val).getMessage());
						}
					}else {
						val = null;
					}
				}catch(Exception e) {
					// The message quotes the formula, the account and the value held when it
					// failed, and the row keeps its previous value so that one bad row doesn't
					// stop the rest.
					String info = String.format(ResManager.loadKDString("计算公式%1$s,科目%2$s,原值为%3$s时,报错%4$s","ExchageRateServiceHelper_0", "fi-bcm-business", new Object[0]),formula,account,val,e.getMessage());
					result.addError(info);
					val = cur.getBigDecimal(realnumber);
				}
				// Decimal results are rounded half-up to the row's own precision, e.g. 1.23456 at
				// precision 4 is stored as 1.2346; other values are stored unchanged.
				Object realval = val instanceof BigDecimal ? ((BigDecimal) val).setScale(precison, RoundingMode.HALF_UP) : val;
				cur.set(realnumber, realval);	
				//联动更新mutual相关字段的值
				DynamicObject mutual = provider.getMutualObj(cur.getLong("id"));
				// The reverse-direction row gets the reciprocal of the unrounded value.
				updateMutual(mutual,realnumber,val);
			}
		});
		//批量统一保存数据
		provider.getOriginData().forEach((k,v) -> {
			if(!changedEntityIds.contains(k)) {
				return;
			}
			IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(ctx.getModelId(),k);
			FixedItem savectx = FixedItem.newOne(ctx.getModel(), ctx.getScenario(), ctx.getFy(), ctx.getPeriod(), SimpleItem.newOne(k,entityNode.getNumber()));
			try {
				SaveServiceHelper.update(v.toArray(new DynamicObject[0]));
				ExchangeRateShareSceneHelper.calcTriangleRate(savectx);
				ExchangeRateShareSceneHelper.saveOlap4Rows(v,false,ctx,Lists.newArrayList(changeCols),OlapSourceEnum.S1);
			}catch(Exception e) {
				String info = String.format(ctx.getInfo() + e.getMessage());
				result.addError(info);
			}
		});
		result.setData(changedEntityIds.stream().map(s -> writeEntityId2Numbers.get(s)).collect(Collectors.joining(",")));
		return result;
	}
	
	/**
	 * Keeps the reverse rate in step: null clears it, zero stays zero so there is no division by
	 * zero, and any other decimal becomes 1 divided by it at the mutual row's precision, e.g. 4 at
	 * precision 4 gives 0.2500. A missing mutual row or a non-decimal value changes nothing.
	 */
	private static void updateMutual(DynamicObject mutual,String realnumber,Object val) {
		if(mutual == null) {
			return;
		}
		int precison = RateFormulaProvider.getPrecision(mutual);
		if(val == null) {
			mutual.set(realnumber, null);
		}else if(val instanceof BigDecimal) {
			BigDecimal data = (BigDecimal)val;
			if(data.compareTo(BigDecimal.ZERO) == 0) {
				mutual.set(realnumber, BigDecimal.ZERO);
			}else {
				mutual.set(realnumber, BigDecimal.ONE.divide((BigDecimal)val,precison,RoundingMode.HALF_UP));
			}
		}
		
	}
	/**
	 * Loads rate records for the given organisations, keyed by primary key. Organisations that
	 * share rates for this scenario read the shared rows stored under scene 0, and the rest read
	 * rows stored under the scenario itself; type is passed on to the year and period filter.
	 */
	private static Map<Object, DynamicObject> getExchangeRateData(FixedItem ctx, String type, Set<Long> writeEntityIds,Collection<String> ratefields) {
		Map<Object, DynamicObject> data = new HashMap<>(8);
		Long modelId = ctx.getModelId();
		String modelNum = MemberReader.findModelNumberById(modelId);
		IDNumberTreeNode node = MemberReader.findScenaMemberByNum(modelNum,ctx.getScenarioNum());
		Set<Long> unShareIds = new HashSet<Long>(writeEntityIds); 
		Set<Long> shareIds = ExchangeRateShareSceneHelper.getRateShareIdsApplyScene(writeEntityIds, node.getId()); 
		if(shareIds.size() > 0) {
			Map<Object, DynamicObject> data1 = BusinessDataServiceHelper.loadFromCache("bcm_exchagerate", String.join(",", ratefields), getQfilter(ctx, type, shareIds, Boolean.TRUE).toArray());
			data1.forEach((k,v) -> {
	    		DynamicObject object = data.put(k,v);
	    	});
		}
		unShareIds.removeAll(shareIds);
		if(writeEntityIds.size() > 0) {
			Map<Object, DynamicObject> data2 = BusinessDataServiceHelper.loadFromCache("bcm_exchagerate", String.join(",", ratefields), getQfilter(ctx, type, unShareIds, Boolean.FALSE).toArray());
			data2.forEach((k,v) -> {
				DynamicObject object = data.put(k,v);
			});
		}
		return data;
	}
	
	/**
	 * Builds the rate query for one group: the model, scene 0 for shared rates or the context
	 * scenario otherwise, the year and period condition for type, and entity in the given ids.
	 */
	private static QFBuilder getQfilter(FixedItem ctx,String type,Set<Long> writeEntityIds,Boolean isshare) {
		QFBuilder qfBuilder = new QFBuilder("model", "=", ctx.getModelId());
	    if(isshare) {
	    	qfBuilder.and(new QFBuilder("scene", "=", 0L));	
	    }else {
	    	qfBuilder.and(new QFBuilder("scene", "=", ctx.getScenarioId()));
	    }
	    QFBuilder fyandperiod = QCfilterUtils.getFyAndPeriodFilter(String.valueOf(ctx.getModelId()), String.valueOf(ctx.getFyId()),
	            String.valueOf(ctx.getPeriodId()), type);
	    qfBuilder.and(fyandperiod);
	    qfBuilder.and(new QFBuilder("entity", "in", writeEntityIds));
	    return qfBuilder;
	}

	/**
	 * Lists the model's exchange-rate organisations that the current user may write, ordered by
	 * level and then id.
	 */
	private static DynamicObjectCollection getWriteRateSchema(Long modelId) {
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and(new QFilter("isexchangerate", "=", true));
		boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(
				Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId));
		// A user without root permission on the model loses every organisation in their
		// no-permission and read-only classes.
		if (!adminUserBol) {
			ArrayListMultimap<String, Long> tmplPermMap =
					PermClassEntityHelper.getPermissionMapBatch("bcm_entitymembertree",
							String.valueOf(modelId), RequestContext.get().getUserId());
			Set<Long> ids = new HashSet<Long>(16);
			ids.addAll(tmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()));
			ids.addAll(tmplPermMap.get(PermClassEntityHelper.PermClassEnum.READONLY.getValue()));
			qFilter.and("id", "not in", ids);
		}
		DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_entitymembertree","id,name,number,longnumber,level,parent.id as parent_id,issharescene",
			qFilter.toArray(), "level, id");
		return dcs;
	}
	
	/**
	 * Imports period-end rates for the context's organisation, scenario, year and period from a
	 * table whose rows are source process numbers and whose columns are target currency numbers.
	 * Existing source-target records get the new value and missing pairs become new records. Both
	 * groups and the cube's periodend cells are written in one transaction that is marked for
	 * rollback on any error, which is reported in the result; an empty table returns an empty
	 * result at once.
	 */
	public static ResultBox sysImportRate(FixedItem context,Table<String, String, BigDecimal> signedtable) {
		ResultBox box = ResultBox.of();
		if(signedtable.isEmpty()) {
			return box;
		}
		String searchFields = "id,source,target,mutual,precision,fromid,triangle,periodend";
		// Current rates are read with getFilter for the current period, ordered by eseq.
		Map<Object, DynamicObject> currentRates = BusinessDataServiceHelper.loadFromCache("bcm_exchagerate", searchFields, new QFilter[] { getFilter(context,false) },"eseq");
		Set<String> sourceNumber = signedtable.rowKeySet();
		Set<String> targetNumber = signedtable.columnKeySet();
		QFilter sourceQF =  new QFilter("number", "in", sourceNumber).and(new QFilter("model", "=", context.getModelId()));
		QFilter targetQF =  new QFilter("number", "in", targetNumber).and(new QFilter("model", "=", context.getModelId()));
		Map<Object, DynamicObject> source = BusinessDataServiceHelper.loadFromCache("bcm_processmembertree",sourceQF.toArray());
		Map<Object, DynamicObject> target = BusinessDataServiceHelper.loadFromCache("bcm_currencymembertree", targetQF.toArray());
		Map<String, DynamicObject> sourceNumber2Dy = new HashMap<>(source.size());
		Map<String, DynamicObject> targetNumber2Dy = new HashMap<>(target.size());
		source.values().stream().forEach(s -> sourceNumber2Dy.put(s.getString("number"), s));
		target.values().stream().forEach(s -> targetNumber2Dy.put(s.getString("number"), s));
		DynamicObject model = BusinessDataServiceHelper.loadSingle(context.getModelId(),"bcm_model");
		Long sceneId = context.getScenarioId();
		DynamicObject scene = null;
		if(LongUtil.isvalidLong(sceneId)) {
			scene = BusinessDataServiceHelper.loadSingle(sceneId,"bcm_scenemembertree");
		}
		DynamicObject entity = BusinessDataServiceHelper.loadSingle(context.getEntityId(),"bcm_entitymembertree");
		DynamicObject fy = BusinessDataServiceHelper.loadSingle(context.getFyId(),"bcm_fymembertree");
		DynamicObject period = BusinessDataServiceHelper.loadSingle(context.getPeriodId(),"bcm_periodmembertree");
		List<DynamicObject> updateRates = new ArrayList<>(currentRates.size());
		List<DynamicObject> waitAddRates = new ArrayList<>(currentRates.size());
		Table<String,String,Long> datatable = HashBasedTable.create();
		// Indexes existing record ids by source and target number so each imported cell finds its
		// record; e.g. cell (P1, USD) matches the record whose source is P1 and whose target is
		// USD.
		currentRates.values().stream().forEach(s -> datatable.put(s.getString("source.number"), s.getString("target.number"), s.getLong("id")));
		for(Table.Cell<String,String,BigDecimal> data : signedtable.cellSet()) {
			Long s = datatable.get(data.getRowKey(), data.getColumnKey());
			// Matched values are rounded half-up to 15 decimals before they replace periodend.
			if(LongUtil.isvalidLong(s)) {
				DynamicObject changedObj = currentRates.get(s);
				changedObj.set("periodend", data.getValue().setScale(15, RoundingMode.HALF_UP));
				updateRates.add(changedObj);
			}else {
				waitAddRates.add(generateRowData(model,scene,entity,fy,period,sourceNumber2Dy.get(data.getRowKey()),targetNumber2Dy.get(data.getColumnKey()),data.getValue()));
			}
		}
		List<DynamicObject> allrates = new ArrayList<>();
		allrates.addAll(updateRates);
		allrates.addAll(waitAddRates);
		// The update, the insert and the cube write share one transaction, which is marked for
		// rollback when any step throws.
		try (TXHandle tx = TX.required("bcm_sysImportExchangeRatePlan")) {
			try {
				SaveServiceHelper.update(updateRates.toArray(new DynamicObject[0]));
				SaveServiceHelper.save(waitAddRates.toArray(new DynamicObject[0]));
				//需要更新olap
				ExchangeRateShareSceneHelper.saveOlap4Rows(allrates,false,context,Lists.newArrayList( "periodend"),OlapSourceEnum.M1);
			} catch (Exception e) {
				tx.markRollback();
				box.addError(e.getMessage());
			} 
		}
		return box;
	}
	
	/**
	 * Builds an unsaved rate record from references that are already loaded. periodend is the only
	 * rate column it fills; it also stamps the current user and time and fixes precision at 15.
	 */
	public static DynamicObject generateRowData(DynamicObject model, DynamicObject scene, DynamicObject entity,
			DynamicObject fy, DynamicObject period, DynamicObject source, DynamicObject taget, BigDecimal periodend) {
		DynamicObject rate = BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
		rate.set("source", source);
		rate.set("target", taget);
		rate.set("model", model);
		rate.set("entity", entity);
		rate.set("scene", scene);
		rate.set("fy", fy);
		rate.set("period", period);
		rate.set("periodend", periodend);
		rate.set("modifier", RequestContext.get().getCurrUserId());
		rate.set("modifytime", TimeServiceHelper.now());
		rate.set("precision", 15);
		return rate;
	}
	
    /**
     * Builds the query for the context's rate records, passing PRE instead of CURRENT to the year
     * and period filter when isLastPeriod is set. Shared rates are read from scene 0 when the
     * entity and scenario are in rate sharing, and from the scenario id otherwise; the entity
     * condition is added only for a valid entity id.
     */
    public static QFilter getFilter(FixedItem context,boolean isLastPeriod) {
    	QFilter filter = null;
    	Long modelid = context.getModelId();
		Long entityId = context.getEntityId();
		IDNumberTreeNode node = MemberReader.findScenaMemberByNum(context.getModelNum(), context.getScenarioNum());
		Long sceneId = node.getId();
		Long yearId = context.getFyId();
		Long periodId = context.getPeriodId();
		// A zero model, year or period yields a filter on field 1 = 0 in place of the model, scene
		// and period conditions.
		if(modelid == 0 || yearId == 0 || periodId == 0) {
			return new QFilter("1", "=", 0L);
		}
        filter = new QFilter("model", "=", modelid);
        if(ExchangeRateShareSceneHelper.isInRateShare(entityId.toString(), sceneId.toString())) {
        	filter = filter.and(new QFilter("scene", "=", 0L));
        }else {
        	filter = filter.and(new QFilter("scene", "=", sceneId));
        }
    	String type = PeriodTypeEnum.CURRENT.getIndex();
    	if(isLastPeriod) {
    		type = PeriodTypeEnum.PRE.getIndex();
    	}
    	QFBuilder builder = QCfilterUtils.getFyAndPeriodFilter(modelid.toString(),
    			yearId.toString(), periodId.toString(), type);

    	QFilter[] qfs = builder.toArray();
    	for (int i = 0; i < qfs.length; i++) {
    		filter.and(qfs[i]);
    	}
    	if(LongUtil.isvalidLong(entityId)) {
    		filter = filter.and(new QFilter("entity", "=", entityId));
    		return filter;
    	}
    	return filter;
    }
}
