/*
 * Serves chapter requests for disclosure reports and templates, using the request values in the
 * inherited param map and the current modelId. Each public entry point reads its ids from param
 * and checks a function permission. It then calls checkChapterForReport or
 * checkChapterForTemplate, which return an ExcelApiOutput whose data holds the loaded report or
 * chapter object on success and the chapter id on failure. After that the entry point changes and
 * saves fidm_chapter or fidm_report rows. Writes that touch several records are grouped in one
 * PlatUtil.executeWithTXNew call.
 */
package kd.fi.bcm.formplugin.excel.action.fidm;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.org.model.EnableEnum;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.enums.ChapterCommitStatusEnum;
import kd.fi.bcm.business.disclosure.enums.OpenWordEnum;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.disclosure.MyReportStatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureCopyHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureFileHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureServiceHelper;
import kd.fi.bcm.formplugin.disclosure.base.ISaveOperation;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetServiceHelper;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.fidm.Chapter;
import kd.fi.bcm.formplugin.excel.dto.fidm.ChapterModule;
import kd.fi.bcm.formplugin.excel.dto.fidm.ChapterSimple;

/**
 * 财报章节
 */
public class FidmChapterAction extends FidmAction {

	/**
	 * String forms of the enabled and disabled states; they are compared with the chapter's enable
	 * field and also used as the ispreview filter value.
	 */
	public final static String ENABLE = "1";
	public final static String DISABLE = "0";

	/**
	 * Keys read from the incoming param map.
	 */
	private final static String PARAM_REPORTIDS = "ReportIds";
	private final static String PARAM_REPORTID = "ReportId";
	private final static String PARAM_TEMPLATEIDS = "TemplateIds";
	private final static String PARAM_TEMPLATEID = "TemplateId";
	private final static String PARAM_CHAPTERID = "ChapterId";
	private final static String PARAM_PERMCLASSID = "PermClassId";
	private final static String PARAM_NUMBER = "Number";
	private final static String PARAM_NAME = "Name";
	private final static String PARAM_DESCRIPTION = "Description";
	private final static String PARAM_ISCHECK = "IsCheck";
	private final static String PARAM_MOVETOTYPE = "MoveToType";
	private final static String PARAM_DOCBYTES = "DocBytes";

	/**
	 * Field names of the fidm_chapter and fidm_report entities; dotted names such as template.id
	 * read the id of a referenced object.
	 */
	private final static String FIELD_MODEL = "model";
	private final static String FIELD_SEQUENCE = "sequence";
	private final static String FIELD_NUMBER = "number";
	private final static String FIELD_TEMPLATE_ID = "template.id";
	private final static String FIELD_CHAPTER_ID = "chapter.id";
	private final static String FIELD_ENTRYENTITY = "entryentity";
	private final static String FIELD_ENABLE = "enable";
	private final static String FIELD_COMMITSTATUS = "commitstatus";
	private final static String FIELD_ISCHECK = "ischeck";
	private final static String FIELD_PERMCLASS = "permclass";
	private final static String FIELD_DESCRIPTION = "description";
	private final static String FIELD_PREVIEWURL = "previewurl";
	private final static String FIELD_MODIFYTIME = "modifytime";
	private final static String FIELD_MODIFIER = "modifier";
	private final static String FIELD_TEMPLATE = "template";
	private final static String FIELD_CHAPTER = "chapter";
	private final static String FIELD_URL = "url";
	private final static String FIELD_STATUS = "status";
	private final static String FIELD_GROUP = "group";
	private final static String FIELD_CREATOR = "creator";
	private final static String FIELD_CREATETIME = "createtime";
	private final static String FIELD_MASTERID = "masterid";

	/**
	 * The map is held by FidmAction, and every method here reads its values through the param
	 * field alongside modelId.
	 */
	public FidmChapterAction(Map<String, Object> param) {
		super(param);
	}

	/**
	 * Report ids take priority, so when both lists are non-empty only the report path runs; when
	 * both are empty the result is an empty list.
	 */
	public List<ChapterSimple> getChapters() {
		List<Long> reportIds = getList(PARAM_REPORTIDS);
		List<Long> templateIds = getList(PARAM_TEMPLATEIDS);
		// 根据所选 报告ID，获取章节
		if (!reportIds.isEmpty()) {
			return getChaptersByReport(reportIds);
		}

		// 根据所选 模板ID，获取章节
		if (!templateIds.isEmpty()) {
			return getChaptersByTemplate(templateIds);
		}
		return new ArrayList<>(0);
	}

