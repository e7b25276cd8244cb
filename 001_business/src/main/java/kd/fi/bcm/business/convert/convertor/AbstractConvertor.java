/*
 * Converts the cube cells of one model from a source currency to a target currency. doConvert
 * builds an OLAP query from the context scopes and account, change type, process and audit trail
 * filters. It caches each account's exchange type and each change type's change way, then converts
 * rows by one of two routes. Most rows are converted directly, but when willGoBizConvertLogic is
 * true, subclass-generated equations are evaluated by a calculation engine instead. Results go to
 * the context as member-tuple/value pairs. _metadata is set from the first query before any step
 * that reads column positions, and errorMsgs gathers failures without stopping the run.
 */
package kd.fi.bcm.business.convert.convertor;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.convertor.calculate.CalculateEngine;
import kd.fi.bcm.business.convert.convertor.calculate.CalculateEngineProxy;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.exception.CvtExchangeException;
import kd.fi.bcm.business.convert.factor.CvtEquation;
import kd.fi.bcm.business.convert.factor.CvtFactor;
import kd.fi.bcm.business.convert.factor.CvtFactorExpress;
import kd.fi.bcm.business.convert.factor.CvtFactorParser;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.IMDResultSet;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MDResultSetMetaData;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.CvtFactorEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 转换抽象类（所有转换过程中的具体实现逻辑)
 *
 */
public abstract class AbstractConvertor implements IConvertor {

	/**
	 * Shared context that supplies the model, dimensions, scopes, caches and target currency, and
	 * collects every converted pair for saving.
	 */
	protected ICvtContext _ctx;

	protected WatchLogger log = BcmLogFactory.getWatchLogInstance(this.getClass());


	/**
	 * Equations gathered across all rows and target currencies by prepareHandleSpecialBizCvtLogic;
	 * execSpecialBizCvtLogic evaluates them in a single pass.
	 */
	protected List<CvtEquation> equations = new ArrayList<>(10);

	/**
	 * Set by every handleAcctFilter call to whether that lookup found at least one account.
	 */
	protected boolean hasExistFilterAccts = false;

	public AbstractConvertor(ICvtContext ctx) {
		this._ctx = ctx;
	}

	/**
	 * Hook that does nothing by default.
	 */
	@Override
	public void beforeConvert() {
	}
	
	/**
	 * 获取olap发查询源数据
	 *
	 * @return
	 */

	protected IMDResultSet doQuery() {
		SQLBuilder sql = buildSQL(true);// 空值也要被转换，否则会被ONLY过滤掉
		// When any filter ends up with no members (for example, no convertible account matches),
		// the cube is not queried and an empty result set is returned instead.
		return checkHasAcctFilter(sql) ? OlapServiceHelper.queryData(sql) : new MDResultSet();
	}
	
	/**
	 * Builds the source query; the select fields and measures come from the context, so column
	 * positions in the result follow getSelectDimKes.
	 */
	protected SQLBuilder buildSQL(boolean isIncludeNull) {
		SQLBuilder sql = new SQLBuilder(_ctx.getModelVo().number);
		sql.addSelectField(_ctx.getSelectDimKes());
		sql.addMeasures(_ctx.getMeasures());
		boolean hasConvertAudittrial = _ctx.getConvertAudittrial() != null;
		Recorder<Boolean> hasAcctFilter = new Recorder<>(false);
		_ctx.getScopes().iterator().forEachRemaining(e -> {

			// An audit trail scope is applied only for serial runs that have no convert audit
			// trail; otherwise the audit trail filter comes from handleAuditTrailFilter below.
			if (e.p1.equals(PresetConstant.AUDITTRIAL_DIM)) {
				if (!_ctx.parallelConvert() && !hasConvertAudittrial) {
					sql.addFilter(e.p1, e.p2);
				}
			} else if (e.p1.equals(PresetConstant.PROCESS_DIM)) {
				// 过程维度统一由 handleProcessFilter 过滤
			} else if (e.p1.equals(PresetConstant.ACCOUNT_DIM)) {
				// An account scope is narrowed to the members that handleAcctFilter allows, so
				// accounts that cannot be converted are dropped from the query.
				sql.addFilter(e.p1, handleAcctFilter(e.p2));
				hasAcctFilter.setRecord(true);
			} else {
				sql.addFilter(e.p1, e.p2);
			}
		});
		
		String[] auditTrailFilters = handleAuditTrailFilter();
		// With a convert audit trail set, the source is read from the handleAuditTrailFilter
		// members, which is ATTotal by default.
		if (!_ctx.parallelConvert() && hasConvertAudittrial && auditTrailFilters != null) {
			sql.addFilter(PresetConstant.AUDITTRIAL_DIM, auditTrailFilters);
		}
		
		// With no account scope, all qualifying accounts of the model are used.
		if(!hasAcctFilter.getRecord()) {
			sql.addFilter(PresetConstant.ACCOUNT_DIM, handleAcctFilter());
		}
		
		// Change type filtering applies only to models that have that dimension.
		if (MemberReader.isExistChangeTypeDimension(_ctx.getModelVo().number)) {
			handleChangeTypeFilter(sql);
		}
		
		handleProcessFilter(sql);
		
		// Subclass hook that runs after every standard filter is in place.
		handleUserDefinedFilter(sql);

		sql.setIncludeNull(isIncludeNull);
		sql.setOnlyNumber(true);
		return sql;
	}

