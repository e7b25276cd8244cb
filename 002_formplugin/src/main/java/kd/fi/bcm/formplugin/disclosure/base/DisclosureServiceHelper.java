/*
 * Serves the disclosure chapter editor. It loads chapter and report records, builds the editor's
 * start-up payload, refreshes each stored component's dataset against the current dataset
 * definition and writes edited components back to the chapter and to the component repository. On
 * load, dataInit calls getDataInit, which converts every stored chapter entry through
 * DisclosureOldModuleHelper. resetDatasetNode then rebuilds that component's dataset with
 * createDataSouceNode, keeps the user's modified values and records a tip when the columns
 * changed. On save, save parses the editor JSON and checks each item's formula with
 * checkItemObject and getVarParams. saveToModule then rebuilds the entry rows and repository
 * records, and a single transaction replaces the old records and saves the chapter and template.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.disclosure.enums.ChapterCommitStatusEnum;
import kd.fi.bcm.business.disclosure.enums.OpenWordEnum;
import kd.fi.bcm.business.faranalysis.enums.DataSetTypeEnum;
import kd.fi.bcm.common.enums.DmVariableTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.disclosure.Enums.ComeFromEnum;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetExpressionHelper;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetServiceHelper;
import kd.fi.bcm.formplugin.disclosure.design.ReportDatasetHelper;
import kd.fi.bcm.formplugin.disclosure.module.ModuleServiceHelper;
import kd.fi.bcm.formplugin.disclosure.report.DmSingleF7ServiceHelper;
import kd.fi.bcm.formplugin.disclosure.variable.VariableService;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * DisclosureServiceHelper ：披露编制相关服务方法类
 */
public class DisclosureServiceHelper {
    /**
     * Shared by all static methods to log missing records and failures before they are rethrown or
     * turned into tips.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DisclosureServiceHelper.class);

    /**
     * 获取章节
     * fidm_chapter
     */
    public static DynamicObject getChapter(Long chapterId) {
        return getChapter(chapterId, true);
    }

    /**
     * 获取章节
     *
     * @param showException 是否抛出异常
     */
    public static DynamicObject getChapter(Long chapterId, boolean showException) {
        // Returns a query row holding only the listed fields, so callers such as checkChapter
        // depend on url and savewordtype being in this list.
        DynamicObject chapterDy = QueryServiceHelper.queryOne("fidm_chapter",
            "id,number,name,url,previewurl,template.id,template.number,template.name,modifytime,savewordtype",
            new QFilter("id", "=", chapterId).toArray());
        // When showException is false, a missing chapter gives null and the caller must check for
        // it.
        if (showException == true && chapterDy == null) {
            logger.error("dm chapter id not exist:" + chapterId);
            throw new KDBizException(ResManager.loadKDString("章节数据不存在", "DisclosureServiceHelper_3", "fi-bcm-formplugin"));
        }
        return chapterDy;
    }

    /**
     * 获取我的报告
     */
    public static DynamicObject getReport(Long reportId) {
        return getReport(reportId, true);
    }

    /**
     * 获取我的报告
     *
     * @param showException 是否抛出异常
     */
    public static DynamicObject getReport(Long reportId, boolean showException) {
        // Same pattern as getChapter, but for fidm_report: one query row with the listed fields,
        // or null when no row matches.
        DynamicObject reportDy = QueryServiceHelper.queryOne("fidm_report",
                "id,name,docurl,status,isedit,modifytime",
                new QFilter("id", "=", reportId).toArray());
        // Throws only when showException is true; with false the caller gets null for an unknown
        // id.
        if (showException == true && reportDy == null) {
            logger.error("report id not exist:" + reportId);
            throw new KDBizException(ResManager.loadKDString("我的报告数据不存在", "DisclosureServiceHelper_8", "fi-bcm-formplugin"));
        }
        return reportDy;
    }

    /**
     * 初始化页面信息
     */
    public static JSONObject dataInfo(String message) {
        // Attaches the current language object from getI18n so the front end can localize the
        // message.
        return DisclosureVueHelper.dataInfo(message, getI18n());
    }

    /**
     * 初始化数据
     */
    public static JSONObject dataInit(Long dmModelId, Long chapterId, boolean isReset, List<String> strTips) {
        // getDataInit runs first, so a missing chapter throws before any tree is queried; with
        // isReset true the item and bookmark lists come back empty while the variable, dataset,
        // dimension and module trees are still loaded.
        Map<String, Object> dataInit = getDataInit(dmModelId, chapterId, isReset, strTips);
        // 本地变量树
        List<Map<String, String>> localVarList = VariableService.getChapterTreeList(dmModelId, chapterId);
        // 全局变量树
        List<Map<String, String>> gbVarList = VariableService.getVariableTreeList(dmModelId);
        // 本地数据集
        List<Map<String, String>> localDatasetList = DatasetServiceHelper.getChapterTreeList(dmModelId, chapterId);
        // 全局数据集
        List<Map<String, String>> gbDatasetList = DatasetServiceHelper.getTreeList(dmModelId);
        // 维度数据
        List<Map<String, Object>> dimList = DmSingleF7ServiceHelper.getDimList(dmModelId);
        // 模块数据
        List<Map<String, Object>> moduleList = ModuleServiceHelper.getModuleList(dmModelId, "1");
        return DisclosureVueHelper.dataInit(dataInit.get("itemList"), dataInit.get("bookmarkList"), null,
                gbVarList, localVarList, gbDatasetList, localDatasetList, dimList, moduleList, getI18n(), isReset);
    }


