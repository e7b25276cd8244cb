/*
 * Exposes one public method per remote operation and hands each call to a helper object: model,
 * chart and license queries go to FidmAction; dimension, member, period and file lookups go to
 * ExcelSerivce; and each document area (catalogs, templates, reports, chapters, modules,
 * variables, data sets) has its own action class. Most methods pass their argument map straight
 * into the constructor of a new action and call one method on it. They return its result
 * unchanged, so any error from a delegate reaches the caller as is. The class holds no fields, so
 * calls share no state here and can come in any order.
 */
package kd.fi.bcm.formplugin.excel;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.license.api.LicenseCheckResult;
import kd.fi.bcm.formplugin.excel.action.ExcelVersionAction;
import kd.fi.bcm.formplugin.excel.action.fidm.FidmAction;
import kd.fi.bcm.formplugin.excel.action.fidm.FidmCatalogAction;
import kd.fi.bcm.formplugin.excel.action.fidm.FidmChapterAction;
import kd.fi.bcm.formplugin.excel.action.fidm.FidmChapterCatalogAction;
import kd.fi.bcm.formplugin.excel.action.fidm.FidmChapterRepositoryAction;
import kd.fi.bcm.formplugin.excel.action.fidm.FidmDataSetAction;
import kd.fi.bcm.formplugin.excel.action.fidm.FidmModuleAction;
import kd.fi.bcm.formplugin.excel.action.fidm.FidmPermissionHelper;
import kd.fi.bcm.formplugin.excel.action.fidm.FidmReportAction;
import kd.fi.bcm.formplugin.excel.action.fidm.FidmTemplateAction;
import kd.fi.bcm.formplugin.excel.action.fidm.FidmVariableAction;
import kd.fi.bcm.formplugin.excel.dto.AbstractDimMember;
import kd.fi.bcm.formplugin.excel.dto.AbstractDimension;
import kd.fi.bcm.formplugin.excel.dto.CslScheme;
import kd.fi.bcm.formplugin.excel.dto.EnumValue;
import kd.fi.bcm.formplugin.excel.dto.EpmClientVersion;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.FunctionPermItem;
import kd.fi.bcm.formplugin.excel.dto.OrgBizChangeRecord;
import kd.fi.bcm.formplugin.excel.dto.OrgNameChangeRecord;
import kd.fi.bcm.formplugin.excel.dto.PeriodMemberEx;
import kd.fi.bcm.formplugin.excel.dto.UserInfo;
import kd.fi.bcm.formplugin.excel.dto.fidm.Catalog;
import kd.fi.bcm.formplugin.excel.dto.fidm.CatalogSimple;
import kd.fi.bcm.formplugin.excel.dto.fidm.Chapter;
import kd.fi.bcm.formplugin.excel.dto.fidm.ChapterCatalog;
import kd.fi.bcm.formplugin.excel.dto.fidm.ChapterSimple;
import kd.fi.bcm.formplugin.excel.dto.fidm.Chart;
import kd.fi.bcm.formplugin.excel.dto.fidm.DataSet;
import kd.fi.bcm.formplugin.excel.dto.fidm.DataSetMultiValue;
import kd.fi.bcm.formplugin.excel.dto.fidm.Model;
import kd.fi.bcm.formplugin.excel.dto.fidm.Module;
import kd.fi.bcm.formplugin.excel.dto.fidm.ModuleCatalog;
import kd.fi.bcm.formplugin.excel.dto.fidm.ModuleSimple;
import kd.fi.bcm.formplugin.excel.dto.fidm.PermissionClass;
import kd.fi.bcm.formplugin.excel.dto.fidm.Report;
import kd.fi.bcm.formplugin.excel.dto.fidm.ReportSimple;
import kd.fi.bcm.formplugin.excel.dto.fidm.Template;
import kd.fi.bcm.formplugin.excel.dto.fidm.TemplateSimple;
import kd.fi.bcm.formplugin.excel.dto.fidm.Variable;

/**
 * Has no fields and no constructor, so every instance behaves the same. Each method builds a new
 * delegate, and two calls never share an action object through this class.
 */
public class WordService {

	/**
	 * The whole argument map goes to a new FidmAction. Reading keys from it is left to that
	 * action, so this method never looks at the map.
	 */
	public List<Model> getModels(Map<String, Object> argMap) {
		return new FidmAction(argMap).getModels();
	}

	public List<Chart> getCharts(Map<String, Object> argMap) {
		return new FidmAction(argMap).getCharts();
	}

	/**
	 * The long comes straight from FidmAction. Nothing here caches it, so each call asks the
	 * action again.
	 */
	public long getGlobalLongId(Map<String, Object> argMap) {
		return new FidmAction(argMap).getGlobalLongId();
	}

