/*
 * Serves disclosure chapters (entity "fidm_chapter") to an Excel-facing API within the inherited
 * modelId. It lists and loads chapters, creates or edits them, deletes them, switches their enable
 * flag, and builds preview dimensions and a preview URL. Every public method reads its inputs from
 * the param map given to the constructor and answers with a DTO or an ExcelApiOutput carrying a
 * success flag, message and data. Writing methods check existence and FidmPermissionHelper write
 * permission before touching data. Both preview methods share getModuleList, which turns the
 * chapter's entry modules into JSON property objects for DesignChapterHelper.
 */
package kd.fi.bcm.formplugin.excel.action.fidm;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.org.model.EnableEnum;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.disclosure.enums.ChapterCommitStatusEnum;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.disclosure.Enums.AppCatalogTypeEnum;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureCopyHelper;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureOldModuleHelper;
import kd.fi.bcm.formplugin.disclosure.chapter.DesignChapterHelper;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetServiceHelper;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.fidm.Chapter;
import kd.fi.bcm.formplugin.excel.dto.fidm.ChapterModule;
import kd.fi.bcm.formplugin.excel.dto.fidm.ChapterSimple;

/**
 * Each public method scopes its queries and writes by the inherited modelId, so a chapter id from
 * another model is treated as missing or filtered out.
 */
public class FidmChapterRepositoryAction extends FidmAction {
    /**
     * String values of the enable flag; setEnableStatus compares the same "1"/"0" values literally
     * against the stored field.
     */
    public final static String ENABLE = "1";
    public final static String DISABLE = "0";
    /**
     * Keys looked up in the request param map; the FIELD_ constants below are entity field names,
     * extended with "_id" or ".name" to reach a referenced row's id or name.
     */
    private final static String PARAM_CHAPTERID = "ChapterId";
    private final static String PARAM_PERMCLASSID = "PermClassId";
    private final static String PARAM_NUMBER = "Number";
    private final static String PARAM_NAME = "Name";
    private final static String PARAM_DESCRIPTION = "Description";
    private final static String FIELD_MODEL = "model";
    private final static String FIELD_NUMBER = "number";
    private final static String FIELD_NAME = "name";
    private final static String FIELD_SEQUENCE = "sequence";
    private final static String FIELD_TEMPLATE_ID = "template.id";
    private final static String FIELD_ENTRYENTITY = "entryentity";
    private final static String FIELD_ENABLE = "enable";
    private final static String FIELD_COMMITSTATUS = "commitstatus";
    private final static String FIELD_PERMCLASS = "permclass";
    private final static String FIELD_DESCRIPTION = "description";
    private final static String FIELD_PREVIEWURL = "previewurl";
    private final static String FIELD_MODIFYTIME = "modifytime";
    private final static String FIELD_MODIFIER = "modifier";
    private final static String FIELD_TEMPLATE = "template";
    private final static String FIELD_URL = "url";
    private final static String FIELD_STATUS = "status";
    private final static String FIELD_GROUP = "group";
    private final static String FIELD_CREATOR = "creator";
    private final static String FIELD_CREATETIME = "createtime";
    private final static String FIELD_MASTERID = "masterid";
    private final static String FIELD_CATALOGTYPE = "catalogtype";

    public FidmChapterRepositoryAction(Map<String, Object> param) {
        super(param);
    }

