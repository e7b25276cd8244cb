/*
 * Static helpers for business rules that are called independently and share no state. They create
 * and save execution records, look up a model's dimension ids and template number-to-id maps, and
 * check rule numbers, names, duplicates and script grammar. They also render formula expression
 * trees as script text, rewriting operators and function names, turn dimension strings into
 * checked dimension-to-member maps, and hand out the next internal code. Rendering changes
 * function names on the expression tree itself while it writes the text.
 */
package kd.fi.bcm.business.bizrule;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.util.BizRuleScriptAnalyzer;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.spread.formula.ICustomerFormat;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.OperationExpr;
import kd.fi.bcm.spread.formula.expr.OperationType;

public class BizRuleUtil {

	/**
	 * Builds one new execution record per rule id, in the same order as the ids, all for the given
	 * model. It saves them in a single batch and returns the saved array.
	 */
	public static DynamicObject[] createExecRecord(Object[] bizRuleids, Object modelId){
		DynamicObject[] execInfos = new DynamicObject[bizRuleids.length];
		for (int i = 0; i < bizRuleids.length; i++) {
			execInfos[i] = BusinessDataServiceHelper.newDynamicObject("bcm_brexecuteinfoentity");
			BizRuleUtil.setExecRecord(execInfos[i], modelId, bizRuleids[i]);

		}
		
		return (DynamicObject[])SaveServiceHelper.save(execInfos);
	}
	
	/**
	 * Stamps the record with the start time as epoch milliseconds, the executing status index and
	 * the current request user as executor.
	 */
	private static void setExecRecord(DynamicObject execInfo, Object modelId,Object bizRuleId){
		execInfo.set("bizrule", bizRuleId);
		execInfo.set("model", modelId);
		// 存毫秒
		execInfo.set("starttime", System.currentTimeMillis());
		// 状态设置为执行中
		execInfo.set("execstatus", BRExecStatusEnum.EXECUTING.getIndex());
		execInfo.set("executor", RequestContext.get().getUserId());
	}
	
