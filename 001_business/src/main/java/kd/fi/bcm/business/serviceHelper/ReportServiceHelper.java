/*
 * Keeps the status of single-report records in bcm_reportentity, and checks whether a report may
 * be completed, un-completed, sent back or committed. updateReportStatus stamps the operator and
 * time fields, locks or unlocks report data and external-model data for each set of dimensions,
 * and saves. On commit with CM024 on, it can also drive a process commit per organization through
 * synEcCommitStatus. The verify* methods return a localized refusal message, or null when the
 * action may go ahead; they consult ledger closing (CM018), parent and child report states (CM034
 * or the data-lock measure) and operator exclusion (CM038). Many lookups are memoized in
 * ThreadCache under model-based keys, so repeated calls in one thread reuse the first result.
 */
package kd.fi.bcm.business.serviceHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.extdata.ExtDataLockServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.lockdata.ReportLockDataUtil;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.business.template.model.ReportEditStatus;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKReportType;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.config.ProcessSelectionEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;

/**
 * 单张报表相关的工具
 *
 */
public class ReportServiceHelper {
	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,ReportServiceHelper.class);
	private static final String NUMBER = "number";
	/**
	 * Field names reused as query fields and map keys; `model` is both the report field name in
	 * filters and the key under which updateReportStatus stores the model id for
	 * updateExtDataStatus.
	 */
	public static final String model = "model";
	public static final String year = "year";
	public static final String period = "period";
	public static final String scenario = "scenario";
	public static final String entity = "entity";
	public static final String currency = "currency";
	public static final String version = "version";
	public static final String cslScheme = "cslscheme";

	/**
	 * ThreadCache key. When an entry exists, updateReportStatus skips the CM024 cascade, and
	 * getDistributeMapFromCacheNew reads the entry as the user-task parameter map for resolving
	 * template distribution.
	 */
	public static final String userTaskInfo = "ReportServiceHelper_userTaskInfo";
	/**
	 * 更新单张报表状态
	 * @param status 报表状态
	 * @param pks
	 */
	public static List<String> updateReportStatus(ReportStatusEnum status, Object[] pks) {
		// Loads the counters and stamps modified below, plus the dimension references used to
		// group the lock calls.
		String selectFields = "id,template,model,reportstatus, completer,completetime, commitor,committime"
				+ ",firstcommittime,committimes, sendbacker,sendbacktime,sendbacktimes,reporttype"
				+ ",fyear,period,scene,currency,currency.number,entity";
		QFilter filter = new QFilter("id", QCP.in, pks);
		DynamicObject[] reports = BusinessDataServiceHelper.load("bcm_reportentity", selectFields, new QFilter[] { filter });
		// The request's user id is a string and is converted once, then stored as completer,
		// commitor or sendbacker depending on the status.
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		//需要批量处理模板锁
		Set<Long> templateIds = new HashSet<>(reports.length);
		// One entry per distinct set of report dimensions, holding the templates of the reports
		// with those dimensions. Each set is locked or unlocked by updateExtDataStatus.
		Map<Map<String, Long>, Set<Long>> dimTemplateMap = new HashMap<>(8);
		// Each status sets its own stamp fields; a status matching none of the four branches only
		// changes reportstatus.
		for (DynamicObject reportObject : reports) {
			if (ReportStatusEnum.COMPLETE == status) {
				reportObject.set("completer", userId);
				reportObject.set("completetime", new Date());
			} else if (ReportStatusEnum.WEAVING == status) {
				reportObject.set("completer", null);
				reportObject.set("completetime", null);
			} else if (ReportStatusEnum.COMMIT == status) {
				reportObject.set("commitor", userId);
				reportObject.set("committime", new Date());
				if (reportObject.get("firstcommittime") == null) {
					reportObject.set("firstcommittime", new Date());
				}
				// The commit counter grows by one per commit, e.g. a report committed twice before
				// shows 3 afterwards, while firstcommittime is written only on the first commit.
				reportObject.set("committimes", Integer.valueOf(reportObject.getInt("committimes") + 1));
			} else if (ReportStatusEnum.BACK == status) {
				reportObject.set("sendbacker", userId);
				reportObject.set("sendbacktime", new Date());
				reportObject.set("sendbacktimes", Integer.valueOf(reportObject.getInt("sendbacktimes") + 1));
				// Sending back also clears the completer stamp, so the report has to be completed
				// again before it can be re-committed.
				reportObject.set("completer", null);
				reportObject.set("completetime", null);
			}
			reportObject.set("reportstatus", status.status());

			// Template ids are also gathered per set of dimensions, so external models are
			// resolved with one query per set.
			templateIds.add(reportObject.getLong("template.id"));
			// Map keys compare by content, so reports sharing all six dimension ids land in one
			// entry. For example, three templates of the same organization, period and currency
			// give a single key with three template ids and lead to one lock call.
			Map<String, Long> filterMap = new HashMap<>(6);
			filterMap.put(DimTypesEnum.ENTITY.getNumber(), reportObject.getLong("entity.id"));
			filterMap.put(DimTypesEnum.SCENARIO.getNumber(), reportObject.getLong("scene.id"));
			filterMap.put(DimTypesEnum.YEAR.getNumber(), reportObject.getLong("fyear.id"));
			filterMap.put(DimTypesEnum.PERIOD.getNumber(), reportObject.getLong("period.id"));
			filterMap.put(DimTypesEnum.CURRENCY.getNumber(), reportObject.getLong("currency.id"));
			filterMap.put(model, reportObject.getLong("model.id"));
			dimTemplateMap.computeIfAbsent(filterMap, k -> new HashSet<>()).add(reportObject.getLong("template.id"));
		}
		// With nothing loaded, the method returns before locking or saving; the save below takes
		// its type from reports[0].
		if (reports.length == 0) {
			return Lists.newArrayList();
		}

		//锁定数据，新增锁报表
		if(ReportStatusEnum.COMMIT == status){
			// Report data is locked or unlocked by the requested primary keys before the status
			// change is saved.
			ReportLockDataUtil.lockByReport(pks);
		}
		if(ReportStatusEnum.BACK == status){
			ReportLockDataUtil.unLockByReport(pks);
		}

		// All loaded reports are saved in one call with the type of the first one.
		BusinessDataServiceHelper.save(reports[0].getDynamicObjectType(), reports);

		// Runs after the save, once for each distinct set of report dimensions.
		dimTemplateMap.forEach((dims, tplIds) -> updateExtDataStatus(tplIds, dims, status));

		if (ReportStatusEnum.COMMIT == status) {
			// CM024 is read with the model of the first report in the batch; when it is on,
			// committing also tries to commit the process for each affected organization.
			if (ConfigServiceHelper.getBoolParam(reports[0].getLong("model_id"), "CM024")) {//判断CM024是否提交是直接执行EC
				// A user-task entry in ThreadCache suppresses the cascade, and the method then
				// returns an empty list.
				if (!ThreadCache.exists(userTaskInfo)) {
					// The returned list holds the cascade's error messages, one or more per
					// organization that could not be committed.
					return synEcCommitStatus(reports);
				}
			}
		}
		return Lists.newArrayList();
	}

	/**
	 * Finds the external models linked to any of the given templates and locks (on COMMIT) or
	 * unlocks (on BACK) their data for one set of report dimensions; other statuses do nothing.
	 */
	private static void updateExtDataStatus(Set<Long> templateIds, Map<String, Long> filterMap, ReportStatusEnum status){
		if(!templateIds.isEmpty()){
			// bcm_extmodelref links templates to external models; several templates may point to
			// the same model, which the set collapses.
			DynamicObjectCollection objects = QueryServiceHelper.query("bcm_extmodelref",
					"id,extmodel", new QFilter("template", QCP.in, templateIds).toArray());
			Set<Long> extModels = objects.stream().map(obj -> obj.getLong("extmodel")).collect(Collectors.toSet());
			// With no linked external model, nothing is locked or unlocked.
			if(CollectionUtils.isNotEmpty(extModels)) {

				// The dimension ids come from the map built in updateReportStatus under the
				// dimension numbers and the `model` key.
				Long modelId = filterMap.get(model);
				Long entity = filterMap.get(DimTypesEnum.ENTITY.getNumber());
				Long scenario = filterMap.get(DimTypesEnum.SCENARIO.getNumber());
				Long year = filterMap.get(DimTypesEnum.YEAR.getNumber());
				Long period = filterMap.get(DimTypesEnum.PERIOD.getNumber());
				Long currency = filterMap.get(DimTypesEnum.CURRENCY.getNumber());
				if(status == ReportStatusEnum.COMMIT) {
					ExtDataLockServiceHelper.lockMultiExtData(modelId, extModels, entity, scenario, year, period, currency);
				}else if(status == ReportStatusEnum.BACK){
					ExtDataLockServiceHelper.unlockMulExtData(modelId, extModels, entity, scenario, year, period, currency);
				}
			}
		}
	}

	/**
	 *查询报表，返回报表DynamicObject
	 * @param successIds
	 * @return DynamicObjectCollection
	 */
	public static  DynamicObjectCollection queryReport( List<Object>  successIds){
		// Read-only rows for the given report ids, including template.group and template.number
		// for callers that group by template.
		String selectFields = "id,template,model,reportstatus,fyear,period,scene,currency,currency.number,entity,template.group,template.number";
		QFilter filter = new QFilter("id", QCP.in, successIds);
		DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity", selectFields, new QFilter[] { filter });
		return reports;
	}

	/**
	 * Takes a row shaped like those of queryReport, where model, fyear, period, scene and entity
	 * read as ids, and delegates to the overload.
	 */
	public static Set<Long> getCommitTemplateByReport(DynamicObject reportDyn){
		long modelId = reportDyn.getLong("model");
		long year = reportDyn.getLong("fyear");
		long period =reportDyn.getLong("period");
		long scene = reportDyn.getLong("scene");
		long entity = reportDyn.getLong("entity");
		String currencyNumber = reportDyn.getString("currency.number");
		return getCommitTemplateByReport(modelId,scene,year,period, entity, currencyNumber);
	}

	/**
	 * Returns the template group ids, not the template ids, of committed reports for the given
	 * dimensions; currency is matched by its number. The set is empty when nothing is committed.
	 */
	public static Set<Long> getCommitTemplateByReport(long modelId ,long scene, long year,
			long period, long entity, String currencyNumber) {

		QFilter qFilter = new QFilter("model", QCP.equals, modelId);
		qFilter.and("fyear", QCP.equals, year);
		qFilter.and("period", QCP.equals, period);
		qFilter.and("scene", QCP.equals, scene);
		qFilter.and("currency.number", QCP.equals, currencyNumber);
		qFilter.and("entity", QCP.equals, entity);
		qFilter.and("reportstatus", QCP.equals, ReportStatusEnum.COMMIT.status());

		DynamicObjectCollection allReport = QueryServiceHelper.query("bcm_reportentity","template,template.group",qFilter.toArray());

		// Several committed templates in one group give a single group id.
		return allReport.stream().map(dy -> dy.getLong("template.group")).collect(Collectors.toSet());
	}

	//报表上报后，模型开启CM024时按组织联动进行流程提交
	private static List<String> synEcCommitStatus(DynamicObject[] reports) {
		List<String> errorList = new ArrayList<>(10);
		// For example, reports of organizations A, A and B give two entries, so each organization
		// is handled once.
		Map<Long,List<DynamicObject>> orgToReportMap = Arrays.stream(reports).collect(Collectors.groupingBy(dy -> dy.getLong("entity_id")));
		for(Map.Entry<Long,List<DynamicObject>> entry : orgToReportMap.entrySet()){
			Long orgId = entry.getKey();
			// The organization row is loaded only for its number in the not-committed message.
			DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId,"bcm_entitymembertree","id,number,currency,model");
			List<DynamicObject> orgReportList = entry.getValue();
			if (orgReportList.size() > 0){
				// Dimensions are taken from the first report of the group; its entity equals the
				// group's organization id.
				long modelId = orgReportList.get(0).getLong("model_id");
				long year = orgReportList.get(0).getLong("fyear_id");
				long period =orgReportList.get(0).getLong("period_id");
				long scene = orgReportList.get(0).getLong("scene_id");
				long entity = orgReportList.get(0).getLong("entity_id");
				//判断组织下所有已分配单张报表 是否全是提交状态
				List<String> notCommitTemplates = checkOrgReportCommitStatus(modelId, entity, scene, year, period);
				if(notCommitTemplates.isEmpty()){//如果组织所有已分配报表全是上报状态
					String modelNumber = MemberReader.findModelNumberById(modelId);
					IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNumber, orgId);
					String orgNumber = orgNode.getNumber();
					String sceneNumber = MemberReader.findScenaMemberById(modelNumber, scene).getNumber();
					String yearNumber = MemberReader.findFyMemberById(modelNumber, year).getNumber();
					String periodNumber = MemberReader.findPeriodMemberById(modelNumber, period).getNumber();
					FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, modelNumber), SimpleItem.newOne(scene, sceneNumber),
							SimpleItem.newOne(year, yearNumber), SimpleItem.newOne(period, periodNumber));
					List<SimpleItem> orgList =  Collections.singletonList(SimpleItem.newOne(orgId, orgNumber));
					fixedItem.setOrgList(orgList);
					MergeControlService mergeControlService = MergeControlService.getInstance();
					// If smart consolidation has not yet succeeded, a non-leaf organization is
					// refused and skipped. A leaf organization is consolidated synchronously with
					// the default condition before the stage commit.
					McStatus mcStatus = McStatus.getMcStatus(modelId, entity, scene, year, period);
					if (!mcStatus.getCalculate().isSuccess()){//组织未智能合并时先进行智能合并，合并节点则不允许提交
						if (!orgNode.isLeaf()){
							errorList.add(String.format(ResManager.loadKDString("合并节点 %s 智能合并后才可以流程提交。", "ReportServiceHelper_2", "fi-bcm-business",
									new Object[0]), orgNode.getNumber()));
							continue;
						}
						MergeCondition  mergeCondition = mergeControlService.getDefaultCalculateCondition();
						mergeControlService.syncExecuteCalculate(fixedItem,mergeCondition);
					}
					//智能合并后进行流程提交
					Map<String, Object> stageConditionMap = new HashMap<>(16);
					stageConditionMap.put("stepid", null);
					stageConditionMap.put("opinion", ResManager.loadKDString("报表上报联动提交", "ReportServiceHelper_3", "fi-bcm-business",
							new Object[0]));
					stageConditionMap.put("includeson", "1");
					stageConditionMap.put("stageoptype", StageOpTypeEnum.COMMIT.getCode());
					stageConditionMap.put("isEc","EC");
					stageConditionMap.put("isIgnoreOrgEffect", Boolean.TRUE);
					ResultBox resultBox = mergeControlService.stageOp(fixedItem,stageConditionMap);
					// Only a failed stage operation adds messages; a successful one adds nothing.
					if (!resultBox.isSuccess()){
						List<MessageInfo> messageList = resultBox.getMessageList();
						List<String> msgs = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
						errorList.addAll(msgs);
					}
				}else{
					//组织还有已分配模板的报表未上报，无法提交流程
					errorList.add(String.format(
							ResManager.loadKDString(
									"组织 %1$s 还有 %2$s 个已分配编制类模板未上报，无法自动提交流程, 未提交的模板编码：%3$s",
									"ReportServiceHelper_19", "fi-bcm-business", new Object[0]),org.getString(NUMBER),notCommitTemplates.size(),String.join(",", notCommitTemplates)));
				}
			}
		}
		// An empty list means no organization produced a refusal or a stage error.
		return errorList;
	}

	/**
	 * 检查组织已分配编制类的报表是否全部提交
	 * @param modelId
	 * @param orgId
	 * @param scenarioId
	 * @param yearId
	 * @param periodId
	 * @return 未提交的模板编码list
	 */
	public static List<String> checkOrgReportCommitStatus(Long modelId, Long orgId, Long scenarioId, Long yearId,
														  Long periodId) {
		// Template distribution is evaluated in the model's "DC" currency member, whichever
		// currency the reports were committed in.
		String modelNumber = MemberReader.findModelNumberById(modelId);
		IDNumberTreeNode DCNode = BcmThreadCache.findMemberByNum(modelNumber, "Currency", "DC");
		RightVersionTemplateParams params = new RightVersionTemplateParams(modelId, scenarioId, yearId, periodId, DCNode.getId(), true);
		Set<Long> orgSetId = new HashSet<>();
		orgSetId.add(orgId);
		params.setOrgIds(orgSetId);
		// Result keyed by organization id with per-status template id sets.
		Map<Long, ReportEditStatus> reportCommitStatus = TemplateUtil.getCommitReportCount(params);

		IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelNumber, "Entity", orgId);
		IDNumberTreeNode baseTreeNode = orgNode.getBaseTreeNode();
		// The status entry is looked up with the base node of the organization, so a shared copy
		// resolves to the entry of its source member.
		ReportEditStatus reportStatus  = reportCommitStatus.get(baseTreeNode.getId());

		// Every status except committed counts as not committed: unwoven, weaving, complete, sent
		// back and back-apply.
		Set<Long> notCommitReportTplIdSet = new HashSet<>(16);
		notCommitReportTplIdSet.addAll(reportStatus.getUnweaveTemplates());
		notCommitReportTplIdSet.addAll(reportStatus.getWeavingTemplates());
		notCommitReportTplIdSet.addAll(reportStatus.getCompleteTemplates());
		notCommitReportTplIdSet.addAll(reportStatus.getBackTemplates());
		notCommitReportTplIdSet.addAll(reportStatus.getBackapplyTemplates());

		List<String> notCommitTplNumbers = new ArrayList<>();
		if (notCommitReportTplIdSet.size() > 0){
			QFilter filter = new QFilter("id", QCP.in, notCommitReportTplIdSet);
			//CM024开启忽略无维度报表时，剔除无维度模板
			if(checkCM024IfOpenNoDimReport(modelId)){
				filter.and("issavebydim", QCP.equals, "1");
			}
			DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,number",
					filter.toArray());
			notCommitTplNumbers = templates.stream().map(r -> r.getString(NUMBER)).collect(Collectors.toList());
		}

		// Template numbers, empty when every distributed template is committed or every remaining
		// one is dimensionless and ignored.
		return notCommitTplNumbers;
	}

	/**
	 * Reads the ignoredimensionlesreport flag of the model's CM024 row, cached in ThreadCache per
	 * model id for the rest of the thread's cache lifetime.
	 */
	private static boolean checkCM024IfOpenNoDimReport(long modelId){
		return (Boolean) ThreadCache.get("CM024_OPEN_NoDim" + modelId, ()->{
			QFilter qf = new QFilter("model","=",modelId);
			qf.and("number","=","CM024");

			DynamicObject config = QueryServiceHelper.queryOne("bcm_configsetting_cm024","ignoredimensionlesreport", qf.toArray());
			return config.getBoolean("ignoredimensionlesreport");
		});
	}

	/**过滤掉版本节点树，确保同一个报表仅有一份数据
	 * @param templateColls
	 */
	public static void filterVersionTemplateTree(Collection<DynamicObject> templateColls) {
		// Keeps, for each template number, only the row with the highest versionnumber, and
		// removes the other rows from the given collection in place. The collection therefore has
		// to support removeIf.
		Set<Long> passes = new HashSet<>();
		Map<String, List<DynamicObject>> templateGroups = templateColls.stream()
				.collect(Collectors.groupingBy(e -> e.getString(NUMBER)));
		templateGroups.forEach((number, tmpList) -> {
			if (tmpList.size() == 1) {
				passes.add(tmpList.get(0).getLong("id"));
			} else {
				// The negated comparison sorts in descending order, e.g. versions 1.0, 3.0 and 2.0
				// leave the 3.0 row first, and its id is kept; with equal versions the first row
				// in list order stays.
				tmpList.sort((o1, o2)->(-1) * o1.getBigDecimal("versionnumber").compareTo(o2.getBigDecimal("versionnumber")));
				passes.add(tmpList.get(0).getLong("id"));
			}
		});
		// Rows are dropped by id, so any row sharing a kept id also survives.
		templateColls.removeIf(t->!passes.contains(t.getLong("id")));
	}

	/**
	 * Maps a base-data currency to the model's currency member by currency number. If no base-data
	 * currency has that primary key, the key itself is tried as a currency member id within the
	 * model.
	 */
	public static DynamicObject loadCurrencyMemberByDBCurrency(Object baseCurrPk, Object modelPK) {
		DynamicObject currency = queryDynamic("bd_currency", baseCurrPk);
		QFilter currentFilter = currency == null ? new QFilter("id", "=", LongUtil.toLong(baseCurrPk))
				: new QFilter(NUMBER, QCP.equals, currency.getString(NUMBER));
		return QueryServiceHelper.queryOne("bcm_currencymembertree", "id,name,number",
				new QFilter[] { currentFilter, new QFilter("model.id", "=", LongUtil.toLong(modelPK)) });
	}

	/**
	 * Same lookup as the overload, but the caller picks the returned fields.
	 */
	public static DynamicObject loadCurrencyMemberByDBCurrency(Object baseCurrPk, Object modelPK, String selectFields) {
		DynamicObject currency = queryDynamic("bd_currency", baseCurrPk);
		QFilter currentFilter = currency == null ? new QFilter("id", "=", LongUtil.toLong(baseCurrPk))
				: new QFilter(NUMBER, QCP.equals, currency.getString(NUMBER));
		return QueryServiceHelper.queryOne("bcm_currencymembertree", selectFields,
				new QFilter[] { currentFilter, new QFilter("model.id", "=", LongUtil.toLong(modelPK)) });
	}

	/**
	 * One row by id; the callers treat a null result as "not found".
	 */
	private static DynamicObject queryDynamic(String entityNum, Object pk){
		return QueryServiceHelper.queryOne(entityNum, "id,name,number",
				new QFilter[] { new QFilter("id", "=", LongUtil.toLong(pk)) });
	}

	/**
	 * 批量检测在报表列表中是否存在，如果存在兼顾判断状态的工具方法
	 * @param templateIds 待批量检测的模板Id
	 * @param modelId 上下文传入模型Id
	 * @param currencyId 上下文传入币别Id
	 * @param entityId 上下文传入实体Id
	 * @param yearId 上下文传入年Id
	 * @param periodId 上下文传入期间Id
	 * @param makingReports 收集处于编制中状态的报表模板Id
	 * @return 报表列表中不存在报表的模板Id
	 */
	public static List<Object> TestReportIsSave(List<Object> templateIds, Object modelId, Object currencyId,
			Object entityId, Object yearId, Object periodId, List<Long> makingReports) {
		// Returns the given template ids that have no report for the model, currency, entity, year
		// and period. As a side effect it appends to makingReports the templates whose report is
		// in weaving status.
		QFilter filter = new QFilter(ReportServiceHelper.model, QCP.equals, modelId);
		filter.and("currency", QCP.equals, currencyId);
		filter.and("entity", QCP.equals, entityId);
		filter.and("fyear", QCP.equals, yearId);
		filter.and("period", QCP.equals, periodId);
		filter.and("template", QCP.in, templateIds);
		DynamicObjectCollection reports = QueryServiceHelper.query(
				"bcm_reportentity", "id,reportstatus,template.id",
				new QFilter[] { filter });
		List<Object> existIds = new ArrayList<>();
		// Every template is compared with every report. For example, templates [1,2,3] with
		// reports for 1 and 3, where 3 is weaving, return [2] and add 3 to makingReports.
		templateIds.forEach(e -> reports.forEach(r -> {
			// equals depends on the type, so templateIds must hold the same boxed type as the
			// template.id values the query returns.
			if (e.equals(r.get("template.id"))) {
				existIds.add(r.get("template.id"));
			}
			if (e.equals(r.get("template.id")) && r.getString("reportstatus").equals(ReportStatusEnum.WEAVING.status())) {
				makingReports.add(r.getLong("template.id"));
			}
		}));
		// The difference is taken on a copy, so the caller's list is left unchanged, and removeAll
		// drops every occurrence even if existIds holds duplicates.
		List<Object> templateIdsCopy = new ArrayList<>(templateIds);
		// 求差集
		templateIdsCopy.removeAll(existIds);
		return templateIdsCopy;
	}

	/**
	 * 保存报表编制记录
	 * @param nofi                      非财务描述数据包
	 * @param modelId                   上下文传入模型Id
	 * @param currencyId                上下文传入币别Id
	 * @param entityId                  上下文传入实体Id
	 * @param yearId                    上下文传入年Id
	 * @param periodId                  上下文传入期间Id
	 * @param tempId                    上下文传入模板Id
	 */
	public static void saveNewNofinancialRecords(Object nofi, Object modelId, Object currencyId, Object entityId,
			Object yearId, Object periodId, Object tempId) {
		List<DynamicObject> records = new ArrayList<>();
		// Builds one non-financial record whose primary key is the given nofi value and writes it
		// with BusinessDataWriter.
		DynamicObject record = ORM.create().newDynamicObject("bcm_nofinancialentity");
		record.set("id", nofi);
		record.set("model", modelId);
		record.set("year", yearId);
		record.set("period", periodId);
		record.set("currency", currencyId);
		record.set("entity", entityId);
		record.set("template", tempId);
		records.add(record);
		BusinessDataWriter.save(records.get(0).getDataEntityType(), records.toArray());
	}

	/**
	 * 更新单张报表表描述信息
	 *
	 * @param pks 批量或单张报表Id
	 * @param data 报表描述数据包
	 */
	public static void updateDescription(Object[] pks, Map<String, String> data) {
		// A null data map returns before anything is loaded.
		if(data == null){
			return;
		}
		String selectFields = "id,template,description";
		QFilter filter = new QFilter("id", QCP.in, pks);
		DynamicObject[] reports = BusinessDataServiceHelper.load("bcm_reportentity", selectFields, new QFilter[] { filter });
		for (DynamicObject reportObject : reports) {
			// Every selected report gets the same description text.
			reportObject.set("description", data.get("description"));
		}
		// The save is skipped when no report matched, since it takes its type from reports[0].
		if (reports.length > 0) {
			BusinessDataServiceHelper.save(reports[0].getDynamicObjectType(), reports);
		}
	}

	/**
	 * 保存报表描述日志数据
	 *
	 * @param modelId 模型
	 * @param pks 批量或单张报表Id
	 * @param data 报表描述数据包
	 * @param itemkey 功能点标识：提交：btn_commit、baritemap_submit；打回：btn_back、baritemap_return
	 */
	public static void saveDescriptionData(Object modelId, Object[] pks, Map<String, String> data, String itemkey) {
		// Writes one description log row per report key, each with the same description and
		// dimension values from data.
		ArrayList<DynamicObject> newDyns = new ArrayList<>(8);
		String excuteaction = null;
		// Submit keys map to action "1" and return keys to "2"; any other key leaves the action
		// null. A null itemkey throws NullPointerException in the string switch.
		switch(itemkey){
			case "baritemap_submit":
			case "btn_commit":
				excuteaction = "1";
				break;
			case "baritemap_return":
			case "btn_back":
				excuteaction = "2";
				break;
			default:
				break;
		}
		for (Object pk: pks) {
			DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("bcm_rptdescriptionentity");
			newDyn.set("report", pk);
			newDyn.set("model", modelId);
			newDyn.set("excuteaction", excuteaction);
			// The creator is the current request user id.
			newDyn.set("creator", RequestContext.get().getUserId());
			newDyn.set("createtime", TimeServiceHelper.now());
			newDyn.set("description", data.get("description"));
			newDyn.set("template", data.get("template"));
			newDyn.set("entity", data.get("entity"));
			newDyn.set("scene", data.get("scene"));
			newDyn.set("fyear", data.get("fyear"));
			newDyn.set("period", data.get("period"));
			newDyn.set("currency", data.get("currency"));
			newDyns.add(newDyn);
		}
		SaveServiceHelper.save(newDyns.toArray(new DynamicObject[0]));
	}


	/**
	 * Reads one report list row and returns its ids as strings under the keys model, template,
	 * entity, scene, fyear, period and reportstatus. These overlap with the keys
	 * saveDescriptionData reads.
	 */
	public static Map<String, String> getDataMap(Long reportRecordId) {
		QFilter qFilter = new QFilter("id", "=", reportRecordId);
		String selectFields = "id, model, template, entity, scene, fyear, period, currency, reportstatus, template.number, entity.number";
		DynamicObject rptRecord = QueryServiceHelper.queryOne("bcm_reportlistentity", selectFields, new QFilter[] { qFilter });
		Map<String, String> data = new HashMap<>(8);
		data.put(model, rptRecord.getString(model));
		data.put("template", rptRecord.getString("template"));
		data.put("entity", rptRecord.getString("entity"));
		data.put("scene", rptRecord.getString("scene"));
		data.put("fyear", rptRecord.getString("fyear"));
		data.put("period", rptRecord.getString("period"));
		data.put("reportstatus", rptRecord.getString("reportstatus"));
		return data;
	}

	/**校验编制状态
	 * @param template 模板
	 * @param status 状态
	 * @param modelId model id
	 * @param modelNumber 模型编码
	 * @param scenarioDy 场景
	 * @param yearDy 年
	 * @param periodDy 期间
	 * @param isContinue 是否允许继续执行
	 * @param cycleTableName 套表名字
	 * @return String
	 */
	public static String verifyCompeteStatus(Map template, String status, long modelId, String modelNumber,
			DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy, boolean isContinue, String cycleTableName) {
		// Checks in order: the cycle-table block, the status, a running formula fetch, then ledger
		// closing. The first failing check decides the message; null means completing is allowed.
		if (!isContinue) {
			return String.format(
					ResManager.loadKDString(
							"%1$s：模板所属套表 %2$s 状态是编制完成或已上报，不允许通过套表执行编制完成单张表。", "ReportListPlugin_103",
							"fi-bcm-formplugin", new Object[0]),
					template.get("template.name"), cycleTableName);
		}
		// Completion is refused for complete or committed reports; unwoven, weaving and sent-back
		// reports go on to the next checks.
		if (ReportStatusEnum.COMPLETE.status().equals(status) || ReportStatusEnum.COMMIT.status().equals(status)) {
			// 只可对状态不是编制完成和已上报的报表执行编制完成操作
			return String.format(ResManager.loadKDString(
					"%s:只可对状态为未编制、编制中和打回的报表执行编制完成的操作。",
					"AbstractMultiReportPlugin_110", "fi-bcm-formplugin", new Object[0]),
					template.get("template.name"));
		} else {
			// 判断当前组织是否有报表正在执行公式
			Long templateId = LongUtil.toLong(template.get("template.id"));
			Long entityId = LongUtil.toLong(template.get("entity.id"));

			// checkIsExcute returns true while a formula-fetch record is ready or executing, which
			// blocks completion.
			if (!checkIsExcute(templateId, modelId, entityId, scenarioDy.getLong("id"), yearDy.getLong("id"), periodDy.getLong("id"))) {
				if(!verifyStatusAboutLedger(template, status, modelId, scenarioDy, yearDy, periodDy))
				{
					return String.format(ResManager.loadKDString("%s:当前组织账簿未结账，不可编制完成。",
							"ReportListPlugin_158",
							"fi-bcm-formplugin",  new Object[0]),
							template.get("template.name"));
				}
				return null;
			} else {
				// 当前报表正在执行公式中
				return String.format(ResManager.loadKDString(
						"%s报表在公式取数菜单中处于执行中状态，不可执行当前操作。可尝试重置执行状态后重试。",
						"AbstractMultiReportPlugin_835", "fi-bcm-formplugin", new Object[0]),
						template.get("template.name"));
			}
		}
	}

	/**校验取消编制完成状态
	 * @param template 模板
	 * @param status 状态
	 * @param modelId model id
	 * @param modelNumber 模型编码
	 * @param scenarioDy 场景
	 * @param yearDy 年
	 * @param periodDy 期间
	 * @param currencyDy 币别
	 * @param isContinue 是否允许继续执行
	 * @param cycleTableName 套表名字
	 * @return String
	 */
	public static String verifyCancelStatus(Map template, String status, long modelId, String modelNumber,
			DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy, DynamicObject currencyDy, boolean isContinue, String cycleTableName) {
		// Refuses first when the cycle table blocks the action, then when the report is not
		// complete; any complete report may be un-completed.
		if (!isContinue) {
			return String
					.format(ResManager.loadKDString(
							"%1$s ：模板所属套表 %2$s 状态为已上报或编制完成，不允许单张报表取消编制完成。",
							"ReportServiceHelper_9", "fi-bcm-business", new Object[0]),
							String.valueOf(template.get("template.name")), cycleTableName);
		}
		if (!ReportStatusEnum.COMPLETE.status().equals(status)) {
			// 只可对状态为编制完成的报表执行取消编制完成的操作
			return String.format(ResManager.loadKDString(
					"%s:只可对状态为编制完成的报表执行取消编制完成的操作。",
					"ReportServiceHelper_7", "fi-bcm-business", new Object[0]),
					String.valueOf(template.get("template.name")));
		}
		return null;
	}

	/**校验打回状态
	 * @param template 模板
	 * @param status 状态
	 * @param modelId model id
	 * @param modelNumber 模型编码
	 * @param scenarioDy 场景
	 * @param yearDy 年
	 * @param periodDy 期间
	 * @param currencyDy 币别
	 * @param isContinue 是否允许继续执行
	 * @param cycleTableName 套表名字
	 * @return String
	 */
	public static String verifyBackStatus(Map template, String status, long modelId, String modelNumber,
			DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy, DynamicObject currencyDy, boolean isContinue, String cycleTableName) {
		// Checks in order: the cycle-table block, committed status, parent organization state
		// under CM034 or data lock, then the CM038 rule that the completer may not send back.
		if (!isContinue) {
			return String
					.format(ResManager.loadKDString(
							"%1$s：模板所属套表 %2$s 状态为已上报或编制完成，不允许打回单张报表。",
							"ReportServiceHelper_10", "fi-bcm-business", new Object[0]),
							String.valueOf(template.get("template.name")), cycleTableName);
		}
		if (!ReportStatusEnum.COMMIT.status().equals(status)) {
			// 只可对状态为上报报表执行打回操作
			return String.format(ResManager.loadKDString(
					"%s:只可对状态为上报报表执行打回操作。",
					"ReportServiceHelper_11", "fi-bcm-business", new Object[0]),
					String.valueOf(template.get("template.name")));
		}
		// A non-empty tip from the parent-state check is returned as is.
		String tips = verifyBackStatusAboutParentChildStatus(template, status, modelId, scenarioDy, yearDy, periodDy, currencyDy);
		if (StringUtils.isNotEmpty(tips)) {
			return tips;
		}
		// The BACK status number is passed as the action key matched by the switch in
		// verifyStatusOperatorsMutuallyExclusive.
		if(!verifyStatusOperatorsMutuallyExclusive(template,modelId,modelNumber,scenarioDy,yearDy,periodDy,currencyDy, ReportStatusEnum.BACK.number())){
			return String.format(ResManager.loadKDString(
					"%s:打回人与报表编制完成人不能为同一人，当前用户不可执行打回操作！",
					"ReportServiceHelper_13", "fi-bcm-business", new Object[0]),
					String.valueOf(template.get("template.name")));
		}
		return null;
	}

	/**校验上报状态
	 * @param template 模板
	 * @param status 状态
	 * @param modelId model id
	 * @param modelNumber 模型编码
	 * @param scenarioDy 场景
	 * @param yearDy 年
	 * @param periodDy 期间
	 * @param currencyDy 币别
	 * @param cslscheme 编制方案
	 * @param isContinue 是否允许继续执行
	 * @param cycleTableName 套表名字
	 * @return String
	 */
	public static String verifySubmitStatus(Map template, String status, long modelId, String modelNumber,
			DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy, DynamicObject currencyDy,
			Object cslscheme, boolean isContinue, String cycleTableName) {
		// Checks in order: the cycle-table block, complete status, ledger closing, child
		// organization state, then the CM038 rule that the completer may not commit.
		if (!isContinue) {
			return String.format(ResManager.loadKDString(
					"%1$s：模板所属套表 %2$s 状态不是编制完成，不允许通过套表执行上报单张表。",
					"ReportServiceHelper_14", "fi-bcm-business", new Object[0]), template.get("template.name"),cycleTableName);
		}
		if (!ReportStatusEnum.COMPLETE.status().equals(status)) {
			// 只可上报编制完成状态的报表
			return String.format(
					ResManager.loadKDString("%s:只可上报编制完成状态的报表。", "ReportServiceHelper_15", "fi-bcm-business",
							new Object[0]),
					template.get("template.name"));
		} else {
			//判断当前组织账簿是否结账
			if(!verifyStatusAboutLedger(template, status, modelId, scenarioDy, yearDy, periodDy)) {
				return String.format(ResManager.loadKDString("%s:当前组织账簿未结账，不可上报。",
								"ReportServiceHelper_16",
								"fi-bcm-business", new Object[0]),
						template.get("template.name"));
			}

			String tips = verifySubmitStatusAboutParentChildStatus(template, status, modelId, scenarioDy, yearDy, periodDy, currencyDy);
			if (StringUtils.isNotEmpty(tips)) {
				return tips;
			}
			if(!verifyStatusOperatorsMutuallyExclusive(template,modelId,modelNumber,scenarioDy,yearDy,periodDy,currencyDy, ReportStatusEnum.COMMIT.number())){
				return String.format(ResManager.loadKDString(
						"%s:上报人与编制完成人不可为同一人，当前用户不可执行上报操作！",
						"ReportServiceHelper_18", "fi-bcm-business", new Object[0]),
						template.get("template.name"));
			}
			return null;
		}
	}

	/**
	 * Returns whether CM018 is on and its processselection value. The config row is cached per
	 * model under modelId + "CM018"; with no row the result is (false, "1").
	 */
	public static Pair<Boolean, String> getCM018(Long modelId) {
		QFilter qFiltetCM018 = new QFilter("number", "=", "CM018").and("model", "=", modelId);
		DynamicObject dyCM018 = (DynamicObject) ThreadCache.get(modelId + "CM018", () -> QueryServiceHelper
				.queryOne("bcm_configsetting", "config,json", qFiltetCM018.toArray()));
		boolean isCM018 = dyCM018 != null && dyCM018.getBoolean("config");
		// The JSON is parsed only when the row exists; a missing JSON falls back to selection "1".
		JSONObject json = JSONObjectUtil.parseObjectOrder(dyCM018 != null ? dyCM018.getString("json") : null);
		String processSelection = json == null ? "1" : (String) json.get("processselection");
		return new Pair<>(isCM018, processSelection);
	}

	/**
	 * 判断当前组织账簿是否结账
	 *
	 * @param template
	 * @param status
	 * @param modelId
	 * @param scenarioDy
	 * @param yearDy
	 * @param periodDy
	 * @return
	 */
	public static boolean verifyStatusAboutLedger(Map template, String status, Long modelId, DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy) {
		//开启模型参数CM018后，按流程参数校验组织账簿是否已结账
		Object id2Tmps = ThreadCache.get("ReportServiceHelper.verifySubmitStatusAboutLedger");
		// A caller may preload a map from template id to template row under this ThreadCache key;
		// otherwise the template row is queried directly.
		DynamicObject templateDobj;
		if (id2Tmps == null) {
			QFilter templateFilter = new QFilter("Id", "=", LongUtil.toLong(template.get("template.id")));
			templateDobj = QueryServiceHelper.queryOne("bcm_templateentity", "ischeckstatus,uncheckentity"
					,new QFilter[]{templateFilter});
		}else {
			templateDobj = (DynamicObject) ((Map) id2Tmps).get(LongUtil.toLong(template.get("template.id")));
		}
		Pair<Boolean,String> cm018 = getCM018(modelId);
		// The ledger is checked only at the step chosen by CM018. Completion-side statuses
		// (unwoven, weaving, back) are checked when the selection is report-complete; complete
		// reports are checked when the selection is report-commit.
		boolean isComplete = (status.equals(ReportStatusEnum.UNWEAVE.status())
				|| status.equals(ReportStatusEnum.WEAVING.status())
				|| status.equals(ReportStatusEnum.BACK.status()) )&& cm018.p2.equalsIgnoreCase(ProcessSelectionEnum.REPORTCOMPETE.getValue());
		boolean isCommit = status.equals(ReportStatusEnum.COMPLETE.status()) && cm018.p2.equalsIgnoreCase(ProcessSelectionEnum.REPORTCOMMIT.getValue());
		// All of these must hold for any check: CM018 on, the template flag ischeckstatus set, and
		// the status at the configured step. Otherwise the method returns true.
		if (cm018.p1 && templateDobj.getBoolean("ischeckstatus")
				&& (isComplete || isCommit)) {
				String entityNum = String.valueOf(template.get("entity.number"));
				String unCheckEntityStr = templateDobj.getString("uncheckentity");
				DynamicObject dynamicObject = QueryMemberDetailsHelper.queryOrgMemberDateById(LongUtil.toLong(template.get("entity.id")));
			// Only leaf organizations are checked; a non-leaf organization passes.
			if(dynamicObject.getBoolean("isleaf")){
				Set<String> allEntityIdSet = new HashSet<>();

				// Exempt ranges come from the model's visible CM018 ledger settings and are cached
				// per model for the thread.
				QFBuilder entityBuilder = new QFBuilder("number", QCP.equals, "CM018");
				entityBuilder.add("model", QCP.equals,LongUtil.toLong(modelId));//添加模型控制
				entityBuilder.add("dentity.isshow", QCP.equals,"1");//显示值：1，隐藏值：0
				DynamicObjectCollection dyc = (DynamicObjectCollection) ThreadCache.get("bcm_checkledgersetting" + modelId + "CM018", () -> {
					DynamicObjectCollection sqldyc = QueryServiceHelper.query("bcm_checkledgersetting",
							"number, dentity.num, dentity.rangevalue, dentity.oid",
							entityBuilder.toArray());
					return sqldyc;
				});

				// Each range, given by member id, number and range type, is expanded to member
				// numbers, so the set holds numbers that can be compared with entity.number.
				dyc.stream().forEach(p -> {
					//获取主体树形成员范围对应的实体id
					Set<String> entitySet= QueryMemberDetailsHelper.queryMemberNumbersByRange("bcm_entitymembertree",
							Long.parseLong(p.getString("dentity.oid")),
							p.getString("dentity.num"),
							Integer.parseInt(p.getString("dentity.rangevalue")),
							String.valueOf(modelId),
							DetailTypeEnum.MEMBERPERM);
					allEntityIdSet.addAll(entitySet);
				});

				//不检查账簿成员范围设置
				//获取主体树形成员范围对应的实体id
				if (!StringUtil.isEmptyString(unCheckEntityStr)) {
					// uncheckentity is a JSON list of objects with oid, number and rangevalue,
					// giving per-template exempt ranges that are added to the same set.
					List<Map<String, String>> list = JSON.parseObject(unCheckEntityStr, List.class);
					for (Map<String, String> stringStringMap : list) {
						Set<String> entitySet = QueryMemberDetailsHelper.queryMemberNumbersByRange("bcm_entitymembertree",
								Long.parseLong(stringStringMap.get("oid")),
								stringStringMap.get("number"),
								Integer.parseInt(stringStringMap.get("rangevalue")),
								String.valueOf(modelId),
								DetailTypeEnum.MEMBERPERM);
						allEntityIdSet.addAll(entitySet);
					}
				}
				//不在免检范围内的组织，检查账簿是否结账
				if (!allEntityIdSet.contains(entityNum)) {
					String yearNum = yearDy.getString("name");
					// The year is the first four characters of the year name, and the period is
					// the period number without its first three characters; both must be long
					// enough or substring throws.
					String year = yearNum.substring(0, 4);
					String periodNum = periodDy.getString("number");
					String periodName = periodNum.substring(3);
					String sceneNum = scenarioDy.getString("number");
					// Only scenario number "MRpt" asks the general-ledger service whether the book
					// is closed; any other scenario passes.
					if(sceneNum.equals("MRpt")){
						Boolean result = (Boolean) DispatchServiceHelper.invokeBizService("fi", "gl",
								"GLAccountBookService", "isAccountBookClose",
								new Object[]{entityNum, null, year, periodName});
						return result;
					}
				}
			}
		}
		// Reached whenever no ledger query decided the result, e.g. for exempt organizations.
		return true;
	}

	/**
	 * 模型是否存在数据锁度量 FacTabFieldDefEnum.FIELD_LOCK
	 * @param modelId
	 * @return
	 */
	private static boolean isNeedcheckDataLock(Long modelId) {
		// Checks whether the model's OLAP cube has the lock measure field, cached per model id in
		// ThreadCache.
		return (Boolean)ThreadCache.get(String.join("_","isNeedcheckDataLock",modelId + ""), ()->{
			return OlapServiceHelper.checkMeasure(MemberReader.findModelNumberById(modelId), FacTabFieldDefEnum.FIELD_LOCK.getField());
		});
	}


	/**
	 * 状态列表上报、打回前是否需要检查上下级上报情况
	 * @param modelId
	 * @param scenarioDy
	 * @return
	 */
	private static boolean isNeedCheckForCM034(Long modelId, DynamicObject scenarioDy){
		//存在数据锁时检查；否则按CM034配置判断，配置中指定的场景不检查
		if (isNeedcheckDataLock(modelId)) {
			return true;
		}
		QFilter qf1 = new QFilter("model", "=", modelId);
		qf1.and("number", "=", "CM034");
		// The CM034 row, including its exempt scenarios, is cached per model for the thread.
		DynamicObject config = (DynamicObject) ThreadCache.get(String.join("_",modelId + "","isNeedCheckForCM034"), () -> {
			return BusinessDataServiceHelper
					.loadSingle("bcm_configsetting", "config,scenario", qf1.toArray());
		});
		//模型是否开启CM034
		if (!ConfigServiceHelper.resolverConfigParam(config.get("config"))) {
			return false;
		}
		// Scenarios listed in the CM034 row skip the parent and child check.
		DynamicObjectCollection exceptionScenario = config.getDynamicObjectCollection("scenario");
		//当前场景指定为不检查的场景时，不需要对上报进行检查
		for (DynamicObject s : exceptionScenario) {
			DynamicObject sc = (DynamicObject) s.get("fbasedataid");
			if (sc.getLong("id") == scenarioDy.getLong("id")) {
				return false;
			}
		}
		return true;
	}
	public static String verifySubmitStatusAboutParentChildStatus(Map template, String status, Long modelId,
			DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy, DynamicObject currencyDy) {
		// Applies only to complete reports about to be committed, and only when
		// isNeedCheckForCM034 asks for a check.
		if (ReportStatusEnum.COMPLETE.status().equals(status) && isNeedCheckForCM034(modelId, scenarioDy)) {
			long scenarioId = scenarioDy.getLong("id");
			long periodId = periodDy.getLong("id");
			long yearId = yearDy.getLong("id");
			Long entityId = LongUtil.toLong(template.get("entity.id"));
			String curNum = currencyDy.getString("number");
			String modelNum = MemberReader.findModelNumberById(modelId);
			// 根据组织判断是否为本位币
			IDNumberTreeNode parentNode = BcmThreadCache.findNodeById(modelNum, DimTypesEnum.ENTITY.getNumber(), entityId);
			// An organization missing from the cached tree is not checked.
			if (parentNode == IDNumberTreeNode.NotFoundTreeNode) {
				//未找到组织节点，不处理
				return null;
			}
			// True when the submitted currency is the organization's own currency; this picks
			// between the two branches below.
			boolean isDefaultCur = curNum.equals(parentNode.getCurrency());
			String templateNum = String.valueOf(template.get("template.number"));

			Set<String> orgNums = new HashSet<>(16);
			Set<Long> entityIdSet = new HashSet<>(16);
			Set<Long> ids = new HashSet<>(16);
			Map<Long, IDNumberTreeNode> childMap = new HashMap<>(16);
			//检查分（维度）分类上报的子级组织
			if(!(boolean)template.get("entity.isleaf")){
				//判断并获取模型需要检查的子级成员ID
				MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper.getMergeSource(modelId,
						Long.valueOf(scenarioId), Long.valueOf(yearId), Long.valueOf(periodId), entityId);
				boolean isSirpt = mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.SIRpt.getIndex());
				if(isSirpt){
					getEffectChildDataForOrg(modelId, scenarioId,yearDy.getString("number"), periodId, entityId, childMap);
					if (!childMap.isEmpty()) {
						Map<String, Boolean> orgsIsMerge = MergeControlHelper.getAllStructInfoForMap(modelId, scenarioId, yearId, periodId);
						childMap.forEach((k,v)->{
							//非合并关系不检查
							if(isMerge(parentNode.getNumber() + "!" + v.getNumber(),orgsIsMerge))
							{

								ids.add(k);
								orgNums.add(v.getNumber());
							}
						});
						if (CollectionUtils.isNotEmpty(ids) && CollectionUtils.isNotEmpty(orgNums)) {
							Long templateId = LongUtil.toLong(template.get("template.id"));
							// Shows which of the checked children this template is distributed to;
							// a null entry means none.
							Map<Long, Set<Long>> distributeMap = getDistributeMapFromCacheNew(modelId, Sets.newHashSet(templateId), ids);
							entityIdSet = distributeMap.get(templateId);
						}
					}
				}
			}

			boolean flag = isNeedcheckDataLock(modelId);
			if (flag && !isDefaultCur) {
				// Under data lock, a report in a non-own currency needs the organization's
				// own-currency report, so its number is added to the query.
				orgNums.add(parentNode.getNumber());
			}
			// Keys are organization numbers and number_currency pairs, filled by
			// getReportRecordMap.
			Map<String, ReportStatusEnum> reportRecordMap = getReportRecordMap(modelId, orgNums, scenarioId, yearId, periodId, templateNum, null, null);
			if (!isDefaultCur) {
				//非本位币时检查当前组织的上报情况，只检查本位币是否已上报
				if (flag && ReportStatusEnum.COMMIT != getReportStatusEnum(reportRecordMap, String.join("_", parentNode.getNumber(), parentNode.getCurrency()))) {
					return String.format(ResManager.loadKDString(
							"%s:当前组织非本位币报表不可上报，需要本位币报表已上报。",
							"ReportServiceHelper_21", "fi-bcm-business", new Object[0]),
							template.get("template.name"));
				}
				return null;
			}
			// 本位币时检查直接下级组织的对应报表是否已上报
			for (Long id : ids) {
				boolean isExitDis = entityIdSet != null && entityIdSet.contains(id);
				IDNumberTreeNode childNode = childMap.get(id);
				if (childNode != null) {
					ReportStatusEnum statusEnum = null;
					// With data lock, the child's report is looked up in the parent's currency;
					// otherwise in the child's own currency.
					if (flag) {
						statusEnum = getReportStatusEnum(reportRecordMap, String.join("_", childNode.getNumber(), parentNode.getCurrency()));
					} else {
						statusEnum = getReportStatusEnum(reportRecordMap, String.join("_", childNode.getNumber(), childNode.getCurrency()));
					}
					// 子组织报表未上报，且已分配或已不是未编制状态时不可上报
					if (ReportStatusEnum.COMMIT != statusEnum && (isExitDis || ReportStatusEnum.UNWEAVE != statusEnum)) {
						return String.format(flag ? ResManager.loadKDString(
										"%s:当前组织本位币报表不可上报，需要其直接下级对应币别的报表均已上报。",
										"ReportServiceHelper_23", "fi-bcm-business", new Object[0])
										: ResManager.loadKDString(
										"%s:当前组织直接下级单位报表存在未上报报表，当前组织此报表不可上报！",
										"ReportServiceHelper_17", "fi-bcm-business", new Object[0]),
								template.get("template.name"));
					}
				}
			}
		}
		return null;
	}
	/**
	 * 获取组织在当前版本有效的直接下级组织
	 * @param modelId
	 * @param orgId
	 * @param childMap
	 * @return
	 */
	private static IDNumberTreeNode getEffectChildDataForOrg(long modelId, long sceneId, String yearNum, long periodId,
			long orgId, Map<Long, IDNumberTreeNode> childMap) {
		// Fills childMap with the direct children of the organization, minus the ids
		// EntityVersioningUtil returns for the scenario, year and period.
		String modelNum = MemberReader.findModelNumberById(modelId);
		IDNumberTreeNode treeNode = BcmThreadCache.findNodeById(modelNum, DimTypesEnum.ENTITY.getNumber(), orgId);
		List<Long> orgIds = new ArrayList<>(16);
		if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
			Map<Long, IDNumberTreeNode> result = new HashMap<>(16);
			treeNode.getChildren().forEach(e -> {
				result.put(e.getId(), e);
				orgIds.add(e.getId());
			});
			EntityVersioningUtil.getOrgsByVersion(modelId, sceneId, yearNum, periodId, orgIds)
					.forEach(id -> result.remove(id));
			result.forEach((k, v) -> {
				long id = k;
				// A shared child with a source member is keyed by the source id, so distribution
				// and status lookups use the source organization.
				if (v.isShare() && v.getCopyfromId() != 0) {
					id = v.getCopyfromId();
				}
				childMap.put(id, v);
			});
		}
		return treeNode;
	}

	/**
	 * Returns template id to distributed organization ids. The user-task parameters in ThreadCache
	 * are used when present, otherwise the ordinary template distribution.
	 */
	public static Map<Long, Set<Long>> getDistributeMapFromCacheNew(Object modelId, Set<Long> selectTemplateIdSet, Set<Long> orgRangeBsaeMembers) {
		// 存在用户任务参数时，按用户任务获取模板分配的组织
		Object usertaskParam = ThreadCache.get(ReportServiceHelper.userTaskInfo);
		if(null != usertaskParam) {
			return TaskRecordServiceHelper.getTemplate2OrgMapOfUserTask(Long.valueOf(modelId.toString()),
					selectTemplateIdSet, orgRangeBsaeMembers,
					(Map) usertaskParam);
		}
		return TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(Long.valueOf(modelId.toString()), selectTemplateIdSet, orgRangeBsaeMembers);
	}

	/**
	 * 两个单位是否合并的记录
	 * @param key 父级编码!子级编码
	 * @param isMergeMap
	 * @return
	 */
	 private static boolean isMerge(String key, Map<String,Boolean> isMergeMap){
		// Only an explicit false in the map excludes a pair; a missing "parent!child" key counts
		// as a merge relation.
		return isMergeMap.get(key) == null || isMergeMap.get(key);
	 }

	/**
	 * 获取组织在当前版本有效的父级组织
	 * @param modelId
	 * @param orgNum
	 * @param parentMap
	 * @return
	 */
	private static IDNumberTreeNode getEffectParentDataForOrg(long modelId, long sceneId, String yearNum, long periodId,
			String orgNum, Map<Long, IDNumberTreeNode> parentMap) {
		// One organization number can have several member rows (shared copies), each under its own
		// parent, so all rows are read.
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("number", "=", orgNum);

		List<Long> orgIds = new ArrayList<>(16);
		Map<Long, Long> childToParentMap = new HashMap<>(16);

		QueryServiceHelper.query("bcm_entitymembertree", "id,parent.id,parent.number", qFilter.toArray()).forEach(e->{
			long curId = e.getLong("id");
			String number =e.getString("parent.number");
			// A parent numbered "Entity" is the root and is not treated as a parent organization.
			if(!"Entity".equals(number)) {
				long parentId = e.getLong("parent.id");
				orgIds.add(parentId);
				childToParentMap.put(curId, parentId);
			}
			orgIds.add(curId);
		});
		IDNumberTreeNode childTreeNode = IDNumberTreeNode.NotFoundTreeNode;
		// If the organization hits no non-root parent, NotFoundTreeNode is returned and the caller
		// skips the check.
		if (!childToParentMap.isEmpty()) {
			//子单位.获取父级单位对象
			String modelNum = MemberReader.findModelNumberById(modelId);
			childTreeNode = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.ENTITY.getNumber(), orgNum);
			// Ids returned by the versioning util are removed, and a parent is kept only when both
			// it and its child remain.
			orgIds.removeAll(EntityVersioningUtil.getOrgsByVersion(modelId, sceneId, yearNum, periodId, orgIds));
			childToParentMap.forEach((k,v)->{
				if (orgIds.contains(k) && orgIds.contains(v)) {
					IDNumberTreeNode node = BcmThreadCache.findNodeById(modelNum, DimTypesEnum.ENTITY.getNumber(), v);
					if (node != IDNumberTreeNode.NotFoundTreeNode) {
						parentMap.put(v, node);
					}
				}
			});
		}
		return childTreeNode;
	}

	public static String verifyBackStatusAboutParentChildStatus(Map template,
			String status, Long modelId, DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy,
			DynamicObject currencyDy) {
		// Applies only to committed reports being sent back, and only when isNeedCheckForCM034
		// asks for a check.
		if (ReportStatusEnum.COMMIT.status().equals(status) && isNeedCheckForCM034(modelId, scenarioDy)) {
			long scenarioId = scenarioDy.getLong("id");
			long periodId = periodDy.getLong("id");
			long yearId = yearDy.getLong("id");
			String curOrgNum = String.valueOf(template.get("entity.number"));
			Map<Long, IDNumberTreeNode> parentMap = new HashMap<>(16);
			IDNumberTreeNode childNode =getEffectParentDataForOrg(modelId, scenarioId,yearDy.getString("number"),
					periodId, curOrgNum, parentMap);
			// Organizations with no non-root parent have nothing to check.
			if(childNode == IDNumberTreeNode.NotFoundTreeNode) {
				return null;
			}
			// 如果为本位币则检查对应分维度组织；如果为非本位币则只检查分维度本位币组织
			String curNum = currencyDy.getString("number");
			boolean isDefaultCur =curNum.equals(childNode.getCurrency());
			Set<String> orgs = new HashSet<>(16);
			parentMap.forEach((k, v) -> {
				orgs.add(v.getNumber());
			});
			// The current organization's own number is added only in own currency, so its
			// other-currency reports show under its plain number key.
			Map<String, ReportStatusEnum> reportRecordMap = getReportRecordMap(modelId, orgs, scenarioId, yearId,
					periodId, String.valueOf(template.get("template.number")), curNum, isDefaultCur?childNode.getNumber(): null);
			boolean flag = isNeedcheckDataLock(modelId);
			if(flag) {
				// In own currency under data lock, any committed other-currency report of the same
				// organization blocks sending back.
				if(isDefaultCur && ReportStatusEnum.COMMIT ==getReportStatusEnum(reportRecordMap, childNode.getNumber())) {
					//当前组织存在已上报的非本位币报表时，不可打回本位币报表
					return String.format(
							ResManager.loadKDString(
									"%s:当前组织打回本位币报表时，要求当前组织所有非本位币报表均已打回！",
									"ReportServiceHelper_20", "fi-bcm-business", new Object[0]),
							template.get("template.name"));
				}
			}
			// Passes when there is no parent, or when a non-own currency is sent back without data
			// lock.
			if(parentMap.isEmpty() || !flag && !isDefaultCur) {
				return null;
			}
			Map<String, Boolean> orgsIsMerge = MergeControlHelper.getAllStructInfoForMap(modelId, scenarioId, yearId, periodId);
			// 检查直接父级组织对应报表的上报状态
			for (Map.Entry<Long, IDNumberTreeNode> entry : parentMap.entrySet()) {
				long parentId = entry.getKey();
				IDNumberTreeNode parentNode = entry.getValue();
				//非合并关系不检查
				if(isMerge(parentNode.getNumber() + "!" + curOrgNum,orgsIsMerge))
				{

					// Only parents whose consolidation source is SIRpt are checked.
					MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper.getMergeSource(modelId,
							Long.valueOf(scenarioId), Long.valueOf(yearId), Long.valueOf(periodId), parentId);
					boolean isSirpt = mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.SIRpt.getIndex());
					if(isSirpt){
						if(flag){
							//数据锁检查父级本位币上报状态
							if(curNum.equals(parentNode.getCurrency()) && ReportStatusEnum.COMMIT ==getReportStatusEnum(reportRecordMap, String.join("_", parentNode.getNumber(), parentNode.getCurrency()))) {
								return String.format(
										ResManager.loadKDString(
												"%s:当前组织打回父级币别报表时，要求父级组织本位币报表已打回。",
												"ReportServiceHelper_22", "fi-bcm-business", new Object[0]),
										template.get("template.name"));
							}
						}else {
							//未启用数据锁时，父级组织本位币报表已上报则无法打回
							if (ReportStatusEnum.COMMIT ==getReportStatusEnum(reportRecordMap, String.join("_", parentNode.getNumber(), parentNode.getCurrency()))) {
								return String.format(
										ResManager.loadKDString(
												"%s:当前组织直接父级单位此报表已上报，当前组织此报表不可打回！",
												"ReportServiceHelper_12", "fi-bcm-business", new Object[0]),
										template.get("template.name"));
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * 考虑分维度的上下级编制枚举
	 * @param reportRecordMap
	 * @param key
	 * @return
	 */
	private static ReportStatusEnum getReportStatusEnum(Map<String, ReportStatusEnum> reportRecordMap, String key) {
		// A missing key means no report exists, which counts as unwoven.
		ReportStatusEnum statusEnum = reportRecordMap.get(key);
		if (statusEnum == null) {
			statusEnum = ReportStatusEnum.UNWEAVE;
		}
		return statusEnum;
	}

	private static DynamicObjectCollection queryRecord( Long modelId, Set<String> orgs, long scenarioId, long yearId,
			long periodId, String templateNum) {
		// Rows for one template number across the given organization numbers and all currencies,
		// limited by the report-type filter from TemplateUtil.
		QFilter filter = new QFilter("template.number", QCP.equals, templateNum);
		filter.and(model, QCP.equals, modelId);
		filter.and("entity.number", QCP.in, orgs);
		filter.and("scene", QCP.equals, scenarioId);
		filter.and("fyear", QCP.equals, yearId);
		filter.and(period, QCP.equals, periodId);
		filter.and(TemplateUtil.getReportTypeFilter());
		return QueryServiceHelper.query("bcm_reportentity", "entity.number,currency.number,reportstatus",
				filter.toArray());
	}

	private static Map<String/* entity.number 或 entity.number + '_' + currency.number */, ReportStatusEnum> getReportRecordMap( Long modelId,
			Set<String> orgs, long scenarioId, long yearId, long periodId, String templateNum, String curNum,
			String curOrgNum) {
		// Builds two kinds of key: the organization number, and number_currency. A COMMIT stored
		// under either key is never overwritten.
		Map<String, ReportStatusEnum> result = new HashMap<>(16);
		Set<String> numbers = new HashSet<>(orgs);
		if (StringUtils.isNotEmpty(curOrgNum)) {
			numbers.add(curOrgNum);
		}
		if (CollectionUtils.isNotEmpty(numbers)) {
			queryRecord(modelId, numbers, scenarioId, yearId, periodId, templateNum).forEach(e -> {
				ReportStatusEnum statusEnum = ReportStatusEnum.getStatusEnumBy(e.getString("reportstatus"));
				String orgNum = e.getString("entity.number");
				String currency = e.getString("currency.number");
				boolean isCur = orgNum.equals(curOrgNum);
				// The plain number key ends as COMMIT if any row is committed, else as the last
				// row's status. For example, rows USD weaving and CNY committed give COMMIT in
				// either order. For the current organization, rows in curNum are skipped here.
				if (ReportStatusEnum.COMMIT != result.get(orgNum) && (!(isCur) || (isCur && !(currency.equals(curNum))))) {
					result.put(orgNum, statusEnum);
				}
				// Number_currency keys are not written for the current organization.
				if (!isCur) {
					String key = String.join("_", orgNum, currency);
					if (result.get(key) != null && ReportStatusEnum.COMMIT == result.get(key)) {
						return;
					}
					result.put(key, statusEnum);
				}
			});
		}
		return result;
	}
	/**
	 * 开启CM038时，校验当前操作人与报表编制完成人、上报人是否互斥
	 */

	private static boolean verifyStatusOperatorsMutuallyExclusive(Map template,long modelId,String modelNumber,
			DynamicObject scenarioDy, DynamicObject yearDy, DynamicObject periodDy, DynamicObject currencyDy, String actionItem) {
		// Without CM038 on the model, every operator passes.
		if(ConfigServiceHelper.getBoolParam(modelNumber,"CM038")) {
			String userId = RequestContext.get().getUserId();
			// Users with root permission on the model are exempt.
			boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(userId),String.valueOf(modelId));
			// 管理员不做操作人控制
			if(isAdmin){
				return true;
			}
			QFilter qFilter = new QFilter(ReportServiceHelper.model, QCP.equals,modelId)
					.and("scene",QCP.equals, scenarioDy.getLong("id"))
					.and("fyear",QCP.equals, yearDy.getLong("id"))
					.and(period,QCP.equals, periodDy.getLong("id"))
					.and(currency,QCP.equals, currencyDy.getLong("id"))
					.and("entity.number",QCP.in, String.valueOf(template.get("entity.number")))
					.and("template",QCP.in,LongUtil.toLong(template.get("template.id")));
			DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity",
					"id,commitor,completer", qFilter.toArray(), "modifytime desc");
			if(reports==null||reports.isEmpty()){
				return true;
			}
			// Missing users read as 0, so the stamps compare as "0" with the string user id.
			String commitor = String.valueOf(reports.get(0).getLong("commitor"));
			String completer = String.valueOf(reports.get(0).getLong("completer"));
			// back and commit refuse the user who completed the report; cancel refuses anyone but
			// the completer; complete refuses the last committer when one is recorded. For
			// example, user 100 who completed a report cannot commit it.
			switch (actionItem) {
			case "back":
				if(userId.equals(completer)){
					return false;
				}
				break;
			case "commit":
				if(userId.equals(completer)){
					return false;
				}
				break;
			case "cancel":
				if(!userId.equals(completer)){
					return false;
				}
				break;
			case "complete":
				if(LongUtil.toLong(commitor)!=0){
					if(commitor.equals(userId)){
						return false;
					}
				}
				break;
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * 对选中的报表执行公式检查
	 * @param map
	 * @param dyos
	 * @param fromCompiling 是否为报表编制或查询入口
     * @param cslschemeId id
	 */
	public static Map<Pair<Long,Long>,CheckResultenum> checkUpChkForCt(Map<String, String> map, DynamicObject[]dyos,
			boolean clickCheck, boolean fromCompiling, Long modelId, String modelNumber, boolean isCsl,
			boolean isCWPReport, boolean isFromReportQuery, boolean isCycleTablesView, boolean isShowCTStatus, Object[] getSelectedPks, Long cslschemeId) {
		// Selects report list rows from the given objects' ids, or from the selected keys when
		// dyos is null.
		QFilter filter;
		if(dyos != null) {
			List<Long> ids = new ArrayList<>(16);
			Arrays.stream(dyos).forEach(dyo -> ids.add(dyo.getLong("id")));
			filter = new QFilter("id", QCP.in, ids);
		}else {
			filter = new QFilter("id", QCP.in, getSelectedPks);
		}
		// Used only for the compile-entry check, to leave out complete and unwoven reports.
		QFilter statusfilter = new QFilter("reportstatus", QCP.not_in, new String[] {
				ReportStatusEnum.COMPLETE.status(),
				ReportStatusEnum.UNWEAVE.status()
		});
		// A cycle-table run with the cycle-table status check on leaves out complete and committed
		// reports.
		if(isCycleTablesView && isShowCTStatus) {
			//如果是套表执行公式，且在套表公式校验开启，不校验编制完成和已上报的单据
			filter.and("reportstatus", QCP.not_in, new String[] { ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status() });
		}
		DynamicObjectCollection reportlist;
		if(clickCheck&&fromCompiling) {
			//进入编制界面的公式检查，去除编制完成的数据和未编制的数据
			reportlist  = QueryServiceHelper.query("bcm_reportlistentity",
					"entity,template,cycletable,template.id,template.number",
					new QFilter[] { filter, statusfilter});
		}else {
			reportlist = QueryServiceHelper.query("bcm_reportlistentity",
					"entity,template,cycletable,template.id,template.number",
					new QFilter[] { filter });
		}
		// The batch context has no entity; the selected rows and options travel as properties.
		CalContext ctx = new CalContext(map.get("model"), null, map.get("year"), map.get("period"),
				map.get("scenario"), map.get("currency"));
		ctx.setProperty("selecttemplatelist", reportlist);
		// 指定合并方案时初始化合并方案的id
		ctx.setProperty("cslSchemeId", cslschemeId);
		ctx.setProperty("reportType", getReportType(isCsl, isCWPReport, isFromReportQuery));
		ctx.setProperty("clickCheck", clickCheck);
		Map<Pair<Long, Long>, CheckResultenum> results = new HashMap<>(reportlist.size());
		if (CollectionUtils.isNotEmpty(reportlist)) {
			// Several rows run one batch check over the joined template numbers. A single row runs
			// an entity-specific check whose result is keyed by (entity id, template id). No rows
			// return an empty map.
			if (reportlist.size() > 1) {
				ctx.setProperty("batchChkTmp", reportlist.stream().map(t -> t.getString("template.number")).collect(Collectors.joining(",")));
				results = ChkCheckServiceHelper.check(ctx, true);
			} else {
				DynamicObject dot = reportlist.get(0);
				QFilter filter2 = new QFilter(model, QCP.equals, modelId)
						.and(new QFilter("id", QCP.equals, dot.getLong("template")));
				// The template is reloaded within the model to get its number for the "temp"
				// property.
				DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "id,number", new QFilter[] { filter2 });
				Long templateId = dot.getLong("template");
				ICalContext calContext = new CalContext(map.get("model"),
						MemberReader.findEntityMemberById(modelId, Long.valueOf(dot.getLong("entity"))).getNumber(),
						map.get("year"), map.get("period"),
						map.get("scenario"), map.get("currency"));
				String templateNumber = template.getString(ReportServiceHelper.NUMBER);
				calContext.setProperty("temp", templateNumber);
				calContext.setProperty("originalOrgId", dot.get("entity"));
				//报表类型
				calContext.setProperty("reporttype", getReportType(isCsl, isCWPReport, isFromReportQuery));
				CheckResultenum resultenum = ChkCheckServiceHelper.check(calContext);
				results.put(Pair.onePair(dot.getLong("entity"),templateId), resultenum);
			}
		}
		return results;
	}

	/**
	 * Precedence is consolidation, then CWP, then query, then normal, when several flags are true.
	 */
	private static String getReportType(boolean isCsl, boolean isCWPReport, boolean isFromReportQuery) {
		String reportType;
		if (isCsl) {
			reportType = CHKReportType.CSLREPORT.getSign();
		} else if (isCWPReport) {
			reportType = CHKReportType.CWPREPORT.getSign();
		} else if (isFromReportQuery) {
			reportType = CHKReportType.QUERYREPORT.getSign();
		} else {
			reportType = CHKReportType.NORMALREPORT.getSign();
		}
		return reportType;
	}

	/**
	 *
	 * 报表公式校验
	 * @param map 筛选过的方案
	 * @param idMap 原始维度枚举和id对应
	 * @param modelNumber 模型
	 * @param templateNumber 模板
	 * @param spreadManager 分析摸型
	 * @return
	 */
	public static CheckResultenum getCheckResultEnum(Map<DimTypesEnum, Object> map, Map<DimTypesEnum, Object> idMap,
			String modelNumber, String templateNumber, SpreadManager spreadManager) {
		// The context uses member numbers taken from map with toString; each dimension entry must
		// be present.
		ICalContext ctx = new CalContext(modelNumber, map.get(DimTypesEnum.ENTITY).toString(),
				map.get(DimTypesEnum.YEAR).toString(),
				map.get(DimTypesEnum.PERIOD).toString(),
				map.get(DimTypesEnum.SCENARIO).toString(),
				map.get(DimTypesEnum.CURRENCY).toString());
		long orgId = (Long)idMap.get(DimTypesEnum.ENTITY);
		ctx.setProperty("temp", templateNumber);
		ctx.setProperty("originalOrgId", orgId);
		Map<String, String> memmap = new HashMap<>(16);
		// Page members are put first and viewpoint members after them, so a viewpoint member
		// replaces a page member of the same dimension.
		spreadManager.getFilter().getPageDomain().getAllMembers()
				.forEach(e -> memmap.put(e.getDimension().getNumber(), e.getNumber()));
		spreadManager.getFilter().getViewPointDomain().getAllMembers()
				.forEach(e -> memmap.put(e.getDimension().getNumber(), e.getNumber()));
		ctx.setProperty("filter", memmap);
		CheckResultenum rs = ChkCheckServiceHelper.check(ctx);
		return rs;
	}

	/**
	 * Builds the template map read by the verify* methods, under the keys they look up.
	 */
	public static Map<String, Object> getMap(DynamicObject template){
		Map<String, Object> temp = new HashMap<>(4);
		temp.put("entity.id", template.getLong("entity.id"));
		temp.put("entity.number", template.getString("entity.number"));

		temp.put("template.id", template.getLong("template.id"));
		temp.put("template.number", template.getString("template.number"));
		temp.put("template.name", template.getString("template.name"));
		temp.put("entity.isleaf", template.getBoolean("entity.isleaf"));
		return temp;
	}

	/**
	 * 判断当前组织是否有报表正在执行公式
	 * @param templateId
	 * @param orgId
	 * @return true 存在，false 不存在
	 */
	public static boolean checkIsExcute(Long templateId, Long modelId, Long orgId, Long scenarioId, Long fyId, Long periodId) {
		// A caller can preload running records under this key, together with an
		// organization-to-source map, so that no query runs per report.
		Object excuting2Dys = ThreadCache.get("ReportListPlugin.checkIsExcute");
		boolean isExist = false;
		if (excuting2Dys != null) {
			Map<Long, Long> checkIsExcute_org2_sorgs = (Map<Long, Long>) ThreadCache
					.get("ReportListPlugin.checkIsExcute_org2_sorgs");
			long trueEntityId = checkIsExcute_org2_sorgs.get(orgId);
			// The cached key is the template id followed by the source organization id, e.g.
			// template 12 and organization 34 give "1234".
			isExist = ((Map<Long, Object[]>) excuting2Dys).get(""+templateId+trueEntityId)!=null;
		} else {
			QFilter qFilter = new QFilter("model",QCP.equals,modelId);
			qFilter.and("id", QCP.equals, orgId);
			DynamicObject currentEntity = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,copyfrom",qFilter.toArray());
			long entityId = currentEntity.getLong("copyfrom");
			// A shared copy's copyfrom points to its source; 0 means the organization is its own
			// source.
			long trueEntityId = entityId == 0? orgId : entityId;
			QFBuilder qfBuilder = new QFBuilder();
			qfBuilder.add(ReportServiceHelper.model,QCP.equals,modelId);
			qfBuilder.add("org",QCP.equals,trueEntityId);
			qfBuilder.add("scenario", QCP.equals, scenarioId);
			qfBuilder.add("fy", QCP.equals, fyId);
			qfBuilder.add("period", QCP.equals, periodId);
			qfBuilder.add("template.id", QCP.equals, templateId);
			// A record counts as running while it is executing or ready.
			qfBuilder.add("collectstatus", QCP.in, Arrays.asList(DataCollectRecordEnum.EXCUTING.index,DataCollectRecordEnum.READY.index));
			isExist = QueryServiceHelper
					.exists("bcm_datacollect", qfBuilder.toArray());
		}

		return isExist;
	}

	/**
	 * 获取正在执行的记录
	 * @param templateIds
	 * @param orgIds
	 * @return 执行中或准备执行的取数记录
	 */
	public static DynamicObjectCollection getExcutingRecords(Set<Long> templateIds, Long modelId, Long scenarioId, Long fyId, Long periodId, Set<Long> orgIds) {
		// Batch form of the running check; returns rows instead of a flag, matching org directly
		// against orgIds.
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(ReportServiceHelper.model, QCP.equals, modelId);
		qfBuilder.add("org", QCP.in, orgIds);
		qfBuilder.add("scenario", QCP.equals, scenarioId);
		qfBuilder.add("fy", QCP.equals, fyId);
		qfBuilder.add("period", QCP.equals, periodId);
		qfBuilder.add("template.id", QCP.in, templateIds);
		qfBuilder.add("collectstatus", QCP.in, Arrays.asList(DataCollectRecordEnum.EXCUTING.index, DataCollectRecordEnum.READY.index));
		DynamicObjectCollection excuteRecords = QueryServiceHelper
				.query("bcm_datacollect", "id,org,template.id", qfBuilder.toArray());
		return excuteRecords;
	}

	/**
	 * 查询 套表的记录
	 *
	 * @param successIds
	 * @return
	 */
	public static DynamicObjectCollection queryCycleTableReport(List<Object> successIds) {
		// Read-only cycle-table report rows for the given ids.
		String selectFields = "id,model,cycletabstatus,fyear,period,scene,currency,currency.number,entity,cycletable.id";
		QFilter filter = new QFilter("id", QCP.in, successIds);
		DynamicObjectCollection reports = QueryServiceHelper.query("bcm_cycletablereport", selectFields,
				new QFilter[]{filter});
		return reports;
	}

	/**
	 * 查询已提交的套表
	 *
	 * @param reportDyn
	 * @param cycleIds
	 * @return
	 */
	public static Set<Long> getCommitCycleTableByReport(DynamicObject reportDyn, Set<Long> cycleIds) {
		// Takes a row shaped like those of queryCycleTableReport and delegates with its dimension
		// ids and currency number.
		long modelId = reportDyn.getLong("model");
		long year = reportDyn.getLong("fyear");
		long period = reportDyn.getLong("period");
		long scene = reportDyn.getLong("scene");
		long entity = reportDyn.getLong("entity");
		String currencyNumber = reportDyn.getString("currency.number");
		return getCommitCycleTableByReport(modelId, scene, year, period, entity, currencyNumber, cycleIds);
	}

	/**
	 * 查询已提交的套表
	 *
	 * @param modelId
	 * @param scene
	 * @param year
	 * @param period
	 * @param entity
	 * @param currencyNumber
	 * @param cycleIds
	 * @return
	 */
	public static Set<Long> getCommitCycleTableByReport(long modelId, long scene, long year,
														long period, long entity, String currencyNumber, Set<Long> cycleIds) {

		// Returns which of cycleIds have a committed cycle-table report for the dimensions;
		// currency is matched by number, and the set is empty when none match.
		QFilter qFilter = new QFilter("model", QCP.equals, modelId);
		qFilter.and("fyear", QCP.equals, year);
		qFilter.and("period", QCP.equals, period);
		qFilter.and("scene", QCP.equals, scene);
		qFilter.and("currency.number", QCP.equals, currencyNumber);
		qFilter.and("entity", QCP.equals, entity);
		qFilter.and("cycletabstatus", QCP.equals, ReportStatusEnum.COMMIT.status());
		qFilter.and("cycletable", QCP.in, cycleIds);

		DynamicObjectCollection allReport = QueryServiceHelper.query("bcm_cycletablereport",
				"id,entity.id,cycletable.id", qFilter.toArray());

		return allReport.stream().map(dy -> dy.getLong("cycletable.id")).collect(Collectors.toSet());
	}


}
