package kd.fi.bcm.business.bizrule.extendscript.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.model.NormalFilterItem;
import kd.fi.bcm.computing.model.SpecialFilterItem;
import kd.fi.bcm.computing.model.WhenFilterItem;

/**
 * Helper class holding the built-in extend-script functions.
 * The xCopy function copies extend data between extend models, filtered by
 * audit trail and when-conditions.
 */
public class ScriptBuiltinExtHelper {

	/**
	 * Copies extend data from a source model to a target model. Arguments are target audit-trail
	 * code, target model code, target field list, source model code, source field list, then
	 * optional WhenFilterItem conditions. Both models must exist, be enabled and not be of the
	 * EQUITY group type.
	 */
	public static void xCopy(IOutline outline, Object[] args) {
		if (args.length < 5) {
			// The first five arguments are positional and required; only the conditions after them
			// are optional.
			throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramLessLimit"), new Object[] { "xCopy", 5 });
		}

		String atCode = args[0] == null ? "" : args[0].toString();
		if (atCode.contains("@")) {
			// Only the part after the first "@" is kept as the member number, e.g. "X@AT01"
			// becomes "AT01".
			atCode = atCode.split("@", 2)[1];
		}

		IDNumberTreeNode node = MemberReader.findMemberByNumber(outline.getModelNum(), DimTypesEnum.AUDITTRIAL.getNumber(), atCode);
		// Only a found audit-trail member of storage type is accepted; anything else falls through
		// to the final else and throws.
		if (node != IDNumberTreeNode.NotFoundTreeNode && node.getStorageType() == StorageTypeEnum.STORAGE) {
			String tarCode = args[1] == null ? "" : args[1].toString();
			ExtendsModel tarExtendModel = ExtendService.existExtendModel(tarCode, outline.getModelNum());
			if (tarExtendModel == null || !"1".equals(tarExtendModel.getEnable())) {

				throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"),
						ResManager.loadKDString("指定了无效的目标拓展数据模型", "ScriptBuiltinExtHelper_49", "fi-bcm-computing")));
			}

			//非权益底稿数据模型
			if (ExtendDimGroupType.getEnumByIndex(tarExtendModel.getExtendsGroupType()) == ExtendDimGroupType.EQUITY) {
				throw new BizRuleException(String.format(ResManager.loadKDString("%s方法仅适用于非权益底稿数据模型", "ScriptMemberExtDimensionNode_26", "fi-bcm-computing"), "xCopy"));
			}

			// 预处理目标字段

			String tarColStr = args[2] == null ? "" : args[2].toString();
			// The split entries are not trimmed, so each one must match a field number exactly.
			List<String> tarCols = Arrays.asList(tarColStr.split(","));

