/*
 * Loads general-ledger account balances for an integration run and turns them into rows of a
 * shared GLDataSet. beforeLoadData groups the combined mapped rows by a key of book type, account
 * table, org view and reclassification, and prepares the single-member mapping model. doLoadData
 * then resolves the source org, period and currency, and loads the valid accounts with their
 * assist items for each book type. For each group it builds one balance query, calls
 * GlServiceHelper.getBalance once and parses the JSON reply into rows. beforeLoadData must run
 * first because doLoadData reads every field it fills.
 */
package kd.fi.bcm.business.integrationnew.provider.gl;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.integration.util.IntergrationUtil;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.filter.FilterFactory;
import kd.fi.bcm.business.integrationnew.filter.IFilter;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.provider.AbstractDataProvider;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdRow;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.integrationnew.util.SingleMapModel;
import kd.fi.bcm.business.model.BalanceReClassNumberParam;
import kd.fi.bcm.business.model.GlServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 业财集成-总账数据提供器
 *
 */
public class GLDataProvider extends AbstractDataProvider {

	private static final String ORGID = "orgid";
	private static final String ORGNUMBER = "orgnumber";
	private static final String COMASSIST = "comassist";

	/**
	 * SPLIT separates the four parts of a group key, and a part equal to NULL is read back as a
	 * null value. ALL is the wildcard source member number.
	 */
	private static final String SPLIT = "@";
	private static final String NULL = "null";
	private static final String ALL = "*";

	/**
	 * Each group key maps to the rows sharing it, and bookTypeSet keeps the first key part of
	 * every row, so each distinct book type loads its account book once.
	 */
	private Map<String, MappedGroup> comboGroupMap;
	private Set<String> bookTypeSet;
	// bookType->accountNumber->Set<asstNumber>
	private Map<String, Map<String, Set<String>>> accountMap;
	/**
	 * Assist item numbers found in single mappings and in the source definition are merged with
	 * each row's own combo items when accounts are grouped.
	 */
	private SingleMapModel singleMapModel;
	private GLDataSet dataSet;
	private Set<String> asstInSingle;
	private Set<String> asstInDef;

	public GLDataProvider(IIntegrateContext ctx) {
		super(ctx);
	}

	/**
	 * accountMap and dataSet are replaced here, so each load starts empty instead of adding to
	 * earlier results.
	 */
	@Override
	protected void beforeLoadData() {
		super.beforeLoadData();
		buildSingleMapModel();
		groupComboMappedRow();
		asstInSingle = IntegrationUtil.getAsstInSingle(_ctx);
		asstInDef = IntegrationUtil.getAsstInSrcDef(_ctx);
		accountMap = new HashMap<>(16);
		dataSet = new GLDataSet();
	}

