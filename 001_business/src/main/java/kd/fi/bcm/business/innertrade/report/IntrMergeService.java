/*
 * Builds the intercompany elimination (merge) table for one consolidation entity by matching
 * seller-side rows against buyer-side rows and then evaluating field formulas on the result.
 * generate first runs prepareData, which converts organisations in another currency and loads,
 * filters and sums the seller, buyer and stored merge rows. It then runs generateData, which pairs
 * seller and buyer groups by join key, adds rounding-adjustment rows for amounts that do not
 * match, copies editable values back from stored rows and runs the formulas, and finally
 * formatMergeData. caculate4CslReport instead runs the formulas over a merge table supplied
 * through setMergeTable. The tables and lastMergeMap are instance state filled by earlier steps
 * and read by later ones, and initShareholderMap writes into the shared context, so the calls must
 * follow this order.
 */
package kd.fi.bcm.business.innertrade.report;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.extend.ExtConvertBaseUnit;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeContext;
import kd.fi.bcm.business.innertrade.model.IntrMergeResult;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 内部单位对销合并
 */
public class IntrMergeService {
	/**
	 * Type tags passed to convertToTable: merge rows are never filtered and may be flagged as
	 * rounding-adjustment rows, while sell and buy rows must pass filterData.
	 */
	public static final String TYPE_MERGE = "merge";
	public static final String TYPE_BUY = "buy";
	public static final String TYPE_SELL = "sell";
	/**
	 * Separator placed between field values when building row keys, e.g. the values A, B and 100.5
	 * give A_B_100.5.
	 */
	public static final String SPLIT_SYMBOL = "_";
	protected WatchLogger log;

	/**
	 * Shared context supplying parameters, field lists and key lists; initShareholderMap also
	 * writes into its shareholder map.
	 */
	private final IntrMergeContext ctx;

	/**
	 * Seller and buyer rows after grouping and summing in prepareData; generateData reads them.
	 */
	private IntrTable sellerTable;
	private IntrTable buyerTable;
	/**
	 * Holds the stored merge rows after prepareData and receives the generated rows at the end of
	 * generateData; caculate4CslReport expects it to be set through setMergeTable.
	 */
	private IntrTable mergeTable;
	// 上期合并数据，按唯一键分组
	Map<String, List<IntrRow>> lastMergeMap = new HashMap<>(16);

	public IntrMergeService(IntrMergeContext ctx) {
		log = BcmLogFactory.getWatchLogInstance(this.getClass());
		this.ctx = ctx;
	}

	/**
	 * formatMergeData runs last, after every key lookup and formula has used the raw field values.
	 */
	public IntrMergeResult generate() {
		prepareData();
		generateData();
		formatMergeData();
		return IntrMergeResult.success(this.mergeTable);
	}

	/**
	 * Recalculates formulas for a merge table already set through setMergeTable, with no seller or
	 * buyer data; here previous-period rows are keyed by the merge unique keys, and every merge
	 * row needs an org number because toString is called on it.
	 */
	public IntrMergeResult caculate4CslReport() {
		if (ctx.isHaveLyvFormula()) {
			log.info("存在取上期数的公式，需要获取上期数。");
			lastMergeMap = getLastMergeData(ctx.getMergeUniqueKeys());
		}
		if (ctx.isHaveESPFormula()) {
			Set<String> sellNums = mergeTable.getRows().stream()
					.map(item -> item.getData().get(IntrConstant.FIELD_ORG_NUMBER).toString())
					.collect(Collectors.toSet());
			log.info("存在ESP公式，需要初始化投资单位信息。");
			initShareholderMap(sellNums);
		}
		try {
			// getRowContextData treats the null seller, buyer and balance maps as no data.
			calculateFormula(null, null, mergeTable.getRows(), null);
		} catch (Exception e) {
			log.error("公式计算出现异常！", e);
			throw new KDBizException(e, new ErrorCode("", ThrowableHelper.generatekernelMessageInfo(e, 1)));
		}
		formatMergeData();
		return IntrMergeResult.success(this.mergeTable);
	}

	/**
	 * 数值字段空值补零，F7字段转换为编码与名称
	 */
	private void formatMergeData() {
		// Runs over every cell of every row: numeric fields that are still null become zero, and
		// unless smart merge is on, each F7 field value is replaced by a pair of the stored code
		// and the member name, or by null when the value is blank.
		for (IntrRow row : mergeTable.getRows()) {
			Map<String, Object> item = row.getData();
			for (IntrField field : mergeTable.getHead()) {
				if (IntrConstant.DB_DIGITAL_DATA_TYPE.contains(field.getDataType())
						&& row.getData().get(field.getNumber()) == null) {
					row.getData().put(field.getNumber(), BigDecimal.ZERO);
				}
				if (!ctx.getParam().isSmartMerge() && "F7".equals(field.getShowType())) {
					item.put(field.getNumber(), getEntityInfo(field, item.get(field.getNumber())));
				}
			}

		}
	}

	private Pair<Object, String> getEntityInfo(IntrField field, Object value) {
		if (value == null || StringUtils.isBlank(value.toString())) {
			// Blank values yield null, so the cell becomes empty; otherwise the member is looked
			// up by code in the field's dimension of the current model.
			return null;
		}
		IDNumberTreeNode node = MemberReader.findMemberByNumber(ctx.getParam().getModelNumber(),
				IntrReportHelper.getDimNumber(field.getNumber()), value.toString());
		return Pair.onePair(value, node.getName());
	}

