/*
 * Reads, saves, resets and copies inter-company trade reports (bcm_intrreportentity) and the
 * per-row extended data (bcm_extenddata_bus) behind them. The currency a caller passes may be the
 * EC or DC member; getRealCurrencyId swaps it for the entity's own currency before any lookup, so
 * saveReport stores reports under the resolved currency. Saving, resetting, status changes and
 * copying wrap their deletes and writes in TX.required(). On any Throwable they mark rollback and
 * rethrow as KDBizException. Extended rows are written and deleted with the same key fields,
 * including the fixed process and audit-trail values. copyRptData runs each source row through
 * checkData and its scope, enum and uniqueness helpers before writing it to the target period.
 */
package kd.fi.bcm.business.innertrade.report;

import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.innertrade.adjust.AdjustRecordHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrReportData;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTplDimScope;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum;
import kd.fi.bcm.common.enums.innertrade.IntrReportStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 内部交易报表服务类
 */
public class IntrReportHelper {

	/**
	 * Shared by every catch block in this class, which logs the cause before wrapping it in
	 * KDBizException.
	 */
	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, IntrReportHelper.class);

	/**
	 * 内部交易报表基础信息字段，不包含spread的值
	 */
	public static final String BASE_FIELD = "id,reportstatus,currency.id,completer,completetime,commitor,committime,firstcommittime,committimes,sendbacker,sendbacktime,sendbacktimes,creator,createtime,modifier,modifytime";

	/** 下划线连接符 **/
	private static final String SPLIT_SYMBOL = "_";

	/**
	 * 维度显示默认分隔符
	 */
	public static final String DIM_SEPARATOR = "|";

	/**
	 * 获取内部交易报表基础信息，不包含Spread文本
	 * 
	 * @param modelId
	 * @param templateId
	 * @param entityId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param currencyId
	 * @return
	 */
	public static DynamicObject getReportBaseInfo(Long modelId, Long templateId, Long entityId, Long scenarioId, Long yearId, Long periodId, Long currencyId) {
		// The currency must be resolved first, because saveReport stores reports under the
		// resolved currency; querying with the EC or DC id itself would find nothing.
		Long realCurrencyId = getRealCurrencyId(modelId, entityId, yearId, periodId, currencyId).p1;
		return getReport(templateId, entityId, scenarioId, yearId, periodId, realCurrencyId, BASE_FIELD);
	}

	/**
	 * 获取内部交易报表信息
	 * 
	 * @param yearId
	 * @param periodId
	 * @param currencyId
	 * @return
	 */
	public static DynamicObject getReportInfo(Long modelId, Long templateId, Long entityId, Long scenarioId, Long yearId, Long periodId, Long currencyId) {
		Long realCurrencyId = getRealCurrencyId(modelId, entityId, yearId, periodId, currencyId).p1;
		// Adds the spread layout and spread data columns to the base fields, so the returned
		// object is enough to redraw the sheet.
		String selectFileds = BASE_FIELD + ",spreadjson,data";
		return getReport(templateId, entityId, scenarioId, yearId, periodId, realCurrencyId, selectFileds);
	}

	/**
	 * 获取实际币别id，如果录入币别为基准币或记账币，则根据主体等信息查出实际币别数据
	 *
	 * @param modelId
	 * @param entityId
	 * @param yearId
	 * @param periodId
	 * @param currencyId
	 * @return 实际币别id，实际币别名称
	 */
	public static Pair<Long, String> getRealCurrencyId(Long modelId, Long entityId, Long yearId, Long periodId, Long currencyId) {
		// The currency member is looked up by id within the model, and only its number is used to
		// tell a placeholder from a real currency.
		String currency = getCurrencyDyn(modelId, currencyId).getString("number");
		// EC and DC are placeholders, not real currencies. For these two, the currency configured
		// for the entity in that year and period takes their place.
		if(CurrencyEnum.EC.getNumber().equals(currency) || CurrencyEnum.DC.getNumber().equals(currency)) {
			DynamicObject dyn = OrgCurrencyServiceHelper.getCurrencyDynById(entityId, yearId, periodId);
			// Returns the entity currency's id and number, so callers get both without a second
			// lookup.
			return Pair.onePair(dyn.getLong("id"), dyn.getString("number"));
		}
		// For any other currency the id passed in is returned unchanged, paired with the number
		// just read.
		return Pair.onePair(currencyId, currency);
	}

	/**
	 * 根据币别id获取币别成员动态对象
	 *
	 * @param modelId
	 * @param currencyId
	 * @return
	 */
	public static DynamicObject getCurrencyDyn(Long modelId, Long currencyId) {
		// Filters on both id and model, so a currency id from another model does not match.
		QFilter numberFilter = new QFilter("id", "=", currencyId);
		QFilter modelFilter = new QFilter("model.id", "=", modelId);
		// Loads through the cache, so repeated lookups for the same currency in one request avoid
		// extra queries.
		return BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id, name, number", new QFilter[] { numberFilter, modelFilter });
	}

	/**
	 * 保存报表数据，同时要执行相关扩展数据操作
	 * 
	 * @param rptData
	 */
	public static Long saveReport(IntrReportData rptData) {
		// The spread columns are selected so an existing report can be overwritten in place rather
		// than rebuilt.
		String selectFileds = BASE_FIELD + ",spreadjson,data";
		// 先处理币别（币别可能为基准币、记账币取实际币别）
		Pair<Long, String> realCurrency = getRealCurrencyId(rptData.getModel().p1, rptData.getEntity().p1, rptData.getYear().p1, rptData.getPeriod().p1, rptData.getCurrency().p1);
		// Looks the report up under the resolved currency, the same value that is written to a new
		// report below. Saving twice therefore updates one record instead of creating duplicates.
		DynamicObject rpt = getReport(rptData.getTemplateId(), rptData.getEntity().p1, rptData.getScenario().p1, rptData.getYear().p1, rptData.getPeriod().p1, realCurrency.p1, selectFileds);
		Date now = new Date();
		// 报表不为空，则更新修改信息，否则重新构建报表
		if (rpt == null) {
			// New report: the key fields (model, template, entity, scenario, year, period,
			// resolved currency) are set only here. An existing report keeps them and gets only
			// its modifier and modify time refreshed.
			rpt = BusinessDataServiceHelper.newDynamicObject("bcm_intrreportentity");
			rpt.set("model", rptData.getModel().p1);
			rpt.set("papertemplate", rptData.getTemplateId());
			rpt.set("entity", rptData.getEntity().p1);
			rpt.set("scenario", rptData.getScenario().p1);
			rpt.set("year", rptData.getYear().p1);
			rpt.set("period", rptData.getPeriod().p1);
			rpt.set("currency", realCurrency.p1);
			rpt.set("creator", rptData.getActionUserId());
			rpt.set("createtime", now);
			rpt.set("modifier", rptData.getActionUserId());
			rpt.set("modifytime", now);
		} else {
			rpt.set("modifier", rptData.getActionUserId());
			rpt.set("modifytime", now);
		}
		// Every save puts the report back to EDITING, whatever status it had before.
		rpt.set("reportstatus", IntrReportStatusEnum.EDITING.value);
		rpt.set("spreadjson", rptData.getSpreadJson());
		rpt.set("data", rptData.getSpreadManager());

		try (TXHandle tx = TX.required()) {
			// Order inside the transaction: delete this currency's extended rows, write the new
			// ones from the table, then save the report. A failure at any step rolls all three
			// back, so report and detail rows stay in step.
			try {

				// 获取表样对应的合并扩展数据模型范围
				DynamicObject template = BusinessDataServiceHelper.loadSingle(rptData.getTemplateId(), "bcm_papertemplate", "id,mergenode.number");

				// 删除已保存的扩展数据（以当前币别删除）
				deleteExtData(
						rptData.getModel().p2,
						rptData.getEntity().p2,
						rptData.getScenario().p2,
						rptData.getYear().p2,
						rptData.getPeriod().p2,
						realCurrency.p2,
						template.getString("mergenode.number"));

				// 保存扩展模型数据（以当前币别保存）
				saveExtModelData(rptData, realCurrency.p2, template.getString("mergenode.number"));

				// 保存报表数据
				SaveServiceHelper.save(new DynamicObject[] { rpt });

			} catch (Throwable t) {
				// Any Throwable, including a ParseException from a date field, is logged and
				// rethrown as KDBizException after the transaction is marked for rollback.
				tx.markRollback();
				log.error("--保存内部交易报表数据出错--", t);
				throw new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)));
			}
		}
		// The id is read after the save, from the same object that was saved.
		return rpt.getLong("id");
	}

	/**
	 * 保存扩展模型数据
	 *
	 * @param rptData
	 * @param realCurrency
	 * @param mergeExtNum
	 */
	private static void saveExtModelData(IntrReportData rptData, String realCurrency, String mergeExtNum) throws ParseException {
		// The head gives the column definitions and the rows hold values keyed by field number.
		// Both are passed through to getExtDataDyn.
		List<IntrField> head = rptData.getTable().getHead();
		List<IntrRow> rows = rptData.getTable().getRows();
		List<DynamicObject> dynDatas = getExtDataDyn(rptData.getModel().p2, rptData.getEntity().p2, rptData.getScenario().p2, rptData.getYear().p2, rptData.getPeriod().p2, realCurrency, mergeExtNum, head, rows);
		// Inserts one bcm_extenddata_bus record per table row. Old rows for the same key were
		// removed just before by deleteExtData.
		SaveServiceHelper.save(dynDatas.toArray(new DynamicObject[]{}));
	}

	/**
	 * 获取扩展数据动态对象
	 *
	 * @param modelNum
	 * @param entityNum
	 * @param sceneNum
	 * @param yearNum
	 * @param periodNum
	 * @param currencyNum
	 * @param mergeExtNum
	 * @param head
	 * @param rows
	 * @return
	 * @throws ParseException
	 */
	private static List<DynamicObject> getExtDataDyn(String modelNum, String entityNum, String sceneNum,
			String yearNum, String periodNum, String currencyNum, String mergeExtNum, List<IntrField> head,
			List<IntrRow> rows) throws ParseException {
		// Resolves the extended-data group once per call; it is the same for every row. If the
		// data model has no group, getGroupNumByModelNum throws before any row is built.
		List<DynamicObject> dynDatas = new ArrayList<>(rows.size());
		String groupNum = getGroupNumByModelNum(MemberReader.findModelIdByShowNum(modelNum), mergeExtNum);
		for (IntrRow row : rows) {
			Map<String, Object> data = row.getData();
			// Each row becomes a new record with the report's dimension numbers. Process "EJE" and
			// audit trail "EntityInput" are fixed, and deleteExtData filters on the same two
			// values.
			DynamicObject extData = BusinessDataServiceHelper.newDynamicObject("bcm_extenddata_bus");
			extData.set("modelnumber", modelNum);
			extData.set("scenario", sceneNum);
			extData.set("year", yearNum);
			extData.set("period", periodNum);
			extData.set("currency", currencyNum);
			extData.set("datamodel", mergeExtNum);
			extData.set("extendsgroup", groupNum);
			extData.set("process", "EJE");
			extData.set("audittrail", "EntityInput");
			extData.set("org", entityNum);

			// 将序号同步上
			if (row.getRowNumber() != null) {
				// The row number is kept as "AIT_" plus the number, e.g. row 12 becomes "AIT_12".
				// copyRptData parses this back to move rows between templates.
				extData.set("sid", "AIT_" + row.getRowNumber());
			}

			for (IntrField field : head) {
				// A field absent from the row's data gives null, which is stored as null.
				Object value = data.get(field.getNumber());
				// 日期类型，由字符串转成日期
				if (value != null && (DataTypeEnum.DATETP.getOIndex().equals(field.getDataType())
						|| DataTypeEnum.DATETP.getOIndex().equals(field.getEunmDataType()))) {
					// A value is parsed as a date when either the field's own data type or its
					// enum data type is DATETP. An unparsable string throws ParseException, which
					// aborts the whole save.
					value = DateTimeUtils.parseStrDate(value.toString());
				}
				// The value goes into the field's bound column, not a column named after its
				// number.
				extData.set(field.getBoundField(), value);
			}
			dynDatas.add(extData);
		}
		return dynDatas;
	}

	/**
	 * 根据表样、组织、情景、财年、期间、币别、选择字段获取表报表dyn
	 * 
	 * @param templateId
	 * @param entityId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @param currencyId
	 * @param selectFileds
	 * @return
	 */
	public static DynamicObject getReport(Long templateId, Long entityId, Long scenarioId, Long yearId, Long periodId, Long currencyId, String selectFileds) {
		// All six key fields are matched exactly, so at most one report is expected per template,
		// entity, scenario, year, period and currency.
		QFBuilder qf = new QFBuilder();
		qf.add("papertemplate", "=", templateId);
		qf.add("entity", "=", entityId);
		qf.add("scenario", "=", scenarioId);
		qf.add("year", "=", yearId);
		qf.add("period", "=", periodId);
		qf.add("currency", "=", currencyId);
		// Returns null when no report exists. The currency id must already be resolved (see
		// getRealCurrencyId).
		return BusinessDataServiceHelper.loadSingle("bcm_intrreportentity", selectFileds, qf.toArray());
	}

	/**
	 * 更新报表状态，完成传上交易报表
	 * 
	 * @param actionUserId
	 * @param reportId
	 * @param status
	 */
	public static void updateStatus(Long actionUserId, Long reportId, String status) {
		// Loads the key dimension ids with the audit fields, because a rejection needs them to
		// find the matching adjustment records.
		String selectFields = BASE_FIELD + ",model.id,papertemplate.id,entity.id,scenario.id,year.id,period.id,currency.id";
		Date now = new Date();
		DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "bcm_intrreportentity", selectFields);

		try (TXHandle tx = TX.required()) {
			try {
				// 更新完成情况信息
				if (IntrReportStatusEnum.COMPLETE.value.equals(status)) {
					// COMPLETE records who completed the report and when.
					report.set("completer", actionUserId);
					report.set("completetime", now);
				}
				// 更新上报信息
				if (IntrReportStatusEnum.REPORTED.value.equals(status)) {
					// The first commit time is set only once, on the first REPORTED transition.
					// Later commits update only the latest commit time and the counter.
					if (report.getDate("firstcommittime") == null) {
						report.set("firstcommittime", now);
					}
					report.set("commitor", actionUserId);
					report.set("committime", now);
					// Counts commits. A report submitted three times ends with committimes = 3.
					report.set("committimes", report.getInt("committimes") + 1);
				}
				// 更新打回信息
				if (IntrReportStatusEnum.REJECTED.value.equals(status)) {
					report.set("sendbacker", actionUserId);
					report.set("sendbacktime", now);
					// Counts rejections in the same way as commits.
					report.set("sendbacktimes", report.getInt("sendbacktimes") + 1);
					// 清除调整记录
					Map<String, String> result = AdjustRecordHelper.deleteAdjustForBack(
							report.getLong("model.id"),
							report.getLong("papertemplate.id"),
							report.getLong("scenario.id"),
							report.getLong("year.id"),
							report.getLong("period.id"),
							report.getLong("currency.id"),
							report.getLong("entity.id"));

					// Adjustment cleanup reports success as code "0". Any other code throws, which
					// the catch below turns into a rollback, so the status and counters are not
					// saved either.
					if(!"0".equals(result.get("code"))) {
						throw new KDBizException(result.get("message"));
					}
				}

				// Any status string is written. Only COMPLETE, REPORTED and REJECTED also update
				// the audit fields above.
				report.set("reportstatus", status);
				SaveServiceHelper.save(new DynamicObject[] { report });
			} catch (Throwable t) {
				tx.markRollback();
				log.error("更新内部交易报表状态出错。", t);
				throw new KDBizException(t, new ErrorCode("", t.getMessage()));
			}
		}
	}

	/**
	 * 整表重置
	 *
	 * @param param
	 */
	public static void resetTable(IntrMergeParam param) {
		// Currency is not required because the reset deletes every currency's report and detail
		// rows for the period.
		if (param.getModel() == null || param.getTemplateId() == null || param.getEntity() == null
				|| param.getScenario() == null || param.getYear() == null || param.getPeriod() == null) {
			throw new KDBizException(ResManager.loadKDString("整表重置参数不全，重置失败。", "IntrReportHelper_2", "fi-bcm-business"));
		}
		// The template is loaded before the transaction opens, only to get its data-model number
		// for the detail delete.
		DynamicObject template = BusinessDataServiceHelper.loadSingle(param.getTemplateId(), "bcm_papertemplate", "id,mergenode.number");

		try(TXHandle tx = TX.required()) {
			// Deletes the report records first, then the extended rows for all currencies. Both
			// run in one transaction, so a failure restores both.
			try {
				// 先删除报告
				deleteReport(param.getModel().p1, param.getTemplateId(), param.getEntity().p1, param.getScenario().p1, param.getYear().p1, param.getPeriod().p1);
				// 再删除交易扩展明细数据
				deleteAllCurrencyExtData(param.getModel().p2, param.getEntity().p2, param.getScenario().p2, param.getYear().p2, param.getPeriod().p2, template.getString("mergenode.number"));
			} catch (Throwable t) {
				tx.markRollback();
				log.error("整表重置出错。", t);
				throw new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)));
			}
		}
	}

	/**
	 * 根据条件删除内部交易报表
	 * 
	 * @param modelNum
	 * @param templateId
	 * @param entityId
	 * @param sceneId
	 * @param yearId
	 * @param periodId
	 */
	public static void deleteReport(Long modelNum, Long templateId, Long entityId, Long sceneId, Long yearId, Long periodId) {
		// Currency is left out of the filter, so this removes the report for every currency of the
		// template, entity, scenario, year and period.
		QFBuilder rqf = new QFBuilder();
		rqf.add("model", "=", modelNum);
		rqf.add("papertemplate", "=", templateId);
		rqf.add("entity", "=", entityId);
		rqf.add("scenario", "=", sceneId);
		rqf.add("year", "=", yearId);
		rqf.add("period", "=", periodId);
		DeleteServiceHelper.delete("bcm_intrreportentity", rqf.toArray());
	}

	/**
	 * 删除指定期间内部交易扩展数据明细数据
	 * 
	 * @param modelNum
	 * @param entityNum
	 * @param sceneNum
	 * @param yearNum
	 * @param periodNum
	 * @param dataModel
	 */
	public static void deleteAllCurrencyExtData(String modelNum, String entityNum, String sceneNum, String yearNum, String periodNum, String dataModel) {
		// A null currency makes deleteExtData leave out the currency filter, so rows in every
		// currency are removed.
		deleteExtData(modelNum, entityNum, sceneNum, yearNum, periodNum, null, dataModel);
	}

	/**
	 * 删除指定币别的内部交易扩展数据明细数据
	 *
	 * @param modelNum
	 * @param entityNum
	 * @param sceneNum
	 * @param yearNum
	 * @param periodNum
	 * @param currencyNum
	 * @param dataModel
	 */
	public static void deleteExtData(String modelNum, String entityNum, String sceneNum, String yearNum, String periodNum, String currencyNum, String dataModel) {
		QFBuilder qf = new QFBuilder();
		qf.add("modelnumber", "=", modelNum);
		qf.add("org", "=", entityNum);
		qf.add("scenario", "=", sceneNum);
		qf.add("year", "=", yearNum);
		qf.add("period", "=", periodNum);
		// A blank or null currency adds no condition, which widens the delete to all currencies.
		if (StringUtils.isNotBlank(currencyNum)) {
			qf.add("currency", "=", currencyNum);
		}
		qf.add("datamodel", "=", dataModel);
		// The group number is looked up from the model and data model; it throws if no group is
		// configured.
		qf.add("extendsgroup", "=",
				getGroupNumByModelNum(MemberReader.findModelIdByShowNum(modelNum), dataModel));
		// These two fixed values match what getExtDataDyn writes, so the delete reaches only rows
		// written through that path.
		qf.add("process", "=", "EJE");
		qf.add("audittrail", "=", "EntityInput");
		DeleteServiceHelper.delete("bcm_extenddata_bus", qf.toArray());
	}

	/**
	 * 获取bcm_reportentity，只包含id以及修改人
	 * 
	 * @param modelId
	 * @param tmplId
	 * @param entityId
	 * @param sceneId
	 * @param yearId
	 * @param periodId
	 * @return
	 */
	public static DynamicObject getExtReport(Long modelId, Long tmplId, Long entityId, Long sceneId, Long yearId, Long periodId) {
		// bcm_reportentity is queried with the entity's own currency for the year and period, not
		// with a currency passed by the caller.
		DynamicObject dyn = OrgCurrencyServiceHelper.getCurrencyDynById(entityId, yearId, periodId);
		QFilter qf = new QFilter("model", "=", modelId).and("fyear", "=", yearId).and("period", "=", periodId).and("scene", "=", sceneId).and("currency", "=", dyn.getLong("id")).and("entity", "=", entityId).and("template", "=", tmplId);
		// Only id and modifier id are loaded, through the cache.
		DynamicObject rpt = BusinessDataServiceHelper.loadSingleFromCache("bcm_reportentity", "id,modifier.id", qf.toArray());
		// A report whose modifier id is 0 counts as missing. Both cases are logged with the full
		// key and give null, so callers must handle null.
		if (rpt == null || rpt.getLong("modifier.id") == 0) {
			log.error(String.format("体系ID：%s，模板ID：%s，组织ID：%s，情景ID：%s，财年ID：%s，期间ID：%s，币别ID：%s，找不到对应报表修改人。", modelId, tmplId, entityId, sceneId, yearId, periodId, dyn.getLong("id")));
			return null;
		}
		return rpt;
	}

	/**
	 * 查找对手单位成员的树节点
	 *
	 * @param modelId
	 * @param entity 客户端取过来的组织，可能是绑定维度的父成员
	 * @param scene
	 * @param year
	 * @param period
	 * @param search 查询
	 * @return
	 */
	public static List<IDNumberTreeNode> getSellerBuyerEntity(Long modelId, Tuple<Long, String, String> entity, SimpleItem scene, SimpleItem year, SimpleItem period, String search) {
		List<IDNumberTreeNode> reulst = new ArrayList<>(16);
		// The model's cube number is needed to find entity nodes in the thread cache.
		String modelCubeNumber = MemberReader.findModelNumberById(modelId);
		// The passed entity's number and long number go to getSortEntity. The result is grouped by
		// key, and each list's first id becomes one candidate node.
		Map<String, List<Long>> orgByChangeType = IntrEntityHelper.getSortEntity(modelId, scene.getId(), year.getId(), period.getId(), Pair.onePair(entity.p2, entity.p3));
		for (Map.Entry<String, List<Long>> kv : orgByChangeType.entrySet()) {
			// 传入的组织肯定只有一个
			IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelCubeNumber, "Entity", kv.getValue().get(0));
			// 只查询到叶子节点
			if (orgNode.isLeaf()) {
				// 左树查询
				if (StringUtils.isNotBlank(search)) {
					// Search is a case-sensitive substring match on either the number or the name.
					// A blank search keeps every leaf.
					if (orgNode.getNumber().contains(search) || orgNode.getName().contains(search)) {
						reulst.add(orgNode);
					}
				} else {
					reulst.add(orgNode);
				}
			}
		}
		// Non-leaf nodes are never returned, so the list holds only leaf trading entities.
		return reulst;
	}

	public static void copyRptData(long modelId, long userId, Long sceneId, Long targetYearId, Long targetPeriodId, Long sourceYearId, Long sourcePeriodId, Multimap<Pair<Long, Long>, IDNumberTreeNode> tmplOrgs) {
		// Two model numbers are used: the show number for extended-data rows and the cube number
		// for member lookups.
		String modelShowNumber = MemberReader.findModelSNumberById(modelId);
		String modelNumber = MemberReader.findModelNumberById(modelId);
		IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNumber, sceneId);
		IDNumberTreeNode targetYearNode = MemberReader.findFyMemberById(modelNumber, targetYearId);
		IDNumberTreeNode targetPeriodNode = MemberReader.findPeriodMemberById(modelNumber, targetPeriodId);
		IDNumberTreeNode sourceYearNode = MemberReader.findFyMemberById(modelNumber, sourceYearId);
		IDNumberTreeNode sourcePeriodNode = MemberReader.findPeriodMemberById(modelNumber, sourcePeriodId);
		// User-defined dimensions of the model, checked per row in checkData.
		Map<String, String> usetDefineDimNumberMap = MemberReader.getUsetDefineDimNumberMapNameById(modelId);
		// Each key pairs a source template id (p1) with a target template id (p2). The multimap's
		// values are the orgs to copy for that pair.
		for (Pair<Long, Long> tmplPair : tmplOrgs.keySet()) {
			Long sourceTmplId = tmplPair.p1;
			Long targetTmplId = tmplPair.p2;

			// 获取源表样/目标表样模板信息
			DynamicObject sourceTmplInfo = IntrTemplateHelper.getTemplateInfo(modelId, sourceTmplId);
			DynamicObject targetTmplInfo = IntrTemplateHelper.getTemplateInfo(modelId, targetTmplId);

			// 获取目标表样公共应用维度选择配置
			Map<String, IntrTplDimScope> dimScopeMap = IntrTemplateHelper.getDimScope(targetTmplId);
			// Target merge fields drive validation, row building and the columns written to the
			// extended rows.
			List<IntrField> targetFields = QueryIntrDataHelper.queryMergeFieldsForCsl(targetTmplId);
			// Keyed by field number. Collectors.toMap throws on duplicate numbers, so each field
			// number must appear only once in a template.
			Map<String, IntrField> targetFieldMap = targetFields.stream().collect(Collectors.toMap(IntrField::getNumber, e -> e));
			List<String> targetRequiedFields = targetFields.stream().filter(IntrField::isRequired).map(IntrField::getBoundField).collect(Collectors.toList());
			List<String> targetUniqueFields = targetFields.stream().filter(IntrField::isUnique).map(IntrField::getBoundField).collect(Collectors.toList());
			Set<String> targetBoundFields = targetFields.stream().map(IntrField::getBoundField).collect(Collectors.toSet());
			//源
			List<IntrField> sourceFields = QueryIntrDataHelper.queryMergeFieldsForCsl(sourceTmplId);
			// Bound columns used by the source but absent from the target. Copied rows get these
			// cleared so they carry no values the target cannot show.
			Set<String> needSetNullField = sourceFields.stream().map(IntrField::getBoundField).filter(item -> !targetBoundFields.contains(item)).collect(Collectors.toSet());
			// Row offset between the two templates, added to each copied row's stored row number.
			int distance = getDistanceDiffence(sourceTmplInfo, targetTmplInfo);

			for (IDNumberTreeNode orgNode : tmplOrgs.get(tmplPair)) {
				// Valid trading partners come from the target year and period, not the source
				// ones. Rows whose org or counterparty is not in this set are dropped by
				// checkData.
				List<IDNumberTreeNode> effectNodes = getSellerBuyerEntity(modelId, Tuple.create(orgNode.getId(), orgNode.getNumber(), orgNode.getLongNumber()), SimpleItem.newOne(sceneNode.getId(), sceneNode.getNumber()), SimpleItem.newOne(targetYearNode.getId(), targetYearNode.getNumber()),
						SimpleItem.newOne(targetPeriodNode.getId(), targetPeriodNode.getNumber()), null);

				// 获取币别成员
				IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNumber, orgNode.getCurrency());

				// Reuses the target report if there is one. getReportInfo resolves the currency
				// itself.
				DynamicObject targetRpt = getReportInfo(modelId, targetTmplId, orgNode.getId(), sceneId, targetYearId, targetPeriodId, currencyNode.getId());
				Date now = new Date();
				if (targetRpt == null) {
					targetRpt = BusinessDataServiceHelper.newDynamicObject("bcm_intrreportentity");
					targetRpt.set("model", modelId);
					targetRpt.set("papertemplate", targetTmplId);
					targetRpt.set("entity", orgNode.getId());
					targetRpt.set("scenario", sceneId);
					targetRpt.set("year", targetYearId);
					targetRpt.set("period", targetPeriodId);
					targetRpt.set("currency", currencyNode.getId());
					targetRpt.set("creator", userId);
					targetRpt.set("createtime", now);
				}
				// Modifier, status and the cleared spread are set on both new and existing
				// reports. The copied report is left as EDITING, with no sheet layout, until it is
				// opened again.
				targetRpt.set("modifier", userId);
				targetRpt.set("modifytime", now);
				targetRpt.set("reportstatus", IntrReportStatusEnum.EDITING.value);
				// 清除spread
				targetRpt.set("spreadjson", null);
				targetRpt.set("data", null);

				// 获取源数据
				DynamicObjectCollection sourceExtDatas = QueryIntrDataHelper.queryMergeData(modelShowNumber, sourceTmplInfo.getString("mergenode.number"), orgNode.getNumber(), sceneNode.getNumber(),
						sourceYearNode.getNumber(), sourcePeriodNode.getNumber(), orgNode.getCurrency());
				// 数据校验，校验内容：必录性、唯一性、公共应用维度选择范围、对手等
				List<IntrRow> targetRows = new ArrayList<>(16);
				// 唯一性校验准备
				Set<String> distinctKey = new HashSet<>(16);
				// i counts every source row, valid or not (see the increment below), so a row
				// without a row number keeps its place. For example, the third source row under a
				// target start of 5 becomes row 8.
				int i = 1;
				// Top row of the target template's data area.
				int targetYstart = SpreadAreaUtil.getRangModel(targetTmplInfo.getString("areapoint")).getY_start();
				for (DynamicObject sourceData : sourceExtDatas) {
					// Rows failing any check are skipped quietly. distinctKey is new for each org,
					// so uniqueness holds only within one org's copy.
					if (checkData(modelId, modelNumber, usetDefineDimNumberMap, effectNodes, orgNode.getLongNumber(),
							targetFieldMap, targetRequiedFields, targetUniqueFields, distinctKey, sourceData,
							dimScopeMap)) {
						// The target row is a clone of the source record. Fields not overwritten
						// below keep the source values.
						DynamicObject targetData = (DynamicObject) OrmUtils.clone(sourceData, false, true);
						int rowNum = 0;
						// 如果存在序号，以序号为基础+表间差，否则用从上而下的顺序计算
						if (StringUtils.isNotBlank(sourceData.getString("sid"))) {
							// Stored row number plus template offset: "AIT_12" with distance 3
							// gives row 15. A suffix that is not an integer makes
							// NumberUtils.createInteger throw.
							rowNum = NumberUtils.createInteger(StringUtils.substringAfter(sourceData.getString("sid"), "AIT_")) + distance;
						} else {
							rowNum = targetYstart + i;
						}
						targetData.set("sid", "AIT_" + rowNum);

						// Year, period and data model are moved to the target. Scenario, org and
						// currency stay as in the source.
						targetData.set("year", targetYearNode.getNumber());
						targetData.set("period", targetPeriodNode.getNumber());
						targetData.set("datamodel", targetTmplInfo.getString("mergenode.number"));
						//数据模型扩展属性值置空
						for (String nullField : needSetNullField){
							targetData.set(nullField, null);
						}
						// Wraps the cleaned record as a row described by the target fields, ready
						// for merge calculation.
						targetRows.add(new IntrRow(targetFields, targetData));
					}
					// Incremented outside the check on purpose, see above.
					i++;
				}
				// 保存报表
				try (TXHandle tx = TX.required()) {
					try {
						// One transaction per org: save the report, delete that org's target
						// extended rows, merge, then insert the new rows. A failure rolls this org
						// back and throws, which stops the copy for all remaining orgs and
						// template pairs.
						SaveServiceHelper.save(new DynamicObject[] { targetRpt });
						// 删除已保存的扩展数据（以当前币别删除）
						deleteExtData(
								modelShowNumber,
								orgNode.getNumber(),
								sceneNode.getNumber(),
								targetYearNode.getNumber(),
								targetPeriodNode.getNumber(),
								orgNode.getCurrency(),
								targetTmplInfo.getString("mergenode.number"));

						// 执行合并操作
						IntrMergeParam param = new IntrMergeParam(Pair.onePair(modelId, modelShowNumber),
								targetTmplId, Tuple.create(orgNode.getId(), orgNode.getNumber(), orgNode.getLongNumber()),
								Pair.onePair(sceneNode.getId(), sceneNode.getNumber()),
								Pair.onePair(targetYearNode.getId(), targetYearNode.getNumber()),
								Pair.onePair(targetPeriodNode.getId(), targetPeriodNode.getNumber()),
								Pair.onePair(currencyNode.getId(), currencyNode.getNumber()));
						param.setModelNumber(modelNumber);
						// Smart merge is turned on for the copy's merge calculation.
						param.setSmartMerge(true);
						// caculateData receives targetRows before they are written; the rows saved
						// next are built from that list after the call.
						IntrMergeHelper.caculateData(param, targetRows);

						// Rows are rebuilt with the target fields as head, so only target bound
						// columns are written.
						List<DynamicObject> dynDatas = getExtDataDyn(modelShowNumber, orgNode.getNumber(), sceneNode.getNumber(),
								targetYearNode.getNumber(), targetPeriodNode.getNumber(), currencyNode.getNumber(),
								targetTmplInfo.getString("mergenode.number"), targetFields, targetRows);
						SaveServiceHelper.save(dynDatas.toArray(new DynamicObject[] {}));
					} catch (Throwable t) {
						tx.markRollback();
						log.error("--从其他期间复制出错--", t);
						throw new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)));
					}
				}

			}
		}
	}

	/**
	 * 表间差计算，目标表样起始行减源表样起始行
	 *
	 * @param oldTmpl
	 * @param newTmpl
	 * @return
	 */
	private static int getDistanceDiffence(DynamicObject oldTmpl, DynamicObject newTmpl) {
		// Same template means no offset.
		if (oldTmpl.getLong("id") == newTmpl.getLong("id")) {
			return 0;
		}
		// Target start row minus source start row. A target starting at row 4 and a source at row
		// 2 give +2; a negative result moves rows up.
		return SpreadAreaUtil.getRangModel(newTmpl.getString("areapoint")).getY_start()
				- SpreadAreaUtil.getRangModel(oldTmpl.getString("areapoint")).getY_start();
	}

	/**
	 * 数据校验
	 *
	 * 校验内容：必录性、公共应用维度选择范围、对手、枚举范围、唯一性
	 *
	 * @param modelId           模型ID
	 * @param modelNumber       模型编码
	 * @param usetDefineDimNumberMap 模型自定义维度numbermap:key=维度编码 ,value=维度名称
	 * @param effectNodes       有效的交易组织节点
	 * @param longNumber 录入组织的长编码
	 * @param targetFieldMap    当前表样数据绑定字段map
	 * @param requiedFields     必输绑定字段
	 * @param uniqueFields      唯一性的绑定字段
	 * @param distinctKey       校验记录的唯一性key
	 * @param sourceData        原始的行动数据
	 * @param dimScopeMap       维度配置信息map
	 * @return 返回是否符合条件标志
	 */
	private static boolean checkData(Long modelId, String modelNumber, Map<String, String> usetDefineDimNumberMap,
			List<IDNumberTreeNode> effectNodes, String longNumber, Map<String, IntrField> targetFieldMap,
			List<String> requiedFields,
			List<String> uniqueFields, Set<String> distinctKey, DynamicObject sourceData,
			Map<String, IntrTplDimScope> dimScopeMap) {
		// 必录性检验
		for (String reqField : requiedFields) {
			// A required column that is null, empty or only whitespace fails at once.
			if (StringUtils.isBlank(sourceData.getString(reqField))) {
				return false;
			}
		}
		//公共应用维度校验 科目/变动类型/数据类型/取值类型/自定义维度
		if(targetFieldMap != null && targetFieldMap.get(PresetConstant.ACCOUNT_DIM) != null
				&& StringUtils.equals("F7", targetFieldMap.get(PresetConstant.ACCOUNT_DIM).getShowType())){
			// A dimension is checked only when the target has a field with the dimension's number
			// shown as an F7 picker. The row's member number is resolved in the model and tested
			// against the template scope.
			IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, PresetConstant.ACCOUNT_DIM, sourceData.getString(targetFieldMap.get(PresetConstant.ACCOUNT_DIM).getBoundField()));
			if(!validataDimScope(dimScopeMap, PresetConstant.ACCOUNT_DIM, node)){
				return false;
			}
		}
		// Same scope check for the change-type dimension.
		if(targetFieldMap != null && targetFieldMap.get(PresetConstant.CHANGETYPE_DIM) != null
				&& StringUtils.equals("F7", targetFieldMap.get(PresetConstant.CHANGETYPE_DIM).getShowType())){
			IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, PresetConstant.CHANGETYPE_DIM, sourceData.getString(targetFieldMap.get(PresetConstant.CHANGETYPE_DIM).getBoundField()));
			if(!validataDimScope(dimScopeMap, PresetConstant.CHANGETYPE_DIM, node)){
				return false;
			}
		}
		// Same scope check for the data-sort dimension.
		if(targetFieldMap != null && targetFieldMap.get(PresetConstant.DATASORT_DIM) != null
				&& StringUtils.equals("F7", targetFieldMap.get(PresetConstant.DATASORT_DIM).getShowType())){
			IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, PresetConstant.DATASORT_DIM, sourceData.getString(targetFieldMap.get(PresetConstant.DATASORT_DIM).getBoundField()));
			if(!validataDimScope(dimScopeMap, PresetConstant.DATASORT_DIM, node)){
				return false;
			}
		}
		// Same scope check for the rule dimension.
		if(targetFieldMap != null && targetFieldMap.get(PresetConstant.RULE_DIM) != null
				&& StringUtils.equals("F7", targetFieldMap.get(PresetConstant.RULE_DIM).getShowType())){
			IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, PresetConstant.RULE_DIM, sourceData.getString(targetFieldMap.get(PresetConstant.RULE_DIM).getBoundField()));
			if(!validataDimScope(dimScopeMap, PresetConstant.RULE_DIM, node)){
				return false;
			}
		}
		// Each user-defined dimension is checked the same way, but only if the target has an F7
		// field with that dimension's number.
		if (targetFieldMap != null && usetDefineDimNumberMap != null && usetDefineDimNumberMap.size() > 0){
			for (Map.Entry<String, String> kv : usetDefineDimNumberMap.entrySet()){
				if (targetFieldMap.get(kv.getKey()) != null
						&& StringUtils.equals("F7", targetFieldMap.get(kv.getKey()).getShowType())){
					IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, kv.getKey(), sourceData.getString(targetFieldMap.get(kv.getKey()).getBoundField()));
					if (!validataDimScope(dimScopeMap, kv.getKey(), node)){
						return false;
					}
				}
			}
		}
		// 对应组织与对手要在有效范围内
		String sellNum = sourceData.getString(IntrConstant.FIELD_ORG_NUMBER);
		// Org and counterparty numbers are read from their fixed columns.
		String buyNum = sourceData.getString(IntrConstant.FIELD_IC_NUMBER);
		// 编码重复时取后一个节点
		Map<String,IDNumberTreeNode> entityMap = effectNodes.stream().collect(Collectors.toMap(IDNumberTreeNode::getNumber, v -> v,(e1, e2) -> e2));
		IDNumberTreeNode sellNode = entityMap.get(sellNum);
		IDNumberTreeNode buyNode = entityMap.get(buyNum);
		// Both the org and the counterparty must be among the effective trading entities. Either
		// one missing rejects the row.
		if (sellNode == null || buyNode == null) {
			return false;
		}

		// 最近共同父成员一致才需要执行合并
		if(!IntrEntityHelper.checkCommonParentEntity(longNumber, sellNode.getLongNumber(), buyNode.getLongNumber())){
			// The row is kept only when the entity's long number and the two parties' long numbers
			// pass checkCommonParentEntity.
			return false;
		}

		// 枚举类型校验，判断是否在枚举范围内
		if (targetFieldMap != null && !targetFieldMap.isEmpty()) {
			// Only enum fields referring to extended properties are checked.
			Set<IntrField> enumFields = targetFieldMap.values().stream().filter(e -> "eunm".equals(e.getShowType())
					&& "ext".equals(e.getExtFieldRefType())).collect(Collectors.toSet());
			for (IntrField enumField : enumFields) {
				// 非必输字段不进行枚举值校验
				if (!enumField.isRequired()) {
					// Optional enum fields, null values and fields with no configured list are
					// accepted without checking.
					continue;
				}

				Object sourceValue = sourceData.get(enumField.getBoundField());
				if (sourceValue == null) {
					continue;
				}

				// A field with no scope entry gets an empty scope, which has no enum list and so
				// is skipped.
				IntrTplDimScope dimScope = dimScopeMap.getOrDefault(enumField.getNumber(), new IntrTplDimScope());
				if (dimScope.getEnumList() == null || dimScope.getEnumList().isEmpty()) {
					continue;
				}

				// 枚举值是否包含解析后的数据
				if (!containValues(enumField, dimScope.getEnumList(), sourceValue)) {
					return false;
				}
			}
		}

		// 执行唯一性校验
		if (!uniqueFields.isEmpty() && !distinctKey.add(getUniqueKey(sourceData, uniqueFields))) {
			// The uniqueness check comes last: a key is stored only after all other checks pass,
			// so rejected rows do not block later rows with the same values.
			return false;
		}
		// Passed every check.
		return true;
	}

	/**
	 * 判断枚举列表是否包含原数据
	 *
	 * 枚举列表对数字要特殊处理，例如小数点后都是0类型，要根据值相等，而非数字本身格式相等
	 *
	 * @param enumField 数据类型
	 * @param enumList 枚举列表
	 * @param sourceValue 原数据
	 * @return true:数值包含；false:不包含
	 */
	private static boolean containValues(IntrField enumField, List<Object> enumList, Object sourceValue) {

		// 日期类型
		if (DataTypeEnum.DATETP.getOIndex().equals(enumField.getEunmDataType())) {
			// Dates are compared after parsing both sides, so differently formatted strings for
			// the same date match. A parse failure becomes KDBizException.
			try {
				for (Object item : enumList) {
					if (DateTimeUtils.parseStrDate(item.toString())
							.equals(DateTimeUtils.parseStrDate(sourceValue.toString()))) {
						return true;
					}
				}
			} catch (ParseException e) {
				throw new KDBizException(e, new ErrorCode("", e.getMessage()));
			}
			return false;
		}
		// 数值类型
		if (IntrConstant.DB_DIGITAL_DATA_TYPE.contains(enumField.getEunmDataType())) {
			// Numbers are compared with compareTo, so 1.0 matches an enum item of 1.00. A value
			// that is not numeric makes the BigDecimal constructor throw NumberFormatException.
			BigDecimal source = new BigDecimal(sourceValue.toString());
			// 数字类型比较避免精度问题
			for (Object item : enumList) {
				if (source.compareTo(new BigDecimal(item.toString())) == 0) {
					return true;
				}
			}
			return false;
		}
		// Other types use plain equals through List.contains.
		return enumList.contains(sourceValue);

	}

	/**
	 * 判断成员是否在范围内
	 *
	 * @param dimScopeMap 维度集合map，key：维度编码 value：维度上选择的范围
	 * @param dimNumber   维度编码
	 * @param node        树节点信息
	 * @return true：在范围内；false：不在范围内
	 */
	public static boolean validataDimScope(Map<String, IntrTplDimScope> dimScopeMap, String dimNumber, IDNumberTreeNode node) {
		// 不存在成员则范围之外
		if (IDNumberTreeNode.NotFoundTreeNode == node) {
			// A lookup that found no member gives the NotFoundTreeNode sentinel, compared by
			// reference, and is out of scope.
			return false;
		}
		// 优先判断范围，未配置范围的情况校验叶子节点
		if ((dimScopeMap.get(dimNumber) != null && dimScopeMap.get(dimNumber).getAllMemberIds() != null)) {

			// With a configured member-id set, only the set matters, whether the node is a leaf or
			// not.
			return dimScopeMap.get(dimNumber).getAllMemberIds().contains(node.getId());
		} else {
			// Without a configured scope, any leaf member passes and any parent fails.
			return node.isLeaf();
		}
	}

	/**
	 * 组装复合唯一键
	 *
	 * @param sourceData
	 * @param uniqueKeys
	 * @return
	 */
	private static String getUniqueKey(DynamicObject sourceData, List<String> uniqueKeys) {
		// 数值去除末尾的0，保证值相等的数字得到相同的键
		List<String> uks = new ArrayList<>(16);
		// BigDecimal values are stripped of trailing zeros, so 1.50 and 1.5 give the same key
		// part. Null becomes an empty string, so null and "" collide. With no unique fields the
		// key is "", and the caller then skips the uniqueness check.
		uniqueKeys.forEach(field -> {
			Object value = sourceData.get(field);
			String valueStr = null;
			// 精度处理
			if (value instanceof BigDecimal) {
				valueStr = ((BigDecimal) value).stripTrailingZeros().toString();
			} else {
				valueStr = value == null ? "" : value.toString();
			}
			uks.add(valueStr);
		});
		// Parts are joined with "_", e.g. values "A" and 1.50 give "A_1.5".
		return String.join(SPLIT_SYMBOL, uks);
	}

	/**
	 * 特殊维度替换，例如如果是组织和对手，统一替换为entity
	 *
	 * @param fieldNum
	 * @return
	 */
	public static String getDimNumber(String fieldNum) {
		// Comparison ignores case, so both trading-party columns map to the entity dimension
		// whatever their case.
		if (IntrConstant.FIELD_ORG_NUMBER.equalsIgnoreCase(fieldNum)
				|| IntrConstant.FIELD_IC_NUMBER.equalsIgnoreCase(fieldNum)) {
			return PresetConstant.ENTITY_DIM;
		}
		// Every other field number is already a dimension number and is returned unchanged.
		return fieldNum;
	}

	/**
	 * 格式化显示
	 * @param number
	 * @param name
	 * @param mode
	 * @return
	 */
	public static String getDisplayName(String number, String name, IntrDimDisplayModeEnum mode) {
		// For example, number 1001 and name Cash give "1001|Cash".
		if (IntrDimDisplayModeEnum.NUMBERANDNAME == mode) {
			return String.format("%s|%s", number, name);
		}
		if (IntrDimDisplayModeEnum.NAME == mode) {
			return name;
		}
		if (IntrDimDisplayModeEnum.NUMBER == mode) {
			return number;
		}
		// Any other mode, including null, falls back to the number|name form.
		return String.format("%s|%s", number, name);
	}


	/**
	 * 获取填报记录，包含   财年、期间、组织、报表模板id，未排重
	 *
	 * @param modelId
	 * @param sceneId
	 * @param yearIds
	 * @param periodIds
	 * @param orgIds
	 * @param tmplIds
	 */
	public static DynamicObjectCollection getFillReocrd(Long modelId, long sceneId, Set<Long> yearIds, Set<Long> periodIds, Set<Long> orgIds, Set<Long> tmplIds) {
		// Each set is an "in" condition. Results are not deduplicated, so one combination can
		// appear once per currency.
		QFBuilder qf = new QFBuilder();
		qf.add("model", "=", modelId);
		qf.add("scenario", "=", sceneId);
		qf.add("year", "in", yearIds);
		qf.add("period", "in", periodIds);
		qf.add("entity", "in", orgIds);
		qf.add("papertemplate", "in", tmplIds);
		// Only the four key columns are queried, as plain rows rather than full entities.
		return QueryServiceHelper.query("bcm_intrreportentity", "year, period, entity, papertemplate", qf.toArray());
	}

	/**
	 * 根据模型id和模型编码获取分组编码
	 *
	 * @param modelId    模型id
	 * @param modelNum 模型编码
	 * @return 分组编码
	 */
	public static String getGroupNumByModelNum(long modelId, String modelNum) {
		// The result is never empty because the set version throws when nothing is found. If the
		// data model maps to several groups, whichever the set iterator yields first is returned.
		Set<String> modelNumSet = getGroupNumByModelNum(modelId, Sets.newHashSet(modelNum));
		return modelNumSet.iterator().next();
	}

	/**
	 * 根据模型id和模型编码集合获取分组编码集合
	 *
	 * @param modelId    模型id
	 * @param modelNumSet 模型编码集合
	 * @return 分组编码集合
	 */
	public static Set<String> getGroupNumByModelNum(long modelId, Set<String> modelNumSet) {
		// Results are cached in ThreadCache under a key built from the model id and the joined
		// numbers, so repeated calls in one thread reuse the first query.
		return ThreadCache.get("findExtGroupNumBuyModelNum-" + modelId + "-" + String.join("-", modelNumSet), () -> {
			QFBuilder qf = new QFBuilder();
			qf.add("model", "=", modelId);
			qf.add("number", "in", modelNumSet);
			DynamicObjectCollection groupDoc = QueryServiceHelper.query(
					"bcm_extendsmodel", "id,extendsgroup.number", qf.toArray());
			if (groupDoc != null && groupDoc.size() > 0) {
				return groupDoc.stream().map(e -> e.getString("extendsgroup.number")).collect(Collectors.toSet());
			}
			// With no matching extended-data model the method throws instead of returning an empty
			// set, and the error message lists the numbers requested.
			throw new KDBizException(String.format(ResManager.loadKDString("编码为【%s】的拓展数据模型找不到所属的分组编码，请检查数据。", "IntrReportHelper_3", "fi-bcm-business"), modelNumSet));
		});
	}

}