	/**
	 * Unlike most methods here, this one and getScenePeriodMap take a bare model id instead of an
	 * argument map and pass it as is to a new ExcelSerivce.
	 */
	public UserInfo getUserInfo(long modelId) {
		return new ExcelSerivce().getUserInfo(modelId);
	}

	/**
	 * FidmAction needs a map to be built, but the license check gets only the product id. An empty
	 * map with a small initial capacity is passed, so any map-based state in that action starts
	 * empty for this call.
	 */
	public LicenseCheckResult checkLicense(String productId) {
		return new FidmAction(new HashMap<>(1)).checkLicense(productId);
	}

	public String getVersion() {
		return new ExcelSerivce().getVersion();
	}

	/**
	 * Builds a new map on every call with three fixed string entries keyed by name. The content
	 * never depends on the request or on any stored data, and callers may change the returned map
	 * without affecting later calls.
	 */
	public Map<String, String> getEpmServerVersion() {
		Map<String, String> nExtend = new HashMap<>(16);
		nExtend.put("EpmServerVersion", "1.5.1");
		nExtend.put("EpmClientVersion", "2.0.0");
		nExtend.put("EpmApiVersionDate", "2023-11-24");
		return nExtend;
	}

	/**
	 * Calls a static method on ExcelVersionAction, so no action object is created. The whole
	 * parameter map is passed unchanged.
	 */
	public EpmClientVersion getEpmClientPackageInfoByVersion(Map<String, Object> param) {
		return ExcelVersionAction.getEpmClientPackageInfoByVersion(param);
	}

	/**
	 * Returns the raw bytes from ExcelSerivce unchanged. The map is not read or checked here
	 * before the download.
	 */
	public byte[] downloadFile(Map<String, Object> param) {
		return new ExcelSerivce().downloadFile(param);
	}

	/**
	 * Both permission lookups call static methods on FidmPermissionHelper instead of creating an
	 * action. The parameter map goes to the helper unchanged.
	 */
	public List<PermissionClass> getPermissionClasses(Map<String, Object> param) {
		return FidmPermissionHelper.getPermissionClasses(param);
	}

	public List<FunctionPermItem> getFunctionNoPermissions(Map<String, Object> param) {
		return FidmPermissionHelper.getFunctionNoPermissions(param);
	}

	/**
	 * Each dimension and member lookup below builds its own ExcelSerivce. Calling several of them
	 * in a row creates one service object per call.
	 */
	public List<AbstractDimension> getDimensionByModelId(Map<String, Object> param) {
		return new ExcelSerivce().getDimensionByModelId(param);
	}

	/**
	 * ParseException is the only checked exception declared in this class. It comes from
	 * ExcelSerivce and is passed on to the caller, not caught.
	 */
	public List<CslScheme> getCslSchemeByModelId(Map<String, Object> param) throws ParseException {
		return new ExcelSerivce().getCslSchemeByModelId(param);
	}

	public List<AbstractDimMember> getMemberByModelId(Map<String, Object> param) {
		return new ExcelSerivce().getMemberByModelId(param);
	}

	public List<EnumValue> getEnumValueByModelId(Map<String, Object> param) {
		return new ExcelSerivce().getEnumValueByModelId(param);
	}

	/**
	 * The result maps a Long key to a list of Long values exactly as ExcelSerivce builds it.
	 * Nothing here filters or reshapes it.
	 */
	public Map<Long, List<Long>> getDeleteMemberByModelId(Map<String, Object> param) {
		return new ExcelSerivce().getDeleteMemberByModelId(param);
	}

	/**
	 * Takes a primitive long, so a caller cannot pass null for the model id.
	 */
	public Map<String, List<String>> getScenePeriodMap(long modelid) {
		return new ExcelSerivce().getScenePeriodMap(modelid);
	}

	public List<PeriodMemberEx> downloadPeriodMemberEx(Map<String, Object> param) {
		return new ExcelSerivce().downloadPeriodMemberEx(param);
	}

	public List<OrgBizChangeRecord> downloadEntityBizChangeRecord(Map<String, Object> param) {
		return new ExcelSerivce().downloadEntityBizChangeRecord(param);
	}

	public List<OrgNameChangeRecord> downloadEntityizNameChangeRecord(Map<String, Object> param) {
		return new ExcelSerivce().downloadEntityizNameChangeRecord(param);
	}

	/**
	 * The five template-catalog methods each build a new FidmCatalogAction from the same kind of
	 * map. List, get, save, delete and move are separate requests with no shared action between
	 * them.
	 */
	public List<CatalogSimple> getTemplateCatalogs(Map<String, Object> param) {
		return new FidmCatalogAction(param).getCatalogs();
	}

	public Catalog getTemplateCatalog(Map<String, Object> param) {
		return new FidmCatalogAction(param).getCatalog();
	}

