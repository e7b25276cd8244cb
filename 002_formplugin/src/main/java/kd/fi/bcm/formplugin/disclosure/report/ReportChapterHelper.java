/*
 * Reads and changes the chapters attached to disclosure reports. getReportChapterTreeList builds a
 * flat, numbered list of tree nodes for one report tab, leaving out chapters the current user is
 * denied. getCurrReportChapterStatus returns each chapter's finalize flag. batchCopyReportChapter
 * clones a template's enabled chapters into each report, one transaction per report, and copies
 * the chapter's files, variables, data sets, modules and HTML with them. delChapterModule deletes
 * a report's chapters and their modules. openReportChapterEditView opens one chapter in a modal
 * editor.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureCopyHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 报告章节帮助类
 *
 */
public class ReportChapterHelper {
    /**
     * Used only when a report copy fails in copyReportChapter.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportChapterHelper.class);

    /**
     * Tab keys compared with tabType in getReportChapterTreeList; any other value leaves the
     * chapter id list empty.
     */
    private static final String ctl_tab_chapter_all = "chapter_all";//全部章节
    private static final String ctl_tab_chapter_draft = "chapter_draft";//草稿章节
    private static final String ctl_tab_chapter_finalize = "chapter_finalize";//定稿章节
    private static final String PERMCLASS = "permclass";


    /**
     * Loads the report, picks chapter ids from its entry rows by tab, drops denied ids and queries
     * the chapters in sequence order. Each node's name is numbered by its position in that sorted,
     * filtered result. For example, the second returned chapter, with number C02 and name Notes,
     * becomes "#2 C02.Notes".
     */
    public static List<Map<String, String>> getReportChapterTreeList(Long reportId, String tabType) {
        DynamicObject rpt = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        DynamicObjectCollection entryentitys = rpt.getDynamicObjectCollection("entryentity");
        List<Long> chapterIds = new ArrayList<>(entryentitys.size());

        if (Objects.equals(ctl_tab_chapter_all, tabType)) {
            chapterIds = entryentitys.stream().map(x -> x.getLong("chapter.id")).collect(Collectors.toList());
        } else if (Objects.equals(ctl_tab_chapter_draft, tabType)) {
            // Draft means the entry's ischeck text equals "false" and finalized means it equals
            // "true". Any other text puts the entry in neither tab, though it still appears under
            // the all tab.
            chapterIds = entryentitys.stream().filter(v -> "false".equals(v.getString("ischeck"))).map(x -> x.getLong("chapter.id")).collect(Collectors.toList());
        } else if (Objects.equals(ctl_tab_chapter_finalize, tabType)) {
            chapterIds = entryentitys.stream().filter(v -> "true".equals(v.getString("ischeck"))).map(x -> x.getLong("chapter.id")).collect(Collectors.toList());
        }

        QFilter filter = new QFilter("id", "in", chapterIds);
        //获取无权限的章节ID
        List<Long> noPermIds = getNoPermChapterIds(rpt.getLong("model.id"));
        // The "not in" clause is added only when some ids are denied, so an empty exclusion list
        // is never sent to the query.
        if(noPermIds.size() != 0){
            filter.and(new QFilter("id", "not in", noPermIds));
        }

        DynamicObjectCollection chapterlist = QueryServiceHelper.query("fidm_chapter", "id,number,name,sequence,url", new QFilter[]{filter}, "sequence asc");
        List<Map<String, String>> treeList = new ArrayList<>(chapterlist.size());
        // The counter advances only for chapters that survived the filter, so shown numbers are
        // consecutive with no gaps for hidden chapters.
        int index = 1;
        for (DynamicObject chapter : chapterlist) {
            String number = chapter.getString("number");
            String name = chapter.getString("name");
            Map<String, String> treeNode = new HashMap<>();
            treeNode.put("id", chapter.get("id").toString());
            treeNode.put("number", number);
            treeNode.put("name", getNodeName(index, number, name));
            // Every node hangs under parent "0", so the tree has a single level.
            treeNode.put("parentid", "0");
            treeNode.put("text", treeNode.get("name"));
            treeNode.put("url", chapter.getString("url"));
            treeList.add(treeNode);
            index++;
        }
        return treeList;
    }

    /**
     * Maps each entry's chapter id to its ischeck flag; if two entries share a chapter id, the
     * later entry's value wins.
     */
    public static Map<Long, Boolean> getCurrReportChapterStatus(Long reportId) {
        DynamicObject rpt = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        DynamicObjectCollection entryentitys = rpt.getDynamicObjectCollection("entryentity");
        Map<Long, Boolean> map = new HashMap<>(entryentitys.size());
        entryentitys.forEach(v -> map.put(v.getLong("chapter.id"), v.getBoolean("ischeck")));
        return map;
    }

    /**
     * Builds "#" + index + space + number + "." + name.
     */
    private static String getNodeName(int index, String number, String name) {
        StringBuilder sb = new StringBuilder();
        sb.append("#").append(index).append(" ").append(number).append(".").append(name);
        return sb.toString();
    }

