/*
 * Builds disclosure Word documents for a report chapter and records what was put into them.
 * getPreviewUrl copies the chapter's stored file to a new attachment and adds bookmark keys to the
 * chapter's modules. It then hands both to createOrUpdateUrl, which renders each module's computed
 * data into the template and uploads the result over the copy. The args map, keyed by module name,
 * is shared by rendering and by both persistence steps. saveModuleProperties (skipped for
 * previews) runs before saveReportResultToHistory and edits the same JSON objects, so the history
 * sees any formular it already moved to the top level.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import com.alibaba.fastjson.JSONObject;
import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.config.ConfigureBuilder;
import com.deepoove.poi.policy.AbstractRenderPolicy;
import com.deepoove.poi.render.RenderContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.DataSetService;
import kd.fi.bcm.business.disclosure.enums.WordDataType;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureFileHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureOldModuleHelper;
import kd.fi.bcm.formplugin.disclosure.calculate.ModuleDataGeneralHelper;
import kd.fi.bcm.formplugin.disclosure.word.poi.WordModuleUtils;

public class ReportGenerateService {
	
	/**
	 * Failures while encoding names, closing streams or saving are only logged here and never
	 * rethrown.
	 */
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportGenerateService.class);
	
	/**
	 * Returns "" and does nothing else when the chapter has no stored url. Otherwise it returns
	 * the copy's url, not the value from createOrUpdateUrl. The chapter's previewurl is set only
	 * on the in-memory object and is not saved here.
	 */
	public static String getPreviewUrl(DynamicObject report, DynamicObject chapter,boolean isPreview){
		String url = "";
        String docUrl = chapter.getString("url");
        String docName=chapter.getString("name");
        if (!StringUtils.isEmpty(docUrl)) {
        	// copyFile reads only formId and pkId from this map and uses its own fixed app id.
        	Map<String, Object> filePathDataMap = new HashMap<String, Object>(4);
        	filePathDataMap.put("appId", "fidm");
        	filePathDataMap.put("formId", "fidm_docpreview");
        	filePathDataMap.put("pkId", chapter.getLong("id"));
        	// A chapter named "Notes" becomes an attachment named "Notespreview.docx".
        	Map<String,String> uploaDataMap = copyFile(docUrl,docName+"preview",filePathDataMap);
        	url=uploaDataMap.get("url");
        	chapter.set("previewurl", url);
        	
        	// 补全组件的书签信息
        	DynamicObjectCollection entryentity = chapter.getDynamicObjectCollection("entryentity");
        	// One module id per entry row; repeated ids only repeat values inside the IN filter.
        	List<Long> moduleIds = entryentity.stream().map(m -> m.getLong("module.id")).collect(Collectors.toList());
        	// Only modules still present in the repository come back, so entries whose module was
        	// removed drop out of rendering.
        	DynamicObjectCollection modules = QueryServiceHelper.query("fidm_modulerepository",
	            		"id,number,name,template.id,scope,copyfrom,properties,type",
						new QFilter("id", "in", moduleIds.toArray()).toArray());
            for (DynamicObject moduleDy : modules)
            {
				String moduleId = moduleDy.getString("id");
				String moduleNumber = moduleDy.getString("number");
				String moduleName = moduleDy.getString("name");
				String modulePropertiesStr = moduleDy.getString("properties");
				Map<String, Object> moduleMap = new HashMap<String, Object>(2);
				moduleMap.put("id", moduleId);
				moduleMap.put("number", moduleNumber);
				moduleMap.put("name", moduleName);
				moduleMap.put("properties", modulePropertiesStr);
				
				// If several entries point to the same module, findAny picks one, and only that
				// entry's bookmark key is used.
				DynamicObject entry = entryentity.stream().filter(m -> m.getString("module.id").equals(moduleId)).findAny().orElse(null);
				if (entry != null) {
					String bookmarkKey = entry.getString("key");
					JSONObject moduleProperties = DisclosureOldModuleHelper.converToNewVersion(report.getLong("model_id"), chapter.getLong("id"), moduleMap);
					// An existing bookmark is kept. When conversion returns null, the row keeps
					// its old properties string, which createOrUpdateUrl converts again.
					if (moduleProperties != null && moduleProperties.getJSONObject("bookmark") == null) {
						JSONObject bookmark = new JSONObject();
						bookmark.put("key", bookmarkKey);
						moduleProperties.put("bookmark", bookmark);
						// Changes only the queried row that is passed on for rendering; nothing is
						// saved here.
						moduleDy.set("properties", moduleProperties.toJSONString());
					}
				}
            }
        	// The original chapter file is the template, and the rendered output overwrites the
        	// copy at url.
        	createOrUpdateUrl(report.getLong("model_id"), report.getLong("id"), chapter.getLong("id"),
						          docUrl,url,docName,modules.toArray(new DynamicObject[0]),isPreview);
        }
        return url;
	}
	
	
	/**
	 * Each module name becomes a template tag bound to a policy that delegates drawing to
	 * WordModuleUtils.createModule, with that module's properties as the value. Two modules with
	 * the same name share one tag, and the later one wins in both args and the binding.
	 * KDBizException passes through unchanged, and IOException is wrapped in a RuntimeException.
	 */
	public static String createOrUpdateUrl(Long dmModelId, Long reportId, Long chapterId, String lastFileUrl,
																	String updateWordUrl,String fileName,DynamicObject[] modules,boolean isPreview){
        try {
        	String url="";
            try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(lastFileUrl);
                 ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                ConfigureBuilder builder = Configure.builder();
                Map<String, Object> args = new HashMap<>(12);
                for (DynamicObject moduleDy : modules) {
                	String moduleName = moduleDy.getString("name");
                	String modulePropertiesStr = moduleDy.getString("properties");
                	JSONObject moduleProperties;
    				String msg = "";
    				Map<String, Object> moduleMap = new HashMap<String, Object>(2);
    				moduleMap.put("id", moduleDy.getString("id"));
    				moduleMap.put("number", moduleDy.getString("number"));
    				moduleMap.put("name", moduleName);
    				moduleMap.put("properties", modulePropertiesStr);
    				
    				// Fetched again on every pass with the same reportId, so every module gets the
    				// same default members.
    				Map<String, Map> dimDefaultMembers = new DataSetService().getDefaultMember(reportId);
    				
    				moduleProperties = DisclosureOldModuleHelper.converToNewVersion(dmModelId, chapterId, moduleMap);
    				// Even without usable properties, the module still gets an object with a
    				// failure dataResult, so rendering and history go ahead.
    				if (moduleProperties == null) {
    					msg = ResManager.loadKDString("组件数据为空，请重新刷新保存再生成/预览文档。", "ModuleDataGeneralHelper_0", "fi-bcm-formplugin");
    		    		moduleProperties = new JSONObject();
    		    		moduleProperties.put("dataResult", ModuleDataGeneralHelper.dataResultFail(msg));
    				} else {
    					moduleProperties = ModuleDataGeneralHelper.getData(dmModelId, reportId, chapterId, dimDefaultMembers, moduleProperties);
    				}
    				
                    args.put(moduleName, moduleProperties);
                    builder.bind(moduleName, new AbstractRenderPolicy<JSONObject>() {
                        @Override
                        public void doRender(RenderContext<JSONObject> context) {
                            WordModuleUtils.createModule(context);
                        }
                    });
                }
                // render replaces each bound tag with the matching args value by way of the
                // policies above.
                XWPFTemplate compile = XWPFTemplate.compile(inputStream, builder.build()).render(args);
                compile.writeAndClose(outputStream);
                // The whole document is held in memory before upload.
                byte[] outputStreamByte = outputStream.toByteArray();
                InputStream in = new ByteArrayInputStream(outputStreamByte);
                url=saveAsNew(updateWordUrl,fileName+ "preview",in);
				// Previews leave the stored modules untouched, while every run, preview or not,
				// adds a history row.
				if (!isPreview) {
					saveModuleProperties(args);
				}
				saveReportResultToHistory(dmModelId, reportId, chapterId, args);
            }
            return url;
        } catch (KDBizException e) {
        	throw e;
        } catch (IOException e) {
            throw new RuntimeException(ResManager.loadKDString("加载文件失败。", "ReportGenerateService_0", "fi-bcm-formplugin"), e);
        }
    }
	
	/**
	 * With a non-empty target url, the upload overwrites the attachment at that path under the
	 * URL-encoded "<name>.docx". If encoding throws, the name stays "". The stream is closed after
	 * upload, even if it was not read.
	 */
	private static String saveAsNew(String updateWordUrl,String fileName,InputStream in) {
		FileService service = FileServiceFactory.getAttachmentFileService();
		FileItem fileItem = null;
		if(StringUtils.isNotEmpty(updateWordUrl)) {
			//新增对象的时候没有附件地址,无法通过覆盖保存的方式生成新的附件
			String utf8FileName = "" ;
			try {
				utf8FileName = URLEncoder.encode(fileName+".docx", "utf-8");
			} catch (UnsupportedEncodingException e) {
				logger.info(e.getMessage());
			}
			//覆盖保存不会去新建附件，而是直接把原先的附件覆盖掉。但是当原先的附件不存在时，这个地址还是会被当做新的上传地址来使用
			// 此处需要设置为false
			fileItem = new FileItem(utf8FileName,updateWordUrl,in);
			fileItem.setCreateNewFileWhenExists(false);
		}
		String turl = service.upload(fileItem);
		try {
			in.close();
		} catch (IOException e) {
			logger.info(e.getMessage());
		}
		return turl;
	}
	
	/**
	 * Streams the attachment at oldUrl into a new attachment, whose path comes from the app id
	 * "fidm", the formId and pkId in fileNameData, and the encoded name. It returns "fileName"
	 * (with ".docx", not encoded) and "url" (the new location).
	 */
	public static Map<String,String> copyFile(String oldUrl,String fileName,Map fileNameData){
		Map<String,String> dataMap=new HashMap<String,String>();
		String appId = "fidm";
    	String formId = (String) fileNameData.get("formId");
    	Object pkId = fileNameData.get("pkId");
		String turl = "";
		InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(oldUrl);
		FileService service = FileServiceFactory.getAttachmentFileService();
		FileItem fileItem = null;
		String suffix=".docx";
		fileName=fileName+suffix;
		String utf8FileName =  fileName;
		try {
			// Encoding only changes the stored name; for example, spaces become "+". The returned
			// fileName stays readable.
			utf8FileName =  URLEncoder.encode(utf8FileName, "utf-8");
		} catch (UnsupportedEncodingException e) {
			logger.info(e.getMessage());
		}
		fileItem = new FileItem(utf8FileName, DisclosureFileHelper.getAttachmentFileName(appId, formId, pkId, utf8FileName), in);
		//文件已存在时新建附件，不覆盖原附件
		fileItem.setCreateNewFileWhenExists(true);
		turl = service.upload(fileItem);
		String url=turl;
		try {
			in.close();
		} catch (IOException e) {
			logger.info(e.getMessage());
		}
		dataMap.put("fileName", fileName);
		dataMap.put("url", url);
		return dataMap;
	}

	/**
	 * Only modules whose result holds dataResult.data.formular and a non-empty id are written
	 * back, with the formular copied to the top level and the full properties JSON, dataResult
	 * included, stored. Errors are logged so that the history step still runs.
	 */
	private static void saveModuleProperties(Map<String, Object> args) {
		if (args == null || args.size()==0)
			return;
		
		Date date = new Date();
    	// All changed modules are collected and saved in one batch at the end.
    	List<DynamicObject> saveNewModules = new ArrayList<>(2);
    	try {
    		 // 遍历每个组件,如果result中存在formular,那么要更新回组件模块
    		 for (Map.Entry<String, Object> entry : args.entrySet()) {
    			 JSONObject moduleProperties = (JSONObject)entry.getValue();
    			 if (moduleProperties == null)
    				 continue;
    			 // module info
    			 String id = DisclosureJsonHelper.getValue(moduleProperties, "id", "");
    			 JSONObject formular = DisclosureJsonHelper.getJsonObject(moduleProperties, "dataResult", "data", "formular");
    			 if (StringUtils.isNotEmpty(id) && formular != null) {
    				 // Modifies the shared args object, so the later history record also carries
    				 // this top-level formular.
    				 moduleProperties.put("formular", formular);
    				 
    				// 查询组件对象，组件已被删除时为null
    			 	DynamicObject module = BusinessDataServiceHelper.loadSingle(moduleProperties.getLong("id"), "fidm_modulerepository");
    			 	if (module != null) {
    			 		module.set("properties", moduleProperties.toJSONString());
        				module.set("modifytime", date);
        				saveNewModules.add(module);
    			 	}
    			 }
             }
    		 if (saveNewModules.size() == 0)
    			 return;
    		 
    		 SaveServiceHelper.save(saveNewModules.toArray(new DynamicObject[0]));
    	} catch (Exception ex) {
    		logger.error("saveModuleProperties fail", ex);
    	}
	}
	
	/**
	 * Every non-null module JSON goes into itemList, with formular moved from dataResult.data to
	 * the top level so that it appears only once. The list is saved as one new history row of type
	 * ReportResultJson.
	 */
	private static void saveReportResultToHistory(Long dmModelId, Long reportId, Long chapterId,
																	Map<String, Object> args) {
		Date date = new Date();
    	List<JSONObject> saveNewModules = new ArrayList<>(2);
    	// Stays 0 unless the single-module case below applies.
    	Long moduleId = 0L;
    	try {
	   		 for (Map.Entry<String, Object> entry : args.entrySet()) {
	   			 JSONObject module = (JSONObject)entry.getValue();
	   			 if (module == null)
	   				 continue;
	   			 JSONObject formular = DisclosureJsonHelper.getJsonObject(module, "dataResult", "data", "formular");
	   			 if (formular != null) {
						JSONObject dataResult = module.getJSONObject("dataResult");
						if (dataResult != null && dataResult.getJSONObject("data") != null)
							dataResult.getJSONObject("data").remove("formular");
						 
	   				 module.put("formular", formular);
	   			 }
	   			 saveNewModules.add(module);
	        }
	   		 
	   		 JSONObject result = new JSONObject();
	   		 result.put("itemList", saveNewModules);
	   		// 没有章节且只有一个组件时，记录该组件的id
	   		 if ((chapterId == null || chapterId <= 0L) && args.size() == 1)
	   		 		moduleId = ((JSONObject) args.values().stream().findFirst().get()).getLong("id");
	   		 
	   		 DynamicObject newHistory = BusinessDataServiceHelper.newDynamicObject("fidm_word_history");
	        newHistory.set("id", GlobalIdUtil.genGlobalLongId());
	        newHistory.set("model", dmModelId);
	        newHistory.set("remark", "");
	        newHistory.set("docid", "");
	        newHistory.set("type", WordDataType.ReportResultJson.getType());
	        newHistory.set("reportId", reportId);
	        newHistory.set("chapterid", chapterId);
	        newHistory.set("moduleId", moduleId);
	        newHistory.set("creator", RequestContext.get().getCurrUserId());
	        newHistory.set("createtime", date);
	        newHistory.set("modifier", RequestContext.get().getCurrUserId());
	        newHistory.set("modifytime", date);
	        newHistory.set("downloadurl", "");
	        newHistory.set("content", result.toJSONString());
	        // The name comes from a second id call, apart from the row id set above.
	        newHistory.set("name", String.valueOf(GlobalIdUtil.genGlobalLongId()));
	        SaveServiceHelper.save(new DynamicObject[] {newHistory});
    	} catch (Exception ex) {
    		logger.error("saveReportResultToHistory fail", ex);
    	}
	}
}