	/**
	 * Returns null when ChapterId is absent or no chapter with that id exists in the current
	 * model; a ReportId of zero or less skips the report lookup.
	 */
	public Chapter getChapter() {
		if (!param.containsKey(PARAM_CHAPTERID)) {
			return null;
		}

		long chapterId = LongUtil.toLong(param.get(PARAM_CHAPTERID));
		long reportId = LongUtil.toLong(param.get(PARAM_REPORTID));

		List<QFilter> qFilters = new ArrayList<>(6);
		qFilters.add(new QFilter(FIELD_MODEL, "=", modelId));
		qFilters.add(new QFilter("id", "=", chapterId));
		// Read through the cache, and filtered by model so a chapter id from another model is not
		// found.
		DynamicObject chapterRow = BusinessDataServiceHelper
				.loadSingleFromCache(
						"fidm_chapter",
						qFilters.toArray(new QFilter[0]));
		if (chapterRow == null) {
			return null;
		}

		DynamicObject reportChapter = null;
		// Only non-preview reports (ispreview equal to "0") of the current model are used.
		if (reportId > 0) {
			List<QFilter> qFiltersReport = new ArrayList<>(6);
			qFiltersReport.add(new QFilter(FIELD_MODEL, "=", modelId));
			qFiltersReport.add(new QFilter("ispreview", "=", DISABLE));
			qFiltersReport.add(new QFilter("id", "=", reportId));
			reportChapter = BusinessDataServiceHelper.loadSingleFromCache("fidm_report",
					qFiltersReport.toArray(new QFilter[0]));
		}

		Chapter chapter = new Chapter();
		chapter.setId(chapterRow.getLong("id"));
		chapter.setNumber(chapterRow.getString(FIELD_NUMBER));
		chapter.setName(chapterRow.getString("name"));
		chapter.setDseq(chapterRow.getInt(FIELD_SEQUENCE));
		chapter.setTemplateId(chapterRow.getLong(FIELD_TEMPLATE_ID));
		chapter.setReportId(reportId);
		// When the report is found, its template replaces the chapter's own template, and isCheck
		// comes from the report entry for this chapter; if no entry matches, isCheck keeps the
		// Chapter default.
		if (reportChapter != null) {
			chapter.setTemplateId(reportChapter.getLong(FIELD_TEMPLATE_ID));
			DynamicObjectCollection entries = reportChapter.getDynamicObjectCollection(FIELD_ENTRYENTITY);
			for (DynamicObject entry : entries) {
				if (entry.getLong(FIELD_CHAPTER_ID) != chapterId) {
					continue;
				}
				chapter.setIsCheck(entry.getBoolean(FIELD_ISCHECK));
				break;
			}
		}
		chapter.setEnable(chapterRow.getBoolean(FIELD_ENABLE));
		chapter.setCommitStatus(chapterRow.getString(FIELD_COMMITSTATUS));
		chapter.setPermClassId(chapterRow.getLong("permclass_id"));
		// The permission class number is looked up only when a class id is set, that is, greater
		// than zero.
		if (chapter.getPermClassId() > 0) {
			chapter.setPermClassNumber(FidmPermissionHelper.getPermClassNumber(
					modelId, chapter.getPermClassId()));
		}
		chapter.setCatalogId(chapterRow.getLong("group_id"));
		chapter.setDescription(chapterRow.getString(FIELD_DESCRIPTION));
		chapter.setUrl(chapterRow.getString(FIELD_URL));
		chapter.setPreviewUrl(chapterRow.getString(FIELD_PREVIEWURL));
		// Full attachment URLs are built only when the stored path is non-empty, so an empty url
		// leaves fullUrl unset.
		if (StringUtils.isNotEmpty(chapterRow.getString(FIELD_URL))) {
			chapter.setFullUrl(UrlService.getAttachmentFullUrl(chapterRow
					.getString(FIELD_URL)));
		}
		if (StringUtils.isNotEmpty(chapterRow.getString(FIELD_PREVIEWURL))) {
			chapter.setPreviewFullUrl(UrlService
					.getAttachmentFullUrl(chapterRow.getString(FIELD_PREVIEWURL)));
		}

		chapter.setCreator(chapterRow.getString("creator.name"));
		chapter.setCreateTime(chapterRow.getDate(FIELD_CREATETIME));
		chapter.setModifier(chapterRow.getString("modifier.name"));
		chapter.setModifyTime(chapterRow.getDate(FIELD_MODIFYTIME));
		chapter.setCommitor(chapterRow.getString("commitor.name"));
		chapter.setCommitTime(chapterRow.getDate("committime"));
		chapter.setSendBacker(chapterRow.getString("sendbacker.name"));
		chapter.setSendBackTime(chapterRow.getDate("sendbacktime"));
		// Each entryentity row of the chapter becomes one module in stored order, with dseq taken
		// from the row's seq.
		DynamicObjectCollection dyModules = chapterRow.getDynamicObjectCollection(FIELD_ENTRYENTITY);
		List<ChapterModule> modules = new ArrayList<>(dyModules.size());
		for (DynamicObject dyModule : dyModules) {
			ChapterModule module = new ChapterModule();
			module.setId(dyModule.getLong("id"));
			module.setModuleId(dyModule.getLong("module_id"));
			module.setKey(dyModule.getString("key"));
			module.setDseq(dyModule.getInt("seq"));
			modules.add(module);
		}
		chapter.setModules(modules);
		return chapter;
	}