	private void prepareData() {
		// 第一步：币别不一致的组织转换拓展模型数据
		doConvert();

		// Only leaf entities of the current scope take part; the same set bounds both the seller
		// and the buyer query.
		Set<String> orgNums = ctx.getLeafEntitys().keySet();
		// 第二步：查询销售方数据库表数据
		DynamicObjectCollection sellerDataDyn = QueryIntrDataHelper.querySellerOrBuyerData(ctx.getParam().getModel().p2,
				ctx.getSellerExtModel().p2, ctx.getParam().getScenario().p2, ctx.getParam().getYear().p2,
				ctx.getParam().getPeriod().p2, ctx.getCurrency().p2, orgNums);
		// Conversion ran first, so organisations in another currency already have data in the
		// target currency when this query filters by it.
		log.info(String.format("体系：%s，拓展维：%s，组织：%s，情景：%s，财年：%s，期间：%s，币别：%s，参与运算的销售方数据条数：%s条",
				ctx.getParam().getModel().p2, ctx.getSellerExtModel().p2, orgNums, ctx.getParam().getScenario().p2,
				ctx.getParam().getYear().p2, ctx.getParam().getPeriod().p2, ctx.getCurrency().p2,
				sellerDataDyn.size()));
		// 第三步：从SQL结果转换为二维表
		List<IntrRow> sellerRows = convertToTable(ctx.getSellerFieldList(), sellerDataDyn, TYPE_SELL);
		log.info(String.format("过滤后的销售方数据条数：%s条", sellerRows.size()));

		// 第四步：查询采购方数据库表数据
		DynamicObjectCollection buyerDataDyn = QueryIntrDataHelper.querySellerOrBuyerData(ctx.getParam().getModel().p2,
				ctx.getBuyerExtModel().p2, ctx.getParam().getScenario().p2, ctx.getParam().getYear().p2,
				ctx.getParam().getPeriod().p2, ctx.getCurrency().p2, orgNums);
		log.info(String.format("体系：%s，拓展维：%s，组织：%s，情景：%s，财年：%s，期间：%s，币别：%s，参与运算的采购方数据条数：%s条",
				ctx.getParam().getModel().p2, ctx.getBuyerExtModel().p2, orgNums, ctx.getParam().getScenario().p2,
				ctx.getParam().getYear().p2, ctx.getParam().getPeriod().p2, ctx.getCurrency().p2, buyerDataDyn.size()));
		// 第五步：从SQL结果转换为二维表
		List<IntrRow> buyerRows = convertToTable(ctx.getBuyerFieldList(), buyerDataDyn, TYPE_BUY);
		// Seller rows are next grouped by the seller unique keys, and buyer rows by the buyer
		// unique keys with org and counterparty swapped, so a buyer row falls under the same key
		// shape as the seller row of that trade; each group is then collapsed into one summed row.
		log.info(String.format("过滤后的采购方数据条数：%s条", buyerRows.size()));
		// 第六步：按主键对销售方数据分组
		sellerTable = combineData(ctx.getSellerFieldList(), sellerRows.stream()
				.collect(Collectors.groupingBy(item -> getUniqueKey(item, ctx.getSellerUniqueKeys()))));
		// 第七步：按主键对采购方数据分组
		buyerTable = combineData(ctx.getBuyerFieldList(), buyerRows.stream()
				.collect(Collectors.groupingBy(item -> getReverseUniqueKey(item, ctx.getBuyerUniqueKeys()))));
		// 初始化上期合并数据
		if (ctx.isHaveLyvFormula()) {
			log.info("存在取上期数的公式，需要获取上期数。");
			// In generate mode previous-period rows are keyed by the buyer unique keys, which
			// matches the key getRowContextData builds outside consolidation-report mode.
			lastMergeMap = getLastMergeData(ctx.getBuyerUniqueKeys());
		}

		if (ctx.isHaveESPFormula()) {
			log.info("存在ESP公式，需要初始化投资单位信息。");
			// Investees are collected from the seller org numbers and the buyer counterparty
			// numbers, i.e. the selling side of every trade.
			Set<String> allSellNum = new HashSet<>(16);
			for (IntrRow row : sellerTable.getRows()) {
				allSellNum.add(row.getData().get(IntrConstant.FIELD_ORG_NUMBER).toString());
			}
			for (IntrRow row : buyerTable.getRows()) {
				allSellNum.add(row.getData().get(IntrConstant.FIELD_IC_NUMBER).toString());
			}
			initShareholderMap(allSellNum);
		}

		// 第八步：查询已有的合并方数据库表数据
		DynamicObjectCollection mergeDataDyn = QueryIntrDataHelper.queryMergeData(ctx.getParam().getModel().p2,
				ctx.getMergeExtModel().p2, ctx.getParam().getEntity().p2, ctx.getParam().getScenario().p2,
				ctx.getParam().getYear().p2, ctx.getParam().getPeriod().p2, ctx.getCurrency().p2);
		// Stored merge rows are loaded without filtering so that generateData can copy
		// user-editable values back onto the regenerated rows.
		log.info(String.format("体系：%s，拓展维：%s，组织：%s，情景：%s，财年：%s，期间：%s，币别：%s，参与运算的合并方数据条数：%s条",
				ctx.getParam().getModel().p2, ctx.getMergeExtModel().p2, ctx.getParam().getEntity().p2,
				ctx.getParam().getScenario().p2, ctx.getParam().getYear().p2, ctx.getParam().getPeriod().p2,
				ctx.getCurrency().p2, mergeDataDyn.size()));
		// 第九步：数据库结果转二维表
		mergeTable = new IntrTable(ctx.getMergeFieldList(),
				convertToTable(ctx.getMergeFieldList(), mergeDataDyn, TYPE_MERGE));
		log.info(String.format("过滤后的合并方数据条数：%s条", mergeTable.getRows().size()));
	}

	/**
	 * 币别不一致的组织转换拓展模型数据
	 */
	private void doConvert() {
		// Builds one conversion unit per leaf organisation whose currency (item3) differs from the
		// target currency, ignoring case, and converts both the seller and the buyer extended
		// model from that currency into the target; organisations already in the target currency
		// are left out.
		BaseData baseData = new BaseData(this.ctx.getParam().getModel().p1, ctx.getParam().getScenario(),
				ctx.getParam().getYear(), ctx.getParam().getPeriod());

		List<SimpleVo> extModels = Lists.newArrayList(
				SimpleVo.newOne(ctx.getSellerExtModel().p2, ctx.getSellerExtModel().p1),
				SimpleVo.newOne(ctx.getBuyerExtModel().p2, ctx.getBuyerExtModel().p1));
		List<ExtConvertBaseUnit> convertBaseUnits = ctx.getLeafEntitys().entrySet().stream()
				.filter(e -> !ctx.getCurrency().p2.equalsIgnoreCase(e.getValue().item3))
				.map(kv -> new ExtConvertBaseUnit(baseData, SimpleVo.newOne(kv.getKey(), kv.getValue().item4),
						"ERpt", kv.getValue().item3, ctx.getCurrency().p2, extModels))
				.collect(Collectors.toList());
		ExtConvertServiceHelper.convertExtModel(convertBaseUnits);
	}

