/*
 * Imports common adjustment-entry templates (paper templates of the PRTADJUST type) from import
 * rows, matched on model plus template number. validateBillData returns a message for the first
 * problem in a row. getDbOld finds an existing template with the same model, number and type.
 * buildInsertDynamicObject and buildUpdateDynamicObject return the template objects to persist,
 * and both share initTmplData. That method rewrites the common-dimension, spread-dimension and
 * effective-period entries and stores a serialized SpreadManager grid built from the row's data
 * lines. Scenario links are separate bcm_tmplscenario records tied to a template by its group id,
 * and they are saved inside the build methods themselves.
 */
package kd.fi.bcm.formplugin.adjust.importplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.papertemplate.PaperTmplExpImpHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.papertemplate.PaperTemplateStatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.NumberUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.adjust.model.AdjustSpreadActionHandlerProxy;
import kd.fi.bcm.formplugin.adjust.model.AreaPositionManger;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;
import kd.fi.bcm.formplugin.util.EffectiveYearPeriodUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 通用分录模板批量导入插件
 */
public class AdjComTplBatchImportPlugin extends AbsCommonImport {
	
	/**
	 * Key of the model field; together with the number key it forms the default key fields used to
	 * match an existing template.
	 */
	public static final String DEFAULT_SELECTED_FIELD_MODEL = "model";
	public static final String DEFAULT_SELECTED_FIELD_NUMBER = "number";
	
	/**
	 * Offers model and template number as the selectable key fields, with localized labels and the
	 * values of the two constants above.
	 */
	@Override
	public List<ComboItem> getOverrideFieldsConfig() {
		return Lists.newArrayList(
				new ComboItem(ResManager.getLocaleString("体系", "AdjComTplBatchImportPlugin_2", "fi-bcm-formplugin"), DEFAULT_SELECTED_FIELD_MODEL),
				new ComboItem(ResManager.getLocaleString("模板编码", "AdjComTplBatchImportPlugin_1", "fi-bcm-formplugin"), DEFAULT_SELECTED_FIELD_NUMBER)
		);
	}
	
	/**
	 * Joins the two keys as "model,number", so both are preselected as the match key.
	 */
	@Override
	public String getDefaultKeyFields() {
		return DEFAULT_SELECTED_FIELD_MODEL + "," + DEFAULT_SELECTED_FIELD_NUMBER;
	}
	
	public List<String> getDefaultLockUIs() {
		// 不允许取消，强制设置是体系+模板编码
		return Lists.newArrayList("keyfields");
	}
	