	/**
	 * 保存某个报告的章节信息
	 */
	public ExcelApiOutput saveChapterForReport() {

		// Edits an existing chapter inside a report: it changes name, description and permission
		// class, and can also store a preview document.
		long reportId = LongUtil.toLong(param.get(PARAM_REPORTID));
		long chapterId = LongUtil.toLong(param.get(PARAM_CHAPTERID));
		long permClassId = LongUtil.toLong(param.get(PARAM_PERMCLASSID));
		String name = StringUtils.getStringValue(param.get(PARAM_NAME));
		String description = StringUtils.getStringValue(param.get(PARAM_DESCRIPTION));
		String docBytes = StringUtils.getStringValue(param.get(PARAM_DOCBYTES));
		
		// Starts as a failure carrying the chapter id, so each early return below tells the caller
		// which chapter was rejected.
		ExcelApiOutput output = new ExcelApiOutput(false);
		output.setData(chapterId);
		
		// The function permission is checked before any input validation; this rejection carries
		// no chapter id as data.
		if (!FidmPermissionHelper.checkFunctionPermission(modelId, "fidm_myreportlist", "0AQ3YJ2LET+U")) {
			return new ExcelApiOutput(false, ResManager.loadKDString("您没有报告列表的编辑权限。", "FidmChapterAction_15", "fi-bcm-formplugin", new Object[0]));
		}
		
		// A chapter id of 0 means a new chapter, which reports may not create; only
		// saveChapterForTemplate adds chapters.
		if (chapterId == 0) {
			output.setMessage(ResManager.loadKDString("报告不能新增章节。", "FidmChapterAction_1", "fi-bcm-formplugin", new Object[0]));
			return output;
		}
		
		// 保存校验 名称
		if (StringUtils.isEmpty(name)) {
			output.setMessage(ResManager.loadKDString("章节名称不能为空。", "FidmChapterAction_2", "fi-bcm-formplugin", new Object[0]));
			return output;
		}

		// Validation stops at the first failure: the name first, then the permission class, then
		// the report and chapter checks.
		if (!FidmPermissionHelper.existsPermClass(modelId, permClassId)) {
			output.setMessage(ResManager.loadKDString("权限类不存在。", "FidmCatalogAction_9", "fi-bcm-formplugin", new Object[0]));
				return output;
		}

		// The check's output replaces the local one; on success its data is the report object, so
		// data is reset to the chapter id that the caller expects.
		output = checkChapterForReport(reportId, chapterId);
		output.setData(chapterId);
		if (!output.isSuccess()) {
			return output;
		}

		// 存在，保存修改
		DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
		// DocBytes marks an online-design save. It needs a second, narrower permission and
		// produces a preview document whose URL goes into previewurl.
		if (StringUtils.isNotEmpty(docBytes)) { 
			// 在线设计保存，用于生成预览
			if (!FidmPermissionHelper.checkFunctionPermission(modelId,
					"fidm_myreportlist", "2R609B5J9YU/")) {
				return new ExcelApiOutput(false,
						ResManager.loadKDString("您没有报告列表的编辑-保存权限。", "FidmChapterAction_11", "fi-bcm-formplugin", new Object[0]));
			}

			// The document name uses the stored name before the new name is applied on the lines
			// below; for example, a chapter named "Notes" gives "Notespreview".
			String docName = chapter.getString("name") + "preview";
			String url = DisclosureFileHelper.upload("fidm_docpreview", chapterId, docName, docBytes);
			chapter.set(FIELD_PREVIEWURL, url);			
		}
		
		chapter.set("name", name);
		chapter.set(FIELD_DESCRIPTION, description);
		chapter.set(FIELD_PERMCLASS, permClassId);
		chapter.set(FIELD_MODIFIER, RequestContext.get().getCurrUserId());
		chapter.set(FIELD_MODIFYTIME, TimeServiceHelper.now());
		
		// The chapter row and its permission-class link are written in the same
		// PlatUtil.executeWithTXNew call, so they are saved as one unit.
		PlatUtil.executeWithTXNew(tx -> {
			SaveServiceHelper.save(new DynamicObject[] { chapter });
			// 保存权限类与实体关系
			FidmPermissionHelper.savePermClassEntity(modelId, chapterId,
					"fidm_chapter", permClassId, OperationStatus.EDIT);
		});
		
		output.setSuccess(true);
		return output;
	}

	/**
	 * 保存某个模板的章节信息
	 */
	public ExcelApiOutput saveChapterForTemplate() {

		// Adds a chapter when ChapterId is 0 and edits it otherwise; Modules and OldChapterId are
		// optional extras used by the design-save and copy paths.
		long templateId = LongUtil.toLong(param.get(PARAM_TEMPLATEID));
		long chapterId = LongUtil.toLong(param.get(PARAM_CHAPTERID));
		long permClassId = LongUtil.toLong(param.get(PARAM_PERMCLASSID));
		String number = StringUtils.getStringValue(param.get(PARAM_NUMBER));
		String name = StringUtils.getStringValue(param.get(PARAM_NAME));
		String description = StringUtils.getStringValue(param.get(PARAM_DESCRIPTION));
		String docBytes = StringUtils.getStringValue(param.get(PARAM_DOCBYTES));
		String modules = StringUtils.getStringValue(param.get("Modules"));
		long oldChapterId = LongUtil.toLong(param.get("OldChapterId"));

		boolean isAdd = false;
		Date now = TimeServiceHelper.now();
		long userId = RequestContext.get().getCurrUserId();
		ExcelApiOutput output = new ExcelApiOutput(false);		
		output.setData(chapterId);
		
		// A KDBizException from any step becomes a failed output with its message; other
		// exceptions propagate to the caller.
		try {
			// 基本校验 
			String message = saveCheck(templateId, chapterId, number, name, permClassId);
			if (StringUtils.isNotEmpty(message)) {
				output.setMessage(message);
				return output;
			}
	
			// Passing isAdd as chapterId == 0 makes the check skip loading the chapter; on an
			// edit, the output's data is the loaded chapter.
			output = checkChapterForTemplate(templateId, chapterId, chapterId == 0, false);
			if (!output.isSuccess()) {
				return output;
			}
			
			DynamicObject chapter = null;
			// A new chapter gets a generated global id that also serves as its masterid. It starts
			// temp-saved, enabled, with commit status INIT, and its sequence follows the last
			// top-level chapter of the template.
			if (chapterId == 0) {
				// 新增时
				isAdd = true;
				chapterId = GlobalIdUtil.genGlobalLongId();
				chapter = BusinessDataServiceHelper.newDynamicObject("fidm_chapter");
				chapter.set("id", chapterId);
				chapter.set(FIELD_MASTERID, chapterId);
				chapter.set(FIELD_NUMBER, number);
				chapter.set(FIELD_STATUS, StatusEnum.TempSave);
				chapter.set(FIELD_ENABLE, EnableEnum.Enable);
				chapter.set(FIELD_COMMITSTATUS, ChapterCommitStatusEnum.INIT.getType());
				chapter.set(FIELD_MODEL, modelId);
				chapter.set(FIELD_TEMPLATE, templateId);
				chapter.set(FIELD_SEQUENCE, getMaxDesq(templateId));
				chapter.set(FIELD_CREATOR, userId);
				chapter.set(FIELD_CREATETIME, now);
			} else {
				// 修改时				
				chapter = (DynamicObject) output.getData();
				output.setData(chapterId);
				output.setSuccess(false);
				String commitStatus = chapter.getString(FIELD_COMMITSTATUS);
				if (ChapterCommitStatusEnum.COMMIT.getType().equals(commitStatus)) {
					output.setMessage(ResManager.loadKDString("该章节已提交，不可编辑。", "FidmChapterAction_22", "fi-bcm-formplugin", new Object[0]));
					return output;
				}
			}
	
			// Design save: the upload runs through the callback handed to
			// DisclosureServiceHelper.save, and the method returns early. Name, description and
			// permission class from the request are not applied here, and the copy from
			// OldChapterId does not run.
			if (StringUtils.isNotEmpty(docBytes)) {
				if (!FidmPermissionHelper.checkFunctionPermission(modelId,
						"fidm_webdesign", "0=KX5+QVF5+R")) {
					return new ExcelApiOutput(false,
							ResManager.loadKDString("您没有报告设计的保存权限。", "FidmChapterAction_12", "fi-bcm-formplugin", new Object[0]));
				}
				
				// Copies that are effectively final are needed because the lambda captures them
				// while chapterId and chapter are reassigned above.
				long finalChapterId = chapterId;
				DynamicObject finalChapter = chapter;
				ISaveOperation saveOperation = c1 -> {
					String url = DisclosureFileHelper.upload("fidm_webdesign", 
							finalChapterId, finalChapter.getString("name"), docBytes);
					finalChapter.set(FIELD_URL, url);
					return url;
				};
				DisclosureServiceHelper.save(modelId, chapterId, saveOperation, 
						modules, OpenWordEnum.EPMCLIENT.getTypeToInt());
				
				output.setSuccess(true);
				output.setData(chapterId);
				return output;				
			}
			
			// Only these fields change on an edit; number, template, sequence and commit status
			// stay as stored.
			chapter.set("name", name);
			chapter.set(FIELD_DESCRIPTION, description);
			chapter.set(FIELD_PERMCLASS, permClassId);
			chapter.set(FIELD_MODIFIER, userId);
			chapter.set(FIELD_MODIFYTIME, now);

			// Effectively final copies for the transaction lambda below.
			long finalChapterId = chapterId;
			DynamicObject finalChapter = chapter;
			// The chapter row and its permission-class link are saved together in one unit.
			PlatUtil.executeWithTXNew(tx -> {
				SaveServiceHelper.save(new DynamicObject[] { finalChapter });
				// 保存权限类与实体关系
				FidmPermissionHelper.savePermClassEntity(modelId, finalChapterId,
						"fidm_chapter", permClassId, OperationStatus.EDIT);
			});
			
			// 新增时从已有章节复制
			if (isAdd && oldChapterId > 0) {
				DisclosureCopyHelper.copyChapter(oldChapterId, chapterId);
			}

			output.setSuccess(true);
			output.setData(chapterId);
		}catch (KDBizException ex) {
			output.setMessage(ex.getMessage());
		}
		
		return output;
	}
	
