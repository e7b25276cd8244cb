/*
 * Manages disclosure chapter records (entity "fidm_chapter") for one model and template: listing
 * them as a flat tree filtered by commit status and user permission, opening add, edit and view
 * dialogs, moving chapters through commit and send-back states, toggling enable, and reordering
 * them by rewriting the integer "sequence" field. The preview path loads the chapter's linked
 * modules and converts their properties to JSON. It then either opens a parameter form when
 * dimensions must be chosen, or calls generateReport directly. generateReport rewrites
 * report-section dimensions from the chosen members, saves a temporary preview report and builds a
 * document URL, deleting that report again if URL building fails. getAndCreateChapterCatalogRoot
 * lazily creates one root chapter category per model.
 */
package kd.fi.bcm.formplugin.disclosure.chapter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.disclosure.enums.ChapterCommitStatusEnum;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.disclosure.enums.ModuleEnum;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.disclosure.MyReportStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.disclosure.Enums.PreviewFormType;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureOldModuleHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosurePageJumpHelper;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetServiceHelper;
import kd.fi.bcm.formplugin.disclosure.module.ModuleServiceHelper;
import kd.fi.bcm.formplugin.disclosure.report.DmReportGenerateHelper;
import kd.fi.bcm.formplugin.disclosure.report.DmSingleF7ServiceHelper;
import kd.fi.bcm.formplugin.disclosure.report.ReportGenerateService;

import org.apache.commons.collections4.CollectionUtils;

/**
 *
 * @desc 编制 - 章节设计 helper
 *
 */

public class DesignChapterHelper {

    /**
     * Used only in generateReport, to log the exception before the preview report is removed and
     * the error is rethrown.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ModuleServiceHelper.class);

    /**
     * Custom parameter key under which openAdd passes the template id to the chapter add form.
     */
    public static final String PARAM_TEMPLATEID = "templateId";
    /**
     * Stored value of the chapter "enable" field when enabled; enable and disable compare against
     * these two strings before writing.
     */
    public static final String ENABLE = "1";
    public static final String DISABLE = "0";
    /**
     * Field names shared by the list, count, reorder and status methods, so every query scopes
     * chapters by the same model and template columns.
     */
    private static final String MODEL = "model";
    private static final String TEMPLATE = "template";
    private static final String COMMITSTATUS = "commitstatus";

    /**
     *
     * @desc 查询章节信息
     * @param chapterId 章节id
     * @return 返回章节信息
     */
    public static DynamicObject getChapterInfo(Long chapterId) {
        // Looks the chapter up by primary key and returns a single query row holding only the
        // listed fields.
        QFilter filter = new QFilter("id", QCP.equals, chapterId);
        return QueryServiceHelper.queryOne("fidm_chapter", "id,number,name,sequence,commitstatus,commitor,committime,url,template", new QFilter[]{filter});
    }

    /**
     *
     * @desc 获取章节树列表结构
     * @param modelId 模型id
     * @param templateId 模板id
     * @param tabType 标签类型
     * @return 返回章节树列表结构
     */
    public static List<Map<String,String>> getChapterTreeList(Long modelId, Long templateId, String tabType, Long userId) {
        // A null model or template id is replaced by 0, so the filter compares against 0 instead
        // of null.
        QFilter filter = new QFilter(MODEL, QCP.equals, Objects.nonNull(modelId) ? modelId : 0);
        filter.and(TEMPLATE, QCP.equals, Objects.nonNull(templateId) ? templateId : 0);
        // "chapter_all" adds no status condition, and so does any unrecognised tab value; only the
        // two named tabs narrow by commit status.
        if(!Objects.equals("chapter_all", tabType)){
            if(Objects.equals("chapter_notcommit", tabType)){
                // Not-committed means any status other than COMMIT's type, so initial and
                // sent-back chapters both appear here.
                filter.and(COMMITSTATUS, QCP.not_equals, ChapterCommitStatusEnum.COMMIT.getType());
            }else if(Objects.equals("chapter_commit", tabType)){
                filter.and(COMMITSTATUS, QCP.equals, ChapterCommitStatusEnum.COMMIT.getType());
            }
        }

        // 过滤用户具备查看、编辑、删除权限的章节记录
        setChapterPermFilter(filter,modelId,userId);

        // Sorting ascending by sequence makes the running index below match each chapter's
        // position in the ordered list.
        DynamicObjectCollection chapterlist = QueryServiceHelper.query("fidm_chapter", "id,number,name,sequence,url", new QFilter[]{filter}, "sequence asc");

        // Builds one map per chapter with string values, the shape the tree control consumes.
        List<Map<String,String>> treeList = new ArrayList<Map<String,String>>(chapterlist.size());
        // The index restarts at 1 for each call and counts only the rows that survived the status
        // and permission filters, so the "#n" label is the visible position, not the stored
        // sequence.
        int index = 1;
        for(DynamicObject chapter : chapterlist){
            String number = chapter.getString("number");
            String name = chapter.getString("name");
            Map<String,String> treeNode = new HashMap<String,String>();
            // The id is stringified because every node value is a String.
            treeNode.put("id", chapter.get("id").toString());
            treeNode.put("number",number);
            treeNode.put("name", getNodeName(index,number,name));
            // Every node gets parent "0", so the tree is flat with all chapters at root level.
            treeNode.put("parentid", "0");
            // "text" repeats the formatted name so the tree shows the same label under either key.
            treeNode.put("text",treeNode.get("name"));
            treeNode.put("url",chapter.getString("url"));
            treeList.add(treeNode);
            index++;
        }
        return treeList;
    }

    /**
     * Applies the same model, template and tab filters as getChapterTreeList but no permission
     * filter, so the count can exceed the number of nodes that list returns for the same user.
     */
    public static int getChapterSize(Long modelId, Long templateId, String tabType){
        QFilter filter = new QFilter(MODEL, QCP.equals, Objects.nonNull(modelId) ? modelId : 0);
        filter.and(TEMPLATE, QCP.equals, Objects.nonNull(templateId) ? templateId : 0);
        if(!Objects.equals("chapter_all", tabType)){
            if(Objects.equals("chapter_notcommit", tabType)){
                filter.and(COMMITSTATUS, QCP.not_equals, ChapterCommitStatusEnum.COMMIT.getType());
            }else if(Objects.equals("chapter_commit", tabType)){
                filter.and(COMMITSTATUS, QCP.equals, ChapterCommitStatusEnum.COMMIT.getType());
            }
        }
        // The aggregate row aliases count(id) as "num", which is read back as an int.
        DynamicObject count = QueryServiceHelper.queryOne("fidm_chapter","count(id) num", new QFilter[]{filter});
        return count.getInt("num");
    }

