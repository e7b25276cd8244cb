/*
 * Static helpers behind the analysis designer, the far_myanalysis and far_themeanalysis records
 * and component previews. They load and save the JSON that describes a page: a page config, a
 * query config whose dimList holds the query dimensions, and an itemList of components. They also
 * open the preview, parameter and save-as forms. A chapter design is stored as one
 * fidm_modulerepository row per component plus one row each for the query and page config, linked
 * through the chapter's entryentity, while far_myanalysis records and theme boards keep the whole
 * JSON in viewdata and chosen members in defaultparam. Preview paths go through getResult, which
 * returns finished preview JSON or an empty string that makes the caller open the
 * far_preview_config parameter form. Multi-row writes run in TX.required() blocks that mark
 * rollback and rethrow as KDBizException.
 */
package kd.fi.bcm.formplugin.faranalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.faranalysis.enums.CardType;
import kd.fi.bcm.business.faranalysis.enums.DataSetTypeEnum;
import kd.fi.bcm.business.faranalysis.enums.DynamicControlSourceEnum;
import kd.fi.bcm.business.faranalysis.enums.ModuleEnum;
import kd.fi.bcm.business.faranalysis.enums.VariableTypeEnum;
import kd.fi.bcm.business.faranalysis.model.AnaLysisDataHandler;
import kd.fi.bcm.common.enums.DmVariableTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureOldModuleHelper;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetExpressionHelper;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetServiceHelper;
import kd.fi.bcm.formplugin.disclosure.design.ReportDatasetHelper;
import kd.fi.bcm.formplugin.disclosure.module.ModuleServiceHelper;
import kd.fi.bcm.formplugin.faranalysis.components.AbstractCompoments;
import kd.fi.bcm.formplugin.faranalysis.components.CompomentsFactory;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisDesignVarsHelper;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisVariableHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang.StringUtils;

public class AnalysisServiceHelper {

    /**
     * Keys shared by getResult, previewResult and previewThemeResult: getResult stores plain
     * variable defaults under VARINFO and dimension-bound variables under DIMVARINFO in the member
     * map, and the preview methods read them back. VARTYPE marks a dimList entry as a variable
     * rather than an F7 dimension, and DIMID marks a variable bound to a dimension.
     */
    public final static String VARINFO = "varinfo";
    public final static String VARTYPE = "vartype";
    public final static String DIMVARINFO = "dimvarinfo";
    public final static String DIMLIST = "dimList";
    public final static String DIMID = "dimid";
    /**
     * Dimension numbers kept by getDimList when the fidm_model modeltype is "1"; they are compared
     * against lower-cased dimension numbers, so they must stay lower case.
     */
    public final static List<String> BCM_FIXEDDIM = Arrays.asList("entity", "year", "period");
    /**
     * Dimension numbers kept by getDimList when modeltype is "2"; any other model type keeps no
     * dimensions at all.
     */
    public final static List<String> EPM_FIXEDDIM = Arrays.asList("entity", "budgetperiod", "version");

    /**
     * Creates the template's default chapter on first use, then looks its id up, so callers such
     * as previewSelect and previewWindow always get an existing chapter to read from or write to.
     */
    public static Long getDefaultChapterId(Long dmModelId,Long templateId){
        boolean havDefaultChapter = AnalysisDesignChapterServiceHelper.isHavDefaultChapter(dmModelId,templateId);
        if(!havDefaultChapter){
            AnalysisDesignChapterServiceHelper.initDefaultChapter(dmModelId,templateId);
        }
        return AnalysisDesignChapterServiceHelper.getDefaultChapterId(dmModelId,templateId);
    }

    /**
     * Builds the designer's initial payload: the stored or default page, query and item data from
     * getDataInit, the chapter-local and global variables (both normalised through
     * buildCommonVarParams), the local and global dataset trees, the dimension list and the module
     * list, all handed to AnalysisDesignHelper.dataInit together with the locale and the reset
     * flag.
     */
    public static Object dataInit(Long dmModelId, Long modelId, Long chapterId, boolean isReset) {
        Map<String, Object> dataInit = getDataInit(dmModelId, modelId,  chapterId, isReset);

        List<Map<String, String>> localVarList = AnalysisVariableHelper.getChapterVariableList(dmModelId,chapterId);
        List<Map<String, String>> gbVarList = AnalysisVariableHelper.getGlobalVariableList(dmModelId);

        List<Map<String, Object>> localNewVarList = AnalysisDesignVarsHelper.buildCommonVarParams(localVarList, dmModelId);
        List<Map<String, Object>> gbNewVarList = AnalysisDesignVarsHelper.buildCommonVarParams(gbVarList, dmModelId);

        List<Map<String, String>> localDatasetList = DatasetServiceHelper.getChapterTreeList(dmModelId,chapterId);
        List<Map<String, String>> gbDatasetList = DatasetServiceHelper.getTreeList(dmModelId);

        List<Map<String, Object>> dimList = AnalysisSingleF7ServiceHelper.getDimList(dmModelId,modelId);
        List<Map<String, Object>> moduleList = ModuleServiceHelper.getModuleList(dmModelId);
        return AnalysisDesignHelper.dataInit(dataInit.get("itemList"), dataInit.get("pageConfig"), dataInit.get("queryConfig"), gbNewVarList, localNewVarList, gbDatasetList, localDatasetList, dimList, moduleList, getI18n(), isReset,chapterId);
    }

    /**
     * Returns a map with pageConfig, queryConfig, itemList and chapterId. With isReset set,
     * nothing is read from the chapter, so both configs come from the defaults and itemList is
     * empty.
     */
    public static Map<String, Object> getDataInit(Long dmModelId, Long modelId, Long chapterId, boolean isReset) {
        List<JSONObject> realModules = Lists.newArrayListWithCapacity(1);
        // getQueryConfig fills realModules as a side effect while it splits out the two config
        // rows, so this list must be created before the call and is only meaningful after it.
        Map<String,Object> config = getQueryConfig(isReset, chapterId, realModules);

        Object pageConfig = config.get("pageconfig");
        // A chapter saved without a page-config row, or a reset, gets a freshly generated default
        // page config with a new global id each time.
        if(Objects.isNull(pageConfig)){
            pageConfig = getDefaultPageConfig();
        }
        Object queryConfig = config.get("queryconfig");
        if(Objects.isNull(queryConfig)){
            queryConfig = getDefaultQueryConfig(dmModelId, modelId);
        }else{
            JSONObject queryConfigObject = (JSONObject) queryConfig;
            JSONArray dimList = queryConfigObject.getJSONArray("dimList");
            JSONObject floatButtonObject = queryConfigObject.getJSONObject("floatButton");
            // Older stored query configs may have a floatButton without a hidden flag; it is set
            // to false so the client always receives an explicit boolean.
            if(floatButtonObject!=null && floatButtonObject.getBoolean("hidden")==null){
                floatButtonObject.put("hidden",false);
            }

        }

        Map<String, Object> result = Maps.newHashMapWithExpectedSize(5);
        result.put("pageConfig", pageConfig);
        result.put("queryConfig", queryConfig);
        result.put("itemList", realModules);
        // The id goes out as a string, so the client does not lose precision on a long id; a null
        // chapter yields a null value rather than a missing key.
        result.put("chapterId", Objects.isNull(chapterId) ? null : chapterId.toString());
        return result;
    }

