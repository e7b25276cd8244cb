/*
 * Serves Excel-side requests about the disclosure datasets of one model: listing them, building
 * their link parameters, enabling or disabling them, deleting them, previewing their data and
 * reading their multi-value definitions. Each public method reads its inputs from the inherited
 * param map and modelId, queries the dataset entities, and returns DataSet DTOs or an
 * ExcelApiOutput carrying a success flag, data and message. getDataSetModels turns entity rows
 * into DataSet objects for both the listing and the status change. Deletion runs through
 * checkDelete, which walks a chain of reference checks and stops at the first one that fails.
 * Preview results of type 3 are reordered by sortByOriginalOrder.
 */
package kd.fi.bcm.formplugin.excel.action.fidm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.DataSetService;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.disclosure.Enums.AppCatalogTypeEnum;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureServiceHelper;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetExpressionHelper;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetServiceHelper;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.fidm.DataSet;
import kd.fi.bcm.formplugin.excel.dto.fidm.DataSetMultiValue;

/**
 * fidm 数据集信息处理
 */
public class FidmDataSetAction extends FidmAction {
	/**
	 * Keys into the request param map; the DataSetIds entry is read as a list by the status
	 * change.
	 */
	private final static String PARAM_DATASETID = "DataSetId";
	private final static String PARAM_CHAPTERID = "ChapterId";
	private final static String PARAM_TYPES = "Types";
	private final static String PARAM_STATUSES = "Statuses";
	private final static String PARAM_DATASETIDS = "DataSetIds";			// 数据集ID集合

	/**
	 * Field names on the fidm_dataset entity that are used both in filters and in getters.
	 */
	private final static String FIELD_MODEL = "discmodel";
	private final static String FIELD_CHAPTERID = "chapterid";
	private final static String FIELD_NUMBER = "number";
	private final static String FIELD_STATUS = "status";

	public FidmDataSetAction(Map<String, Object> param) {
		super(param);
	}

	/**
	 * @return 数据集的集合
	 */
	public List<DataSet> getDataSets() {
		// 判断权限
		if (!FidmPermissionHelper.checkFunctionPermission(modelId, "fidm_dataset_list", "47150e89000000ac")) {
			// This method throws instead of returning a failed ExcelApiOutput, so the caller
			// receives a business exception when the function permission is missing.
			throw new KDBizException(ResManager.loadKDString("您没有数据集的查询权限。", "FidmDataSetAction_11", "fi-bcm-formplugin"));
		}

		// 取入参
		long chapterId = LongUtil.toLong(param.get(PARAM_CHAPTERID));
		// Name is optional; a blank value adds no name filter.
		String name = StringUtils.getStringValue(param.get("Name"));

		// All filters are combined with AND: read/write data permission, model, chapter, then the
		// optional name, type and status filters.
		List<QFilter> qFilters = new ArrayList<>(7);
		qFilters.add(FidmPermissionHelper.getReadAndWritePermFilter(modelId, "fidm_dataset"));
		qFilters.add(new QFilter(FIELD_MODEL, "=", modelId));
		qFilters.add(new QFilter(FIELD_CHAPTERID, "=", chapterId));
		if (StringUtils.isNotEmpty(name)) {
			// Wraps the name in % so it matches anywhere in the text; for example "cash" matches
			// "Total cash flow".
			qFilters.add(new QFilter("name", "like", "%" + name + "%"));
		}

		// An empty type list adds no filter, so datasets of every type are returned; the status
		// list below works the same way.
		List<String> types = getList(PARAM_TYPES);
		if (!types.isEmpty()) {
			qFilters.add(new QFilter("type", "in", types));
		}

		List<String> statuses = getList(PARAM_STATUSES);
		if (!statuses.isEmpty()) {
			qFilters.add(new QFilter(FIELD_STATUS, "in", statuses));
		}

		// Selects exactly the fields getDataSetModels reads, including the creator and modifier
		// names through references.
		DynamicObjectCollection dataSetDatas = QueryServiceHelper.query(
				"fidm_dataset",
				"id,number,name,chapterid,type,status,scope,creator.name,createtime,modifier.name,modifytime",
				qFilters.toArray(new QFilter[0])
		);

		// The chapter id is passed on so that each DataSet also gets its link parameters when the
		// id is greater than zero.
		return getDataSetModels(dataSetDatas.toArray(new DynamicObject[0]), chapterId);
	}