	private void initShareholderMap(Set<String> allSellNum) {
		// Nothing to look up for an empty or null set.
		if (CollectionUtils.isEmpty(allSellNum)) {
			return;
		}
		// Only controlling relations of the current model for the given investees are read.
		QFilter modelQf = new QFilter("model", "=", ctx.getParam().getModel().p1);
		modelQf.and("investeecompany.number", "in", allSellNum);
		modelQf.and("iscontrol", "=", "1");
		DynamicObjectCollection list = QueryServiceHelper.query("bcm_invsharerela",
				"shareholder.number,investeecompany.number", new QFilter[] { modelQf });
		if (CollectionUtils.isNotEmpty(list)) {
			for (DynamicObject doc : list) {
				String investeecompany = doc.getString("investeecompany.number");
				// Existing entries are kept, so when one investee has several controlling
				// shareholders the first one stored wins, including one stored by an earlier call.
				if (!ctx.getShareholderMap().containsKey(investeecompany)) {
					ctx.getShareholderMap().put(investeecompany, doc.getString("shareholder.number"));
				}
			}
		}
	}

	/**
	 * Collapses each key group into one row. Buyer unique key fields are copied from each row in
	 * turn, so the last row of the group wins; numeric fields are summed with null counted as
	 * zero; any other field is dropped. Rows with amounts 100 and 50.25 under one key give one row
	 * with 150.25. The buyer key list is used for the seller table as well.
	 */
	private IntrTable combineData(List<IntrField> fieldList, Map<String, List<IntrRow>> rows) {
		List<IntrRow> result = new ArrayList<>(16);
		for (Map.Entry<String, List<IntrRow>> kv : rows.entrySet()) {
			Map<String, Object> data = new HashMap<>(fieldList.size());

			for (IntrRow item : kv.getValue()) {
				for (IntrField field : fieldList) {
					// 采购方唯一键字段直接取值
					if (ctx.getBuyerUniqueKeys().contains(field.getNumber())) {
						data.put(field.getNumber(), item.getData().get(field.getNumber()));
						continue;
					}
					// 将数据字段类型的值累加
					if (IntrConstant.DIGITAL_DATA_TYPE.contains(field.getDataType())) {
						data.put(field.getNumber(), getBigDecimalValue(data.get(field.getNumber()))
								.add(getBigDecimalValue(item.getData().get(field.getNumber()))));
					}
				}
			}
			result.add(new IntrRow(data));
		}
		return new IntrTable(fieldList, result);
	}

	private BigDecimal getBigDecimalValue(Object value) {
		// Parses through the text form, so any numeric type becomes BigDecimal; null counts as
		// zero.
		return value == null ? BigDecimal.ZERO : NumberUtils.createBigDecimal(value.toString());
	}

	private List<IntrRow> convertToTable(List<IntrField> fieldList, DynamicObjectCollection dataDyns, String type) {
		List<IntrRow> rows = new ArrayList<>(16);
		for (DynamicObject dyn : dataDyns) {
			// Merge rows are kept as stored; seller and buyer rows must pass filterData.
			boolean isCollect = TYPE_MERGE.equals(type) ? true : filterData(dyn, type);
			if (isCollect) {
				Map<String, Object> data = new HashMap<>(ctx.getSellerFieldList().size());
				Boolean isDiff = Boolean.FALSE;
				for (IntrField field : fieldList) {
					// 从数据库查的数据，按绑定字段设置到界面字段中
					data.put(field.getNumber(), dyn.get(field.getBoundField()));
					// A stored merge row whose INTR_000 holds the difference text is flagged as a
					// rounding-adjustment row; later matching compares this flag.
					if (TYPE_MERGE.equals(type) && "INTR_000".equals(field.getNumber())
							&& IntrConstant.getDiffText().equals(dyn.get(field.getBoundField()))) {
						isDiff = Boolean.TRUE;
					}
				}
				rows.add(new IntrRow(Long.valueOf(dyn.getLong("id")), isDiff, data));
			}
		}
		return rows;
	}

	/**
	 * 判断公共父节点是否在组织范围内
	 */
	private boolean filterData(DynamicObject dyn, String type) {
		// 采购方INTR_001为空的数据不参与运算
		if (TYPE_BUY.equals(type) && StringUtils
				.isBlank(dyn.getString(ctx.getMergeFieldMap().get("INTR_001").getBoundField()))) {
			// Buyer rows with a blank INTR_001 column are dropped; the column name comes from the
			// merge field map, so the buyer data must use the same binding for INTR_001.
			return false;
		}

		// Both the org number and the counterparty number must be keys of the leaf entity map; the
		// row is kept only when checkCommonParentEntity accepts the selected entity's p3 together
		// with the item2 values of both organisations.
		FourTuple<String, String, String, Long> orgInfo = ctx.getLeafEntitys()
				.get(dyn.get(IntrConstant.FIELD_ORG_NUMBER).toString());

		return IntrEntityHelper.checkCommonParentEntity(ctx.getParam().getEntity().p3, orgInfo.item2,
				ctx.getLeafEntitys().get(dyn.get(IntrConstant.FIELD_IC_NUMBER).toString()).item2);
	}