	/**
	 *  设置报告中的章节是否需求审核
	 */
	public ExcelApiOutput setChapterCheck() {
		
		// Sets the isCheck flag of one chapter entry inside a report. The unboxing cast of IsCheck
		// throws if the value is absent or not a Boolean.
		long reportId = LongUtil.toLong(param.get(PARAM_REPORTID));
		long chapterId = LongUtil.toLong(param.get(PARAM_CHAPTERID));
		boolean isCheck = (boolean)param.get(PARAM_ISCHECK);

		// The target value decides which function permission is required; the two messages refer
		// to setting the chapter to final and to draft.
		if (isCheck) {
			if (!FidmPermissionHelper.checkFunctionPermission(modelId,
					"fidm_myreportlist", "2N6Q4FDWO2UB")) {
				return new ExcelApiOutput(false,
						ResManager.loadKDString("您没有报告列表的编辑-置为定稿权限。", "FidmChapterAction_13", "fi-bcm-formplugin", new Object[0]));
			}
		} else {
			if (!FidmPermissionHelper.checkFunctionPermission(modelId,
					"fidm_myreportlist", "2N6Q7NTRD19R")) {
				return new ExcelApiOutput(false,
						ResManager.loadKDString("您没有报告列表的编辑-置为草稿权限。", "FidmChapterAction_14", "fi-bcm-formplugin", new Object[0]));
			}
		}

		// On success this output holds the report object and is already marked successful. It is
		// effectively final, so the lambda below can read and update it.
		ExcelApiOutput output = checkChapterForReport(reportId, chapterId);
		if (!output.isSuccess()) {
			return output; 
		}

		// checkChapterForReport has already confirmed that an entry for this chapter exists, so
		// the loop finds it. The flag is stored as "1" or "0", and the report and the chapter's
		// modifier data are saved in the same unit.
		PlatUtil.executeWithTXNew(tx -> {
			DynamicObject report = (DynamicObject) output.getData();
			DynamicObjectCollection entries = report.getDynamicObjectCollection(FIELD_ENTRYENTITY);
			for (DynamicObject entry : entries) {
				if (entry.getLong(FIELD_CHAPTER_ID) != chapterId) {
					continue;
				}

				entry.set(FIELD_ISCHECK, isCheck ? "1" : "0");

				// 保存修改
				DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
				chapter.set(FIELD_MODIFIER, RequestContext.get().getCurrUserId());
				chapter.set(FIELD_MODIFYTIME, TimeServiceHelper.now());
				SaveServiceHelper.save(new DynamicObject[] { report });
				SaveServiceHelper.save(new DynamicObject[] { chapter });

				output.setSuccess(true);
				break;
			}
		});

		// Data is replaced after the transaction, so the caller gets the chapter id instead of the
		// report object.
		output.setData(chapterId);
		return output;
	}
	
