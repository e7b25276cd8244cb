package kd.fi.bcm.business.bizrule.extendscript.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendRow;
import kd.fi.bcm.business.extdata.ExtDataLockServiceHelper;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.member.ScriptAllMemberExtDimensionNode;

/**
 * Static helpers behind the extension-data script functions: xRuns writes computed field values
 * back, and the column-sum function groups rows and totals one field.
 */
public class ScriptBuiltinExtHelper {

	private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ScriptBuiltinExtHelper.class);

	/**
	 * 用当前计算范围补全维度查询条件，审计线索展开为明细成员
	 */
	private static void getQueryParams(IOutline outline, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap,
									   String defaultAudit) {
		// Scope items only fill dimensions the caller left unset, so explicit values and operators
		// win over the current calculation scope.
		outline.getComputingContext().getScopeItems().forEach((k, v) -> {
			if (!dimNumMap.containsKey(k)) {
				dimNumMap.put(k, new String[]{v.p2});
			}
			if (!dimQcpMap.containsKey(k)) {
				dimQcpMap.put(k, "in");
			}
		});
		// Each audit trail member is replaced by its leaf members; the HashSet drops leaves shared
		// by several given members.
		if (dimNumMap.containsKey(DimTypesEnum.AUDITTRIAL.getNumber())) {
			String[] numValues = dimNumMap.get(DimTypesEnum.AUDITTRIAL.getNumber());
			Set<String> allAudits = new HashSet<>();
			for (String audit : numValues) {
				allAudits.addAll(ExtendService.getAllLeafAuditTrail(outline.getModelNum(), audit));
			}
			dimNumMap.put(DimTypesEnum.AUDITTRIAL.getNumber(), allAudits.toArray(new String[0]));
		} else {
			// With no audit trail given, the leaves of defaultAudit are used with an "in"
			// operator.
			dimNumMap.putIfAbsent(DimTypesEnum.AUDITTRIAL.getNumber(), ExtendService.getAllLeafAuditTrail(outline.getModelNum(), defaultAudit).toArray(new String[0]));
			dimQcpMap.putIfAbsent(DimTypesEnum.AUDITTRIAL.getNumber(), "in");
		}
	}

	/**
	 * The key joins the row's values in dimSets order, so rows group together only when every
	 * listed dimension matches.
	 */
	private static String getGroupKeyByDims(EDRow row, List<String> dimSets) {
		StringBuilder sb = new StringBuilder();
		for (String dim : dimSets) {
			List<Object> values = row.getValues();
			sb.append(values.get(row.getMetaData().getColIndex(dim)));
		}
		return sb.toString();
	}


	/**
	 * 根据表达式更新扩展数据
	 */
	public static void xRuns(IOutline outline, ScriptAllMemberExtDimensionNode node, XDMScopeInfo xdmScopeInfo, String[] expressions) {
		// A scope that names an extension model must name the node's own model; an empty scope
		// number skips this check.
		if (StringUtils.isNotEmpty(xdmScopeInfo.getExtendsmodelNumber()) && !node.getDatamodelNum().equals(xdmScopeInfo.getExtendsmodelNumber())) {
			throw new BizRuleException(ResManager.loadKDString("xRuns函数拓展数据模型与模型字段范围不匹配。", "ScriptBuiltinExtHelper_36", "fi-bcm-computing", new Object[0]));
		}
		ExtendsModel extendsModel = new ExtendsModel(node.getDatamodelId());
		Map<String, String> numToFieldMap = new HashMap<>(16);
		Map<String, String> fieldToNumMap = new HashMap<>(16);
		//字段编号 >> sql
		for (ExtFieldEntry extFieldEntry : extendsModel.getExtFieldEntry()) {
			String col = extFieldEntry.getExtField().getNumber();
			String mapped = extFieldEntry.getExtField().getMapped();
			numToFieldMap.put(col, mapped);
			fieldToNumMap.put(mapped, col);
		}
		// Reverse order puts a number before any shorter number that is its prefix, e.g. "f10"
		// before "f1", so replacing "f1" first cannot corrupt "f10".
		List<String> fields = numToFieldMap.keySet().stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
		if (!"1".equals(extendsModel.getEnable())) {
			throw new BizRuleException(ResManager.loadKDString("无法修改禁用状态的拓展数据模型数据。", "ScriptBuiltinExtHelper_22", "fi-bcm-business", new Object[0]));
		}
		String message = checkExpression(expressions, numToFieldMap);
		//检查是否锁定
		boolean isLock = checkDataLocked(outline, extendsModel.getId());
		if (isLock) {
			return;
		}
		if (StringUtils.isEmpty(message)) {
			Map<String, String[]> dimNumMap = new HashMap<>(16);
			Map<String, String> dimQcpMap = new HashMap<>(16);
			QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
			//分析SQL格式的表达式
			try (DataSet extendDataSet = getExtendDataSet(extendsModel, outline, qf, dimNumMap, dimQcpMap, "ATTotal")) {
				Map<String, String> expMap = new LinkedHashMap<>(10);
				for (int i = 0; i < expressions.length; i++) {
					for (String key : fields) {
						expressions[i] = expressions[i].replace(key, numToFieldMap.get(key));
					}
					// Text left of the first "=" is the target column and the rest is the
					// expression.
					int index = expressions[i].indexOf("=");
					//去重替换相同key
					expMap.remove(expressions[i].substring(0, index).trim());
					expMap.put(expressions[i].substring(0, index).trim(), expressions[i].substring(index + 1).trim());
				}
				if (extendDataSet.isEmpty()) {
					return;
				}
				String[] keys = new String[expMap.size()];
				String[] exps = new String[expMap.size()];
				int index = 0;
				for (Map.Entry<String, String> entry : expMap.entrySet()) {
					keys[index] = entry.getKey();
					exps[index] = entry.getValue();
					index++;
				}
				// keys and exps are built from the same entries, so each target lines up with its
				// expression.
				DataSet resultDataSet = extendDataSet.updateFields(keys, exps);
				Map<Long, Map<String, BigDecimal>> valueMap = new HashMap<>(16);
				//结果集迭代
				resultDataSet.forEachRemaining(row -> {
					Map<String, BigDecimal> map = new HashMap<>(16);
					for (String key : keys) {
						try {
							BigDecimal value = row.getBigDecimal(key);
							map.put(key, value);
						} catch (Exception e) {
							logger.error("xRuns:" + Arrays.toString(expressions) + "  ERROR :" + e.getMessage());
							map.put(key, BigDecimal.ZERO);
						}
					}
					if (!map.isEmpty()) {
						valueMap.put(row.getLong("id"), map);
					}
				});
				if (valueMap.size() == 0) {
					return;
				}
				// 校验枚举字段是否在枚举值范围内
				for (Map<String, BigDecimal> values : valueMap.values()) {
					for (Map.Entry<String, BigDecimal> entry : values.entrySet()) {
						String key = fieldToNumMap.get(entry.getKey());
						BigDecimal value = entry.getValue();
						FieldEntry fieldEntry = extendsModel.getFieldEntryByNumber(key);
						if (fieldEntry != null && FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
							ExtField extField = fieldEntry.getExtField();
							if (DataTypeEnum.ENUMTP.getOIndex().equals(extField.getDataType())) {
								DynamicObject object = (DynamicObject) ThreadCache.get("enumitemid-" + extField.getEnumItemId(), () ->
										QueryServiceHelper.queryOne("bcm_enumitem", "id,datatype", new QFilter("id", "=", extField.getEnumItemId()).toArray()));
								QFilter idQf = new QFilter("enumitemid", "=", extField.getEnumItemId());
								idQf.and(new QFilter("model", "=", extendsModel.getModelId()));
								// Enum values are cached per thread by model number and enum item,
								// so repeated rows do not query again.
								DynamicObjectCollection dyos = (DynamicObjectCollection) ThreadCache.get("enumvalue|" + MemberReader.findModelNumberById(extendsModel.getModelId()) + "|" + extField.getEnumItemId(), () ->
										QueryServiceHelper.query("bcm_enumvalue", "id,datatype,enumvalue", idQf.toArray())
								);
								List<String> enumValues = dyos.stream()
										.map(dynObj -> dynObj.getString("enumvalue"))
										.collect(Collectors.toList());
								// Values compare numerically, so "1.0" matches an enum value of
								// "1"; an enum value that is not numeric throws.
								Optional<String> first = enumValues.stream()
										.filter(val -> new BigDecimal(val).compareTo(new BigDecimal(value.toString())) == 0)
										.findFirst();
								if (!first.isPresent()) {
									throw new BizRuleException(String.format(ResManager.loadKDString("xRuns计算后枚举字段%s的值不在枚举值范围中。",
											"ScriptBuiltinExtHelper_39", "fi-bcm-business", new Object[0]), key));
								}
							}
						}
					}
				}
				String groupType = extendsModel.getExtendsGroupType();
				// The target table follows the model's group type: common models use
				// bcm_extenddata, all others bcm_extenddata_bus.
				String extendEntity = ExtendDimGroupType.COMMON.getIndex().equals(groupType) ? "bcm_extenddata" : "bcm_extenddata_bus";
				String prefix = "UPDATE t_" + extendEntity + " SET ";
				StringBuilder sql = new StringBuilder(prefix);
				StringJoiner stringJoiner = new StringJoiner(",");
				for (String key : keys) {
					// Keys already hold mapped field names, and the table column is that name with
					// an "f" prefix.
					stringJoiner.add("f" + key + " = ?");
				}
				sql.append(stringJoiner);
				sql.append("where fid = ?");
				List<Object[]> paramsList = new LinkedList<>();
				valueMap.forEach((id, values) -> {
					// Parameters follow the SET column order, with the row id last for the where
					// clause.
					Object[] params = new Object[keys.length + 1];
					for (int i = 0; i < keys.length; i++) {
						String key = keys[i];
						params[i] = values.get(key);
					}
					params[keys.length] = id;
					paramsList.add(params);
				});
				int[] countArray = DB.executeBatch(DBRoute.of("bcm"), sql.toString(), paramsList);
				int sum = Arrays.stream(countArray).sum();
				logger.info("xRuns(" + Arrays.toString(expressions) + ") update " + sum + " data");
			}
			return;
		}
		throw new BizRuleException(message);
	}

	/**
	 * 判断当前dims 获取的维度对应的数据是否被锁定
	 */
	private static boolean checkDataLocked(IOutline outline, long extModelId) {
		Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
		// Process, entity, scenario, year, period and currency must all be in scope, or the
		// lookups below fail.
		String processNum = outline.getComputingContext().getScopeItems().get(DimTypesEnum.PROCESS.getNumber()).p2;
		Long entityId = outline.getComputingContext().getScopeItems().get(DimTypesEnum.ENTITY.getNumber()).p1;
		// For a relation process, the lock is checked on the entity's parent rather than the
		// entity itself.
		if (OrgRelaProcessMembPool.isRelaProcess(processNum)) {
			entityId = MemberReader.findEntityMemberById(modelId, entityId).getParent().getId();
		}
		// 锁定判断不带上版本
		Long scenarioId = outline.getComputingContext().getScopeItems().get(DimTypesEnum.SCENARIO.getNumber()).p1;
		Long yearId = outline.getComputingContext().getScopeItems().get(DimTypesEnum.YEAR.getNumber()).p1;
		Long periodId = outline.getComputingContext().getScopeItems().get(DimTypesEnum.PERIOD.getNumber()).p1;
		Long currencyId = outline.getComputingContext().getScopeItems().get(DimTypesEnum.CURRENCY.getNumber()).p1;
		return ExtDataLockServiceHelper.isLocked(modelId, extModelId, entityId, scenarioId, yearId, periodId, currencyId);
	}

	/**
	 * 按维度分组汇总字段值
	 */
	public static ExtendResultSet getColSumSet(IOutline outline, String number, String dataModelNum, XDMScopeInfo xdmScopeInfo) {
		// A missing model reports the same message as a field that is not in the model.
		ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
		if (extendsModel != null) {
			FieldEntry fieldEntryByNumber = extendsModel.getFieldEntryByNumber(number);
			if (fieldEntryByNumber == null) {
				throw new BizRuleException(String.format(ResManager.loadKDString("%1$s字段不属于%2$s拓展数据模型", "ScriptBuiltinExtHelper_18", "fi-bcm-business", new Object[0]), number, dataModelNum));
			}
			// Text and date fields are recognised by their mapped column name and cannot be
			// summed.
			if (fieldEntryByNumber.getExtField().getMapped().contains("textext") || fieldEntryByNumber.getExtField().getMapped().contains("dateext")) {
				throw new BizRuleException(String.format(ResManager.loadKDString("字段%s非数据类型，无法获取数据", "ScriptBuiltinExtHelper_17", "fi-bcm-business", new Object[0]), number));
			}
			return getColSumSetResult(outline, number, xdmScopeInfo, extendsModel, null);
		}
		throw new BizRuleException(String.format(ResManager.loadKDString("%1$s字段不属于%2$s拓展数据模型", "ScriptBuiltinExtHelper_18", "fi-bcm-business", new Object[0]), number, dataModelNum));
	}

	public static ExtendResultSet getColSumSetResult(IOutline outline, String number, XDMScopeInfo xdmScopeInfo, ExtendsModel extendsModel, QFilter specialFilter) {
		Map<String, String[]> dimNumMap = new HashMap<>(16);
		Map<String, String> dimQcpMap = new HashMap<>(16);
		QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
		// The extra filter is added only when the scope produced a filter; otherwise it is
		// ignored.
		if (specialFilter != null && qf != null) {
			qf.and(specialFilter);
		}
		ExtendResultSet extendResultSet = getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, "ATTotal");
		List<String> dimSets = getDimSetsByXdmId(extendsModel);
		// 根据公共层和业务层维度设置分类
		Map<String, List<EDRow>> aftergroupMap = Arrays.stream(extendResultSet.getEdResultSet().getRows()).collect(Collectors.groupingBy(row -> getGroupKeyByDims(row, dimSets)));
		EDResultSetMetaData extendResultSetMeta = extendResultSet.getEdResultSet().getMetaData();
		ExtendRow[] rows = new ExtendRow[aftergroupMap.size()];
		int count = 0;
		for (Map.Entry<String, List<EDRow>> entry : aftergroupMap.entrySet()) {
			BigDecimal sum = BigDecimal.ZERO;
			List<Long> pkIds = new ArrayList<>(10);
			List<String> moneys = new ArrayList<>(10);
			for (EDRow extendRow : entry.getValue()) {
				List<Object> values = extendRow.getValues();
				BigDecimal value = (BigDecimal) values.get(extendRow.getMetaData().getColIndex(number));
				sum = sum.add(value);
				pkIds.add(extendRow.getPkId());
				// Each source amount is kept in plain form, e.g. 12.500 becomes "12.5" and 1E+2
				// becomes "100".
				moneys.add(value.stripTrailingZeros().toPlainString());
			}
			ExtendRow newExtendRow = new ExtendRow(extendResultSetMeta);
			newExtendRow.setPkIds(pkIds);
			newExtendRow.setMoneys(moneys);
			fillNewExtendRow(newExtendRow, sum, entry.getValue(), number, dimSets);
			rows[count] = newExtendRow;
			count++;
		}
		extendResultSet.getEdResultSet().setRows(rows);
		extendResultSet.setColSumSetNumber(number);
		return extendResultSet;
	}

	/**
	 * 获取公共层和业务层维度列表以及审计线索、组织
	 */
	private static List<String> getDimSetsByXdmId(ExtendsModel extendsModel) {
		List<String> list = new ArrayList<>(10);
		List<DimFieldEntry> dimFieldEntry = extendsModel.getDimFieldEntry();
		for (DimFieldEntry fieldEntry : dimFieldEntry) {
			list.add(fieldEntry.getDimension().getNumber());
		}
		// Audit trail and entity are part of the key, so rows that differ only in them are not
		// merged.
		list.add(DimTypesEnum.AUDITTRIAL.getNumber());
		list.add(DimTypesEnum.ENTITY.getNumber());
		return list;
	}

	/**
	 * 填充合并后的extendRow
	 */
	private static void fillNewExtendRow(ExtendRow newExtendRow, BigDecimal sum, List<EDRow> extendRowList, String number,
										 List<String> dimSets) {
		// An empty group leaves the new row with no values.
		if (!extendRowList.isEmpty()) {
			//字段的值都一样，取第一个
			EDRow edRow = extendRowList.get(0);
			List<EDColumn> colMetaDatas = edRow.getMetaData().getColMetaDatas();
			for (EDColumn colMetaData : colMetaDatas) {
				int colIndex = colMetaData.getColIndex();
				String col = colMetaData.getMdName();
				Object value = edRow.getValue(colIndex);
				// Columns without a name add no value to the new row.
				if (StringUtils.isNotEmpty(col)) {
					if (number.equals(col)) {
						newExtendRow.addValue(sum);
						continue;
					}
					if (dimSets.contains(col)) {
						newExtendRow.addValue(value);
						continue;
					}
					// Other columns may differ across merged rows, so numbers become zero, dates
					// null and anything else an empty string.
					if (value instanceof BigDecimal) {
						newExtendRow.addValue(BigDecimal.ZERO);
					} else if (value instanceof Date) {
						newExtendRow.addValue(null);
					} else {
						newExtendRow.addValue("");
					}
				}
			}
		}
	}

}