    /**
     * Returns a lightweight row per chapter that is checked, enabled, has no template, sits in a
     * catalog and passes the permission filter; the list is empty when nothing matches.
     */
    public List<ChapterSimple> getChapters() {
        List<ChapterSimple> chapters = new ArrayList<>(6);
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_MODEL, QCP.equals, modelId));
        qFilters.add(new QFilter(FIELD_STATUS, QCP.equals, StatusEnum.Checked.toString()));
        qFilters.add(new QFilter(FIELD_ENABLE, QCP.equals, EnableEnum.Enable.toString()));
        // Template 0 keeps only chapters without a template, which is the value saveChapter writes
        // for every chapter it creates.
        qFilters.add(new QFilter(FIELD_TEMPLATE, QCP.equals, 0L));
        // A group above 0 keeps only chapters placed in a catalog; saveCheck rejects catalog 0, so
        // chapters saved through this class always satisfy it.
        qFilters.add(new QFilter(FIELD_GROUP, QCP.large_than, 0L));
        // Adds the read-and-write permission restriction for the current user so chapters the user
        // cannot access are not returned.
        QFilter permFilter = FidmPermissionHelper.getReadAndWritePermFilter(modelId, "fidm_chapter");
        qFilters.add(permFilter);
        DynamicObjectCollection chapterRows = QueryServiceHelper.query("fidm_chapter",
                "id,number,name,sequence,template,enable,commitstatus,group",
                qFilters.toArray(new QFilter[0]));
        for (DynamicObject chapterRow : chapterRows) {
            ChapterSimple chapter = new ChapterSimple();
            chapter.setId(chapterRow.getLong("id"));
            chapter.setNumber(chapterRow.getString(FIELD_NUMBER));
            chapter.setName(chapterRow.getString(FIELD_NAME));
            chapter.setDseq(chapterRow.getInt(FIELD_SEQUENCE));
            // In these flat query rows the template and group columns are read straight as long
            // ids, unlike getChapter, which loads a full object and uses "_id" paths.
            chapter.setTemplateId(chapterRow.getLong(FIELD_TEMPLATE));
            chapter.setEnable(chapterRow.getBoolean(FIELD_ENABLE));
            chapter.setCommitStatus(chapterRow.getString(FIELD_COMMITSTATUS));
            chapter.setCatalogId(chapterRow.getLong(FIELD_GROUP));
            chapters.add(chapter);
        }
        return chapters;
    }

    /**
     * Returns null both when no ChapterId was sent and when no chapter with that id exists in this
     * model. The loaded object is then copied field by field into the Chapter DTO, with extra
     * lookups only where an id is positive.
     */
    public Chapter getChapter() {
        if (!param.containsKey(PARAM_CHAPTERID)) {
            return null;
        }

        long chapterId = LongUtil.toLong(param.get(PARAM_CHAPTERID));
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_MODEL, QCP.equals, modelId));
        // Filtering by model as well as id means a chapter from another model yields null instead
        // of being returned.
        qFilters.add(new QFilter("id", QCP.equals, chapterId));
        DynamicObject chapterRow = BusinessDataServiceHelper.loadSingleFromCache("fidm_chapter", qFilters.toArray(new QFilter[0]));
        if (chapterRow == null) {
            return null;
        }

        Chapter chapter = new Chapter();
        chapter.setId(chapterRow.getLong("id"));
        chapter.setNumber(chapterRow.getString(FIELD_NUMBER));
        chapter.setName(chapterRow.getString(FIELD_NAME));
        chapter.setDseq(chapterRow.getInt(FIELD_SEQUENCE));
        chapter.setTemplateId(chapterRow.getLong("template.id"));
        chapter.setEnable(chapterRow.getBoolean(FIELD_ENABLE));
        chapter.setCommitStatus(chapterRow.getString(FIELD_COMMITSTATUS));
        chapter.setPermClassId(chapterRow.getLong(FIELD_PERMCLASS + "_id"));
        // The perm class number is looked up only for a positive perm class id; otherwise it stays
        // unset on the DTO.
        if (chapter.getPermClassId() > 0L) {
            chapter.setPermClassNumber(FidmPermissionHelper.getPermClassNumber(modelId, chapter.getPermClassId()));
        }
        chapter.setCatalogId(chapterRow.getLong(FIELD_GROUP + "_id"));
        // The catalog name is resolved from "fidm_chaptergroup" rows of the FIDM catalog type in
        // this model; if no such row matches, catalogName stays unset while catalogId keeps its
        // value.
        if (chapter.getCatalogId() > 0L) {
            // get catalog name
            List<QFilter> qFilterCatalogs = new ArrayList<>(4);
            qFilterCatalogs.add(new QFilter(FIELD_MODEL, QCP.equals, modelId));
            qFilterCatalogs.add(new QFilter(FIELD_CATALOGTYPE, QCP.equals, AppCatalogTypeEnum.FIDM_CATALOG.getType()));
            qFilterCatalogs.add(new QFilter("id", QCP.equals, chapter.getCatalogId()));
            DynamicObject catalog = QueryServiceHelper.queryOne("fidm_chaptergroup",
                    "name", qFilterCatalogs.toArray(new QFilter[0]));
            if (catalog != null) {
                chapter.setCatalogName(catalog.getString(FIELD_NAME));
            }
        }
        chapter.setDescription(chapterRow.getString(FIELD_DESCRIPTION));
        chapter.setUrl(chapterRow.getString(FIELD_URL));
        chapter.setPreviewUrl(chapterRow.getString(FIELD_PREVIEWURL));
        // Full attachment URLs are built only from non-empty stored paths, so an empty url or
        // previewurl leaves the matching full-URL field unset.
        if (StringUtils.isNotEmpty(chapterRow.getString(FIELD_URL))) {
            chapter.setFullUrl(UrlService.getAttachmentFullUrl(chapterRow.getString(FIELD_URL)));
        }
        if (StringUtils.isNotEmpty(chapterRow.getString(FIELD_PREVIEWURL))) {
            chapter.setPreviewFullUrl(UrlService.getAttachmentFullUrl(chapterRow.getString(FIELD_PREVIEWURL)));
        }

        chapter.setCreator(chapterRow.getString(FIELD_CREATOR + ".name"));
        chapter.setCreateTime(chapterRow.getDate(FIELD_CREATETIME));
        chapter.setModifier(chapterRow.getString(FIELD_MODIFIER + ".name"));
        chapter.setModifyTime(chapterRow.getDate(FIELD_MODIFYTIME));
        chapter.setCommitor(chapterRow.getString("commitor.name"));
        chapter.setCommitTime(chapterRow.getDate("committime"));
        chapter.setSendBacker(chapterRow.getString("sendbacker.name"));
        chapter.setSendBackTime(chapterRow.getDate("sendbacktime"));
        // Each entry row becomes a ChapterModule holding its own row id, the referenced module id,
        // its key and its seq, kept in the entry collection's order.
        DynamicObjectCollection dyModules = chapterRow.getDynamicObjectCollection(FIELD_ENTRYENTITY);
        List<ChapterModule> modules = new ArrayList<>(dyModules.size());
        for (DynamicObject dyModule : dyModules) {
            ChapterModule module = new ChapterModule();
            module.setId(dyModule.getLong("id"));
            module.setModuleId(dyModule.getLong("module" + "_id"));
            module.setKey(dyModule.getString("key"));
            module.setDseq(dyModule.getInt("seq"));
            modules.add(module);
        }

        chapter.setModules(modules);
        return chapter;
    }

    /**
     * Saves a chapter: a ChapterId of 0 creates one, any other value edits that chapter. The
     * output starts as a failure whose data is OldChapterId, so every early return echoes that id
     * with a message.
     */
    public ExcelApiOutput saveChapter() {
        long oldChapterId = LongUtil.toLong(param.get("OldChapterId"));
        long chapterId = LongUtil.toLong(param.get(PARAM_CHAPTERID));
        long catalogId = LongUtil.toLong(param.get("CatalogId"));
        long permClassId = LongUtil.toLong(param.get(PARAM_PERMCLASSID));
        String number = StringUtils.getStringValue(param.get(PARAM_NUMBER));
        String name = StringUtils.getStringValue(param.get(PARAM_NAME));
        String description = StringUtils.getStringValue(param.get(PARAM_DESCRIPTION));
        Date now = TimeServiceHelper.now();
        long userId = RequestContext.get().getCurrUserId();

        ExcelApiOutput output = new ExcelApiOutput(false);
        output.setData(oldChapterId);
        // saveCheck returns an empty string on success or the first error message; it runs before
        // any load, so invalid input never reaches the database.
        String message = saveCheck(chapterId, number, name, permClassId, catalogId);
        if (StringUtils.isNotEmpty(message)) {
            output.setMessage(message);

            return output;
        }

        OperationStatus status;
        DynamicObject chapter;
        // New chapter: one generated global id serves as both id and masterid, and the row starts
        // checked, enabled, with INIT commit status and template 0 so getChapters will list it.
        if (chapterId == 0L) {
            status = OperationStatus.ADDNEW;
            chapterId = GlobalIdUtil.genGlobalLongId();
            chapter = BusinessDataServiceHelper.newDynamicObject("fidm_chapter");
            chapter.set("id", chapterId);
            chapter.set(FIELD_MASTERID, chapterId);
            chapter.set(FIELD_STATUS, StatusEnum.Checked);
            chapter.set(FIELD_ENABLE, EnableEnum.Enable);
            chapter.set(FIELD_COMMITSTATUS, ChapterCommitStatusEnum.INIT.getType());
            chapter.set(FIELD_MODEL, modelId);
            chapter.set(FIELD_TEMPLATE, 0);
            // The new chapter is placed after the current last one in its catalog; see getMaxDesq
            // for the numbers.
            chapter.set(FIELD_SEQUENCE, getMaxDesq(catalogId));
            chapter.set(FIELD_CREATOR, userId);
            chapter.set(FIELD_CREATETIME, now);
            // The number is written only on creation, so an edit never changes a chapter's number
            // even if a Number parameter is sent.
            chapter.set("number", number);
        } else {
            status = OperationStatus.EDIT;
            chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
            // An edit must find the chapter and it must belong to the current model; otherwise the
            // caller gets the not-exists message and nothing is written.
            if (chapter == null || chapter.getLong(FIELD_MODEL + "_id") != modelId) {
                output.setMessage(getChapterNotExistsTips());
                return output;
            }
            // Write permission is checked only after existence, so a missing chapter reports
            // not-exists rather than a permission error.
            if (!FidmPermissionHelper.hasWritePerm(modelId, "fidm_chapter", chapterId)) {
                output.setMessage(ResManager.loadKDString("您没有该章节的读写权限。",
                        "FidmChapterAction_23", "fi-bcm-formplugin"));
                return output;
            }
        }

        // These fields are set in both branches, so an edit can rename the chapter, move it to
        // another catalog or change its perm class.
        chapter.set("name", name);
        chapter.set(FIELD_DESCRIPTION, description);
        chapter.set(FIELD_PERMCLASS, permClassId);
        chapter.set(FIELD_GROUP, catalogId);
        chapter.set(FIELD_MODIFIER, userId);
        chapter.set(FIELD_MODIFYTIME, now);
        // The chapter is saved before its perm class record is written with the same id, with
        // status telling the helper whether this was a creation or an edit.
        SaveServiceHelper.save(new DynamicObject[]{chapter});

        // save perm class entity
        FidmPermissionHelper.savePermClassEntity(modelId, chapterId, "fidm_chapter", permClassId, status);
        // When OldChapterId is positive, content of the old chapter is copied into this one after
        // the save, so the target row already exists.
        if (oldChapterId > 0L) {
            //复制旧数据
            DisclosureCopyHelper.copyChapter(oldChapterId, chapterId);
        }
        // On success the data changes from OldChapterId to the id of the saved chapter, which for
        // a creation is the newly generated id.
        output.setSuccess(true);
        output.setData(chapterId);
        return output;
    }

    /**
     * Deletes a chapter after three checks in order: it exists, the user may write it, and it is
     * not enabled. An enabled chapter must first be disabled through setEnableStatus.
     */
    public ExcelApiOutput deleteChapter() {
        long chapterId = LongUtil.toLong(param.get(PARAM_CHAPTERID));
        ExcelApiOutput output = new ExcelApiOutput(false);
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        if (chapter == null) {
            output.setMessage(getChapterNotExistsTips());
            return output;
        }
        if (!FidmPermissionHelper.hasWritePerm(modelId, "fidm_chapter", chapterId)) {
            output.setMessage(ResManager.loadKDString("您没有该章节的读写权限。",
                    "FidmChapterAction_23", "fi-bcm-formplugin"));
            return output;
        }
        // The enable field is compared as a string against EnableEnum.Enable, the same value
        // saveChapter writes on creation.
        if (EnableEnum.Enable.toString().equals(chapter.getString(FIELD_ENABLE))) {
            output.setMessage(ResManager.loadKDString("该章节已启用，不可删除。",
                    "FidmChapterAction_29", "fi-bcm-formplugin"));
            return output;
        }

        // The chapter row, its permission entry, its variable selections and its datasets are
        // removed inside one PlatUtil.executeWithTXNew callback rather than as separate calls from
        // this method.
        PlatUtil.executeWithTXNew(tx->{
            //删除章节、权限实体项、章节下变量配置
            QFilter filter = new QFilter("id", QCP.equals, chapterId).and(FIELD_MODEL, QCP.equals, modelId);
            DeleteServiceHelper.delete("fidm_chapter", new QFilter[]{filter});
            //删除权限
            FidmPermissionHelper.savePermClassEntity(modelId, chapterId, "fidm_chapter", 0L, OperationStatus.EDIT);

            //删除章节下变量选择数据
            filter = new QFilter("chapterid", QCP.equals, chapterId)
                    .and("model", QCP.equals, modelId);
            BusinessDataWriter.delete("fidm_disc_variable", new QFilter[]{filter});
            // Datasets tied to the chapter are removed last, after the variable selection rows.
            DatasetServiceHelper.deleteDataSetByChapter(chapterId);
        });

        output.setData(chapterId);
        output.setSuccess(true);

        return output;
    }

    /**
     * Switches a chapter's enable flag: Status "1" enables, and any other value is treated as a
     * disable request for the function permission check. Checks run in order: function permission,
     * chapter existence, chapter write permission.
     */
    public ExcelApiOutput setEnableStatus() {
        long chapterId = LongUtil.toLong(param.get(PARAM_CHAPTERID));
        String status = StringUtils.getStringValue(param.get("Status"));
        ExcelApiOutput output = new ExcelApiOutput(false);
        // Enable and disable are guarded by two different permission items on "fidm_webdesign"; a
        // failure returns a fresh output with only the message and no data.
        if ("1".equals(status)) {
            if (!kd.fi.bcm.formplugin.excel.action.fidm.FidmPermissionHelper.checkFunctionPermission(modelId, "fidm_webdesign", "4730fc5d000000ac")) {
                return new ExcelApiOutput(false, ResManager.loadKDString("您没有报告设计的启用权限。", "FidmChapterAction_18", "fi-bcm-formplugin"));
            }
        } else {
            if (!kd.fi.bcm.formplugin.excel.action.fidm.FidmPermissionHelper.checkFunctionPermission(modelId, "fidm_webdesign", "47160c2b000000ac")) {
                return new ExcelApiOutput(false, ResManager.loadKDString("您没有报告设计的禁用权限。", "FidmChapterAction_19", "fi-bcm-formplugin"));
            }
        }

        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        if (chapter == null) {
            output.setMessage(getChapterNotExistsTips());

            return output;
        }
        if (!FidmPermissionHelper.hasWritePerm(modelId, "fidm_chapter", chapterId)) {
            output.setMessage(ResManager.loadKDString("您没有该章节的读写权限。",
                    "FidmChapterAction_23", "fi-bcm-formplugin"));
            return output;
        }

        String enableStatus = chapter.getString(FIELD_ENABLE);
        output.setData(chapterId);
        output.setSuccess(true);
        // Already in the requested state means success with the chapter id and no save, so the
        // modifier and modify time stay unchanged; for example Status "0" on a chapter whose
        // enable is "0" returns here.
        if ("1".equals(status) && "1".equals(enableStatus)) {
            return output;
        }
        if ("0".equals(status) && "0".equals(enableStatus)) {
            return output;
        }

        // The requested status string is stored as is, and the modifier and modify time are
        // stamped with the current user and time.
        chapter.set(FIELD_ENABLE, status);
        chapter.set(FIELD_MODIFIER, RequestContext.get().getCurrUserId());
        chapter.set(FIELD_MODIFYTIME, TimeServiceHelper.now());

        SaveServiceHelper.save(new DynamicObject[]{chapter});
        output.setSuccess(true);

        return output;
    }

    /**
     * Builds the filter dimensions for previewing a chapter: getModuleList converts its modules,
     * then DesignChapterHelper fills the dimension id list and member map. CM and RPT model types
     * get a second pass that adds dimensions from report sections.
     */
    public ExcelApiOutput getChapterPreviewVarDim() {
        long chapterId = LongUtil.toLong(param.get(PARAM_CHAPTERID));
        DynamicObject model = DMDataReader.getModel(modelId);
        String modelType = model.getString("modeltype");
        List<JSONObject> modulePropertieList = new ArrayList<>(6);
        getModuleList(chapterId, modulePropertieList);

        // generate dim and members
        List<String> filterDimIdList = new ArrayList<>(3);
        // A LinkedHashMap keeps dimension members in the order the helpers insert them.
        Map<String, String> filterMembers = new LinkedHashMap<>(3);
        // 已读增维度
        List<String> filterReadDimNumbers = new ArrayList<>(3);
        DesignChapterHelper.previewModuleForDimsAndMembers(modelId, chapterId, modulePropertieList, filterDimIdList, filterMembers);
        if (DisModelTypeEnum.CM.getType().equals(modelType) || DisModelTypeEnum.RPT.getType().equals(modelType)) {
            DesignChapterHelper.previewModuleByReportSection(modulePropertieList, filterDimIdList, filterMembers);
        }

        Map<String, Object> results = new HashMap<>(6);
        // The three keys are added only when at least one dimension was found; otherwise the
        // output carries an empty map.
        if (!filterDimIdList.isEmpty()) {
            results.put("Dimensions", filterDimIdList);
            results.put("DimMembers", filterMembers);
            results.put("DimStatus", filterReadDimNumbers);
        }

        return new ExcelApiOutput(results);
    }

    /**
     * Asks DesignChapterHelper.generateReport to render the chapter from both the raw module rows
     * and their converted JSON, and returns its "url" entry, or an empty string when the result
     * has none.
     */
    public ExcelApiOutput getChapterPreviewUrl() {
        long chapterId = LongUtil.toLong(param.get(PARAM_CHAPTERID));
        List<JSONObject> modulePropertieList = new ArrayList<>(6);
        DynamicObjectCollection moduleDys = getModuleList(chapterId, modulePropertieList);
        DynamicObject model = DMDataReader.getModel(modelId);
        String modelType = model.getString("modeltype");
        Map<String, Long> dimF7Map = new HashMap<>(0);
        Map<String, DynamicObject> keyValue = new HashMap<>(0);
        Map<String, Object> result = DesignChapterHelper.generateReport(modelId, modelType, chapterId,
                moduleDys, modulePropertieList, dimF7Map, keyValue);
        String url = result.get("url") == null ? "" : result.get("url").toString();

        return new ExcelApiOutput(url);
    }

    /**
     * Validates save input and returns the first failing message, or an empty string when all
     * pass. Number checks (empty, already used, format) apply only to new chapters; name, catalog
     * and perm class checks apply to both creation and edit.
     */
    private String saveCheck(long chapterId, String number, String name, long permClassId, long catalogId) {
        if (chapterId == 0L) {
            if (StringUtils.isEmpty(number)) {
                return ResManager.loadKDString("章节编码不能为空。",
                        "FidmChapterAction_3", "fi-bcm-formplugin");
            }

            // The duplicate check runs before the format check, so a number already in use reports
            // "exists" whatever its format.
            if (this.existsChapter(number)) {
                return ResManager.loadKDString("章节编码已存在。",
                        "FidmChapterAction_4", "fi-bcm-formplugin");
            }
            if (!BCMNumberRule.checkNumber(number)) {
                return ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                        "FidmTemplateAction_7", "fi-bcm-formplugin");
            }
        }

        if (StringUtils.isEmpty(name)) {
            return ResManager.loadKDString("章节名称不能为空。",
                    "FidmChapterAction_2", "fi-bcm-formplugin");
        }
        // A catalog id of 0 is rejected, which keeps every saved chapter visible to the group > 0
        // filters in getChapters and existsChapter.
        if (catalogId == 0L) {
            return ResManager.loadKDString("请选择章节分类。",
                    "FidmChapterAction_26", "fi-bcm-formplugin");
        }
        if (!FidmPermissionHelper.existsPermClass(modelId, permClassId)) {
            return ResManager.loadKDString("权限类不存在。",
                    "FidmCatalogAction_9", "fi-bcm-formplugin");
        }

        return StringUtils.getEmpty();
    }

    /**
     * True when a chapter in this model with a positive catalog already uses the number;
     * uniqueness is therefore per model, not per catalog.
     */
    private boolean existsChapter(String number) {
        // check number existed
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_MODEL, QCP.equals, modelId));
        qFilters.add(new QFilter(FIELD_GROUP, QCP.large_than, 0));
        qFilters.add(new QFilter(FIELD_NUMBER, QCP.equals, number));

        return QueryServiceHelper.exists("fidm_chapter", qFilters.toArray(new QFilter[0]));
    }

    /**
     * Reads only the highest sequence in the given catalog of this model, sorting descending and
     * fetching one row.
     */
    private int getMaxDesq(long catalogId) {
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_MODEL, QCP.equals, modelId));
        qFilters.add(new QFilter(FIELD_GROUP, QCP.equals, catalogId));
        DynamicObjectCollection dys = QueryServiceHelper.query("fidm_chapter",
                FIELD_SEQUENCE, qFilters.toArray(new QFilter[0]), FIELD_SEQUENCE + " desc", 1);
        if (dys != null && !dys.isEmpty()) {
            // If the catalog's top sequence is 4, this returns 5; a catalog with no chapters falls
            // through and gets 1.
            return dys.get(0).getInt(FIELD_SEQUENCE) + 1;
        }

        return 1;
    }

    /**
     * Loads the chapter's modules from "fidm_modulerepository" by the module ids in its entry rows
     * and returns those raw rows. As a side effect it appends each module's converted JSON to the
     * given list. A missing chapter throws KDBizException, so both preview methods fail by
     * exception rather than by returning a message.
     */
    private DynamicObjectCollection getModuleList(long chapterId, List<JSONObject> modulePropertiesList) {
        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter");
        if (chapter == null) {
            throw new KDBizException(getChapterNotExistsTips());
        }
        String moduleFields = "id,name,number,catalog.id,type,properties";
        DynamicObjectCollection moduleDys = QueryServiceHelper.query("fidm_modulerepository", moduleFields,
                new QFilter("id", QCP.in, chapter.getDynamicObjectCollection(FIELD_ENTRYENTITY).stream().map(m -> m.getLong("module.id")).toArray()).toArray());
        for (DynamicObject moduleDy : moduleDys) {
            // Each module row is reshaped into a map with id, name, number, parent (the catalog
            // id), type and properties, the input expected by converToNewVersion.
            Map<String, Object> moduleMap = new HashMap<>(2);
            moduleMap.put("id", moduleDy.getString("id"));
            moduleMap.put("name", moduleDy.getString("name"));
            moduleMap.put("number", moduleDy.getString("number"));
            moduleMap.put("parent", moduleDy.getString("catalog.id"));
            moduleMap.put("type", moduleDy.getString("type"));
            moduleMap.put("properties", moduleDy.getString("properties"));
            JSONObject moduleProperties = DisclosureOldModuleHelper.converToNewVersion(modelId, chapterId, moduleMap);
            // Modules whose conversion returns null are skipped, so the JSON list can be shorter
            // than the returned row collection.
            if (moduleProperties != null) {
                modulePropertiesList.add(moduleProperties);
            }
        }
        return moduleDys;
    }

    /**
     * Shared "chapter no longer exists" message used by saveChapter, deleteChapter,
     * setEnableStatus and getModuleList.
     */
    private String getChapterNotExistsTips() {
        return ResManager.loadKDString("该章节已不存在。",
                "FidmChapterAction_9", "fi-bcm-formplugin");
    }
}