    /**
     * Reads every module attached to the chapter and sorts its parsed properties by their type
     * field: the page-config row goes under "pageconfig", the query-config row under
     * "queryconfig", and everything else is appended to realModules in entry order. If two rows
     * share a config type, the later one wins because put overwrites.
     */
    private static Map<String,Object>  getQueryConfig(boolean isReset,Long chapterId,List<JSONObject> realModules){
        Map<String,Object> config = Maps.newHashMapWithExpectedSize(2);
        // On reset the returned map stays empty, which makes getDataInit fall back to both default
        // configs.
        if(!isReset) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("fidm_chapter",
                    "entryentity.key, entryentity.module,entryentity.module.type,entryentity.module.number,entryentity.module.name,entryentity.module.properties",
                    new QFilter("id", "=", chapterId).toArray());
            if(Objects.nonNull(dynamicObject)){
                DynamicObjectCollection modules = dynamicObject.getDynamicObjectCollection("entryentity");
                String jsonStr;
                for(DynamicObject m : modules){
                    jsonStr = m.getString("module.properties");
                    // Entries whose module has no properties string are skipped entirely, so they
                    // appear neither as a config nor in the item list.
                    if(!StringUtil.isEmptyString(jsonStr)){
                        JSONObject jsonObject = JSON.parseObject(jsonStr);
                        // The match uses the type stored inside the properties JSON and ModuleEnum
                        // numbers, not the module row's own type column.
                        if(ModuleEnum.Analysis_PAGE.getNumber().equals(jsonObject.getString("type"))){
                            config.put("pageconfig", jsonObject);
                        }else if(ModuleEnum.Analysis_QUERY.getNumber().equals(jsonObject.getString("type"))) {
                            config.put("queryconfig", jsonObject);
                        }
                        else{
                            realModules.add(jsonObject);
                        }
                    }
                }
            }
        }
        return  config ;
    }

    /**
     * 根据组件返回图表组件
     * @param dmModelId
     * @param modelId
     * @param realModules
     */
    public static JSONObject setItemListAndQueryConfig(Long dmModelId, Long modelId, Long moduleId, List<JSONObject> realModules){
        // Loads a single repository module by id and appends its component JSON to realModules,
        // converting combo-type modules through DisclosureOldModuleHelper and the component's
        // changeToAnalysisProporties first. A missing module adds nothing. The returned query
        // config is always the default one with its dimList replaced by an empty list, because
        // queryConfig is never assigned before the null check below.
        DynamicObject moduleDy = BusinessDataServiceHelper.loadSingle(moduleId, "fidm_modulerepository");
        JSONObject queryConfig = null;
        if(Objects.nonNull(moduleDy)) {
            String moduleProperties = moduleDy.getString("properties");
            String type = moduleDy.getString("type");
            // Only types in ModuleServiceHelper.FIDMCOMBOITEM are rebuilt; a null conversion
            // result becomes an empty properties string, which then goes through the catch branch
            // below.
            if (ModuleServiceHelper.FIDMCOMBOITEM.contains(type)) {
                AbstractCompoments compoments = CompomentsFactory.getInstance(moduleDy);
                Map<String, Object> moduleMap = new HashMap<>(2);
                moduleMap.put("id", moduleDy.getString("id"));
                moduleMap.put("name", moduleDy.getString("name"));
                moduleMap.put("number", moduleDy.getString("number"));
                moduleMap.put("parent", moduleDy.getString("catalog.id"));
                moduleMap.put("type", moduleDy.getString("type"));
                moduleMap.put("properties", moduleDy.getString("properties"));
                // 0L is passed as the chapter id here and to changeToAnalysisProporties, so the
                // conversion is not tied to any chapter.
                JSONObject moduleControl = DisclosureOldModuleHelper.converToNewVersion(dmModelId, 0L, moduleMap);
                moduleProperties = moduleControl == null ? "" : moduleControl.toJSONString();
                moduleProperties = compoments.changeToAnalysisProporties(moduleProperties, dmModelId, modelId, 0l);
            }

            try{
                // Stored properties are either one component object or, for grouped components, a
                // JSON array; the first character decides which parser is used, and every array
                // element is added as its own item.
                if (moduleProperties.charAt(0) == '['){
                    JSONArray itemList = JSON.parseArray(moduleProperties);
                    for(Object o : itemList){
                        realModules.add((JSONObject) o);
                    }
                }
                else {
                    realModules.add(JSON.parseObject(moduleProperties));
                }
            } catch (Exception e){
                realModules.add(JSON.parseObject(moduleProperties));
            }

        }

        // Since nothing above assigns queryConfig, this branch always runs; the dimList is cleared
        // so a single-module preview starts without query dimensions and openPreviewParamView can
        // rebuild them from the dataset.
        if(Objects.isNull(queryConfig)){
            queryConfig = (JSONObject)getDefaultQueryConfig(dmModelId, modelId);
            queryConfig.put("dimList",new ArrayList<>());
        }

        return  queryConfig;
    }

    /**
     * Writes the chosen member for one query dimension into the query-config module stored on the
     * chapter. Returns false when the chapter is not found for this model, has no entries, has no
     * query-config module, that module has empty properties or no dimList; otherwise saves and
     * returns true.
     */
    public static boolean saveDesginDefaultParam(Long dmModelId, Long chapterId, String shortDimNumber, Map<String,Object> memberMap) {
        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and("id", "=", chapterId);
        String colStr = "entryentity.key, entryentity.module,entryentity.module.id,entryentity.module.type,entryentity.module.number,entryentity.module.name,entryentity.module.properties";
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle("fidm_chapter", colStr, new QFilter[]{filter});
        if(Objects.isNull(chapter)){
            return false;
        }
        DynamicObjectCollection anlysisList = chapter.getDynamicObjectCollection("entryentity");
        if(anlysisList.size()==0){
            return  false;
        }
        // The query-config row is recognised by its module.type column against
        // ModuleEnum.Analysis_QUERY.getType(), the value saveToModule writes into that column,
        // unlike getQueryConfig which reads the type inside the JSON.
        DynamicObject anlysis = anlysisList.stream().filter(x -> ModuleEnum.Analysis_QUERY.getType().equals(x.getString("module.type"))).findAny().orElse(null);
        if(Objects.nonNull(anlysis)){
            String queryConfigStr = anlysis.getString("module.properties");
            if(!StringUtil.isEmptyString(queryConfigStr)){
                JSONObject queryConfig = JSONObject.parseObject(queryConfigStr);
                if(Objects.nonNull(queryConfig.get(DIMLIST))){
                    JSONArray dimListObject=queryConfig.getJSONArray(DIMLIST);
                    for(Object dim : dimListObject){
                        JSONObject dimObject = (JSONObject) dim;
                        String shortNumber = dimObject.getString("shortNumber");
                        // Only the first dimension whose shortNumber equals the requested one is
                        // changed; later duplicates keep their old member.
                        if(Objects.nonNull(shortNumber)&&shortNumber.equals(shortDimNumber)){
                            // An empty memberMap clears a stored member; when there was none, the
                            // empty map itself is stored. A non-empty map always replaces the
                            // member, e.g. {"id":"1","number":"E01","name":"x"} becomes the
                            // dimension's new default.
                            if(memberMap.isEmpty()&&Objects.nonNull(dimObject.get("member"))){
                                dimObject.remove("member");
                            }else{
                                dimObject.put("member", memberMap);
                            }
                            break;
                        }
                    }

                    // The module row is reloaded by id and its properties overwritten with the
                    // edited JSON inside a transaction; any save failure marks rollback and is
                    // rethrown as KDBizException carrying the original message.
                    try(TXHandle tx = TX.required()){
                        try {
                            DynamicObject module = BusinessDataServiceHelper.loadSingle("fidm_modulerepository", "id,type,number,name,properties", new QFilter[]{new QFilter("id", "=", anlysis.getLong("module.id"))});
                            module.set("properties", queryConfig.toJSONString());
                            SaveServiceHelper.save(new DynamicObject[]{module});
                        } catch (Exception e1){
                            tx.markRollback();
                            throw new KDBizException(e1, new ErrorCode("", e1.getMessage()), new Object[0]);
                        }
                    }
                    // True is returned once the dimList exists, even if no dimension matched
                    // shortDimNumber, in which case the same JSON is written back unchanged.
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Returns the JSON string shown for a far_myanalysis record: its stored viewdata passed
     * through previewResult with the saved defaultparam members applied, or, when no record
     * matches, a default page and query config with an empty item list and the locale.
     */
    public static String getDataInitByMyAnlysis(Long dmModelId, Long modelId,Long myAnlysisId,boolean modelFilter){

        QFilter filter = new QFilter("id", "=", myAnlysisId);
        // With modelFilter false the record is found by id alone, so a caller can open a record
        // that belongs to another model.
        if(modelFilter)
        {
            filter.and("model", "=", dmModelId);
        }
        DynamicObject myAnlysis = QueryServiceHelper.queryOne("far_myanalysis", "viewdata,defaultparam", new QFilter[]{filter});
        if(Objects.nonNull(myAnlysis)){
            String viewdataStr = myAnlysis.getString("viewdata");
            String defaultparamStr = myAnlysis.getString("defaultparam");
            Map<String,Object> dimMemberList = new HashMap<>(5);
            // defaultparam maps dimension shortNumbers to member maps; an empty string leaves the
            // map empty, so previewResult applies no member overrides and marks no errors.
            if(!StringUtil.isEmptyString(defaultparamStr)){
                dimMemberList  = SerializationUtils.fromJsonString(defaultparamStr,Map.class);
            }
            return previewResult(viewdataStr,dimMemberList);
        }
        // The fallback payload carries no chapterId and no primaryKey key.
        Map<String, Object> result = new HashMap<>(5);
        List<JSONObject> realModules = new ArrayList<>();

        result.put("pageConfig", getDefaultPageConfig());
        result.put("queryConfig", getDefaultQueryConfig(dmModelId, modelId));
        result.put("itemList", realModules);
        result.put("i18n", getI18n());
        return JSON.toJSONString(result);
    }

    /**
     * Default form of the lookup that restricts the record to the given model.
     */
    public static String getDataInitByMyAnlysis(Long dmModelId, Long modelId,Long myAnlysisId){
        return getDataInitByMyAnlysis( dmModelId,  modelId,myAnlysisId,true);
    }


    /**
     * Updates the saved member of one query dimension in a far_myanalysis record's defaultparam.
     * Only a shortNumber already present in the stored map is replaced; an empty defaultparam or
     * an unknown shortNumber returns false without saving, so this method never adds new
     * dimensions.
     */
    public static boolean saveMyAnlysisDefaultParam(Long dmModelId,Long myAnlysisId,String shortDimNumber,Map<String,Object> memberMap){
        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and("id", "=", myAnlysisId);
        DynamicObject myAnlysis  = BusinessDataServiceHelper.loadSingle("far_myanalysis", "id,defaultparam", new QFilter[]{filter});
        if(Objects.nonNull(myAnlysis)){
            String defaultparamStr = myAnlysis.getString("defaultparam");
            Map<String,Object> dimMemberList = new HashMap<>(5);
            if(!StringUtil.isEmptyString(defaultparamStr)){
                dimMemberList  = SerializationUtils.fromJsonString(defaultparamStr,Map.class);
                // Replacing an existing key with a null memberMap stores null, which previewResult
                // later treats as a dimension without a default member.
                if(dimMemberList.containsKey(shortDimNumber)){
                    dimMemberList.put(shortDimNumber,memberMap);
                    myAnlysis.set("defaultparam",SerializationUtils.toJsonString(dimMemberList));
                    SaveServiceHelper.save(new DynamicObject[]{myAnlysis});
                    return true;
                }
            }
        }
        return  false;
    }


    /**
     * 获得主题分析的所有信息，但是不获得页面数据
     * @param dmModelId
     * @param themeAnlysisId
     * @return
     */
    private static Map<String, Object> getThemeData(Long dmModelId,Long themeAnlysisId,String boardId){
        // Collects the theme header fields and the list of its boards but no board content. The
        // header keys are only present when the theme exists for this model; pageList is always
        // present, and currentPage only when at least one board exists.
        Map<String, Object> result = new HashMap<>(6);
        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and("id", "=", themeAnlysisId);
        DynamicObject themeAnlysis = QueryServiceHelper.queryOne("far_themeanalysis", "id,number,name,description,viewdata", new QFilter[]{filter});
        if(Objects.nonNull(themeAnlysis)){
            result.put("id",themeAnlysis.getString("id"));
            result.put("number",themeAnlysis.getString("number"));
            result.put("name",themeAnlysis.getString("name"));
            result.put("description",themeAnlysis.getString("description"));
            result.put("viewdata",themeAnlysis.getString("viewdata"));
        }
        List<Map<String,Object>> pageList = new ArrayList<>(6);
        QFilter boardfilter = new QFilter("model", "=", dmModelId);
        boardfilter.and("themeanalysis", "=", themeAnlysisId);
        // Boards are read in their sequence order, which is the order themeSave writes and the
        // order the tabs appear in.
        DynamicObjectCollection boardAnlysisList = QueryServiceHelper.query("far_themeanalysisboard", "id,name,number",new QFilter[]{boardfilter},"sequence");
        Map<String,Object> currentBoard = new HashMap<>(3);
        boolean isFirst=true;
        for(DynamicObject m : boardAnlysisList){
            Map<String,Object> board = new HashMap<>(3);
            board.put("id",m.getString("id"));
            board.put("number",m.getString("number"));
            board.put("name",m.getString("name"));
            pageList.add(board);
            // The first board is always taken as current, then replaced by a later board whose id
            // equals boardId. Trace with boards A, B, C and boardId "B": A becomes current, B
            // replaces it, C is skipped; with boardId "" A stays current.
            if(!isFirst&&!m.getString("id").equals(boardId)){
                continue;
            }
            currentBoard = board;
            isFirst = false;
        }
        result.put("pageList",pageList);
        // isFirst turns false only after a board was seen, so an empty board list leaves
        // currentPage out instead of sending an empty map.
        if(!isFirst){
            result.put("currentPage",currentBoard);
        }
        return result;
    }


    /**
     * Builds the theme editor payload: theme data with every board's computed data_init, the
     * theme-level page config, and the locale. Passing "" as boardId makes the first board
     * current.
     */
    public static Map<String, Object> getDataEditByThemeAnalysis(Long dmModelId,Long themeAnlysisId){
        Map<String, Object> themeAnalysis = getThemeData(dmModelId,themeAnlysisId,"");
        if(Objects.nonNull(themeAnalysis.get("id"))){
            List<Map<String,Object>> pageList  = (List<Map<String, Object>>) themeAnalysis.get("pageList");
            for(Map<String,Object> page : pageList){
                // Each board is loaded and previewed separately; a board that fails to load for
                // this model simply has no data_init entry.
                Object resultObject = getPageDataThemeAnalysis(dmModelId, LongUtil.toLong(page.get("id")));
                if(Objects.nonNull(resultObject)){
                    page.put("data_init", resultObject);
                }
            }
        }
        Map<String, Object> result = new HashMap<>(5);
        Object viewdataTag = themeAnalysis.get("viewdata");
        // A theme never saved from the editor has no viewdata, so the tabbed theme default page
        // config is generated; otherwise only its pageConfig part is used, matching what themeSave
        // stores.
        if(Objects.isNull(viewdataTag) || StringUtil.isEmptyString(viewdataTag.toString())){
            result.put("pageConfig", getThemeDefaultPageConfig());
        }
        else{
            JSONObject viewData = JSON.parseObject(viewdataTag.toString());
            result.put("pageConfig", viewData.get("pageConfig"));
        }
        // viewdata has been turned into pageConfig above, so it is dropped to avoid sending the
        // raw string to the client a second time.
        themeAnalysis.remove("viewdata");
        result.put("i18n", getI18n());
        result.put("theme",themeAnalysis);
        return  result;
    }


    /**
     * Returns one board's stored viewdata as a JSONObject after applying its defaultparam through
     * previewThemeResult, or null when no board with this id exists in the model.
     */
    private static Object getPageDataThemeAnalysis(Long dmModelId,Long boardId){
        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and("id", "=", boardId);
        DynamicObject themeAnlysis  = BusinessDataServiceHelper.loadSingle("far_themeanalysisboard", "viewdata,defaultparam", new QFilter[]{filter});
        if(Objects.nonNull(themeAnlysis)){
            String viewdataStr = themeAnlysis.getString("viewdata");
            String defaultparamStr = themeAnlysis.getString("defaultparam");
            Map<String,Object> dimMemberList = new HashMap<>(5);
            if(!StringUtil.isEmptyString(defaultparamStr)){
                dimMemberList  = SerializationUtils.fromJsonString(defaultparamStr,Map.class);
            }
            // previewThemeResult only applies shortNumber overrides when the member map also holds
            // VARINFO or DIMVARINFO, so a defaultparam holding only shortNumber keys leaves the
            // stored dimList members as they are.
            String previewResultStr = previewThemeResult(viewdataStr,dimMemberList);
            return JSON.parseObject(previewResultStr);
        }
        return null;
    }

    /**
     * Board-level counterpart of saveMyAnlysisDefaultParam: replaces the saved member of an
     * existing shortNumber key in the board's defaultparam and saves it, returning false when
     * defaultparam is empty or lacks that key.
     */
    public static boolean  saveThemeAnlysisDefaultParam(Long dmModelId,Long boardId,String shortDimNumber,Map<String,Object> memberMap){
        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and("id", "=", boardId);
        DynamicObject themeBoard  = BusinessDataServiceHelper.loadSingle("far_themeanalysisboard", "id,defaultparam", new QFilter[]{filter});
        if(Objects.nonNull(themeBoard)){
            String defaultparamStr = themeBoard.getString("defaultparam");
            Map<String,Object> dimMemberList = new HashMap<>(5);
            if(!StringUtil.isEmptyString(defaultparamStr)){
                dimMemberList  = SerializationUtils.fromJsonString(defaultparamStr,Map.class);
                if(dimMemberList.containsKey(shortDimNumber)){
                    dimMemberList.put(shortDimNumber,memberMap);
                    themeBoard.set("defaultparam",SerializationUtils.toJsonString(dimMemberList));
                    SaveServiceHelper.save(new DynamicObject[]{themeBoard});
                    return  true;
                }
            }
        }
        return  false;
    }


    /**
     * Saves the theme editor payload: the theme-level page config goes into the theme's viewdata,
     * and the boards are renamed, refilled and renumbered in the order of pageList. Stored boards
     * missing from pageList are deleted, all in one transaction.
     */
    public static boolean themeSave(Long dmModelId,Long themeAnlysisId,String eventArgs){
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject pageConfig = jsonObject.getJSONObject("pageConfig");
        JSONObject themeObject = jsonObject.getJSONObject("theme");
        if(Objects.isNull(themeObject)){
            throw new KDBizException(ResManager.loadKDString("主题对象不存在", "AnalysisServiceHelper_3", "fi-bcm-formplugin"));
        }
        // The theme id from the request and the id inside the payload must match exactly as
        // strings, so a payload edited for one theme cannot be saved onto another.
        if(!themeAnlysisId.toString().equals(themeObject.getString("id"))){
            throw new KDBizException(ResManager.loadKDString("主题数据不一致", "AnalysisServiceHelper_4", "fi-bcm-formplugin"));
        }
        JSONArray themePageListObject = themeObject.getJSONArray("pageList");
        if(Objects.isNull(themePageListObject)||themePageListObject.size()==0){
            throw new KDBizException(ResManager.loadKDString("主题看板列表不能全部为空", "AnalysisServiceHelper_5", "fi-bcm-formplugin"));
        }
        QFilter filter = new QFilter("model", "=", dmModelId);
        filter.and("id", "=", themeAnlysisId);
        DynamicObject themeAnlysis = BusinessDataServiceHelper.loadSingle("far_themeanalysis", "id,number,name,viewdata", new QFilter[]{filter});
        if(Objects.isNull(themeAnlysis)){
            throw new KDBizException(ResManager.loadKDString("主题对象不存在", "AnalysisServiceHelper_3", "fi-bcm-formplugin"));
        }
        // Only pageConfig is kept in the theme's viewdata; board data is stored on each board row.
        Map<String,Object> saveViewdata = new HashMap<>(2);
        saveViewdata.put("pageConfig",pageConfig);
        themeAnlysis.set("viewdata",JSON.toJSONString(saveViewdata));

        QFilter boardfilter = new QFilter("model", "=", dmModelId);
        boardfilter.and("themeanalysis", "=", themeAnlysisId);
        DynamicObject[] boardAnlysisList = BusinessDataServiceHelper.load("far_themeanalysisboard", "id,name,number,viewdata,sequence", new QFilter[]{boardfilter});
        // With no stored boards the method returns false before any write, including the theme's
        // new page config.
        if(boardAnlysisList.length==0){
            return false;
        }
        List<Long> deleteIdList = new ArrayList<>(5);
        List<DynamicObject> saveBoardList = new ArrayList<>(10);
        int sequence=0;
        // Sequence numbers are assigned 1, 2, 3 in request order but only to pages whose id
        // matches a stored board; pages with unknown ids are skipped, so this method never creates
        // boards.
        for(Object page : themePageListObject){
            JSONObject pageObject = (JSONObject) page;
            String boardId = pageObject.getString("id");
            DynamicObject findBoard  = Arrays.stream(boardAnlysisList).filter(x -> Objects.equals(x.getString("id"), boardId)).findAny().orElse(null);
            if(Objects.nonNull(findBoard)){
                sequence++;
                findBoard.set("name",pageObject.getString("name"));
                // Each matched page must carry a data_init object, which becomes the board's
                // stored viewdata.
                findBoard.set("viewdata",pageObject.getJSONObject("data_init").toJSONString());
                findBoard.set("sequence",sequence);
                saveBoardList.add(findBoard);
            }
        }
        // Any stored board not matched above is collected for deletion; e.g. stored A, B, C with
        // pageList [C, A] saves C as sequence 1, A as 2 and deletes B.
        for(DynamicObject board:boardAnlysisList){
            String boardId = board.getString("id");
            DynamicObject findBoard  = saveBoardList.stream().filter(x -> Objects.equals(x.getString("id"), boardId)).findAny().orElse(null);
            if(Objects.isNull(findBoard)){
                deleteIdList.add(LongUtil.toLong(boardId));
            }
        }

        // Delete, board save and theme save share one transaction, so a failure in any step leaves
        // boards and theme unchanged.
        try (TXHandle tx = TX.required()) {
            try {
                if(deleteIdList.size()>0){
                    DeleteServiceHelper.delete("far_themeanalysisboard", new QFilter[]{new QFilter("id", "in", deleteIdList)});
                }

                if(saveBoardList.size()>0){
                    SaveServiceHelper.save(saveBoardList.toArray(new DynamicObject[0]));
                }

                SaveServiceHelper.save(new DynamicObject[]{themeAnlysis});
            } catch (Exception e1) {
                tx.markRollback();
                throw new KDBizException(e1, new ErrorCode("", e1.getMessage()), new Object[0]);
            }
        }
        return true;
    }


    /**
     * Saves the designer payload for a chapter by replacing all of its modules: existing
     * repository rows are deleted, every item plus the query and page configs is saved as a new
     * row, the chapter's entry list is rebuilt to match, and the template's modifier and modify
     * time are updated, all in one transaction.
     */
    public static boolean save(Long dmModelId, Long chapterId, String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        //分析设计中保存时，把全局页面配置和查询配置一并获取保存
        JSONObject pageConfig = jsonObject.getJSONObject("pageConfig");
        JSONObject queryConfig = jsonObject.getJSONObject("queryConfig");
        JSONArray itemList = jsonObject.getJSONArray("itemList");
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        DynamicObjectCollection chapterModules = chapter.getDynamicObjectCollection("entryentity");
        // Ids of the modules currently linked to the chapter, with zero and duplicates removed;
        // these rows are deleted below even if the payload no longer mentions them.
        List<Long> moduleIds = chapterModules.stream().map(m -> m.getLong("module.id")).filter(id -> !id.equals(0L)).distinct().collect(Collectors.toList());
        DynamicObject template = BusinessDataServiceHelper.loadSingle(chapter.getLong("template.id"), "fidm_template");

        List<Long> deleteModules = new ArrayList<>(10);
        List<DynamicObject> saveModules = new ArrayList<>(10);

        //章节中原有的组件存入moduleIds，先删除再新增
        chapterModules.clear();


        // Each item is validated by checkItemObject before being staged; staging only builds
        // objects in memory, so a validation failure here leaves the database untouched. The query
        // and page configs are not validated.
        for (Object item : itemList) {
            JSONObject itemObject = (JSONObject) item;
            checkItemObject(dmModelId, itemObject);
            saveToModule(deleteModules, chapterModules, saveModules, itemObject);
        }

        // The query and page configs are appended after the items, so the rebuilt entry list keeps
        // components first, in payload order.
        saveToModule(deleteModules, chapterModules, saveModules, queryConfig);

        saveToModule(deleteModules, chapterModules, saveModules, pageConfig);

        // The template, not the chapter, carries the audit fields, so saving any chapter marks its
        // whole template as modified.
        template.set("modifier", RequestContext.get().getCurrUserId());
        template.set("modifytime", TimeServiceHelper.now());

        // The ids of the rows about to be saved are added to the delete list, so rows that keep
        // their id from the payload are removed first and then inserted again with the new
        // content.
        if(saveModules.size()>0){
            moduleIds.addAll(saveModules.stream().map(m -> m.getLong("id")).filter(id -> !id.equals(0L)).distinct().collect(Collectors.toList()));
            moduleIds = moduleIds.stream().distinct().collect(Collectors.toList());
        }


        // Deleting old rows, saving new module rows, the chapter and the template happen in one
        // transaction; any failure marks rollback and is rethrown as KDBizException.
        try (TXHandle tx = TX.required()) {
            try {
                if(moduleIds.size()>0){
                    DeleteServiceHelper.delete("fidm_modulerepository", new QFilter[]{new QFilter("id", "in", moduleIds)});
                }
                SaveServiceHelper.save(saveModules.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(new DynamicObject[]{chapter});
                SaveServiceHelper.save(new DynamicObject[]{template});

            } catch (Exception e1) {
                tx.markRollback();
                throw new KDBizException(e1, new ErrorCode("", e1.getMessage()), new Object[0]);
            }
        }
        return true;
    }

    /**
     * Validates the dataset expression of one item before saving: it resolves the item's variable
     * parameters, then checks either the selected formula (when formula.id is positive) or the
     * dataset itself. Items without a dataset or with an empty dataset id pass without a check.
     */
    private static void checkItemObject(Long dmModelId,JSONObject itemObject){
        if(Objects.isNull(itemObject)){
            return ;
        }
        JSONObject datasetObject = itemObject.getJSONObject("dataset");
        if(Objects.nonNull(datasetObject)){
            String datsetId = datasetObject.getString("id");
            if(!StringUtil.isEmptyString(datsetId)){
                Map<String,Object> varParams = AnalysisCalcHelper.getVarParams(dmModelId, LongUtil.toLong(datsetId),datasetObject.getJSONArray("varParams"));
                long datasetMutId=0;
                if(Objects.nonNull(datasetObject.getJSONObject("formula"))){
                    datasetMutId=LongUtil.toLong(datasetObject.getJSONObject("formula").getString("id"));
                }
                // A missing formula leaves datasetMutId at 0, which selects the dataset-level
                // check instead of the formula check.
                if(datasetMutId>0L){
                    DatasetExpressionHelper.checkExpression(dmModelId,LongUtil.toLong(datsetId),datasetMutId,varParams);
                }else {
                    DatasetExpressionHelper.checkExpression(dmModelId, LongUtil.toLong(datsetId), varParams);
                }
            }
        }

    }

    /**
     * Stages one payload object as a new repository module with the same id, number and name, its
     * full JSON as properties and scope "2", and appends a matching chapter entry that references
     * the module by that id and gets a fresh global entry id.
     */
    private static void saveToModule(List<Long> deleteModules, DynamicObjectCollection chapterModules, List<DynamicObject> saveModules, JSONObject itemObject){
        DynamicObject module = BusinessDataServiceHelper.newDynamicObject("fidm_modulerepository");
        module.set("id", itemObject.getString("id"));
        module.set("number", itemObject.getString("number"));
        module.set("name", itemObject.getString("name"));
        // The JSON carries a ModuleEnum number while the row stores the enum's type;
        // getModuleByNumber maps between them, and saveDesginDefaultParam relies on this stored
        // type to find the query config.
        module.set("type", ModuleEnum.getModuleByNumber(itemObject.getString("type")).getType());
        module.set("datasetid", getDatasetId(itemObject));
        module.set("scope","2");

        module.set("properties", itemObject.toJSONString());

        deleteModules.add(itemObject.getLong("id"));

        // Entries are appended in call order, which is the order save calls this method, so the
        // chapter's entry order becomes the component order seen by getQueryConfig.
        DynamicObject dyn = new DynamicObject(chapterModules.getDynamicObjectType());
        dyn.set("module", itemObject.getString("id"));
        dyn.set("key", "");
        dyn.set("id", GlobalIdUtil.genGlobalLongId());
        chapterModules.add(dyn);
        saveModules.add(module);
    }


    /**
     * A dimList entry without a vartype value is a plain dimension chosen through F7; any non-null
     * vartype marks a variable.
     */
    public static Boolean isF7Var(JSONObject itemObject) {
        if (itemObject.get(VARTYPE) != null) {
            return false;
        }
        return true;
    }

    /**
     * 如果返回值为空，则反回的查询维在添加时没有选择默认维值，需要调用预览窗口默认让选择
     * @param jsonObject
     * @param isNeedSelectWindow
     * @param eventArgs
     * @param isEmptyDimMember
     * @return
     */
    private static String getResult(JSONObject jsonObject, boolean isNeedSelectWindow, String eventArgs,boolean isEmptyDimMember){
        // Decides whether a preview can be produced straight away. F7 dimensions must all have a
        // member; their id, number and name are collected by shortNumber, while variables are
        // collected into VARINFO (number to default value) or, when bound to a dimension,
        // DIMVARINFO (number to the whole entry). If every F7 dimension has a member, the preview
        // JSON is returned.
        JSONArray dimListObject =  jsonObject.getJSONObject("queryConfig").getJSONArray(DIMLIST);
        // When the caller already requires the selection window, no checks run and "" is returned.
        boolean needSelected = isNeedSelectWindow;
        if(!needSelected){
            Map<String,Object> memberInfo = Maps.newHashMapWithExpectedSize(10);
            Map<String,String> varInfo = Maps.newHashMapWithExpectedSize(4);
            Map<String,JSONObject> dimVarInfo = Maps.newHashMapWithExpectedSize(4);

            if (dimListObject.size() > 0) {
                for (Object item : dimListObject) {
                    JSONObject itemObject = (JSONObject) item;
                    JSONObject memberObject = itemObject.getJSONObject("member");
                    // All entries are still scanned after a missing member is found, but the
                    // result is then either "emptydimmember" or "", never a preview.
                    if (isF7Var(itemObject)) {
                        if(Objects.isNull(memberObject)){
                            needSelected = true;
                            continue;
                        }
                        Map<String, Object> member = Maps.newHashMapWithExpectedSize(3);
                        member.put("id", memberObject.getString("id"));
                        member.put("number", memberObject.getString("number"));
                        member.put("name", memberObject.getString("name"));
                        memberInfo.put(itemObject.getString("shortNumber"), member);
                    } else {
                        String dimId = itemObject.getString(DIMID);
                        String varNum = itemObject.getString("number");
                        String defaultValue= itemObject.getString("defaultvalue");
                        // A variable carrying a dimid is bound to a dimension and keeps its whole
                        // JSON so previewResult can copy its member and default value.
                        if (Objects.nonNull(dimId)) {
                            dimVarInfo.put(varNum,itemObject);
                        } else {
                            varInfo.put(varNum,defaultValue);
                        }
                    }
                }
            }
            // Trace: dimList [entity with member 1, year without member] sets needSelected, so no
            // preview is built; if every F7 entry had a member, the map of shortNumber members
            // plus any variable info goes to previewResult.
            if(!needSelected){
                if(varInfo.size()>0){
                    memberInfo.put(VARINFO, varInfo);
                }
                if(dimVarInfo.size()>0){
                    memberInfo.put(DIMVARINFO, dimVarInfo);
                }
                return previewResult(eventArgs, memberInfo);
            }else if(isEmptyDimMember&&needSelected){
                return  "emptydimmember";
            }

        }
        // An empty result tells previewDesign to open the parameter form instead.
        return  "";
    }

    /**
     * 预览的方式是和分析设计那里保持一致
     *  如果所有的成员都有了默认选项，都不需要显示提示框
     * @return
     */
    public static String getPreviwResult(JSONObject jsonObject, boolean isNeedSelectWindow, String eventArgs){
        // Design preview check: returns the preview JSON when every F7 query dimension already has
        // a default member, otherwise "".
        return  getResult(jsonObject,isNeedSelectWindow,eventArgs,false);
    }
    /**
     * 主要用于查询维度的值有默认的值，但是下拉中都没有值，限制必须要有一个成员选项，否则切换出来的默认成员
     * 在数据集计算时候为空
     * @return
     */
    private static String getDimListResult(JSONObject jsonObject, String eventArgs){
        // Search variant: never forces the selection window and returns "emptydimmember" instead
        // of "" when a query dimension has no member, so a search with a cleared dimension does
        // not reach the dataset calculation.
        return  getResult(jsonObject,false,eventArgs,true);
    }

    /**
     * Previews the template's default chapter as stored, tagging it with primaryKey "normal";
     * because it passes isNeedSelectWindow true, the parameter form is always opened.
     */
    public static String previewSelect(AbstractFormPlugin plugin, Long dmModelId, Long modelId, String pageId, Long templateId){
        Long defaultChapterId = getDefaultChapterId(dmModelId,templateId);
        Map<String, Object> dataInit = getDataInit(dmModelId, modelId,  defaultChapterId, false);
        dataInit.put("primaryKey","normal");
        return previewList(plugin,dmModelId,pageId,JSON.toJSONString(dataInit),true);
    }

    /**
     * General preview entry: returns the preview JSON directly when possible, otherwise opens the
     * parameter form without a previewsource parameter.
     */
    public static String preview(AbstractFormPlugin plugin,Long dmModelId ,String pageId ,String eventArgs,boolean isNeedSelectWindow){
        return previewDesign(plugin,dmModelId ,pageId,eventArgs,isNeedSelectWindow,"far_preview_config","");
    }

    /**
     * 预览是分析设计的查询维的一个情况
     * @param plugin
     * @param dmModelId
     * @param pageId
     * @param eventArgs
     * @param isNeedSelectWindow
     * @return
     */
    public static String previewList(AbstractFormPlugin plugin,Long dmModelId,String pageId,String eventArgs,boolean isNeedSelectWindow){
        // Same as preview but tags the parameter form with the design-analysis source, which that
        // form uses to treat the designer's query dimensions differently.
        return  previewDesign(plugin, dmModelId, pageId, eventArgs, isNeedSelectWindow, "far_preview_config",DynamicControlSourceEnum.DESIGNANALYSIS.getSourceName());
    }


    /**
     * Search from the client's query bar; returns the preview JSON, "emptydimmember", or "".
     */
    public static String  doSearch(String eventArgs){
        return  searchDimList(eventArgs);
    }

    /**
     * Runs the search variant of getResult and normalises a null result to "".
     */
    private static String  searchDimList(String eventArgs){
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String previewResult = getDimListResult(jsonObject,eventArgs);
        if(StringUtils.isNotEmpty(previewResult)){
            return  previewResult;
        }
        return  "";
    }

    /**
     *
     * @param plugin
     * @param dmModelId
     * @param pageId
     * @param eventArgs
     * @param isNeedSelectWindow
     * @param formId
     * @param previewSource 区分分析设计那里初次预览查询维需要特殊处理，它的预览跟其他地方不一样
     * @return
     */
    public static String  previewDesign(AbstractFormPlugin plugin,Long dmModelId ,String pageId ,String eventArgs,boolean isNeedSelectWindow,String formId,String previewSource){
        // Returns the preview JSON when getResult can build it; otherwise opens far_preview_config
        // as a modal child of pageId, passing the model, the raw payload and its chapterId, and
        // returns "" so the result arrives later through the close callback.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        String previewResult= getPreviwResult(jsonObject,isNeedSelectWindow,eventArgs);
        if(StringUtils.isNotEmpty(previewResult)){
            return  previewResult;
        }
        Map<String,Object> params = new HashMap<>();
        params.put("modelId", dmModelId);
        params.put("previewData", eventArgs);
        // Any non-empty previewSource sends the design-analysis source name, not the passed string
        // itself.
        if(StringUtils.isNotEmpty(previewSource)){
            params.put("previewsource", DynamicControlSourceEnum.DESIGNANALYSIS.getSourceName());
        }
        params.put("chapterId",jsonObject.get("chapterId"));
        FormShowParameter formShowParameter = new FormShowParameter();
        // The form shown is always far_preview_config; formId only becomes the close-callback
        // action id the plugin receives.
        formShowParameter.setFormId("far_preview_config");
        formShowParameter.setCustomParams(params);
        formShowParameter.setParentPageId(pageId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, formId);
        formShowParameter.setCloseCallBack(closeCallBack);
        // An empty return tells callers that the answer will come back through the callback.
        plugin.getView().showForm(formShowParameter);
        return  "";
    }


    /**
     * Applies chosen members to a stored or submitted page JSON and returns it as a string with
     * the locale added. memberSource maps shortNumbers to member maps and may also hold VARINFO
     * and DIMVARINFO from getResult.
     */
    public static String previewResult(String eventArgs,Map<String,Object> memberSource) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONArray itemListObject = jsonObject.getJSONArray("itemList");
        boolean notSelectDefaultParam = false;
        // A null value means a query dimension was saved without a default member, as
        // getDefaultparamData records it; one such entry marks every dataset item with an error
        // instead of clearing its data.
        for (Map.Entry<String,Object> entry:memberSource.entrySet()) {
            Map<String, Object> memberMap = (Map<String, Object>) entry.getValue();
            if(Objects.isNull(memberMap)){
                //存在未设置默认维成员的查询维
                notSelectDefaultParam = true;
            }
        }


        // Only items with a dataset are touched: their old data is removed, or they get the "set
        // default member" error; items without a dataset keep their content.
        for (Object item : itemListObject) {
            JSONObject itemObject = (JSONObject) item;
            JSONObject datasetObject = itemObject.getJSONObject("dataset");
            if (Objects.nonNull(datasetObject)) {
                if (notSelectDefaultParam) {
                    Map<String, Object> error = new HashMap<>();
                    error.put("msg", ResManager.loadKDString("请设置默认的维度成员", "AnalysisServiceHelper_6", "fi-bcm-formplugin"));
                    itemObject.put("error", error);
                }
                else {
                    itemObject.remove("data");
                }
            }
        }

        // Variable defaults are matched by each dimList entry's number: VARINFO sets defaultvalue,
        // and DIMVARINFO copies membername, membernum, defaultvalue and member from the collected
        // entry.
        JSONArray dimList =  jsonObject.getJSONObject("queryConfig").getJSONArray(DIMLIST);
        // Defaults from variables are applied only when variable info is present. The
        // per-shortNumber member overrides are applied to every dim after this block as well.
        if(Objects.nonNull(memberSource.get(VARINFO))||Objects.nonNull(memberSource.get(DIMVARINFO))) {
            Map<String,String > varInfo = (Map<String,String >)memberSource.get(VARINFO);
            Map<String, JSONObject> dimVarInfo = (Map<String,JSONObject>)memberSource.get(DIMVARINFO);
            if(Objects.nonNull(dimList)){
                dimList.forEach(dim -> {
                    JSONObject dimObject = (JSONObject) dim;
                    String globalNum  = dimObject.getString("number");
                    if(Objects.nonNull(varInfo)&&Objects.nonNull(varInfo.get(globalNum))){
                        dimObject.put("defaultvalue", varInfo.get(globalNum));
                    }
                    if(Objects.nonNull(dimVarInfo))
                    {
                        if(Objects.nonNull(dimVarInfo.get(globalNum))) {
                            JSONObject dimVarObject = dimVarInfo.get(globalNum);
                            String memeberName = dimVarObject.getString("membername");
                            String memberNumber = dimVarObject.getString("membernum");
                            String defaultValue = dimVarObject.getString("defaultvalue");
                            JSONObject member = (JSONObject) dimVarObject.get("member");
                            dimObject.put("membername", memeberName);
                            dimObject.put("membernum", memberNumber);
                            dimObject.put("defaultvalue",  defaultValue);
                            dimObject.put("member", member);
                        }
                    }
                    String shortNumber = dimObject.getString("shortNumber");
                    if(Objects.nonNull(memberSource.get(shortNumber))){
                        dimObject.put("member", memberSource.get(shortNumber));
                    }
                });
            }
        }
        // Trace: memberSource {"ENT": {id 5}} with no variable info skips the block above, and
        // this loop sets member {id 5} on the entry whose shortNumber is ENT.
        if(Objects.nonNull(dimList)){
            dimList.forEach(dim -> {
                JSONObject dimObject = (JSONObject) dim;
                String shortNumber = dimObject.getString("shortNumber");
                if(Objects.nonNull(memberSource.get(shortNumber))){
                    dimObject.put("member", memberSource.get(shortNumber));
                }
            });
        }
        jsonObject.put("i18n", getI18n());
        // primaryKey is written back as a string, so a missing key becomes an explicit null.
        jsonObject.put("primaryKey", jsonObject.getString("primaryKey"));
        return jsonObject.toJSONString();
    }

    /**
     * Theme-board counterpart of previewResult: applies variable defaults and shortNumber members
     * only when VARINFO or DIMVARINFO is present, and leaves item data and errors untouched.
     */
    public static String previewThemeResult(String eventArgs,Map<String,Object> memberSource) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONArray dimList =  jsonObject.getJSONObject("queryConfig").getJSONArray(DIMLIST);
        if(Objects.nonNull(memberSource.get(VARINFO))||Objects.nonNull(memberSource.get(DIMVARINFO))) {
            Map<String,String > varInfo = (Map<String,String >)memberSource.get(VARINFO);
            Map<String, JSONObject> dimVarInfo = (Map<String,JSONObject>)memberSource.get(DIMVARINFO);
            if(Objects.nonNull(dimList)){
                dimList.forEach(dim -> {
                    JSONObject dimObject = (JSONObject) dim;
                    String globalNum  = dimObject.getString("number");
                    if(Objects.nonNull(varInfo)&&Objects.nonNull(varInfo.get(globalNum))){
                        dimObject.put("defaultvalue", varInfo.get(globalNum));
                    }
                    if(Objects.nonNull(dimVarInfo))
                    {
                        if(Objects.nonNull(dimVarInfo.get(globalNum))) {
                            JSONObject dimVarObject = dimVarInfo.get(globalNum);
                            String memeberName = dimVarObject.getString("membername");
                            String memberNumber = dimVarObject.getString("membernum");
                            String defaultValue = dimVarObject.getString("defaultvalue");
                            JSONObject member = (JSONObject) dimVarObject.get("member");
                            dimObject.put("membername", memeberName);
                            dimObject.put("membernum", memberNumber);
                            dimObject.put("defaultvalue",  defaultValue);
                            dimObject.put("member", member);
                        }
                    }
                    String shortNumber = dimObject.getString("shortNumber");
                    if(Objects.nonNull(memberSource.get(shortNumber))){
                        dimObject.put("member", memberSource.get(shortNumber));
                    }
                });
            }
        }
        jsonObject.put("i18n", getI18n());
        jsonObject.put("primaryKey", jsonObject.getString("primaryKey"));
        return jsonObject.toJSONString();
    }

    /**
     * 预览模块组件
     * @param plugin
     * @param dmModelId
     * @param modelId
     * @param pageId
     */
    public static String previewModule(AbstractFormPlugin plugin,Long dmModelId,Long modelId,String pageId,Long moduleId){
        // Previews one repository module: its items are loaded with a default page config and an
        // empty query config, tagged "normal", and handed to openPreviewParamView with the
        // module-analysis source.
        Map<String, Object> dataInit = getMoudleDataInit(dmModelId, modelId,moduleId);
        dataInit.put("primaryKey","normal");
        return openPreviewParamView(plugin , dmModelId,pageId,JSON.toJSONString(dataInit),DynamicControlSourceEnum.MODULEANALYSIS.getSourceName());
    }

    /**
     * 构造单个组件预览的初始化数据
     * @param dmModelId
     * @param modelId
     * @return
     */
    public static Map<String, Object> getMoudleDataInit(Long dmModelId, Long modelId,Long moduleId) {
        // Builds the single-module preview payload; unlike getDataInit it has no chapterId, and
        // the query config always starts with an empty dimList.
        Object pageConfig = getDefaultPageConfig();
        List<JSONObject> realModules = Lists.newArrayListWithCapacity(1);
        JSONObject queryConfig = setItemListAndQueryConfig(dmModelId, modelId,moduleId,realModules);
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(5);
        result.put("pageConfig", pageConfig);
        result.put("queryConfig", queryConfig);
        result.put("itemList", realModules);
        return result;
    }
    /**
     * Strips data from every dataset-backed item so the client recalculates it, then adds the
     * locale and the primaryKey as a string.
     */
    public static String previewModuleResult(String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONArray itemListObject = jsonObject.getJSONArray("itemList");

        for (Object item : itemListObject) {
            JSONObject itemObject = (JSONObject) item;
            JSONObject datasetObject = itemObject.getJSONObject("dataset");
            if (Objects.nonNull(datasetObject)) {
                itemObject.remove("data");
            }
        }
        jsonObject.put("i18n", getI18n());
        jsonObject.put("primaryKey", jsonObject.getString("primaryKey"));
        return jsonObject.toJSONString();
    }

    //预览时设置查询维度
    public static String openPreviewParamView(AbstractFormPlugin plugin,Long dmModelId,String pageId,String eventArgs,String previewSource){
        // Decides whether a module preview needs parameters. When the first item has a dataset,
        // the query dimensions are rebuilt from that dataset's variables and dimParams and its
        // variable list is read. With no dimensions and no variables the styled preview JSON is
        // returned at once; otherwise the parameter form is opened and "" is returned.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONArray itemListInfo = jsonObject.getJSONArray("itemList");
        JSONObject itemList = null;
        if (Objects.nonNull(itemListInfo)) {
            // Only the first item drives the parameters, even when a grouped module holds several
            // items; without an itemList the payload's single "item" is used.
            itemList = (JSONObject) itemListInfo.get(0);
        }
        if (Objects.isNull(itemList)) {
            itemList = jsonObject.getJSONObject("item");
        }
        JSONArray dimList =  jsonObject.getJSONObject("queryConfig").getJSONArray(DIMLIST);
        JSONObject dataSet = itemList.getJSONObject("dataset");
        List<Map<String,Object>> variableList = Lists.newArrayListWithCapacity(4);
        // The dimList is replaced, not merged, so only the dataset's own variables and dimensions
        // are asked for.
        if(Objects.nonNull(dataSet)){
            dimList.clear();
            addDimListVarInfo(dataSet,dmModelId,dimList);
            Long dataSetId = dataSet.getLong("id");
            Map<String, Object> result = DatasetServiceHelper.getVarAndDimVars(dmModelId, dataSetId,0L, true);
            variableList = (List<Map<String, Object>>) result.get("variableList");
        }


        // When nothing needs to be chosen, the layout is normalised for the preview window and the
        // data cleared, so the client calculates straight away.
        if (dimList.isEmpty() && (variableList.isEmpty() || variableList == null)) {
            return previewModuleResult(moduleStyleRest(eventArgs));
        }

        setModulePreviewForm(dmModelId, variableList, jsonObject, plugin, pageId, previewSource);

        return "";
    }

    /**
     * Appends to dimList the dataset's variables, turned into query entries through
     * setVarStructure as global variables and buildCommonVarParams, followed by every entry of the
     * dataset's dimParams. The dataset JSON must carry a dimParams array, which dsF7Result always
     * sets.
     */
    private static void addDimListVarInfo(JSONObject dataSet,Long dmModelId,JSONArray dimList){
        Long dataSetId = dataSet.getLong("id");
        DynamicObject[] dynamicObjectCollection = DatasetServiceHelper.queryDatasetVariable(dataSetId, null, 0L);
        if (dynamicObjectCollection != null && dynamicObjectCollection.length > 0) {
            DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(dmModelId, "fidm_model");
            if (Objects.nonNull(dmmodel)) {
                // The variable helpers get the fidm_model's model.id, not dmModelId; if the
                // fidm_model cannot be loaded the variables are skipped and only dimParams are
                // added.
                Long modelId = dmmodel.getLong("model.id");
                DynamicObjectCollection newDynamicObjectCollection = new DynamicObjectCollection();
                boolean existCollection = newDynamicObjectCollection.addAll(Arrays.asList(dynamicObjectCollection));
                if (existCollection) {
                    List<Map<String, String>> sourceData = AnalysisVariableHelper.setVarStructure(newDynamicObjectCollection, modelId, AnalysisVariableHelper.VariableType.GLOBAL.getType());
                    List<Map<String, Object>> dimVarList = AnalysisDesignVarsHelper.buildCommonVarParams(sourceData,modelId);
                    dimVarList.forEach(divVar -> {
                        dimList.add(divVar);
                    });
                }
            }
        }
        // dimParams entries are added as they are, after the variables, so their order follows the
        // dataset JSON.
        if(dataSet.getJSONArray("dimParams").size()>0){
            dataSet.getJSONArray("dimParams").forEach(dataset -> {
                JSONObject dateSetObject = (JSONObject)dataset;
                dimList.add(dateSetObject);
            });
        }
    }
    /**
     * 设置预览参数
     */
    private static void setModulePreviewForm(Long dmModelId,
                                      List<Map<String, Object>> variableList,
                                      JSONObject jsonObject,
                                      AbstractFormPlugin plugin,
                                      String pageId,
                                      String previewSource){
        // Opens far_preview_config as a modal child with the whole preview JSON, including the
        // rebuilt dimList, plus the variable list and source; the close callback reports back to
        // the plugin under the form id.
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", dmModelId);
        params.put("previewData", SerializationUtils.toJsonString(jsonObject));
        params.put("variablelist", variableList);
        params.put("previewsource", previewSource);
        params.put("chapterId",jsonObject.get("chapterId"));
        String formId = "far_preview_config";
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(params);
        formShowParameter.setParentPageId(pageId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, formId);
        formShowParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * Recalculates one previewed item: its old data is always removed, then for a dataset item
     * AnalysisCalcHelper computes new data with the whole payload. An errorMsg replaces the item's
     * error, success removes it, and the same mutated item object is returned.
     */
    public static JSONObject moduleCalcute(Long dmModelId, String eventArgs,AnaLysisDataHandler anaLysisDataHandler){
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject itemObject = jsonObject.getJSONObject("item");
        Map<String, Object> error = new HashMap<>();
        itemObject.remove("data");
        JSONObject datasetObject = itemObject.getJSONObject("dataset");
        if(Objects.nonNull(datasetObject)) {
            Map<String, Object> dataMap = AnalysisCalcHelper.getPreviewDataSetInfo(dmModelId, jsonObject, anaLysisDataHandler);
            // With an errorMsg the old error is not removed, but it is overwritten below with the
            // new message.
            if (dataMap.containsKey("errorMsg")) {
                error.put("msg",dataMap.get("errorMsg").toString());
            }else{
                itemObject.remove("error");
            }
            if(dataMap.containsKey("data")){
                itemObject.put("data",dataMap.get("data"));
            }
        }
        // Items without a dataset keep whatever error they already had, since the map stays empty.
        if(error.size()>0){
            itemObject.put("error", error);
        }
        return itemObject;
    }

    /**
     * Stores every query dimension's chosen member as the default on the template's default
     * chapter, then opens far_analysispreviewresult in a new main tab of the parent view with the
     * preview JSON, model and template.
     */
    public static void previewWindow(AbstractFormPlugin plugin, Long dmModelId , String previewResult , Long templateId){
        JSONObject queryConfig = JSONObject.parseObject(previewResult).getJSONObject("queryConfig");
        if(Objects.nonNull(queryConfig)){
            Long defaultChapterId = getDefaultChapterId(dmModelId, templateId);
            JSONArray dimListObject = queryConfig.getJSONArray("dimList");
            for(Object dim : dimListObject){
                JSONObject dimObject = (JSONObject) dim;
                String shortNumber = dimObject.getString("shortNumber");
                JSONObject memberObject = dimObject.getJSONObject("member");
                // A dimension with no member sends an empty map, which saveDesginDefaultParam
                // treats as clearing any stored member.
                Map<String,Object> memberMap = Collections.EMPTY_MAP;
                if(Objects.nonNull(memberObject)){
                    memberMap = SerializationUtils.fromJsonString(memberObject.toJSONString(),Map.class);
                }
                // Each dimension is written in its own load-and-save of the chapter's query
                // module, so N dimensions cost N separate transactions.
                saveDesginDefaultParam(dmModelId,defaultChapterId,shortNumber , memberMap);
            }

        }

        String formId = "far_analysispreviewresult";
        IFormView parentView = plugin.getView().getParentView();
        // A fresh global id in the page id lets each preview open as its own tab instead of
        // reusing an existing one.
        String newPageId = GlobalIdUtil.genGlobalLongId() + "_" + formId;
        Map<String, Object> customParams = new HashMap(8);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.setCustomParam("dmmodelid",dmModelId);
        formShowParameter.setCustomParam("templateId",templateId);
        formShowParameter.setCustomParam("previewResultStr",previewResult);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCaption(ResManager.loadKDString("预览", "AnalysisServiceHelper_0", "fi-bcm-formplugin"));
        formShowParameter.setPageId(newPageId);
        // Without a parent view the defaults above are still saved but no tab is opened;
        // sendFormAction pushes the parent's queued show action to the client.
        if(parentView != null) {
            parentView.showForm(formShowParameter);
            plugin.getView().sendFormAction(parentView);
        }
    }
    /**
     * Opens far_module_preview as a modal sized to the chosen component. Grouped modules preview
     * their top-level item (pid "0"); a single item is used directly. Type "10" and items without
     * h or w are rejected with a KDBizException.
     */
    public static void openPreviewModuleView(AbstractFormPlugin plugin ,Long  dmModelId ,String previewResult , String scope){
        //预览适用于单个/多个已添加的组件 - 需设定高度和宽度
        //多个组件预览时，默认加载其中pid=0的组件
        String formId="far_module_preview";
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(4);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.setCustomParam("dmmodelid", dmModelId);
        JSONObject jsonObject = JSONObject.parseObject(previewResult);
        JSONArray modules = jsonObject.getJSONArray("itemList");
        // If no item qualifies, this empty object has no type, h or w, so the size check below
        // rejects it.
        JSONObject module = new JSONObject();
        //设置最终需要打开的组件对象
        if (modules.size() == 1) {
            module = (JSONObject) modules.get(0);
        } else {
            for (Object o : modules) {
                if (o instanceof JSONObject && "0".equals(((JSONObject) o).get("pid"))){
                    module = (JSONObject) o;
                    break;
                }
            }
        }
        String moduleType = module.getString("type");
        // Type "10" is rejected with its own message before the size check.
        if("10".equals(moduleType)){
            throw new KDBizException(ResManager.loadKDString("报表切片类型组件不支持预览", "AnalysisServiceHelper_11", "fi-bcm-formplugin"));
        }

        // Both h and w are needed to size the window; their casts below require them to parse as
        // integers.
        if(Objects.isNull(module.get("h")) || Objects.isNull(module.get("w"))){
            throw new KDBizException(ResManager.loadKDString("当前组件不支持预览", "AnalysisServiceHelper_12", "fi-bcm-formplugin"));
        }
        // The CGTheme is taken from the first item of the list, which is not necessarily the one
        // chosen above.
        addModuleCGTheme(jsonObject,modules, CardType.MODULE.getType());
        formShowParameter.setCustomParam("previewResultStr",JSONObject.toJSONString(jsonObject));
        // The extra pixels leave room for the window frame; e.g. h 300 and w 400 give a 356px by
        // 418px modal.
        Integer minHeight  =  (Integer)module.get("h") + 56;
        Integer minWidth =  (Integer)module.get("w") + 18;
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight(minHeight+"px");
        inlineStyleCss.setWidth(minWidth+"px");
        formShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("组件预览", "AnalysisServiceHelper_９", "fi-bcm-formplugin"));
        plugin.getView().showForm(formShowParameter);

    }

//    中间返回值是JSONObject
    public static Object dsF7Result(Long dmModelId, Long modelId, Long chapterId, DynamicObject newVaule, String primaryKey) {
        // Builds the designer's callback data after a dataset is picked through F7: dataset id,
        // name, number, type, filter columns, variable parameters and query dimensions, wrapped by
        // AnalysisDesignHelper.getPropsDataResult under primaryKey. Returns null when nothing was
        // picked or the dataset no longer exists.
        if(!Objects.nonNull(newVaule)){
            return  null;
        }

        Long datasetId = newVaule.getLong("id");
        DynamicObject dataset = BusinessDataServiceHelper.loadSingle(datasetId, "fidm_dataset");
        if (dataset == null) return null;

        String type = dataset.getString("type");

        // The dataset expression is checked before anything is built, so a failing check stops the
        // whole callback.
        DatasetExpressionHelper.checkExpression(dmModelId,datasetId);
        List<Map<String, Object>> columnList = new ArrayList<>(2);
        // Only multi-row datasets have filter columns; each column's id is set to its number
        // string so the client can key on it.
        if (DataSetTypeEnum.MULTIPLE_ROW.getType().equals(type)) {
            columnList = ReportDatasetHelper.invokeDatasetFilterColumn(dmModelId, datasetId);
            columnList.forEach(m -> m.put("id", m.get("number").toString()));
        }

        List<Map<String, Object>> dimList = AnalysisSingleF7ServiceHelper.getDimList(dmModelId, modelId);
        Map<String, Object> varAndDimResult = DatasetServiceHelper.getVarAndDimVars(dmModelId, datasetId,chapterId, false);
        List<Map<String, Object>> varSourceList = (List<Map<String, Object>>) varAndDimResult.get("variableList");
        List<String> shortNumberList = (List<String>) varAndDimResult.get("shortNumberList");
        List<Map<String, Object>> variableList = new ArrayList<>(varSourceList.size());
        for (Map<String, Object> varObject : varSourceList) {
            varObject.put("modifyvalue", null);
            // A dimension-type variable gets the matching dimension map by disc_dim, or the first
            // dimension of the model when none matches.
            if (varObject.get("valuetype").equals(DmVariableTypeEnum.DIM.getIndex())) {
                Map<String, Object> findDim = dimList.stream().filter(m -> m.get("id").equals(varObject.get("disc_dim"))).findAny().orElse(null);
                if (Objects.nonNull(findDim)) {
                    varObject.put("dim", findDim);
                } else {
                    varObject.put("dim", dimList.get(0));
                }
            }
            List<Map<String, Object>> entryentity = new ArrayList<>();
            // Enumeration entries arrive as DynamicObjects and are replaced by plain maps with
            // localised number and name, so the result can be serialised for the client.
            if (Objects.nonNull(varObject.get("entryentity"))) {
                for (DynamicObject entry : (DynamicObjectCollection) varObject.get("entryentity")) {
                    Map<String, Object> newItem = new HashMap<>(3);
                    newItem.put("id", entry.getString("id"));
                    newItem.put("enum_number", new LocaleString(entry.getString("enum_number")).getLocaleValue());
                    newItem.put("enum_name", new LocaleString(entry.getString("enum_name")).getLocaleValue());
                    entryentity.add(newItem);
                }
                varObject.put("entryentity", entryentity);
            }
            variableList.add(varObject);
        }

        List<Map<String, Object>> dimParamList = new ArrayList<>(shortNumberList.size());
        // Each shortNumber used by the dataset becomes a query dimension with an empty member map;
        // shortNumbers not found among the model's dimensions are dropped.
        for (String shortNumber : shortNumberList) {
            Map<String, Object> findDim = dimList.stream().filter(m -> m.get("shortNumber").equals(shortNumber)).findAny().orElse(null);
            if (Objects.nonNull(findDim)) {
                findDim.put("member", new LinkedHashMap<>(1));
                dimParamList.add(findDim);
            }
        }

        JSONObject dataObj =new JSONObject();
        dataObj.put("id",newVaule.getString("id"));
        dataObj.put("name",newVaule.getString("name"));
        dataObj.put("number",newVaule.getString("number"));
        dataObj.put("type",type);
        dataObj.put("columns",columnList);
        dataObj.put("varParams",variableList);
        dataObj.put("dimParams",dimParamList);
        // The filter item list always starts empty when a dataset is picked.
        dataObj.put("datesetFilterItems",new ArrayList());
        //界面值回调，经典样式
        return AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_DS_F7_RESULT, dataObj, primaryKey);
    }

    //中间返回类型的JSONObject
    public static Object datasetFormulaResult(DynamicObject newVaule, String primaryKey,String cache) {
       // Builds the callback data after a dataset formula is picked: its id, name and number plus,
       // when the cache JSON holds a "mark" key, that mark; null when nothing was picked.
       if(!Objects.nonNull(newVaule)){
           return  null;
       }

        JSONObject dataObj =new JSONObject();
        dataObj.put("id",newVaule.getString("id"));
        dataObj.put("name",newVaule.getString("name"));
        dataObj.put("number",newVaule.getString("number"));
        // A blank cache skips parsing, so the result then has no mark.
        if(StringUtils.isNotBlank(cache)){
            Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(cache, Map.class);
            if (map.containsKey("mark")) {
                dataObj.put("mark", map.get("mark"));
            }
        }
        //界面值回调，经典样式
        return AnalysisDesignHelper.getPropsDataResult( AnalysisDesignConstants.PropsDataType.DATA_DATASET_FORMULA_RESULT, dataObj, primaryKey);
    }



    /**
     * Opens far_module_reportity_bak as a modal child of pageId with the item JSON, for saving a
     * designer component into the module repository; the result comes back through the close
     * callback under that form id.
     */
    public static void saveModule(AbstractBaseFormPlugin plugin,Long dmModelId ,String pageId ,String eventArgs){
        Map<String,Object> params = new HashMap<>();
        params.put("modelId", dmModelId);
        params.put("itemJsonData", eventArgs);
        String formId = "far_module_reportity_bak";
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(params);
        formShowParameter.setParentPageId(pageId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("组件另存为", "AnalysisServiceHelper_1", "fi-bcm-formplugin"));
        CloseCallBack closeCallBack = new CloseCallBack(plugin, formId);
        formShowParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * Copies a repository module into a chapter as new items. A single object gets a new id, a
     * copied dataset and a copyfrom reference; an array gets the same per item, after which parent
     * links, connector ends and current-tab ids are rewritten from old to new ids. A missing
     * module raises a KDBizException.
     */
    public static Object moduleAddItem(Long dmModelId, Long chapterId, String eventArgs) {
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        Long moduleId = LongUtil.toLong(jsonObject.getString("moduleId"));
        Map<String, Object> module = ModuleServiceHelper.getModule(dmModelId, moduleId);
        if (!Objects.nonNull(module)) {
            throw new KDBizException(ResManager.loadKDString("组件不存在", "AnalysisServiceHelper_2", "fi-bcm-formplugin"));
        }
        JSONObject itemObject = new JSONObject();
        String moduleStr = module.get("properties").toString();
        //没有源数据的不需要复制
        JSONObject datasetObject = itemObject.getJSONObject("dataset");
        JSONArray resultJsonArray=new JSONArray();

        // Grouped modules are stored as a JSON array; elements that are not objects are dropped
        // from the copy.
        if(moduleStr.charAt(0)=='['){
            //多个组件是数组
            JSONArray jsonArray = JSON.parseArray(moduleStr);
            Map<String,String> idMap=new HashMap<>();
            for(Object object:jsonArray){
                if(object instanceof JSONObject){
                    JSONObject jo = (JSONObject)object;
                    resultJsonArray.add(buildItem(jo,jo.getJSONObject("dataset"),chapterId,moduleId,idMap));
                }
            }
            // Remapping runs only after every item has its new id, so references to items later in
            // the array still resolve; e.g. old ids 11 (pid "0") and 12 (pid "11") become N1 and
            // N2, and item N2 gets pid N1.
            resultJsonArray.forEach(resultItem -> {
                JSONObject joa = (JSONObject)resultItem;
                //重组ID的关系
                if (!"0".equals(joa.getString("pid"))) {
                    joa.put("pid", idMap.get(joa.getString("pid")));
                }
                JSONObject joc = joa.getJSONObject("c");
                if (joc != null) {
                    //替换连线两端引用的组件ID
                    JSONArray lineList = joc.getJSONArray("lineList");
                    if (lineList != null && lineList.size() > 0) {
                        lineList.forEach(lineObj -> {
                            JSONObject job = (JSONObject) lineObj;
                            String from = job.getString("from");
                            // Both ends of every connector in the item's lineList are rewritten
                            // through the same id map.
                            job.put("from", replaceLineList(job,from,idMap));
                            String to = job.getString("to");
                            job.put("to", replaceLineList(job,to,idMap));
                        });
                    }
                    // A stored current tab points at a child item, so it must follow that item's
                    // new id.
                    String currTabId = joc.getString("currTabId");
                    if (currTabId != null && !"".equals(currTabId)) {
                        joc.put("currTabId", idMap.get(currTabId));
                    }
                }
            });
            return resultJsonArray;
        }else {
            //单个组件是对象
            itemObject=JSON.parseObject(moduleStr);
            // A single object needs no id map because nothing else in the copy refers to it.
            return buildItem(itemObject,itemObject.getJSONObject("dataset"),chapterId,moduleId,null);
        }
    }

    /**
     * Rewrites a connector end by taking its last run of digits as the component id and replacing
     * every occurrence of that digit string with the mapped id; e.g. "node_11" with 11 mapped to
     * N1 becomes "node_N1". An empty end stays "".
     */
    private static String replaceLineList(JSONObject job,String from,Map<String,String> idMap){
        if(!"".equals(from)){
            //取最后一段数字作为组件ID替换
            Pattern patternId = Pattern.compile("\\d+");
            Matcher matcherId = patternId.matcher(from);
            String id="";
            while (matcherId.find()) {
                id=matcherId.group();
            }
            return from.replace(id,idMap.get(id));
        }
        return "";
    }

    /**
     * Prepares one copied item: a dataset with a positive id is copied into the chapter and the
     * item points at the first copy; the item then gets a new id and a copyfrom marker naming the
     * source module. A null copy result raises "module does not exist".
     */
    private static JSONObject buildItem(JSONObject itemObject,JSONObject datasetObject,Long chapterId,Long moduleId,Map<String, String> idMap){
        if(Objects.nonNull(datasetObject)){
            long datasetId=LongUtil.toLong(datasetObject.get("id"));
            if(datasetId>0L){
                // The item's own dataset object is edited, since datasetObject is the same JSON
                // object that itemObject holds.
                long[] dsList= DatasetServiceHelper.copyChapterDataset(datasetId,chapterId);
                if(Objects.isNull(dsList)){
                    throw new KDBizException(ResManager.loadKDString("组件不存在", "AnalysisServiceHelper_2", "fi-bcm-formplugin"));
                }
                if(dsList.length>0){
                    itemObject.getJSONObject("dataset").put("id",Long.valueOf(dsList[0]).toString());
                }
            }
        }

        Map<String, Object> copyfrom = new LinkedHashMap<>(2);
        copyfrom.put("id", moduleId.toString());
        copyfrom.put("type", "module");
        //替换ID
        String itemId=String.valueOf(ID.genLongId());
        // The old-to-new pair is recorded before the id is overwritten, so moduleAddItem can remap
        // references afterwards.
        if(idMap!=null) {
            idMap.put(itemObject.getString("id"), itemId);
        }
        itemObject.put("id", itemId);
        itemObject.put("copyfrom", copyfrom);
        return itemObject;
    }

    /**
     * 初始化默认的查询配置
     * @return
     */
    public static Object getDefaultQueryConfig(Long dmModelId, Long modelId) {
        // Builds a new query config with a freshly generated global id, the model's fixed query
        // dimensions from getDimList and the default floating button; each call yields a different
        // id.
        JSONObject dataObj = new JSONObject();
        dataObj.put("id", Long.valueOf(GlobalIdUtil.genGlobalLongId()).toString());
        dataObj.put("name", "QueryConfig");
        dataObj.put("number", "QueryConfig");
        dataObj.put("type",ModuleEnum.Analysis_QUERY.getNumber());
        List<Map<String, Object>> dimList = getDimList(dmModelId, modelId);
        dataObj.put("dimList", dimList);
        Map<String, Object> floatButton = getDefaultFloatButton();
        dataObj.put("floatButton", floatButton);
        return dataObj;
    }


    /**
     * Filters the model's dimensions down to the fixed query dimensions of its model type, keeping
     * the order of the source list; an unknown model type keeps an empty list, so no dimensions
     * are returned.
     */
    public static List<Map<String, Object>> getDimList(Long dmModelId,Long modelId){
        List<Map<String, Object>> dimSourceList = AnalysisSingleF7ServiceHelper.getDimList(dmModelId, modelId);
        List<Map<String, Object>> dimList = Lists.newArrayListWithCapacity(6);
        DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(dmModelId, "fidm_model");
        String modelType =  dmmodel.getString("modeltype");
        List<String> defaultDim = Lists.newArrayListWithCapacity(5);
        // modeltype "1" selects BCM_FIXEDDIM and "2" selects EPM_FIXEDDIM; these lists come from
        // Arrays.asList and are only read here.
        if("1".equals(modelType)){
            defaultDim=BCM_FIXEDDIM;
        }else if("2".equals(modelType)){
            defaultDim=EPM_FIXEDDIM;
        }
        for(Map<String, Object> dim:dimSourceList){
            if(Objects.nonNull(dim.get("number"))) {
                // Numbers are lower-cased before matching, so "Entity" and "ENTITY" both match
                // "entity"; dimensions without a number are skipped.
                String dimNumber = dim.get("number").toString().toLowerCase();
                if (!defaultDim.contains(dimNumber)) {
                    continue;
                }
                dimList.add(dim);
            }
        }
        return dimList;
    }

    /**
     * Default floating query button: visible, at X 10 and Y 500; getDataInit fills only a missing
     * hidden flag, not these coordinates.
     */
    public static Map<String,Object> getDefaultFloatButton(){
        Map<String,Object> floatButton = Maps.newHashMapWithExpectedSize(4);
        floatButton.put("hidden", false);
        floatButton.put("X", 10);
        floatButton.put("Y", 500);
        return floatButton;
    }

    /**
     * Default page config for a design page, 1024 by 768 with a stretched background; a new global
     * id is generated on every call, so two defaults never share an id.
     */
    public static Object getDefaultPageConfig() {
        JSONObject dataObj = new JSONObject();
        dataObj.put("id", Long.valueOf(GlobalIdUtil.genGlobalLongId()).toString());
        dataObj.put("name", "PageConfig");
        dataObj.put("number", "PageConfig");
        dataObj.put("type",ModuleEnum.Analysis_PAGE.getNumber());
        dataObj.put("url", "");
        dataObj.put("size", "2");
        dataObj.put("width", "1024");
        dataObj.put("height", "768");
        dataObj.put("backgroundSize", "100% 100%");
        return dataObj;
    }


    /**
     * 初始化默认的页面设置
     * @return
     */
    private static Object getThemeDefaultPageConfig(){
        // Theme variant of the default page config: the same page settings plus tab switching, tab
        // position and height, and separate styles for normal and selected tabs.
        JSONObject dataObj = new JSONObject();
        dataObj.put("id", Long.valueOf(GlobalIdUtil.genGlobalLongId()).toString());
        dataObj.put("name", "PageConfig");
        dataObj.put("number", "PageConfig");
        dataObj.put("type",ModuleEnum.Analysis_PAGE.getNumber());
        dataObj.put("url", "");
        dataObj.put("size", "2");
        dataObj.put("width", "1024");
        dataObj.put("height", "768");
        dataObj.put("backgroundSize", "100% 100%");
        // Boards switch by hand by default; switchTime 10 is the value stored for timed switching.
        dataObj.put("switchMode","hand");
        dataObj.put("switchTime",10);
        dataObj.put("tabPosition","bottom");
        dataObj.put("tabHeight","40");
        Map<String,Object> tabStyle=new HashMap<>(5);
        tabStyle.put("fontStyle","normal");
        tabStyle.put("fontWeight","normal");
        tabStyle.put("underline","none");
        tabStyle.put("fontSize","16");
        tabStyle.put("foreColor","#000000");
        tabStyle.put("backColor","rgba(211, 203, 183, 0.5)");
        dataObj.put("tabStyle",tabStyle);
        Map<String,Object> selectedTabStyle=new HashMap<>(5);
        selectedTabStyle.put("fontStyle","normal");
        selectedTabStyle.put("fontWeight","normal");
        selectedTabStyle.put("underline","none");
        selectedTabStyle.put("fontSize","16");
        selectedTabStyle.put("foreColor","#000000");
        selectedTabStyle.put("backColor","rgba(255, 255, 255, 1)");
        dataObj.put("selectedTabStyle",selectedTabStyle);
        return dataObj;
    }

  /**
   * Locale block added to every payload sent to the client, holding only the current language tag.
   */
  public static Object getI18n() {
        Lang lang = Lang.get();
        JSONObject dataObj = new JSONObject();
        dataObj.put("lang", lang.getLangTag());
        return dataObj;
    }

    /**
     *
     * @param itemObject 页面配置的组件对象
     * @return
     */
    public static Long getDatasetId(JSONObject itemObject){
        // Returns the item's dataset id for the module row's datasetid column, or 0 when the item
        // has no dataset.
        Long retVal=0l;
        JSONObject dataset=itemObject.getJSONObject("dataset");
        if(Objects.nonNull(dataset)){
            retVal=LongUtil.toLong(itemObject.getJSONObject("dataset").getLong("id"));
        }
        return retVal;
    }

    /**
     * 收集查询维的默认维成员
     * @param dimListArray
     * @return
     */
    public static Map<String,Object> getDefaultparamData(JSONArray dimListArray){
        // Collects the default member of every plain dimension entry in a query dimList, keyed by
        // shortNumber. JSON entries record their member object, or null when none is chosen, which
        // previewResult later turns into a missing-default error; map entries record their own id.
        Map<String,Object> dimMemberMap = new HashMap<>(5);
        for (Object dim : dimListArray) {
            if (dim instanceof JSONObject) {
                JSONObject dimObject = (JSONObject) dim;
                if (isDimQueryConfig(dimObject)) {
                    JSONObject memberObject = dimObject.getJSONObject("member");
                    // The explicit null keeps the shortNumber in the map, so the missing default
                    // is detected rather than silently ignored.
                    dimMemberMap.put(dimObject.getString("shortNumber"), Objects.isNull(memberObject) ? null : memberObject);
                }
            } else if (dim instanceof Map) {
                Map dimMap = (HashMap) dim;
                if (isDimQueryConfig(dimMap)) {
                    // Map-shaped entries come from the F7 dimension list, where the entry's id is
                    // stored as the value.
                    dimMemberMap.put((String) dimMap.get("shortNumber"), dimMap.get("id"));
                }
            }
        }
        return dimMemberMap;
    }

    /**
     * Normalises a module preview's layout: the page gets a white background and every top-level
     * item (pid "0") moves to x 0, y 48. Divided lines are also resized to 400 by 150 with a line
     * width of 600. Child items keep their positions relative to their parent.
     */
    public static String moduleStyleRest(String newEventArgs){
        JSONObject jsonObject = JSONObject.parseObject(newEventArgs);
        JSONObject pageConfig = jsonObject.getJSONObject("pageConfig");
        pageConfig.put("backgroundColor", "rgba(255, 255, 255, 1)");
        JSONArray modules  = jsonObject.getJSONArray("itemList");
        if(Objects.nonNull(modules)){
            for(Object module : modules){
                JSONObject m = (JSONObject)module;
                // pid must be the string "0"; a numeric 0 does not count as top-level here.
                if(!"0".equals(m.get("pid"))){
                    continue;
                }
                // Only the divided-line component gets a fixed size and line width, so its preview
                // does not depend on how large it was on the design page.
                if(StringUtils.equals(m.getString("type"),"analysis_divided_line")){
                    JSONObject c = m.getJSONObject("c");
                    m.put("w",400);
                    m.put("h",150);
                    c.put("lw",600);
                }
                m.put("x",0);
                m.put("y",48);
            }
        }
        return JSONObject.toJSONString(jsonObject);

    }

    /**
     * True for a query entry whose valuetype is the dimension code and that has no dimid, i.e. a
     * plain query dimension; dimension-bound variables and entries without valuetype return false.
     */
    public static boolean isDimQueryConfig(JSONObject dimObject){
        Integer valuetype = dimObject.getInteger("valuetype");
        if(Objects.nonNull(valuetype)){
            String dimId = dimObject.getString(DIMID);
            if(valuetype==VariableTypeEnum.DIM.getCode()&&Objects.isNull(dimId)){
                return true;
            }
        }
        return false;
    }

    /**
     * Map variant: valuetype may be a number or a numeric string, since it is parsed from its
     * string form; a non-numeric value throws NumberFormatException.
     */
    public static boolean isDimQueryConfig(Map dimMap){
        if(dimMap.get("valuetype")!=null) {
            int valueType = Integer.parseInt(String.valueOf(dimMap.get("valuetype")));
            String dimId = (String) dimMap.get(DIMID);
            if(valueType==VariableTypeEnum.DIM.getCode()&&Objects.isNull(dimId)){
                return true;
            }
        }
        return false;
    }

    /***
     * 如果查询维保存过默认维成员，则更新
     * @param eventArgs
     * @param formId
     */
    public static void updateDynamicObject(String eventArgs,String formId,String formNum){

        // Copies the dimList from the submitted page JSON into the stored viewdata of the record
        // with id formId in the entity named formNum, and writes it back with
        // SaveServiceHelper.update only when the two lists differ.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject viewQueryConfig = jsonObject.getJSONObject("queryConfig");
        JSONArray viewDimList = viewQueryConfig.getJSONArray(DIMLIST);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(formId), formNum);
        String dbViewData = dynamicObject.getString("viewdata");
        JSONObject dbJsonObject = JSON.parseObject(dbViewData);
        JSONObject dbQueryConfig = dbJsonObject.getJSONObject("queryConfig");
        JSONArray dbDimList =  dbQueryConfig.getJSONArray(DIMLIST);
        // JSONArray compares as a list, element by element, so an unchanged dimList causes no
        // database write.
        if(!viewDimList.equals(dbDimList)){
            dbQueryConfig.remove(DIMLIST);
            dbQueryConfig.put(DIMLIST,viewDimList);
            dynamicObject.set("viewdata", SerializationUtils.toJsonString(dbJsonObject));
            SaveServiceHelper.update(dynamicObject);
        }
    }

    /***
     * 组件类型时，把首个组件的CGTheme写入页面配置
     * @param jsonObject
     * @param modules
     * @param type
     */
    public static void addModuleCGTheme(JSONObject jsonObject,JSONArray modules,String type){
        // For module-type cards only, copies the first item's CGTheme into the page config so the
        // preview page uses the component's colour theme; other card types, an empty list or a
        // missing CGTheme leave the page config unchanged.
        if ( CardType.MODULE.getType().equals(type)){
            if(!modules.isEmpty()){
                JSONObject module = (JSONObject) modules.get(0);
                JSONObject pageConfig = jsonObject.getJSONObject("pageConfig");
                if(Objects.nonNull(module.getJSONObject("CGTheme"))){
                    pageConfig.put("CGTheme", module.getJSONObject("CGTheme"));
                }
            }
        }
    }

}