	/**
	 * Pairs seller and buyer rows by join key and produces the new merge rows. The keys are held
	 * in a TreeSet, so rows come out sorted by join key text, and that order also fixes the row
	 * index each formula refers to.
	 */
	private void generateData() {
		// 1-1、将销售方数据按对销键分组
		Map<String, IntrRow> sellerDataMap = new HashMap<>(16);
		// 所有对销键
		Set<String> allKey = new TreeSet<>();
		// Seller rows are expected to be unique per join key; if two share a key, the later one
		// replaces the earlier in the map.
		for (IntrRow row : sellerTable.getRows()) {
			String sellerKey = getUniqueKey(row, ctx.getJoinKeys());
			sellerDataMap.put(sellerKey, row);
			allKey.add(sellerKey);
		}
		// 1-2、将采购方数据分组，同样的对销键可能有多条交易，统计到分组
		Map<String, List<IntrRow>> buyerDataMap = buyerTable.getRows().stream()
				.collect(Collectors.groupingBy(item -> getReverseUniqueKey(item, ctx.getJoinKeys())));
		// Buyer groups are keyed with org and counterparty swapped, so buyer org B trading with A
		// gives the same key as seller org A trading with B.
		allKey.addAll(buyerDataMap.keySet());

		// 差异行按对销键分组
		Multimap<String, IntrRow> diffRowMap = ArrayListMultimap.create();
		// 二维合并方最终结果集
		List<IntrRow> mergeData = new ArrayList<>(16);
		// 二维合并方最终结果集分组
		Multimap<String, IntrRow> mergeMap = ArrayListMultimap.create();
		// 平衡信息集合
		Map<String, IntrRow> balanceMap = new HashMap<>();

		// 2、遍历所有对销键
		for (String joinKey : allKey) {
			// 2-1、一张销售方单据在采购方可能有多条交易
			List<IntrRow> buyerRows = buyerDataMap.get(joinKey);
			// 2-2、获取当前关联键对应销售方数据
			IntrRow sellerRow = sellerDataMap.get(joinKey);

			// 3、一张销售方单据在采购方可能有多条交易
			if (buyerRows != null) {
				// One merge row per buyer row, holding only the join-key fields and INTR_001,
				// taken from the seller row first and otherwise from the buyer row with org and
				// counterparty swapped; the other fields are filled later by formulas or by values
				// copied back from stored rows.
				for (IntrRow row : buyerRows) {
					// 3-1、初始化关联键字段和INTR_001
					Map<String, Object> mergeItem = new HashMap<>(16);
					for (IntrField field : ctx.getMergeFieldList()) {
						if (field.isJoinKey() || "INTR_001".equals(field.getNumber())) {
							initMergeFieldValue(sellerRow, row, mergeItem, field);
						}
					}
					IntrRow mergeRow = new IntrRow(mergeItem);
					// 3-2、按自定义关键点生成对销键
					mergeMap.put(getUniqueKey(mergeRow, ctx.getBuyerUniqueKeys()), mergeRow);
					// 3-3、保存到返回数据集
					mergeData.add(mergeRow);

				}
				// 自动生成四舍五入调整数据
				IntrRow diffRow = calculateMergeFormula(sellerRow, buyerRows);
				// A diff row appears only when a rounding formula is configured and the seller
				// amount differs from the summed buyer amounts; its amount also goes into
				// balanceMap under the join key so that formulas can read it as buyer-side data.
				if (diffRow != null) {

					mergeData.add(diffRow);
					// 3-2、按自定义关键点生成对销键
					mergeMap.put(getUniqueKey(diffRow, ctx.getBuyerUniqueKeys()), diffRow);
					// 将四舍五入调整添加到平衡信息，以便公式引用
					balanceMap.put(joinKey, getBalanceRow(diffRow));

					diffRowMap.put(getUniqueKey(diffRow, ctx.getJoinKeys()), diffRow);
				}

			} else if (sellerRow != null) {
				// 4、没有采购方单据，但销售方存在
				// 有四舍五入调整公式时，按差异生成四舍五入调整数据，否则按销售方数据生成一条无差异数据
				if (StringUtils.isNotBlank(ctx.getIntrCheckParam().getMfFormulaText())) {
					// With no buyer rows the buyer sum is zero, so the diff row carries the full
					// seller amount.
					IntrRow diffRow = calculateMergeFormula(sellerDataMap.get(joinKey), null);
					if (diffRow != null) {

						mergeData.add(diffRow);
						// 3-2、按自定义关键点生成对销键
						mergeMap.put(getUniqueKey(diffRow, ctx.getBuyerUniqueKeys()), diffRow);
						// 将四舍五入调整添加到平衡信息，以便公式引用
						balanceMap.put(joinKey, getBalanceRow(diffRow));

						diffRowMap.put(getUniqueKey(diffRow, ctx.getJoinKeys()), diffRow);
					}
				} else {
					// Without a rounding formula a single no-difference row keyed from the seller
					// values is emitted; it is not put into mergeMap, so no stored editable values
					// are copied onto it.
					Map<String, Object> mapRow = new HashMap<>();
					mapRow.put("INTR_001", IntrConstant.getBisNoDiffType());

					IntrRow mergeRow = new IntrRow(mapRow);
					initUniqueKeyValue(sellerRow, buyerRows, mergeRow);
					mergeData.add(mergeRow);
				}
			}
		}
		// 四舍五入调整字段序号
		int index = ctx.getBuyerUniqueKeys().indexOf(ctx.getIntrCheckParam().getBuyFieldNum());

		// Stored rows are matched by buyer unique key. When the rounding buy field is itself a key
		// field (index of at least 0), a diff row's key contains its freshly computed amount,
		// while stored diff rows hold zero there because calculateFormula zeroes that field;
		// getSpecialOldUnKey therefore rebuilds the key with zero in that slot.
		if (CollectionUtils.isNotEmpty(mergeTable.getRows())) {
			// mergeTable合并方已有合并数据
			Map<String, List<IntrRow>> oldMergeMap = mergeTable.getRows().stream()
					.collect(Collectors.groupingBy(item -> getUniqueKey(item, ctx.getBuyerUniqueKeys())));
			// 按唯一键取已有合并数据，回填可编辑字段
			for (String unKey : mergeMap.keySet()) {
				List<IntrRow> oldRows = null;
				// 关键维字段都相同，但有一个四舍五入调整字段，需要特殊处理一下
				for (IntrRow row : mergeMap.get(unKey)) {
					if (index >= 0 & row.isDiffRow()) {
						String specialOldUnKey = getSpecialOldUnKey(row);
						oldRows = oldMergeMap.get(specialOldUnKey);
					} else {
						oldRows = oldMergeMap.get(unKey);
					}
					if (CollectionUtils.isNotEmpty(oldRows)) {
						// Within a key group the first stored row with the same diff flag is used,
						// so several new rows sharing a key all receive that one row's values;
						// every field not marked read-only is overwritten, even with null.
						Optional<IntrRow> matchRow = oldRows.stream()
								.filter(item -> row.isDiffRow() == item.isDiffRow()).findFirst();
						matchRow.ifPresent(temp -> {
							for (IntrField field : ctx.getMergeFieldList()) {
								if (!field.isReadOnly()) {
									row.getData().put(field.getNumber(), temp.getData().get(field.getNumber()));
								}
							}
						});
					}
				}
			}
		}
		// 公式计算
		try {
			// Formulas run after the copy-back so that they can read the restored editable values.
			calculateFormula(sellerDataMap, buyerDataMap, mergeData, balanceMap);
		} catch (Exception e) {
			log.error("公式计算出现异常！", e);
			throw new KDBizException(e, new ErrorCode("", ThrowableHelper.generatekernelMessageInfo(e, 1)));
		}

		// The regenerated rows replace the stored rows in the merge table.
		mergeTable.setRows(mergeData);
	}

