/*
 * Copies a disclosure chapter (fidm_chapter) into another, existing chapter record together with
 * everything that hangs off it. copyChapter runs the steps inside one transaction, in this order:
 * the uploaded document, the chapter's variables, its datasets and their single, variable and
 * multivalue child rows, its modules, and finally its design-page content. copyChapterModule
 * returns a map from each new module id to its old id, which copyChapterHtml uses to rewrite
 * module ids inside the copied content. Every copied row gets a fresh global id, and the step
 * methods stamp it with the same user reference and Date built once by the caller. The
 * three-argument copyVariable is a separate entry point that copies a single variable outside any
 * chapter.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import com.alibaba.fastjson.JSON;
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
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.enums.WordDataType;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.disclosure.web.WebHtmlService;

/**
 * 附注复制
 */
public class DisclosureCopyHelper {

    /** 全局日志对象 */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DisclosureCopyHelper.class);

    /**
     * 分部复制
     */
    public static void copyChapter(Long oldChapterId, Long newChapterId) {
        // Both the source and the target chapter must already exist; if either is missing the
        // method returns quietly and copies nothing.
        DynamicObject oldChapterDy = BusinessDataServiceHelper.loadSingle(oldChapterId, "fidm_chapter");
        if (oldChapterDy == null) {
            return;
        }
        DynamicObject newChapterDy = BusinessDataServiceHelper.loadSingle(newChapterId, "fidm_chapter");
        if (newChapterDy == null) {
            return;
        }
        // One cloner instance is shared by every copy step below.
        CloneUtils cloneUtils = new CloneUtils(true, true);
        // The user object carries only the current user's id and serves as the creator/modifier
        // reference for every copied row.
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", RequestContext.get().getCurrUserId());
        // One timestamp is shared so the copied rows get matching create and modify times.
        Date date = new Date();

        // The old url has to be placed on the new chapter first, because copyChapterFile reads the
        // url from the new chapter and replaces it with the saved copy's url.
        newChapterDy.set("url", oldChapterDy.getString("url"));

        /** 在同一事务内完成复制 */
        try (TXHandle tx = TX.required(); ) {
            try {
                //分部附件复制
                copyChapterFile(newChapterDy);
                /** 复制变量 */
                copyVariable(cloneUtils, oldChapterId, newChapterId, user, date);

                /** 复制取数 */
                copyDataSet(cloneUtils, oldChapterId, newChapterId, user, date);

                /** 复制模块并找出旧模块新模块的关系 */
                Map<Long, Long> moduleMap = copyChapterModule(cloneUtils, oldChapterId, newChapterDy, user, date);
                /** 复制设计页面 */
                copyChapterHtml(oldChapterId, newChapterId, user, date, moduleMap);
                /** 保存新的分部 */
                SaveServiceHelper.save(new DynamicObject[]{newChapterDy});
            } catch (Exception e) {
                //报错之后回滚事务
                tx.markRollback();
                // On any failure the transaction is marked for rollback and only the message is
                // rethrown; the original exception is not attached.
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 变量复制
     */
    public static void copyVariable(Long oldValId, String newNumber, String newName) {
        // Copies one variable under a caller-chosen number and name, outside any transaction
        // opened here.
        CloneUtils cloneUtils = new CloneUtils(true, true);
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", RequestContext.get().getCurrUserId());
        Date date = new Date();
        DynamicObject oldVariable = BusinessDataServiceHelper.loadSingle(oldValId, "fidm_disc_variable");
        DynamicObject newVariable = (DynamicObject) cloneUtils.clone(oldVariable);
        Long newId = GlobalIdUtil.genGlobalLongId();
        newVariable.set("id", newId);
        newVariable.set("number", newNumber);
        newVariable.set("name", newName);
        // A chapterid of 0 leaves the copy unattached to any chapter.
        newVariable.set("chapterid", 0L);      // 清空分部
        newVariable.set("creator", user);
        newVariable.set("createdate", date);
        newVariable.set("modifier", user);
        newVariable.set("modifydate", date);
        SaveServiceHelper.save(new DynamicObject[]{newVariable});
    }

    //分部上传附件复制
    public static void copyChapterFile(DynamicObject newChapter) {
        // Reads from the new chapter, so copyChapter must already have set the source url on it.
        String docUrl = newChapter.getString("url");
        String docName = newChapter.getString("name");

        // With no url there is nothing to duplicate, and the chapter keeps its empty url.
        if (StringUtils.isNotEmpty(docUrl)) {
            Map<String, Object> filePathDataMap = new HashMap<>(4);
            filePathDataMap.put("appId", "fidm");
            filePathDataMap.put("formId", "fidm_reportdesign");
            // The file copy is registered against the new chapter's id, so the attachment belongs
            // to the new record.
            filePathDataMap.put("pkId", newChapter.getLong("id"));
            String url = DisclosureFileHelper.saveAsNew(docUrl, docName, filePathDataMap);
            newChapter.set("url", url);
        }
    }

    /**
     * 变量复制
     */
    public static void copyVariable(CloneUtils cloneUtils, long oldChapterId, long newChapterId, DynamicObject user, Date date) {
        // Ids are queried by chapter and then loaded as full objects; a chapter with no variables
        // leads to a save of an empty array.
        DynamicObject[] oldVariables = BusinessDataServiceHelper.load(QueryServiceHelper.query("fidm_disc_variable", "id", new QFilter("chapterid", "=", oldChapterId).toArray()).stream().map(c -> c.getLong("id")).toArray(), MetadataServiceHelper.getDataEntityType("fidm_disc_variable"));
        List<DynamicObject> newValues = new ArrayList<>(oldVariables.length);
        for (DynamicObject dy : oldVariables) {
            DynamicObject newVariable = (DynamicObject) cloneUtils.clone(dy);
            Long newId = GlobalIdUtil.genGlobalLongId();
            newVariable.set("id", newId);
            newVariable.set("chapterid", newChapterId);
            newVariable.set("creator", user);
            newVariable.set("createdate", date);
            newVariable.set("modifier", user);
            newVariable.set("modifydate", date);
            newValues.add(newVariable);
        }
        SaveServiceHelper.save(newValues.toArray(new DynamicObject[0]));
    }

    /**
     * 复制取数
     */
    public static void copyDataSet(CloneUtils cloneUtils, long oldChapterId, long newChapterId, DynamicObject user, Date date) {
        //查询数据集的数据
        DynamicObject[] oldDataSets = BusinessDataServiceHelper.load(QueryServiceHelper.query("fidm_dataset", "id", new QFilter("chapterid", "=", oldChapterId).toArray()).stream().map(c -> c.getLong("id")).toArray(), MetadataServiceHelper.getDataEntityType("fidm_dataset"));
        // Keyed by the old dataset id so the child rows loaded below can be pointed at their new
        // parent object.
        Map<Long, DynamicObject> oldDataSetId2new = new HashMap<>(oldDataSets.length);
        for (DynamicObject dy : oldDataSets) {
            DynamicObject newDataSet = (DynamicObject) cloneUtils.clone(dy);
            Long newId = GlobalIdUtil.genGlobalLongId();
            newDataSet.set("id", newId);
            newDataSet.set("chapterid", newChapterId);
            newDataSet.set("creator", user);
            newDataSet.set("createtime", date);
            newDataSet.set("modifier", user);
            newDataSet.set("modifytime", date);
            oldDataSetId2new.put(dy.getLong("id"), newDataSet);
        }
        SaveServiceHelper.save(oldDataSetId2new.values().toArray(new DynamicObject[0]));

        //查询并复制单值数据集数据
        DynamicObject[] oldDataSetSingles = BusinessDataServiceHelper.load(QueryServiceHelper.query("fidm_dataset_single", "id", new QFilter("dataset", "in", oldDataSetId2new.keySet()).toArray()).stream().map(c -> c.getLong("id")).toArray(), MetadataServiceHelper.getDataEntityType("fidm_dataset_single"));
        List<DynamicObject> newDataSetSingles = new ArrayList<>(oldDataSetSingles.length);
        for (DynamicObject dy : oldDataSetSingles) {
            DynamicObject newDataSetSingle = (DynamicObject) cloneUtils.clone(dy);
            Long newId = GlobalIdUtil.genGlobalLongId();
            newDataSetSingle.set("id", newId);
            newDataSetSingle.set("dataset", oldDataSetId2new.get(dy.getLong("dataset.id")));
            newDataSetSingles.add(newDataSetSingle);
        }
        SaveServiceHelper.save(newDataSetSingles.toArray(new DynamicObject[0]));

        //查询并复制变量数据集数据
        DynamicObject[] oldDataSetVars = BusinessDataServiceHelper.load(QueryServiceHelper.query("fidm_dataset_variable", "id", new QFilter("dataset", "in", oldDataSetId2new.keySet()).toArray()).stream().map(c -> c.getLong("id")).toArray(), MetadataServiceHelper.getDataEntityType("fidm_dataset_variable"));
        List<DynamicObject> newDataSetVars = new ArrayList<>(oldDataSetSingles.length);
        for (DynamicObject dy : oldDataSetVars) {
            DynamicObject newDataSetVar = (DynamicObject) cloneUtils.clone(dy);
            Long newId = GlobalIdUtil.genGlobalLongId();
            newDataSetVar.set("id", newId);
            newDataSetVar.set("dataset", oldDataSetId2new.get(dy.getLong("dataset.id")));
            newDataSetVars.add(newDataSetVar);
        }
        SaveServiceHelper.save(newDataSetVars.toArray(new DynamicObject[0]));

        //查询并复制多值数据集数据
        DynamicObject[] oldDataSetMultivalues = BusinessDataServiceHelper.load(QueryServiceHelper.query("fidm_dataset_multivalue", "id", new QFilter("dataset", "in", oldDataSetId2new.keySet()).toArray()).stream().map(c -> c.getLong("id")).toArray(), MetadataServiceHelper.getDataEntityType("fidm_dataset_multivalue"));
        List<DynamicObject> newDataSetMultivalues = new ArrayList<>(oldDataSetSingles.length);
        for (DynamicObject dy : oldDataSetMultivalues) {
            DynamicObject newDataSetVar = (DynamicObject) cloneUtils.clone(dy);
            Long newId = GlobalIdUtil.genGlobalLongId();
            newDataSetVar.set("id", newId);
            newDataSetVar.set("dataset", oldDataSetId2new.get(dy.getLong("dataset.id")));
            newDataSetMultivalues.add(newDataSetVar);
        }
        SaveServiceHelper.save(newDataSetMultivalues.toArray(new DynamicObject[0]));
    }

    /**
     * 复制分部模块
     * @return 新的id和旧的id关系
     */
    public static Map<Long, Long> copyChapterModule(CloneUtils cloneUtils, long oldChapterId, DynamicObject newChapter, DynamicObject user, Date date) {
        // Maps new module id to old id; the insertion order decides the order in which
        // copyChapterHtml applies its replacements.
        Map<Long, Long> moduleMap = new LinkedHashMap<>(2);
        DynamicObject oldChapter = BusinessDataServiceHelper.loadSingle(oldChapterId, "fidm_chapter");
        DynamicObjectCollection oldChapterModules = oldChapter.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection newChapterModules = newChapter.getDynamicObjectCollection("entryentity");
        //查询模块引入的模块id
        List<Long> moduleIds = oldChapterModules.stream().map(e -> e.getLong("module.id")).filter(e -> !e.equals(0L)).distinct().collect(Collectors.toList());
        // If the chapter has no modules, the new chapter's entries are left untouched and an empty
        // map is returned.
        if (moduleIds.size() > 0) {
            // The new chapter's existing entries are dropped and rebuilt with one entry per copied
            // module.
            newChapterModules.clear();
            List<DynamicObject> saveNewModules = new ArrayList<>(10);
            //查询模块
            DynamicObject[] oldModuleList = BusinessDataServiceHelper.load(moduleIds.toArray(), EntityMetadataCache.getDataEntityType("fidm_modulerepository"));
            for (DynamicObject oldModule : oldModuleList) {
                DynamicObject newModule = (DynamicObject) cloneUtils.clone(oldModule);
                Long newId = GlobalIdUtil.genGlobalLongId();
                /** 复制模块 */
                newModule.set("id", newId);
                newModule.set("creator", user);
                newModule.set("createtime", date);
                newModule.set("modifier", user);
                newModule.set("modifytime", date);
                //模块的id变掉了需要把properties里面的id也要复制过来
                String propertiesStr = newModule.getString("properties");
                // The properties JSON carries the module id, so it is rewritten to the new id as a
                // string. Empty values and the literal text "null" are left as they are.
                if (StringUtils.isNotEmpty(propertiesStr) && !propertiesStr.equals("null")) {
                    JSONObject jsonObject = JSON.parseObject(propertiesStr);
                    String itemId = jsonObject.getString("id");
                    if (StringUtils.isNotEmpty(itemId)) {
                        jsonObject.put("id", newId.toString());
                        newModule.set("properties", jsonObject.toJSONString());
                    }
                }
                saveNewModules.add(newModule);
                //找出旧的key
                String moduleKey = "";
                // The key comes from any source entry that references this module, compared as
                // strings. If several entries share the module, only one key is kept; if none
                // matches, the key is empty.
                DynamicObject oldChapterModule = oldChapterModules.stream().filter(x -> Objects.equals(x.getString("module.id"), oldModule.getString("id"))).findAny().orElse(null);
                if (oldChapterModule != null) {
                    moduleKey = oldChapterModule.getString("key");
                }
                //补充一条分部模块子单据
                DynamicObject dyn = new DynamicObject(newChapterModules.getDynamicObjectType());
                dyn.set("module", newId);
                dyn.set("key", moduleKey);
                dyn.set("id", GlobalIdUtil.genGlobalLongId());
                newChapterModules.add(dyn);
                // Key is the new module id and value is the old one, the reverse of the order
                // copyChapterHtml uses as its search text.
                moduleMap.put(newId, oldModule.getLong("id"));
            }
            SaveServiceHelper.save(saveNewModules.toArray(new DynamicObject[0]));
        }
        return moduleMap;
    }

    /**
     * 复制分部设计页面
     */
    public static void copyChapterHtml(Long oldChapterId, Long newChapterId, DynamicObject user, Date date, Map<Long, Long> moduleMap) {
        try {
            WebHtmlService webHtmlService = new WebHtmlService();
            // A chapter without a design page leaves nothing to copy.
            DynamicObject oldHtmlDy = webHtmlService.getChapterDesginHtmlObject(oldChapterId, null);
            if (oldHtmlDy == null) {
                return;
            }
            // The lookup result is reloaded by id to get the full fidm_word_history record,
            // including its content.
            oldHtmlDy = BusinessDataServiceHelper.loadSingle(oldHtmlDy.getLong("id"), "fidm_word_history");
            String htmlJson = oldHtmlDy.getString("content");
            // This is a plain text replacement over the whole content. For example, with old id
            // 1001 and new id 2002, every occurrence of the characters "1001" in the content
            // becomes "2002".
            for (Map.Entry<Long, Long> entry : moduleMap.entrySet()) {
                //把模块id替换掉
                htmlJson = htmlJson.replace(entry.getValue().toString(), entry.getKey().toString());
            }
            DynamicObject newhtmlDy = BusinessDataServiceHelper.newDynamicObject("fidm_word_history");
            newhtmlDy.set("id", GlobalIdUtil.genGlobalLongId());
            newhtmlDy.set("model", oldHtmlDy.getLong("model.id"));
            newhtmlDy.set("remark", oldHtmlDy.getString("remark"));
            newhtmlDy.set("docid", oldHtmlDy.getString("docid"));
            // The copy is saved as chapter design JSON, tied to the new chapter and to no report
            // (reportId 0).
            newhtmlDy.set("type", WordDataType.ChapterDeginJson.getType());
            newhtmlDy.set("reportId", 0L);
            newhtmlDy.set("chapterid", newChapterId);
            newhtmlDy.set("creator", user);
            newhtmlDy.set("createtime", new Date());
            newhtmlDy.set("modifier", user);
            newhtmlDy.set("modifytime", date);
            newhtmlDy.set("downloadurl", oldHtmlDy.getString("downloadurl"));
            newhtmlDy.set("content", htmlJson);
            newhtmlDy.set("name", oldHtmlDy.getString("name"));
            SaveServiceHelper.save(new DynamicObject[]{newhtmlDy});
        } catch (Exception ex) {
            logger.error("dm copyChapterHtml eroor", ex);
        }
    }
}