	/**
	 * 获取链接参数。
	 * @return Json格式的链接参数。
	 */
	public ExcelApiOutput getDataSetParams() {
		// Starts as a failure and is switched to success only after the node has been built and
		// serialized.
		ExcelApiOutput output = new ExcelApiOutput(false);

		try {
			long chapterId = LongUtil.toLong(param.get(PARAM_CHAPTERID));
			long dataSetId = LongUtil.toLong(param.get(PARAM_DATASETID));
			JSONObject json = DisclosureServiceHelper.createDataSouceNode(modelId, chapterId, dataSetId);
			// Dates are written as yyyy-MM-dd HH:mm:ss, and SerializerFeature.EMPTY adds no extra
			// serializer features.
			output.setData(JSON.toJSONStringWithDateFormat(json, "yyyy-MM-dd HH:mm:ss", SerializerFeature.EMPTY));
			output.setSuccess(true);
		}
		catch (KDBizException ex) {
			output.setMessage(ex.getMessage());
		}

		return output;
	}

	/**
	 * 数据集启用/禁用处理。
	 */
	public ExcelApiOutput setDataSetStatus() {
		// 获取入参
		List<Long> dataSetIds = getList(PARAM_DATASETIDS);
		// Boolean.parseBoolean yields true only for "true" in any case, so a missing or unexpected
		// Status means disable.
		boolean enable = Boolean.parseBoolean(StringUtils.getStringValue(param.get("Status")));

		// Enabling and disabling are guarded by different permission items, and the one checked
		// depends on the requested direction.
		if (enable && !FidmPermissionHelper.checkFunctionPermission(modelId, "fidm_dataset_list", "4730fc5d000000ac")) {
			return new ExcelApiOutput(false, ResManager.loadKDString("您没有数据集的启用权限。", "FidmDataSetAction_8", "fi-bcm-formplugin"));
		}
		else if (!enable && !FidmPermissionHelper.checkFunctionPermission(modelId, "fidm_dataset_list", "47160c2b000000ac")) {
			return new ExcelApiOutput(false, ResManager.loadKDString("您没有数据集的禁用权限。", "FidmDataSetAction_9", "fi-bcm-formplugin"));
		}

		// 判断数据集是否存在
		DynamicObject[] dys = BusinessDataServiceHelper.load(dataSetIds.toArray(), EntityMetadataCache.getDataEntityType("fidm_dataset"));
		List<Long> ids = Arrays.stream(dys).map(x -> x.getLong("id")).collect(Collectors.toList());
		ExcelApiOutput output = new ExcelApiOutput(false);
		output.setData(new ArrayList<>(0));
		// If any requested id is missing, nothing is changed and the rows that were found are
		// returned without link params (chapter 0). For example, 3 ids requested with 2 loaded
		// gives 2 DataSets and the message.
		if (ids.isEmpty() || ids.size() < dataSetIds.size()) {
			output.setData(getDataSetModels(dys, 0));
			output.setMessage(ResManager.loadKDString("数据集已不存在。", "FidmDataSetAction_12", "fi-bcm-formplugin"));
			return output;
		}

		// Read once so every updated row gets the same modifier and timestamp.
		long userId = RequestContext.get().getCurrUserId();
		String userName = RequestContext.get().getUserName();
		Date now = TimeServiceHelper.now();

		// 判断数据集权限并启用/禁用
		boolean isModelManager = MemberPermHelper.isDiscModelAdmin(modelId, ApplicationTypeEnum.FIDM.getAppnum());
		List<String> errorMsgs = new ArrayList<>(ids.size());
		List<Long> hasWriteIds = new ArrayList<>(6);
		if (!isModelManager) {
			hasWriteIds = FidmPermissionHelper.getWritePermData(modelId, "fidm_dataset");
		}

		// Rows without write permission only add a message, while permitted rows are changed in
		// memory; status is stored as "1" or "0".
		for (DynamicObject dy : dys) {
			if (!isModelManager && !hasWriteIds.contains(dy.getLong("id"))) {
				errorMsgs.add(String.format(
						ResManager.loadKDString("您没有数据集【%1$s】的写权限。", "FidmDataSetAction_13", "fi-bcm-formplugin"),
						dy.getString("name")));
			}
			else {
				dy.set(FIELD_STATUS, enable ? "1" : "0");
				dy.set("modifier", userId);
				dy.set("modifytime", now);
			}
		}

		// A single unauthorized row aborts the batch: nothing is saved, including rows already
		// changed in memory, and the messages are joined with no separator.
		if (!errorMsgs.isEmpty()) {
			output.setMessage(String.join("", errorMsgs));
			return output;
		}

		// Saving happens before the DTOs are built, so the DTOs reflect the new status and modify
		// time.
		SaveServiceHelper.save(dys);
		List<DataSet> dataSets = getDataSetModels(dys, 0);
		for (DataSet ds : dataSets) {
			// The modifier name is taken from the request context, so the output shows the current
			// user as the modifier.
			ds.setModifier(userName);
		}

		output.setData(dataSets);
		output.setSuccess(true);
		return output;
	}