	/**
	 * 公式计算
	 */
	private void calculateFormula(Map<String, IntrRow> sellerDataMap, Map<String, List<IntrRow>> buyerDataMap,
			List<IntrRow> mergeData, Map<String, IntrRow> balanceMap) throws Exception {
		// 处理公式
		Map<Integer, List<IntrField>> seqFormulaMap = IntrCalculateFormulaHelper.handleFormula(ctx);
		// 创建公式节点
		Map<String, Map<String, Object>> ctxDataMap = new HashMap<>(16);
		// Evaluates field formulas over the merge rows in sequence groups. The TreeMap keeps
		// sequence numbers in ascending order, so lower sequences are computed first. Each row's
		// reference data is stored under its row key, and the row-key, shareholder and investee
		// placeholders are replaced per row, so row 3 gets formulas that point at row 3's context.
		Map<Integer, List<Tuple<Integer, IntrField, String>>> allSeqFormulaMap = new TreeMap<>(
				Comparator.<Integer>naturalOrder());
		// 替换公式中的行键、股东和被投资单位占位符
		for (int i = 0; i < mergeData.size(); i++) {
			IntrRow mergeRow = mergeData.get(i);
			// 这里获取某一行引用的行数据
			Map<String, Object> rowContextData = getRowContextData(sellerDataMap, buyerDataMap, mergeRow, balanceMap);
			ctxDataMap.put(IntrConstant.getRowKey(i), rowContextData);
			// The seller context map is always present, even if empty, and an empty one makes the
			// investee lookup fall back to the merge row's org number.
			Pair<String, String> invest = getInvestRelation((Map<String, Object>) rowContextData.get(ctx.getSellerExtModel().p2),
					mergeRow, ctx.getEntityHolding());
			for (Map.Entry<Integer, List<IntrField>> kv : seqFormulaMap.entrySet()) {
				List<Tuple<Integer, IntrField, String>> fourTuples = allSeqFormulaMap.computeIfAbsent(kv.getKey(),
						k -> new ArrayList<>(16));
				for (IntrField field : kv.getValue()) {
					String newFormula = field.getFormula().replaceAll("####ROW_KEY####", IntrConstant.getRowKey(i))
							.replaceAll("####SHAREHOLDER####", invest.p1)
							.replaceAll("####INVEST####", invest.p2);
					fourTuples.add(Tuple.create(i, field, newFormula));
				}
			}
		}

		CalContext calContext = new CalContext(ctx.getParam().getModelNumber(), ctx.getParam().getModel().p1,
				ctx.getParam().getYear().p1,
				ctx.getParam().getPeriod().p1,
				ctx.getParam().getScenario().p1);
		calContext.setProperty("INTR_FORMULA_CONTEXT_DATA", ctxDataMap);
		// The ESP-related properties are set only when such formulas exist.
		if (ctx.isHaveESPFormula()) {
			calContext.setProperty("espKvMapCache", ctx.getEspKvMapCache());
			calContext.setProperty("scenario", ctx.getParam().getScenario().p2);
			calContext.setProperty("year", ctx.getParam().getYear().p2);
			calContext.setProperty("period", ctx.getParam().getPeriod().p2);
		}

		CalculateService calculateService = new CalculateService(calContext);
		calculateService.setLog(Boolean.FALSE);
		// Within one sequence all expressions are added first, computed in a single batch and only
		// then written back.
		for (Map.Entry<Integer, List<Tuple<Integer, IntrField, String>>> kv : allSeqFormulaMap.entrySet()) {
			List<Pair<Tuple<Integer, IntrField, String>, ExpressStatus>> calRes = new ArrayList<>(16);
			for (Tuple<Integer, IntrField, String> tuple : kv.getValue()) {
				calRes.add(Pair.onePair(tuple, calculateService.addCalculateExpress(tuple.p3)));
			}
			calculateService.batchCalculate();
			for (Pair<Tuple<Integer, IntrField, String>, ExpressStatus> item : calRes) {
				Object value = dealValue(calculateService.evalExpress(item.p2), item.p1.p2);
				// Results go both into the merge row and into that row's context map, because the
				// context holds a copy made before calculation and later sequences read from that
				// copy.
				mergeData.get(item.p1.p1).getData().put(item.p1.p2.getNumber(), value);
				// 合并方项计算完公式要写到合并引用数据中 防止有下级公式引用到
				Map<String, Object> calMergeDataMap = (Map<String, Object>) ctxDataMap
						.get(IntrConstant.getRowKey(item.p1.p1)).get(ctx.getMergeExtModel().p2);
				calMergeDataMap.put(item.p1.p2.getNumber(), value);
			}
			// Clearing between groups keeps each batch to the expressions of a single sequence.
			calculateService.clear();
		}

		// After all formulas, each diff row's rounding buy field is set to zero, which is the
		// value getSpecialOldUnKey assumes for stored diff rows.
		mergeData.parallelStream().forEach(mergeRow -> {
			// 差异行的采购项置零
			if (mergeRow.isDiffRow() && StringUtils.isNotEmpty(ctx.getIntrCheckParam().getBuyFieldNum())) {
				mergeRow.getData().put(ctx.getIntrCheckParam().getBuyFieldNum(), BigDecimal.ZERO);
			}
		});
	}

	/**
	 * Normalises one formula result. An exception result is logged and becomes null; the
	 * BCMConstant.Zero object becomes null for non-numeric fields, and only that exact object is
	 * caught because the check uses ==; non-numeric text in a numeric field becomes zero.
	 */
	private Object dealValue(Object value, IntrField field) {
		if (value instanceof Exception) {
			log.error(String.format("%s 公式计算异常: %s", field.getName(), value));
			return null;
		}
		if (BCMConstant.Zero == value && !IntrConstant.DB_DIGITAL_DATA_TYPE.contains(field.getDataType())) {
			value = null;
		}
		if (value != null && IntrConstant.DB_DIGITAL_DATA_TYPE.contains(field.getDataType())
				&& !NumberUtils.isCreatable(value.toString())) {
			value = BigDecimal.ZERO;
		}
		if (DebugServiceHelper.isDebugModel()) {
			log.info(String.format("%s 公式计算: %s", field.getName(), value));
		}
		return value;
	}