	/**
	 * Queries the one dimension of the model whose number equals the period dimension type number
	 * and returns its id. The process lookup below differs only in the type number.
	 */
	public static long getPeriodDimensionId(Object modelId){
		QFilter filter = new QFilter("number", "=", DimTypesEnum.PERIOD.getNumber());
		filter.and(new QFilter("model", "=", LongUtil.toLong(modelId)));
		return QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{filter}).getLong("id");
	}
	
	public static long getProcessDimensionId(Object modelId){
		QFilter filter = new QFilter("number", "=", DimTypesEnum.PROCESS.getNumber());
		filter.and(new QFilter("model", "=", LongUtil.toLong(modelId)));
		return QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{filter}).getLong("id");
	}
	
	/**
	 * Collects first-version templates of the common template types for the model, keyed by
	 * number. If two rows share a number, the later row overwrites the earlier one.
	 */
	public static Map<String,Long> getAllTemplateNumberAndIdMap(long modelId){
		Map<String,Long> map = new HashMap<>(16);
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("versionnumber", "=", 1));
		filter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
        // 常规模板 配置模板
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,name,number", new QFilter[] { filter });       
        for(DynamicObject template : templates) {
        	map.put(template.getString("number"), (Long) template.getLong("id"));
        }       
        return map;
	}
	
	/**
	 * 校验业务规则编码是否按规范 
	 * */
	public static String validBizRuleNumber(String number){
		String result = "";
        // Allows one or more letters, digits, hyphens, underscores or periods, and the lookahead
        // rejects a leading underscore. The extra checks reject "..", a leading "." and a leading
        // "-". For example "a.b-1" passes, while "_a", ".a" and "a..b" all fail. An empty result
        // means the number is valid.
        String regEx="^(?!_)[-a-zA-Z0-9_.]+$";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(number);
        if(!m.matches() || number.contains("..") || number.startsWith(".") || number.startsWith("-")){
        	result = ResManager.loadKDString("业务规则编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
        			"BizRuleUtil_3", "fi-bcm-business");
        }
		return result;
	}
	
	/**
	 * 将传参串拼接字符串形式
	 */
	public static String getTemporaryStr(String getRateformula) {
		// String.split drops trailing empty items, so "a,b," yields two parts and loses the final
		// comma.
		String[] strs = getRateformula.split(",");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < strs.length; i++) {
            // Quotes are stripped only from the first two items. For example "\"x\",\"y\",\"z\""
            // becomes x,y,"z".
            if (i <= 1) {
                sb.append(strs[i].replace("\"", ""));
            } else {
            	sb.append(strs[i]);
            }
			if (i != strs.length - 1) {
				sb.append(",");
			}
		}
		return sb.toString();
	}
	
	/**
	 * 取成员范围函数名
	 */
	public static String getFunctionNameByScope(int scopeInt) {
		// Maps the four known range values to member-range function calls. Any other value gives
		// an empty string.
		if (scopeInt == RangeEnum.VALUE_20.getValue()) {
			return "children()";
		} else if (scopeInt == RangeEnum.VALUE_90.getValue()) {
			return "base()";
		}else if (scopeInt == RangeEnum.VALUE_50.getValue()) {
			return "hierarchy()";
		}else if (scopeInt == RangeEnum.VALUE_40.getValue()) {
			return "descendant()";
		}
		return "";
	}
	
	/**
	 * Gathers every problem into one message, and an empty return means all checks passed. An
	 * empty number or name skips the duplicate queries, but the script grammar is always checked.
	 */
	public static String validate(String name, String number, String debug, String id,Long modelId) {
		
		int msgFlag = 0;
		
		StringBuilder msg = new StringBuilder();
		String result = checkNumberAndName(name, number);
		if(StringUtils.isNotEmpty(result)) {
			msg.append(result);
		}else {
			QFilter filter1 = new QFilter("number", "=", number);
			QFilter filter2 = new QFilter("name", "=", name);
			QFilter filter3 = new QFilter("model", "=", modelId);
			// The rule's own id is excluded so that saving an existing rule does not match itself.
			// The id must parse as a long. Rows marked deleted are ignored too.
			QFilter filter4 = new QFilter("id", "!=", Long.parseLong(id));
			QFilter filter5 = new QFilter("deletestatus", "!=", true);
			QFilter[] qFilters1 = { filter1 ,filter3 , filter4 , filter5};
			boolean numberFlag = QueryServiceHelper.exists("bcm_bizruleentity", qFilters1);
			if (numberFlag) {
				msgFlag = 1; //编码重复
			}
			QFilter[] qFilters2 = { filter2 ,filter3 , filter4 , filter5};
			boolean nameFlag = QueryServiceHelper.exists("bcm_bizruleentity", qFilters2);
			if (nameFlag) {
				msgFlag += 2; //名称重复
			}
			// The flag sums 1 for a duplicate number and 2 for a duplicate name. For example, both
			// duplicated gives 1 + 2 = 3, the combined message.
			switch (msgFlag) {
				case 1:
					msg.append(ResManager.loadKDString("编码重复。", "BizRuleUtil_9","fi-bcm-business"));
					break;
				case 2:
					msg.append(ResManager.loadKDString("名称重复。", "BizRuleUtil_10","fi-bcm-business"));
					break;
				case 3:
					msg.append(ResManager.loadKDString("编码和名称重复。", "BizRuleUtil_11","fi-bcm-business"));
					break;
				default:
					break;
			}
		}
		msg.append(checkScriptGrammar(debug));
		return  msg.toString();
	}
	
	public static String checkScriptGrammar(String script) {
		BizRuleScriptAnalyzer bizRuleScriptAnalyzer = new BizRuleScriptAnalyzer(script);
		return bizRuleScriptAnalyzer.checkValidate();
	}
	
	private static String checkNumberAndName(String name, String number) {
		if(StringUtils.isEmpty(number)) {
			return ResManager.loadKDString("编码不能为空。", "BizRuleUtil_12","fi-bcm-business");
		}
		if(StringUtils.isEmpty(name)) {
			return ResManager.loadKDString("名称不能为空。", "BizRuleUtil_13","fi-bcm-business");
		}
		return "";
	}
	
	/**
	 * A common rule never fails this check. Any other rule fails when either the process value or
	 * its name is empty.
	 */
	public static boolean checkAllProcessBeforeSave(boolean isCommon, String alloprocess, String alloprocessname) {
		if(isCommon) {
			return false;
		}
		return !StringUtils.isNotEmpty(alloprocess) || !StringUtils.isNotEmpty(alloprocessname);
	}
	
	public static String getLogicForm(String logicType) {
		// Falls back to the calculation form when the type is empty or has no non-empty entry in
		// the form map.
		if(StringUtils.isEmpty(logicType) || StringUtils.isEmpty((String) BizRuleConstant.LOGIC_FORM_MAP.get(logicType))) {
			return "bcm_bizrulelogicalcal";
		}
		return (String) BizRuleConstant.LOGIC_FORM_MAP.get(logicType);
	}
	
	
	public static String getDesc1() {
		return ResManager.loadKDString("逻辑编码","BizRuleUtil_4","fi-bcm-business");
	}
	
	public static String getDesc2() {
		return ResManager.loadKDString("逻辑名称","BizRuleUtil_5","fi-bcm-business");
	}
	
	public static String getDesc3() {
		return ResManager.loadKDString("日志输出","BizRuleUtil_6","fi-bcm-business");
	}
	
	public static String getDesc4() {
		return ResManager.loadKDString("  开始执行","BizRuleUtil_7","fi-bcm-business");
	}
	
	public static String getDesc5() {
		return ResManager.loadKDString("  执行完成","BizRuleUtil_8","fi-bcm-business");
	}
	
	public static boolean hasConditions(BizRuleComponent conditions) {
		// Generates the condition script only to test whether it is empty, so a component
		// producing an empty script counts as having no conditions.
		return conditions != null && StringUtils.isNotEmpty(conditions.generateJsScript());
	}
	
	public static Map<String,Long> getAllInvTemplateNumberAndIdMap(long modelId){
		Map<String,Long> map = new HashMap<>(16);
        // Limits to first-version paper templates whose catalog long number starts with
        // root.InvElim.
        QFilter filter = new QFilter("model", "=", modelId)
				.and(new QFilter("versionnumber", "=", 1))
				.and(new QFilter("templatecatalog.longnumber", "like", "root.InvElim%"));	
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_papertemplate", "id,name,number", new QFilter[] { filter });       
        for(DynamicObject template : templates) {
        	map.put(template.getString("number"), (Long) template.getLong("id"));
        }       
        return map;
	}

	public static String convert2Js(VFormula vFormula) {
		StringJoiner sj = new StringJoiner(",");
		// Joins each parameter's string form with commas inside one quoted argument. For example
		// parameters A and B give v('A,B').
		vFormula.getParamList().forEach(p -> sj.add(p.toString()));
		return String.format("%s('%s')", "v", sj);
	}

	public static String wrapQuote(String str) {
		return "\"" + str + "\"";
	}

	public static String appendQuote(String str) {
		return String.format("\"+%s+\"", str);
	}

	public static String replaceSpecialJs(String str) {
		// Drops the quotes around the two context expressions so they stay code rather than
		// literal text.
		String wrappedParam = wrapQuote("ctx.E.number");
		String wrappedParam1 = wrapQuote("ctx.E.parent().controlOrg");
		String replacedStr = str;
		replacedStr = org.apache.commons.lang.StringUtils.replace(replacedStr, wrappedParam, unWrapQuote(wrappedParam));
		replacedStr = org.apache.commons.lang.StringUtils.replace(replacedStr, wrappedParam1, unWrapQuote(wrappedParam1));
		replacedStr = org.apache.commons.lang.StringUtils.replace(replacedStr, "getLastYearEnd()", appendQuote("getLastYearEnd()"));
		replacedStr = org.apache.commons.lang.StringUtils.replace(replacedStr, "FY@ctx.FY.lastYear()", "FY@" + appendQuote("ctx.FY.lastYear()"));
		replacedStr = org.apache.commons.lang.StringUtils.replace(replacedStr, "getLastPeriod()", appendQuote("getLastPeriod()"));
		return replacedStr;
	}

	public static String unWrapQuote(String str) {
		// Empty or null input is returned unchanged. Otherwise every double quote is removed, not
		// just the outer pair.
		if (StringUtils.isEmpty(str)) {
			return str;
		}
		return str.replace("\"", "");
	}

	public static String getExpr(ParamItem expression) {
		return getExpr(expression, true);
	}

	/**
	 * Operation and function expressions are written through format callbacks. Anything else falls
	 * back to its string form. In every case the text is passed through replaceSpace from the
	 * check formula helper.
	 */
	public static String getExpr(ParamItem expression, boolean replaceEqualOperation) {
		StringBuffer sb = new StringBuffer();
		if (expression.getParam() instanceof OperationExpr) {
			OperationExpr operationExpr = (OperationExpr) expression.getParam();
			operationExpr.output(sb, new ICustomerFormat() {
				@Override
				public void beforeOutput(Expression ex, StringBuffer sb) {
					// Function names are rewritten just before each node is written and
					// upper-cased right after. The tree is therefore left with upper-case names,
					// not necessarily its starting ones.
					formatFunctionExpr(ex);
				}

				@Override
				public void afterOutput(Expression ex, StringBuffer sb) {
					restoreFunctionExpr(ex);
				}

				@Override
				public String formatOP(String op) {
					// With the flag on, = becomes == and <> becomes !=, giving script comparison
					// operators.
					if (replaceEqualOperation) {
						if ("=".equals(op)) {
							return "==";
						} else if ("<>".equals(op)) {
							return "!=";
						}
					}
					return op;
				}

				@Override
				public boolean needBracket(BinaryOperationExpr myself, BinaryOperationExpr expression) {
					// Brackets are added only when the enclosing operation's priority compares
					// higher than the child's. This keeps a low-priority child such as a sum
					// grouped under a higher-priority parent.
					if (OperationType.comparePRI(myself.getOperationType(),
							expression.getOperationType()) > 0){
						return true;
					}
					return false;
				}
			});
		} else if (expression.getParam() instanceof FunctionExpr) {
			((FunctionExpr) expression.getParam()).output(sb, new ICustomerFormat() {
				@Override
				public void beforeOutput(Expression ex, StringBuffer sb) {
					formatFunctionExpr(ex);
				}

				@Override
				public void afterOutput(Expression ex, StringBuffer sb) {
					restoreFunctionExpr(ex);
				}

				@Override
				public String formatOP(String op) {
					// Operators inside a top-level function expression are never rewritten,
					// whatever the flag says.
					return op;
				}
			});
		} else {
			sb.append(expression);
		}
		return ChkFormulaServiceHelper.replaceSpace(sb.toString());
	}

	private static void restoreFunctionExpr(Expression ex) {
		if (ex instanceof FunctionExpr) {
			FunctionExpr functionExpr = (FunctionExpr) ex;
			// Any name is upper-cased, so getRate becomes GETRATE after output.
			functionExpr.setFuncionName(functionExpr.getFuncionName().toUpperCase(Locale.ENGLISH));
		}
	}

	private static void formatFunctionExpr(Expression ex) {
		if (ex instanceof FunctionExpr) {
			FunctionExpr functionExpr = (FunctionExpr) ex;
			String functionName = functionExpr.getFuncionName();
			// GETRATE gets its exact camel-case name, X keeps its case, and every other name is
			// lower-cased, for example SUM becomes sum.
			if ("GETRATE".equals(functionName)) {
				functionExpr.setFuncionName("getRate");
				return;
			} else if ("X".equals(functionName)) {
				return;
			}
			functionExpr.setFuncionName(functionName.toLowerCase(Locale.ENGLISH));
		}
	}

	/**
	 * A blank string gives an empty map. Otherwise each comma-separated item names a dimension and
	 * a member. The dimension may be a short number, which is mapped to its full number, or the
	 * full number itself. The member must exist in that dimension, or a BizRuleException is
	 * thrown. Keys are full dimension numbers, and a repeated dimension keeps its last member.
	 */
	public static Map<String,String> parseDimStr(String cube, String dimCode){
		Map<String,String> dimMap = new HashMap<>(4);
		if(dimCode.trim().length() > 0) {
			Map<String,String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(cube);
			String[] dims = dimCode.split(",");
			for (String temp : dims) {
				// The limit of 2 splits only at the first @ or period, so "D.A.B" gives dimension
				// D and member A.B.
				String[] split = temp.split("[@.]", 2);
				String dim = split[0].trim();
				String mem = split[1].trim();
				String key;
				if(shortNums.containsKey(dim)) {
					key = shortNums.get(dim);
				}else if(shortNums.containsValue(dim)) {
					key = dim;
				}else {
					throw new BizRuleException(String.format(ResManager.loadKDString("维度编码%s不存在", "BizRuleUtil_14","fi-bcm-business"), dim));
				}
				IDNumberTreeNode node = MemberReader.findMemberByNumber(cube, key, mem);
				if(node == IDNumberTreeNode.NotFoundTreeNode) {
					throw new BizRuleException(String.format(ResManager.loadKDString("成员编码%s不存在", "BizRuleUtil_15","fi-bcm-business"), mem));
				}
				dimMap.put(key, mem);
			}
		}
		return dimMap;
	}

	/**
	 * 检查维度编码集合是否包含所有dimMap的key
	 */
	public static void checkDimMap(List<String> inDims, Map<String, String> dimMap, String message) {
		// Throws the caller's message on the first key not found in the list. An empty map always
		// passes.
		for(String dim : dimMap.keySet()) {
			if(! inDims.contains(dim)) {
				throw new BizRuleException(message);
			}
		}
	}

	public static long getNewInternalId() {
		// Reads the highest internal code of all rule rows, with no model filter, inside a
		// required transaction and returns it plus one. For example, a maximum of 41 gives 42, and
		// no rows give 1.
		try (TXHandle ignored = TX.required()) {
			// 按内码降序取最大内码
			DynamicObjectCollection query = QueryServiceHelper.query("bcm_bizruleentity",
					"internal", null, "internal desc", 1);
			if(query.isEmpty()) {
				return 1L;
			}
			return query.get(0).getLong("internal") + 1;
		}
	}
}