	/**
	 * 删除数据集。
	 */
	public ExcelApiOutput deleteDataSet() {
		// 获取入参
		long dataSetId = LongUtil.toLong(param.get(PARAM_DATASETID));

		// 判断数据集是否存在
		List<QFilter> qFilters = new ArrayList<>(3);
		// The model filter makes a dataset id from another model look missing, and checkDelete
		// then reports it as no longer existing.
		qFilters.add(new QFilter(FIELD_MODEL, "=", modelId));
		qFilters.add(new QFilter("id", "=", dataSetId));

		// The function permission is checked before any data query.
		if (!FidmPermissionHelper.checkFunctionPermission(modelId, "fidm_dataset_list", "4715e1f1000000ac")) {
			return new ExcelApiOutput(false, ResManager.loadKDString("您没有数据集的删除权限。", "FidmDataSetAction_10", "fi-bcm-formplugin"));
		}

		// queryOne returns null when nothing matches, and checkDelete handles that case first.
		DynamicObject dataSet = QueryServiceHelper.queryOne("fidm_dataset", "id,name,status", qFilters.toArray(new QFilter[0]));
		// An empty message means the dataset may be deleted.
		String msg = checkDelete(dataSet);
		if (StringUtils.isNotEmpty(msg)) {
			return new ExcelApiOutput(false, msg);
		}

		// 删除数据集
		Set<Long> ids = new HashSet<>(1);
		ids.add(dataSetId);
		DatasetServiceHelper.deleteDataSet(ids);

		// The deleted id is returned as the output payload.
		return new ExcelApiOutput(dataSetId);
	}

	/**
	 * 获取数据集预览变量和维度变量。
	 */
	public ExcelApiOutput getDataSetPreviewVarDim() {
		long dataSetId = LongUtil.toLong(param.get(PARAM_DATASETID));
		long chapterId = LongUtil.toLong(param.get(PARAM_CHAPTERID));

		// 变量和维度变量
		Map<String, Object> result = DatasetServiceHelper.getVarAndDimVars(modelId, dataSetId, chapterId, true);
		// The variable and dimension-variable map from the helper is returned unchanged.
		return new ExcelApiOutput(result);
	}