	/**
	 * 获取公式计算需要的参照数据
	 */
	private Map<String, Object> getRowContextData(Map<String, IntrRow> sellerDataMap,
			Map<String, List<IntrRow>> buyerDataMap, IntrRow mergeRow, Map<String, IntrRow> balanceMap) {
		// Builds the reference data that one merge row's formulas can see, keyed by extended model
		// number. Outside consolidation-report mode the seller row, buyer group and balance row
		// are found by the merge row's join key, built without swapping because merge rows carry
		// the seller's orientation.
		Map<String, Object> reulst = new HashMap<>(16);
		IntrRow sellerRow = null, lastMergeRow = null;
		List<IntrRow> buyerRows = null;
		IntrRow balanceRow = null;
		if (!ctx.isCsl()) {
			// 获取对销键
			String joinKey = getUniqueKey(mergeRow, ctx.getJoinKeys());
			sellerRow = sellerDataMap != null ? sellerDataMap.get(joinKey) : null;
			buyerRows = buyerDataMap != null ? buyerDataMap.get(joinKey) : null;
			balanceRow = balanceMap != null ? balanceMap.get(joinKey) : null;
		}
		// Consolidation-report runs key by the merge unique keys and other runs by the buyer
		// unique keys, matching how lastMergeMap was built in each mode.
		String uniqueKey = getUniqueKey(mergeRow,
				ctx.isCsl() ? ctx.getMergeUniqueKeys() : ctx.getBuyerUniqueKeys());
		IntrRow buyerRow = null;
		if (buyerRows != null && !buyerRows.isEmpty()) {
			// The specific buyer row is the first in the group with the same diff flag whose
			// swapped buyer unique key equals this merge row's key.
			buyerRow = buyerRows.stream().filter(row -> mergeRow.isDiffRow() == row.isDiffRow())
					.filter(row -> getReverseUniqueKey(row, ctx.getBuyerUniqueKeys()).equals(uniqueKey)).findFirst()
					.orElse(null);
		}
		if (lastMergeMap != null && lastMergeMap.containsKey(uniqueKey)) {
			lastMergeRow = lastMergeMap.get(uniqueKey).stream()
					.filter(item -> mergeRow.isDiffRow() == item.isDiffRow()).findFirst().orElse(null);
		}

		// The seller list always holds exactly one map, which is empty when there is no seller
		// row.
		List<Map<String, Object>> sellerMapRows = new ArrayList<>(16);
		Map<String, Object> sellerMapRow = new HashMap<>(16);
		if (Objects.nonNull(sellerRow)) {
			convertMapRow(sellerRow, sellerMapRow);
		}
		sellerMapRows.add(sellerMapRow);

		Map<String, Object> buyerMapRow = new HashMap<>(16);
		if (Objects.nonNull(buyerRow)) {
			convertMapRow(buyerRow, buyerMapRow);
		}
		List<Map<String, Object>> buyerMapRows = new ArrayList<>(16);
		if (Objects.nonNull(buyerRows)) {
			buyerRows.forEach(e -> {
				Map<String, Object> mapRow = new HashMap<>(e.getData().size());
				convertMapRow(e, mapRow);
				buyerMapRows.add(mapRow);
			});
		}
		Map<String, Object> mergeMapRow = new HashMap<>(16);
		convertMapRow(mergeRow, mergeMapRow);

		// The balance row is appended to the buyer list; when no buyer row matched and this merge
		// row is a rounding-adjustment row, its data also fills the buyer map so that buyer-field
		// formulas see the difference.
		if (Objects.nonNull(balanceRow)) {
			buyerMapRows.add(balanceRow.getData());
			// 没有采购数据，但是四舍五入调整是有数据的，那么把平衡数据赋给采购
			if (Objects.isNull(buyerRow) && IntrConstant.getDiffText().equals(mergeRow.getData().get("INTR_000"))) {
				buyerMapRow.putAll(balanceRow.getData());
			}
		}
		reulst.put(ctx.getSellerExtModel().p2, sellerMapRow);
		reulst.put(ctx.getBuyerExtModel().p2, buyerMapRow);
		reulst.put(ctx.getBuyerExtModel().p2 + "_list", buyerMapRows);
		reulst.put(ctx.getMergeExtModel().p2, mergeMapRow);
		reulst.put(ctx.getSellerExtModel().p2 + "_list", sellerMapRows);
		reulst.put("INTR_FORMULA_LAST_MERGEROW", lastMergeRow);
		return reulst;
	}

	/**
	 * 取的特殊键
	 */
	private String getSpecialOldUnKey(IntrRow row) {
		// Works on a copy, so the new row keeps its computed amount. A diff row with 0.01 in the
		// rounding buy field gets a key built with 0 in that slot, as stored diff rows have.
		Map<String, Object> data = new HashMap<>(16);
		data.putAll(row.getData());
		data.put(ctx.getIntrCheckParam().getBuyFieldNum(), BigDecimal.ZERO.stripTrailingZeros());
		IntrRow specialRow = new IntrRow(row.getId(), row.isDiffRow(), data);
		return getUniqueKey(specialRow, ctx.getBuyerUniqueKeys());
	}

	/**
	 * 由平衡信息构建IntrRow
	 */
	private IntrRow getBalanceRow(IntrRow diffRow) {
		// Holds only the rounding buy field with the diff row's amount.
		Map<String, Object> balanceData = new HashMap<>(1);
		balanceData.put(ctx.getIntrCheckParam().getBuyFieldNum(),
				diffRow.getData().get(ctx.getIntrCheckParam().getBuyFieldNum()));
		return new IntrRow(balanceData);
	}

