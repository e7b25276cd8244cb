/*
 * Builds disclosure report documents out of chapters. A report record is loaded, and chapter rows
 * are selected by model plus either the report's chapter entries or its template, sorted by
 * sequence. Most paths call ReportGenerateService.getPreviewUrl on each chapter, then read its
 * previewurl, save the chapters, merge the preview files with MergeDocUtils and store the merged
 * URL in the report's docurl field. The preview entry points first build a temporary report and
 * persist its dimension values through saveReportDim, which must run before generation because it
 * assigns the id; getReportDim reads those dimension values back.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.disclosure.MyReportStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.disclosure.Enums.PreviewFormType;
import kd.fi.bcm.formplugin.disclosure.word.poi.MergeDocUtils;

public class DmReportGenerateHelper {
	 protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DmReportGenerateHelper.class);
	private static final String MODEL = "model";

    private static final String NAME = "name";

    private static final String STATUES = "status";

    private static final String IS_EDIT = "isedit";

    private static final String IS_PREVIEW = "ispreview";

    private static final String TEMPLATE = "template";

    private static final String IS_ARCHIVED = "isarchived";

    private static final String MODEL_TYPE = "modeltype";

    private static final String BCM_ENTITY = "bcmentity";

    private static final String MODIFIER = "modifier";

    private static final String EPM_ENTITY = "epmentity";

    private static final String BCM_FY = "year";

    private static final String EPM_PERIOD = "budgetperiod";

    private static final String BCM_PERIOD = "period";

    private static final String VERSION = "version";

    private static final String SCENARIO = "scenario";

    private static final String DATA_TYPE = "datatype";

    private static final String REPORT = "report";

    private static final String DIMENSION_ID = "dimid";

    private static final String MEMBER_ID = "dimmemberid";

    private static final String DIM_TYPE = "dimtype";

    private static final String CREATOR = "creator";

    /**
     * Chapter fields loaded for merging: the preview URL and name feed the merge, and the entry
     * entity module fields come along with each chapter.
     */
    private static final String SelectFielsString="id,number,url,name,previewurl,entryentity.key,entryentity.module," +
            "entryentity.module.type,entryentity.module.number,entryentity.module.name,entryentity.module.properties";
	/**
	 * Dimension keys that saveReportDim never records as fidm_report_dim rows; every other key in
	 * the dimension map gets its own row.
	 */
	private static Set<String> COMMON_DIM=Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("entity","year",
	          "period","budgetPeriod","version","scenario","datatype")));
	
	
	/**
	 * 批量根据报告目录合并上传文档。
	 * @param reportIds
	 * @param dmModelId
	 * @return
	 */
	public static Map<Long, String> generateBatchReportByChapter(List<Long> reportIds, Long dmModelId) {
        // An empty list yields null rather than an empty map, so callers must handle both.
        if(reportIds.isEmpty()){
            return null;
        }
        // Each value is whatever generateMyReport returned, so a report that could not be merged
        // maps to an empty string.
        Map<Long, String> result = new HashMap<>(2);
        for(Long reportId:reportIds){
            String docUrl = generateMyReport(reportId, dmModelId);
            result.put(reportId, docUrl);
        }
        return result ;
    }
	
	/**
	 * 根据报告所选章节合并上传文档。（创建-修改）
	 * @param reportId
	 * @param dmModelId
	 * @return
	 */
	public static String generateMyReport(Long reportId, Long dmModelId) {
		String docUrl="" ;
		// A null or non-positive id, a missing report or a report without chapter entries all
		// return the empty string.
		if(reportId != null &&reportId>0){
			DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
			if(report==null){
				return docUrl;
			}
			DynamicObjectCollection entryentitys=report.getDynamicObjectCollection("entryentity");
			// Chapter ids are taken in entry order, but the merged document follows the "sequence"
			// sort of the load below.
			List<Long> chapterIds = entryentitys.stream().map(x->x.getLong("chapter.id")).collect(Collectors.toList());
			if(chapterIds.size()==0){
				return docUrl ;
			}

			List<String> urls=new ArrayList<String>();
			List<String> names=new ArrayList<String>();
			// Only chapters belonging to the given model are loaded, so an entry pointing at a
			// chapter of another model is silently dropped.
			QFBuilder qf = new QFBuilder(MODEL, "=", dmModelId);
			qf.add(new QFilter("id", "in", chapterIds));
			DynamicObject[] chapters = BusinessDataServiceHelper.load("fidm_chapter", SelectFielsString
					, qf.toArray(), "sequence");
			for (DynamicObject chapter : chapters) {
				ReportGenerateService.getPreviewUrl(report, chapter,false);
				// Chapters without a preview URL are skipped for both lists together, keeping urls
				// and names paired by index for the merge.
				if (StringUtils.isNotEmpty(chapter.getString("previewurl"))) {
					urls.add(chapter.getString("previewurl"));
					names.add(chapter.getString("name"));
				}
			}

			// Save and merge failures are only logged; if the merge succeeds but saving the report
			// fails, the returned URL is not stored on the report.
			try {
				SaveServiceHelper.save(chapters);
				docUrl=MergeDocUtils.mergePoiDoc(urls, names, report.getString("id"), report.getString("name"));
				report.set("docurl", docUrl);
				SaveServiceHelper.save(new DynamicObject[] { report });

			} catch (Exception e) {
				logger.error(e);
			}
		}
		
		return docUrl;
	}
	
	/**
	 * 根据报告所选章节合并上传文档。（创建-修改）
	 * @param reportId
	 * @param strTips
	 * @return
	 */
	public static String generateReportByChapter(Long reportId, List<String> strTips) {
		// A null id returns null here, whereas generateMyReport returns an empty string.
		if(Objects.isNull(reportId)){
			return null ;
		}
		List<String> urls;
		List<String> names;
		String docUrl = "";
		DynamicObject rpt = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
		DynamicObjectCollection entryentitys=rpt.getDynamicObjectCollection("entryentity");
		List<Long> chapterids = entryentitys.stream().map(x->x.getLong("chapter.id")).collect(Collectors.toList());
		// The model comes from the report itself rather than from a caller argument.
		Long modelId = rpt.getLong("model.id");
		QFBuilder qf = new QFBuilder(MODEL, "=", modelId);
		qf.add(new QFilter("id", "in", chapterids));
		DynamicObject[] loads = BusinessDataServiceHelper.load("fidm_chapter", SelectFielsString, qf.toArray(),
				"sequence");
		urls = new ArrayList<String>();
		names = new ArrayList<String>();
		// Unlike generateMyReport, no preview is regenerated; the previewurl already stored on
		// each chapter is merged as is.
		for (DynamicObject load : loads) {
			if (StringUtils.isNotEmpty(load.getString("previewurl"))) {
				urls.add(load.getString("previewurl"));
				names.add(load.getString("name"));
			}
		}
		// This save sits outside the try block, so its failure propagates to the caller while
		// merge failures are only logged.
		SaveServiceHelper.save(loads);
		try {
			// strTips is handed to the merge overload that takes tips in addition to URLs and
			// names.
			docUrl = MergeDocUtils.mergePoiDoc(urls, names, rpt.getString("id"), rpt.getString("name"),strTips);
			rpt.set("docurl", docUrl);
			SaveServiceHelper.save(new DynamicObject[] { rpt });
		} catch (Exception e) {
			logger.error(ResManager.loadKDString("按章节合并生成报告异常。", "ReportEditPlgin_14", "fi-bcm-formplugin", new Object[0]), e);
		}
		return docUrl;
	}
	
	/**
	 * Regenerates one chapter's preview for the given report and returns the URL directly, without
	 * saving the chapter or touching the report's docurl.
	 */
	public static String updateSingleChapterData(Long reportId, Long chapterId) {
		DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
		// 更新指定的章节数据
		DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
		// 生成单一章节的预览url
		String previewUrl = ReportGenerateService.getPreviewUrl(report, chapter,true);
		return previewUrl;
	}
	
	/**
	 * 根据报告模板的章节生成并合并报告文档
	 * @param report
	 */
	public static String generateReport(DynamicObject report) {
		String docUrl = "";
		// The template id is required; a missing or zero id ends in the KDBizException thrown in
		// the else branch.
		Long templateId = report.getLong(TEMPLATE);
		if (templateId != null && templateId > 0) {
			Long modelId = report.getLong("model");
			// Selects every chapter of the report's template within the report's model, ordered by
			// sequence.
			QFBuilder qf = new QFBuilder(MODEL, "=", modelId);
			qf.and(TEMPLATE, "=", templateId);
			DynamicObject[] loads = BusinessDataServiceHelper.load("fidm_chapter", SelectFielsString, qf.toArray(),
					"sequence");
			List<String> urls = new ArrayList<String>();
			List<String> names = new ArrayList<String>();
			for (DynamicObject load : loads) {
				ReportGenerateService.getPreviewUrl(report, load,true);
				if (StringUtils.isNotEmpty(load.getString("previewurl"))) {
					urls.add(load.getString("previewurl"));
					names.add(load.getString("name"));
				}
			}
			// Chapters are saved before merging, so their refreshed preview URLs persist even when
			// the merge fails.
			SaveServiceHelper.save(loads);
			try {
				docUrl = MergeDocUtils.mergePoiDoc(urls, names, report.getString("id"), report.getString("name"));
				report.set("docurl", docUrl);
				SaveServiceHelper.save(new DynamicObject[] { report });
			} catch (Exception e) {
				logger.error(e);
			}
		} else {
			// 报告对应模板不存在
			throw new KDBizException(new ErrorCode("", ResManager.loadKDString("对应报告模板不存在。", "DmMyReportListPlugin_27",
					"fi-bcm-formplugin", new Object[0])));
		}
		return docUrl;
	}
	
	/**
	 * 生成单一章节的预览文档
	 * @param report
	 * @param chapterId
	 * @return
	 */
	public static String generateReport(DynamicObject report, long chapterId) {
		// Regenerates and saves a single chapter and returns its preview URL; no merge happens and
		// docurl is not updated.
		DynamicObject load = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter",SelectFielsString);
		ReportGenerateService.getPreviewUrl(report, load,true);
		SaveServiceHelper.save(new DynamicObject[]{load});
		return load.getString("previewurl");
	}
	
	/**
	 * 章节预览时生成临时报告及章节预览文档
	 */
	public static Map<String,Object> generateReportOfChapter(Long modelId, Long templateId, Map<String, Long> dimF7Map,
			String modelType,Map<String, DynamicObject> keyValue,long chapterId) {
		Map<String,Object> result = new HashMap<String,Object>(2);
		String url = "";
		// The temporary report is built in memory and is only persisted inside saveReportDim.
		DynamicObject templateReport = BusinessDataServiceHelper.newDynamicObject("fidm_report");
		templateReport.set(MODEL, modelId);
		templateReport.set(NAME, "preview-chapter");
		templateReport.set(STATUES, MyReportStatusEnum.UNCOMMIT.value);
		templateReport.set(IS_EDIT, "0");
		templateReport.set(TEMPLATE, templateId);
		templateReport.set(MODIFIER, LongUtil.toLong(RequestContext.get().getUserId()));
		templateReport.set(IS_ARCHIVED, MyReportStatusEnum.UNARCHIVE.value);
		templateReport.set(IS_PREVIEW, true);
		templateReport.set(CREATOR, RequestContext.get().getCurrUserId());

		// With an empty dimension map nothing is saved, url stays empty and reportId is read from
		// the unsaved object.
		if (dimF7Map.size() != 0) {
			
			// saveReportDim assigns the report id, saves the report with its dimension rows and
			// returns the saved object, which is cast back for generation.
			Object save = saveReportDim(modelType, keyValue, templateReport, dimF7Map);
			
			try {
				url = generateReport((DynamicObject)save,chapterId);
			} catch (Exception e) {
				logger.error(e);
				// 生成报告出错，删除
				DeleteServiceHelper.delete(templateReport.getDataEntityType(), new Object[] { templateReport.getPkValue() });
				throw new KDBizException(e, new ErrorCode("", e.getMessage()));
			}
		}
		
		result.put("modelId", modelId);
		result.put("reportId", templateReport.getLong("id"));
		result.put("chapterId", chapterId);
		result.put("url", url);
		// Chapter previews report the Desgin form type, whereas template previews report List.
		result.put("previewFormType", PreviewFormType.Desgin.getType());
		return result;
	}
	
	/**
	 * 模板预览时生成临时报告及报告文档
	 */
	public static Map<String,Object> generateReport(Long modelId, Long templateId, Map<String, Long> dimF7Map,
			String modelType,Map<String, DynamicObject> keyValue) {
		Map<String,Object> result = new HashMap<String,Object>(2);
		String url = "";
		// Same flow as generateReportOfChapter, but the whole template is generated and merged
		// instead of one chapter.
		DynamicObject templateReport = BusinessDataServiceHelper.newDynamicObject("fidm_report");
		templateReport.set(MODEL, modelId);
		templateReport.set(NAME, "preview-template");
		templateReport.set(STATUES, MyReportStatusEnum.UNCOMMIT.value);
		templateReport.set(IS_EDIT, "0");
		templateReport.set(TEMPLATE, templateId);
		templateReport.set(MODIFIER, LongUtil.toLong(RequestContext.get().getUserId()));
		templateReport.set(IS_ARCHIVED, MyReportStatusEnum.UNARCHIVE.value);
		templateReport.set(IS_PREVIEW, true);

		if (dimF7Map.size() != 0) {
			
			Object save = saveReportDim(modelType, keyValue, templateReport, dimF7Map);
			
			try {
				url = generateReport((DynamicObject)save);
			} catch (Exception e) {
				logger.error(e);
				// 生成报告出错，删除
				DeleteServiceHelper.delete(templateReport.getDataEntityType(), new Object[] { templateReport.getPkValue() });
				throw new KDBizException(e, new ErrorCode("", e.getMessage()));
			}
		}
		
		result.put("modelId", modelId);
		result.put("reportId", templateReport.getLong("id"));
		result.put("templateId", templateId);
		result.put("url", url);
		result.put("previewFormType", PreviewFormType.List.getType());
		return result;
	}
	
	/**
	 * 保存报告的维度值信息
	 * @param modelType
	 * @param keyValue
	 * @param templateReport
	 * @param dimF7Map
	 */
	public static Object saveReportDim(String modelType, Map<String, DynamicObject> keyValue,
			DynamicObject templateReport, Map<String, Long> dimF7Map) {
		String paramName = "";
		String paramNumber = "";
		List<DynamicObject> reportDims = new ArrayList<DynamicObject>(2);
		
		// An id is assigned up front so that the dimension rows built below can reference the
		// report before it is saved.
		if(templateReport.get("id")==null||templateReport.getLong("id")==0) {
			templateReport.set("id", GlobalIdUtil.genGlobalLongId());
		}
		
		if (dimF7Map != null && dimF7Map.size() > 0) {
			for (Map.Entry<String, Long> F7 : dimF7Map.entrySet()) {

				// Every key in dimF7Map must also be present in keyValue; the member's id is
				// written either to a report field or to a dimension row.
				long memberId = keyValue.get(F7.getKey()).getLong("id");
				// EB models map entity, budgetperiod, version and datatype to report fields; any
				// other key is treated as a custom dimension.
				if (DisModelTypeEnum.EB.getType().equals(modelType)) {
					// EB
					if ("entity".equals(F7.getKey())) {
						templateReport.set(EPM_ENTITY, memberId);
					} else if ("budgetperiod".equals(F7.getKey())) {
						templateReport.set(EPM_PERIOD, memberId);
					} else if ("version".equals(F7.getKey())) {
						templateReport.set(VERSION, memberId);
					} else if ("datatype".equals(F7.getKey())) {
						templateReport.set(DATA_TYPE, memberId);
					} else {
						String dimName = keyValue.get(F7.getKey()).getDynamicObject("dimension").
								getString("name");
						String memberName = keyValue.get(F7.getKey()).getString("name");
						paramName = paramName + dimName + "." + memberName + ";";
						
						String dimNumber = keyValue.get(F7.getKey()).getDynamicObject("dimension").
								getString("number");
						String memberNumber = keyValue.get(F7.getKey()).getString("number");
						paramNumber = paramNumber + dimNumber + "." + memberNumber + ";";
					}

				} else {
					// BCM
					if ("entity".equals(F7.getKey())) {
						templateReport.set(BCM_ENTITY, memberId);
					} else if ("year".equals(F7.getKey())) {
						templateReport.set(BCM_FY, memberId);
					} else if ("period".equals(F7.getKey())) {
						templateReport.set(BCM_PERIOD, memberId);
					} else if ("scenario".equals(F7.getKey())) {
						templateReport.set(SCENARIO, memberId);
					}
					// BCM其他自定义维度需要记录下来
					else {
						String dimName = keyValue.get(F7.getKey()).getDynamicObject("dimension").
								getString("name");
						String memberName = keyValue.get(F7.getKey()).getString("name");
						paramName = paramName + dimName + "." + memberName + ";";
						
						String dimNumber = keyValue.get(F7.getKey()).getDynamicObject("dimension").
								getString("number");
						String memberNumber = keyValue.get(F7.getKey()).getString("number");
						paramNumber = paramNumber + dimNumber + "." + memberNumber + ";";
					}
				}
				// 非公共维度需要记录维度值
				if (!COMMON_DIM.contains(F7.getKey())) {
					DynamicObject reportDim = BusinessDataServiceHelper.newDynamicObject("fidm_report_dim");
					reportDim.set(REPORT, templateReport.getLong("id"));
					// dimid takes the id from dimF7Map, while dimmemberid is the member id read
					// from keyValue.
					reportDim.set(DIMENSION_ID, (F7.getValue()));
					reportDim.set(MEMBER_ID, memberId);
					if (DisModelTypeEnum.EB.getType().equals(modelType)) {
						// The dimension type tells EB dimensions apart from BCM dimensions for
						// later lookups.
						reportDim.set(DIM_TYPE, "epm_dimension");
					} else {
						reportDim.set(DIM_TYPE, "bcm_dimension");
					}
					reportDims.add(reportDim);
				}
			}
			// Drops the trailing separator, so two custom dimensions end up as "D1.M1;D2.M2".
			if(paramName.length() != 0) {
				paramName = paramName.substring(0, paramName.length() - 1);
			}
			
			if(paramNumber.length() != 0) {
				paramNumber = paramNumber.substring(0, paramNumber.length() - 1);
			}
		}
		// 保存单据及维度值
		templateReport.set("param", new LocaleString(paramName));
		templateReport.set("paramnumber", paramNumber);
		// The report is saved before its dimension rows, and only the first saved object is
		// returned.
		Object[] save = SaveServiceHelper.save(new DynamicObject[] { templateReport });
		if (reportDims.size() != 0) {
			SaveServiceHelper.save(reportDims.toArray(new DynamicObject[reportDims.size()]));
		}
		return save[0];
	}

	/**
	 * 获取当前报告的维度值
	 * @param modelType
	 * @param reportId
	 * @return
	 */
	public static Map<String,String> getReportDim(String modelType,Long reportId){
		// Common dimensions are keyed by fixed capitalized names such as "Entity", custom ones by
		// dimension number, and each value is a member id as a string.
		Map<String, String> members = new HashMap<String, String>(2);
		DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
		// An unknown report id yields an empty map.
		if (report != null) {
			// 1.公共维度
			if (DisModelTypeEnum.EB.getType().equals(modelType)) {
				// EB
				if (report.get(EPM_ENTITY) != null) {
					// Each filled reference field contributes the id of the referenced member.
					members.put("Entity", ((DynamicObject) report.get(EPM_ENTITY)).getString("id"));
				}
				if (report.get(EPM_PERIOD) != null) {
					members.put("Budgetperiod", ((DynamicObject) report.get(EPM_PERIOD)).getString("id"));
				}
				if (report.get(VERSION) != null) {
					members.put("Version", ((DynamicObject) report.get(VERSION)).getString("id"));
				}
				if (report.get(DATA_TYPE) != null) {
					members.put("Datatype", ((DynamicObject) report.get(DATA_TYPE)).getString("id"));
				}
			} else {
				// BCM
				if (report.get(BCM_ENTITY) != null) {
					members.put("Entity", ((DynamicObject) report.get(BCM_ENTITY)).getString("id"));
				}
				if (report.get(BCM_FY) != null) {
					members.put("Year", ((DynamicObject) report.get(BCM_FY)).getString("id"));
				}
				if (report.get(BCM_PERIOD) != null) {
					members.put("Period", ((DynamicObject) report.get(BCM_PERIOD)).getString("id"));
				}
				if (report.get(SCENARIO) != null) {
					members.put("Scenario", ((DynamicObject) report.get(SCENARIO)).getString("id"));
				}
			}
			// 2.非公共维度
			String paramnumber = report.getString("paramnumber");
			// The model number is needed for the member lookup; without it, or without
			// paramnumber, custom dimensions are skipped.
			String modelNumber = MemberReader.findModelNumberById(report.getString("model.id"));
			if (StringUtils.isNotEmpty(modelNumber) && StringUtils.isNotEmpty(paramnumber)) {
				// For example "D1.M1;D2.M2" splits into two entries, and each one maps D1 or D2 to
				// the id of its member.
				String[] dimMemberArray = paramnumber.split(";");
				for (String dimData : dimMemberArray) {
					// Only the first dot splits the entry, so a member number may itself contain
					// dots; entries with no dot are ignored.
					int splitIndex = dimData.indexOf(".");
					if (splitIndex >= 0) {
						String dimNumber = dimData.substring(0, splitIndex);
						String memberNumber = dimData.substring(splitIndex + 1, dimData.length());
						if (StringUtils.isNotEmpty(dimNumber) && StringUtils.isNotEmpty(memberNumber)) {
							IDNumberTreeNode member = MemberReader
									.findMemberByNumber(modelNumber, dimNumber, memberNumber);
							// Members that the lookup cannot find are left out instead of causing
							// an error.
							if (member != null) {
								members.put(dimNumber, member.getId().toString());
							}
						}
					}
				}
			}
		}
		return members;
	}
}