	/**
	 *  移动章节顺序
	 */
	public ExcelApiOutput moveChapter() {

		// MoveToType 1 moves up and any other value moves down. Integer.parseInt throws if the
		// value is missing or not numeric.
		long templateId = LongUtil.toLong(param.get(PARAM_TEMPLATEID));
		long chapterId = LongUtil.toLong(param.get(PARAM_CHAPTERID));		
		int type = Integer.parseInt(param.get(PARAM_MOVETOTYPE).toString());
		ExcelApiOutput output = checkChapterForTemplate(templateId, chapterId, false, false);
		if (!output.isSuccess()) {
			return output;
		}

		DynamicObject dyCurrent = (DynamicObject) output.getData();
		output.setData(chapterId);
		output.setSuccess(false);
		
		// The neighbour is the nearest chapter of the same model and template that the user can
		// read and write, found by sequence. For example, with sequences 3, 5 and 8 and the
		// current chapter at 5, moving up picks 3; after the swap the current chapter is 3 and the
		// neighbour is 5.
		int seq = dyCurrent.getInt(FIELD_SEQUENCE);
		List<QFilter> qFilters = new ArrayList<>(6);
		qFilters.add(new QFilter(FIELD_MODEL, "=", modelId));
		qFilters.add(new QFilter(FIELD_TEMPLATE, "=", templateId));
		qFilters.add(FidmPermissionHelper.getReadAndWritePermFilter(modelId, "fidm_chapter"));

		DynamicObject[] dys;
		long moveId;
		if (type == 1) {
			qFilters.add(new QFilter(FIELD_SEQUENCE, "<", seq));
			// Ordering descending and taking one row returns the closest lower sequence.
			dys = BusinessDataServiceHelper.load("fidm_chapter", "id,sequence",
					qFilters.toArray(new QFilter[0]), "sequence desc", 1);
			if (dys == null || dys.length == 0) {
				output.setMessage(ResManager.loadKDString("该章节已是第一个，不能上移。", "FidmChapterAction_5", "fi-bcm-formplugin", new Object[0]));
				return output;  
			} else {
				moveId = dys[0].getLong("id");
			}
		} else {
			qFilters.add(new QFilter(FIELD_SEQUENCE, ">", seq));
			// Ordering ascending and taking one row returns the closest higher sequence.
			dys = BusinessDataServiceHelper.load("fidm_chapter", "id,sequence",
					qFilters.toArray(new QFilter[0]), "sequence asc", 1);
			if (dys == null || dys.length == 0) {
				output.setMessage(ResManager.loadKDString("该章节已是最后一个，不能下移。", "FidmChapterAction_6", "fi-bcm-formplugin", new Object[0]));
				return output; 
			} else {
				moveId = dys[0].getLong("id");
			}			
		}
		
		// The neighbour is reloaded in full so it can be saved. If it no longer exists, no swap
		// happens, but the output still reports success with its id.
		DynamicObject dyMove = BusinessDataReader.loadSingle(moveId, EntityMetadataCache.getDataEntityType("fidm_chapter"));
		if (dyMove != null) {
			dyCurrent.set(FIELD_SEQUENCE, dyMove.getInt(FIELD_SEQUENCE));
			dyMove.set(FIELD_SEQUENCE, seq);
			// Both rows are saved in one call, so the two sequences are exchanged together.
			SaveServiceHelper.save(new DynamicObject[] { dyCurrent, dyMove });			
		}
		// The data is the id of the neighbour that traded places, not the moved chapter.
		output.setData(moveId);
		output.setSuccess(true);
		
		return output;
	}

	/**
	 * 删除
	 */
	public ExcelApiOutput deleteChapter() {
		
		// Passing isDelete as true makes the check refuse chapters in COMMIT status; they must be
		// sent back first.
		long templateId = LongUtil.toLong(param.get(PARAM_TEMPLATEID));
		long chapterId = LongUtil.toLong(param.get(PARAM_CHAPTERID));
		
		ExcelApiOutput output = checkChapterForTemplate(templateId, chapterId, false, true);
		if (!output.isSuccess()) {
			return output;
		}
		
		// The chapter row, its permission-class link (cleared by passing class id 0), its
		// disclosure variables and its datasets are removed in one unit; success is set only after
		// all four steps run.
		PlatUtil.executeWithTXNew(tx -> {
			// 删除章节
			QFilter filter = new QFilter("id", "=", chapterId).and(FIELD_MODEL, "=", modelId);
			DeleteServiceHelper.delete("fidm_chapter", new QFilter[]{filter});
			
			//清除权限类和章节关系
			FidmPermissionHelper.savePermClassEntity(modelId, chapterId, 
					"fidm_chapter", 0L, OperationStatus.EDIT);

			// 删除相关章节变量
			filter = new QFilter("chapterid", "=", chapterId).and(FIELD_MODEL, "=", modelId);
			BusinessDataWriter.delete("fidm_disc_variable", new QFilter[] {filter} );
				
			// 删除相关数据集 
			DatasetServiceHelper.deleteDataSetByChapter(chapterId);
			
			output.setData(chapterId);
			output.setSuccess(true);
		});

		return output;
	}
	