	/**
	 * Checks one import row in a fixed order and returns the first failure message, or empty when
	 * every check passes. Model, catalog, currency, scenario, dimension and member numbers are all
	 * resolved against the row's own model. The effective rows are last and are handed to
	 * EffectiveYearPeriodUtil for its checks.
	 */
	@Override
	protected Optional<String> validateBillData(ImportBillData bill) {
		String modelShowNumber = ImportHelper.getImportBillProp(bill, "model.shownumber").toString();
		String modelNumber = MemberReader.findModelNumberByShowNum(modelShowNumber);
		Long modelId = MemberReader.findModelIdByNum(modelNumber);
		// Only the resolved model number is tested here; modelId was looked up from it before this
		// check and is not tested on its own.
		if (StringUtils.isEmpty(modelNumber)) {
			return Optional.of(ResManager.loadKDString("系统中不存在导入的体系编码。", "AdjComTplBatchImportPlugin_3", "fi-bcm-formplugin"));
		}
		
		ImportOperateType importType = ImportHelper.getImportType(this.ctx);
		// Only the add-new mode treats an existing template with the same model, number and
		// adjustment type as an error; other modes skip this check.
		if (ImportOperateType.NEW == importType) {
			String number = ImportHelper.getImportBillProp(bill, "number").toString();
			if (QueryServiceHelper.exists("bcm_papertemplate",
					new QFilter[]{new QFilter("model", "=", modelId),
							new QFilter("number", "=", number),
							new QFilter("templatetype", "=", TemplateCatalogEnum.PRTADJUST.getTemplatetype())})) {
				return Optional.of(String.format(ResManager.loadKDString("体系[%1$s]中已存在编码为[%2$s]的通用分录模板。", "AdjComTplBatchImportPlugin_8", "fi-bcm-formplugin"), modelNumber, number));
			}
		}
		
		String executeorder = ImportHelper.getImportBillProp(bill, "executeorder").toString();
		// A blank order is allowed. Otherwise it must parse as a number and lie in (0, 99999]: "0"
		// fails because ZERO.compareTo(0) is 0, "99999" passes, and "100000" fails. Non-numeric
		// text such as "abc" fails isCreatable before any BigDecimal is built, so no parse
		// exception is thrown.
		if (!StringUtils.isBlank(executeorder) && (!NumberUtils.isCreatable(executeorder) || new BigDecimal(99999).compareTo(new BigDecimal(executeorder)) < 0 || BigDecimal.ZERO.compareTo(new BigDecimal(executeorder)) >= 0)) {
			return Optional.of(ResManager.loadKDString("模板的执行顺序只能填写1-99999。", "AdjComTplBatchImportPlugin_9", "fi-bcm-formplugin"));
		}
		
		String catalogNum = ImportHelper.getImportBillProp(bill, "templatecatalog.number").toString();
		DynamicObject catalogDyn = getCatalogDyn(modelId, catalogNum);
		// The catalog must exist in this model, and its long number must map to the adjustment
		// catalog type. A catalog of another template family gets the same not-found message.
		if(catalogDyn == null || TemplateCatalogEnum.PRTADJUST != PaperTemplateService.getCatalogEnumByLongnumber(catalogDyn.getString("longnumber"))) {
			return Optional.of(ResManager.loadKDString("系统中不存在导入的模板分类编码。", "AdjComTplBatchImportPlugin_4", "fi-bcm-formplugin"));
		}
		
		String cvtbeforecurrency = ImportHelper.getImportBillProp(bill, "cvtbeforecurrency").toString();
		// The pre-conversion currency is optional; only a filled number must match a currency
		// member of the model.
		if (!StringUtils.isBlank(cvtbeforecurrency)) {
			IDNumberTreeNode currency = MemberReader.findCurrencyMemberByNum(modelNumber, cvtbeforecurrency);
			if (IDNumberTreeNode.NotFoundTreeNode == currency) {
				return Optional.of(String.format(ResManager.loadKDString( "系统中不存在编码为[%s]的币别。", "AdjComTplBatchImportPlugin_10", "fi-bcm-formplugin"), cvtbeforecurrency));
			}
		}
		
		// Scenario numbers go into a set so each distinct number is checked once in a single call;
		// a non-blank result is put into the message as the missing number.
		Set<String> sceneNumSet = new HashSet<>(16);
		JSONArray sceneArray = bill.getData().getJSONArray("tmplscenario");
		if (sceneArray != null && sceneArray.size() > 0) {
			for (int i = 0; i < sceneArray.size(); i++) {
				JSONObject scene = sceneArray.getJSONObject(i);
				sceneNumSet.add(scene.getJSONObject("scenario").getString("number"));
			}
		}
		if (!CollectionUtils.isEmpty(sceneNumSet)) {
			String notExistNumber = PaperTmplExpImpHelper.getNotExistNumber(modelNumber, PresetConstant.SCENE_DIM, sceneNumSet);
			if (!StringUtils.isBlank(notExistNumber)) {
				return Optional.of(String.format(ResManager.loadKDString("系统中不存在编码为[%s]的情景。", "AdjComTplBatchImportPlugin_5", "fi-bcm-formplugin"), notExistNumber));
			}
		}
		
		// Spread (column) dimensions other than Entity; they drive the per-line member checks
		// below, matching the dimension columns createSpreadManager builds.
		List<Dimension> dimList = new ArrayList<>(16);
		
		JSONArray spreadmembentry = bill.getData().getJSONArray("spreadmembentry");
		if (spreadmembentry != null && spreadmembentry.size() > 0) {
			for (int i = 0; i < spreadmembentry.size(); i++) {
				String dimNum = spreadmembentry.getJSONObject(i).getJSONObject("spreaddimension").getString("number");
				Dimension dim = getDimension(modelId, dimNum);
				if(dim == null) {
					return Optional.of(String.format(ResManager.loadKDString( "系统中不存在编码为[%s]的维度。", "AdjComTplBatchImportPlugin_6", "fi-bcm-formplugin"), dimNum));
				}
				// Entity must exist like any other dimension but is kept out of dimList, since its
				// grid column gets no member from the file; the comparison ignores case.
				if(!"Entity".equalsIgnoreCase(dimNum)) {
					dimList.add(dim);
				}
			}
		}
		
		JSONArray commembentry = bill.getData().getJSONArray("commembentry");
		if (commembentry != null && commembentry.size() > 0) {
			for (int i = 0; i < commembentry.size(); i++) {
				JSONObject item = commembentry.getJSONObject(i);
				String dimNum = item.getJSONObject("comdimension").getString("number");
				String memberNum = item.getString("commembnumber");
				// Common-dimension entries: a blank member number is accepted by checkExistMember,
				// while a filled one must exist in the named dimension.
				Optional<String> msg = checkExistMember(modelNumber, dimNum, memberNum);
				if(msg.isPresent()) {
					return msg;
				}
			}
		}
		
		JSONArray dataArray = bill.getData().getJSONArray("data");
		if (dataArray != null && dataArray.size() > 0) {
			for (int i = 0; i < dataArray.size(); i++) {
				JSONObject item = dataArray.getJSONObject(i);
				// Only columns found in the file are checked. A row that lacks a dimension column
				// passes here, and createSpreadManager leaves that cell unset.
				for (Dimension dim : dimList) {
					// The line's JSON key is the dimension's mapped field if set, else its number,
					// lower-cased in the English locale; for example, a dimension numbered Account
					// with no mapped field is read from key "account".
					String fieldKey = (StringUtils.isBlank(dim.getFieldmapped()) ? dim.getNumber() : dim.getFieldmapped()).toLowerCase(Locale.ENGLISH);
					JSONObject dimObj = item.getJSONObject(fieldKey);
					// 目标主体字段在excel中不一定有
					if(dimObj != null) {
						Optional<String> msg = checkExistMember(modelNumber, dim.getNumber(), dimObj.getString("number"));
						if(msg.isPresent()) {
							return msg;
						}
					}
				}
			}
		}
		
		// Effective rows: applytype and yearscope are required, and yearscope "1" (all years, per
		// its message) may not carry a year.
		JSONArray effective = bill.getData().getJSONArray("effective");
		if (effective != null && effective.size() > 0) {
			// Rows are grouped by (applytype, year number, yearscope), with the period numbers of
			// each group as values; HashMultimap keeps a repeated period in a group only once. For
			// example, rows (A, Y1, 2, P1) and (A, Y1, 2, P2) become one key holding {P1, P2}.
			Multimap<Tuple<String, String, String>, String> allData = HashMultimap.create();
			for (int i = 0; i < effective.size(); i++) {
				JSONObject item = effective.getJSONObject(i);
				if (StringUtils.isBlank(item.getString("applytype"))) {
					return Optional.of(ResManager.loadKDString("适用类型不能为空。", "AdjComTplBatchImportPlugin_11", "fi-bcm-formplugin"));
				}
				String yearscope = item.getString("yearscope");
				if (StringUtils.isBlank(yearscope)) {
					return Optional.of(ResManager.loadKDString("财年范围不能为空。", "AdjComTplBatchImportPlugin_12", "fi-bcm-formplugin"));
				}
				
				JSONObject yearObj = item.getJSONObject("effectiveyear");
				// A missing year object is treated as a blank year number.
				String yearNum = yearObj == null ? "" : yearObj.getString("number");
				if (!StringUtils.isBlank(yearNum) && "1".equals(yearscope)) {
					return Optional.of(ResManager.loadKDString("财年范围是所有财年时，有效财年必须为空。", "AdjComTplBatchImportPlugin_13", "fi-bcm-formplugin"));
				}
				Tuple<String, String, String> rowKey = Tuple.create(item.getString("applytype"), yearNum, yearscope);
				
				JSONObject periodObj = item.getJSONObject("effectiveperiod");
				String periodNum = periodObj == null ? "" : periodObj.getString("number");
				
				allData.put(rowKey, periodNum);
			}
			// 检测有效期间是否合法
			EffectiveYearPeriodUtil.getEffectiveInfo(buildDoc(modelId, modelNumber, allData));
		}

		return Optional.empty();
	}
	
