package kd.fi.bcm.business.bizrule.extendscript.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelper;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.extdim.model.InvEDResultSet;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.computing.XDMDimensionFilterItem;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.model.NormalFilterItem;
import kd.fi.bcm.computing.model.SpecialFilterItem;
import kd.fi.bcm.computing.model.WhenFilterItem;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

public class ScriptBuiltinExtHelper {

	private final static Pattern WHEN_EQUAL_PATTERN = Pattern.compile("s\\.[^.=]*=");

	private final static Pattern WHEN_IN_PATTERN = Pattern.compile("s\\.[^.=]*\\.in\\(.*\\)");

	/**
	 * Matches a field-to-field comparison such as "s.a = t.b", with either side prefixed by "s."
	 * or "t.".
	 */
	private final static Pattern WHEN_SPECIAL_PATTERN = Pattern.compile("[ts]\\.[^.=]*=\\s*[ts]\\.[^.=]*");
	private static Object getValueByType(ExtendsModel extendsModel, String field, String value, String code) {
		if (StringUtils.isEmpty(value)) {
			return null;
		}
		// A comma means several values. Each part is converted on its own and a List is returned
		// instead of a single object.
		boolean multiValue = value.contains(",");
		Object res = null;
		if (extendsModel.getFieldEntryByNumber(field).getExtField().getMapped().contains("textext")) {
			// 时间列
			try {
				if (multiValue) {
					String[] splits = value.split(",");
					res = Arrays.stream(splits).map(s -> {
                        try {
                            return DateTimeUtils.parseDate(s);
                        } catch (ParseException e) {
                            // In a list, a part that fails to parse becomes a null element instead
                            // of failing the whole value.
                            return null;
                        }
                    }).collect(Collectors.toList());
				} else {
					res = DateTimeUtils.parseDate(value);
				}
			} catch (ParseException e) {
				// A single date that fails to parse is kept as its raw string.
				res = value;
			}
		} else if (extendsModel.getFieldEntryByNumber(field).getExtField().getMapped().contains("numext")) {
			// 数字列
			if (multiValue) {
				String[] splits = value.split(",");
				// Non-numeric text is not caught here, so the NumberFormatException propagates to
				// the caller.
				res = Arrays.stream(splits).map(BigDecimal::new).collect(Collectors.toList());
			} else {
				res = new BigDecimal(value);
			}
		} else {
			// 其他文本列
			if (multiValue) {
				String[] splits = value.split(",");
				res = Arrays.asList(splits);
			} else {
				res = value;
			}
		}
		return res;
	}

	/**
	 * This is a linear scan because keys are compared by their filter content, not by equals. The
	 * first matching entry wins, and null is returned when none matches.
	 */
	private static ExtendResultSet getSameScopeResult(Map<XDMScopeInfo, ExtendResultSet> resultSetMap, XDMScopeInfo xdmScopeInfo) {

		for (Map.Entry<XDMScopeInfo, ExtendResultSet> entry: resultSetMap.entrySet()) {
			XDMScopeInfo src = entry.getKey();
			if (isSameXDMScope(src, xdmScopeInfo)) {
				return entry.getValue();
			}
		}
		return null;
	}