	/** 
	 * 设置提交状态
	 */
	public ExcelApiOutput setCommitStatus() {

		// A Status of COMMIT submits the chapter, and any other value is handled as a send-back;
		// each needs its own function permission.
		long templateId = LongUtil.toLong(param.get(PARAM_TEMPLATEID));
		long chapterId = LongUtil.toLong(param.get(PARAM_CHAPTERID));
		String status = StringUtils.getStringValue(param.get("Status"));
		
		if (ChapterCommitStatusEnum.COMMIT.getType().equals(status)) {
			if (!FidmPermissionHelper.checkFunctionPermission(modelId,
					"fidm_webdesign", "804f6478000000ac")) {
				return new ExcelApiOutput(false,
						ResManager.loadKDString("您没有报告设计的提交权限。", "FidmChapterAction_16", "fi-bcm-formplugin", new Object[0]));
			}			
		} else {
			if (!FidmPermissionHelper.checkFunctionPermission(modelId,
					"fidm_webdesign", "4730fc9f000000ae")) {
				return new ExcelApiOutput(false,
						ResManager.loadKDString("您没有报告设计的打回权限。", "FidmChapterAction_17", "fi-bcm-formplugin", new Object[0]));
			}	
		}

		ExcelApiOutput output = checkChapterForTemplate(templateId, chapterId, false, false);
		if (!output.isSuccess()) {
			return output;
		}

		// Some requests need no change and return success without saving: COMMIT on a committed
		// chapter, and SENDBACK on a chapter that is in INIT or already SENDBACK.
		DynamicObject chapter = (DynamicObject) output.getData();
		String commitStatus = chapter.getString(FIELD_COMMITSTATUS);
		output.setData(chapterId);
		output.setSuccess(true);
		
		// 存在某些无需操作的情况 ：
		// 1.已经是提交状态，且设为“提交状态”
		if (ChapterCommitStatusEnum.COMMIT.getType().equals(status)
				&& ChapterCommitStatusEnum.COMMIT.getType().equals(commitStatus)) {
			return output;
		}
		
		// 2.已经是变更或初始状态，且设为“变更状态”
		if (ChapterCommitStatusEnum.SENDBACK.getType().equals(status)
				&& ChapterCommitStatusEnum.INIT.getType().equals(commitStatus)) {
			return output;
		}
		
		if (ChapterCommitStatusEnum.SENDBACK.getType().equals(status)
				&& ChapterCommitStatusEnum.SENDBACK.getType().equals(commitStatus)) {
			return output;
		}
		
		
		// The new status is written as given. COMMIT records the commitor and commit time, and any
		// other status records the send-backer and send-back time. The modifier fields are not
		// touched here.
		chapter.set(FIELD_COMMITSTATUS, status);
		if (ChapterCommitStatusEnum.COMMIT.getType().equals(status)) {
			chapter.set("commitor", RequestContext.get().getCurrUserId());
			chapter.set("committime", TimeServiceHelper.now());
		} else {
			chapter.set("sendbacker", RequestContext.get().getCurrUserId());
			chapter.set("sendbacktime", TimeServiceHelper.now());
		}

		SaveServiceHelper.save(new DynamicObject[] { chapter });

		output.setSuccess(true);
		return output;
	}
	

	/** 
	 * 设置启用状态
	 */
	public ExcelApiOutput setEnableStatus() {

		// A Status of "1" enables the chapter and any other value goes through the disable
		// permission check.
		long templateId = LongUtil.toLong(param.get(PARAM_TEMPLATEID));
		long chapterId = LongUtil.toLong(param.get(PARAM_CHAPTERID));
		String status = StringUtils.getStringValue(param.get("Status"));
		
		if (ENABLE.equals(status)) {
			if (!FidmPermissionHelper.checkFunctionPermission(modelId,
					"fidm_webdesign", "4730fc5d000000ac")) {
				return new ExcelApiOutput(false,
						ResManager.loadKDString("您没有报告设计的启用权限。", "FidmChapterAction_18", "fi-bcm-formplugin", new Object[0]));
			}			
		} else {
			if (!FidmPermissionHelper.checkFunctionPermission(modelId,
					"fidm_webdesign", "47160c2b000000ac")) {
				return new ExcelApiOutput(false,
						ResManager.loadKDString("您没有报告设计的禁用权限。", "FidmChapterAction_19", "fi-bcm-formplugin", new Object[0]));
			}	
		}

		ExcelApiOutput output = checkChapterForTemplate(templateId, chapterId, false, false);
		if (!output.isSuccess()) {
			return output;
		}

		DynamicObject chapter = (DynamicObject) output.getData();
		// A request that matches the current state returns success without saving, for example
		// enabling a chapter whose enable field is already "1".
		String enableStatus = chapter.getString(FIELD_ENABLE);
		output.setData(chapterId);
		output.setSuccess(true);
		
		// 存在某些无需操作的情况 ：
		// 1.已经是启用的，且设为“启用”
		if (ENABLE.equals(status) && ENABLE.equals(enableStatus)) {
			return output;
		}
		
		// 2.已经是禁用的，且设为“禁用”
		if (DISABLE.equals(status) && DISABLE.equals(enableStatus)) {
			return output;
		}
		
		// Unlike setCommitStatus, this change also stamps the modifier and modify time.
		chapter.set(FIELD_ENABLE, status);
		chapter.set(FIELD_MODIFIER, RequestContext.get().getCurrUserId());
		chapter.set(FIELD_MODIFYTIME, TimeServiceHelper.now());

		SaveServiceHelper.save(new DynamicObject[] { chapter });
		output.setSuccess(true);
		return output;
	}