	protected void handleUserDefinedFilter(SQLBuilder sql) {

	}
	
	/**
	 * Checks every filter, not only the account one, and returns false when any filter has a null
	 * or empty member array.
	 */
	protected boolean checkHasAcctFilter(SQLBuilder sql) {
		Recorder<Boolean> r = new Recorder<>(true);
		sql.getFilters().forEach(f -> {
			if(f.p2 == null || f.p2.length == 0) {
				r.setRecord(false);
			}
		});
		return r.getRecord();
	}

	private void handleChangeTypeFilter(SQLBuilder sql) {
		String[] filters = getExchangeTypeFilter();
		if (filters != null) {
			// Replaces any change type filter that came from the scopes; a null result leaves the
			// scope filter as it is.
			sql.replaceOrAddFilter(PresetConstant.CHANGETYPE_DIM, filters);
		}
	}

	private void handleProcessFilter(SQLBuilder sql) {
		String[] filters = getProcessFilters();
		if (filters != null && filters.length > 0) {
			sql.addFilter(PresetConstant.PROCESS_DIM, filters);
		}
	}

	/**
	 * By default only the context's current process member is read.
	 */
	protected String[] getProcessFilters() {
		return new String[] { _ctx.getProcess() };
	}

	/**
	 * Intersects the report's change type scope with the context filter. Example: report [BOP,
	 * MOV] and context [MOV] give [MOV]; context [X] gives an empty array, which later stops the
	 * query. Without a report scope, the context filter is returned as is, possibly null.
	 */
	protected String[] getExchangeTypeFilter() {
		String[] exchangeTypeFilter = _ctx.getExchangeTypeFilter();
		@SuppressWarnings("unchecked")
		Pair<String, String[]> changeTypesOnRpt = (Pair<String, String[]>) _ctx
				.get("scopes_" + PresetConstant.CHANGETYPE_DIM);
		if (changeTypesOnRpt != null) {
			List<String> resultChangeType = new ArrayList<>(10);
			resultChangeType.addAll(Arrays.asList(changeTypesOnRpt.p2));
			// A null context filter leaves the report's change types unrestricted.
			if (exchangeTypeFilter != null) {
				resultChangeType.retainAll(Arrays.asList(exchangeTypeFilter));
			}
			if (resultChangeType.isEmpty()) {
				return new String[] {};
			} else {
				return resultChangeType.toArray(new String[] {});
			}
		}
		return exchangeTypeFilter;
	}


	/**
	 * Column layout of the first query's result, assigned in doConvert; later index lookups depend
	 * on it.
	 */
	protected MDResultSetMetaData _metadata;
	
	
	/**
	 * A set, so the same failure message from many rows is kept once; doConvert and afterConvert
	 * both return it.
	 */
	protected Set<String> errorMsgs = new HashSet<>(16);
	
	@Override
	public Set<String> doConvert() {
		IMDResultSet rs = doQuery();
		// An empty source does nothing, and _metadata stays unassigned.
		if(rs.getFetchSize() > 0) {
			_metadata = rs.getMetaData();
			// Exchange types and change ways are loaded before conversion, so convertValue and
			// isNoneOfChangeWay can read them from the context.
			collect2Cache(rs);
			if(!willGoBizConvertLogic()) {
				normalBizCvtLogic(rs);
			}else{
				doSpecialBizCvtLogic(rs);
			}
		}
		return errorMsgs;
	}