	/**
	 * 获取数据集预览数据。
	 */
	public ExcelApiOutput getDataSetPreviewData() {
		// 判断权限
		if (!FidmPermissionHelper.checkFunctionPermission(modelId, "fidm_dataset_list", "1C8UBNOYX9F0")) {
			return new ExcelApiOutput(false, ResManager.loadKDString("您没有数据集的预览权限。", "FidmDataSetAction_15", "fi-bcm-formplugin"));
		}

		ExcelApiOutput output = new ExcelApiOutput();
		long dataSetId = LongUtil.toLong(param.get(PARAM_DATASETID));
		// Type is required: a missing value throws NullPointerException, and a non-numeric one
		// throws NumberFormatException.
		int type = Integer.parseInt(param.get("Type").toString());

		// DimMembers is cast unchecked from the request map and passed straight to the data
		// service.
		Map<String, String> dimMembers = (Map<String, String>) param.get("DimMembers");
		Object result = null;
		try {
			// The expression is validated before fetching, and a KDException from either call ends
			// the request with its message.
			DatasetExpressionHelper.checkExpression(modelId, dataSetId);
			result = new DataSetService().getDataByDataSet(dataSetId,
					new HashMap<>(2), true, dimMembers, false);
		}
		catch (KDException ex) {
			output.setMessage(ex.getMessage());
			return output;
		}

		// 处理异常与返回
		if (result == null) {
			// The service may return null or an exception object instead of data, so each case is
			// mapped to a message here.
			output.setMessage(ResManager.loadKDString("查询不到结果。", "DataSetPreviewPlugin_6", "fi-bcm-formplugin"));
		}
		else if (result instanceof InvalidParamException) {
			// InvalidParamException is tested before the broader RuntimeException and Exception
			// branches so that its message is wrapped in the localized "cannot get data" text.
			Exception ex = (Exception) result;
			output.setMessage(String.format(ResManager.loadKDString("无法获取数据：“%s”。", "DataSetPreviewPlugin_11",
					"fi-bcm-formplugin"), ex.getMessage()));
		}
		else if (result instanceof RuntimeException) {
			output.setMessage(((RuntimeException) result).getMessage());
		}
		else if (result instanceof Exception) {
			output.setMessage(((Exception) result).getMessage());
		}
		else {
			// Only type 3 results are reordered by the multi-value sequence; every other type is
			// returned unchanged.
			if (type == 3) {
				output.setData(sortByOriginalOrder(dataSetId, result));
			}
			else {
				output.setData(result);
			}
			output.setSuccess(true);
		}

		return output;
	}

	/**
	 * 根据数据集对象实体数组，获取数据集对象模型。
	 */
	private List<DataSet> getDataSetModels(DynamicObject[] dys, long chapterId) {
		List<DataSet> dataSets = new ArrayList<>(dys.length);
		for (DynamicObject dy : dys) {
			DataSet dataSet = new DataSet();
			dataSet.setId(dy.getLong("id"));
			dataSet.setNumber(dy.getString(FIELD_NUMBER));
			dataSet.setName(dy.getString("name"));
			dataSet.setChapterId(dy.getLong("chapterid"));
			dataSet.setType(dy.getString("type"));
			// Status is stored as "1" or "0" and read back as a boolean.
			dataSet.setStatus(dy.getBoolean(FIELD_STATUS));
			dataSet.setScope(dy.getString("scope"));
			dataSet.setCreator(dy.getString("creator.name"));
			dataSet.setCreateTime(dy.getDate("createtime"));
			dataSet.setModifier(dy.getString("modifier.name"));
			dataSet.setModifyTime(dy.getDate("modifytime"));

			// Link parameters cost an extra node build per row, so they are created only for a
			// positive chapter id; setDataSetStatus passes 0 to skip them.
			if (chapterId > 0) {
				JSONObject json = DisclosureServiceHelper.createDataSouceNode(modelId, chapterId, dataSet.getId());
				dataSet.setParams(JSON.toJSONStringWithDateFormat(json, "yyyy-MM-dd HH:mm:ss", SerializerFeature.EMPTY));
			}
			dataSets.add(dataSet);
		}

		return dataSets;
	}