			// 检查是否包含指定数据拓展模型的字段
			tarCols.stream().filter(col -> tarExtendModel.getFieldEntryByNumber(col) == null).findFirst().ifPresent(col -> {
				throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"),
						ResManager.loadKDString("指定了无效的目标拓展字段，或未包含目标拓展数据模型的所有唯一性字段", "ScriptBuiltinExtHelper_50", "fi-bcm-computing")));
			});

			// 检查是否包含数据拓展模型的所有唯一性字段。
			List<String> tarUniqueCols = tarExtendModel.getFieldEntry().stream().filter(FieldEntry::getUniqueCheck).map(DynaEntityObject::getNumber).collect(Collectors.toList());
			// Whatever remains after removing the listed columns is a unique field that is not
			// covered, which is rejected.
			tarUniqueCols.removeAll(tarCols);
			if (tarUniqueCols.size() > 0) {
				throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"),
						ResManager.loadKDString("指定了无效的目标拓展字段，或未包含目标拓展数据模型的所有唯一性字段", "ScriptBuiltinExtHelper_50", "fi-bcm-computing")));
			}

			// 预处理来源，未指定来源模型时使用目标模型
			String srcCode = args[3] == null ? "" : args[3].toString();
			// A blank source model code reuses the target model, so data can be copied within a
			// single model.
			if (srcCode.trim().length() == 0) {
				srcCode = tarCode;
			}
			ExtendsModel srcExtendModel = ExtendService.existExtendModel(srcCode, outline.getModelNum());
			if (srcExtendModel == null || !"1".equals(srcExtendModel.getEnable())) {
				throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"),
						ResManager.loadKDString("指定了无效的来源拓展数据模型", "ScriptBuiltinExtHelper_51", "fi-bcm-computing")));
			}

			//非权益底稿数据模型
			if (ExtendDimGroupType.getEnumByIndex(srcExtendModel.getExtendsGroupType()) == ExtendDimGroupType.EQUITY) {
				throw new BizRuleException(String.format(ResManager.loadKDString("%s方法仅适用于非权益底稿数据模型", "ScriptMemberExtDimensionNode_26", "fi-bcm-computing"), "xCopy"));
			}

			// 从源模型取数作为到目标模型的源拓展数据字段
			String srcColStr = args[4] == null ? "" : args[4].toString();
			// A blank source field list reuses the target field names.
			if (srcColStr.trim().length() == 0) {
				srcColStr = tarColStr;
			}
			List<String> srcCols = Arrays.asList(srcColStr.split(","));
			// 检查是否包含指定数据拓展模型的字段
			srcCols.stream().filter(col -> srcExtendModel.getFieldEntryByNumber(col) == null).findFirst().ifPresent(col -> {
				throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"),
						ResManager.loadKDString("指定了无效的来源拓展字段", "ScriptBuiltinExtHelper_52", "fi-bcm-computing")));
			});

			// 检查源和目标数量一致。
			if (srcCols.size() != tarCols.size()) {
				throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"),
						ResManager.loadKDString("源和目标拓展字段数量不一致", "ScriptBuiltinExtHelper_56", "fi-bcm-computing")));
			}
			// 检查源和目标 字段类型一致。
			IntStream.range(0, srcCols.size()).forEach(i -> {
				FieldEntry srcFieldEntry = srcExtendModel.getFieldEntryByNumber(srcCols.get(i));
				FieldEntry tarFieldEntry = tarExtendModel.getFieldEntryByNumber(tarCols.get(i));
				// The type check runs only when both fields are ext fields. It compares the
				// storage kind by substring of the mapped column name.
				if (FieldTypeEnum.EXT_FIELD.getType() == srcFieldEntry.getFieldType() && FieldTypeEnum.EXT_FIELD.getType() == tarFieldEntry.getFieldType()) {
					String srcMapped = srcFieldEntry.getExtField().getMapped();
					String tarMapped = tarFieldEntry.getExtField().getMapped();
					if (srcMapped.contains("dateext") && !tarMapped.contains("dateext") || srcMapped.contains("numext") && !tarMapped.contains("numext") || srcMapped.contains("textext") && !tarMapped.contains("textext")) {
						throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"),
								ResManager.loadKDString("源和目标拓展字段类型不一致", "ScriptBuiltinExtHelper_57", "fi-bcm-computing")));
					}
				}
			});

			// 过滤条件，未指定条件时默认按审计线索过滤
			List<WhenFilterItem> filterItems = new ArrayList<>(10);

			// With exactly five arguments, the only condition is audit trail equal to atCode.
			if (args.length == 5) {
				WhenFilterItem whenFilterItem = new WhenFilterItem();
				NormalFilterItem filterItem = new NormalFilterItem(SysDimensionEnum.AuditTrail.getNumber(), "=");
				filterItem.setValue(atCode);
				whenFilterItem.addNormal(filterItem);
				filterItems.add(whenFilterItem);
			}
			// 条件支持只支持whenFilterItem对象
			for (int i = 5; i < args.length; i++) {
				if (!(args[i] instanceof WhenFilterItem)) {
					throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"),
							ResManager.loadKDString("指定了无效的条件参数，请检查格式或字段编码", "ScriptBuiltinExtHelper_53", "fi-bcm-computing")));
				}

				WhenFilterItem whenFilterItem = (WhenFilterItem) args[i];

				Optional<NormalFilterItem> first = whenFilterItem.getNormals().stream().filter(normal -> SysDimensionEnum.AuditTrail.getNumber().equals(normal.getCol()) || SysDimensionEnum.AuditTrail.getShortnumber().equals(normal.getCol())).findFirst();
				if (!first.isPresent()) {
					// Every supplied condition is forced to filter on audit trail, and atCode is
					// added when the condition lacks one.
					whenFilterItem.addATNormal(atCode);
				}
				filterItems.add(whenFilterItem);
			}

			// 检查过滤字段
			Map<String, Set<String>> ctxDimMap = checkDimFilter(outline, filterItems, srcExtendModel, tarExtendModel);

			// Each context dimension is queried with "in" against the member numbers collected for
			// it.
			Map<String, String[]> dimNumMap = new HashMap<>(16);
			Map<String, String> dimQcpMap = new HashMap<>(16);
			for (Map.Entry<String, Set<String>> entry : ctxDimMap.entrySet()) {
				dimNumMap.put(entry.getKey(), entry.getValue().toArray(new String[0]));
				dimQcpMap.put(entry.getKey(), "in");
			}

			// 查询获取源模型数据
			QFilter qf = null;
			boolean existSpecial = false;
			// Normal conditions of all items are OR-combined into one query filter. qf stays null
			// if none of them yields a filter.
			for (WhenFilterItem filterItem : filterItems) {
				if (filterItem.getNormals().size() > 0) {
					QFilter otherFilter = getQFilterByWhenFilterItem(filterItem, srcExtendModel);
					if (otherFilter != null) {
						if (qf == null) {
							qf = otherFilter;
						} else {
							qf.or(otherFilter);
						}
					}
				}

				// Any item with special conditions switches the copy to row-by-row matching
				// against existing target rows.
				if (!existSpecial) {
					existSpecial = filterItem.getSpecials().size() > 0;
				}

			}

			QueryCommand srcQueryCommand = getQueryCommand(outline, srcExtendModel, qf, "", "", dimNumMap, dimQcpMap);
			EDResultSet srcResultSet = ExtDataServiceHelper.queryData(srcQueryCommand);


			// 查询目标模型数据，不指定条件，基于源模型保存
			ExtendResultSet tarResultSet = getExtendModel(tarCode, outline, new XDMScopeInfo(), atCode);

			List<List<Object>> ins = new ArrayList<>();

			// 包含特殊条件：条件内为and关系，条件间为or关系
			if (existSpecial) {
				//转换为pair列表数组，
				List<List<Pair<String, String>>> pairList = new ArrayList<>();
				for (WhenFilterItem filterItem : filterItems) {
					if (filterItem.getSpecials().size() > 0) {
						List<Pair<String, String>> itemlist = new ArrayList<>(10);
						for (SpecialFilterItem special : filterItem.getSpecials()) {
							String srcCol = special.getSrcCol();
							String tarCol = special.getTarCol();
							itemlist.add(Pair.onePair(srcCol, tarCol));
						}
						pairList.add(itemlist);
					}
				}

				Map<Long, Map<String, Object>> updateRows = new HashMap<>();
				// 遍历源数据实体中符合过滤条件的数据实体
				Set<Long> srcIds = new HashSet<>();
				//遍历目标实体中的数据
				int tarSize = 0;
				// Every source row is compared with every target row. Conditions within one item
				// must all match, and the row matches if any item matches.
				for (EDRow src : srcResultSet.getRows()) {
					for (EDRow tar : tarResultSet) {
						List<Boolean> exists = new ArrayList<>(10);
						//AND OR 关系
						for (List<Pair<String, String>> pairs : pairList) {
							//And关系必须都满足，一个不满足则跳过其余比较
							boolean exist = true;
							for (Pair<String, String> pair : pairs) {
								// Once one pair fails in an item, the remaining pairs in that item
								// are not compared.
								if (exist) {
									String srcCol = pair.p1;
									String tarCol = pair.p2;
									Object srcValue = src.getOriginalValue(srcCol);
									Object tarValue = tar.getOriginalValue(tarCol);

									// The comparison method is chosen by the source value's type.
									// Strings compare after trimming.
									if (srcValue instanceof BigDecimal) {
										exist = ((BigDecimal) srcValue).compareTo((BigDecimal) tarValue) == 0;
									} else if (srcValue instanceof Date) {
										exist = ((Date) srcValue).compareTo((Date) tarValue) == 0;

									} else if (srcValue instanceof String) {
										exist = srcValue.toString().trim().equals(tarValue.toString().trim());
									} else {
										// Any other source type, including null, matches only when
										// both values are null.
										exist = (srcValue == null && tarValue == null);
									}
								}
							}
							exists.add(exist);
						}

						if (exists.contains(Boolean.TRUE)) {
							srcIds.add(src.getPkId());
							// When several source rows match one target row, the first matching
							// source row supplies its values.
							if (!updateRows.containsKey(tar.getPkId())) {
								Map<String, Object> valueMap = new HashMap<>(8);
								IntStream.range(0, tarCols.size()).forEach(index -> valueMap.put(tarCols.get(index), src.getOriginalValue(srcCols.get(index))));
								updateRows.put(tar.getPkId(), valueMap);
							}
						}
					}
				}

				// The number of distinct matched source rows must equal the total number of target
				// rows. Otherwise nothing is saved.
				if (srcIds.size() != tarResultSet.getEdResultSet().getRows().length) {
					throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"),
							ResManager.loadKDString("筛选条件下源和目标数量不一致无法复制", "ScriptBuiltinExtHelper_58", "fi-bcm-computing")));
				}
				tarResultSet.setUpdateValues(updateRows);
				tarResultSet.save();
			} else {
				srcResultSet.iteratorRows(row -> {
					tarResultSet.getEdResultSet().getMetaData().getColMetaDatas();
					List<Object> values = new ArrayList<>(tarCols.size());
					for (String col : srcCols) {
						int colIndex = row.getMetaData().getColIndex(col);
						// Columns missing from the row metadata are skipped, so a value list can
						// be shorter than tarCols.
						if (colIndex >= 0) {
							values.add(row.getOriginalValue(col));
						}
					}
					ins.add(values);
				});

				SaveCommand old = null;
				int ind = 0;
				for (List<Object> in : ins) {
					SaveCommand saveCommand = getSaveCommand(outline, tarColStr, in.toArray(), tarResultSet, false, old);
					// The first row's save command becomes the accumulator. Later rows' update
					// values and values are merged into it, so only one save is issued.
					if (ind == 0) {
						old = saveCommand;
					} else {
						SaveCommand saveCommand1 = getSaveCommand(outline, tarColStr, in.toArray(), tarResultSet, false, old);
						if (old != null) {
							old.getUpdateValues().putAll(saveCommand1.getUpdateValues());
							old.getValue().addAll(saveCommand1.getValue());
						}
					}
					ind++;
				}
				// Nothing is saved when the source query returns no rows.
				if (ins.size() > 0) {
					save(outline, old);
				}
			}

		} else {
			throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"),
					ResManager.loadKDString("指定了无效的目标审计线索", "ScriptBuiltinExtHelper_48", "fi-bcm-computing")));
		}
	}

}