	@Override
	protected IDataSet<IRow> doLoadData() {
		// 源组织 -> (orgid, orgnumber)
		Map<String, Object> srcOrgMap = IntegrationUtil.getSrcOrgProfitCenter(_ctx, singleMapModel);
		// The org id limits which account base data is visible, and the org number is used for the
		// book lookup and the balance query.
		Pair<Long, String> srcOrg = Pair.onePair((Long) srcOrgMap.get(ORGID), (String) srcOrgMap.get(ORGNUMBER));
		// 组织对应的辅助核算
		Map<String, List<String>> comassist = (Map<String, List<String>>) srcOrgMap.get(COMASSIST);
		// The period and currency are resolved once and shared by every group's query; both can
		// throw or fall back, as described at their methods.
		String GLPeriod = getGLPeriodNum();
		String srcCurrency = getSrcCurrency();
		// 查询每个账簿的科目表对应科目
		for (String bookType : bookTypeSet) {
			DynamicObject book = getAccountBook(srcOrg.p2, bookType);
			Map<String, Set<String>> map = buildAccountMap(srcOrg.p1, book.getLong("accounttable.id"),
					book.getString("periodType.number"), GLPeriod);
			accountMap.put(bookType, map);
		}
		// 查询科目余额
		comboGroupMap.forEach((k, group) -> {
			// A key such as BT@AT@null@2 gives book type BT, account table AT, no org view and
			// reclassification 2.
			String[] keys = k.split(SPLIT);
			String bookType = NULL.equals(keys[0]) ? null : keys[0];
			String accountTable = NULL.equals(keys[1]) ? null : keys[1];
			String orgView = NULL.equals(keys[2]) ? null : keys[2];
			// A missing reclassification defaults to 1, and buildQueryParam also raises any value
			// of zero or less to 1.
			int reClass = NULL.equals(keys[3]) ? 1 : Integer.parseInt(keys[3]);

			// One parameter object per group collects the fetch types, group-by items and accounts
			// of all its rows, so each group needs only one balance call.
			BalanceReClassNumberParam param = buildQueryParam(srcOrg.p2, orgView, bookType, accountTable, GLPeriod,
					srcCurrency, reClass, comassist);
			Map<String, Set<String>> accountNumMap = accountMap.get(bookType);
			group.forEach(mappedRow -> {
				//处理科目
				MappedSourceItem srcAccount = mappedRow.getSrcMapped().get("AccountView");
				String fetchType = mappedRow.getSrcMapped().get("ChangeType").getNumber();
				param.addFetchType(fetchType);
				// 匹配科目
				Set<String> queryAccount = getQueryAccount(srcAccount, accountNumMap);
				for (String account : queryAccount) {
					//处理辅助项，获取科目对应的辅助项
					Set<String> asstNumSet = accountNumMap.get(account);
					Set<String> asstInCombo = IntegrationUtil.getAsstInCombo(mappedRow);
					Set<String> allAsst = IntegrationUtil.getAsstInAll(asstInCombo,asstInSingle,asstInDef);//所有在范围内的核算项
					// The result is the intersection of the in-scope assist items and those on the
					// account; an account with no assist items is still added, with an empty map.
					allAsst.retainAll(asstNumSet);//保留与科目对应的辅助项
					//遍历辅项，给科目分组
					Map<String,String> assGroup = new HashMap<>();
					allAsst.forEach(num->{
						assGroup.put(num,null);
					});
					assGroup.keySet().forEach(param::addGroupBy);
					param.addAccountAssgrp(account, assGroup);
				}
			});
			// A null reply adds no rows, and each returned row is tagged with this group's key.
			String glData = GlServiceHelper.getBalance(param, _ctx);
			collectData(glData, k);
		});
		dataSet.clearRepeatNum();
		return dataSet;
	}

	private void buildSingleMapModel() {
		// Target mappings are built for the entity, currency, year and period dimensions, and the
		// source side comes from the bcm_isbaseentlist record of the current scheme.
		DimensionMsgCache dimCache = new DimensionMsgCache(_ctx.getModel().p1);
		singleMapModel = new SingleMapModel(_ctx);
		singleMapModel.buildTar(dimCache.getDimId(DimTypesEnum.ENTITY.getNumber()));
		singleMapModel.buildTar(dimCache.getDimId(DimTypesEnum.CURRENCY.getNumber()));
		singleMapModel.buildTar(dimCache.getDimId(DimTypesEnum.YEAR.getNumber()));
		singleMapModel.buildTar(dimCache.getDimId(DimTypesEnum.PERIOD.getNumber()));

		QFilter filter = new QFilter("scheme", QCP.equals, _ctx.getSchema().p1);
		DynamicObject srcCurrency = BusinessDataServiceHelper.loadSingleFromCache("bcm_isbaseentlist",
				"id,number", new QFilter[] { filter });
		singleMapModel.buildSrc(srcCurrency.getLong("id"));
	}