    /**
     * 获取数据源数据
     */
    public static Map<String, Object> getDataInit(Long dmModelId, Long chapterId, boolean isReset, List<String> strTips) {
        // Always holds exactly the two keys itemList and bookmarkList, which dataInit reads back
        // by name.
        Map<String, Object> result = new HashMap<>(5);
        // 校验章节数据存在
        getChapter(chapterId);
        List<JSONObject> realModules = new ArrayList(2);
        List<Map<String, Object>> bookmarkList = new ArrayList(2);
        // A reset skips all stored components, so both lists stay empty and the editor starts
        // blank.
        if (isReset == false) {
            // Loaded as a full entity, not a query row, so the entry rows and their module
            // reference fields can be read below.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("fidm_chapter",
                    "entryentity.key, entryentity.module,entryentity.module.type,entryentity.module.number,entryentity.module.name,entryentity.module.properties", new QFilter("id", "=", chapterId).toArray());
            if (dynamicObject != null) {
                DynamicObjectCollection modules = dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject m : modules) {
                    // The map mirrors a repository component record and gives the converter the
                    // stored properties JSON, which saveToModule wrote from the full item.
                    Map<String, Object> moduleMap = new HashMap<>(2);
                    moduleMap.put("id", m.getString("module.id"));
                    moduleMap.put("number", m.getString("module.number"));
                    moduleMap.put("name", m.getString("module.name"));
                    moduleMap.put("properties", m.getString("module.properties"));
                    JSONObject newModule = DisclosureOldModuleHelper.converToNewVersion(dmModelId, chapterId, moduleMap);
                    // Components the converter returns null for are left out of itemList, but they
                    // still get a bookmark below.
                    if (newModule != null) {
                        // 新老 数据集+入参变更情况
                        resetDatasetNode(dmModelId, chapterId, newModule, strTips);
                        realModules.add(newModule);
                    }
                    // Added for every entry row whether or not conversion succeeded, so
                    // bookmarkList can be longer than itemList.
                    Map<String, Object> bookmark = new HashMap<>(2);
                    bookmark.put("itemId", m.getString("module.id"));
                    bookmark.put("key", m.getString("key"));
                    bookmarkList.add(bookmark);
                }
            }
        }
        result.put("itemList", realModules);
        result.put("bookmarkList", bookmarkList);
        return result;
    }

    /**
     * 新老版本 数据集+入参变更情况
     */
    private static boolean resetDatasetNode(Long dmModelId, Long chapterId, JSONObject newModule, List<String> strTips) {
        if (newModule == null) {
            return false;
        }
        JSONObject oldDataSet = newModule.getJSONObject("dataset");
        if (oldDataSet == null) {
            return false;
        }
        String msg = "";
        // 老版本模块的入参+维度配置
        JSONArray oldVarParamsObject = oldDataSet.getJSONArray("varParams");
        JSONArray oldDimParamsObject = oldDataSet.getJSONArray("dimParams");
        JSONObject newDataSet = null;
        JSONArray varParamsObject = null;
        JSONArray dimParamsObject = null;
        Long datasetId = oldDataSet.getLong("id");
        String moduleName = newModule.getString("name");
        try {
            // Returns null when the dataset record is gone, leaving the old node untouched.
            // KDBizException from the formula check or column parsing is caught below; any other
            // exception propagates.
            newDataSet = createDataSouceNode(dmModelId, chapterId, datasetId);
            if (newDataSet == null) {
                return false;
            }
            varParamsObject = newDataSet.getJSONArray("varParams");
            // 入参的modifyvalue
            if (oldVarParamsObject != null && varParamsObject != null) {
                for (Object object : varParamsObject) {
                    JSONObject varJsonObject = (JSONObject) object;
                    Object find = oldVarParamsObject.stream().filter(m -> ((JSONObject) m).getString("number").equals(varJsonObject.getString("number"))).findAny().orElse(null);
                    if (find != null) {
                        JSONObject findObject = (JSONObject) find;
                        if (findObject != null && StringUtils.isNotEmpty(findObject.getString("modifyvalue"))) {
                            // 沿用老版本模块修改值
                            varJsonObject.put("modifyvalue", findObject.getString("modifyvalue"));
                        }
                    }
                }
            }
            // 维度修改值
            dimParamsObject = newDataSet.getJSONArray("dimParams");
            // A new dimension keeps its empty member map unless the old entry with the same number
            // has a non-null member object, which then replaces it.
            if (oldDimParamsObject != null && dimParamsObject != null) {
                for (Object object : dimParamsObject) {
                    JSONObject dimJsonObject = (JSONObject) object;
                    Object find = oldDimParamsObject.stream().filter(m -> ((JSONObject) m).getString("number").equals(dimJsonObject.getString("number"))).findAny().orElse(null);
                    if (find != null) {
                        JSONObject findObject = (JSONObject) find;
                        if (findObject != null) {
                            JSONObject oldMemberOject = findObject.getJSONObject("member");
                            if (oldMemberOject != null) {
                                dimJsonObject.put("member", oldMemberOject);
                            }
                        }
                    }
                }
            }
            // 校验新老版本变更情况
            if (checkDatasetChange(oldDataSet, newDataSet) == false) {
                msg = String.format(ResManager.loadKDString("%s组件的数据集，公式发生变化，请关注！", "DisclosureServiceHelper_6", "fi-bcm-formplugin"), moduleName);
                strTips.add(msg);
            }
        } catch (KDBizException kdEx) {
            logger.error("resetDatasetNode fail:" + kdEx);
            msg = moduleName + ":" + kdEx.getMessage();
            strTips.add(msg);
        }
        // Each array is replaced only when the rebuild produced it, so a failed rebuild keeps the
        // old parameter arrays.
        if (varParamsObject != null) {
            oldDataSet.put("varParams", varParamsObject);
        }
        if (dimParamsObject != null) {
            oldDataSet.put("dimParams", dimParamsObject);
        }

        // 数据集出参 detail
        if (newDataSet != null) {
            // Replacing detail with the current columns means the next load compares against
            // today's column set and warns only about later changes.
            oldDataSet.put("detail", DisclosureJsonHelper.getJSONArray(newDataSet, "columns"));
        }
        return true;
    }

    /**
     * 校验新老版本变更情况
     * 比较列的 number
     * 返回true, columns没有变化
     */
    private static boolean checkDatasetChange(JSONObject oldDataSet, JSONObject newDataSet) {
        // Compares column numbers as sets in both directions, ignoring order. Old [a,b] with new
        // [b,a] is true; old [a] with new [a,c] fails in the second loop; two empty arrays are
        // true; a null array on either side is false.
        JSONArray oldColumns = DisclosureJsonHelper.getJSONArray(oldDataSet, "detail");
        JSONArray newColumns = DisclosureJsonHelper.getJSONArray(newDataSet, "columns");
        if (oldColumns == null || newColumns == null) {
            return false;
        }
        for (Object old : oldColumns) {
            JSONObject oldColumn = (JSONObject) old;
            Object find = newColumns.stream().filter(m -> ((JSONObject) m).getString("number").equals(oldColumn.getString("number"))).findAny().orElse(null);
            if (find == null) {
                // 老列在新列中不存在
                return false;
            }
        }
        for (Object newC : newColumns) {
            JSONObject newColumn = (JSONObject) newC;
            Object find = oldColumns.stream().filter(m -> ((JSONObject) m).getString("number").equals(newColumn.getString("number"))).findAny().orElse(null);
            if (find == null) {
                // 新列在老列中不存在
                return false;
            }
        }
        return true;
    }

    /**
     * 保存到模块
     *
     * @return boolean, newFileUrl
     */
    public static Tuple<Boolean, String> save(Long dmModelId, Long chapterId, ISaveOperation saveOperation,
                                              String eventArgs, int saveWordType) {
        // itemList is iterated without a null check, so the payload must contain it; bookmarkList
        // may be absent, and saveToModule then uses the old bookmarks.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONArray bookmarkList = jsonObject.getJSONArray("bookmarkList");
        JSONArray itemList = jsonObject.getJSONArray("itemList");
        // 获取章节数据
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        if (chapter == null) {
            throw new KDBizException(ResManager.loadKDString("章节数据不存在", "DisclosureServiceHelper_3", "fi-bcm-formplugin"));
        }
        DynamicObjectCollection chapterModules = chapter.getDynamicObjectCollection("entryentity");
        // Components referenced before the edit, with empty references (id 0) dropped; their
        // repository records are deleted inside the transaction.
        List<Long> moduleIds = chapterModules.stream().map(e -> e.getLong("module.id")).filter(e -> e.equals(0L) == false).distinct().collect(Collectors.toList());
        // 原有的书签信息
        List<Map<String, Object>> oldBookmarkList = chapterModules.stream().map(e -> {
            Map<String, Object> bookmark = new HashMap<>(2);
            bookmark.put("itemId", e.getLong("module.id"));
            bookmark.put("key", e.getString("key"));
            return bookmark;
        }).collect(Collectors.toList());
        // 获取模板
        DynamicObject template = BusinessDataServiceHelper.loadSingle(chapter.getLong("template.id"), "fidm_template");
        // 删除组件+重新保存组件
        List<Long> deleteModules = new ArrayList<>(10);
        List<DynamicObject> saveModules = new ArrayList<>(10);
        // Entry rows are rebuilt from scratch in itemList order, so after saving they match
        // exactly the submitted items.
        chapterModules.clear();
        for (Object item : itemList) {
            JSONObject itemObject = (JSONObject) item;
            // 检测公式
            checkItemObject(dmModelId, itemObject);
            // 保存到组件库中
            saveToModule(dmModelId, template.getLong("id"), deleteModules, chapterModules, saveModules, itemObject, bookmarkList, oldBookmarkList);
        }
        // 更新模板修改时间
        template.set("modifytime", TimeServiceHelper.now());
        // Adds the ids of the new items, so the delete removes the old records and any existing
        // record with a new item's id. Example: old [1,2] and items [2,3] delete 1, 2 and 3 and
        // then save 2 and 3, so each saved item is written as a new record.
        if (saveModules.size() > 0) {
            // 旧模块id+当前模块id
            moduleIds.addAll(saveModules.stream().map(e -> e.getLong("id")).filter(e -> e.equals(0L) == false).distinct().collect(Collectors.toList()));
            // 去重模块id
            moduleIds = moduleIds.stream().distinct().collect(Collectors.toList());
        }
        // The file URL comes from the caller's save operation and is fetched before the
        // transaction, so a failure there leaves the stored data unchanged.
        String newFileUrl = saveOperation.getUrl(chapter);
        // 更新章节保存后的文件地址和 最后修改时间 和 保存类型
        chapter.set("url", newFileUrl);
        chapter.set("savewordtype", saveWordType);
        chapter.set("modifytime", TimeServiceHelper.now());
        // 保存章节的时候，删除原先章节对应的报表组件库id
        try (TXHandle tx = TX.required()) {
            try {
                if (moduleIds.size() > 0) {
                    DeleteServiceHelper.delete("fidm_modulerepository", new QFilter[]{new QFilter("id", "in", moduleIds)});
                }
                SaveServiceHelper.save(saveModules.toArray(new DynamicObject[]{}));
                SaveServiceHelper.save(new DynamicObject[]{chapter});
                SaveServiceHelper.save(new DynamicObject[]{template});
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }
        // The flag is always true here, because every failure path throws instead of returning.
        return new Tuple<>(true, newFileUrl);
    }

    /**
     * 处理单个保存
     *
     * @param deleteModules 待删除的模块id
     */
    private static void saveToModule(Long dmModelId, Long templateId, List<Long> deleteModules, DynamicObjectCollection chapterModules, List<DynamicObject> saveModules,
                                     JSONObject itemObject, JSONArray bookmarkList, List<Map<String, Object>> oldBookmarkList) {
        // Builds one repository record and one chapter entry row per item. The bookmark key comes
        // from the payload's bookmarkList, then from the pre-edit bookmarks, and otherwise stays
        // empty.
        logger.info("saveToModule itemObject:" + (itemObject == null ? "null" : itemObject.toJSONString()));
        // The item must carry an id: it is used as the repository record id and as the entry row's
        // module reference, and toString below needs it non-null.
        Long itemId = itemObject.getLong("id");
        // 书签+模块
        String bookmarkKey = "";
        if (bookmarkList != null) {
            for (Object bookmark : bookmarkList) {
                JSONObject bookmarkObject = (JSONObject) bookmark;
                if (itemId.toString().equals(bookmarkObject.getString("itemId"))) {
                    bookmarkKey = bookmarkObject.getString("key");
                    break;
                }
            }
        }
        // 在新的里面没找到，查找老的，直接使用原有的
        if (StringUtil.isEmptyString(bookmarkKey)) {
            // The old itemId is a Long and the new one is a JSON value, so both are compared as
            // strings; 123 matches "123".
            Map<String, Object> findBookmark = oldBookmarkList.stream().filter(m -> m.get("itemId").toString().equals(itemId.toString())).findAny().orElse(null);
            if (findBookmark != null) {
                bookmarkKey = findBookmark.get("key").toString();
            }
        }
        // The explicit id equal to the item id keeps the repository record and the chapter entry
        // row pointing at the same component.
        DynamicObject module = BusinessDataServiceHelper.newDynamicObject("fidm_modulerepository");
        // 组件id
        module.set("id", itemId);
        // 所属模型
        module.set("model", dmModelId);
        // 所属模板
        module.set("template", templateId);
        // 状态：开启
        module.set("status", "1");
        // 创建人id
        module.set("creator", RequestContext.get().getCurrUserId());
        // 创建时间
        module.set("createtime", TimeServiceHelper.now());
        // 修改人id
        module.set("modifier", RequestContext.get().getCurrUserId());
        // 修改时间
        module.set("modifytime", TimeServiceHelper.now());
        // 编码
        module.set("number", itemObject.getString("number"));
        // 名称
        module.set("name", itemObject.getString("name"));
        // 类型
        module.set("type", itemObject.getString("type"));
        // 组件数据集ID
        module.set("datasetid", DisclosureJsonHelper.getValue(itemObject, "dataset", "id", 0L));
        // 组件适用范围
        module.set("scope", "1");
        // 相关属性属性
        module.set("properties", itemObject.toJSONString());
        // 复制id
        Long copyfrom = DisclosureJsonHelper.getValue(itemObject, "copyfrom", "id", 0L);
        // Set only for a positive id, which moduleAddItem records when a component was copied from
        // the library.
        if (copyfrom != null && copyfrom > 0) {
            module.set("copyfrom", copyfrom);
        }
        deleteModules.add(itemId);
        // Created from the collection's own type so it can be added as a chapter entry row; it
        // gets a new global id on each save.
        DynamicObject dyn = new DynamicObject(chapterModules.getDynamicObjectType());
        dyn.set("module", itemId);
        dyn.set("key", bookmarkKey);
        dyn.set("id", GlobalIdUtil.genGlobalLongId());
        chapterModules.add(dyn);
        saveModules.add(module);
    }

    /**
     * Checks an item's dataset formula with the item's current parameter values. Items with no
     * dataset, or a dataset id that is null or 0 or less, are skipped.
     */
    private static void checkItemObject(Long dmModelId, JSONObject itemObject) {
        if (itemObject == null) {
            return;
        }
        String moduleName = itemObject.getString("name");
        try {
            // 检测数据集
            JSONObject dataset = itemObject.getJSONObject("dataset");
            if (dataset != null) {
                // 取消选择，datasetId=0或无
                Long datasetId = dataset.getLong("id");
                if (datasetId == null || datasetId <= 0) {
                    return;
                }
                // 入参
                Map<String, Object> varParams = getVarParams(dmModelId, datasetId, dataset.getJSONArray("varParams"));
                // 数据集公式id
                long datasetMutId = 0;
                // A formula id picks the overload that checks that specific referenced formula of
                // the dataset; otherwise the dataset's main formula is checked.
                if (dataset.getJSONObject("formula") != null && dataset.getJSONObject("formula").containsKey("id")) {
                    datasetMutId = dataset.getJSONObject("formula").getLong("id"); //数据集公式引用
                }
                if (datasetMutId > 0) {
                    DatasetExpressionHelper.checkExpression(dmModelId, datasetId, datasetMutId, varParams);
                } else {
                    DatasetExpressionHelper.checkExpression(dmModelId, datasetId, varParams);
                }
            }
        } catch (KDBizException kdBizException) {
            // Rethrown with the module name in front so the user can tell which component failed;
            // other exceptions pass through unchanged.
            String tips = moduleName + ":";
            tips += kdBizException.getMessage();
            throw new KDBizException(tips);
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Maps parameter number to value. Example: sources p1 (default 2023) and p2 (default X) with
     * front-end p1 modifyvalue {number:2024} give {p1:2024, p2:X}; a string modifyvalue is used as
     * is, and a map without number falls back to the default.
     */
    private static Map<String, Object> getVarParams(Long dmModelId, Long datasetId, JSONArray varParamsObject) {
        // 如果没改入参（默认值），就不需要重新计算公式了
        Map<String, Object> varParams = new HashMap<>(2);
        if (Objects.isNull(varParamsObject)) {
            return varParams;
        }
        // 判断是否需要替换值
        boolean isNeedRepalce = false;
        // If no front-end parameter has a non-empty modifyvalue, the method returns an empty map
        // rather than a map of defaults.
        for (Object varObject : varParamsObject) {
            JSONObject varJsonObject = (JSONObject) varObject;
            Object modifyvalue = varJsonObject.get("modifyvalue");
            if (Objects.nonNull(modifyvalue) && !StringUtil.isEmptyString(modifyvalue.toString())) {
                isNeedRepalce = true;
                break;
            }
        }
        if (!isNeedRepalce) {
            return varParams;
        }
        // 动态入参
        Long chapterId = 0L;
        // 数据集所属章节id
        DynamicObject dataset = DMDataReader.getDataSet(datasetId, false);
        if (Objects.nonNull(dataset)) {
            chapterId = dataset.getLong("chapterId");
        }
        Map<String, Object> varAndDimResult = DatasetServiceHelper.getVarAndDimVars(dmModelId, datasetId, chapterId, false);
        List<Map<String, Object>> varSourceList = (List<Map<String, Object>>) varAndDimResult.get("variableList");
        // The variable list from the lookup is used without a null check; an empty list gives an
        // empty map.
        if (varSourceList.size() == 0) {
            return varParams;
        }
        // Every source parameter with a number gets an entry, even when the front end sent nothing
        // for it.
        for (Map<String, Object> varObject : varSourceList) {
            String number = varObject.get("number").toString();
            Object defaultvalue = varObject.get("defaultvalue");
            if (StringUtils.isEmpty(number)) {
                continue;
            }
            JSONObject findDim = null;
            // 根据number找到对应的前端入参
            for (Object object : varParamsObject) {
                JSONObject varJsonObject = (JSONObject) object;
                if (number.equals(varJsonObject.get("number"))) {
                    findDim = varJsonObject;
                    break;
                }
            }
            if (findDim != null) {
                Object modifyvalue = findDim.get("modifyvalue");
                if (modifyvalue != null && !StringUtil.isEmptyString(modifyvalue.toString())) {
                    if (modifyvalue instanceof Map) {
                        // 判断是否有number
                        if (((Map) modifyvalue).containsKey("number")) {
                            varParams.put(number, ((Map) modifyvalue).get("number"));
                        } else {
                            varParams.put(number, defaultvalue);
                        }
                    } else {
                        varParams.put(number, modifyvalue);
                    }
                } else {
                    varParams.put(number, defaultvalue);
                }
            } else {
                varParams.put(number, defaultvalue);
            }
        }
        return varParams;
    }

    /**
     * 数据源算法
     */
    public static Object dsF7Result(Long dmModelId, Long chapterId, DynamicObject newVaule, String primaryKey) {
        // An empty F7 selection gives null, so the front end receives nothing for this change.
        if (!Objects.nonNull(newVaule)) {
            return null;
        }
        // 数据集id
        Long datasetId = newVaule.getLong("id");
        // May be null when the dataset record is missing; the null is passed through to the result
        // wrapper.
        JSONObject dataObj = createDataSouceNode(dmModelId, chapterId, datasetId);
        return DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DS_F7_RESULT, dataObj, primaryKey);
    }

    /**
     * 创建数据集节点
     */
    public static JSONObject createDataSouceNode(Long dmModelId, Long chapterId, Long datasetId) {
        // 根据数据集id获取数据集
        DynamicObject dataset = DMDataReader.getDataSet(datasetId, false);
        // Builds the front-end dataset node with id, name, number, type, columns, varParams,
        // dimParams and an empty filter list, or returns null when the dataset record is missing.
        if (dataset == null) {
            return null;
        }
        String type = dataset.getString("type");
        // 检测公式
        DatasetExpressionHelper.checkExpression(dmModelId, datasetId);
        List<Map<String, Object>> columnList = new ArrayList<>(2);
        // Only multi-row datasets get columns; every other type keeps an empty columns list. Each
        // column's id is set to its number for the editor, and any parse failure becomes a
        // localized KDBizException.
        if (DataSetTypeEnum.MULTIPLE_ROW.getType().equals(type)) {
            try {
                columnList = ReportDatasetHelper.invokeDatasetFilterColumn(dmModelId, datasetId);
                // for vue
                columnList.forEach(m -> m.put("id", m.get("number").toString()));
            } catch (Exception dsEx) {
                logger.error(dsEx);
                throw new KDBizException(ResManager.loadKDString("数据集列解析失败", "DisclosureServiceHelper_2", "fi-bcm-formplugin"));
            }
        }
        List<Map<String, Object>> dimList = DmSingleF7ServiceHelper.getDimList(dmModelId);
        // Both variableList and shortNumberList from this result are iterated without null checks.
        Map<String, Object> varAndDimResult = DatasetServiceHelper.getVarAndDimVars(dmModelId, datasetId, chapterId, false);
        List<Map<String, Object>> varSourceList = (List<Map<String, Object>>) varAndDimResult.get("variableList");
        List<String> shortNumberList = (List<String>) varAndDimResult.get("shortNumberList");
        List<Map<String, Object>> variableList = new ArrayList<>(varSourceList.size());
        for (Map<String, Object> varObject : varSourceList) {
            // 动态入参modifyvalue值
            varObject.put("modifyvalue", null);
            // 动态入参维度
            if (varObject.get("valuetype").equals(DmVariableTypeEnum.DIM.getIndex())) {
                // Matches the dimension list entry whose id equals the variable's disc_dim value;
                // when none matches, the first entry of dimList is used.
                Map<String, Object> findDim = dimList.stream().filter(m -> m.get("id").equals(varObject.get("disc_dim"))).findAny().orElse(null);
                // 找不到维度时取第一个维度
                if (Objects.nonNull(findDim)) {
                    varObject.put("dim", findDim);
                } else {
                    varObject.put("dim", dimList.get(0));
                }
            }
            // 字典维度值
            List<Map<String, Object>> entryentity = new ArrayList<>();
            // The entry rows are replaced by plain maps with locale-resolved enum number and name,
            // so the collection serializes as simple JSON.
            if (Objects.nonNull(varObject.get("entryentity"))) {
                // 获取下拉列表值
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
        // 维度
        List<Map<String, Object>> dimParamList = new ArrayList<>(shortNumberList.size());
        for (String shortNumber : shortNumberList) {
            // The matched map is the dimList entry itself, so member is set on that entry. Short
            // numbers with no matching dimension are dropped.
            Map<String, Object> findDim = dimList.stream().filter(m -> m.get("shortNumber").equals(shortNumber)).findAny().orElse(null);
            if (Objects.nonNull(findDim)) {
                // 维度值
                findDim.put("member", new LinkedHashMap<String, String>(1));
                dimParamList.add(findDim);
            }
        }
        JSONObject dataObj = new JSONObject();
        dataObj.put("id", dataset.getString("id"));
        dataObj.put("name", dataset.getString("name"));
        dataObj.put("number", dataset.getString("number"));
        dataObj.put("type", type);
        dataObj.put("columns", columnList);
        dataObj.put("varParams", variableList);
        // 维度列表
        dataObj.put("dimParams", dimParamList);
        // 过滤公式
        dataObj.put("datesetFilterItems", new ArrayList<>());
        // The serialize-and-parse round trip turns nested Maps and Lists into JSONObject and
        // JSONArray, which lets callers use getJSONArray on columns, varParams and dimParams.
        return JSONObject.parseObject(dataObj.toJSONString());
    }


    /**
     * 数据集公式引用结果
     */
    public static Object datasetFormulaResult(DynamicObject newVaule, String primaryKey) {
        // Wraps only the id, name and number of the selected formula for the front end, or returns
        // null when nothing is selected.
        if (!Objects.nonNull(newVaule)) {
            return null;
        }
        JSONObject dataObj = new JSONObject();
        dataObj.put("id", newVaule.getString("id"));
        dataObj.put("name", newVaule.getString("name"));
        dataObj.put("number", newVaule.getString("number"));
        return DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_DATASET_FORMULA_RESULT, dataObj, primaryKey);
    }

    /**
     * 保存模块
     */
    public static void saveModule(AbstractBaseFormPlugin plugin, Long dmModelId, String pageId, String eventArgs) {
        // Builds an unsaved repository record from the payload's item and shows the repository
        // form as a modal with the record's values. Saving is left to that form, and closing it
        // calls back into the plugin under the key fidm_modulerepository.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        JSONObject itemObject = jsonObject.getJSONObject("item");
        JSONObject datasetObject = itemObject.getJSONObject("dataset");
        DynamicObject module = BusinessDataServiceHelper.newDynamicObject("fidm_modulerepository");
        // 所属模型
        module.set("model", dmModelId);
        // 编码
        module.set("number", itemObject.getString("number"));
        // 名称
        module.set("name", itemObject.getString("name"));
        // 类型
        module.set("type", itemObject.getString("type"));
        // 描述
        module.set("description", "");
        // 所属模板
        module.set("template", Long.valueOf(0));
        // 修改人id
        module.set("modifier", RequestContext.get().getUserId());
        // 创建人id
        module.set("creator", RequestContext.get().getUserId());
        // 组件适用范围
        module.set("scope", "far".equals(plugin.getBizAppId()) ? "2" : "1");
        // 状态
        module.set("status", "1");
        // 申请类型
        module.set("applytype", "1");
        // 组件来源
        module.set("comefrom", ComeFromEnum.FIDM.getType());
        // 相关属性属性
        module.set("properties", itemObject.toJSONString());
        // A missing dataset or a missing dataset id both store 0.
        if (datasetObject == null || datasetObject.get("id") == null) {
            module.set("datasetid", 0);
        } else {
            module.set("datasetid", datasetObject.getLong("id"));
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fidm_modulerepository");
        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "fidm_modulerepository"));
        formShowParameter.setCustomParam("KEY_MODEL_ID", dmModelId);
        formShowParameter.setCustomParam("dmmodelid", dmModelId);
        // 模块信息
        Map<String, Object> moduleInfo = new HashMap<>(8);
        // Copies every property of the record type by name, including ones left unset, so the form
        // receives the full field set.
        for (IDataEntityProperty prop : module.getDataEntityType().getProperties()) {
            moduleInfo.put(prop.getName(), module.get(prop.getName()));
        }
        formShowParameter.setCustomParam("moduleInfo", moduleInfo);
        formShowParameter.setCaption(ResManager.loadKDString("组件基本信息", "ReportDesignPlugin_52", "fi-bcm-formplugin"));
        plugin.getPlugin().getView().showForm(formShowParameter);
    }

    /**
     * 添加模块
     */
    public static JSONObject moduleAddItem(Long dmModelId, Long chapterId, String eventArgs) {
        // Loads a library component, converts it, copies its dataset into the chapter and gives it
        // a new id plus the name and number from the payload. It returns null when conversion
        // yields null.
        JSONObject jsonObject = JSON.parseObject(eventArgs);
        Long moduleId = LongUtil.toLong(jsonObject.getString("id"));
        String moduleName = jsonObject.getString("name");
        String moduleNumber = jsonObject.getString("number");
        // 获取模块数据
        Map<String, Object> moduleDy = ModuleServiceHelper.getModule(dmModelId, moduleId);
        if (moduleDy == null) {
            throw new KDBizException(ResManager.loadKDString("组件不存在", "DisclosureServiceHelper_1", "fi-bcm-formplugin"));
        }
        JSONObject itemObject = DisclosureOldModuleHelper.converToNewVersion(dmModelId, chapterId, moduleDy);
        // 数据集复制
        if (itemObject != null) {
            // 数据集
            JSONObject datasetObject = itemObject.getJSONObject("dataset");
            if (datasetObject != null) {
                long datasetId = LongUtil.toLong(datasetObject.get("id"));
                if (datasetId > 0) {
                    // A null result means the copy failed and raises an error; an empty array
                    // keeps the original dataset id, and otherwise the first copied id replaces
                    // it.
                    long[] dsList = DatasetServiceHelper.copyChapterDataset(datasetId, chapterId);
                    if (Objects.isNull(dsList)) {
                        throw new KDBizException(ResManager.loadKDString("数据集复制失败", "DisclosureServiceHelper_5", "fi-bcm-formplugin"));
                    }
                    if (dsList.length > 0) {
                        itemObject.getJSONObject("dataset").put("id", Long.valueOf(dsList[0]).toString());
                    }
                }
            }
        }
        // 设置复制信息
        if (itemObject != null) {
            // saveToModule later stores this id as the record's copyfrom reference.
            Map<String, Object> copyfrom = new LinkedHashMap<>(2);
            copyfrom.put("id", moduleId.toString());
            copyfrom.put("type", "module");
            // A fresh global id keeps the copy distinct from the library component, because saving
            // uses this id as the repository record id.
            itemObject.put("id", String.valueOf(GlobalIdUtil.genGlobalLongId()));
            itemObject.put("name", moduleName);
            itemObject.put("number", moduleNumber);
            itemObject.put("copyfrom", copyfrom);
        }
        return itemObject;
    }

    /**
     * 获取初始化多语言对象
     * 即使不用其他语言指定也必须返回默认语言
     */
    public static Object getI18n() {
        // Only the current language tag is sent; the front end always receives at least this
        // default.
        Lang lang = Lang.get();
        JSONObject dataObj = new JSONObject();
        dataObj.put("lang", lang.getLangTag());
        return dataObj;

    }

    /**
     * 处理异常消息
     */
    public static Object dataError(Throwable ex) {
        String title = ResManager.loadKDString("初始化失败", "DisclosureServiceHelper_15", "fi-bcm-formplugin");
        logger.error(title, ex);
        // Logs the full exception, then builds a message under the localized title before
        // delegating to the string overload.
        String errorMsg = DisclosureExceptionHelper.buildExceptionMsg(title, ex, 30);
        return dataError(errorMsg);
    }

    /**
     * 处理异常消息
     */
    public static Object dataError(String errorMsg) {
        // Builds {error:{msg}}. It is wrapped for the front end only when the request context has
        // a client context path; otherwise the message is thrown as KDBizException.
        Map<String, Object> data = new HashMap<>(2);
        Map<String, Object> error = new HashMap<>(2);
        error.put("msg", errorMsg);
        data.put("error", error);
        if (RequestContext.get() != null && RequestContext.get().getClientFullContextPath() != null) {
            Object result = DisclosureVueHelper.getPropsDataResult(DisclosureConstants.PropsDataType.DATA_ERROR, data, "");
            return result;
        }
        throw new KDBizException(errorMsg);
    }

    /**
     * 设置章节信息
     *
     * @param pageConfig 配置对象
     * @param chapterId  章节id
     */
    public static void setPageConfigForChapterInfo(JSONObject pageConfig, Long chapterId) {
        // A null config, a null id or an id of 0 or less, or an unknown chapter leaves pageConfig
        // unchanged.
        if (pageConfig == null) {
            return;
        }
        if (chapterId != null && chapterId > 0) {
            String selectedFiled = "id,number,name,permclass.id,permclass.number,commitstatus,description,modifytime," +
                    "modifier.name,sendbacktime,sendbacker.name,committime,commitor.name";
            DynamicObject chapterDy = QueryServiceHelper.queryOne("fidm_chapter",
                    selectedFiled,
                    new QFilter("id", "=", chapterId).toArray());
            if (chapterDy != null) {
                pageConfig.put("id", chapterId.toString());
                pageConfig.put("number", chapterDy.getString("number"));
                pageConfig.put("name", chapterDy.getString("name"));
                pageConfig.put("permClassId", chapterDy.getString("permclass.id"));
                // 权限等级
                pageConfig.put("permClassName", chapterDy.getString("permclass.number"));
                pageConfig.put("commitStatus", chapterDy.getString("commitstatus"));
                // The display name for the commit status code comes from ChapterCommitStatusEnum.
                pageConfig.put("commitStatusName", ChapterCommitStatusEnum.getNameByType(chapterDy.getString("commitstatus")));
                pageConfig.put("description", chapterDy.getString("description"));
                // 修改信息
                pageConfig.put("modifyTime", chapterDy.getString("modifytime"));
                pageConfig.put("modifier", chapterDy.getString("modifier.name"));
                pageConfig.put("sendbackTime", chapterDy.getString("sendbacktime"));
                pageConfig.put("sendbacker", chapterDy.getString("sendbacker.name"));
                pageConfig.put("commitTime", chapterDy.getString("committime"));
                pageConfig.put("commitor", chapterDy.getString("commitor.name"));
            }
        }
    }

    /**
     * 模板对应章节
     */
    public static void initTemplateDefaultChapter(Long templateId) {
        // Creates a default chapter numbered 01 only when the template exists and has no chapter
        // yet; otherwise it does nothing.
        DynamicObject template = QueryServiceHelper.queryOne("fidm_template", "id,name,model.id", new QFilter("id", "=", templateId).toArray());
        if (template == null) {
            return;
        }
        // 检查章节
        boolean isExists = QueryServiceHelper.exists("fidm_chapter", new QFilter("template", "=", templateId).toArray());
        if (isExists) {
            // 章节已存在不需要初始化
            return;
        }
        DynamicObject chapter = BusinessDataServiceHelper.newDynamicObject("fidm_chapter");
        chapter.set("model", template.getLong("model.id"));
        chapter.set("template", templateId);
        chapter.set("number", "01");
        chapter.set("name", ResManager.loadKDString("默认章节", "DisclosureServiceHelper_9", "fi-bcm-formplugin"));
        chapter.set("status", "A");
        chapter.set("enable", "1");
        chapter.set("commitstatus", "A");
        chapter.set("sequence", 1);
        chapter.set("createtime", new Date());
        chapter.set("creator", RequestContext.get().getUserId());
        // A new global id is used as masterid for the default chapter.
        chapter.set("masterid", GlobalIdUtil.genGlobalLongId());
        SaveServiceHelper.save(chapter.getDynamicObjectType(), new Object[]{chapter});
    }

    /**
     * Returns no tips when the chapter has no saved file or was saved with the same edit type.
     * Otherwise it returns one localized tip naming the saved and current types, using the
     * localized "unknown" text for unrecognized types; a missing chapter throws through
     * getChapter.
     */
    public static List<String> checkChapter(Long chapterId, int openWordEnum) {
        List<String> tips = new ArrayList<>(2);
        // 判断编辑方式是否一致
        DynamicObject chapterDy = getChapter(chapterId);
        if (StringUtils.isEmpty(chapterDy.getString("url"))) {
            return tips;
        }
        Long savewordtype = chapterDy.getLong("savewordtype");
        if (savewordtype == openWordEnum) {
            return tips;
        }
        OpenWordEnum curEdit = OpenWordEnum.getByType(String.valueOf(openWordEnum));
        OpenWordEnum saveEdit = OpenWordEnum.getByType(String.valueOf(savewordtype));
        String tip = ResManager.loadKDString("检测到上一次保存的文件的编辑方式【%1$s】和当前文件编辑方式【%2$s】不一致,请注意文档内容可能会存在样式不一致情况！", "DisclosureServiceHelper_13", "fi-bcm-formplugin");
        String noNametip = ResManager.loadKDString("未知", "DisclosureServiceHelper_14", "fi-bcm-formplugin");
        tips.add(String.format(tip, saveEdit == null ? noNametip : saveEdit.getName(), curEdit == null ? noNametip : curEdit.getName()));
        return tips;
    }

    /**
     * 模块+书签列表
     */
    public static List<Map<String, Object>> convertToBookList(JSONArray itemList) {
        // Produces the {itemId, key} shape that save reads as bookmarkList. Null items are
        // skipped, a missing id gives an empty itemId, and a missing or non-map bookmark gives an
        // empty key.
        List<Map<String, Object>> bookmarkList = new ArrayList<>(2);
        for (Object item : itemList) {
            Map itemMap = (Map) item;
            if (itemMap == null) {
                continue;
            }
            String key = "";
            if (itemMap.get("bookmark") != null && itemMap.get("bookmark") instanceof Map) {
                Map bookmarkMap = (Map) itemMap.get("bookmark");
                if (bookmarkMap != null) {
                    key = bookmarkMap.get("key") == null ? "" : bookmarkMap.get("key").toString();
                }
            }
            Map<String, Object> bookmark = new HashMap<>(2);
            bookmark.put("itemId", itemMap.get("id") == null ? "" : itemMap.get("id").toString());
            bookmark.put("key", key);
            bookmarkList.add(bookmark);
        }
        return bookmarkList;
    }

    /**
     * 去除数据结果dataResult
     */
    public static JSONArray getItemListByNoDataResult(JSONArray itemList) {
        // Removes dataResult from each item in place and returns the same array instance.
        for (Object item : itemList) {
            Map itemMap = (Map) item;
            if (itemMap != null) {
                itemMap.remove("dataResult");
            }
        }
        return itemList;
    }


}