	/**
	 * 检查数据集是否能删除。
	 */
	private String checkDelete(DynamicObject dataSet) {
		// Checks run in order: existence, write permission, enabled status, multi-value reference,
		// component library, then chapter use, and the first failure wins.
		if (dataSet == null) {
			return ResManager.loadKDString("数据集已不存在。", "FidmDataSetAction_12", "fi-bcm-formplugin");
		}

		long dataSetId = dataSet.getLong("id");
		String dataSetName = dataSet.getString("name");
		boolean status = dataSet.getBoolean(FIELD_STATUS);

		// 是否有权限
		if (!FidmPermissionHelper.hasWritePerm(modelId, "fidm_dataset", dataSetId)) {
			return String.format(ResManager.loadKDString("您没有数据集【%1$s】的写权限。", "FidmDataSetAction_13", "fi-bcm-formplugin"), dataSetName);
		}

		// 是否未启用
		if (status) {
			// Only disabled datasets can be deleted.
			return String.format(
					ResManager.loadKDString("已启用的数据集不可删除。", "FidmDataSetAction_14", "fi-bcm-formplugin"),
					dataSetName);
		}

		// 未被其它地方引用
		DynamicObject multiDataSet = QueryServiceHelper.queryOne(
				"fidm_dataset_multivalue",
				"id,dataset.name",
				new QFilter("single.dataset", "=", dataSetId).toArray()
		);
		// The dataset is blocked when any multi-value dataset uses it as its single dataset.
		if (multiDataSet != null) {
			return String.format(
					ResManager.loadKDString("数据集【%1$s】被多值数据集【%2$s】引用，无法删除。", "FidmDataSetAction_1", "fi-bcm-formplugin"),
					dataSetName,
					multiDataSet.getString("dataset.name")
			);
		}

		// 未被组件库引用
		DynamicObject module = QueryServiceHelper.queryOne(
				"fidm_modulerepository",
				"id,number,name,catalog.id",
				new QFilter[]{new QFilter("datasetid", "=", dataSetId)}
		);
		// A dataset that no component-library module points to is deletable.
		if (module == null) {
			return StringUtils.getEmpty();
		}
		long moduleCatalogId = module.getLong("catalog.id");
		// The module blocks deletion only when its catalog id is positive and that catalog still
		// exists.
		if (moduleCatalogId > 0 && QueryServiceHelper.exists("fidm_modulecatalog", moduleCatalogId)) {
			return String.format(
					ResManager.loadKDString("数据集【%1$s】被组件库引用，无法删除。", "FidmDataSetAction_2", "fi-bcm-formplugin"),
					dataSetName);
		}

		// 未被章节使用
		long moduleId = module.getLong("id");
		DynamicObject chapter = QueryServiceHelper.queryOne(
				"fidm_chapter",
				"id,name,number,entryentity,template.id,template.name,template.templatecatalog.catalogtype,group.id",
				new QFilter[]{new QFilter("entryentity.module", "=", moduleId)}
		);
		// The first chapter whose entries use the module decides the outcome.
		if (chapter != null && chapter.getLong("id") > 0) {
			// 被报告模板或分析设计引用
			if (chapter.getLong("template.id") > 0) {
				String catalogtype = chapter.getString("template.templatecatalog.catalogtype");
				// A FIDM catalog means a report template and a FAR catalog means an analysis
				// design; other catalog types fall through to the group and report checks.
				if (AppCatalogTypeEnum.FIDM_CATALOG.getType().equals(catalogtype)) {
					return String.format(ResManager.loadKDString("数据集【%1$s】被报告模板【%2$s】引用，无法删除。", "FidmDataSetAction_4", "fi-bcm-formplugin"), dataSetName,
							chapter.getString("template.name")
					);
				}
				else if (AppCatalogTypeEnum.FAR_CATALOG.getType().equals(catalogtype)) {
					return String.format(ResManager.loadKDString("数据集【%1$s】被分析设计【%2$s】引用，无法删除。", "FidmDataSetAction_5", "fi-bcm-formplugin"), dataSetName,
							chapter.getString("template.name")
					);
				}
			}

			// 被章节库引用
			if (chapter.getLong("group.id") > 0) {
				// A chapter that belongs to a chapter group blocks deletion.
				return String.format(ResManager.loadKDString("数据集【%1$s】被章节库【%2$s】引用，无法删除。", "FidmDataSetAction_6",
						"fi-bcm-formplugin"), dataSetName, chapter.getString("name"));
			}

			// 被我的报告使用
			DynamicObject report = QueryServiceHelper.queryOne(
					"fidm_report",
					"id,name,entryentity,entryentity.chapter",
					new QFilter[] {
							new QFilter("entryentity.chapter", "=", chapter.getLong("id"))
					}
			);

			// Any report with an entry that points at the chapter blocks deletion.
			if (report != null) {
				return String.format(ResManager.loadKDString("数据集【%1$s】被我的报告【%2$s】引用，无法删除。", "FidmDataSetAction_7", "fi-bcm-formplugin"), dataSetName, report.getString("name"));
			}

			// The chapter is used by no template, group or report, so deletion is allowed.
			return StringUtils.getEmpty();
		}

		// Reached when a module references the dataset, its catalog is missing or zero, and no
		// chapter uses it; deletion is still refused with a generic message.
		return ResManager.loadKDString("该数据集已被引用，暂无法删除。", "FidmDataSetAction_3", "fi-bcm-formplugin");
	}