	/**
	 * Write operations here return ExcelApiOutput, while read operations return typed objects or
	 * lists. The output object comes back from the action unchanged.
	 */
	public ExcelApiOutput saveTemplateCatalog(Map<String, Object> param) {
		return new FidmCatalogAction(param).saveCatalog();
	}

	public ExcelApiOutput deleteTemplateCatalog(Map<String, Object> param) {
		return new FidmCatalogAction(param).deleteCatalog();
	}

	public ExcelApiOutput moveTemplateCatalog(Map<String, Object> param) {
		return new FidmCatalogAction(param).moveCatalog();
	}

	/**
	 * Template operations go through FidmTemplateAction. Each call builds its own instance from
	 * the given map.
	 */
	public List<TemplateSimple> getTemplates(Map<String, Object> param) {
		return new FidmTemplateAction(param).getTemplates();
	}

	public Template getTemplate(Map<String, Object> param) {
		return new FidmTemplateAction(param).getTemplate();
	}

	public ExcelApiOutput setTemplateStatus(Map<String, Object> param) {
		return new FidmTemplateAction(param).setTemplateStatus();
	}

	public ExcelApiOutput saveTemplate(Map<String, Object> param) {
		return new FidmTemplateAction(param).saveTemplate();
	}

	public ExcelApiOutput deleteTemplate(Map<String, Object> param) {
		return new FidmTemplateAction(param).deleteTemplate();
	}

	/**
	 * Report reads and writes all go through a new FidmReportAction. createReport and saveReport
	 * are separate action methods, so creating and saving use different paths.
	 */
	public List<ReportSimple> getReports(Map<String, Object> param) {
		return new FidmReportAction(param).getReports();
	}

	public Report getReport(Map<String, Object> param) {
		return new FidmReportAction(param).getReport();
	}

	public ExcelApiOutput createReport(Map<String, Object> param) {
		return new FidmReportAction(param).createReport();
	}

	public ExcelApiOutput saveReport(Map<String, Object> param) {
		return new FidmReportAction(param).saveReport();
	}

	public ExcelApiOutput deleteReport(Map<String, Object> param) {
		return new FidmReportAction(param).deleteReport();
	}

	public ExcelApiOutput setReportFlowStatus(Map<String, Object> param) {
		return new FidmReportAction(param).setReportFlowStatus();
	}

	public ExcelApiOutput viewReport(Map<String, Object> param) {
		return new FidmReportAction(param).viewReport();
	}

	/**
	 * Chapter catalogs have their own action class, apart from the template catalogs handled by
	 * FidmCatalogAction.
	 */
	public List<ChapterCatalog> getChapterCatalogs(Map<String, Object> param) {
		return new FidmChapterCatalogAction(param).getChapterCatalogs();
	}

	public ExcelApiOutput saveChapterCatalog(Map<String, Object> param) {
		return new FidmChapterCatalogAction(param).saveChapterCatalog();
	}

	public ExcelApiOutput deleteChapterCatalog(Map<String, Object> param) {
		return new FidmChapterCatalogAction(param).deleteChapterCatalog();
	}

	public ExcelApiOutput moveChapterCatalog(Map<String, Object> param) {
		return new FidmChapterCatalogAction(param).moveChapterCatalog();
	}

	/**
	 * The repository chapter methods use FidmChapterRepositoryAction, while getChapters and
	 * getChapter further down use FidmChapterAction. Methods with similar names therefore reach
	 * different action classes.
	 */
	public List<ChapterSimple> getRepositoryChapters(Map<String, Object> param) {
		return new FidmChapterRepositoryAction(param).getChapters();
	}

	public Chapter getRepositoryChapter(Map<String, Object> param) {
		return new FidmChapterRepositoryAction(param).getChapter();
	}

	public ExcelApiOutput saveRepositoryChapter(Map<String, Object> param) {
		return new FidmChapterRepositoryAction(param).saveChapter();
	}

	public ExcelApiOutput deleteRepositoryChapter(Map<String, Object> param) {
		return new FidmChapterRepositoryAction(param).deleteChapter();
	}

	public ExcelApiOutput setRepositoryChapterEnable(Map<String, Object> param) {
		return new FidmChapterRepositoryAction(param).setEnableStatus();
	}

	/**
	 * Both preview methods return ExcelApiOutput, not a typed result, so the caller must read the
	 * payload from the output object.
	 */
	public ExcelApiOutput getChapterPreviewVarDim(Map<String, Object> param) {
		return new FidmChapterRepositoryAction(param).getChapterPreviewVarDim();
	}

	public ExcelApiOutput getChapterPreviewUrl(Map<String, Object> param) {
		return new FidmChapterRepositoryAction(param).getChapterPreviewUrl();
	}