	/**
	 * 根据报告 获取章节
	 */
	private List<ChapterSimple> getChaptersByReport(List<Long> reportIds) {

		// Loads the non-preview reports in the model, among the given ids, that the user may read
		// and write, then lists each report's chapter entries in report order and then entry
		// order.
		List<ChapterSimple> chapters = new ArrayList<>(6);
		List<QFilter> qFilters = new ArrayList<>(6);
		qFilters.add(new QFilter(FIELD_MODEL, "=", modelId));
		qFilters.add(new QFilter("ispreview", "=", DISABLE));
		qFilters.add(new QFilter("id", "in", reportIds));

		QFilter permFilter = FidmPermissionHelper.getReadAndWritePermFilter(modelId, "fidm_report");
		qFilters.add(permFilter);

		Map<Object, DynamicObject> reportDatas = BusinessDataServiceHelper.loadFromCache("fidm_report",
				qFilters.toArray(new QFilter[0]));

		// Maps each permission type index to chapter ids for the current user; chapters listed
		// under the NO index are left out below.
		ArrayListMultimap<String, Long> chapterPerm = PermClassEntityHelper.getFIDMPermissionMap("fidm_chapter", modelId, RequestContext.get().getCurrUserId());
		for (DynamicObject report : reportDatas.values()) {
			DynamicObjectCollection chapterRows = report
					.getDynamicObjectCollection(FIELD_ENTRYENTITY);
			for (DynamicObject chapterRow : chapterRows) {
				// 增加没有权限对应章节不查询出来
                if (chapterPerm.get(DataTypeEnum.NO.getIndex()).contains(chapterRow.getLong(FIELD_CHAPTER_ID))) {
                    continue;
                }
				ChapterSimple chapter = new ChapterSimple();
				chapter.setId(chapterRow.getLong(FIELD_CHAPTER_ID));
				chapter.setIsCheck(chapterRow.getBoolean(FIELD_ISCHECK));
				// The referenced chapter provides the number, name and sequence, while isCheck
				// comes from the report entry and the template id from the report.
				DynamicObject dyChapter = chapterRow.getDynamicObject(FIELD_CHAPTER);
				chapter.setNumber(dyChapter.getString(FIELD_NUMBER));
				chapter.setName(dyChapter.getString("name"));
				chapter.setDseq(dyChapter.getInt(FIELD_SEQUENCE));
				chapter.setReportId(report.getLong("id"));
				chapter.setTemplateId(report.getLong(FIELD_TEMPLATE_ID));
				// Chapters listed through a report are always shown as enabled and committed,
				// whatever their stored enable and commit status.
				chapter.setEnable(true);
				chapter.setCommitStatus(ChapterCommitStatusEnum.COMMIT.getType());
				chapters.add(chapter);
			}
		}

		return chapters;
	}

	/**
	 * 根据 模板 获取章节
	 */
	private List<ChapterSimple> getChaptersByTemplate(List<Long> templateIds) {
		
		// Lists every chapter of the given templates in the current model. The permission filter
		// is added only when CheckPermission is present and true; the cast throws if it is present
		// but not a Boolean.
		List<ChapterSimple> chapters = new ArrayList<>(6);
		List<QFilter> qFilters = new ArrayList<>(6);
		qFilters.add(new QFilter(FIELD_MODEL, "=", modelId));
		qFilters.add(new QFilter(FIELD_TEMPLATE, "in", templateIds));
		if (param.containsKey("CheckPermission") && (boolean)param.get("CheckPermission")) {
			QFilter permFilter = FidmPermissionHelper.getReadAndWritePermFilter(modelId, "fidm_chapter");
			qFilters.add(permFilter);
		}

		// A plain query instead of a full load, so template is read as the referenced id.
		DynamicObjectCollection chapterRows = QueryServiceHelper.query("fidm_chapter", 
				"id,number,name,sequence,template,enable,commitstatus", qFilters.toArray(new QFilter[0]));
		
		for (DynamicObject chapterRow : chapterRows) {
			ChapterSimple chapter = new ChapterSimple();
			chapter.setId(chapterRow.getLong("id"));
			chapter.setNumber(chapterRow.getString(FIELD_NUMBER));
			chapter.setName(chapterRow.getString("name"));
			chapter.setDseq(chapterRow.getInt(FIELD_SEQUENCE));
			chapter.setTemplateId(chapterRow.getLong("template"));
			chapter.setEnable(chapterRow.getBoolean(FIELD_ENABLE));
			chapter.setCommitStatus(chapterRow.getString(FIELD_COMMITSTATUS));
			chapters.add(chapter);			
		}
		
		return chapters;
	}
	
	/** 保存校验 */
	private String saveCheck(long templateId, 
			long chapterId, String number, String name, long permClassId) {
		if (chapterId == 0) {
			if (StringUtils.isEmpty(number)) {
				return ResManager.loadKDString("章节编码不能为空。", "FidmChapterAction_3", "fi-bcm-formplugin", new Object[0]);
			}

			if (existsChapter(templateId, number)) {
				return ResManager.loadKDString("章节编码已存在。", "FidmChapterAction_4", "fi-bcm-formplugin", new Object[0]);
			}

			if (!BCMNumberRule.checkNumber(number)) {
				return ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以"
						+ "半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
						"FidmTemplateAction_7", "fi-bcm-formplugin", new Object[0]);
			}
		}

		if (StringUtils.isEmpty(name)) {
			return ResManager.loadKDString("章节名称不能为空。", "FidmChapterAction_2", "fi-bcm-formplugin", new Object[0]);
		}
		
		if (!FidmPermissionHelper.existsPermClass(modelId, permClassId)) {
			return ResManager.loadKDString("权限类不存在。", "FidmCatalogAction_9", "fi-bcm-formplugin", new Object[0]);
		}
		