	/**
	 * Builds, without saving, the entry rows of a bcm_expire_date_f7 object: one row per grouped
	 * key. Each row holds the year resolved to its bcm_fymembertree object and each period number
	 * resolved to a period member id. All year numbers are loaded in one cached query, and if two
	 * year objects share a number the later one wins in the map.
	 */
	private DynamicObjectCollection buildDoc(Long modelId, String modelNumber, Multimap<Tuple<String, String, String>, String> allData) {
		DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_expire_date_f7");
		DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
		Set<String> yearNumSet = allData.keySet().stream().map(e -> e.p2).collect(Collectors.toSet());
		Map<String, DynamicObject> yearMap = BusinessDataServiceHelper.loadFromCache("bcm_fymembertree",
				new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "in", yearNumSet)}).values().stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v, (e1, e2) -> e2));
		
		// 构造dyn
		for (Tuple<String, String, String> rowKey : allData.keySet()) {
			DynamicObject row = entryentity.addNew();
			// 适用类型
			row.set("applytypecol", rowKey.p1);
			// 财年
			row.set("yearcol", yearMap.get(rowKey.p2));
			// 适用范围
			row.set("yearscopecol", rowKey.p3);
			
			DynamicObjectCollection periods = row.getDynamicObjectCollection("periodcol");
			for (String periodNum : allData.get(rowKey)) {
				DynamicObject periodDyn = periods.addNew();
				IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(modelNumber, periodNum);
				periodDyn.set("pkid", periodNode.getId());
			}
		}
		return entryentity;
	}
	
	/**
	 * Returns a not-found message naming the dimension and member. Returns empty when the member
	 * number is blank or the member exists, so blank means "not filled" rather than an error.
	 */
	private Optional<String> checkExistMember(String modelNumber, String dimNum, String memberNum){
		if(StringUtils.isBlank(memberNum)) {
			return Optional.empty();
		}
		IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNum, memberNum);
		if (IDNumberTreeNode.NotFoundTreeNode == node) {
			return Optional.of(String.format(ResManager.loadKDString("系统维度[%1$s]中不存在编码为[%2$s]的成员。", "AdjComTplBatchImportPlugin_7", "fi-bcm-formplugin"), dimNum, memberNum));
		}
		return Optional.empty();
	}
	
	/**
	 * 获取模板分类
	 */
	private DynamicObject getCatalogDyn(Long modelId, String catalogNum) {
		// Cached per thread under a key built from catalog number and model id, so validation and
		// initTmplData for the same row share one query.
		return (DynamicObject) ThreadCache.get("PaperTemplateCatalogCache-" + catalogNum + modelId, () -> {
			return QueryServiceHelper.queryOne("bcm_papertemplatecatalog", "id,longnumber", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", catalogNum)});
		});
	}
	
	/**
	 * 用于判断是否重复，从而转到更新。这里针对体系和模板编码
	 */
	@Override
	protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {
		Long modelId = getModelId(rowData);
		String number = ImportHelper.getImportBillProp(rowData, "number").toString();
		// The match also filters on the adjustment template type, so a template with the same
		// model and number but another type is not returned as existing.
		DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("bcm_papertemplate",
				new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number),
						new QFilter("templatetype", "=", TemplateCatalogEnum.PRTADJUST.getTemplatetype())});
		if (dyn != null) {
			return Optional.of(dyn);
		}
		return Optional.empty();
	}
	
	/**
	 * Resolves the row's model show number to a model id the same way validateBillData does; each
	 * build step calls it again rather than keeping the id.
	 */
	private Long getModelId(ImportBillData rowData){
		String modelShowNumber = ImportHelper.getImportBillProp(rowData, "model.shownumber").toString();
		String modelNumber = MemberReader.findModelNumberByShowNum(modelShowNumber);
		Long modelId = MemberReader.findModelIdByNum(modelNumber);
		return modelId;
	}
	
	/**
	 * 新增数据
	 */
	@Override
	protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
		List<DynamicObject> tmplList = new ArrayList<>(16);
		List<DynamicObject> tmplSceneList = new ArrayList<>(16);
		for (ImportBillData bill : billDataList) {
			DynamicObject tmplDyn = BusinessDataServiceHelper.newDynamicObject("bcm_papertemplate");
			// Each new template gets a fresh global id as its group; createTmplScenario below
			// reads it back from tmplDyn, so group must be set first.
			tmplDyn.set("group", GlobalIdUtil.genGlobalLongId());
			tmplDyn.set("creator", RequestContext.get().getCurrUserId());
			tmplDyn.set("createtime", new Date());
			initTmplData(tmplDyn, bill);
			tmplList.add(tmplDyn);
			tmplSceneList.addAll(createTmplScenario(bill, tmplDyn.getLong("group")));
		}
		// Scenario links are saved here directly, while the templates themselves are only
		// returned; an empty scenario list skips the save.
		if (!CollectionUtils.isEmpty(tmplSceneList)) {
			SaveServiceHelper.save(tmplSceneList.toArray(new DynamicObject[0]));
		}
		return tmplList.toArray(new DynamicObject[0]);
	}
	
	@Override
	protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
		Set<Long> groupIds = new HashSet<>(16);
		List<DynamicObject> tmplList = new ArrayList<>(16);
		List<DynamicObject> tmplSceneList = new ArrayList<>(16);
		for (ImportBillData bill : billDataList) {
			// 清除分录表数据
			DynamicObject tmplDyn = (DynamicObject) bill.getData().get("existingRecordDy");
			tmplDyn.set("spreadjson",null);
			groupIds.add(tmplDyn.getLong("group"));
			initTmplData(tmplDyn, bill);
			tmplList.add(tmplDyn);
			tmplSceneList.addAll(createTmplScenario(bill, tmplDyn.getLong("group")));
		}
		// Old scenario links of all updated groups are deleted after the new ones are built but
		// before they are saved, so the save below is not undone. The model filter comes from the
		// first bill, so billDataList must hold at least one bill.
		DeleteServiceHelper.delete("bcm_tmplscenario", new QFilter[]{new QFilter("model", "=", getModelId(billDataList.get(0))),
				new QFilter("groupid", "in", groupIds), new QFilter("type", "=", PaperTemplateTypeEnum.PRTADJUST.getCode())});
		if (!CollectionUtils.isEmpty(tmplSceneList)) {
			SaveServiceHelper.save(tmplSceneList.toArray(new DynamicObject[0]));
		}
		return tmplList.toArray(new DynamicObject[0]);
	}
	
	/**
	 * Fills every imported field of tmplDyn and rebuilds its three entry collections after
	 * clearing them, so it serves both new and existing templates. The catalog lookup expects the
	 * catalog to exist, as validateBillData ensures.
	 */
	private void initTmplData(DynamicObject tmplDyn, ImportBillData bill) {
		Long modelId = getModelId(bill);
		String modelNumber = MemberReader.findModelNumberById(modelId);
		
		tmplDyn.set("model",modelId);
		tmplDyn.set("number",ImportHelper.getImportBillProp(bill, "number").toString());
		tmplDyn.set("name", LocaleString.fromMap((Map<String, String>) ImportHelper.getImportBillProp(bill, "name")));
		tmplDyn.set("templatecatalog", getCatalogDyn(modelId,
				ImportHelper.getImportBillProp(bill, "templatecatalog.number").toString()).getLong("id"));
		tmplDyn.set("templatetype",TemplateCatalogEnum.PRTADJUST.getTemplatetype());
		// A blank execute order passes validation and is left unset here.
		String executeorder = ImportHelper.getImportBillProp(bill, "executeorder").toString();
		if (!StringUtils.isBlank(executeorder)) {
			tmplDyn.set("executeorder",new BigDecimal(executeorder));
		}
		tmplDyn.set("description",ImportHelper.getImportBillProp(bill, "desc").toString());
		tmplDyn.set("bussnesstype",ImportHelper.getImportBillProp(bill, "bussnesstype").toString());
		tmplDyn.set("linkcreatetype",ImportHelper.getImportBillProp(bill, "linkcreatetype").toString());
		tmplDyn.set("balancetype",ImportHelper.getImportBillProp(bill, "balancetype").toString());
		tmplDyn.set("journaltype",ImportHelper.getImportBillProp(bill, "journaltype").toString());
		tmplDyn.set("multiplecurrency",ImportHelper.getImportBillProp(bill, "multiplecurrency").toString());
		tmplDyn.set("cvtbeforecurrency",
				MemberReader.findCurrencyMemberByNum(modelNumber, ImportHelper.getImportBillProp(bill, "cvtbeforecurrency").toString()).getId());
		tmplDyn.set("modifytime",new Date());
		tmplDyn.set("modifier",RequestContext.get().getCurrUserId());
		// Imported templates are stored with the disabled status, whether new or updated.
		tmplDyn.set("status", PaperTemplateStatusEnum.DISABLE.getStatusValue());
		
		// 通用维度-录入值
		JSONArray commembentry = bill.getData().getJSONArray("commembentry");
		DynamicObjectCollection comDoc = tmplDyn.getDynamicObjectCollection("commembentry");
		// Clearing first makes an update replace, not append to, the stored common-dimension rows.
		comDoc.clear();
		// 预设值值的存储
		createComDim(modelId, modelNumber, 1, comDoc.addNew(), DimEntityNumEnum.SCENARIO.getNumber(), null);
		createComDim(modelId, modelNumber, 2, comDoc.addNew(), DimEntityNumEnum.YEAR.getNumber(), null);
		createComDim(modelId, modelNumber, 3, comDoc.addNew(), DimEntityNumEnum.PERIOD.getNumber(), null);
		
		if (commembentry != null && commembentry.size() > 0) {
			for (int i = 0; i < commembentry.size(); i++) {
				// The row is added before createComDim runs, so a dimension that does not resolve
				// still leaves an empty row in the entry.
				DynamicObject comDyn = comDoc.addNew();
				JSONObject item = commembentry.getJSONObject(i);
				String dimNum = item.getJSONObject("comdimension").getString("number");
				String memberNum = item.getString("commembnumber");
				// 前3行为预设维度，从第4行开始
				createComDim(modelId, modelNumber, i + 4, comDyn, dimNum, memberNum);
			}
		}
		
		// 维度字段存储
		DynamicObjectCollection spreadDoc = tmplDyn.getDynamicObjectCollection("spreadmembentry");
		spreadDoc.clear();
		JSONArray spreadmembentry = bill.getData().getJSONArray("spreadmembentry");
		if (spreadmembentry != null && spreadmembentry.size() > 0) {
			for (int i = 0; i < spreadmembentry.size(); i++) {
				// Spread entries are numbered from 1 in file order; here too the row is added
				// before the dimension is resolved.
				DynamicObject spreadDyn = spreadDoc.addNew();
				String dimNum = spreadmembentry.getJSONObject(i).getJSONObject("spreaddimension").getString("number");
				Dimension dim = getDimension(modelId, dimNum);
				if(dim != null) {
					spreadDyn.set("seq", i+1);
					spreadDyn.set("spreaddimension", dim.getId());
					spreadDyn.set("spreadentitysign", dim.getMemberEntityNumber());
				}
			}
		}
		
		DynamicObjectCollection effectiveDoc = tmplDyn.getDynamicObjectCollection("effective");
		effectiveDoc.clear();
		JSONArray effective = bill.getData().getJSONArray("effective");
		if (effective != null && effective.size() > 0) {
			initEffectiveData(modelNumber, effectiveDoc, effective);
		}
		
		// 列数据存储
		SpreadManager sm = createSpreadManager(bill, modelId, modelNumber);
		// The grid is stored as the serialized bytes of the SpreadManager.
		tmplDyn.set("data", ObjectSerialUtil.toByteSerialized(sm));
	}
	
	/**
	 * Copies each effective row. Year and period ids are set only when their numbers resolve to
	 * members, so an unresolved year or period number leaves that field unset.
	 */
	private void initEffectiveData(String modelNumber, DynamicObjectCollection effectiveDoc, JSONArray effective) {
		for (int i = 0; i < effective.size(); i++) {
			JSONObject item = effective.getJSONObject(i);
			JSONObject yearObj = item.getJSONObject("effectiveyear");
			String yearNum = yearObj == null ? "" : yearObj.getString("number");
			JSONObject periodObj = item.getJSONObject("effectiveperiod");
			String periodNum = periodObj == null ? "" : periodObj.getString("number");
			
			DynamicObject row = effectiveDoc.addNew();
			row.set("applytype",item.getString("applytype"));
			
			IDNumberTreeNode fyNode = MemberReader.findFyMemberByNum(modelNumber, yearNum);
			if (IDNumberTreeNode.NotFoundTreeNode != fyNode) {
				row.set("effectiveyear", fyNode.getId());
			}
			
			row.set("yearscope",item.getString("yearscope"));
			IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(modelNumber, periodNum);
			if (IDNumberTreeNode.NotFoundTreeNode != periodNode) {
				row.set("effectiveperiod", periodNode.getId());
			}
		}
	}
	
	/**
	 * Fills one common-dimension row with seq, dimension id and the dimension's member entity
	 * number; the member id is written only when a member number is given. An unknown dimension
	 * leaves the row untouched.
	 */
	private void createComDim(Long modelId, String modelNumber,
								 int seq, DynamicObject comDyn, String dimNum,
								 String memberNum) {
		Dimension dimension = getDimension(modelId, dimNum);
		if(dimension == null) {
			return;
		}
		comDyn.set("seq", seq);
		comDyn.set("comdimension", dimension.getId());
		comDyn.set("comentitysign", dimension.getMemberEntityNumber());
		if(!StringUtils.isBlank(memberNum)) {
			comDyn.set("commembid", MemberReader.findMemberByNumber(modelNumber, dimNum, memberNum).getId());
		}
	}
	
	/**
	 * Builds the template grid through the adjustment spread handler. Columns are added in a fixed
	 * order: group number, summary, Entity, each non-Entity spread dimension in file order, debit,
	 * credit and remark. areaPos then maps each column sign to its index. Each element of the
	 * row's data array becomes one grid row, starting at row 1.
	 */
	private SpreadManager createSpreadManager(ImportBillData bill, Long modelId, String modelNumber) {
		SpreadManager sm = new SpreadManager("sheet", null);
		AdjustModel adjust = new AdjustModel();
		adjust.setModelId(modelId);
		AdjustSpreadActionHandlerProxy handler = new AdjustSpreadActionHandlerProxy(null, adjust, sm, null, null);
		
		handler.addColumnAutoCalColNum("groupnum",
				ResManager.loadKDString("分组号", "RptAdjustTemplateEditPlugin_10", "fi-bcm-formplugin"),
				false, null);
		handler.addColumnAutoCalColNum("description",
				ResManager.loadKDString("摘要", "RptAdjustTemplateEditPlugin_11", "fi-bcm-formplugin"),
				false, null);
		handler.addColumnAutoCalColNum("Entity", ResManager.loadKDString("组织", "AdjComTplBatchImportPlugin_14", "fi-bcm-formplugin"),
				false, getDimension(modelId, "Entity"));
		
		// 维度对应的成员数据
		JSONArray spreadmembentry = bill.getData().getJSONArray("spreadmembentry");
		// 列表的时候，标题是维度名称。创建的时候，标题是维度名称。列表的时候，需要用维度名称
		List<Dimension> dimList = new ArrayList<>(16);
		if (spreadmembentry != null && spreadmembentry.size() > 0) {
			for (int i = 0; i < spreadmembentry.size(); i++) {
				String dimNum = spreadmembentry.getJSONObject(i).getJSONObject("spreaddimension").getString("number");
				Dimension dim = getDimension(modelId, dimNum);
				if(dim != null && !"Entity".equalsIgnoreCase(dimNum)) {
					handler.addColumnAutoCalColNum(dimNum, dim.getName(), false, dim);
					dimList.add(dim);
				}
			}
		}
		
		// multiplecurrency "1" adds the pre-conversion prefix to the debit and credit labels and
		// makes the lines read cvtbeforedebit and cvtbeforecredit instead of debit and credit.
		boolean isMultipleCurrency = "1".equals(ImportHelper.getImportBillProp(bill, "multiplecurrency").toString());
		handler.addColumnAutoCalColNum("debit",
				(isMultipleCurrency ? ResManager.loadKDString("折算前", "RptAdjustTemplateEditPlugin_12",
						"fi-bcm-formplugin") : "")
						.concat(ResManager.loadKDString("借方", "RptAdjustTemplateEditPlugin_13", "fi-bcm-formplugin")),
				false, null);
		handler.addColumnAutoCalColNum("credit",
				(isMultipleCurrency ? ResManager.loadKDString("折算前", "RptAdjustTemplateEditPlugin_12",
						"fi-bcm-formplugin") : "")
						.concat(ResManager.loadKDString("贷方", "RptAdjustTemplateEditPlugin_14", "fi-bcm-formplugin")),
				false, null);
		handler.addColumnAutoCalColNum("calculatecontent",
				ResManager.loadKDString("备注", "RptAdjustTemplateEditPlugin_47", "fi-bcm-formplugin"),
				false,
				null);
		AreaPositionManger areaPos = handler.getAreaPositionManger();
		
		JSONArray dataArray = bill.getData().getJSONArray("data");
		// excel中的数据
		if (dataArray != null && !dataArray.isEmpty()) {
			for (int i = 0; i < dataArray.size(); i++) {
				int rowIndex = i + 1;
				JSONObject item = dataArray.getJSONObject(i);
				handler.setCellValue(rowIndex, areaPos.getColIndexBySign("groupnum"), item.getString("groupnum"));
				handler.setCellValue(rowIndex, areaPos.getColIndexBySign("description"), item.getString("description"));
				// 主体复制过来的时候会覆盖掉。这里先给个默认值
				handler.setCellValue(rowIndex, areaPos.getColIndexBySign("Entity"), "");
				
				for (Dimension dim : dimList) {
					String fieldKey = (StringUtils.isBlank(dim.getFieldmapped()) ? dim.getNumber() : dim.getFieldmapped()).toLowerCase(Locale.ENGLISH);
					JSONObject dimObj = item.getJSONObject(fieldKey);
					if (dimObj == null) {
						continue;
					}
					// The member is looked up by dim.getNumber(), which holds the number as
					// written in spreadmembentry, and its id is written as a dimension cell.
					IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dim.getNumber(), dimObj.getString("number"));
					handler.setDimensionCellValue(rowIndex, areaPos.getColIndexBySign(dim.getNumber()),
							dim, node.getId(), null);
				}
				
				// For example, "100.50" is written as a plain value, while text that NumberUtil
				// does not accept as numeric is passed unchanged to setFormula.
				String debit = isMultipleCurrency ? item.getString("cvtbeforedebit") : item.getString("debit");
				Integer debitIndex = areaPos.getColIndexBySign("debit");
				// 数值直接写入单元格，否则按公式写入
				if (NumberUtil.isNumeric(debit)) {
					handler.setCellValue(rowIndex, debitIndex, debit);
				} else {
					handler.setFormula(rowIndex, debitIndex, debit);
				}
				
				// Credit follows the same source choice and value-or-formula rule as debit.
				String credit = isMultipleCurrency ? item.getString("cvtbeforecredit") : item.getString("credit");
				Integer creditIndex = areaPos.getColIndexBySign("credit");
				if (NumberUtil.isNumeric(credit)) {
					handler.setCellValue(rowIndex, creditIndex, credit);
				} else {
					handler.setFormula(rowIndex, creditIndex, credit);
				}
				
				handler.setCellValue(rowIndex, areaPos.getColIndexBySign("calculatecontent"),
						item.getString("calculatecontent"));
			}
		}
		return sm;
	}
	
	/**
	 * Builds a Dimension from the model's dimension record, or returns null when no record is
	 * found for the number. The number is kept as passed in, so callers that compare or look up by
	 * dim.getNumber() see the caller's spelling.
	 */
	private Dimension getDimension(Long modelId, String dimNum) {
		Dimension dim = new Dimension();
		Long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimNum);
		DynamicObject dimDyn = MemberReader.getDimensionDynById(dimensionId);
		if(dimDyn == null) {
			return null;
		}
		dim.setId(dimDyn.getLong("id"));
		dim.setNumber(dimNum);
		dim.setName(dimDyn.getString("name"));
		dim.setShortNumber(dimDyn.getString("shortnumber"));
		dim.setMemberEntityNumber(dimDyn.getString("membermodel"));
		dim.setFieldmapped(dimDyn.getString("fieldmapped"));
		return dim;
	}
	
	/**
	 * Creates one unsaved bcm_tmplscenario per scenario entry, linked to the template through
	 * groupId and the adjustment type code; scope and isexcept are copied as given. Both build
	 * methods save the returned list.
	 */
	private List<DynamicObject> createTmplScenario(ImportBillData bill, Long groupId) {
		List<DynamicObject> result = new ArrayList<>(16);
		Long modelId = getModelId(bill);
		String modelNumber = MemberReader.findModelNumberById(modelId);
		JSONArray sceneArray = bill.getData().getJSONArray("tmplscenario");
		if (sceneArray != null && sceneArray.size() > 0) {
			for (int i = 0; i < sceneArray.size(); i++) {
				JSONObject item = sceneArray.getJSONObject(i);
				DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_tmplscenario");
				dyn.set("model", modelId);
				dyn.set("scenario", MemberReader.findScenaMemberByNum(modelNumber,
						item.getJSONObject("scenario").getString("number")).getId());
				dyn.set("scope", item.getString("scope"));
				dyn.set("isexcept", item.getString("isexcept"));
				dyn.set("groupid", groupId);
				dyn.set("type", PaperTemplateTypeEnum.PRTADJUST.getCode());
				result.add(dyn);
			}
		}
		return result;
	}
	
}