	private void groupComboMappedRow() {
		comboGroupMap = new HashMap<>(16);
		bookTypeSet = new HashSet<>(16);
		_ctx.getCombineMappedGroup().forEach(e -> e.forEach(mappedRow -> {
			// 组合键:账簿+科目表+组织视图+重分类
			String key = IntegrationUtil.getMappedKey(mappedRow);
			String bookType = key.split(SPLIT)[0];
			bookTypeSet.add(bookType);
			comboGroupMap.computeIfAbsent(key, g -> new MappedGroup());
			MappedGroup group = comboGroupMap.get(key);
			group.addMappedRow(mappedRow);
		}));
	}

	/**
	 * 取源期间编码。财年、期间分别按成员映射取源成员；未映射时若存在通配符映射则由当前财年、期间截取，否则报错
	 */
	private String getGLPeriodNum() {
		// For example, context year FY2024 and period M_M03 with only wildcard mappings become
		// 2024 and 03, so the method returns 202403.
		String srcYear, srcPeriod;

		// A direct mapping wins; the wildcard is checked only to decide between deriving the code
		// from the context member and throwing.
		Pair<Long, String> fyPair = singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(), _ctx.getFy().p2);
		if (fyPair == null) {
			if (singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(), ALL) == null) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("集成选择的财年[%s]没有维护在维度成员映射中", "GLBalanceDataProvider_1",
								"fi-bcm-business", new Object[] {}),
						_ctx.getFy().p2));
			}
			srcYear = _ctx.getFy().p2.substring(2);// 去掉财年编码前两位
		} else {
			// 取源财年编码前四位
			srcYear = fyPair.p2.substring(0, 4);
		}

		Pair<Long, String> periodPair = singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(), _ctx.getPeriod().p2);
		if (periodPair == null) {
			if (singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(), ALL) == null) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("集成选择的期间[%s]没有维护在维度成员映射中", "GLBalanceDataProvider_2",
								"fi-bcm-business", new Object[] {}),
						_ctx.getPeriod().p2));
			}
			srcPeriod = _ctx.getPeriod().p2.substring(3);// 去掉期间编码前三位
		} else {
			// The first four characters of the mapped source period are dropped and the rest is
			// kept.
			srcPeriod = periodPair.p2.substring(4);// 去掉源期间编码前四位
		}

		return srcYear + srcPeriod;
	}

	private String getSrcCurrency() {
		String srcCurrency;
		Pair<Long, String> currencyPair = singleMapModel.getSrc(DimTypesEnum.CURRENCY.getNumber(), _ctx.getCurrency().p2);
		// With no direct mapping, a wildcard passes the context currency number through unchanged;
		// with neither, the currency is left as an empty string.
		if (currencyPair == null) {
			if (singleMapModel.getSrc(DimTypesEnum.CURRENCY.getNumber(), ALL) == null) {
				srcCurrency = "";
			} else {
				srcCurrency = _ctx.getCurrency().p2;
			}
		} else {
			srcCurrency = currencyPair.p2;
		}
		return srcCurrency;
	}

	private BalanceReClassNumberParam buildQueryParam(String org, String orgView, String bookType,
													  String accountTable, String period, String currency, int reClass,Map<String,List<String>> comassist) {
		BalanceReClassNumberParam param = new BalanceReClassNumberParam();
		param.setOrgNumber(org);
		param.setOrgViewNumber(orgView);
		param.setBookTypeNumber(bookType);
		param.setAccountTableNumber(accountTable);
		param.setPeriodNumber(period);
		param.setCurrencyNumber(currency);
		// Values of zero or less become 1, so the query always carries a positive
		// reclassification.
		reClass = reClass <= 0 ? 1 : reClass;
		param.setAcctReClass(reClass);
		// The org's assist settings are set only when the source org reported any.
		if(comassist!=null)
			param.setComassist(comassist);
		return param;
	}

	/**
	 * The book is matched by org number and book type number, and a missing book stops the whole
	 * load with an error.
	 */
	private DynamicObject getAccountBook(String org, String bookType) {
		QFilter orgFilter = new QFilter("org.number", QCP.equals, org);
		QFilter bookFilter = new QFilter("bookstype.number", QCP.equals, bookType);
		String accountBookEntity = IntergrationUtil.getAccountBookMetadataNumber();
		DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache(accountBookEntity,
				"accounttable.number,accounttable.id,periodType.number",
				new QFilter[] { orgFilter, bookFilter });
		if (book == null) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("未查询到核算组织[%1$s]与账簿类型[%2$s]对应的会计账簿", "GLBalanceDataProvider_5",
							"fi-bcm-business", new Object[] {}),
					org, bookType));
		}
		return book;
	}

	private Map<String, Set<String>> buildAccountMap(Long orgId, Long accountTableId, String periodType,
													 String GLPeriod) {
		Map<String, Set<String>> accountNumMap = new HashMap<>(16);
		QFilter periodf1 = new QFilter("periodtype.number", QCP.equals, periodType);
		QFilter periodf2 = new QFilter("number", QCP.equals, GLPeriod);
		// The source period is found by period type and number; a missing period throws, since its
		// end date is needed to pick accounts.
		DynamicObject truePeriod = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
				"id,begindate,enddate", new QFilter[] { periodf1, periodf2 });
		if (truePeriod == null) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("未查询到会计期间类型[%1$s]下的源期间[%2$s]", "GLBalanceDataProvider_4",
							"fi-bcm-business", new Object[] {}),
					periodType, GLPeriod));
		}
		QFilter qfilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
		qfilter.and("accounttable", QCP.equals, accountTableId);
		// An account is kept only if its validity range covers the period end date, that is
		// startdate is on or before it and enddate is on or after it.
		qfilter.and(new QFilter("startdate", "<=", truePeriod.getDate("enddate")));
		qfilter.and(new QFilter("enddate", ">=", truePeriod.getDate("enddate")));
		DynamicObject[] accountColl = BusinessDataServiceHelper.load("bd_accountview",
				"number,dc,checkitementry, checkitementry.asstactitem, checkitementry.asstactitem.number",
				new QFilter[] { qfilter });
		// Each account number maps to the numbers of its assist items, and a repeated account
		// number overwrites the earlier entry.
		for (DynamicObject account : accountColl) {
			String number = account.getString("number");
			Set<String> asstNumSet = new HashSet<>();
			account.getDynamicObjectCollection("checkitementry")
					.forEach(e -> asstNumSet.add(e.getString("asstactitem.number")));
			accountNumMap.put(number, asstNumSet);
		}
		return accountNumMap;
	}

	private Set<String> getQueryAccount(MappedSourceItem srcAccount, Map<String, Set<String>> accountNumMap) {
		if (ALL.equals(srcAccount.getNumber())) {
			// The wildcard returns the map's live key set rather than a copy, so callers must only
			// read it.
			return accountNumMap.keySet();
		}
		Set<String> result = new HashSet<>();
		IFilter<String> filter = FilterFactory.getFilter(srcAccount, _ctx);
		// Otherwise each account number is tested with the filter that FilterFactory picks for the
		// source member.
		accountNumMap.keySet().forEach(e -> {
			if (filter.isMatched(srcAccount, e, _ctx)) {
				result.add(e);
			}
		});
		return result;
	}
	private void collectData(String glData, String key) {
		if(glData==null)
			return;
		List<Map<String,Object>> dataList;
		try {
			// The reply must be a JSON array of objects, and a parse failure is rethrown as a
			// KDBizException with the same message.
			dataList = JSONUtils.cast(glData, List.class);
		} catch (IOException e) {
			throw new KDBizException(e.getMessage());
		}
		for (Map<String, Object> data : dataList) {
			// The group key is stored on every row so each row can be traced back to the group
			// that fetched it.
			data.put("key", key);
			StdMdRow row = new StdMdRow(data);
			dataSet.addRow(row);
		}
	}


}