	/**
	 * These chapter calls go to FidmChapterAction, which has separate save methods for reports and
	 * for templates.
	 */
	public List<ChapterSimple> getChapters(Map<String, Object> param) {
		return new FidmChapterAction(param).getChapters();
	}

	public Chapter getChapter(Map<String, Object> param) {
		return new FidmChapterAction(param).getChapter();
	}

	/**
	 * The choice between saving for a report and saving for a template is made by which facade
	 * method is called, not by a flag in the map.
	 */
	public ExcelApiOutput saveChapterForReport(Map<String, Object> param) {
		return new FidmChapterAction(param).saveChapterForReport();
	}

	public ExcelApiOutput saveChapterForTemplate(Map<String, Object> param) {
		return new FidmChapterAction(param).saveChapterForTemplate();
	}

	public ExcelApiOutput setChapterCheck(Map<String, Object> param) {
		return new FidmChapterAction(param).setChapterCheck();
	}

	public ExcelApiOutput moveChapter(Map<String, Object> param) {
		return new FidmChapterAction(param).moveChapter();
	}

	public ExcelApiOutput deleteChapter(Map<String, Object> param) {
		return new FidmChapterAction(param).deleteChapter();
	}

	public ExcelApiOutput setChapterCommitStatus(Map<String, Object> param) {
		return new FidmChapterAction(param).setCommitStatus();
	}

	public ExcelApiOutput setChapterEnableStatus(Map<String, Object> param) {
		return new FidmChapterAction(param).setEnableStatus();
	}

	/**
	 * Module catalogs come from FidmModuleAction.getCatalogs, not from either catalog action used
	 * above.
	 */
	public List<ModuleCatalog> getModuleCatalogs(Map<String, Object> param) {
		return new FidmModuleAction(param).getCatalogs();
	}

	public List<ModuleSimple> getModules(Map<String, Object> param) {
		return new FidmModuleAction(param).getModules();
	}

	public Module getModule(Map<String, Object> param) {
		return new FidmModuleAction(param).getModule();
	}

	public ExcelApiOutput setModuleStatus(Map<String, Object> param) {
		return new FidmModuleAction(param).setModuleStatus();
	}

	public ExcelApiOutput deleteModule(Map<String, Object> param) {
		return new FidmModuleAction(param).deleteModule();
	}

	/**
	 * Save-as goes through the module action like the other module operations. It builds a new
	 * action from the given map.
	 */
	public ExcelApiOutput saveAsModule(Map<String, Object> param) {
		return new FidmModuleAction(param).saveAsModule();
	}

	public ExcelApiOutput getPreViewData(Map<String, Object> param) {
		return new FidmModuleAction(param).getPreViewData();
	}
	
	/**
	 * Chart-based data results come from the module action, not from the FidmAction that serves
	 * getCharts.
	 */
	public ExcelApiOutput getDataResultByChart(Map<String, Object> param) {
		return new FidmModuleAction(param).getDataResultByChart();
	}

	/**
	 * Variable reads and writes use a new FidmVariableAction per call. There is no separate method
	 * to fetch a single variable.
	 */
	public List<Variable> getVariables(Map<String, Object> param) {
		return new FidmVariableAction(param).getVariables();
	}

	public ExcelApiOutput deleteVariable(Map<String, Object> param) {
		return new FidmVariableAction(param).deleteVariable();
	}

	public ExcelApiOutput saveVariable(Map<String, Object> param) {
		return new FidmVariableAction(param).saveVariable();
	}

	/**
	 * The data set methods below all build a new FidmDataSetAction from the map. Reads return
	 * typed lists, while status changes, deletes and previews return ExcelApiOutput.
	 */
	public List<DataSet> getDataSets(Map<String, Object> param) {
		return new FidmDataSetAction(param).getDataSets();
	}

	public ExcelApiOutput getDataSetParams(Map<String, Object> param) {
		return new FidmDataSetAction(param).getDataSetParams();
	}

	public ExcelApiOutput setDataSetStatus(Map<String, Object> param) {
		return new FidmDataSetAction(param).setDataSetStatus();
	}

	public ExcelApiOutput deleteDataSet(Map<String, Object> param) {
		return new FidmDataSetAction(param).deleteDataSet();
	}

	public ExcelApiOutput getDataSetPreviewVarDim(Map<String, Object> param) {
		return new FidmDataSetAction(param).getDataSetPreviewVarDim();
	}

	public ExcelApiOutput getDataSetPreviewData(Map<String, Object> param) {
		return new FidmDataSetAction(param).getDataSetPreviewData();
	}

	/**
	 * Returns the typed list from FidmDataSetAction as is, unlike the other preview calls that
	 * wrap their results in ExcelApiOutput.
	 */
	public List<DataSetMultiValue> getDataSetMultiValue(Map<String, Object> param) {
		return new FidmDataSetAction(param).getDataSetMultiValue();
	}
}