	private static ExtendResultSet getSameExtScopeResult(Map<List<String>, ExtendResultSet> resultSetMap, List<String> extScope) {

		for (Map.Entry<List<String>, ExtendResultSet> entry: resultSetMap.entrySet()) {
			List<String> src = entry.getKey();
			if (isSameExtScope(src, extScope)) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * Order is ignored. Only the size and the presence of each src entry in extScope are checked,
	 * so duplicate counts are not compared.
	 */
	private static boolean isSameExtScope(List<String> src, List<String> extScope) {

		if (src.size() != extScope.size()) {
			return false;
		} else {
			for (String conditionStr : src) {
				Optional<String> first = extScope.stream().filter(scope -> scope.equals(conditionStr)).findFirst();
				if (!first.isPresent()) {
					return false;
				}
			}
			return true;
		}
	}

	private static boolean isSameXDMScope(XDMScopeInfo src, XDMScopeInfo xdmScopeInfo) {
		if (src.getXdmFilters().size() != xdmScopeInfo.getXdmFilters().size()) {
			return false;
		} else {
			for (XDMDimensionFilterItem filter : src.getXdmFilters()) {
				// Filters match on name, condition and the same value set, regardless of order.
				Optional<XDMDimensionFilterItem> first = xdmScopeInfo.getXdmFilters().stream().filter(item -> item.getName().equals(filter.getName()) && item.getCondition().equals(filter.getCondition()) && isSaveValue(filter.getValues(), item.getValues())).findFirst();
				if (!first.isPresent()) {
					return false;
				}
			}
			return true;
		}
	}

	private static boolean isSaveValue(List<Object> src, List<Object> tar) {
		boolean res = false;
		// A null value list counts as empty, so null and an empty list are treated as equal.
		Set<Object> srcSet = src == null ? new HashSet<>() : new HashSet<>(src);
		Set<Object> tarSet = tar == null ? new HashSet<>() : new HashSet<>(tar);
		if (srcSet.size() == tarSet.size() && srcSet.containsAll(tarSet)) {
			return true;
		}
		return res;
	}


	/**
	 * 按穿透范围批量获取拓展模型某一列的值
	 *
	 * @param outline         回调服务中由系统传入，取值如：InputOutline
	 * @param id              回调服务中由系统传入
	 * @param number          拓展成员编码
	 * @param datamodelNum    拓展模型编码
	 * @param xdmScopeInfo    穿透范围
	 * @return 每行该列的值，日期按 yyyy/MM/dd 格式化
	 */
	public static Object[] getColValue(IOutline outline, long id, String number, String datamodelNum, XDMScopeInfo xdmScopeInfo) {

		Map<String, String[]> dimNumMap = new HashMap<>(16);
		Map<String, String> dimQcpMap = new HashMap<>(16);
		// 检查数据模型编码对应的数据模型是否存在
		ExtendsModel extendsModel = ExtendService.existExtendModel(datamodelNum, outline.getModelNum());
		QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
		ExtendResultSet extendResultSet = getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, "ATTotal");
		Object[] results = new Object[extendResultSet.getEdResultSet().getRows().length];
		int count = 0;
		EDResultSetMetaData metaData = extendResultSet.getEdResultSet().getMetaData();
		for (EDRow row : extendResultSet.getEdResultSet().getRows()) {
			List<Object> values = row.getValues();
			// The result keeps row order, one entry per row. Date cells are formatted as
			// yyyy/MM/dd and other values are returned as stored.
			results[count] = values.get(metaData.getColIndex(number));
			if (values.get(metaData.getColIndex(number)) instanceof Date) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
				results[count] = dateFormat.format(((Date) results[count]));
			}
			count++;
		}
		return results;
	}