    /**
     *
     * @desc 获取章节树节点名称，#1 x.你好
     * @param index 序号
     * @param number 编码
     * @param name 名称
     * @return
     */
    public static String getNodeName(int index,String number, String name){
        StringBuilder sb = new StringBuilder();
        // Formats a tree label, e.g. index 2, number "A1", name "Scope" gives "#2 A1.Scope".
        sb.append("#").append(index).append(" ").append(number).append(".").append(name);
        return sb.toString();
    }

    /**
     *
     * @desc 打开章节新增界面
     * @param plugin
     * @param modelId 模型id
     * @param templateId 模板id
     */
    public static void openAdd(AbstractFormPlugin plugin,Long modelId, Long templateId) {
        // Opens the chapter form in modal mode with no primary key, so it starts as a new record
        // pre-scoped to the given model and template.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fidm_chapter");
        // The add form reads the model id under "KEY_MODEL_ID" and the template id under
        // PARAM_TEMPLATEID.
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
        formShowParameter.setCustomParam(PARAM_TEMPLATEID,templateId);
        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback action id "fidm_chapter" lets the calling plugin's close handler tell an
        // add dialog apart from edit ("fidm_chapter_edit") and view ("fidm_chapter_view").
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin,"fidm_chapter"));
        formShowParameter.setCaption(ResManager.loadKDString("章节新增","DesignChapterHelper_12",
                "fi-bcm-formplugin",
                new Object[0]));
        plugin.getView().showForm(formShowParameter);
    }

    /**
     *
     * @desc 打开章节编辑界面
     * @param plugin
     * @param chapterId 章节id
     */
    public static void openEdit(AbstractFormPlugin plugin,Long chapterId) {
        // A null id returns silently, without the tip that commit and sendback show.
        if(Objects.isNull(chapterId)){
            return;
        }
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("fidm_chapter");
        // Setting the primary key makes the form load the existing chapter; both the form and bill
        // status are EDIT.
        formShowParameter.setPkId(chapterId);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setBillStatus(BillOperationStatus.EDIT);
        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin,"fidm_chapter_edit"));
        formShowParameter.setCaption(ResManager.loadKDString("章节信息","DesignChapterHelper_13",
                "fi-bcm-formplugin",
                new Object[0]));
        plugin.getView().showForm(formShowParameter);
    }

    /**
     *
     * @desc 打开查看界面
     * @param plugin
     * @param chapterId
     */
    public static void openView(AbstractFormPlugin plugin,Long chapterId) {
        // Same flow as openEdit, but it shows the separate "fidm_chapter_view" form and uses its
        // own callback id.
        if(Objects.isNull(chapterId)){
            return;
        }
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("fidm_chapter_view");
        formShowParameter.setPkId(chapterId);
        // The view form is still opened with EDIT status; any read-only behaviour comes from the
        // view form itself.
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setBillStatus(BillOperationStatus.EDIT);
        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin,"fidm_chapter_view"));
        formShowParameter.setCaption(ResManager.loadKDString("章节信息","DesignChapterHelper_13",
                "fi-bcm-formplugin",
                new Object[0]));
        plugin.getView().showForm(formShowParameter);
    }

    /**
     *
     * @desc 删除章节，删除前先通过 checkDelete 校验
     * @param plugin
     * @param chapterId 章节id
     */
    @Deprecated
    public static boolean delete(AbstractFormPlugin plugin, Long chapterId) {
        // checkDelete has already shown the reason tip when it returns false, so this method only
        // reports failure to the caller.
        if(!checkDelete(plugin, chapterId)){
            return false;
        }
        QFilter filter = new QFilter("id", QCP.equals, chapterId);
        // Deletes by an id filter, so a chapter that no longer exists is simply not matched.
        DeleteServiceHelper.delete("fidm_chapter", new QFilter[]{filter});
        plugin.getView().showSuccessNotification(ResManager.loadKDString("删除成功。","DesignChapterHelper_2",
                "fi-bcm-formplugin",
                new Object[0]));
        return true;
    }


    /**
     * Refuses a null id and any chapter whose status equals COMMIT's type, showing a tip in each
     * case; a committed chapter must be sent back before it can be deleted.
     */
    public static boolean checkDelete( AbstractFormPlugin plugin, Long chapterId) {
        if(Objects.isNull(chapterId)){
            plugin.getView().showTipNotification(ResManager.loadKDString( "请选择需要删除的章节。","DesignChapterHelper_0",
                    "fi-bcm-formplugin",
                    new Object[0]));
            return false;
        }
        // Loads the full chapter to read its current commit status.
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        String curCommitStatus = dynObj.getString(COMMITSTATUS);
        if(Objects.equals(ChapterCommitStatusEnum.COMMIT.getType(), curCommitStatus)){
            plugin.getView().showTipNotification(ResManager.loadKDString("该章节已提交，需打回才能删除。","DesignChapterHelper_1",
                    "fi-bcm-formplugin",
                    new Object[0]));
            return false;
        }
        return true;
    }

    /**
     *
     * @desc 提交章节
     * @param plugin
     * @param chapterId 章节id
     */
    public static Boolean commit(AbstractFormPlugin plugin, Long chapterId) {
        // A null id is rejected here with a tip, because updateCommitStatus loads the chapter by
        // id without checking it.
        if(Objects.isNull(chapterId)){
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择需要提交的章节。","DesignChapterHelper_3",
                    "fi-bcm-formplugin",
                    new Object[0]));
            return Boolean.FALSE;
        }
        // 更新提交状态
        return updateCommitStatus(plugin, chapterId, "B");
    }

    /**
     *
     * @desc 打回章节
     * @param plugin
     * @param chapterId 章节id
     */
    public static Boolean sendback(AbstractFormPlugin plugin, Long chapterId) {
        // Same null guard as commit, with the send-back wording, before delegating with a
        // different status code.
        if(Objects.isNull(chapterId)){
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择需要打回的章节。","DesignChapterHelper_4",
                    "fi-bcm-formplugin",
                    new Object[0]));
            return Boolean.FALSE;
        }
        // 更新提交状态
        return updateCommitStatus(plugin, chapterId, "C");
    }

    /**
     *
     * @desc 上移章节
     * @param plugin
     * @param chapterId 章节id
     */
    public static boolean up(AbstractFormPlugin plugin, Long chapterId) {

        // fromObj表示当前节点对象
        DynamicObject fromObj = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        // A chapter whose sequence is 1 is treated as first and cannot move up.
        int fromSeq = fromObj.getInt("sequence");
        if(fromSeq == 1){
            plugin.getView().showTipNotification(ResManager.loadKDString("该章节已是第一章，不能上移。","DesignChapterHelper_5",
                    "fi-bcm-formplugin",
                    new Object[0]));
            return false;
        }
        // A missing model or template reference becomes 0 so the neighbour query still runs.
        Long modelId = Objects.nonNull(fromObj.getDynamicObject(MODEL)) ? fromObj.getDynamicObject(MODEL).getLong("id") : 0;
        Long templateId = Objects.nonNull(fromObj.getDynamicObject(TEMPLATE)) ? fromObj.getDynamicObject(TEMPLATE).getLong("id") : 0;
        QFilter filter = new QFilter(MODEL,QCP.equals,modelId);
        filter.and(TEMPLATE, QCP.equals,templateId);
        // Only chapters of the same model and template with a smaller sequence are candidates.
        filter.and("sequence", QCP.less_than, fromSeq);
        // Sorting descending and keeping one row yields the immediate predecessor, e.g. from
        // sequence 5 with others at 1 and 3 it picks 3.
        DynamicObjectCollection list = QueryServiceHelper.query("fidm_chapter","id,sequence",new QFilter[]{filter},"sequence desc",1);
        // No predecessor exists when sequences do not start at 1; this returns false without a
        // tip.
        if(CollectionUtils.isEmpty(list)){
            return false;
        }
        // toObj表示被交换的节点对象
        DynamicObject toObj = BusinessDataServiceHelper.loadSingle(list.get(0).getLong("id"), "fidm_chapter");

        // 交换顺序码
        fromObj.set("sequence", toObj.getInt("sequence"));
        // The two sequences are swapped (5 and 3 in the example become 3 and 5), and both rows are
        // saved in a single call so the order is never left with a duplicate.
        toObj.set("sequence", fromSeq);
        SaveServiceHelper.save(fromObj.getDataEntityType(), new Object[]{fromObj, toObj});
        return true;
    }


    /**
     *
     * @desc 下移章节
     * @param plugin
     * @param chapterId 章节id
     */
    public static boolean down(AbstractFormPlugin plugin, Long chapterId) {

        // fromObj表示当前节点对象
        DynamicObject fromObj = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        // Unlike up, there is no fixed last value, so reaching the end is detected by the empty
        // neighbour query below.
        int fromSeq = fromObj.getInt("sequence");
        Long modelId = Objects.nonNull(fromObj.getDynamicObject(MODEL)) ? fromObj.getDynamicObject(MODEL).getLong("id") : 0;
        Long templateId = Objects.nonNull(fromObj.getDynamicObject(TEMPLATE)) ? fromObj.getDynamicObject(TEMPLATE).getLong("id") : 0;
        QFilter filter = new QFilter(MODEL,QCP.equals,modelId);
        filter.and(TEMPLATE, QCP.equals,templateId);
        // Candidates are chapters of the same model and template with a larger sequence.
        filter.and("sequence", QCP.large_than, fromSeq);
        // Ascending order with one row gives the immediate successor.
        DynamicObjectCollection list = QueryServiceHelper.query("fidm_chapter","id,sequence",new QFilter[]{filter},"sequence asc",1);
        // No successor means the chapter is already last, so a tip is shown and nothing is saved.
        if(CollectionUtils.isEmpty(list)){
            plugin.getView().showTipNotification(ResManager.loadKDString("该章节已是最后一章，不能下移。","DesignChapterHelper_6",
                    "fi-bcm-formplugin",
                    new Object[0]));
            return false;
        }
        // toObj表示被交换的节点对象
        DynamicObject toObj = BusinessDataServiceHelper.loadSingle(list.get(0).getLong("id"), "fidm_chapter");

        // 交换顺序码
        fromObj.set("sequence", toObj.getInt("sequence"));
        // Swaps the two sequences and saves both rows together, as in up.
        toObj.set("sequence", fromSeq);
        SaveServiceHelper.save(fromObj.getDataEntityType(), new Object[]{fromObj, toObj});
        return true;
    }

    /**
     *
     * @desc 拖动排序章节
     * @param plugin
     * @param chapterId 章节id
     */
    public static boolean drag(AbstractFormPlugin plugin, Long chapterId, Long toChapterId) {
        // Dropping a chapter onto itself changes nothing.
        if(Objects.equals(chapterId, toChapterId)){
            return false;
        }
        // 当前节点对象
        DynamicObject fromObj = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        int fromSeq = fromObj.getInt("sequence");
        int toSeq = 0;
        // A target id of 0 means dropping above every chapter, so toSeq stays 0 and the chapter
        // ends up at sequence 1 through the up branch.
        if(toChapterId.intValue() != 0){
            // 被拖入目标对象
            DynamicObject toObj = BusinessDataServiceHelper.loadSingle(toChapterId, "fidm_chapter");
            toSeq= toObj.getInt("sequence");
        }
        // An equal target sequence means there is no move to make.
        if(fromSeq == toSeq){
            return false;
        }
        // 需要入库的集合
        DynamicObject[] saveList = null;
        // 所有受影响的数据集合，up 为 from > to，down 为 from < to
        boolean down = fromSeq < toSeq;
        // start and end bound the affected sequence range whichever way the drag goes.
        int start = down ? fromSeq : toSeq;
        int end = down ? toSeq : fromSeq;
        // false 代表拖动时数据时向上移动(up)，true 则反之
        if(down){
            // For a downward move the chapter takes the target's own sequence, since the target
            // shifts back one slot.
            saveList = drogDown(fromObj,start,end,toSeq);
        }else{
            // For an upward move the chapter lands just after the target, so it takes target
            // sequence plus one; with a target of 0 this gives 1.
            toSeq = toSeq + 1;
            saveList = drogUp(fromObj,start,end,toSeq);
        }
        // Saves every row in the affected range, each already holding its new sequence.
        SaveServiceHelper.save(saveList);
        return true;
    }

    /** 向下拖拽 */
    private static DynamicObject[] drogDown(DynamicObject fromObj,int start,int end,int toSeq){
        // Scopes the shift to chapters of the same model and template as the dragged one.
        Long modelId = Objects.nonNull(fromObj.getDynamicObject(MODEL)) ? fromObj.getDynamicObject(MODEL).getLong("id") : 0;
        Long templateId = Objects.nonNull(fromObj.getDynamicObject(TEMPLATE)) ? fromObj.getDynamicObject(TEMPLATE).getLong("id") : 0;
        QFilter filter = new QFilter(MODEL,QCP.equals,modelId);
        filter.and(TEMPLATE, QCP.equals,templateId);
        // The range is inclusive on both ends, so it contains the dragged chapter (start) and the
        // target (end).
        filter.and("sequence", QCP.large_equals, start);
        filter.and("sequence", QCP.less_equals, end);
        // Rows are loaded in ascending order, so the first row is the dragged chapter itself and
        // its old sequence is the first slot handed down.
        DynamicObject[] list = BusinessDataServiceHelper.load("fidm_chapter","id,name,sequence",new QFilter[]{filter},"sequence asc");
        // Each non-dragged row takes the previous row's old sequence. Example: A..D at 2..5 with A
        // dragged onto D: A gets 5, B 2, C 3, D 4, placing A after D.
        int tempSeq = 0;
        int lastSeq = list[0].getInt("sequence");
        for(DynamicObject dyn : list){
            if(Objects.equals(fromObj.getLong("id"), dyn.getLong("id"))){
                // The dragged chapter takes the target position directly instead of joining the
                // shift.
                dyn.set("sequence", toSeq);
            }else{
                // The old value is remembered before overwriting so the next row can take it; this
                // relies on sequences being unique in the range.
                tempSeq = dyn.getInt("sequence");
                dyn.set("sequence", lastSeq);
                lastSeq= tempSeq;
            }
        }
        return list;
    }

    /** 向上拖拽 */
    private static DynamicObject[] drogUp(DynamicObject fromObj,int start,int end,int toSeq){
        Long modelId = Objects.nonNull(fromObj.getDynamicObject(MODEL)) ? fromObj.getDynamicObject(MODEL).getLong("id") : 0;
        Long templateId = Objects.nonNull(fromObj.getDynamicObject(TEMPLATE)) ? fromObj.getDynamicObject(TEMPLATE).getLong("id") : 0;
        QFilter filter = new QFilter(MODEL,QCP.equals,modelId);
        filter.and(TEMPLATE, QCP.equals,templateId);
        // The lower bound is exclusive, so the target itself keeps its sequence and only chapters
        // after it shift.
        filter.and("sequence", QCP.large_than, start);
        filter.and("sequence", QCP.less_equals, end);
        // Rows come in descending order, so the first row is the dragged chapter (end) and each
        // other row takes the sequence of the row above it.
        DynamicObject[] list = BusinessDataServiceHelper.load("fidm_chapter","id,name,sequence",new QFilter[]{filter},"sequence desc");
        int tempSeq = 0;
        // Example: E dragged from 5 onto a target at 2 with C and D at 3 and 4: E gets 3, D gets
        // 5, C gets 4, so E sits right after the target.
        int lastSeq = list[0].getInt("sequence");
        for(DynamicObject dyn : list){
            if(Objects.equals(fromObj.getLong("id"), dyn.getLong("id"))){
                // toSeq here is already target plus one, set by drag.
                dyn.set("sequence", toSeq);
            }else{
                tempSeq = dyn.getInt("sequence");
                dyn.set("sequence", lastSeq);
                lastSeq= tempSeq;
            }
        }
        return list;
    }

    /**
     *
     * @desc 更新章节提交状态
     * @param plugin
     * @param chapterId 章节id
     * @param commitStatus 提交状态
     */
    private static Boolean updateCommitStatus(AbstractFormPlugin plugin, Long chapterId, String commitStatus) {

        // Loads the chapter by id; callers must pass a non-null id.
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        String curCommitStatus = dynObj.getString(COMMITSTATUS);
        // Rejects committing a chapter that is already committed.
        if(Objects.equals(ChapterCommitStatusEnum.COMMIT.getType(), commitStatus) && Objects.equals(ChapterCommitStatusEnum.COMMIT.getType(), curCommitStatus)){
            plugin.getView().showTipNotification(ResManager.loadKDString("该章节已提交，不能再次提交。","DesignChapterHelper_7",
                    "fi-bcm-formplugin",
                    new Object[0]));
            return Boolean.FALSE;
        }

        // Rejects sending back a chapter that is already sent back.
        if(Objects.equals(ChapterCommitStatusEnum.SENDBACK.getType(), commitStatus) && Objects.equals(ChapterCommitStatusEnum.SENDBACK.getType(), curCommitStatus)){
            plugin.getView().showTipNotification(ResManager.loadKDString("该章节已打回，不能再次打回。","DesignChapterHelper_8",
                    "fi-bcm-formplugin",
                    new Object[0]));
            return Boolean.FALSE;
        }

        // Rejects sending back a chapter still in the initial state; any other pair falls through,
        // e.g. committing a sent-back chapter.
        if(Objects.equals(ChapterCommitStatusEnum.SENDBACK.getType(), commitStatus) && Objects.equals(ChapterCommitStatusEnum.INIT.getType(), curCommitStatus)){
            plugin.getView().showTipNotification(ResManager.loadKDString("该章节未提交，无需打回。","DesignChapterHelper_9",
                    "fi-bcm-formplugin",
                    new Object[0]));
            return Boolean.FALSE;
        }

        // The requested status is written as given; the branches below decide only which audit
        // fields go with it.
        dynObj.set(COMMITSTATUS, commitStatus);
        // A COMMIT status records the current user and time as committer; any other status records
        // them as the one who sent it back.
        if(Objects.equals(ChapterCommitStatusEnum.COMMIT.getType(), commitStatus)){
            dynObj.set("commitor",  RequestContext.get().getCurrUserId());
            dynObj.set("committime", new Date());
        }else{
            dynObj.set("sendbacker", RequestContext.get().getCurrUserId());
            dynObj.set("sendbacktime", new Date());
        }

        // Saves only this one chapter.
        SaveServiceHelper.save(new DynamicObject[]{dynObj});
        // The success message is chosen by status; a status matching neither type is still saved
        // and returns TRUE, just with no message.
        if(Objects.equals(ChapterCommitStatusEnum.COMMIT.getType(), commitStatus)){
            plugin.getView().showSuccessNotification(ResManager.loadKDString("提交成功。","DesignChapterHelper_10",
                    "fi-bcm-formplugin",
                    new Object[0]));
        }else if(Objects.equals(ChapterCommitStatusEnum.SENDBACK.getType(), commitStatus)){
            plugin.getView().showSuccessNotification(ResManager.loadKDString("打回成功。","DesignChapterHelper_11",
                    "fi-bcm-formplugin",
                    new Object[0]));
        }
        return Boolean.TRUE;
    }

    /**
     *
     * @desc 启用章节
     * @param plugin
     * @param chapterId 章节id
     */
    public static void enable(AbstractFormPlugin plugin, Long chapterId) {
        // A null id shows a tip and stops before any load.
        if(Objects.isNull(chapterId)){
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择需要启用的章节。","DesignChapterHelper_14",
                    "fi-bcm-formplugin",
                    new Object[0]));
            return;
        }
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        // Compared as a string against "1"; any other stored value counts as not enabled, so
        // enabling proceeds.
        String curEnable = dynObj.getString("enable");
        if(Objects.equals(ENABLE, curEnable)){
            plugin.getView().showTipNotification(ResManager.loadKDString("该章节已启用，不能再次启用。","DesignChapterHelper_15",
                    "fi-bcm-formplugin",
                    new Object[0]));
            return;
        }
        // Writes "1" and saves the single chapter, then shows the success tip.
        dynObj.set("enable", ENABLE);
        SaveServiceHelper.save(new DynamicObject[]{dynObj});
        plugin.getView().showSuccessNotification(ResManager.loadKDString("启用成功。","DesignChapterHelper_16",
                "fi-bcm-formplugin",
                new Object[0]));
    }

    /**
     *
     * @desc 禁用章节
     * @param plugin
     * @param chapterId 章节id
     */
    public static void disable(AbstractFormPlugin plugin, Long chapterId) {
        if(Objects.isNull(chapterId)){
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择需要禁用的章节。","DesignChapterHelper_17",
                    "fi-bcm-formplugin",
                    new Object[0]));
            return;
        }
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        String curEnable = dynObj.getString("enable");
        // Only an exact "0" blocks disabling; any other stored value is overwritten with "0".
        if(Objects.equals(DISABLE, curEnable)){
            plugin.getView().showTipNotification(ResManager.loadKDString("该章节已禁用，不能再次禁用。","DesignChapterHelper_18",
                    "fi-bcm-formplugin",
                    new Object[0]));
            return;
        }
        dynObj.set("enable", DISABLE);
        SaveServiceHelper.save(new DynamicObject[]{dynObj});
        plugin.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。","DesignChapterHelper_19",
                "fi-bcm-formplugin",
                new Object[0]));
    }

    /**
     * Narrows the chapter filter in place by excluding ids the permission helper returns, scoped
     * by model and user.
     */
    private static void setChapterPermFilter(QFilter chapterFilter, Long modelId, Long userId) {
        List<Long> noPermIds = new ArrayList<Long>();
        // The helper returns chapter ids grouped by string key; only the ids under key "1" are
        // collected as the excluded set.
        ArrayListMultimap<String, Long> permClassMap = PermClassEntityHelper.getFIDMPermissionMap("fidm_chapter", modelId, userId);
        noPermIds.addAll(permClassMap.get("1"));
        // Appends a "not in" condition on id to the caller's filter, so getChapterTreeList drops
        // those chapters from its result.
        chapterFilter.and(new QFilter("id", "not in", noPermIds));
    }

    public static void previewModule(AbstractFormPlugin plugin,IFormView view, Long dmModelId, Long chapterId) {
        // The model type decides below whether report-section modules add their dimensions.
        DynamicObject dmmodel = DMDataReader.getModel(dmModelId);
        String modelType = dmmodel.getString("modeltype");
        //查询章节数据
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle("fidm_chapter", "id,name,number,entryentity,entryentity.key,entryentity.module,entryentity.module.id",
                new QFilter("id", QCP.equals, chapterId).toArray());
        if (chapter == null) {
            throw new KDBizException(ResManager.loadKDString("章节数据不存在", "DisclosureServiceHelper_3",
                    "fi-bcm-formplugin", new Object[0]));
        }
        //查询章节关联的底稿模块
        String moduleFields = "id,name,number,catalog.id,type,properties";
        //底稿模块id对应书签名
        Map<Long, String> moduleBookMap = new LinkedHashMap<>(10);
        // Maps module id to bookmark key in entry order; if a module is linked twice, the later
        // key wins.
        for (DynamicObject module : chapter.getDynamicObjectCollection("entryentity")) {
            moduleBookMap.put(module.getLong("module.id"), module.getString("key"));
        }
        // Fetches only the modules the chapter references, by the collected ids.
        DynamicObjectCollection moduleDys = QueryServiceHelper.query("fidm_modulerepository", moduleFields,
                new QFilter("id", QCP.in, moduleBookMap.keySet()).toArray());
        //装载所有底稿模块属性
        List<JSONObject> modulePropertieList = new ArrayList<>(2);
        for (DynamicObject moduleDy : moduleDys) {
            Long moduleId = moduleDy.getLong("id");
            // Repacks each module row into the map shape that converToNewVersion expects; modules
            // for which it returns null are left out of the preview.
            Map<String, Object> moduleMap = new HashMap<>(2);
            moduleMap.put("id", moduleDy.getString("id"));
            moduleMap.put("name", moduleDy.getString("name"));
            moduleMap.put("number", moduleDy.getString("number"));
            moduleMap.put("parent", moduleDy.getString("catalog.id"));
            moduleMap.put("type", moduleDy.getString("type"));
            moduleMap.put("properties", moduleDy.getString("properties"));
            JSONObject moduleProperties = DisclosureOldModuleHelper.converToNewVersion(dmModelId, chapterId, moduleMap);
            if (moduleProperties != null) {
                //增加底稿模块对应的书签信息
                Map<String, String> bookmark = new LinkedHashMap<>(2);
                // A module with no bookmark key gets an empty key rather than null.
                bookmark.put("key", moduleBookMap.get(moduleId) == null ? "" : moduleBookMap.get(moduleId));
                moduleProperties.put("bookmark", bookmark);
                modulePropertieList.add(moduleProperties);
            }
        }
        // These three collections are filled by the two helper calls below and then passed on as
        // form parameters; filterReadDimNumbers is only created here and passed along empty.
        List<String> filterDimIdList = new ArrayList<>(3);
        Map<String, String> filterMembers = new LinkedHashMap<>(3);
        List<String> filterReadDimNumbers = new ArrayList<>(3);

        //获取模块中已选择的维度及对应的成员
        previewModuleForDimsAndMembers(dmModelId, chapterId, modulePropertieList, filterDimIdList, filterMembers);
        //如果是合并/报告模型模型
        if (DisModelTypeEnum.CM.getType().equals(modelType) || DisModelTypeEnum.RPT.getType().equals(modelType)) {
            //获取模块中已选择的维度及对应的成员
            previewModuleByReportSection(modulePropertieList, filterDimIdList, filterMembers);
        }

        //如果有设置维度/成员，需要弹窗获取前端传入的维度/成员

        if (filterDimIdList.size() > 0) {
            openPreviewForm(plugin,view, dmModelId, chapterId, filterDimIdList, filterMembers, filterReadDimNumbers);
        } else {
            //调用响应的独立同步化生成数据入库及生成文档接口
            Map<String, DynamicObject> keyValue = new HashMap<>(2);
            Map<String, Object> previewResult = generateReport(dmModelId, modelType, chapterId,
                    moduleDys, modulePropertieList, new HashMap<>(2), keyValue);
            String chapterName = chapter.getString("name");
            //跳转预览窗口打开
            DisclosurePageJumpHelper.previewByUrl(view, dmModelId, chapterName, previewResult);
        }

    }

    /**
     * 获取所有模块的维度信息及对应的所选成员
     */
    public static void previewModuleForDimsAndMembers(Long dmModelId, Long chapterId, List<JSONObject> modulePropertieList, List<String> filterDimIdList, Map<String, String> filterMembers) {
        //获取底稿模块中已选择的维度及对应的成员
        for (JSONObject moduleProperties : modulePropertieList) {
            // Modules without a dataset id default to 0 and are skipped.
            Long datasetId = DisclosureJsonHelper.getValue(moduleProperties, "dataset", "id", 0L);
            if (datasetId != null && datasetId > 0) {
                //根据源数据集目标sheet的区域值，查询维度
                Map<String, Object> varAndDimResult = DatasetServiceHelper.getVarAndDimVars(dmModelId, datasetId, chapterId, false);
                // The dataset helper returns the dimension short codes in its result map under
                // "shortNumberList".
                List<String> shortNumberList = (List<String>) varAndDimResult.get("shortNumberList");
                //原数据集的维度按区域粗排序，从P变成S后需要重新调整顺序
                if (shortNumberList.contains("P") && shortNumberList.contains("S")) {
                    shortNumberList.remove("S");
                    shortNumberList.add(shortNumberList.indexOf("P"), "S");
                }
                //获取前端设置的维度成员信息
                JSONArray dimparams = DisclosureJsonHelper.getJSONArray(moduleProperties, "dataset", "dimParams");
                //根据shortNumberList维度短编码，获取对应维度及对应的所选择的项
                List<Map<String, Object>> dimList = DmSingleF7ServiceHelper.getDimList(dmModelId);
                for (String shortNumber : shortNumberList) {
                    // Short codes match case-insensitively; codes with no matching dimension are
                    // skipped.
                    Map<String, Object> dim = dimList.stream().filter(x -> x.get("shortNumber").toString().equalsIgnoreCase(shortNumber)).findAny().orElse(null);
                    if (dim != null) {
                        // Ids are appended without checking for duplicates, so a dimension used by
                        // two datasets appears twice in the list.
                        filterDimIdList.add(dim.get("id").toString());
                        //找到对应的维度成员中已选的成员
                        if (dimparams != null) {
                            // The chosen member is looked up in the dataset's dimParams by exact
                            // dimension number.
                            Object findObject = dimparams.stream().filter(g -> dim.get("number").toString().equals(((JSONObject) g).getString("number"))).findAny().orElse(null);
                            if (findObject != null) {
                                JSONObject member = ((JSONObject) findObject).getJSONObject("member");
                                if (member != null && !StringUtils.isEmpty(member.getString("id"))) {
                                    // Only a non-empty member id is kept; a later module using the
                                    // same dimension overwrites the earlier choice.
                                    filterMembers.put(dim.get("number").toString(), member.getString("id"));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends each report-section module's dimension ids and preset members to the caller's
     * collections, placing Scenario before Period when both exist.
     */
    public static void previewModuleByReportSection(List<JSONObject> modulePropertieList, List<String> filterDimIdList, Map<String, String> filterMembers) {
        String msg = "";
        for (JSONObject moduleProperties : modulePropertieList) {
            //跳过无报表切片的模块
            String moduleType = DisclosureJsonHelper.getValue(moduleProperties, "type", "");
            // Only report-section modules contribute; any other module type is skipped.
            if (!ModuleEnum.REPORT_SECTION.getType().equals(moduleType)) {
                continue;
            }
            String moduleName = moduleProperties.getString("name");
            JSONObject reportSection = moduleProperties.getJSONObject("reportSection");
            // A report-section module without its reportSection node aborts the whole preview with
            // a message naming the module.
            if (reportSection == null) {
                msg = String.format(ResManager.loadKDString("%s:无报表切片的核心节点数据，请重新操作报表切片保存。",
                        "ModuleDataGeneralHelper_2", "fi-bcm-formplugin",
                        new Object[0]), moduleName);
                throw new KDBizException(msg);
            }
            //获取关联的编制报表
            String componentId = DisclosureJsonHelper.getValue(moduleProperties, "specialMap", "componentId", "");
            // Checks that the linked compiled report still exists; if not, the preview stops with
            // a message naming the module.
            DynamicObject component = QueryServiceHelper.queryOne("bcm_component_info", "id",
                    new QFilter("id", QCP.equals, LongUtil.toLong(componentId)).toArray());
            if (component == null) {
                msg = String.format(ResManager.loadKDString("%s:关联编制报表的数据无效，请重新操作报表切片保存。",
                        "ModuleDataGeneralHelper_3", "fi-bcm-formplugin",
                        new Object[0]), moduleName);
                throw new KDBizException(msg);
            }
            //获取报表的维度&成员
            List<Map<String, String>> dimList = new ArrayList<Map<String, String>>(10);
            // Copies each stored dimension object into a string map, turning null values into
            // empty strings.
            for (Object dimObject : reportSection.getJSONArray("reportDims")) {
                JSONObject dim = (JSONObject) dimObject;
                if (dim != null) {
                    Map<String, String> dimItem = new HashMap<String, String>(5);
                    for (Map.Entry<String, Object> entry : dim.entrySet()) {
                        dimItem.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().toString());
                    }
                    dimList.add(dimItem);
                }
            }
            // Modules with no report dimensions add nothing.
            if (org.apache.commons.collections.CollectionUtils.isEmpty(dimList)) {
                continue;
            }
            //只有存在Period和Scenario时才把Scenario放前面【以便于计算切片时Scenario值有效】
            Map<String, String> periodDim = dimList.stream().filter(m -> m.get("dim_number").equals("Period")).findAny().orElse(null);
            Map<String, String> scenarioDim = dimList.stream().filter(m -> m.get("dim_number").equals("Scenario")).findAny().orElse(null);
            // Scenario is removed from its own position here and emitted again just before Period
            // below. Example: [Entity, Period, Scenario, Year] yields ids Entity, Scenario,
            // Period, Year.
            if (periodDim != null && scenarioDim != null) {
                //将Scenario放前面
                dimList.remove(scenarioDim);
            }
            for (Map<String, String> dim : dimList) {
                String dim_id = dim.get("dim_id");
                String member_id = dim.get("member_id");
                String dim_number = dim.get("dim_number");
                // Entries without a dimension id are ignored.
                if (StringUtils.isEmpty(dim_id)) {
                    continue;
                }
                //当Period在Scenario之前时，把Scenario放到Period之前
                if (dim_number.equals("Period") && scenarioDim != null) {
                    filterDimIdList.add(scenarioDim.get("dim_id"));
                    // Scenario's member is recorded only when both its member id and its number
                    // are non-empty.
                    if (!StringUtils.isEmpty(scenarioDim.get("member_id")) && !StringUtils.isEmpty(scenarioDim.get("dim_number")) ) {
                        filterMembers.put(scenarioDim.get("dim_number"), scenarioDim.get("member_id"));
                    }
                }
                filterDimIdList.add(dim_id);
                // Members are keyed by dimension number, so a later module overrides an earlier
                // one for the same dimension.
                if (!StringUtils.isEmpty(member_id) && !StringUtils.isEmpty(dim_number)) {
                    filterMembers.put(dim_number, member_id);
                }

            }
        }
    }

    private static void openPreviewForm(AbstractFormPlugin plugin,IFormView view, Long dmModelId, Long chapterId, List<String> filterDimIdList, Map<String, String> filterMembers, List<String> filterReadDimNumbers) {
        // These custom parameters are what the preview parameter form reads, including the Chapter
        // preview type.
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", dmModelId);
        params.put("chapterId", chapterId);
        params.put("filterDimIdList", filterDimIdList);
        params.put("filterMembers", filterMembers);
        params.put("filterReadDimNumbers", filterReadDimNumbers);
        params.put("previewFormType", PreviewFormType.Chapter.getType());

        String formId = "fidm_report_preview";
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(params);
        // The parent page comes from the passed view, while the form is shown through the plugin's
        // own view.
        formShowParameter.setParentPageId(view.getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("章节预览参数", "DesignChapterHelper_20",
                "fi-bcm-formplugin", new Object[0]));
        // 设置关闭回调
        CloseCallBack closeCallBack = new CloseCallBack(plugin, formId);
        formShowParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * Entry point used once the dimension members are known: rebuilds the module property list the
     * same way previewModule does, but without bookmarks, then calls the full overload.
     */
    public static Map<String, Object> generateReport(Long dmModelId, Long chapterId, Map<String, Long> dimF7Map, Map<String, DynamicObject> keyValue) {
        DynamicObject dmmodel = DMDataReader.getModel(dmModelId);
        String modelType = dmmodel.getString("modeltype");
        //查询章节数据
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle("fidm_chapter", "id,name,number,entryentity,entryentity.module,entryentity.module.id",
                new QFilter("id", QCP.equals, chapterId).toArray());
        // A missing chapter stops generation with a business error.
        if (chapter == null) {
            throw new KDBizException(ResManager.loadKDString("章节数据不存在", "DisclosureServiceHelper_3",
                    "fi-bcm-formplugin", new Object[0]));
        }
        //查询章节关联的底稿模块
        String moduleFields = "id,name,number,catalog.id,type,properties";
        // Collects the linked module ids from the chapter's entry rows in entry order.
        List<Long> moduleIds = chapter.getDynamicObjectCollection("entryentity").stream().map(m -> m.getLong("module.id")).collect(Collectors.toList());
        DynamicObjectCollection moduleDys = QueryServiceHelper.query("fidm_modulerepository", moduleFields, new QFilter[]{new QFilter("id", QCP.in, moduleIds.toArray())});
        //装载所有底稿模块属性
        List<JSONObject> modulePropertieList = new ArrayList<>(2);
        for (DynamicObject moduleDy : moduleDys) {
            Map<String, Object> moduleMap = new HashMap<>(2);
            moduleMap.put("id", moduleDy.getString("id"));
            moduleMap.put("name", moduleDy.getString("name"));
            moduleMap.put("number", moduleDy.getString("number"));
            moduleMap.put("parent", moduleDy.getString("catalog.id"));
            moduleMap.put("type", moduleDy.getString("type"));
            moduleMap.put("properties", moduleDy.getString("properties"));
            // Modules that converToNewVersion returns null for are left out of the property list
            // but stay in moduleDys.
            JSONObject moduleProperties = DisclosureOldModuleHelper.converToNewVersion(dmModelId, chapterId, moduleMap);
            if (moduleProperties != null) {
                modulePropertieList.add(moduleProperties);
            }
        }

        //调用响应的独立同步化生成数据入库及生成文档接口
        return generateReport(dmModelId, modelType, chapterId, moduleDys, modulePropertieList, dimF7Map, keyValue);

    }

    /**
     * dimF7Map maps dimension number to dimension id, and keyValue maps the same numbers to the
     * chosen member objects; the report-section rewrite needs a keyValue entry for every dimF7Map
     * key.
     */
    public static Map<String, Object> generateReport(Long dmModelId, String modelType, Long chapterId,
                                                     DynamicObjectCollection moduleDys, List<JSONObject> modulePropertieList, Map<String, Long> dimF7Map, Map<String, DynamicObject> keyValue) {
        Map<String, Object> result = new HashMap<>(2);
        //查询章节数据
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle("fidm_chapter", "id,name,number,url",
                new QFilter("id", QCP.equals, chapterId).toArray());

        // A new report record flagged as a preview, uncommitted and unarchived, with template 0
        // and the current user as creator and modifier; it is stored through saveReportDim below.
        DynamicObject templateReport = BusinessDataServiceHelper.newDynamicObject("fidm_report");
        templateReport.set("model", dmModelId);
        templateReport.set("name", "preview-template");
        templateReport.set("status", MyReportStatusEnum.UNCOMMIT.value);
        templateReport.set("isedit", "0");
        templateReport.set("template", 0);
        templateReport.set("creator", LongUtil.toLong(RequestContext.get().getUserId()));
        templateReport.set("modifier", LongUtil.toLong(RequestContext.get().getUserId()));
        templateReport.set("isarchived", MyReportStatusEnum.UNARCHIVE.value);
        templateReport.set("ispreview", true);
        //按所选维度成员更新报表切片模块的维度信息
        generateReportByReportSection(modulePropertieList, dimF7Map, keyValue);
        //独立同步化生成数据入库及生成文档接口
        String url = "";
        String docUrl = chapter.getString("url");
        //将modulePropertieList中已处理好的属性值，更新到对应的moduleDys集合中
        for (JSONObject moduleProperties : modulePropertieList) {
            String itemid = DisclosureJsonHelper.getValue(moduleProperties, "id", "");
            DynamicObject find = moduleDys.stream().filter(m -> m.getString("id").equals(itemid)).findAny().orElse(null);
            if (find != null) {
                find.set("properties", moduleProperties.toJSONString());
            }
        }
        // Stores the preview report together with its dimension members; the returned object is
        // cast to a DynamicObject to get the report id for the URL.
        Object save = DmReportGenerateHelper.saveReportDim(modelType, keyValue, templateReport, dimF7Map);
        try {
            //根据所有模块生成输出【在报表生成的模板上，按模块排序填充数据】
            url = getPreviewUrlByModule(dmModelId, ((DynamicObject) save).getLong("id"), chapterId, moduleDys.toArray(new DynamicObject[0]), docUrl);
        } catch (Exception e) {
            logger.error(e);
            // If building the document fails, the preview report is deleted by primary key before
            // the error is rethrown, so no leftover preview record remains.
            DeleteServiceHelper.delete(templateReport.getDataEntityType(), new Object[]{templateReport.getPkValue()});
            throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
        }
        result.put("modelId", dmModelId);
        // The report id is read from templateReport itself, which must hold the key assigned when
        // it was saved.
        result.put("reportId", templateReport.getLong("id"));
        result.put("chapterId", chapterId);
        result.put("url", url);
        result.put("previewFormType", PreviewFormType.Chapter.getType());
        return result;
    }

    /**
     * For each report-section module, replaces reportDims with one entry per chosen dimension, so
     * every such module gets the same dimension list; an empty dimF7Map leaves them all with an
     * empty list.
     */
    private static void generateReportByReportSection(List<JSONObject> modulePropertieList, Map<String, Long> dimF7Map, Map<String, DynamicObject> keyValue) {
        String msg = "";
        for (JSONObject moduleProperties : modulePropertieList) {
            //跳过无报表切片的模块
            String moduleType = DisclosureJsonHelper.getValue(moduleProperties, "type", "");
            // Non-report-section modules keep their properties unchanged.
            if (!ModuleEnum.REPORT_SECTION.getType().equals(moduleType)) {
                continue;
            }
            String moduleName = moduleProperties.getString("name");
            JSONObject reportSection = moduleProperties.getJSONObject("reportSection");
            // Repeats the same two checks as previewModuleByReportSection, so an invalid module
            // fails here too when generation is started directly.
            if (reportSection == null) {
                msg = String.format(ResManager.loadKDString("%s:无报表切片的核心节点数据，请重新操作报表切片保存。",
                        "ModuleDataGeneralHelper_2", "fi-bcm-formplugin",
                        new Object[0]), moduleName);
                throw new KDBizException(msg);
            }
            //获取关联的编制报表
            String componentId = DisclosureJsonHelper.getValue(moduleProperties, "specialMap", "componentId", "");
            DynamicObject component = QueryServiceHelper.queryOne("bcm_component_info", "id",
                    new QFilter("id", QCP.equals, LongUtil.toLong(componentId)).toArray());
            if (component == null) {
                msg = String.format(ResManager.loadKDString("%s:关联编制报表的数据无效，请重新操作报表切片保存。",
                        "ModuleDataGeneralHelper_3", "fi-bcm-formplugin",
                        new Object[0]), moduleName);
                throw new KDBizException(msg);
            }
            //用所选维度成员重建报表切片的维度信息
            List<Map<String, String>> dimList = new ArrayList<Map<String, String>>(2);
            // The dimension id comes from dimF7Map, while number, member model, member id, member
            // number and member entity type all come from the member object in keyValue under the
            // same key.
            for (Map.Entry<String, Long> entry : dimF7Map.entrySet()) {
                String dimNumber = entry.getKey();
                Map<String, String> dimItem = new LinkedHashMap<String, String>(4);
                dimItem.put("dim_id", entry.getValue().toString());
                dimItem.put("dim_number", keyValue.get(dimNumber).getDynamicObject("dimension").get("number").toString());
                dimItem.put("dataentitynumber", keyValue.get(dimNumber).getDynamicObject("dimension").get("membermodel").toString());
                dimItem.put("member_id", keyValue.get(dimNumber).get("id").toString());
                dimItem.put("member_number", keyValue.get(dimNumber).get("number").toString());
                dimItem.put("memberentitynumber", keyValue.get(dimNumber).getDataEntityType().toString());
                dimList.add(dimItem);
            }
            // Overwrites any reportDims stored with the module with the rebuilt list.
            reportSection.put("reportDims", JSONObject.toJSON(dimList));
        }
    }

    public static String getPreviewUrlByModule(Long dmModelId, Long reportId, Long chapterId, DynamicObject[] moduleDys, String docUrl) {
        String url = "";
        String docName = "module";
        Map<String, Object> filePathDataMap = new HashMap<>(4);
        filePathDataMap.put("appId", "fidm");
        filePathDataMap.put("formId", "fidm_docpreview");
        filePathDataMap.put("pkId", chapterId);
        // Copies the chapter's source document into the "chapterpreview" store, tagged with the
        // fidm preview form and the chapter id, and takes the new copy's url.
        Map<String, String> uploaDataMap = ReportGenerateService.copyFile(docUrl, "chapterpreview", filePathDataMap);
        url = uploaDataMap.get("url");
        // Builds or updates the preview document from the copied file, filling in the given
        // modules under the name "module", and returns its url.
        return ReportGenerateService.createOrUpdateUrl(dmModelId, reportId, chapterId, docUrl, url, docName, moduleDys, true);
    }

    public static DynamicObject getAndCreateChapterCatalogRoot(Long dmModelId) {
        //获取根目录
        QFilter qFilter = new QFilter("model", QCP.equals, dmModelId);
        qFilter.and("number", QCP.equals, "root");
        DynamicObject dy = QueryServiceHelper.queryOne("fidm_chaptergroup", "id,name,number,level,status,parent,model",
                qFilter.toArray());
        // If the root is missing it is created and saved on the spot, so callers always get a root
        // back.
        if (dy == null) {
            //创建模型的一个1级目录
            String rootName = ResManager.loadKDString("章节分类", "ChapterRepoChapterCategory_0", "fi-bcm-formplugin", new Object[0]);
            dy = BusinessDataServiceHelper.newDynamicObject("fidm_chaptergroup");
            dy.set("number", "root");
            dy.set("name", rootName);
            dy.set("longnumber", "root");
            // The root sits at level 0 with parent "0", marked as a leaf until child categories
            // are added.
            dy.set("level", 0);
            dy.set("isleaf", '1');
            dy.set("sequence", "0");
            dy.set("catalogtype", "1");
            Date date = new Date();
            // Creation and modify times are stored as epoch milliseconds from the same instant.
            dy.set("createtime", date.getTime());
            dy.set("modifytime", date.getTime());
            dy.set("status", "C");
            dy.set("enable", "1");
            dy.set("parent", "0");
            dy.set("model", dmModelId);
            SaveServiceHelper.save(new DynamicObject[]{dy});
        }
        // An existing root comes back as a query row holding only the selected fields, while a new
        // one is the full saved entity.
        return dy;
    }

}