    /**
     * 报告获取章节时需要校验模板是否存在有效的章节
     *
     * @param templateId
     */
    public static void checkTemplateChapters(Long templateId) {
        DynamicObject template = QueryServiceHelper.queryOne("fidm_template", "id,name", new QFilter("id", "=", templateId).toArray());
        String templateName = template.getString("name");
        // Only chapters with enable equal to "1" count, which matches the filter copyReportChapter
        // applies before cloning.
        DynamicObjectCollection oldChapters = QueryServiceHelper.query("fidm_chapter", "id,permclass", new QFilter("template", "=", templateId).and(new QFilter("enable", "=", "1")).toArray());
        if (oldChapters.size() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("报告模板[%1$s]没有存在有效章节，请检查。",
                    "DmMyReportListPlugin_26", "fi-bcm-formplugin", new Object[0]), templateName));
        }
    }

    /**
     * Loads the template's chapters once and reuses them for every report; disabled chapters are
     * skipped later, inside the per-report copy. One user reference and one timestamp are shared
     * by all copies. Each report commits separately, so if a later report fails, reports copied
     * before it keep their new chapters.
     */
    public static void batchCopyReportChapter(long currTemplateId, List<Long> reportIds) {
        CloneUtils cloneUtils = new CloneUtils(true, true);
        // Ids are queried first and then loaded as complete chapter objects of the fidm_chapter
        // type, so the clones carry all fields rather than the three queried columns.
        DynamicObject[] oldChapters = BusinessDataServiceHelper.load(QueryServiceHelper.query("fidm_chapter", "id,permclass,enable", new QFilter("template", "=", currTemplateId).toArray()).stream().map(c -> c.getLong("id")).toArray(), MetadataServiceHelper.getDataEntityType("fidm_chapter"));
        // A bare bos_user object with only its id set, used as the creator or modifier reference
        // by the copy helpers.
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", RequestContext.get().getCurrUserId());
        Date date = new Date();
        for (Long reportId : reportIds) {
            copyReportChapter(cloneUtils, user, date, oldChapters, reportId);
        }

    }

    private static void copyReportChapter(CloneUtils cloneUtils, DynamicObject user, Date date, DynamicObject[] oldChapters, Long reportId) {


        // Each report is copied in its own transaction, so a failure rolls back only that report's
        // new chapters, files, variables, data sets, modules, HTML and entry rows. The exception
        // is logged and rethrown, so the loop in batchCopyReportChapter stops and the caller
        // learns that the copy failed.
        try (TXHandle tx = TX.required()) {
            try {
                DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");

                DynamicObjectCollection entryentitys = report.getDynamicObjectCollection("entryentity");
                DynamicObjectType dynamicObjectType = entryentitys.getDynamicObjectType();

                List<DynamicObject> newChapterList = new ArrayList<>(oldChapters.length);
                for (DynamicObject oldChapter : oldChapters) {
                    // Disabled template chapters are not copied and get no entry row.
                    if ("1".equals(oldChapter.getString("enable"))) {
                        DynamicObject newChapter = (DynamicObject) cloneUtils.clone(oldChapter);
                        // The source id must be read before buildNewInstanceParams replaces the
                        // clone's id, because the helpers below read source rows by the old id and
                        // attach the copies to the new id.
                        long oldChapterId = oldChapter.getLong("id");
                        buildNewInstanceParams(newChapter);
                        long newChapterId = newChapter.getLong("id");

                        newChapterList.add(newChapter);

                        DisclosureCopyHelper.copyChapterFile(newChapter);

                        DisclosureCopyHelper.copyVariable(cloneUtils, oldChapterId, newChapterId, user, date);

                        DisclosureCopyHelper.copyDataSet(cloneUtils, oldChapterId, newChapterId, user, date);

                        // Modules are copied before the HTML because the id map returned here is
                        // handed to copyChapterHtml.
                        Map<Long, Long> moduleMap = DisclosureCopyHelper.copyChapterModule(cloneUtils, oldChapterId, newChapter, user, date);
                        DisclosureCopyHelper.copyChapterHtml(oldChapterId, newChapterId, user, date, moduleMap);
                        // 关联报告和章节
                        DynamicObject reportChapter = (DynamicObject) dynamicObjectType.createInstance();
                        reportChapter.set("chapter", newChapter);
                        // A new entry row starts as not finalized.
                        reportChapter.set("ischeck", "0"); //关联报告章节后默认未定稿
                        entryentitys.add(reportChapter);
                    }
                }
                // New rows are appended to the report's existing entries, so earlier rows are kept
                // and another copy adds another set.
                report.set("entryentity", entryentitys);
                // The new chapters and their permission-class rows are saved before the report
                // that references them, all inside this report's transaction.
                if (newChapterList.size() > 0) {
                    SaveServiceHelper.save(newChapterList.toArray(new DynamicObject[0]));
                    batchSavePermClass(newChapterList);
                }

                SaveServiceHelper.save(new DynamicObject[]{report});
            } catch (Exception ex) {
                tx.markRollback();
                logger.error("dm copyChapter error", ex);
                throw ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex);
            }
        }
    }


    /**
     * Deletes, for one report, every existing chapter its entries point to, together with the
     * module repository records each chapter lists in its own entries. Missing chapters are
     * skipped. Each chapter is loaded one at a time, and the chapters are then deleted in a single
     * call. The report's entry rows are not changed here. A report with no entries returns at
     * once.
     */
    public static void delChapterModule(Long reportId) {
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report");
        DynamicObjectCollection reportChapterList = report.getDynamicObjectCollection("entryentity");
        if (reportChapterList.isEmpty()) {
            return;
        }
        List<Long> chapterIds = new ArrayList<>();
        for (DynamicObject dyn : reportChapterList) {
            Long chapterId = dyn.getLong("chapter.id");
            DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
            if (Objects.isNull(chapter)) {
                continue;
            }
            chapterIds.add(chapterId);
            DynamicObjectCollection chapterModuleList = chapter.getDynamicObjectCollection("entryentity");
            List<Long> moduleIds = chapterModuleList.stream().map(v -> v.getLong("module.id")).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(moduleIds)) {
                DeleteServiceHelper.delete("fidm_modulerepository",
                        new QFilter("id", "in", moduleIds).toArray());
            }
        }
        if (CollectionUtils.isNotEmpty(chapterIds)) {
            DeleteServiceHelper.delete("fidm_chapter",
                    new QFilter("id", "in", chapterIds).toArray());
        }
    }

    /**
     * Turns a clone into a new standalone chapter. It gives the clone a fresh global id, clears
     * its template link and preview url, stamps the current user and the current time as creator
     * and modifier, sets commit status "A", and clears the commit and send-back fields. These
     * times come from new Date calls here, not from the shared timestamp used by the copy helpers.
     */
    private static void buildNewInstanceParams(DynamicObject newChapter) {
        Long newChapterId = GlobalIdUtil.genGlobalLongId();
        newChapter.set("id", newChapterId);
        newChapter.set("template", null);
        newChapter.set("previewurl", null);
        newChapter.set("creator", RequestContext.get().getCurrUserId());
        newChapter.set("createtime", new Date());
        newChapter.set("modifier", RequestContext.get().getCurrUserId());
        newChapter.set("modifytime", new Date());
        newChapter.set("commitstatus", "A");
        newChapter.set("commitor", null);
        newChapter.set("committime", null);
        newChapter.set("sendbacker", null);
        newChapter.set("sendbacktime", null);
    }

    /**
     * Opens the chapter bill in edit status as a modal child of the plugin's page. It passes perm
     * and the isReportChapterBaseInfo flag as custom params. Closing the form calls back the
     * plugin with the key REPORTCHAPTER_BASEINFO_CLOSED. A null id opens nothing.
     */
    public static void openReportChapterEditView(AbstractFormPlugin plugin, Long chapterId, String perm) {
        if (Objects.isNull(chapterId)) {
            return;
        }
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("fidm_chapter");
        formShowParameter.setPkId(chapterId);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setBillStatus(BillOperationStatus.EDIT);
        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("isReportChapterBaseInfo", "1");
        formShowParameter.setCustomParam("perm", perm);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "REPORTCHAPTER_BASEINFO_CLOSED"));
        formShowParameter.setCaption(ResManager.loadKDString("章节信息", "DesignChapterHelper_13", "fi-bcm-formplugin", new Object[0]));
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * Writes one bcm_permclass_entity row for each new chapter that has a permission class. The
     * row links the chapter's entity name, model id and id to that class. Chapters with no class
     * get no row, and nothing is saved when no row was built.
     */
    private static void batchSavePermClass (List<DynamicObject> newChapterDynList) {
        List<DynamicObject> entityList = new ArrayList<>(newChapterDynList.size());
        for(DynamicObject newChapterDyn : newChapterDynList){
            if(newChapterDyn.get(PERMCLASS) != null) {
                DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
                entity.set("entityname", newChapterDyn.getDataEntityType().getName());
                entity.set("fidmmodel", newChapterDyn.getLong("model.id"));
                entity.set("entityid", newChapterDyn.getLong("id"));
                entity.set("permclass", newChapterDyn.get(PERMCLASS));
                entityList.add(entity);
            }
        }
        if(entityList.size() != 0) {
            SaveServiceHelper.save(entityList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The id list stored under key "1" in the permission map for this model and the current user
     * is treated as the denied chapters that getReportChapterTreeList excludes.
     */
    private static List<Long> getNoPermChapterIds(Long fidmModelId){
        List<Long> noPermIds = new ArrayList<>();
        noPermIds.addAll(PermClassEntityHelper.getFIDMPermissionMap("fidm_chapter",fidmModelId, RequestContext.get().getCurrUserId()).get("1"));
        return noPermIds;
    }
}