	/**
	 * 权益参数底稿获取某一列的值
	 * @param outline        回调服务中由系统传入，取值如：InputOutline
	 * @param id             回调服务中由系统传入
	 * @param dataModelNum   拓展模型编码
	 * @param investOrg      投资单位编码
	 * @param investedOrg    被投资方编码
	 * @param ownType        股权类型
	 * @param dimMap         其他维度信息
	 * @return 匹配成员的值，数值类型为空时返回 0
	 */
	public static Object getInvestColValue(IOutline outline, long id, String number, String dataModelNum, String investOrg, String investedOrg, String ownType, boolean isCustomed, Map<String, String> dimMap) {
		// 校验投资单位、被投资单位及所属组织
		ScriptBuiltinExtHelper.investMethodParamValidate("getColValue", outline, investOrg, investedOrg, ownType);

		// Without isCustomed, ownType must be a preset owner type. With isCustomed, it is checked
		// against the model's change types below instead.
		if (ownType == null || (!isCustomed && !ScriptBuiltinInvokeHelper.OWNER_TYPE_MAP.containsKey(ownType))) {
			throw new BizRuleException(ResManager.loadKDString("getColValue函数必须指定股权数据类型参数，且只能是“D”（获取直接持股）、“A”（等效持股加法）、“M”（等效持股乘法）、“SLU”（本级联合持股）、“DLU”（跨级联合持股）、“UD1~UD20”（自定义股权类1~20）、及动态股比类型编码！", "ScriptBuiltinExtHelper_50", "fi-bcm-business", new Object[0]));
		}

		if (isCustomed) {
			String modelNum = outline.getModelNum();
			// 校验股比变更类型是否存在
			Map<String, ChangeTypeModel> invChangetypeModel = InvestServiceHelper.getInvChangetypeModel(MemberReader.findModelIdByNum(modelNum));
			if (!invChangetypeModel.containsKey(ownType)) {
				throw new BizRuleException(ResManager.loadKDString("getColValue函数必须指定股权数据类型参数，且只能是“D”（获取直接持股）、“A”（等效持股加法）、“M”（等效持股乘法）、“SLU”（本级联合持股）、“DLU”（跨级联合持股）、“UD1~UD20”（自定义股权类1~20）、及动态股比类型编码！", "ScriptBuiltinExtHelper_50", "fi-bcm-business", new Object[0]));
			}
		}

		// 检查数据模型编码对应的数据模型是否存在
		ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
		InvEDResultSet invEDResultSet = ExtendService.queryInvestData(extendsModel, outline, investOrg, investedOrg, ownType, isCustomed, dimMap);
		Object res = null;
		invEDResultSet.beforeFirst();
		while (invEDResultSet.next()) {

			// Only the first row whose extend member equals number is used. If no row matches,
			// null is returned.
			if (!invEDResultSet.getExtendMember().equals(number)) {
				continue;
			}
			res = invEDResultSet.getValue();
			DataTypeEnum typeEnum = DataTypeEnum.valueOfBy(invEDResultSet.getRow().getString("datatype"));
			// For numeric types an empty value is reported as zero. Text, date and enum values
			// stay null.
			if (res == null && typeEnum != DataTypeEnum.TXT && typeEnum != DataTypeEnum.DATETP && typeEnum != DataTypeEnum.ENUMTP) {

				res = BigDecimal.ZERO;
			}
			break;
		}
		return res;
	}

	public static List<String> getExtModelAllFieldNums(long extModelId) {

		// Results are cached per thread, keyed by model id.
		return (List<String>) ThreadCache.get("getExtModelAllFieldNums" + extModelId, () -> {
			ExtendsModel extModel = new ExtendsModel(Long.valueOf(extModelId));
			return extModel.getFieldEntry().stream().map(f -> {
				return f.get("number").toString();
			}).collect(Collectors.toList());
		});
	}

	public static String getExtModelAllFieldNumStr(long extModelId) {

		return String.join(",", getExtModelAllFieldNums(extModelId));
	}