	/**
	 * 获取上期合并表并按唯一键分组
	 */
	private Map<String, List<IntrRow>> getLastMergeData(List<String> uniqueKeys) {
		// Finds the previous period through the selected entity's carry-forward settings; when
		// there is no previous period, or its year or period member is not found, an empty map is
		// returned and formulas see no previous row.
		org.apache.commons.lang3.tuple.Pair<Long, String> lastCarry = CarryServiceHelper.getEntityCarryLast(
				ctx.getParam().getModel().p1, ctx.getParam().getScenario().p1, ctx.getParam().getYear().p1,
				ctx.getParam().getPeriod().p1, ctx.getParam().getEntity().p1);
		// 如果Right为空表示没有找到上期的信息，比如传过来的财年为当前体系的第一个财年。
		if (lastCarry == null || lastCarry.getLeft().equals(0L) || lastCarry.getRight().equals("")) {
			log.error(String.format("year=%s,period=%s,找不到上期财年期间，所选财年可能为当前体系的第一个财年，没有上期。", ctx.getParam().getYear(),
					ctx.getParam().getPeriod()));
			return new HashMap<>(1);
		}
		String extModel = ctx.getMergeExtModel().p2;
		IDNumberTreeNode yearNode = MemberReader.findFyMemberByNum(ctx.getParam().getModelNumber(), lastCarry.getRight());
		if (IDNumberTreeNode.NotFoundTreeNode == yearNode) {
			log.error(String.format("modelNum=%s,yearNum=%s,Memberreader找不到数据。", ctx.getParam().getModelNumber(),
					lastCarry.getRight()));
			return new HashMap<>(1);
		}
		IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(ctx.getParam().getModel().p1,
				lastCarry.getLeft());
		if (IDNumberTreeNode.NotFoundTreeNode == periodNode) {
			log.error(String.format("modelId=%s,periodId=%s,Memberreader找不到数据。", ctx.getParam().getModel().p1,
					lastCarry.getLeft()));
			return new HashMap<>(1);
		}
		try {
			// The previous period's template version may point at another merge node; if the
			// lookup fails, the current merge extended model is used.
			DynamicObject versionTmpl = IntrTemplateHelper.getVerionTemplateInfo(ctx.getParam().getModel().p1, yearNode.getId(),
					lastCarry.getLeft(), ctx.getParam().getTemplateId());
			extModel = versionTmpl.getString("mergenode.number");
		} catch (Exception e) {
			log.error("查找有效版本的模板出现异常。", e);
		}
		//获取上期数，按业务模型查询即可。
		DynamicObjectCollection mergeDataDyn = QueryIntrDataHelper.queryMergeData(ctx.getParam().getModel().p2,
				extModel, ctx.getParam().getEntity().p2, ctx.getParam().getScenario().p2, yearNode.getNumber(),
				periodNode.getNumber(), ctx.getCurrency().p2);
		log.info(String.format("体系：%s，拓展维：%s，组织：%s，情景：%s，财年：%s，期间：%s，币别：%s，上期合并方数据条数：%s条",
				ctx.getParam().getModel().p2, extModel, ctx.getParam().getEntity().p2, ctx.getParam().getScenario().p2,
				yearNode.getNumber(), periodNode.getNumber(), ctx.getCurrency().p2, mergeDataDyn.size()));
		// Rows keep the diff flag derived from INTR_000 and are grouped by the keys the caller
		// passes.
		return convertToTable(ctx.getMergeFieldList(), mergeDataDyn, TYPE_MERGE).stream()
				.collect(Collectors.groupingBy(item -> getUniqueKey(item, uniqueKeys)));
	}

	/**
	 * 按自动四舍五入公式生成四舍五入调整
	 */
	private IntrRow calculateMergeFormula(IntrRow sellerRow, List<IntrRow> buyerRows) {
		// 对销表必须存在销售方或采购方其中之一，才可以进行四舍五入运算
		if ((sellerRow == null && buyerRows == null) || StringUtils.isEmpty(ctx.getIntrCheckParam().getMfFormulaText())) {
			return null;
		}

		// Returns null when there is neither a seller row nor a buyer group, or when no rounding
		// formula text is set. Otherwise the difference is the seller sell field minus the sum of
		// the buyer buy fields, with nulls counted as zero; seller 100.00 against buyers 60.00 and
		// 39.99 gives 0.01. A row is made only when compareTo finds the difference non-zero, so
		// 0.00 counts as zero, and the values are cast, so they must already be BigDecimal.
		BigDecimal buySum = BigDecimal.ZERO;
		if (CollectionUtils.isNotEmpty(buyerRows)) {
			// 把采购的所有项都加起来，得出的值要和销售方的值做差
			for (IntrRow buyerRow : buyerRows) {
				BigDecimal temp = (BigDecimal) buyerRow.getData().get(ctx.getIntrCheckParam().getBuyFieldNum());
				if (temp != null) {
					buySum = buySum.add(temp);
				}
			}
		}
		BigDecimal sellValue = BigDecimal.ZERO;
		if (sellerRow != null && sellerRow.getData().get(ctx.getIntrCheckParam().getSellFieldNum()) != null) {
			sellValue = (BigDecimal) sellerRow.getData().get(ctx.getIntrCheckParam().getSellFieldNum());
		}
		BigDecimal diffValue = sellValue.subtract(buySum);
		if (diffValue.compareTo(BigDecimal.ZERO) != 0) {
			Map<String, Object> mapRow = new HashMap<>();
			// The diff row gets the fill business type, the difference in the buy field and the
			// difference text in INTR_000, then its key values from the seller row or the first
			// buyer row.
			mapRow.put(ctx.getIntrCheckParam().getBisNum(), ctx.getIntrCheckParam().getFillBisType());
			mapRow.put(ctx.getIntrCheckParam().getBuyFieldNum(), diffValue);
			mapRow.put("INTR_000", IntrConstant.getDiffText());
			IntrRow mergeRow = new IntrRow(mapRow);
			mergeRow.setDiffRow(Boolean.TRUE);
			initUniqueKeyValue(sellerRow, buyerRows, mergeRow);
			return mergeRow;
		}
		return null;
	}

	/**
	 * 初始化合并方唯一键（除INTR_001、INTR_000及四舍五入调整字段）信息
	 *
	 */
	private void initUniqueKeyValue(IntrRow sellerRow, List<IntrRow> buyerRows, IntrRow mergeRow) {
		// Copies each buyer unique key value except INTR_001, INTR_000 and the rounding buy field,
		// which the caller sets. The seller value wins; when it is null, the first buyer row
		// supplies it with org and counterparty swapped. Keys with no value are still put, as
		// null.
		for (String key : ctx.getBuyerUniqueKeys()) {
			if ("INTR_001".equals(key) || "INTR_000".equals(key)
					|| (ctx.getIntrCheckParam().getBuyFieldNum() != null
							&& ctx.getIntrCheckParam().getBuyFieldNum().equals(key))) {
				continue;
			}
			Object value = sellerRow != null ? sellerRow.getData().get(key) : null;
			if (Objects.isNull(value) && buyerRows != null && !buyerRows.isEmpty()) {
				IntrRow intrRow = buyerRows.get(0);
				// 组织与交易方需要反转，采购方的组织为销售方的交易方
				if (IntrConstant.FIELD_ORG_NUMBER.equalsIgnoreCase(key)) {
					value = intrRow.getData().get(IntrConstant.FIELD_IC_NUMBER);
				} else if (IntrConstant.FIELD_IC_NUMBER.equalsIgnoreCase(key)) {
					value = intrRow.getData().get(IntrConstant.FIELD_ORG_NUMBER);
				} else {
					value = intrRow.getData().get(key);
				}
			}
			mergeRow.getData().put(key, value);
		}
	}

