/*
 * Builds drill-through ("link query") requests. For a formula type, it resolves an external
 * service configuration and the formula's configured link method. It parses each formula string
 * into sub-formulas keyed by UUID, sends their format parameters and template ids as JSON to a
 * microservice, and turns the reply into pages to open. For "acct" formulas, the shared parameters
 * are first normalized in place: year to an int, period to an int or mapped value, plus a month
 * range for quarter or half-year periods. Two more builders create a floating bcm_rptlinkquerylist
 * form from either a formula string with its cell value or a data-trace string.
 */
package kd.fi.bcm.business.linkquery;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.external.IFormatParam;
import kd.fi.bcm.business.formula.register.ExternalFormulaLoader;
import kd.fi.bcm.business.formula.register.ExternalFormulaServiceConfig;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.expr.IntExpr;

import org.apache.commons.lang.math.NumberUtils;

/**
 * description: 打开外部服务联查页面
 *
 */
public class LinkFormulaUtil {

	/**
	 * Types that can still be linked when no external service configuration can be loaded for
	 * them.
	 */
	private static final List<String> supportInnerFormula = Arrays.asList("REF", "V");
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(false, LinkFormulaUtil.class);

	/**
	 * 联查页面打开
	 *
	 * @param type      公式类型
	 * @param formulas  公式及其关联模板
	 * @param commParam 公共参数
	 */
	public static List<?> getLinkPageParam(String type, PairList<String, Long> formulas, Map<String, Object> commParam) {
		// Lower-casing here keeps the service lookup and the formula lookup below
		// case-insensitive.
		type = type.toLowerCase(Locale.ENGLISH);
		// Pre-filled so the getters further down still have an object when the loader throws for a
		// REF or V type.
		ExternalFormulaServiceConfig service = new ExternalFormulaServiceConfig();
		try {
			service = ExternalFormulaLoader.getInstance().getFormulaServiceConfig(type);
		} catch (Exception e) {
			log.info("LinkFormulaUtil" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 10));
			// Any type other than these gives no pages when its service config fails, e.g. "ref"
			// continues but "xyz" returns an empty list.
			boolean isSupport = supportInnerFormula.stream().anyMatch(type::equalsIgnoreCase);
			if (!isSupport) {
				return new ArrayList<>();
			}
		}
		Formula formula = ResourcesLoaderUtil.getFormulaByNumber(type);
		Map<String, String> linkMethod = formula.getLinkMethod();
		// A link method must at least name "method"; other entries fall back to the service
		// config.
		if (linkMethod == null || linkMethod.isEmpty() || !linkMethod.containsKey("method")) {
			//没有配置联查方法
			return new ArrayList<>();
		}

		ExpressParser parser = new ExpressParser();
		EncoderService coder = new EncoderService();