	/**
	 * Equations must all be generated before they are evaluated, because evaluation queries the
	 * cube once for every factor they reference.
	 */
	private void doSpecialBizCvtLogic(IMDResultSet rs) {
		prepareHandleSpecialBizCvtLogic(rs);
		execSpecialBizCvtLogic();
	}
	
	/**
	 * When true, collect2Cache is skipped and the account filter is not limited to leaf,
	 * convertible accounts.
	 */
	protected boolean isGenerateLogic() {
		return false;
	}

	/**
	 * 一般数据转换逻辑
	 *
	 * @param rs
	 */
	private void normalBizCvtLogic(IMDResultSet rs) {
		String srcCurr = _ctx.getSrcCurrencyVo().number;
		String measureField = getMeasureField();
		Object originalVal = null;
		BigDecimal cvtVal = null;
		// Holds only the single target currency, so each row yields at most one pair.
		Set<String> cvt2Currency = Sets.newHashSet(_ctx.getCvtCurrencyVo().number);
		rs.beforeFirst();
		int processIndex = _metadata.getColIndex(DimTypesEnum.PROCESS.getNumber());
		int auditIndex = _metadata.getColIndex(DimTypesEnum.AUDITTRIAL.getNumber());

		List<String> removeDims = new ArrayList<>();
		removeDims.addAll(Arrays.asList(_ctx.getFixDims()));
		removeDims.add(getMeasureField());
		// Sorted from highest to lowest so removing by position does not shift the positions still
		// to be removed. Example: removing index 5 and then index 2 keeps both correct.
		List<Integer> removeIndex = removeDims.stream().map(s -> _metadata.getColIndex(s))
				.sorted(Comparator.reverseOrder()).collect(Collectors.toList());

		String orgNum = _ctx.getRealOrgNum();
		for (; rs.next();) {
			Row row = rs.getRow();
			// Numbers are read as BigDecimal; any other value, such as text, is kept as its raw
			// object.
			originalVal = rs.getOriginalValue(measureField) instanceof Number ? rs.getBigDecimal(measureField)
					: rs.getOriginalValue(measureField);
			for (String cvtCurr : cvt2Currency) {
				String currentCurrency = rs.getRow().getString(PresetConstant.CURRENCY_DIM);
				// Rows already in the target currency are not converted.
				if (cvtCurr.equals(currentCurrency)) {
					continue;
				}
				if (originalVal == null) {
					// A null source value is still saved as a null pair.
					_ctx.addSaveValPair(Pair.onePair(getFilterFieldVals(processIndex, auditIndex, removeIndex, row), null));
				} else {
					if (originalVal instanceof BigDecimal) {
						// Change types with change way NONE keep the source amount unchanged.
						if (isNoneOfChangeWay(rs)) {
							cvtVal = (BigDecimal) originalVal;
						} else {
							cvtVal = convertValue(_ctx.getBaseData(), orgNum, srcCurr, cvtCurr,
									row.getString(PresetConstant.ACCOUNT_DIM), rs.getString(PresetConstant.CHANGETYPE_DIM),
									(BigDecimal) originalVal);
						}
						_ctx.addSaveValPair(Pair.onePair(getFilterFieldVals(processIndex, auditIndex, removeIndex, row), cvtVal));
					} else {
						// Non-numeric values are copied to the target unchanged.
						_ctx.addSaveValPair(Pair.onePair(getFilterFieldVals(processIndex, auditIndex, removeIndex, row), originalVal));
					}
				}
			}
		}
	}
	
	/**
	 * Looks up the account's exchange type and the change type's change way in the context caches,
	 * then passes everything to ConvertUtil.convert.
	 */
	protected BigDecimal convertValue(BaseData baseData, String orgNum, String srcCurr, String cvtCurrency,
			String accNum, String ctNum, BigDecimal originalVal) {
		ExchangeEnum exc = _ctx.getCvtExchangeOfAccount(accNum);
		ChangewayEnum ct = _ctx.getChangeWayOfChangeType(ctNum);
		return ConvertUtil.convert(baseData, orgNum, srcCurr, cvtCurrency, accNum, ctNum, exc, ct, originalVal);
	}