	private static void investMethodParamValidate(String methodName, IOutline outline, String investOrg, String investedOrg, String ownType) {
		String cube = outline.getModelNum();
		IDNumberTreeNode invest = MemberReader.findEntityMemberByNum(cube, investOrg);
		// Both the investing and the invested organization must exist and be leaf members.
		if (invest == IDNumberTreeNode.NotFoundTreeNode || !invest.isLeaf()) {
			throw new BizRuleException(String.format(ResManager.loadKDString("权益底稿模型的%s方法中指定了无效的投资单位编码或被投资单位编码", "ScriptBuiltinExtHelper_43", "fi-bcm-business", new Object[0]), methodName));
		}

		IDNumberTreeNode invested = MemberReader.findEntityMemberByNum(cube, investedOrg);
		if (invested == IDNumberTreeNode.NotFoundTreeNode || !invested.isLeaf()) {
			throw new BizRuleException(String.format(ResManager.loadKDString("权益底稿模型的%s方法中指定了无效的投资单位编码或被投资单位编码", "ScriptBuiltinExtHelper_43", "fi-bcm-business", new Object[0]), methodName));
		}

		// The current entity scope is read as a Pair whose p1 is the member id. It must exist and
		// must not be a leaf, meaning it is a merge organization.
		Long org = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM)).p1;
		IDNumberTreeNode mergeOrg = MemberReader.findEntityMemberById(cube, org);
		if (mergeOrg == IDNumberTreeNode.NotFoundTreeNode || mergeOrg.isLeaf()) {
			throw new BizRuleException(String.format(ResManager.loadKDString("权益底稿模型的所属组织必须为合并组织", "ScriptBuiltinExtHelper_46", "fi-bcm-business", new Object[0]), methodName));
		}
	}

	/**
	 * when for xCopy
	 */
	public static WhenFilterItem when(IOutline outline, Object[] args) {
		WhenFilterItem whenFilterItem = new WhenFilterItem();
		Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
		for (Object arg : args) {
			if (arg == null || arg.toString().isEmpty()) {
				continue;
			}
			String str = arg.toString();
			// Each argument holds exactly one condition, so any comma is rejected before pattern
			// matching, whatever the condition's form.
			if(str.contains(",")) {
				throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing", new Object[0]), ResManager.loadKDString("指定了无效的条件参数，请检查格式或字段编码", "ScriptBuiltinExtHelper_53", "fi-bcm-computing", new Object[0])));
			}
			// This must be tested before WHEN_EQUAL_PATTERN, because "s.a = t.b" also matches that
			// pattern and would otherwise become a plain equality on the text "t.b".
			if (WHEN_SPECIAL_PATTERN.matcher(str).find()) {
				//特殊 比较
				String[] splits = str.split("=");
				String left = splits[0];
				String right = splits[1];
				String[] lefts = left.split("\\.");
				String[] rights = right.split("\\.");
				SpecialFilterItem specialFilterItem = null;
				// The pair is always built with the source field first, whichever side holds "s.".
				// For example, "t.a = s.b" gives SpecialFilterItem(b, a), the same as "s.b = t.a".
				if ("s".equals(lefts[0])) {
					specialFilterItem = new SpecialFilterItem(shortNums.getOrDefault(lefts[1].trim(), lefts[1]).trim(), shortNums.getOrDefault(rights[1].trim(), rights[1].trim()));
				} else {
					specialFilterItem = new SpecialFilterItem(shortNums.getOrDefault(rights[1].trim(), rights[1]).trim(), shortNums.getOrDefault(lefts[1].trim(), lefts[1].trim()));
				}
				whenFilterItem.addSpecial(specialFilterItem);

			} else if (WHEN_EQUAL_PATTERN.matcher(str).find()) {
				// = 匹配
				String[] splits = str.split("=");
				String col = splits[0].split("\\.")[1].trim();
				// Short dimension numbers are mapped to full numbers. A name with no mapping is
				// used as written.
				NormalFilterItem normalFilterItem = new NormalFilterItem(shortNums.getOrDefault(col, col), "=");
				String value = splits[1].trim();
				// All single quotes are removed, so "'abc'" becomes abc.
				if (value.contains("'")) {
					value = value.replaceAll("'", "");
				}
				normalFilterItem.setValue(value);
				whenFilterItem.addNormal(normalFilterItem);
			} else if (WHEN_IN_PATTERN.matcher(str).find()) {
				// in 匹配
//				s.f_column.in('wert', '235')
				String[] splits = str.split("\\.");
				NormalFilterItem normalFilterItem = new NormalFilterItem(shortNums.getOrDefault(splits[1].trim(), splits[1].trim()), "in");
				// Only the text between the first "(" and the first ")" of the third dot-separated
				// piece is read. For example, "s.f.in('x')" yields "'x'", which becomes x once
				// quotes are removed.
				String valueStr = splits[2].substring(splits[2].indexOf("(") + 1 , splits[2].indexOf(")"));
				String[] values = valueStr.split(",");
				for (String val : values) {
					String value = val.trim();
					if (value.contains("'")) {
						value = value.replaceAll("'", "");
					}
					normalFilterItem.addValue(value);
				}
				whenFilterItem.addNormal(normalFilterItem);
			} else {
				throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing", new Object[0]), ResManager.loadKDString("指定了无效的条件参数，请检查格式或字段编码", "ScriptBuiltinExtHelper_53", "fi-bcm-computing", new Object[0])));
			}
		}
		return whenFilterItem;
	}
}