	/**
	 * 结果排序为设置的维度顺序
	 */
	private Map<String, Object> sortByOriginalOrder(long dataSetId, Object result) {
		// A null result gives an empty map.
		if (result == null) {
			return new HashMap<>(0);
		}

		Map<String, Object> map = (Map<String, Object>) result;

		QFilter qFilter = new QFilter("dataset", "=", dataSetId);
		// Multi-value rows are fetched ordered by desq, which defines the target key order.
		DynamicObjectCollection dataSetDatas = QueryServiceHelper.query("fidm_dataset_multivalue", "number", qFilter.toArray(), "desq");
		// With no multi-value rows, the original map is returned unchanged.
		if (dataSetDatas == null || dataSetDatas.isEmpty()) {
			return map;
		}

		List<String> originalOrderNumberList = dataSetDatas.stream()
				.map(e -> e.getString("number"))
				.collect(Collectors.toList());

		// LinkedHashMap keeps insertion order, so the keys follow the desq order.
		Map<String, Object> linkedHashMap = new LinkedHashMap<>(map.size());
		for (String number : originalOrderNumberList) {
			// Keys missing from the result are skipped, and result keys with no multi-value row
			// are dropped. For example, rows a, b, c and the result {c:1, a:2, x:3} give {a:2,
			// c:1}.
			if (!map.containsKey(number)) {
				continue;
			}
			linkedHashMap.put(number, map.get(number));
		}
		return linkedHashMap;
	}

	/**
	 * 获取多值数据维度
	 */
	public List<DataSetMultiValue> getDataSetMultiValue() {
		long dataSetId = LongUtil.toLong(param.get(PARAM_DATASETID));

		QFilter qFilter = new QFilter("dataset", "=", dataSetId);
		// No order is requested here, so the list follows query order and not desq; each DTO
		// carries desq so the caller can sort.
		DynamicObjectCollection multiValues = QueryServiceHelper.query(
				"fidm_dataset_multivalue",
				"id,number,name,formulatype,formulatext,single.id,desq",
				qFilter.toArray()
		);

		List<DataSetMultiValue> values = new ArrayList<>(multiValues.size());
		for (DynamicObject multi : multiValues) {
			DataSetMultiValue value = new DataSetMultiValue();
			value.setId(multi.getLong("id"));
			value.setNumber(multi.getString("number"));
			value.setName(multi.getString("name"));
			value.setFormulaType(multi.getString("formulatype"));
			value.setFormulaText(multi.getString("formulatext"));
			// The id of the referenced single dataset; queryOne in checkDelete looks up this
			// reference, single.dataset, to block deletion.
			value.setDataSetSingleId(multi.getLong("single.id"));
			value.setDseq(multi.getInt("desq"));
			values.add(value);
		}

		return values;
	}
}