	/**
	 * In models with a change type dimension, the BOP member never counts as NONE, even when its
	 * change way is NONE, so it is still converted.
	 */
	protected boolean isNoneOfChangeWay(IMDResultSet rs) {
		ChangewayEnum cw = _ctx.getChangeWayOfChangeType(rs.getString(PresetConstant.CHANGETYPE_DIM));
		if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(_ctx.getModelVo().id))) {
			return ChangewayEnum.NONE == cw && !"BOP".equals(rs.getString(PresetConstant.CHANGETYPE_DIM));
		}
		return ChangewayEnum.NONE == cw;
	}

	@Override
	public Set<String> afterConvert() {
		return errorMsgs;
	}


	/**
	 * 执行定制化后出的业务逻辑
	 */
	protected void execSpecialBizCvtLogic() {
		// No equations means nothing is queried or saved.
		if(equations.isEmpty()) return;
		// Gathers, for each parameter position, every member used by any factor, so a single cube
		// query covers all the values the formulas reference.
		HashMultimap<Integer, String> filters = collectQueryFilter();
		Map<String, Object> kvMap = new HashMap<>(16);
		if (!filters.isEmpty()) {
			SQLBuilder sql = new SQLBuilder(_ctx.getModelVo().number);
			sql.addSelectField(_ctx.getSelectDimKes());
			sql.addMeasures(_ctx.getMeasures());
			filters.asMap().forEach((key, value) -> sql.addFilter(getDimKey(key), value.toArray(new String[] {})));
			IMDResultSet rs = OlapServiceHelper.queryData(sql);
			collect2Cache(rs);
			// Rows in the returned result are keyed the same way getCalculateEngine builds its
			// lookup keys.
			kvMap = kvSnapshot(rs);
		}
		calculateEquation(kvMap);
	}

	/**
	 * crrFormula holds the expression being evaluated so the engine's variable resolver can find
	 * that expression's factor parameters; notNull is reset for each equation and set when a
	 * factor value is found.
	 */
	protected void calculateEquation(Map<String, Object> kvMap) {
		Recorder<CvtFactorExpress> crrFormula = new Recorder<>(null);
		Recorder<Boolean> notNull = new Recorder<>(false);
		CalculateEngineProxy engine = getCalculateEngine(kvMap, crrFormula, notNull);
		if(engine == null)return;
		List<Integer> crossDimsIndexList = getCrossDimsIndexList();
		String[] selectDims = _ctx.getSelectDimKes();
		// Position of the process dimension in the select fields, or -1 when it is not selected,
		// used to rename Rpt in the result tuple.
		int bp_index = -1;
		for(int i =0;i<selectDims.length;i++){
			if(PresetConstant.PROCESS_DIM.equals(selectDims[i])){
				bp_index = i;
				break;
			}
		}
		int bp_index2 = bp_index;
		equations.forEach(f->{
			CvtFactorExpress express = f.getRightEquation();
			Object val = null;
			notNull.setRecord(false);
			try {
				if(express != null) {
					crrFormula.setRecord(express);
					val = engine.calculate(express.getFormula());
					if(val instanceof Exception) {
						val = BigDecimal.ZERO; // 公式计算有问题
					}
				} else {
					// An equation without a right-hand side saves a null value.
					val = null;
				}
				// The target tuple is the left-hand parameters reduced to the cross dimensions.
				addSaveValPair(Pair.onePair(crossDimVals(f.getLeftEquation().getParams(), crossDimsIndexList, bp_index2),val));
			}catch(Exception e) {
				// A failing equation records its message, and the remaining equations still run.
				errorMsgs.add(e.getMessage());
			}
		});
	}


	/**
	 * Resolves each formula variable. Rate and PreRate give the rate for the factor's account,
	 * entity and change type, with PreRate using the previous period's base data. Any other name
	 * is looked up in kvMap by its parameters joined with "|", and a missing value counts as zero.
	 */
	protected CalculateEngineProxy getCalculateEngine(Map<String, Object> kvMap, Recorder<CvtFactorExpress> crrFormula, Recorder<Boolean> recorder){
		CalculateEngine engine = CalculateEngine.engine(name -> {
			if(CvtFactorEnum.Rate.name().equals(name) || CvtFactorEnum.PreRate.name().equals(name)) {
				String[] params = crrFormula.getRecord().getFactors().get(name).getParams();
				// Factor parameters are indexed by metadata column position, so they must follow
				// the result's column order.
				String accNum = params[_metadata.getColIndex(PresetConstant.ACCOUNT_DIM)];
				String orgNum = params[_metadata.getColIndex(PresetConstant.ENTITY_DIM)];
				String changeType = params[_metadata.getColIndex(PresetConstant.CHANGETYPE_DIM)];
				String currency = _ctx.getCvtCurrencyVo().number;
				String srcNum = _ctx.getSrcCurrencyVo().number;
				RateModel Rate = ConvertUtil.getExchangeRateDetail(_ctx.getBaseData(), orgNum, srcNum, currency);
				if (CvtFactorEnum.PreRate.name().equals(name)) {
					BaseData preBaseData = _ctx.getBaseData().getPreBaseData();
					Rate = ConvertUtil.getExchangeRateDetail(preBaseData, orgNum, srcNum, currency);
				}
				return ConvertUtil.getRate(accNum, changeType,
						_ctx.getCvtExchangeOfAccount(accNum),
						_ctx.getChangeWayOfChangeType(changeType),
						Rate);
			}else {
				Object object = kvMap.get(String.join("|", crrFormula.getRecord().getFactors().get(name).getParams()));
				if(object != null) {recorder.setRecord(true);}
				return object == null ? BigDecimal.ZERO : object instanceof BigDecimal ? (BigDecimal) object : object;
			}
		});
		// Wraps the engine so subclasses can override getCalculateEngine and change how
		// expressions are evaluated.
		return new CalculateEngineProxy(engine) {
			@Override
			public Object calculate(String express) {
				return engine.calculate(express);
			}
		};
	}
	
	/**
	 * Override point; by default each pair goes straight to the context.
	 */
	protected void addSaveValPair(Pair<String[], Object> p) {
		_ctx.addSaveValPair(p);
	}
	
	/**
	 * Positions of the select dimensions that are not fixed, in select order. Example: select
	 * [Entity, Account, Currency] with Currency fixed gives [0, 1].
	 */
	private List<Integer> getCrossDimsIndexList() {
		Set<String> fixDims = Sets.newHashSet(getFixDims());
		String[] selectDims = _ctx.getSelectDimKes();
		List<Integer> crossDimsIndexList = new ArrayList<>(10);
		for(int i =0;i<selectDims.length;i++){
			if(!fixDims.contains(selectDims[i])) {
				crossDimsIndexList.add(i);
			}
		}
		return crossDimsIndexList;
	}
	
	
	protected String[] getFixDims() {
		return _ctx.getFixDims();
	}

	/**
	 * 根据索引获取单行数据
	 *
	 * @param params
	 * @param crossDimsIndexList
	 * @param bpIndex
	 * @return
	 */
	private String[] crossDimVals(String[] params, List<Integer> crossDimsIndexList, int bpIndex) {
		// Keeps only the cross-dimension members and, at the process position, renames Rpt to
		// IRpt, matching getFilterFieldVals.
		List<String> crossDims = new ArrayList<>(crossDimsIndexList.size());
		crossDimsIndexList.forEach(e -> {
			String member = params[e];
			if (e == bpIndex && member.equals("Rpt"))
				member = "IRpt";
			crossDims.add(member);
		});
		return crossDims.toArray(new String[] {});
	}
	
	
	/**
	 * 解析公式中维度成员参数
	 * 
	 * @param equations
	 */
	private void parseEquationFactor(List<CvtEquation> equations) {
		// Resolves the dimension members of the left side and of every right-hand factor; it reads
		// _metadata, so it must run after doConvert has set it.
		equations.forEach(e -> {
			CvtFactorParser.parseParamsByFactor(e.getLeftEquation(), _metadata, _ctx);
			CvtFactorExpress express = e.getRightEquation();
			if (express != null) {
				express.getFactors().values().forEach(f -> {
					parseParamsByFactor(f);
				});

			}
		});
	}
	
	/**
	 * Overridable per-factor step; by default it uses the same parser as the left side.
	 */
	protected void parseParamsByFactor(CvtFactor f) {
		CvtFactorParser.parseParamsByFactor(f, _metadata, _ctx);
	}

	/**
	 * Maps a parameter position from collectQueryFilter to the result column name at that index.
	 */
	private String getDimKey(int index) {
		return _metadata.getColName(index);
	}

	/**
	 * 按维度成员组合（以|连接）缓存数值
	 */
	private Map<String, Object> kvSnapshot(IMDResultSet rs) {
		rs.beforeFirst();
		Map<String, Object> kvMap = new HashMap<>(rs.getFetchSize());
		StringBuilder key = new StringBuilder();
		for (; rs.next();) {
			// Non-numeric cells are left out, so formulas see them as zero.
			if (!(rs.getOriginalValue(getMeasureField()) instanceof Number))
				continue;
			key.setLength(0);
			for (String k : _ctx.getSelectDimKes()) {
				key.append(rs.getString(k)).append('|');
			}
			// The key is the select dimension members joined with "|" (for example "E1|A1|CNY"); a
			// later row with the same key overwrites an earlier one.
			kvMap.put(key.substring(0, key.length() - 1), rs.getBigDecimal(getMeasureField()));
		}
		return kvMap;
	}

	/**
	 * 收集查询条件
	 *
	 * @return
	 */
	private HashMultimap<Integer, String> collectQueryFilter() {
		HashMultimap<Integer, String> filters = HashMultimap.create();
		equations.iterator().forEachRemaining(cs -> { // 收集公式条件
			CvtFactorExpress express = cs.getRightEquation();
			if (express != null) {
				express.getFactors().values().forEach(e -> {
					String[] params = e.getParams();
					int i = 0;
					// The map is keyed by parameter position, so members from different factors at
					// the same position are merged into one filter.
					for (String p : params) {
						filters.put(i++, p);
					}
				});
			}

		});
		return filters;
	}

	/**
	 * For every row and target currency, rows whose change way is NONE are saved at their source
	 * value. All other rows get equations from genEquations, with their factors resolved, appended
	 * to the shared equations list.
	 */
	protected void prepareHandleSpecialBizCvtLogic(IMDResultSet rs) {
		rs.beforeFirst();
		List<CvtEquation> equations = null;
		BigDecimal originalVal = null;
		Set<String> cvt2Currency = Sets.newHashSet(_ctx.getCvtCurrencyVo().number);
		SimpleVo immutableCvtCurrencyVo = _ctx.getCvtCurrencyVo();
		int processIndex = _metadata.getColIndex(DimTypesEnum.PROCESS.getNumber());
		int auditIndex = _metadata.getColIndex(DimTypesEnum.AUDITTRIAL.getNumber());

		List<String> removeDims = new ArrayList<>();
		removeDims.addAll(Arrays.asList(_ctx.getFixDims()));
		removeDims.add(getMeasureField());
		List<Integer> removeFixIndex = removeDims.stream().map(s -> _metadata.getColIndex(s))
				.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
		for (; rs.next();) {
			Row row = rs.getRow();
			for (String cvtCurr : cvt2Currency) {
				// The context currency is switched to the target currency for the row, so equation
				// generation and factor parsing see it.
				_ctx.switchCvtCurrencyVo(SimpleVo.newOne(cvtCurr, null));
				// 不折算的变动类型直接保留原值
				if (isNoneOfChangeWay(rs)) {
					originalVal = rs.getBigDecimal(getMeasureField());
					_ctx.addSaveValPair(Pair.onePair(getFilterFieldVals(processIndex, auditIndex, removeFixIndex, row), originalVal));
					
				} else {
					String[] params = getDimParams(row);
					try {
						equations = genEquations(params);
						if (equations != null) {
							parseEquationFactor(equations);
							this.equations.addAll(equations);
						}
					} catch (CvtExchangeException e) {
						errorMsgs.add(e.getMessage());
					}
				}
			}

		}
		// Restores the target currency that was in place before the loop.
		_ctx.switchCvtCurrencyVo(immutableCvtCurrencyVo);
	}
	
	/**
	 * Subclasses return true to use the equation route instead of direct conversion.
	 */
	protected boolean willGoBizConvertLogic() {
		return false;
	}

	/**
	 * 生成转换公式
	 *
	 * @param params
	 * @return
	 */
	protected List<CvtEquation> genEquations(String[] params) {
		// Wraps the single equation from genEquation; a null equation gives an empty list.
		List<CvtEquation> equations = new ArrayList<>(1);
		CvtEquation equation = genEquation(params);
		if (equation != null) {
			equations.add(equation);
		}
		return equations;
	}

	/**
	 * By default no equation is generated, so the equation route saves nothing for rows that are
	 * converted.
	 */
	protected CvtEquation genEquation(String[] params) {
		return null;
	}

	/**
	 * 根据度量获取dim的数据
	 * 
	 * @param row
	 * @return
	 */
	protected String[] getDimParams(Row row) {
		// Returns the row's member strings without the measure column.
		int mesureIndex = row.getColIndex(getMeasureField());
		List<String> data = new ArrayList<>(row.getStrValues());
		data.remove(mesureIndex);
		return data.toArray(new String[] {});
	}

	/**
	 * Builds the saved tuple from a row. In serial runs, process Rpt becomes IRpt and the audit
	 * trail becomes the convert audit trail. The fixed dimension and measure columns are then
	 * removed in the order given, which callers sort from highest to lowest.
	 */
	private String[] getFilterFieldVals(int processIndex, int auditIndex, List<Integer> remodeFixDims, Row row) {
		List<String> rowData = new ArrayList<>();
		rowData.addAll(row.getStrValues());
		if (!_ctx.parallelConvert()) {
			String process = row.getString(DimTypesEnum.PROCESS.getNumber());
			if (processIndex != -1 && "Rpt".equals(process))
				rowData.set(processIndex, "IRpt");
			if (auditIndex != -1 && _ctx.getConvertAudittrial() != null) {
				rowData.set(auditIndex, _ctx.getConvertAudittrial());
			}
		}
		 remodeFixDims.stream().forEach(s -> {
			rowData.remove(s.intValue());
		});
		return rowData.toArray(new String[] {});
	}
	
	private void collect2Cache(IMDResultSet rs) {
		// Skipped for generating logic, which does not read exchange types or change ways.
		if(isGenerateLogic()) return;
		Set<String> acctNums = new HashSet<>(rs.getFetchSize());
		Set<String> changeTypeNums = new HashSet<>(rs.getFetchSize());
		rs.beforeFirst();
		while (rs.next()) {
			acctNums.add(rs.getString(DimTypesEnum.ACCOUNT.getNumber()));
			if (MemberReader.isExistChangeTypeDimension(_ctx.getModelVo().number)) {
				changeTypeNums.add(rs.getString(DimTypesEnum.CHANGETYPE.getNumber()));
			}
		}
		// The context receives both member sets before the lookups; only the members left in them
		// are then queried and cached.
		_ctx.removeHasQueryAccountCvtExchange(acctNums);
		_ctx.removeHasQueryChangeTypeChangeWay(changeTypeNums);
		if (!acctNums.isEmpty()) {
			Map<String, ExchangeEnum> acctExchangeMap = new HashMap<>(16);
			// Reads each account's exchange setting, turns the stored index into an ExchangeEnum
			// and caches it by account number.
			executeQuery("bcm_accountmembertree", "number,exchange", acctNums::toArray, e -> {
				ExchangeEnum ee = acctExchangeMap.put(e.getString("number"),
						ExchangeEnum.getExchangeEnumByIndex(e.getString("exchange")));
			});
			_ctx.add2cacheAccountCvtExchange(acctExchangeMap);
		}
		if (!changeTypeNums.isEmpty()) {
			Map<String, ChangewayEnum> changeTypeMap = new HashMap<>(16);
			// Does the same for change types, caching each one's change way.
			executeQuery("bcm_changetypemembertree", "number,changeway", changeTypeNums::toArray, e -> {
				ChangewayEnum ce = changeTypeMap.put(e.getString("number"),
						ChangewayEnum.getChangewayEnumByIndex(e.getString("changeway")));
			});
			_ctx.add2CacheChangeTypeChangeWay(changeTypeMap);
		}
	}
	
	/**
	 * Loads the entity rows of the current model whose number is in the supplied list, and passes
	 * each row to the consumer.
	 */
	private void executeQuery(String entity, String fields, Supplier<Object[]> filterVals, Consumer<DynamicObject> cs) {
		Collection<DynamicObject> coll = BusinessDataServiceHelper.loadFromCache(entity, fields,
				new QFBuilder().add("model", "=", _ctx.getModelVo().id).add("number", "in", filterVals.get()).toArray()).values();
		coll.forEach(e -> cs.accept(e));
	}
	
	/**
	 * Select dimensions minus fixed dimensions, in select order.
	 */
	protected List<String> getFilterFields(){
		String[] allDimKeys = _ctx.getSelectDimKes();
		List<String> filterDimKeys = new ArrayList<>(Arrays.asList(allDimKeys));
		filterDimKeys.removeAll(Arrays.asList(_ctx.getFixDims()));
		return filterDimKeys;
	}
	
	
	/**
	 * Only the first measure is converted; the context must supply at least one.
	 */
	private String getMeasureField() {
		return _ctx.getMeasures()[0];
	}

	protected String[] handleAuditTrailFilter() {
		return new String[]{ "ATTotal" };
	}

	/**
	 * Builds the account query from the model, the optional member list, subclass account types,
	 * the leaf and exchange conditions (except in generating logic), the subclass hook and the
	 * allowed storage types. The result is cached globally under an MD5 of the filter text, so an
	 * identical filter reuses the stored list.
	 */
	protected String[] handleAcctFilter(String... membs) {
		QFBuilder qf = new QFBuilder();
		qf.add("model", "=", _ctx.getModelVo().id);
		if(membs != null && membs.length>0) {
			qf.add("number", "in", membs);
		}
		if(getAccountTypeEnumFilterVals() != null){
			qf.add("accounttype", "in", getAccountTypeEnumFilterVals());
		}
		if(!isGenerateLogic()){
			qf.add("isleaf","=", "1");
			qf.add("exchange", "!=",ExchangeEnum.NONE.index);
		}
		userdefinedAcctFilter(qf);
		qf.add("storagetype", "in", new String[] {StorageTypeEnum.STORAGE.getOIndex(), StorageTypeEnum.DEFAULT.getOIndex(),
				StorageTypeEnum.UNSHARE.getOIndex()});
		String md5Key = StringUtils.stringToMD5(qf.toString());
		String[] accounts = GlobalCacheServiceHelper.getOrLoadNode(md5Key, () -> {
			DataSet coll = QueryServiceHelper.queryDataSet("convertor", "bcm_accountmembertree", "number", qf.toArray(), null);
			List<String> numbers = new ArrayList<>(32);
			coll.forEach(e -> numbers.add(e.getString("number")));
			return numbers.toArray(new String[] {});
		});
		// An empty result here later makes checkHasAcctFilter skip the cube query.
		hasExistFilterAccts = accounts.length>0;
        return accounts;
	}

	/**
	 * Hook for extra account conditions; it runs before the storage type condition is added.
	 */
	protected void userdefinedAcctFilter(QFBuilder qf) {

	}

	/**
	 * Returns the stored indexes of the DEFAULT, CURRENCY and UNCURRENCY data types.
	 */
	protected List<Object> getCvtAcctDataType(){
		List<Object> list = new ArrayList<>(10);
		for(DataTypeEnum dt:DataTypeEnum.values()){
			if(DataTypeEnum.DEFAULT == dt
					|| DataTypeEnum.CURRENCY == dt || DataTypeEnum.UNCURRENCY == dt){
				list.add(dt.getOIndex());
			}
		}
		return list;
	}

	/**
	 * Account types to restrict to; null adds no account type condition.
	 */
	protected abstract String[] getAccountTypeEnumFilterVals();


	/**
	 * Writes the pairs to the cube. Each pair's member array must follow getCrossDimensions order,
	 * because fixed dimensions are set separately from the context. An empty list writes nothing.
	 */
	protected void saveCvtValues2CubeDb(List<Pair<String[], Object>> cvtValues, OlapSourceEnum sourceEnum) {
		if (cvtValues.isEmpty())
			return;
		OlapSaveBuilder save = new OlapSaveBuilder(_ctx.getModelVo().number);
		save.setSourceEnum(sourceEnum);
		save.setNeedMonitorDataStatus(_ctx.isNeedMonitorDataStatus());
		save.setCrossDimensions(getCrossDimensions());
		save.setMeasures(_ctx.getMeasures());
		addfixedDimension(save);
		save.setCellSet(cvtValues);
		save.doSave();
	}

	/**
	 * Holds pairs shaped like those passed to saveCvtValues2CubeDb.
	 */
	protected List<Pair<String[], Object>> saveValPairs = new ArrayList<>(10);

	/**
	 * Uses the overridable getFixDims, so a subclass's fixed set also changes which dimensions
	 * each saved tuple carries.
	 */
	private String[] getCrossDimensions() {
		String[] allDimKeys = _ctx.getSelectDimKes();
		List<String> filterDimKeys = new ArrayList<>(Arrays.asList(allDimKeys));
		filterDimKeys.removeAll(Arrays.asList(getFixDims()));
		return filterDimKeys.toArray(new String[] {});
	}

	private void addfixedDimension(OlapSaveBuilder save) {
		addFixedDimensionNew(save);
	}

	/**
	 * Override point; by default each fixed dimension's member from the context applies to every
	 * saved cell.
	 */
	protected void addFixedDimensionNew(OlapSaveBuilder save) {
		_ctx.getFixDim2MembNumber().forEach(save::addFixedDimension);
	}
}
