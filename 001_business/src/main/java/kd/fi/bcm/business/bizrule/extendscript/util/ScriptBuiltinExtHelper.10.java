package kd.fi.bcm.business.bizrule.extendscript.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.model.NormalFilterItem;
import kd.fi.bcm.computing.model.SpecialFilterItem;
import kd.fi.bcm.computing.model.WhenFilterItem;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

public class ScriptBuiltinExtHelper {

	/**
	 * Collects the allowed values per context or audit trail dimension, filling unfiltered scope
	 * dimensions from the computing context; each value set may be immutable.
	 */
	private static Map<String, Set<String>> checkDimFilter(IOutline outline,
			List<WhenFilterItem> filterItems, ExtendsModel srcExtendModel,
			ExtendsModel tarExtendModel) {
		Map<String, Set<String>> result = new HashMap<>();
		//支持上下文及审计线索维度作为条件设置
		Set<String> ctxDims = new HashSet<>(outline.getComputingContext().getScopeItems().keySet());
		ctxDims.add(DimTypesEnum.AUDITTRIAL.getNumber());
		for (WhenFilterItem filterItem : filterItems) {
			List<NormalFilterItem> normals = filterItem.getNormals();
			for (NormalFilterItem normal : normals) {
				// A later "=" or list condition on the same dimension replaces the earlier one
				// rather than merging with it.
				if (ctxDims.contains(normal.getCol())) {
					result.putIfAbsent(normal.getCol(), new HashSet<>());
					result.put(normal.getCol(),
							"=".equals(normal.getCondition()) ? Collections.singleton(normal.getValue()) : new HashSet<>(normal.getValues()));
				}
			}
			for (SpecialFilterItem special : filterItem.getSpecials()) {
				if (ctxDims.contains(special.getSrcCol()) || ctxDims.contains(special.getTarCol())) {
					throw new BizRuleException(String.format(
							ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s",
									"ScriptBuiltinExtHelper_47", "fi-bcm-computing",
									new Object[0]),
							ResManager.loadKDString("暂不支持上下文及审计线索维度作为源和目标同时筛选的条件",
									"ScriptBuiltinExtHelper_55", "fi-bcm-computing",
									new Object[0])));
				}

				// Since context columns already threw above, this rejects any special whose source
				// or target field is missing from its model.
				if (!ctxDims.contains(special.getSrcCol()) && (srcExtendModel.getFieldEntryByNumber(special.getSrcCol()) == null
						|| null == tarExtendModel.getFieldEntryByNumber(special.getTarCol()))) {
					throw new BizRuleException(String.format(
							ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s",
									"ScriptBuiltinExtHelper_47", "fi-bcm-computing",
									new Object[0]),
							ResManager.loadKDString("指定了无效的条件参数，请检查格式或字段编码", "ScriptBuiltinExtHelper_53", "fi-bcm-computing",
									new Object[0])));
				}
			}
		}

		// Only scope items are checked here, so a filtered dimension outside the scope, such as
		// the audit trail when absent, may keep several values.
		for (Map.Entry<String, Pair<Long, String>> scopeItem : outline.getComputingContext().getScopeItems().entrySet()) {
			if (!result.containsKey(scopeItem.getKey())) {
				// An unfiltered scope dimension is pinned to the context's current value.
				result.put(scopeItem.getKey(), Collections.singleton(scopeItem.getValue().p2));
			} else {
				if (result.get(scopeItem.getKey()).size() > 1) {
					throw new BizRuleException(String.format(
							ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s",
									"ScriptBuiltinExtHelper_47", "fi-bcm-computing",
									new Object[0]),
							ResManager.loadKDString("暂不支持指定多个上下文维度值", "ScriptBuiltinExtHelper_54", "fi-bcm-computing",
									new Object[0])));
				}
			}
		}
		return result;
	}

	private static QFilter getQFilterByWhenFilterItem(
			WhenFilterItem whenFilterItem, ExtendsModel extendsModel) {
		// Stays null when no normal condition names a field of this model; special items are never
		// added here.
		QFilter finalFilter = null;
		for (NormalFilterItem normal : whenFilterItem.getNormals()) {
			FieldEntry fieldEntry = extendsModel.getFieldEntryByNumber(normal.getCol());
			if (fieldEntry != null) {
				String col;
				if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
					col = fieldEntry.getExtField().getMapped();
				} else {
					// Dimension fields filter on the lower-cased dimension number; extension
					// fields use their mapped column.
					col = fieldEntry.getDimension().getNumber().toLowerCase();
				}
				Object value;
				if ("=".equals(normal.getCondition())) {
					value = transferValue(fieldEntry, normal.getValue());
				} else {
					value = transferValues(normal.getValues(), fieldEntry);
				}
				if (finalFilter == null) {
					finalFilter = new QFilter(col, normal.getCondition(), value);
				} else {
					// All normal conditions on model fields are combined with AND.
					finalFilter.and(col, normal.getCondition(), value);
				}
			}else {
				if(!MODEL_DEFAULT_DIMS.contains(normal.getCol())){
					throw new BizRuleException(String.format(
							ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s",
									"ScriptBuiltinExtHelper_47", "fi-bcm-computing",
									new Object[0]),
							ResManager.loadKDString("指定了无效的条件参数，请检查格式或字段编码", "ScriptBuiltinExtHelper_53", "fi-bcm-computing",
									new Object[0])));
				}
			}
		}
		return finalFilter;
	}

	private static List<Object> transferValues(List<String> values, FieldEntry fieldEntry) {
		return values.stream().map(val -> transferValue(fieldEntry, val))
				.collect(Collectors.toList());
	}

	private static Object transferValue(FieldEntry fieldEntry, String val) {
		if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
			String mapped = fieldEntry.getExtField().getMapped();
			// The mapped column name is matched by substring to choose the conversion.
			if (mapped.contains("dateext")) {
				try {
					return DateTimeUtils.parseStrDate(val);
				} catch (ParseException e) {
					try {
						// A new instance per call, because SimpleDateFormat is not thread-safe.
						SimpleDateFormat sp = new SimpleDateFormat("yyyy/MM/dd");
						return sp.parse(val);
					} catch (ParseException ex) {
						// An unparsable value becomes null, so the filter compares against null
						// instead of failing.
						return null;
					}
				}
			} else if (mapped.contains("numext")) {
				try {
					// Numbers are padded to 15 decimals, e.g. "1.5" becomes 1.500000000000000; bad
					// input yields null.
					return new BigDecimal(val).setScale(15, RoundingMode.HALF_UP);
				} catch (Exception e) {
					return null;
				}
			}else {
				return val;
			}
		} else {
			return val;
		}
	}
}