		// Both maps are keyed by sub-formula UUID, so the service can join each formatted
		// parameter list to its template.
		Map<String, List<Object>> formulaStr = new HashMap<>();
		Map<String, Long> templateMap = new HashMap<>(16);
		for (Pair<String, Long> formulaPair : formulas) {
			try {
				// A formula that fails to parse is logged and skipped; the remaining formulas
				// still go into the request.
				Pair<String, List<IFormula>> pair = parser.parse(formulaPair.p1, coder);
				pair.p2.forEach(fp -> {
					if (fp instanceof IFormatParam) {
						formulaStr.put(fp.getUUID(), ((IFormatParam) fp).formatParam());
					}
					// A null template leaves that UUID out of templateMap rather than mapping it
					// to null.
					if (formulaPair.p2 != null) {
						templateMap.put(fp.getUUID(), formulaPair.p2);
					}
				});
			} catch (Exception e) {
				log.info("LinkFormulaUtil" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 10));
			}
		}

		// Each endpoint field prefers the formula's linkMethod entry and uses the service config
		// only when the key is absent; "method" always comes from linkMethod because it was
		// required above.
		String cloudId = linkMethod.containsKey("cloudId") ? linkMethod.get("cloudId") : service.getCloudId();
		String appId = linkMethod.containsKey("appId") ? linkMethod.get("appId") : service.getAppId();

		String servicename = linkMethod.containsKey("service") ? linkMethod.get("service") : service.getService();
		String method = linkMethod.containsKey("method") ? linkMethod.get("method") : service.getMethod();
		String clazzPath = linkMethod.containsKey("clazzPath") ? linkMethod.get("clazzPath") : service.getClazzPath();

		String paramJson = toJson(type, formulaStr, commParam, templateMap);
		log.info("LinkFormulaUtil param: " + paramJson);
		Object result;
		// The branch tests the resolved clazzPath, so a class path given only in linkMethod is
		// also invoked by its class path.
		if (StringUtils.isNotEmpty(clazzPath)) {
			result = MsServiceHelper.invokeBizServiceByGivenClassPath(cloudId, appId, clazzPath, servicename, method, new Object[]{paramJson});
		} else
			result = MsServiceHelper.invokeService(cloudId, appId, servicename, method, new Object[]{paramJson});
		// 解析返回pageParam
		if (result instanceof String) {
			log.info("LinkFormulaUtil result: " + result);
			List<FormShowParameter> pages = new ArrayList<>();
			// An empty string reply yields an empty page list rather than an error.
			if (StringUtils.isNotEmpty(result.toString())) {
				try {
					// A string reply must be a JSON object: an "error" map aborts the request,
					// otherwise "pageParam" lists one serialized FormShowParameter per page.
					Map<String, Object> resultMap = JSONUtils.cast(result.toString(), Map.class);
					StringBuilder errMsg = new StringBuilder();
					if (resultMap.get("error") != null) {
						Object errorInfo = resultMap.get("error");
						if (errorInfo instanceof Map) {
							Map<String, String> errorMap = (Map<String, String>) errorInfo;
							// Errors are joined as key:value pairs with a full-width comma, and
							// the trailing comma is then cut, e.g. {"code":"E1"} gives "code:E1".
							errorMap.forEach((k, v) -> errMsg.append(k).append(":").append(v).append("，"));
						}
					}
					if (errMsg.length() > 0) {
						throw new KDBizException(errMsg.substring(0, errMsg.length() - 1));
					}
					List<String> params = (List<String>) resultMap.get("pageParam");
					for (String param : params) {
						pages.add(FormShowParameter.fromJsonString(param));
					}
				} catch (IOException e) {
					throw new KDBizException("cast to map exception:" + result);
				}
			}
			return pages;
		} else if (result instanceof List) {
			return (List<?>) result;
		} else {
			return new ArrayList<>();
		}
	}


	/**
	 * For "acct" formulas the caller's commParam map is modified in place before being embedded;
	 * other formulas get linkTemplate instead and their commParam is sent unchanged.
	 */
	private static String toJson(String formula, Map<String, List<Object>> paramMap, Map<String, Object> commParam, Map<String, Long> templateMap) {
		JSONObject objJson = new JSONObject();
		String formulaName = formula.toLowerCase(Locale.ENGLISH);
		objJson.put("formulaName", formulaName);
		objJson.put("param", paramMap);

		if (formulaName.startsWith("acct")) {
			setFy(commParam);
			// setScopePeriod must run before setPeriod, because it reads the raw "period" number
			// that setPeriod overwrites with an int or mapped value.
			setScopePeriod(commParam);
			setPeriod(commParam);
		} else {
			objJson.put("linkTemplate", templateMap);
		}

		objJson.put("commParam", commParam);
		return objJson.toJSONString();
	}


	/**
	 * Requires "fy" in the map; its string form is replaced by the int produced by
	 * FormulaAnalyze.setFYOrPeriodDefaultValue.
	 */
	private static void setFy(Map<String, Object> commParams) {
		String yearNum = commParams.get("fy").toString();
		IntExpr year = FormulaAnalyze.setFYOrPeriodDefaultValue(yearNum);
		commParams.put("fy", year.getValue().intValue());
	}

	/**
	 * For quarter ("Q_Q") or half-year ("HF") period numbers, adds "scopePeriod" as [start month,
	 * end month] from the model's period member; other periods leave the map unchanged.
	 */
	private static void setScopePeriod(Map<String, Object> commParams) {
		long modelId = LongUtil.toLong(commParams.get("model")); // 模型id
		String period = commParams.get("period").toString(); // 期间原始数据
		if (StringUtils.isNotEmpty(period) && (period.contains("Q_Q") || period.contains("HF"))) { // Q_Q或者HF
			QFilter modelFilter = new QFilter("model", QCP.equals, modelId);
			QFilter periodnumber = new QFilter("number", QCP.equals, period);
			DynamicObject periodObj = BusinessDataServiceHelper.loadSingleFromCache(
					"bcm_periodmembertree", "expmonth, effmonth", new QFilter[]{periodnumber, modelFilter}); // 取Q_Q或者HF期间的起止月份
			String[] scopePeriod = {periodObj.getString("effmonth"), periodObj.getString("expmonth")};
			commParams.put("scopePeriod", scopePeriod);
		}
	}

	/**
	 * Rewrites "period" into what the link service consumes and adds "period_type" and
	 * "original_period". If the raw period is mapped to another value in the model's Period
	 * dimension member map, that mapped value takes precedence.
	 */
	private static void setPeriod(Map<String, Object> commParams) {
		long modelId = LongUtil.toLong(commParams.get("model")); // 模型id
		String period = commParams.get("period").toString(); // 期间原始数据
		// Keeps the raw number for the member-map match, since "period" may be converted to a
		// month below.
		String orignPeriod = commParams.get("period").toString();
		if (StringUtils.isNotEmpty(period)) {
			if (period.contains("Q_Q") || period.contains("HF")) { // Q_Q或者HF特殊情况处理，先取终止期间，走月取值
				QFilter modelFilter = new QFilter("model", QCP.equals, modelId);
				QFilter periodnumber = new QFilter("number", QCP.equals, period);
				DynamicObject periodObj = BusinessDataServiceHelper.loadSingleFromCache(
						"bcm_periodmembertree", "id, expmonth, effmonth", new QFilter[]{periodnumber, modelFilter});
				// Quarter and half-year periods are read as their last month, with the month
				// zero-padded to two digits: expmonth "3" gives "M_M03", expmonth "12" gives
				// "M_M12".
				period = "M_M" + (Integer.parseInt(periodObj.getString("expmonth")) < 10 ? "0" + periodObj.getString("expmonth") : periodObj.getString("expmonth")); // 从终止期间取值
			}

			if (PeriodUtils.isStandardPeriod(period)) {
				commParams.put("period", PeriodUtils.trans2IntPeriod(period));//int的period
				commParams.put("period_type", PeriodUtils.getPeriodType(period));//period的类型
			} else {
				// A non-standard period is sent as 0, and no period_type is added.
				commParams.put("period", 0);
			}
			commParams.put("original_period", period);
			//处理公共维度
			Long periodDimId = MemberReader.getDimensionIdByNum(modelId, "Period");
			QFilter qFilter = new QFilter("model", QCP.equals, modelId);
			qFilter.and("bcmdim", QCP.equals, periodDimId);
			DynamicObject[] memberDims = BusinessDataServiceHelper.load("bcm_membermapentity",
					"id, bcmdim, bcmdim.membermodel, bcmmember, assttype, asstmember, model", qFilter.toArray());
			for (DynamicObject memberDim : memberDims) {
				// Matches the raw period number case-insensitively, and only entries whose member
				// model is the period tree; the first match decides and the method returns.
				if (memberDim.getString("bcmmember").equalsIgnoreCase(orignPeriod) && memberDim.getString("bcmdim.membermodel").equals("bcm_periodmembertree")) {
					//如果可以找到，就用映射的值
					orignPeriod = memberDim.getString("asstmember");
					// A numeric mapped value replaces "period" directly and drops any scope range
					// added by setScopePeriod.
					if (NumberUtils.isNumber(orignPeriod)) {
						commParams.put("period", Integer.parseInt(orignPeriod));//int的period
						commParams.remove("scopePeriod");
						//是int类型
						return;
					}
					// A non-numeric mapped value is resolved by DataCollectUtil into either a
					// two-element range, which is stored with isAdjustPeriod, or a single period
					// string, which replaces "period" and clears the range.
					DataCollectUtil.dealScopePeriodByCommonDim(orignPeriod, null, periodList -> {
						String[] scopePeriod = {periodList.get(0), periodList.get(1)};
						commParams.put("scopePeriod", scopePeriod);
						commParams.put("isAdjustPeriod", true);
					}, periodStr -> {
						commParams.put("period", periodStr);
						commParams.remove("scopePeriod");
					});

					return;
				}
			}

		} else {
			return;
		}
	}

	/**
	 * 联查
	 *
	 * @param formulas
	 * @param cellValue
	 * @return
	 */
	public static FormShowParameter getLinkQueryParameter(boolean isEntityTab, String formulas, Object cellValue, String orgNum, String year, String period, Map<String, Object> ids) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bcm_rptlinkquerylist");
		parameter.setCustomParam("formulas", formulas);
		parameter.setCustomParam("cellValue", cellValue == null ? "0.00" : cellValue.toString());
		parameter.setCustomParam("org", orgNum);
		parameter.setCustomParam("year", year);
		parameter.setCustomParam("period", period);
		parameter.setCustomParam("ids", ids);
		parameter.setCustomParam("isEntityTab", isEntityTab);
		parameter.getOpenStyle().setShowType(ShowType.Floating);

		return parameter;
	}

	/**
	 * 联查
	 *
	 * @param dataTrace
	 * @return
	 */
	public static FormShowParameter getLinkQueryParameter(String dataTrace, String orgNum, String year, String period, Map<String, Object> ids) {
		return getLinkQueryParameter(true, dataTrace, orgNum, year, period, ids);
	}

	/**
	 * 联查
	 *
	 * @param dataTrace
	 * @return
	 */
	public static FormShowParameter getLinkQueryParameter(boolean isEntityTab, String dataTrace, String orgNum, String year, String period, Map<String, Object> ids) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bcm_rptlinkquerylist");
		parameter.setCustomParam("datatrace", dataTrace);
		parameter.setCustomParam("org", orgNum);
		parameter.setCustomParam("year", year);
		parameter.setCustomParam("period", period);
		parameter.setCustomParam("ids", ids);
		parameter.setCustomParam("isEntityTab", isEntityTab);
		parameter.getOpenStyle().setShowType(ShowType.Floating);

		return parameter;
	}


}