	/**
	 * 初始化合并方字段信息
	 *
	 */
	private void initMergeFieldValue(IntrRow sellerRow, IntrRow buyerRow, Map<String, Object> mergeData,
			IntrField field) {
		// Seller value first; when it is missing or null, the buyer value with org and
		// counterparty swapped. Nothing is put when both are null, so the field stays absent.
		Object value = null;
		// 优先取销售方值，销售方去不到才取采购方的值
		if (sellerRow != null && sellerRow.getData().containsKey(field.getNumber())) {
			value = sellerRow.getData().get(field.getNumber());
		}
		// 如果销售方是空值
		if (value == null && buyerRow != null && buyerRow.getData().containsKey(field.getNumber())) {
			// 采购方的组织与交易方值反转
			if (IntrConstant.FIELD_ORG_NUMBER.equals(field.getNumber())) {
				value = buyerRow.getData().get(IntrConstant.FIELD_IC_NUMBER);
			} else if (IntrConstant.FIELD_IC_NUMBER.equals(field.getNumber())) {
				value = buyerRow.getData().get(IntrConstant.FIELD_ORG_NUMBER);
			} else {
				value = buyerRow.getData().get(field.getNumber());
			}
		}
		if (value != null) {
			mergeData.put(field.getNumber(), value);
		}
	}

	/**
	 * 根据唯一键字段生成行键
	 */
	private String getUniqueKey(IntrRow row, List<String> uniqueKeys) {
		// Joins the values of the given fields in list order. Missing numeric fields give 0, other
		// missing fields give an empty string, and numbers lose trailing zeros, so 100.50 and
		// 100.5 produce the same key.
		List<String> uks = new ArrayList<>(16);
		uniqueKeys.forEach(field -> uks.add(getDefaultValue(row.getData(), field).toString()));
		return String.join(SPLIT_SYMBOL, uks);
	}

	/**
	 * 获取字段的值，为空时数值类型默认为0，其他类型为空字符串
	 */
	private Object getDefaultValue(Map<String, Object> dataMap, String field) {
		// Whether a field is numeric is decided by the merge field map, for seller and buyer rows
		// too; a field absent from that map defaults to an empty string.
		if (dataMap == null || dataMap.get(field) == null) {
			Object defaultValue = "";
			IntrField intrField = ctx.getMergeFieldMap().get(field);
			if (intrField != null && IntrConstant.DB_DIGITAL_DATA_TYPE.contains(intrField.getDataType())) {
				defaultValue = BigDecimal.ZERO.stripTrailingZeros();
			}
			return defaultValue;
		}
		Object value = dataMap.get(field);
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).stripTrailingZeros();
		}
		return value;
	}

	/**
	 * 组织与交易方互换后生成行键
	 */
	private String getReverseUniqueKey(IntrRow row, List<String> uniqueKeys) {
		// Same as getUniqueKey except that the org and counterparty values are exchanged and taken
		// as plain strings, with a missing one as empty; buyer org B with counterparty A and
		// amount 5 under the keys org, counterparty, amount yields A_B_5.
		Map<String, Object> item = row.getData();
		List<String> uks = new ArrayList<>(16);
		uniqueKeys.forEach(field -> {
			if (IntrConstant.FIELD_ORG_NUMBER.equals(field) || IntrConstant.FIELD_IC_NUMBER.equals(field)) {
				// 组织取交易方的值，交易方取组织的值
				if (IntrConstant.FIELD_ORG_NUMBER.equals(field)) {
					uks.add(item.getOrDefault(IntrConstant.FIELD_IC_NUMBER, "").toString());
				}
				if (IntrConstant.FIELD_IC_NUMBER.equals(field)) {
					uks.add(item.getOrDefault(IntrConstant.FIELD_ORG_NUMBER, "").toString());
				}
				return;
			}
			uks.add(getDefaultValue(item, field).toString());
		});
		return String.join(SPLIT_SYMBOL, uks);
	}

	/**
	 * A shallow copy of the row data, so changes made in the formula context do not touch the row
	 * itself.
	 */
	private void convertMapRow(IntrRow intrRow, Map<String, Object> mapRow) {
		mapRow.putAll(intrRow.getData());
	}

	/**
	 * Returns the shareholder and investee for the selling organisation, taking the org number
	 * from the seller data or otherwise from the merge row. Both are empty when the seller is the
	 * holding entity or has no controlling shareholder stored by initShareholderMap.
	 */
	private Pair<String, String> getInvestRelation(Map<String, Object> sellerMapRow, IntrRow mergeRow, String holdingEntiy) {
		String sellOrgNum = (String) sellerMapRow.get(IntrConstant.FIELD_ORG_NUMBER);
		String shareholder = "", investeecompany = "";
		if (StringUtils.isEmpty(sellOrgNum)) {
			sellOrgNum = (String) mergeRow.getData().get(IntrConstant.FIELD_ORG_NUMBER);
		}
		// 销售方为持股单位时返回空字符串
		if (sellOrgNum.equals(holdingEntiy)) {
			Pair<String, String> invest = Pair.onePair(shareholder, investeecompany);
			return invest;
		}
		if (ctx.getShareholderMap().get(sellOrgNum) != null) {
			shareholder = ctx.getShareholderMap().get(sellOrgNum);
			investeecompany = sellOrgNum;
		}
		Pair<String, String> invest = Pair.onePair(shareholder, investeecompany);
		return invest;
	}

	public IntrTable getMergeTable() {
		return mergeTable;
	}

	/**
	 * Must be called before caculate4CslReport, which reads this table.
	 */
	public void setMergeTable(IntrTable mergeTable) {
		this.mergeTable = mergeTable;
	}

}