		return StringUtils.getEmpty();
	}
		
	/** 
	 * 报告保存章节校验
	 * @param reportId 
	 * @param chapterId 
	 * @return 返回结果 Data：Report DynamicObject
	 */
	private ExcelApiOutput checkChapterForReport(long reportId, long chapterId) {

		long userId = RequestContext.get().getCurrUserId();
		ExcelApiOutput output = new ExcelApiOutput(false);
		output.setData(chapterId);
		
		DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
		if (report == null) {
			output.setMessage(ResManager.loadKDString("该报告已不存在。", "FidmChapterAction_7", "fi-bcm-formplugin", new Object[0]));
			return output;
		}

		if (MyReportStatusEnum.COMMITED.value.equals(report.getString(FIELD_STATUS))) {
			output.setMessage(ResManager.loadKDString("该报告已提交，不可再进行操作。", "FidmChapterAction_27", "fi-bcm-formplugin", new Object[0]));
			return output;
		}
		if (MyReportStatusEnum.AUDITED.value.equals(report.getString(FIELD_STATUS))) {
			output.setMessage(ResManager.loadKDString("该报告已审核，不可再进行操作。", "FidmChapterAction_28", "fi-bcm-formplugin", new Object[0]));
			return output;
		}

		String reportPerm = PermClassEntityHelper.getSingleFIDMPermission("fidm_report", reportId, modelId, userId, "fidmmodel");
		// Write permission means the returned index equals WRITEIN; any other index, such as
		// read-only, is rejected.
		if (!reportPerm.equals(DataTypeEnum.WRITEIN.getIndex())) {
			output.setMessage(ResManager.loadKDString("您没有该报告的读写权限。", "FidmChapterAction_8", "fi-bcm-formplugin", new Object[0]));
			return output;
		}

		DynamicObjectCollection entries = report.getDynamicObjectCollection(FIELD_ENTRYENTITY);
		// Only the report's own entries count, so a chapter that exists but is not in this report
		// is reported as missing.
		List<DynamicObject> dynamicObjects = entries.stream().filter(v -> v.getLong(FIELD_CHAPTER_ID) == chapterId)
				.collect(Collectors.toList());
		if (dynamicObjects.isEmpty()) {
			output.setMessage(ResManager.loadKDString("该章节已不存在。", "FidmChapterAction_9", "fi-bcm-formplugin", new Object[0]));
			return output;
		}

		String chapterPerm = PermClassEntityHelper.getSingleFIDMPermission("fidm_chapter", chapterId, modelId, userId, "fidmmodel");
		if (!chapterPerm.equals(DataTypeEnum.WRITEIN.getIndex())) {
			output.setMessage(ResManager.loadKDString("您没有该章节的读写权限。", "FidmChapterAction_23", "fi-bcm-formplugin", new Object[0]));
			return output;
		}
		
		output.setSuccess(true);
		output.setData(report);
		
		return output;
	}
	

	/** 
	 * 模板保存章节校验
	 * @param templateId
	 * @param chapterId 
	 * @param isAdd 是否为新增章节
	 * @param isDelete 是否删除操作，删除时才判断状态
	 * @return 返回结果 Data：Chapter DynamicObject
	 */
	private ExcelApiOutput checkChapterForTemplate(long templateId, long chapterId, 
			boolean isAdd, boolean isDelete) {

		long userId = RequestContext.get().getCurrUserId();
		ExcelApiOutput output = new ExcelApiOutput(false);
		output.setData(chapterId);
		
		DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "fidm_template");
		if (template == null) {
			output.setMessage(ResManager.loadKDString("该模板已不存在。", "FidmChapterAction_10", "fi-bcm-formplugin", new Object[0]));
			return output;
		}
		
		//有该模板的读写权限时才能操作章节。
		String reportPerm = PermClassEntityHelper.getSingleFIDMPermission("fidm_template", 
				templateId, modelId, userId, "fidmmodel");
		if (!reportPerm.equals(DataTypeEnum.WRITEIN.getIndex())) {
			output.setMessage(ResManager.loadKDString("您没有该模板的读写权限。", "FidmChapterAction_24", "fi-bcm-formplugin", new Object[0]));
			return output;
		}
			
		if (!isAdd) {
			DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId,
					"fidm_chapter");
			if (chapter == null) {
				output.setMessage(ResManager.loadKDString("该章节已不存在。", "FidmChapterAction_9", "fi-bcm-formplugin", new Object[0]));
				return output;
			}

			String chapterPerm = PermClassEntityHelper
					.getSingleFIDMPermission("fidm_chapter", chapterId,
							modelId, userId, "fidmmodel");
			if (!chapterPerm.equals(DataTypeEnum.WRITEIN.getIndex())) {
				output.setMessage(ResManager.loadKDString("您没有该章节的读写权限。", "FidmChapterAction_23", "fi-bcm-formplugin", new Object[0]));
				return output;
			}
			
			// The commit status is compared as text; this check runs only for deletes, so edits
			// and status changes reach their own rules in the callers.
			if (isDelete && chapter.get(FIELD_COMMITSTATUS).toString().equals(ChapterCommitStatusEnum.COMMIT.getType())) {
				output.setMessage(ResManager.loadKDString("该章节已提交，需打回才能删除。", "FidmChapterAction_25", "fi-bcm-formplugin", new Object[0]));
				return output;
			}
			
			output.setData(chapter);
		}
		
		output.setSuccess(true);
		return output;
	}

	/**
	 * 判断章节编码是否已存在
	 */
	private boolean existsChapter(long templateId, String number) {
		// A number counts as taken only within the same model and template. With template id 0,
		// only chapters whose group is greater than 0 are counted.
		List<QFilter> qFilters = new ArrayList<>(6);
		qFilters.add(new QFilter(FIELD_MODEL, "=", modelId));
		qFilters.add(new QFilter(FIELD_TEMPLATE, "=", templateId));
		qFilters.add(new QFilter(FIELD_NUMBER, "=", number));
		if (templateId == 0) {
			qFilters.add(new QFilter(FIELD_GROUP, ">", 0));
		}
		return QueryServiceHelper.exists("fidm_chapter", qFilters.toArray(new QFilter[0]));
	}

	/**
	 * 取当前所选 章节的最大序号加一，新增时才用
	 */
	private int getMaxDesq(Long templateId) {
		// Returns the highest sequence among the template's top-level chapters (group 0) plus one;
		// for example, a maximum of 7 gives 8, and no such chapters gives 1.
		List<QFilter> qFilters = new ArrayList<>(6);
		qFilters.add(new QFilter(FIELD_MODEL, "=", modelId));
		qFilters.add(new QFilter(FIELD_TEMPLATE, "=", templateId));
		qFilters.add(new QFilter(FIELD_GROUP, "=", 0));

		DynamicObjectCollection dys = QueryServiceHelper.query("fidm_chapter", "sequence",
				qFilters.toArray(new QFilter[0]), "sequence desc", 1);
		if (dys == null || dys.isEmpty()) {
			return 1;
		} else {
			return dys.get(0).getInt(FIELD_SEQUENCE) + 1;
		}
	}
}
