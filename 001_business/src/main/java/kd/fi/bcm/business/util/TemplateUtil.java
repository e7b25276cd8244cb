/*
 * Static helpers for consolidation report templates. They move templates and adjustments between
 * catalog nodes, pick the version of a template group that is valid for a year and period, and
 * batch-load TemplateModel objects through memory, application and database caches. They also
 * store per-template member layout rows and count each organization's report statuses for the main
 * organization tree. The status path runs fillReportStatus, then getCommitReportCount, which
 * builds one ReportEditStatus per organization, files existing report rows by status, resolves
 * versions with getRightTplIdByVersioned, drops templates excluded by permission or dimension
 * ranges, and adds the rest to each organization's unweave list. transferDynaObj2Model publishes
 * bulk-loaded data under ThreadCache keys that getMemCacheMap reads, and a getDTProperty table
 * must be cleared before it serves rows of a different query.
 */
package kd.fi.bcm.business.util;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.ReportEditStatus;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.DimMember;

import org.apache.commons.collections.CollectionUtils;

/**
 * 模板工具类
 *
 */
public class TemplateUtil {

    /**
     * Shared logger; saveTemplateMemberInfo sends any failure here together with the template
     * number instead of rethrowing it.
     */
    private static final Log log = LogFactory.getLog(TemplateUtil.class);

    /**
     * Entry count above which saveTemplateMemberInfo switches to chunked writes: entries are then
     * saved in slices of this size, and the header row is written by plain SQL instead of through
     * the entity.
     */
    private static final int SAVESIZE = 5000;

    /**
     * 移动报表模板
     *
     * @param model         模型ID
     * @param reportNumbers 报表编号
     * @param newnodeId     父节点ID
     */
    public static void moveReportTemplate(long model, Set<Object> reportNumbers, String newnodeId) {
        // Restricts the load to the model and to the common template types, so a matching number
        // on another template kind is not moved; every row carrying a listed number, which covers
        // all of its versions, is repointed.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", model);
        qfBuilder.add("number", "in", reportNumbers);
        qfBuilder.add("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
        DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_templateentity", "id,templatecatalog", qfBuilder.toArray());
        List<Long> ids = new ArrayList<>(dos.length);
        Arrays.stream(dos).forEach(p -> {
            p.set("templatecatalog", newnodeId);
            ids.add(p.getLong("id"));
        });
        // Saves first, then evicts the cached TemplateModel of each moved id, so the next read
        // rebuilds it with the new catalog instead of the old one.
        SaveServiceHelper.save(dos);
        TemplateServiceHelper.removeTemplateModelCacheByIds(model, ids.toArray());
    }

    /**
     * 移动投前模板
     *
     * @param model         模型ID
     * @param reportNumbers 报表编号
     * @param newnodeId     父节点ID
     */
    public static void moveInvTemplate(long model, Set<Object> reportNumbers, String newnodeId) {
        // Investment elimination templates are matched by billno rather than number and with no
        // template-type filter; name and billno are loaded only to build the log text.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("billno", "in", reportNumbers);
        qfBuilder.add("model", "=", model);
        DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_invelimtemplate", "templatecatalog,name,billno", qfBuilder.toArray());
        Arrays.stream(dos).forEach(p -> {
            p.set("templatecatalog", newnodeId);
        });
        SaveServiceHelper.save(dos);

        // Builds one operation-log line per moved row from the localized move operation name and a
        // per-row success message holding billno and name, and writes them in one batch against
        // the bcm_invelimtemplate form.
        String opName=ResManager.loadKDString("移动","TemplateUtil_1","fi-bcm-business",new Object[]{});
        List<String> opDesc =Arrays.asList(dos).stream().map(d ->{
                    return String.format(ResManager.loadKDString("%1$s 移动成功","TemplateUtil_0","fi-bcm-business",new Object[]{}),d.getString("billno") + " " +d.getString("name"));
        }).collect(Collectors.toList());
        OperationLogUtil.batchWriteOperationLog(opName,opDesc, model, "bcm_invelimtemplate");
    }

    /**
     * 移动分析助手模板
     *
     * @param model     模型ID
     * @param reportIds 报表ID
     * @param newnodeId 父节点ID
     */
    public static void moveAnalysisHelperTemplate(long model, Object[] reportIds, String newnodeId) {
        // Matches analysis helper templates by id rather than number; unlike the other move
        // methods, no operation log is written and no cache is evicted.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", model);
        qfBuilder.add("id", "in", reportIds);
        DynamicObject[] analysisHelper = BusinessDataServiceHelper.load("bcm_analysishelper", "id,templatecatalog", qfBuilder.toArray());
        Arrays.stream(analysisHelper).forEach(p -> {
            p.set("templatecatalog", newnodeId);
        });
        SaveServiceHelper.save(analysisHelper);
    }

    /**
     * 移动变动情况模板
     *
     * @param model         模型ID
     * @param reportNumbers 报表编号
     * @param newnodeId     父节点ID
     */
    public static void moveChangCaseTemplate(long model, Set<Object> reportNumbers, String newnodeId) {
        // Same flow as moveInvTemplate, but keyed by number on the change-case template entity;
        // the log text joins number and name.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("number", "in", reportNumbers);
        qfBuilder.add("model", "=", model);
        DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_invchangecaseentity", "templatecatalog,name,number", qfBuilder.toArray());
        Arrays.stream(dos).forEach(p -> {
            p.set("templatecatalog", newnodeId);
        });
        SaveServiceHelper.save(dos);

        String opName=ResManager.loadKDString("移动","TemplateUtil_1","fi-bcm-business",new Object[]{});
        List<String> opDesc =Arrays.asList(dos).stream().map(d ->{
            return String.format(ResManager.loadKDString("%1$s 移动成功","TemplateUtil_0","fi-bcm-business",new Object[]{}),d.getString("number") + " " +d.getString("name"));
        }).collect(Collectors.toList());
        OperationLogUtil.batchWriteOperationLog(opName,opDesc, model, "bcm_invchangecaseentity");
    }

    /**
     * 获取模板编辑对象
     *
     * @param id 模板ID
     * @return 模板编辑对象
     */
    public static TemplateModel getTempModel(Object id) {
        // Read-through on the application cache, keyed by the bare id string. On a miss the full
        // template entity is loaded, converted and stored serialized; on a hit the cached bytes
        // are deserialized. An empty cached string counts as a miss. No in-memory layer is
        // consulted here, unlike getTemplateModel.
        TemplateModel template = new TemplateModel();
        String templateSerial = AppCacheServiceHelper.get(String.valueOf(id), String.class);
        if (StringUtils.isEmpty(templateSerial)) {
            DynamicObject templateDy = BusinessDataServiceHelper.loadSingle(id, "bcm_templateentity");
            template.loadDynaObj2Model(templateDy);
            AppCacheServiceHelper.put(String.valueOf(id), ObjectSerialUtil.toByteSerialized(template));
        } else {
            template = (TemplateModel) ObjectSerialUtil.deSerializedBytes(templateSerial);
        }
        return template;
    }

    /**
     * 通过编码获取模板数据
     *
     * @param tempNums
     * @param modelId
     * @param selProps
     * @return
     */
    public static DynamicObjectCollection getTempByNumber(Collection<String> tempNums, long modelId, String selProps){
        // Only fixed and dynamic templates of the model are returned. selProps goes straight
        // through as the select list, and every version sharing a number is included.
        QFilter modelQF = new QFilter("model", "=", modelId);
        QFilter numQF = new QFilter("number", "in", tempNums);
        QFilter tmpTypeQF = new QFilter("templatetype", "in", Lists.newArrayList(String.valueOf(TemplateTypeEnum.FIX.getType()), String.valueOf(TemplateTypeEnum.DYNA.getType())));
        return QueryServiceHelper.query("bcm_templateentity", selProps, new QFilter[]{modelQF, numQF, tmpTypeQF});
    }

    /**
     * 判断页面维度是否存在流程维度
     *
     * @param pageDimensionEntries
     */

    public  static boolean isProcessInPageDim(List<PageDimensionEntry> pageDimensionEntries) {
        // Collects the dimension number of each page entry and checks for the process dimension;
        // an empty list gives false.
        List<String> list = new ArrayList<>();
        pageDimensionEntries.forEach(pageDimensionEntry -> list.add(pageDimensionEntry.getDimension().getNumber()));
        boolean hasProcess = list.contains(DimTypesEnum.PROCESS.getNumber());
        return hasProcess;
    }

    /**
     * 根据版本过滤模板树
     */
    public static void filterVersionTemplateTree(Collection<DynamicObject> templateColls) {
        // For each template number, keeps only the row with the highest versionnumber and removes
        // every other row from the passed collection in place, so the caller must pass a
        // collection that supports removal. The ids of the kept rows are gathered in passes.
        final Set<Long> passes = new HashSet<>();
        // The property cache is filled from the first row read, which assumes every row in the
        // collection has the same entity type.
        Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();
        Map<String, List<DynamicObject>> templateGroups = templateColls.stream().collect(Collectors.groupingBy(e -> e.getString(getDTProperty(form2key2DTProps, "bcm_templateentity", "number", e))));
        templateGroups.forEach((number, tmpList) -> {
            if (tmpList.size() == 1) {
                passes.add(tmpList.get(0).getLong(getDTProperty(form2key2DTProps, "bcm_templateentity", "id", tmpList.get(0))));
            } else {
                // Sorts descending by versionnumber, because the comparator negates compareTo, so
                // index 0 is the newest version: for versions 1.0, 2.0 and 1.5 the row with 2.0 is
                // kept.
                tmpList.sort(new Comparator<DynamicObject>() {
                    @Override
                    public int compare(DynamicObject o1, DynamicObject o2) {
                        return -1 * o1.getBigDecimal(getDTProperty(form2key2DTProps, "bcm_templateentity", "versionnumber", o1)).compareTo(o2.getBigDecimal(getDTProperty(form2key2DTProps, "bcm_templateentity", "versionnumber", o2)));
                    }
                });
                passes.add(tmpList.get(0).getLong(getDTProperty(form2key2DTProps, "bcm_templateentity", "id", tmpList.get(0))));
            }
        });
        // Any row whose id is not in passes is removed, which leaves exactly one row per number
        // when ids are distinct.
        templateColls.removeIf(t -> {
            if (passes.contains(t.getLong(getDTProperty(form2key2DTProps, "bcm_templateentity", "id", t)))) {
                return false;
            }
            return true;
        });

    }

    /**
     * 根据模型、目录节点获取模板ID
     * @param modelId
     * @param templatecatalogId
     * @return
     */
    public static List<Long> getTemplateIds(Long modelId, Long templatecatalogId){
        // An unknown catalog id yields an empty list before any template query runs.
        DynamicObject cataLog = QueryServiceHelper.queryOne("bcm_templatecatalog", "longnumber", new QFilter[]{new QFilter("id", "=", templatecatalogId)});
        if(cataLog == null){
            return new ArrayList<>();
        }
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        // The dot before % limits the match to descendants: for longnumber 01.02, the value
        // 01.02.05 matches while 01.020 does not. The or clause adds the catalog itself.
        qf.add("longnumber", "like", cataLog.getString("longnumber") + ".%");
        qf.or("longnumber", "=", cataLog.getString("longnumber"));
        Set<Long> cataLogIds = QueryServiceHelper.query("bcm_templatecatalog", "id", qf.toArray()).stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
        // Returns templates of every version and type under those catalogs; this second query
        // filters only by catalog id.
        return QueryServiceHelper.query("bcm_templateentity","id",new QFBuilder("templatecatalog", "in", cataLogIds).toArray()).stream().map(t->t.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 获取同一模板组的模板ID
     * @param templateId
     * @return
     */
    public static List<Long> getTemplateIds(Long templateId){
        // Reads the group of the given template. A missing template gives an empty list; otherwise
        // every row in that group is returned, which means all versions including the given id.
        DynamicObject cataLog = QueryServiceHelper.queryOne("bcm_templateentity", "group", new QFilter[]{new QFilter("id", "=", templateId)});
        if(cataLog == null){
            return new ArrayList<>();
        }
        return QueryServiceHelper.query("bcm_templateentity","id",new QFBuilder("group", "=", cataLog.getLong("group")).toArray()).stream().map(t->t.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 获取templatIds 的 number
     * @param templateIds
     * @return
     */
    public static Map<String, Long> getTemplateNumbersByIds(Set<Long> templateIds) {
        // Keyed by number, so if several ids share a number (versions of one template) only the
        // last row read survives.
        Map<String, Long> number2Id = new HashMap<String, Long>();
        QueryServiceHelper.query("bcm_templateentity", "id,number", new QFBuilder("id", "in", templateIds).toArray()).forEach(dy -> {
            number2Id.put(dy.getString("number"), dy.getLong("id"));
        });
        return number2Id;
    }

    /**
     * 查询已启报的报表ID
     * @param reportColls
     * @param number2Id
     * @return
     */
    public static Set<Long> getExistReportIds(DynamicObjectCollection reportColls, Map<String, Long> number2Id) {
        // For each report whose template number appears in number2Id, the value of the report's
        // template field is collected. Property lookups are cached for the duration of the call.
        Set<Long> existReport = new HashSet<>();
        Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();
        reportColls.forEach(rpt -> {
            String number = rpt.getString(getDTProperty(form2key2DTProps, "bcm_reportentity", "template.number", rpt));
            Long id = number2Id.get(number);
            if(id != null){
                existReport.add(rpt.getLong(getDTProperty(form2key2DTProps, "bcm_reportentity", "template", rpt)));
                number2Id.remove(id);
            }
        });
        return existReport;
    }

    /**
     * 缓存动态数据法对象属性
     *
     * @param form2key2DTProps
     * @param form
     * @param key
     * @param obj
     * @return
     */
    public static IDataEntityProperty getDTProperty(Table<String, String, IDataEntityProperty> form2key2DTProps, String form, String key, DynamicObject obj){
        // Resolves a property by name once per (form, key) pair and reuses it for later rows,
        // saving a name lookup per row. The form string is only a cache key: the property comes
        // from the first obj's own type. Callers must therefore clear the table, or use a fresh
        // one, when rows come from a query whose type differs.
        IDataEntityProperty property = form2key2DTProps.get(form, key);
        if(property == null){
            property = obj.getDataEntityType().getProperties().get(key);
            form2key2DTProps.put(form, key, property);
        }
        return property;
    }

    /**
     * 根据日期获取目标模板Id
     * @param modelId
     * @param yearId
     * @param periodId
     * @return
     */
    public static Map<Long, Long>  getRightTplIdByVersioned(Long modelId, Long yearId, Long periodId, Set<Long> templateIds){
        // Overload that considers only enabled versions, because includeEnable is false.
        return getRightTplIdByVersioned(modelId, yearId, periodId, templateIds, false);
    }

    /**
     * 根据日期获取目标模板Id
     * @param modelId
     * @param yearId
     * @param templateIds
     * @return <templateId, rightTemplateId>
     */
    public static Map<Long, Long> getRightTplIdByVersioned(Long modelId, Long yearId, Long periodId, Set<Long> templateIds, boolean includeEnable) {
        // Turns the year and period into a first and last day using the model's settings; if
        // either day cannot be resolved, the empty map is returned.
        Map<Long, Long> source2Right = new HashMap<>();
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
        DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(periodId);
        // The year member is found by id, and its number is what the day calculation takes.
        String yearNum = MemberReader.findMemberById(modelId, "bcm_fymembertree", yearId).getNumber();
        Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
        Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
        if ((null == firstDate) || null == lastDate) {
            return source2Right;
        }

        Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();
        Map<Long, Long> group2SourceId = new HashMap<Long, Long>();
        // Maps each template group to the requested id in it. If two requested ids share a group,
        // the one read last becomes that group's key, so one source id is reported per group.
        QueryServiceHelper.query("bcm_templateentity", "id,group", new QFBuilder("id", "in", templateIds).toArray())
                .forEach(t -> group2SourceId.put(t.getLong(getDTProperty(form2key2DTProps, "bcm_templateentity", "group", t)), t.getLong("id")));
        QFBuilder builder = new QFBuilder("group", "in", group2SourceId.keySet());
        // Without includeEnable, only rows with status 1 take part, so a disabled version never
        // becomes the right version.
        if(!includeEnable){
            builder.add("status", "=", "1");
        }
        // Cleared because the next query selects other fields, so its rows have another type and
        // properties cached from the first query cannot be reused.
        form2key2DTProps.clear();
        // Ordered by group then versionnumber, so within a group later rows carry higher versions.
        // Each matching row overwrites the same key, so the highest matching version wins: for
        // versions 1, 2 and 3 where only 1 and 2 fall in range, the result points to version 2.
        Map<Long, List<DynamicObject>> templateGroups = QueryServiceHelper.query("bcm_templateentity", "id,group,effectivedate, expiringdate,versionnumber",
                builder.toArray(), "group, versionnumber")
                .stream().collect(Collectors.groupingBy(e -> e.getLong(getDTProperty(form2key2DTProps, "bcm_templateentity", "group", e))));
        templateGroups.forEach((group, tpls) -> {
            for (DynamicObject t : tpls) {
                Long id = t.getLong(getDTProperty(form2key2DTProps, "bcm_templateentity", "id", t));
                Date effectivedate = t.getDate(getDTProperty(form2key2DTProps, "bcm_templateentity", "effectivedate", t));
                // A version with no effective date serves every period; the group's source id
                // maps to it.
                if(effectivedate == null){
                    source2Right.put(group2SourceId.get(group),id);
                    continue;
                }
                // A dated version counts only when isRange finds it valid at the period start or
                // starting inside the period.
                if (isRange(firstDate, lastDate, t)) {
                    source2Right.put(group2SourceId.get(group), t.getLong(getDTProperty(form2key2DTProps, "bcm_templateentity", "id", t)));
                }
            }
        });
        return source2Right;
    }



    /**
     * 根据日期获取目标模板Id
     * @param modelId
     * @param yearId
     * @param templateIds
     * @return <periodId, templateId, rightTemplateId>>
     */
    public static Table<Long, Long, Long> getRightTplIdByVBatchPeriod(Long modelId, Long yearId, Collection<Long> periodIds, Collection<Long> templateIds, boolean includeEnable) {
        // Batch form of getRightTplIdByVersioned. Template rows are read once, and each period is
        // checked against the same groups, giving cells keyed by period id and source id. The
        // property cache is not used here.
        Table<Long, Long, Long> source2Right = HashBasedTable.create();
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
        Map<Long, Long> group2SourceId = new HashMap<Long, Long>();
        QueryServiceHelper.query("bcm_templateentity", "id,group", new QFBuilder("id", "in", templateIds).toArray()).forEach(t -> group2SourceId.put(t.getLong("group"), t.getLong("id")));
        QFBuilder builder = new QFBuilder("group", "in", group2SourceId.keySet());
        // Same status rule as the single-period method: only enabled versions are considered
        // unless includeEnable is set.
        if(!includeEnable){
            builder.add("status", "=", "1");
        }
        Map<Long, List<DynamicObject>> templateGroups = QueryServiceHelper.query("bcm_templateentity", "id, group, effectivedate, expiringdate,versionnumber",
                builder.toArray(), "group, versionnumber")
                .stream().collect(Collectors.groupingBy(e -> e.getLong("group")));
        // Period rows are loaded in one call. A period whose first or last day cannot be resolved
        // gets no cells in the result.
        DynamicObject[] periodDos = EntityVersioningUtil.getSPeriods(periodIds);
        String yearNum = MemberReader.findMemberById(modelId, "bcm_fymembertree", yearId).getNumber();
        for (DynamicObject periodDo: periodDos){
            Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
            Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
            if ((null == firstDate) || null == lastDate) {
                continue;
            }
            templateGroups.forEach((group, tpls) -> {
                for (DynamicObject t : tpls) {
                    Long id = t.getLong("id");
                    Date effectivedate = t.getDate("effectivedate");
                    if(effectivedate == null){
                        // A row is keyed by period id, then source template id. A version with no
                        // effective date is keyed under its group's source id, as in the
                        // single-period method.
                        source2Right.put(periodDo.getLong("id"),group2SourceId.get(group), id);
                        continue;
                    }
                    Date expiringdate = t.getDate("expiringdate");
                    // Same overwrite rule as the single-period method: within a group ordered by
                    // versionnumber, the last matching version is kept for this period.
                    if (isRange(firstDate, lastDate, t)) {
                        source2Right.put(periodDo.getLong("id"), group2SourceId.get(group), t.getLong("id"));
                    }
                }
            });
        }
        return source2Right;
    }

    /**
     * 模板生效、失效范围是否在传参范围
     * @param firstDate
     * @param lastDate
     * @param t
     * @return
     */
    public static boolean isRange(Date firstDate, Date lastDate, DynamicObject t) {
        // A missing effective date always matches, whatever the bounds.
        Date effectivedate = t.getDate("effectivedate");
        if(effectivedate == null){
            return true;
        }
        Date expiringdate = t.getDate("expiringdate");

        // 转年月日的timestamp 再比较
        DateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
        // Formatting and reparsing with the day-only pattern drops the time of day in the default
        // time zone, so a version that takes effect later on the same day as firstDate still
        // compares as on or before it. If parsing fails, the exception is ignored and the
        // untruncated dates are compared.
        try {
            effectivedate = sdf2.parse(sdf2.format(effectivedate));
            if(expiringdate != null)
                expiringdate = sdf2.parse(sdf2.format(expiringdate));
        }
        catch (ParseException e) {

        }
        // First case: the version started on or before the period's first day and had not expired
        // before it. A null expiry date means open-ended.
        if ((effectivedate.getTime() <= firstDate.getTime()) &&
                (expiringdate == null || expiringdate.getTime() >= firstDate.getTime())) {
            return true;
        }
        // Second case: the version starts inside the period, both bounds inclusive. A version that
        // starts and ends before firstDate fails both tests, and so does one starting after
        // lastDate.
        if (effectivedate.getTime() >= firstDate.getTime() &&
                effectivedate.getTime() <= lastDate.getTime()) {
            return true;
        }
        return false;
    }

    /**
     * 获取所有期间的有效的模板
     * @param templateIds
     * @return <源模板ID，同组启用的模板>
     */
    public static Map<Long, List<DynamicObject>> getAllInPeriodTmpl(Set<Long> templateIds) {
        // No date check is made here. Every enabled version of each requested template's group is
        // returned, ordered by versionnumber and keyed by the requested id. As elsewhere, only one
        // requested id per group survives as a key.
        Map<Long, Long> group2SourceId = new HashMap<Long, Long>();
        QueryServiceHelper.query("bcm_templateentity", "id,group", new QFBuilder("id", "in", templateIds).toArray()).forEach(t -> group2SourceId.put(t.getLong("group"), t.getLong("id")));
        Map<Long, List<DynamicObject>> templateGroups = QueryServiceHelper.query("bcm_templateentity", "id, group, effectivedate, expiringdate,versionnumber",
                new QFBuilder("group", "in", group2SourceId.keySet()).add("status", "=", "1").toArray(),
                "group, versionnumber")
                .stream().collect(Collectors.groupingBy(e -> e.getLong("group")));
        // Re-keys each list from group id to source template id.
        Map<Long, List<DynamicObject>> srctempGroups = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> entry : templateGroups.entrySet()) {
            srctempGroups.put(group2SourceId.get(entry.getKey()), entry.getValue());
        }

        return srctempGroups;
    }

    /**
     * 根据模板Id获取名字
     * @param templateIds
     * @return
     */
    public static Map<Long, String> batchFindTemplateNameByIds(List<Long> templateIds) {
        // Ids with no template row are simply absent from the map.
        Map<Long, String> id2NameMap = new HashMap<Long,String>();
        QueryServiceHelper.query("bcm_templateentity", "id,name", new QFBuilder("id", "in",
                templateIds).toArray()).forEach(dy -> {
                    String s = id2NameMap.put(dy.getLong("id"), dy.getString("name"));
        });
        return id2NameMap;
    }

    public static void addFilterForUserAuth(Set<Long> tempIds, Long modelId, Long userId){
    }

    public static void setUserAuth(Long modelId, Long userId, Set<String> hasAuthTmpNums, Set<String> notHasAuthTmpNums, QFilter qf) {
    }

    public static void setGroupAuth(Long modelId, Long userId, Set<String> groupHasAuthTempNums, Set<String> groupNotHasAuthTempNums, QFilter qf) {
    }

    /**
     * 获取是否过滤
     * @param tempNum
     * @param isdefaulthasauth
     * @param notHasAuthTmpNums
     * @param groupNotHasAuthTempNums
     * @param allTempNums
     * @return
     */
    public static boolean isFilter(String tempNum, boolean isdefaulthasauth, Set<String> notHasAuthTmpNums, Set<String> groupNotHasAuthTempNums, Set<String> allTempNums) {
        // Returns true when the template should be hidden. An explicit denial for the user or for
        // a group always hides it. Otherwise, with default access on, it is shown; with default
        // access off, it is shown only if some user or group entry names it in allTempNums.
        // Example: default off, not denied and absent from allTempNums gives true.
        boolean isFilter;
        if(isdefaulthasauth) {
            if(notHasAuthTmpNums.contains(tempNum) || groupNotHasAuthTempNums.contains(tempNum)) {
                isFilter = true;
            } else {
                isFilter = false;
            }
        } else {
            if(notHasAuthTmpNums.contains(tempNum) || groupNotHasAuthTempNums.contains(tempNum)){
                isFilter = true;
            } else {
                if(allTempNums.contains(tempNum)) {
                    isFilter = false;
                } else {
                    isFilter = true;
                }
            }
        }
        return isFilter;
    }

    public static void addFilterForUserAuth(QFilter qFilter, Long modelId, Long userId){
    }

    /**
     * 根据组织分发设置过滤方案
     * @param qFilter
     * @param modelId
     * @param orgId
     */
    public static void addFilterForOrgDis(QFilter qFilter, Long modelId, Long orgId){
        // ANDs an id restriction to the templates dispensed to the organization, changing the
        // passed filter in place.
        Set<Long> tempIds = getTempDisOrgs(modelId, orgId);
        qFilter.and(new QFilter("id", "in", tempIds));
    }

    /**
     * 获取模板组织分发集合
     * @param modelId 模型id
     * @param orgId 组织id
     * @return 模板id集合
     */
    public static Set<Long> getTempDisOrgs(Long modelId, Long orgId){
        // Delegates to TemplateDistributionOrgUtil for templates dispensed to exactly this
        // organization id.
        return TemplateDistributionOrgUtil.getDisTemplateByOrg(modelId, orgId);
    }

    /**
     * 获取模板组织分发集合(支持按组织编码获取)
     * @param modelId 模型id
     * @param orgId 组织id
     * @param includeSameNumOrg 是否按组织编码获取
     * @return 模板id集合
     */
    public static Set<Long> getTempDisOrgs(Long modelId, Long orgId, boolean includeSameNumOrg){
        // Without the flag, this is the plain lookup by organization id.
        if (!includeSameNumOrg) {
            return getTempDisOrgs(modelId, orgId);
        }
        Set<Long> tempIds = new HashSet<>(16);
        // An organization not found in the model yields an empty set.
        IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(modelId, orgId);
        if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
            QFBuilder builder = new QFBuilder("model", "=", modelId);
            builder.add("number", "=", treeNode.getNumber());
            // Collects every entity member of the model sharing the organization's number, so a
            // template dispensed to any of those ids counts.
            DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id", builder.toArray());
            Set<Long> orgIds = orgs.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
            // Each dispensed template is checked against every collected id; a template appears
            // once even when several ids match, since tempIds is a set.
            Map<Long, Set<Long>> temp2OrgIds = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelId);
            for (Map.Entry<Long, Set<Long>> tOrgEntry : temp2OrgIds.entrySet()) {
                for (Long id : orgIds) {
                    if(tOrgEntry.getValue().contains(id)){
                        tempIds.add(tOrgEntry.getKey());
                    }
                }
            }
        }

        return tempIds;
    }

    /**
     * 获取启用的模板最大版本及对应权限信息
     * @param groups
     * @return
     */
    public static Map<String, Boolean> getMaxVersionDefault(Set<Long> groups) {
        // Only enabled rows of the groups are read. Within one number the rows come in ascending
        // versionnumber, so each later put overwrites the earlier one and the map ends with the
        // default-access flag of the highest enabled version. No rows gives an empty map.
        QFilter qFilter = new QFilter("group", "in", groups);
        qFilter.and(new QFilter("status", "=", "1"));
        DynamicObjectCollection temps = QueryServiceHelper.query("bcm_templateentity", "number,isdefaulthasauth", new QFilter[]{qFilter}, "number desc,versionnumber asc");
        Map<String, Boolean> numAndDefault = new HashMap<>(16);
        if(CollectionUtils.isNotEmpty(temps)){
            numAndDefault = new HashMap<>(temps.size());
            for (DynamicObject temp : temps) {
                numAndDefault.put(temp.getString("number"),temp.getBoolean("isdefaulthasauth"));
            }
        }
        return numAndDefault;
    }

    /**
     * 模板维度全在右上角
     * @param templateModel
     * @return
     */
    public static boolean isAllDimInRC(TemplateModel templateModel) {
        // True only when no viewpoint, page, page-property or filter-scheme dimension is defined,
        // so every dimension sits on rows and columns.
        return templateModel.getViewPointDimensionEntries().size() == 0
                && templateModel.getPageDimensionEntries().size() == 0
                && templateModel.getPagePropEntries().size() == 0
                && templateModel.getFilterDimensionEntries().size() == 0;
    }

    /**
     * 获取下载权限的filter
     *
     * @param templates
     * @param modelId
     * @param userId
     * @return key: 模板编码 value:是否过滤 true-过滤 false-不过滤
     */
    public static Map<String, Boolean> getIsFilterMap(Collection<TemplateModel> templates, Long modelId, Long userId) {
        // Both filters limit the access lookups to the given template numbers; a separate filter
        // object goes to the user call and to the group call.
        List<String> tempNums = templates.stream().map(t -> t.getNumber()).collect(Collectors.toList());
        QFilter qf = new QFilter("template.number", "in", tempNums);
        QFilter groupQf = new QFilter("template.number", "in", tempNums);
        Set<String> hasAuthTmpNums = new HashSet<>(16);
        Set<String> notHasAuthTmpNums = new HashSet<>(16);
        setUserAuth(modelId, userId, hasAuthTmpNums, notHasAuthTmpNums, qf);
        Set<String> groupHasAuthTempNums = new HashSet<>(16);
        Set<String> groupNotHasAuthTempNums = new HashSet<>(16);
        setGroupAuth(modelId, userId, groupHasAuthTempNums, groupNotHasAuthTempNums, groupQf);
        // Union of every number named by a user or group entry, allowed or denied, used by
        // isFilter when default access is off.
        Set<String> allTempNums = new HashSet<>(hasAuthTmpNums);
        allTempNums.addAll(notHasAuthTmpNums);
        allTempNums.addAll(groupHasAuthTempNums);
        allTempNums.addAll(groupNotHasAuthTempNums);
        Set<Long> groups = templates.stream().map(TemplateModel::getGroup).collect(Collectors.toSet());
        Map<String, Boolean> maxVersionDefault = getMaxVersionDefault(groups);
        Map<String, Boolean> result = Maps.newHashMap();
        // A number with no enabled version in the groups gets no entry in the result.
        tempNums.forEach(n -> {
            if (maxVersionDefault.get(n) != null) {
                boolean isDefaultHasAuth = maxVersionDefault.get(n);
                boolean isFilter = isFilter(n, isDefaultHasAuth, notHasAuthTmpNums, groupNotHasAuthTempNums, allTempNums);
                result.put(n, isFilter);
            }
        });
        return result;
    }


    /**
     * 获取真实位置信息
     *
     * @param spmodel
     * @param r
     * @param c
     * @return
     */
    public static PositionInfo getPositionInfo (SpreadManager spmodel, int r, int c) {
        // Converts the cell to a position string, passing the column before the row to xy2Pos, and
        // tests it as a one-cell range against each area. The first area that contains it is
        // returned, or null if none does.
        PositionInfo base = null;
        String position = ExcelUtils.xy2Pos(c,r);
        for(PositionInfo positionInfo : spmodel.getAreaManager().getPostionInfoSet()){
            String spreadArea = positionInfo.getAreaRange();
            if(SpreadAreaUtil.isInArea(position + ":" + position, spreadArea)){
                base = positionInfo;
                break;
            }
        }
        return base;
    }

    /**
     * True when the cell lies in an area whose header cell, in the same column on the row index
     * just before the area's start position, carries an ext_col user object equal to the entity
     * dimension number. A cell outside every area, or a negative header row index, gives false.
     * Only the first sheet is read.
     */
    public static boolean isExtEntity (SpreadManager spmodel, int r, int c) {
        PositionInfo po = getPositionInfo(spmodel, r, c);
        if (po != null) {
            int headrow = ExcelUtils.pos2Y(po.getAreaRange().split(":")[0]) -1;
            if (headrow >= 0)
                return  DimTypesEnum.ENTITY.getNumber()
                        .equals(spmodel.getBook().getSheet(0).getCell(headrow, c).getUserObject("ext_col"));
        }
        return false;
    }


    /**
     * Submits one task per template id to the template-link update thread pool and returns without
     * waiting. Each task loads the model through getTempModel, rebuilds the spread from its report
     * data and calls saveTemplateMemberInfo, which logs its own failures.
     */
    public static void updateTemplateMemberInfos(Collection<Long> templateIds) {
        for(Long id : templateIds){
            ThreadPoolService.runInUpdateTemplateLinkInfoThread(()->{
                TemplateModel template = TemplateUtil.getTempModel(id);
                SpreadManager sm = JsonSerializerUtil.toSpreadManager(template.getRptData());
                saveTemplateMemberInfo(template, sm);
            });
        }

    }

    /**
     * 保存模板部分成员信息
     *
     * @param template 模板
     * @param sm       页签信息
     */
    public static void saveTemplateMemberInfo(TemplateModel template, SpreadManager sm) {
        try {
            // Four guards return without writing anything: a template not stored by dimension, one
            // with no area ranges, a type other than fixed or dynamic, and a spread with no
            // unextended area.
            if (!template.isSaveByDim()) {
                //非按维度存储的报表数据不全，不能做数据保存
                return;
            }
            if (template.getAreaRangeEntries().isEmpty()) {
                //未设置区域设置时不计算最末级
                return;
            }
            int type = template.getTemplateType();
            if (type != TemplateTypeEnum.FIX.getType() && type != TemplateTypeEnum.DYNA.getType()) {
                //非动态和按格式取数模板不计算
                return;
            }
            // The first unextended area decides which area range supplies the row and column
            // dimensions below.
            PositionInfo positionInfo = sm.getFirstUnExtendInfo();
            if (positionInfo == null) {
                return;
            }
            long templateId = template.getId();
            QFilter filter = new QFilter("template", "=", templateId);
            // Each template has at most one member-info header. It is loaded together with its
            // entries so that they can be replaced.
            DynamicObject memberInfo = BusinessDataServiceHelper.loadSingle("bcm_templatemember",
                    "memberInfoId,pageviewdim,pageviewmember," +
                            "rowcolinfo,rowcolinfo.dimension,rowcolinfo.member,rowcolinfo.isfloat", filter.toArray());
            boolean isNew = false;
            // A new header gets its generated global id here, because the chunked path later
            // inserts the header by SQL under that id.
            if (memberInfo == null) {
                memberInfo = BusinessDataServiceHelper.newDynamicObject("bcm_templatemember");
                memberInfo.set("modelid", template.getModelId());
                memberInfo.set("template", templateId);
                memberInfo.set("id", GlobalIdUtil.genGlobalLongId());
                isNew = true;
            }
            long memberInfoId = memberInfo.getLong("id");
            StringBuilder pageViewDim = new StringBuilder();
            StringBuilder pageViewMember = new StringBuilder();
            // Each viewpoint dimension contributes exactly one member; page dimensions follow in
            // their list order.
            template.getViewPointDimensionEntries().forEach(e -> {
                pageViewDim.append(e.getDimension().getNumber()).append("|");
                pageViewMember.append(e.getMember().getNumber()).append("|");
            });
            template.getPageDimensionEntries().forEach(e -> {
                pageViewDim.append(e.getDimension().getNumber()).append("|");
                List<Member> members = e.getMembers();
                // An empty page member list still writes the placeholder null, so the member
                // string keeps one slot per dimension.
                if (members.isEmpty()) {
                    //POV维度成员不可能为空
                    pageViewMember.append("null").append("@");
                }
                // Members of one page dimension are joined with @, and a scope other than 10 is
                // appended after #. Example: viewpoint A=a1 and page B with b1 (scope 10) and b2
                // (scope 5) give dims A|B| and members a1|b1@b2#5@; deleting the last @ and adding
                // | yields a1|b1@b2#5|.
                members.forEach(m -> {
                    if (m.getScope() != 10) {
                        pageViewMember.append(m.getNumber()).append("#").append(m.getScope());
                    } else {
                        pageViewMember.append(m.getNumber());
                    }
                    pageViewMember.append("@");
                });
                // Drops the trailing @ of the last member; with an empty member list this removes
                // the @ after null.
                pageViewMember.deleteCharAt(pageViewMember.length() - 1);
                pageViewMember.append("|");
            });
            //剪掉多余竖线
            String dimString = pageViewDim.length() == 0 ? null : pageViewDim.substring(0, pageViewDim.length() - 1);
            // At this point both strings end with |, so the last character is cut; with no
            // dimensions at all, both values become null. The example above becomes A|B and
            // a1|b1@b2#5.
            String member = pageViewMember.length() == 0 ? null : pageViewMember.substring(0, pageViewMember.length() - 1);
            memberInfo.set("pageviewdim", dimString);
            memberInfo.set("pageviewmember", member);
            // The parameter order matches the SQL used later: the insert takes id, model,
            // template, dims and members, while the update takes dims, members, then the header
            // id.
            Object[] param;
            if (isNew) {
                param = new Object[]{memberInfoId, template.getModelId(), templateId, dimString, member};
            } else {
                param = new Object[]{dimString, member, memberInfoId};
            }
            // Existing entries are cleared and fully rebuilt on every call.
            DynamicObjectCollection entrys = memberInfo.getDynamicObjectCollection("rowcolinfo");
            entrys.clear();
            StringBuilder rowColDim = new StringBuilder();
            // Appends the row and then the column dimension numbers of the matching area range,
            // each followed by |.
            for (AreaRangeEntry rangeEntry : template.getAreaRangeEntries()) {
                if (rangeEntry.getAreaRange().equals(positionInfo.getAreaRange())) {
                    rangeEntry.getRowDimEntries().forEach(e -> rowColDim.append(e.getDimension().getNumber()).append("|"));
                    rangeEntry.getColDimEntries().forEach(e -> rowColDim.append(e.getDimension().getNumber()).append("|"));
                    break;
                }
            }
            // If no area range matched the position, rowColDim is empty, substring throws, and the
            // outer catch logs the error, so nothing is saved.
            String dim = rowColDim.substring(0, rowColDim.length() - 1);
            List<String> members = new ArrayList<>(10);
            Sheet sheet = sm.getBook().getSheet(0);
            final StringBuilder temp = new StringBuilder();
            // Each multidimensional data cell holding a KEY_DIM_FLAG list yields one entry: its
            // members joined by #, so m1, m2 and m3 become m1#m2#m3. The shared builder is reset
            // for every cell.
            sheet.iteratorCells(c -> {
                if (c.isMdDataDomain() && c.getUserObject("KEY_DIM_FLAG") != null) {
                    temp.setLength(0);
                    List<DimMember> dimMembers = (List<DimMember>) c.getUserObject("KEY_DIM_FLAG");
                    dimMembers.forEach(m -> temp.append(m).append("#"));
                    members.add(temp.substring(0, temp.length() - 1));
                }
            });
            members.forEach(m -> {
                DynamicObject entry = entrys.addNew();
                entry.set("id", GlobalIdUtil.genGlobalLongId());
                entry.set("dimension", dim);
                entry.set("member", m);
            });

            // Dynamic templates get one extra entry flagged isfloat, carrying the dimension string
            // but no member.
            if (type == TemplateTypeEnum.DYNA.getType()) {
                DynamicObject entry = entrys.addNew();
                entry.set("id", GlobalIdUtil.genGlobalLongId());
                entry.set("dimension", dim);
                entry.set("isfloat", 1);
            }
            //entry语句超5000部分save
            if (entrys.size() > SAVESIZE) {
                // The chunk count is a ceiling division: 12001 entries give 12001/5000 = 2, plus 1
                // for the remainder, so the slices are 0-5000, 5000-10000 and 10000-12001, with
                // the last end clamped to the size.
                int start = 0;
                int end = SAVESIZE;
                int part = entrys.size() / SAVESIZE;
                if (entrys.size() % SAVESIZE != 0) {
                    part += 1;
                }
                //删除原分录
                deleteOldEntry(memberInfoId);
                // Old entry rows of the header were deleted just before this loop, because the
                // chunks are saved on their own rather than through the header's collection.
                for (int i = 0; i < part; i++) {
                    if (end > entrys.size()) {
                        end = entrys.size();
                    }
                    List<DynamicObject> saveList = entrys.subList(start, end);
                    // Entries are written directly under their own type; updateFid then points
                    // each saved row at the header id.
                    BusinessDataWriter.save(entrys.getDynamicObjectType(), saveList.toArray(new DynamicObject[0]));
                    List<Object[]> params = new ArrayList<>(SAVESIZE);
                    saveList.forEach(obj -> {
                        Object[] p = new Object[2];
                        p[0] = memberInfoId;
                        p[1] = obj.getLong("id");
                        params.add(p);
                    });
                    updateFid(params);
                    start += SAVESIZE;
                    end += SAVESIZE;
                }
                // After all chunks are written, the header row is inserted or updated by SQL with
                // the params prepared earlier.
                if (isNew) {
                    saveMemberInfo(param);
                } else {
                    updateMemberInfo(param);
                }
            } else {
                // Up to SAVESIZE entries, the header and its entries are written together in one
                // call.
                BusinessDataWriter.save(memberInfo.getDataEntityType(), new Object[]{memberInfo});
            }
        } catch (Exception e) {
            // Any exception is logged with the template number and not rethrown, so callers and
            // pool tasks carry on.
            log.error("TemplateUtil-saveTemplateMemberInfo: " + template.getNumber(), e);
        }
    }

    /**
     * 更新分录表fid
     *
     * @param params
     */
    private static void updateFid(List<Object[]> params) {
        // Each parameter pair holds the header id and then the entry id, matching the set and
        // where placeholders; a null or empty list runs nothing.
        String updateSql = "update t_bcm_template_areamember set fid = ? where fentryid = ?";
        if (params != null && params.size() > 0) {
            DB.executeBatch(DBRoute.of("bcm"), updateSql, params);
        }
    }

    /**
     * 删除旧分录数据
     *
     * @param fid
     */
    private static void deleteOldEntry(Long fid) {
        // Removes every entry row of one header; the id is a Long concatenated into the statement.
        String deleteSql = "delete from t_bcm_template_areamember where fid = " + fid;
        DB.execute(DBRoute.of("bcm"), deleteSql);
    }

    /**
     * 更新模板基础成员信息，新增记录
     *
     * @param param 参数
     */
    private static void saveMemberInfo(Object[] param) {
        // Expects the five-value array built for a new header, in the column order of the insert.
        String sql = "insert into t_bcm_template_basemember (fid,fmodelid,ftemplateid,fpageviewdim,fpageviewmember) values (?,?,?,?,?)";
        if (param != null && param.length > 0) {
            DB.execute(DBRoute.of("bcm"), sql, param);
        }
    }

    /**
     * 更新模板基础成员信息
     *
     * @param param 参数
     */
    private static void updateMemberInfo(Object[] param) {
        // Expects dims, members, then the header id, in placeholder order.
        String sql = "update t_bcm_template_basemember set fpageviewdim = ?,fpageviewmember = ? where fid = ?";
        if (param != null && param.length > 0) {
            DB.execute(DBRoute.of("bcm"), sql, param);
        }
    }

    /**
     * 获取维度名称
     *
     * @param modelId
     * @param dimNum
     * @return
     */
    public static String getDimName(Long modelId, String dimNum) {
        // Returns the dimension's name from the model's dimension map, or throws KDBizException
        // naming the number when the model has no such dimension.
        Map<String, DynamicObject> map = MemberReader.getDimDyoByModelId(modelId);
        DynamicObject object = map.get(dimNum);
        String name = dimNum;
        if(Objects.nonNull(object)){
            name = object.getString("name");
        }else {
            throw new KDBizException(String.format("getDimName_dimNum 【%s】 not exit",dimNum));
        }
        return name;
    }

    /**
     * 添加模板页面维度成员权限过滤
     *
     * @param dimNum
     * @param dimId
     * @param tm
     * @return
     */
    public static QFilter getTemplatePageMemberFilter(String dimNum, long dimId, TemplateModel tm) {
        // Builds model = id, ANDed with an OR of member-range filters taken from the template's
        // settings for dimNum, and further ANDed with the user's permission filter when the user
        // is not model manager.
        long modelId = tm.getModelId();
        QFilter modelFilter = new QFilter("model", "=", tm.getModelId());
        boolean isHit = false; //是否命中页面维度设置，POV优先级高
        List<QFilter> qFilters = new ArrayList<>(16);

        // The member entity name for the dimension number feeds every range item and the
        // permission filter.
        String entityName = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        // 添加页面维度成员
        for (PageDimensionEntry pde : tm.getPageDimensionEntries()) {
            // Each page member adds one range filter built from its scope; only the first page
            // entry for the dimension is used.
            if (pde.getDimension().getNumber().equals(dimNum)) {
                for (Member member : pde.getMembers()) {
                    qFilters.add(new MembRangeItem(entityName, member.getId(), member.getNumber(), member.getScope(), false, modelId).buildFilterByScope());
                    // isHit becomes true only if the page entry has at least one member, so an
                    // entry with no members lets the page-property settings apply instead.
                    isHit = true;
                }
                break;
            }
        }
        // 添加页面维度属性成员过滤
        if (!isHit) {
            // Page property ranges apply only when no page member matched, and their range items
            // are built in property mode.
            for (PageDimPropEntry pagePropEntry : tm.getPagePropEntries()) {
                if (pagePropEntry.getDimension().getNumber().equals(dimNum)) {
                    for (MembProperty membProperty : pagePropEntry.getAllMembProperties()) {
                        qFilters.add(new MembRangeItem(entityName, membProperty.getId(), membProperty.getNumber(),membProperty.getScope(), true, modelId).buildFilterByScope());
                    }
                    break;
                }
            }
        }
        // 添加过滤方案维度成员过滤
        for (FilterDimensionEntry filterDimensionEntry : tm.getFilterDimensionEntries()) {
            // Filter-scheme members are always added, whether or not page members or properties
            // matched, and are OR-ed with them.
            if (filterDimensionEntry.getDimension().getNumber().equals(dimNum)) {
                for (Member member : filterDimensionEntry.getMembers()) {
                    qFilters.add(new MembRangeItem(entityName, member.getId(), member.getNumber(), member.getScope(),false, modelId).buildFilterByScope());
                }
                break;
            }
        }
        //构建过滤条件
        if(CollectionUtils.isNotEmpty(qFilters)){
            // The first filter becomes the accumulator and the others are OR-ed into it, so that
            // first QFilter object is modified. With no range at all, only the model condition
            // remains.
            QFilter memFilter = null;
            for (QFilter qFilter : qFilters) {
                if (memFilter == null) {
                    memFilter = qFilter;
                } else {
                    memFilter.or(qFilter);
                }
            }
            if(memFilter != null){
                modelFilter.and(memFilter);
            }
        }
        // 非模型管理员，需要维度成员权限过滤
        if (!MemberPermHelper.isModelManager(modelId)) {
            // A null permission filter adds no restriction.
            QFilter hasPermFilter = PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(dimId, entityName, "id");
            if (hasPermFilter != null) {
                modelFilter.and(hasPermFilter);
            }
        }
        return modelFilter;
    }


    /**
     * 根据模板id 批量获取模板
     *
     * @param templateIds
     * @return
     */
    public static List<TemplateModel> batchGetTemplateModel(List<Long> templateIds, Long modelId, boolean isSimpleModel) {
        // Uses two strategies. For simple models, a shared map under the common-cache key
        // queryTemplateList holds every simple TemplateModel loaded so far, whatever its model.
        // For full models, each id is looked up in the TemplateModelReadCache memory cache, then
        // the application cache. Ids found nowhere are loaded from the database and cached by
        // queryTemplateModels. An empty id list returns an empty list.
        List<TemplateModel> templateModelList = new ArrayList<>(16);
        Map<Long, TemplateModel> queryTemplateMap = new HashMap<>(16);
        if (!templateIds.isEmpty()) {
            List<Long> notCacheId = new ArrayList<>(16);
            // flag stays true only while the shared map already covers every requested id; once it
            // is false, the shared map is written back at the end.
            AtomicBoolean flag = new AtomicBoolean(true);
            if (isSimpleModel) {
                // When getOrLoad runs the loader, all requested ids are loaded from the database
                // and returned as the new map, and flag is cleared.
                queryTemplateMap.putAll((Map) GlobalCacheServiceHelper.getCommonCache().getOrLoad("queryTemplateList", () -> {
                    Map<Long, TemplateModel> queryTemplateCache = new HashMap<>(templateIds.size());
                    queryTemplateModels(modelId, templateIds, templateModelList, true);
                    templateModelList.forEach(e -> queryTemplateCache.put(e.getId(), e));
                    flag.set(false);
                    return queryTemplateCache;
                }));

                // When the map came from the cache, each id it lacks is tried in the application
                // cache under the report cache key and added on a hit; misses are queued for a
                // database load. Either way flag is cleared, so the map is replaced later.
                if (flag.get()) {
                    templateIds.forEach(k -> {
                        if (!queryTemplateMap.containsKey(k)) {
                            String templateSerial = AppCacheServiceHelper.get(ReportRedisCache.getAppCacheKey(k), String.class);
                            if (StringUtils.isNotEmpty(templateSerial)) {
                                TemplateModel t = (TemplateModel) ObjectSerialUtil.deSerializedBytes(templateSerial);
                                templateModelList.add(t);
                                queryTemplateMap.put(k, t);
                            } else {
                                notCacheId.add(k);
                            }
                            flag.set(false);
                        }
                    });
                }
            } else {
                //缓存中获取模板
                for (Long templateId : templateIds) {
                    String templateIdStr = templateId.toString();
                    //优先从内存获取TemplateModel
                    TemplateModel tm = (TemplateModel) GlobalCacheServiceHelper.getCache(CacheTypeEnum.TemplateModelReadCache).getIfPresent(templateIdStr);
                    if (tm == null) {
                        // Then the application cache; a hit is also put into the memory cache for
                        // later calls.
                        String templateSerial = AppCacheServiceHelper.get(templateIdStr, String.class);
                        if (StringUtils.isNotEmpty(templateSerial)) {
                            tm = (TemplateModel) ObjectSerialUtil.deSerializedBytes(templateSerial);
                            GlobalCacheServiceHelper.getCache(CacheTypeEnum.TemplateModelReadCache).put(templateIdStr, tm);
                        }
                    }
                    if (tm != null) {
                        templateModelList.add(tm);
                    } else {
                        notCacheId.add(templateId);
                    }
                }
            }

            // Loads only what no cache held; an empty list makes the call do nothing.
            queryTemplateModels(modelId, notCacheId, templateModelList, isSimpleModel);

            if (!flag.get()) {
                if (!notCacheId.isEmpty()) {
                    // Freshly loaded simple models are merged into the shared map before it
                    // replaces the cached copy.
                    templateModelList.forEach(e -> {
                        if (notCacheId.contains(e.getId())) {
                            queryTemplateMap.put(e.getId(), e);
                        }
                    });
                }
                GlobalCacheServiceHelper.getCommonCache().replaceCache("queryTemplateList", queryTemplateMap);
            }
        }

        // Simple-model results come from the shared map filtered to the requested ids, so they do
        // not follow the input order. Full-model results keep list order: cache hits in request
        // order, then database loads.
        return isSimpleModel ? queryTemplateMap.values().stream().filter(e -> templateIds.contains(e.getId())).collect(Collectors.toList()) : templateModelList;
    }


    /**
     * Converts loaded template rows into TemplateModel objects, appends them to templateModelList
     * and, when isNeedCache is set, writes each one to the caches. Before the loop, the data
     * needed during conversion is fetched in bulk and published in ThreadCache; the three keys are
     * removed after the loop.
     */
    public static void transferDynaObj2Model(long modelId, DynamicObject[] dynas, List<Long> notCacheId, List<TemplateModel> templateModelList, boolean isSimpleModel, boolean isNeedCache) {
        //先集中读取模板的权限分类信息
        Map<Long, DynamicObject> permissionClassMap = new HashMap<>(16);
        // Permission-class links of the templates in notCacheId, keyed by template id; if an id
        // has several links, the last one read wins.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("entityname", "=", "bcm_templateentity");
        qFilter.and("entityid", "in", notCacheId);
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_permclass_entity", "permclass.id,entityname,permclass,entityid", qFilter.toArray());
        if (load.length > 0) {
            Arrays.stream(load).forEach(dynamicObject1 -> permissionClassMap.put(dynamicObject1.getLong("entityid"), dynamicObject1));
        }
        //一次性将需要的维度成员读出来，存入map中,减少数据库间读，在查询高级过滤的时候使用
        Map<String, Set<Long>> memberMap = new HashMap<>(16);
        Set<Long> dpMemberIds = new HashSet<>(16);

        // Member ids from page and viewpoint entries are grouped by the dimension's membermodel
        // entity name, so each entity is queried once. Filter entries with a property set
        // contribute property-value ids instead.
        for (DynamicObject dyna : dynas) {
            DynamicObjectCollection entries = dyna.getDynamicObjectCollection("pagemembentry");
            for (DynamicObject entry : entries) {
                DynamicObject dim = entry.getDynamicObject("pagedimension");
                Long memId = entry.getLong("pagemembid");
                memberMap.computeIfAbsent(dim.getString("membermodel"), k -> new HashSet<>()).add(memId);
            }
            DynamicObjectCollection viePointEntries = dyna.getDynamicObjectCollection("viewpointmembentry");
            for (DynamicObject entry : viePointEntries) {
                DynamicObject dim = entry.getDynamicObject("viewdimension");
                Long memId = entry.getLong("viewmembid");
                memberMap.computeIfAbsent(dim.getString("membermodel"), k -> new HashSet<>()).add(memId);
            }

            DynamicObjectCollection filtermembentry = dyna.getDynamicObjectCollection("filtermembentry");
            filtermembentry.forEach(e -> {
                if (e.getDynamicObject("filtermemproperty") != null) {
                    dpMemberIds.add(e.getLong("filtermembid"));
                }
            });
        }
        Map<String, DynamicObject> memMap = new HashMap<>(memberMap.size());
        String selectFields = "id,name,number";

        //一次拿出来，多次使用，减少数据库间读次数
        for (Map.Entry<String, Set<Long>> entry : memberMap.entrySet()) {
            // Each member is stored under entity|id, for example bcm_entitymembertree|123, so one
            // map serves every entity.
            Map<Object, DynamicObject> memCollMap = BusinessDataServiceHelper.loadFromCache(entry.getKey(), selectFields, new QFilter[]{new QFilter("id", "in", entry.getValue())});
            memCollMap.forEach((k, v) -> memMap.put(entry.getKey() + "|" + v.getLong("id"), v));

        }
        // Defined-property values are published only when some filter entry needs them.
        if (!dpMemberIds.isEmpty()) {
            selectFields = "id,name,number,propertyid";
            DynamicObject[] dpDynamicCollection = BusinessDataServiceHelper.load("bcm_definedpropertyvalue", selectFields, new QFilter[]{new QFilter("id", "in", dpMemberIds)});
            Map<Long, DynamicObject> dpDyo = new HashMap<>(16);
            if (dpDynamicCollection != null) {
                Arrays.stream(dpDynamicCollection).forEach(dyo -> dpDyo.put(dyo.getLong("id"), dyo));
            }
            ThreadCache.put("dim_mem_dp_filtermem", dpDyo);

        }
        ThreadCache.put("template_dis_permclass", permissionClassMap);
        ThreadCache.put("template_dim_mem", memMap);
        TemplateModel templateRef;
        for (DynamicObject dynamicObject : dynas) {
            // Simple models are built with the simple loader and cached only in the application
            // cache under the report cache key. Full models are built immutable and cached both in
            // the application cache under the bare id and in the memory cache.
            if (isSimpleModel) {
                templateRef = new TemplateModel();
                templateRef.loadDynaObj2SimpleModel(dynamicObject);
                if (isNeedCache) {
                    AppCacheServiceHelper.put(ReportRedisCache.getAppCacheKey(templateRef.getId()), ObjectSerialUtil.toByteSerialized(templateRef));
                }
            } else {
                templateRef = TemplateModel.genImmutableModel(dynamicObject);

                if (isNeedCache) {
                    AppCacheServiceHelper.put(dynamicObject.getString("id"), ObjectSerialUtil.toByteSerialized(templateRef));
                    GlobalCacheServiceHelper.getCache(CacheTypeEnum.TemplateModelReadCache).put(dynamicObject.getString("id"), templateRef);
                }
            }
            templateModelList.add(templateRef);
        }
        // These ThreadCache entries exist only for the duration of this conversion.
        ThreadCache.remove("dim_mem_dp_filtermem");
        ThreadCache.remove("template_dis_permclass");
        ThreadCache.remove("template_dim_mem");

    }


    /**
     * Does nothing for an empty list. Simple models load only the simple select list, ordered by
     * createtime, while full models load complete entities; the results are always cached.
     */
    private static void queryTemplateModels(long modelId, List<Long> notCacheId, List<TemplateModel> templateModelList, boolean isSimpleModel) {
        if (!notCacheId.isEmpty()) {
            DynamicObject dynas[];
            if (isSimpleModel) {
                dynas = BusinessDataServiceHelper.load("bcm_templateentity", TemplateModel.getSimpleModelSeleter(), new QFilter[]{new QFilter("id", "in", notCacheId)}, "createtime");
            } else {
                dynas = BusinessDataServiceHelper.load(notCacheId.toArray(), MetadataServiceHelper.getDataEntityType("bcm_templateentity"));
            }
            transferDynaObj2Model(modelId, dynas, notCacheId, templateModelList, isSimpleModel, true);
        }
    }

    /**
     * 获取维度成员缓存
     *
     * @param key
     * @return
     */
    public static Map<String, DynamicObject> getMemCacheMap(String key) {
        // Returns the thread-cached map under key when it is a Map; otherwise it falls back to the
        // template_dim_mem member map, which is null outside transferDynaObj2Model.
        Object o = ThreadCache.get(key);
        if (o instanceof Map) {
            return (Map) o;
        }
        return (Map) ThreadCache.get("template_dim_mem");
    }

    /**
     * 组合排序字段
     *
     * @param isTemplate
     * @return
     */
    public static String getListEntryOrderBy(boolean isTemplate) {
        // Template lists sort by sequence and number, then newest version first; report lists sort
        // by organization longnumber, template sequence and number, then cycle table sequence.
        return isTemplate ? "sequence,number,versionnumber desc" : "entity.longnumber,template.sequence,template.number,cycletable.sequence";
    }


    /**
     * 为主界面左侧的组织树填充报表状态
     *
     * @param params 参数
     * @param root   树根节点
     * @return 填充了报表状态的树节点ID
     */
    public static Set<String> fillReportStatus(RightVersionTemplateParams params, OrgTreeNode root) {
        // The returned set holds the ids of tree nodes whose label received a status.
        Set<String> treeIds = new HashSet<>(16);
        Set<Long> orgIds = params.getOrgIds();
        // With no organizations given, the root and all its descendants are collected and written
        // back into params, so the set from params must be a mutable set, not null.
        if (CollectionUtils.isEmpty(orgIds)) {
            orgIds.add(LongUtil.toLong(root.getId()));
            collectOrgIds(root, orgIds);
            params.setOrgIds(orgIds);
        }
        Map<String, ReportEditStatus> result = new HashMap<>(16);
        String modelNum = MemberReader.findModelNumberById(params.getModelId());
        // Results are re-keyed from organization id to number, because the tree nodes are matched
        // by number.
        getCommitReportCount(params).forEach((k, v) -> result.put(BcmThreadCache.findNodeById(modelNum, DimTypesEnum.ENTITY.getNumber(), k).getNumber(), v));
        fillReportStatusToOrgTreeNode(result, root, treeIds);
        return treeIds;

    }


    private static void fillReportStatusToOrgTreeNode(Map<String, ReportEditStatus> result, OrgTreeNode root, Set<String> treeIds) {
        // Walks the tree depth-first. The label is " committed/all", for example " 3/10"; if the
        // node already carries a label, that text is replaced in the name, so repeated calls do
        // not stack labels. A node with no status keeps its name, but its children are still
        // visited.
        ReportEditStatus editStatus = result.get(root.getNumber());
        if (editStatus != null) {
            String name = root.getName();
            String reportEditStatus = root.getReportEditStatus();
            root.setReportEditStatus(" " + editStatus.getCommitTemplates().size() + "/" + editStatus.getAllReportCount());
            if (StringUtils.isNotEmpty(reportEditStatus)) {
                name = name.replace(reportEditStatus, root.getReportEditStatus());
            } else {
                name = name + root.getReportEditStatus();
            }
            root.setName(name);
            treeIds.add(root.getId());
        }
        root.getChildren().forEach(e -> {
            fillReportStatusToOrgTreeNode(result, (OrgTreeNode) e, treeIds);
        });
    }


    private static void collectOrgIds(ITreeNode<Object> root, Set<Long> orgIds) {
        // Adds the id of every descendant; recursion stops at leaves.
        root.getChildren().forEach(e -> {
            orgIds.add(LongUtil.toLong(e.getId()));
            if (!e.isLeaf()) {
                collectOrgIds(e, orgIds);
            }
        });
    }

    /**
     * 返回不考虑版本的有权有提交的模板信息
     *
     * @param params 参数
     * @return
     */
    public static Map<Long, ReportEditStatus> getCommitReportCount(RightVersionTemplateParams params) {
        // Runs in order: build one status per organization, drop organizations without permission,
        // list candidate templates, drop templates dispensed to no organization, file existing
        // reports by status, resolve template versions, drop templates failing cross permission,
        // then let filterTemplateToResult add or remove templates per organization. Each early
        // return gives the statuses built so far.
        long modelId = params.getModelId();

        Map<Long, Long> curMap = new HashMap<>(16);
        Set<Long> currencyIds = new HashSet<>(16);
        Map<Long, ReportEditStatus> resultMap = new HashMap<>(16);
        //组织为空即返回所有树节点时候
        Set<Long> orgIds = fillOrgAndCurrencyData(params, curMap, currencyIds, resultMap);
        // Permission checks are skipped when params say so or when the user has root permission in
        // the model.
        boolean isNeedCheckPerm = !params.isUnCheckUserPerm() && !MemberPermHelper.ifUserHasRootPermByModel(params.getUserId(), Long.toString(modelId));
        if (isNeedCheckPerm) {
            // If no permitted organization remains, the statuses already built for all
            // organizations are returned as they are.
            orgIds = filterOrgPerm(params, orgIds);
            if (CollectionUtils.isEmpty(orgIds)) {
                return resultMap;
            }
        }
        Set<String> numbers = new HashSet<>(16);
        //获取用户有权限的，没有提交状态的模板
        Set<Long> templateIds = getAllTemplates(params, numbers);

        boolean needCheckTplDisOrg = !params.isUnCheckTplDisOrg();
        Map<Long, Set<Long>> template2OrgMapOfDispense = new HashMap<>(16);
        if (needCheckTplDisOrg) {
            //按组织分发过滤模板，模板只分发给某部分组织的，则不属于分发范围的组织提交状态为未发布
            template2OrgMapOfDispense = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelId, new HashSet<>(templateIds), orgIds);
            // Templates whose dispense set for these organizations is empty are removed; templates
            // absent from the map stay.
            for (Map.Entry<Long, Set<Long>> entry : template2OrgMapOfDispense.entrySet()) {
                if (CollectionUtils.isEmpty(entry.getValue())) {
                    templateIds.remove(entry.getKey());
                }
            }
        }

        //初始化提交记录中存在的记录
        fillReportStatusToResult(orgIds, currencyIds, params, resultMap, curMap, templateIds, numbers);
        //除去空模板
        if (CollectionUtils.isEmpty(templateIds)) {
            return resultMap;
        }
        List<Long> removeTemplates = new ArrayList<>(16);
        //获取要提交的模板id
        Map<Long, Long> source2Right = getRightTplIdByVersioned(modelId, params.getYearId(), params.getPeriodId(), templateIds);
        // The map's values replace templateIds, so from here on the ids are the versions valid for
        // the chosen year and period, and templates with no valid enabled version drop out.
        templateIds = new HashSet<>(source2Right.values());
        List<Long> noCatalogPermIds = new ArrayList<>(16);
        if (isNeedCheckPerm) {
            if (!templateIds.isEmpty()) {
                List<Long> tids = Lists.newArrayList(templateIds);
                // tids is filtered in place, and noCatalogPermIds receives the catalog ids without
                // permission, which filterTemplateToResult uses later.
                TemplatePermCrossUtil.filterNoPermTemplateByUserPermCross(tids, modelId, noCatalogPermIds, params.isQuery(), params.getUserId());
                if (CollectionUtils.isEmpty(tids)) {
                    return resultMap;
                }
                templateIds.forEach(id -> {
                    if (!tids.contains(id)) {
                        removeTemplates.add(id);
                    }
                });
                // Removed templates are also taken out of every organization's status lists, so
                // the counts match the remaining templates.
                if (!removeTemplates.isEmpty()) {
                    templateIds = tids.stream().collect(Collectors.toSet());
                    resultMap.forEach((k, v) -> v.filterTemplates(removeTemplates));
                }
            }
        }
        if (CollectionUtils.isEmpty(templateIds)) {
            return resultMap;
        }
        filterTemplateToResult(resultMap, template2OrgMapOfDispense, params, templateIds, noCatalogPermIds, curMap);

        return resultMap;

    }

    /**
     * 根据模板所属模板目录权限以及管理员权限组织获取相应模板
     *
     * @param params
     * @return
     */
    private static Set<Long> getAllTemplates(RightVersionTemplateParams params, Set<String> numbers) {
        // The common template filter is narrowed to the template ids in params when they are
        // given. Their numbers are collected into numbers by a separate query by id, model and
        // common type, so the report query can match any version by number.
        Set<Long> templateIds = new HashSet<>(16);
        Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();
        QFilter qFilter = TemplatePermCrossUtil.getCommonTemplateQfilter(params.isQuery(), params.getModelId(), false);
        if (CollectionUtils.isNotEmpty(params.getTemplateIds())) {
            QFilter idQfilter = new QFilter("id", "in", params.getTemplateIds());
            idQfilter.and("model", "=", params.getModelId());
            idQfilter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
            QueryServiceHelper.query("bcm_templateentity", "id,number", new QFilter[]{idQfilter})
                    .forEach(e -> numbers.add(e.getString(getDTProperty(form2key2DTProps, "bcm_templateentity", "number", e))));
            qFilter.and("id", "in", params.getTemplateIds());
        }
        form2key2DTProps.clear();
        QueryServiceHelper.query("bcm_templateentity", "id,number", qFilter.toArray()).forEach(e -> {
            long id = e.getLong(getDTProperty(form2key2DTProps, "bcm_templateentity", "id", e));
            templateIds.add(id);
        });
        return templateIds;
    }

    private static Set<Long> filterOrgPerm(RightVersionTemplateParams params, Set<Long> orgIds) {
        // Keeps the organizations on which the user has read or write permission in the entity
        // dimension.
        Long dimensionId = MemberReader.getDimensionIdByNum(params.getModelId(), DimTypesEnum.ENTITY.getNumber());
        return PermissionServiceImpl.getInstance(params.getModelId()).matchReadOrWritePermMembers(dimensionId, "bcm_entitymembertree", orgIds);
    }

    /**
     * True if any of the given nodes exists in the model and lies in the template's range for the
     * given member entity; an empty list gives false.
     */
    private static boolean isSpecialInnerRange(List<IDNumberTreeNode> nodes, String entity, TemplateModel model) {
        boolean flag = false;
        if (!nodes.isEmpty()) {
            flag = nodes.stream().anyMatch(c -> c != IDNumberTreeNode.NotFoundTreeNode && TemplateRangeService.isInnerRange(entity, model, c.getId()));
        }
        return flag;
    }

    /**
     * Applies per-template range checks, then per-organization checks, to the statuses in
     * resultMap. Templates that fail are filtered out of every list, and passing templates without
     * a report are recorded as unweave.
     */
    private static void filterTemplateToResult(Map<Long, ReportEditStatus> resultMap, Map<Long, Set<Long>> template2OrgMapOfDispense, RightVersionTemplateParams params, Set<Long> templateIds, List<Long> noCatalogPermIds, Map<Long, Long> curMap) {
        Long yearId = params.getYearId();
        Long scenarioId = params.getScenarioId();
        Long periodId = params.getPeriodId();
        String modelNum = MemberReader.findModelNumberById(params.getModelId());
        IDNumberTreeNode treeNode = BcmThreadCache.findNodeById(modelNum, DimTypesEnum.CURRENCY.getNumber(), params.getCurrencyId());
        // DC and EC are resolved to each organization's own currency, so for them the template's
        // currency range is checked per organization later instead of here.
        boolean isVarMember = Lists.newArrayList("DC", "EC").contains(treeNode.getNumber());
        List<TemplateModel> templateModels = new ArrayList<>(templateIds.size());
        List<Long> removeTemplates = new ArrayList<>(16);

        // A template whose year range contains the CurrentYear or LastYear member, or whose period
        // range contains CurrentPeriod or LastPeriod, also passes that check.
        IDNumberTreeNode currentYearNode = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.YEAR.getNumber(), "CurrentYear");
        IDNumberTreeNode lastYearNode = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.YEAR.getNumber(), "LastYear");
        List<IDNumberTreeNode> years = Lists.newArrayList(currentYearNode, lastYearNode);

        IDNumberTreeNode currentPeriodNode = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.PERIOD.getNumber(), "CurrentPeriod");
        IDNumberTreeNode lastPeriodNode = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.PERIOD.getNumber(), "LastPeriod");
        List<IDNumberTreeNode> periods = Lists.newArrayList(currentPeriodNode, lastPeriodNode);
        batchGetTemplateModel(templateIds.stream().collect(Collectors.toList()), params.getModelId(), true).forEach(o -> {
            boolean flag = false;
            // A template under a catalog without permission is rejected. Templates not stored by
            // dimension pass without range checks; the others must cover the year, scenario,
            // currency (unless DC or EC) and period.
            if (noCatalogPermIds.isEmpty() || !noCatalogPermIds.contains(o.getTemplateCatalog().getId())) {
                flag = !o.isSaveByDim() ? true : false;
                if (o.isSaveByDim()) {
                    if (TemplateRangeService.isInnerRange("bcm_fymembertree", o, yearId, true) || isSpecialInnerRange(years, "bcm_fymembertree", o)) {
                        if (TemplateRangeService.isInnerRange("bcm_scenemembertree", o, scenarioId, true)) {
                            if (isVarMember || !isVarMember && TemplateRangeService.isInnerRange("bcm_currencymembertree", o, treeNode.getId(), true)) {
                                if (TemplateRangeService.isInnerRange("bcm_periodmembertree", o, periodId, true) || isSpecialInnerRange(periods, "bcm_periodmembertree", o)) {
                                    flag = true;
                                }
                            }
                        }
                    }
                }
            }
            if (flag) {
                templateModels.add(o);
            } else {
                removeTemplates.add(o.getId());
            }
        });
        // Rejected templates are removed from every organization's lists.
        resultMap.forEach((k, v) -> v.filterTemplates(removeTemplates));
        templateModels.forEach(e -> {
            //只有按维度存储且过滤方案存在单位维度的模板，才考虑过滤卡片
            boolean flag = !e.isSaveByDim() || e.getFilterDimensionEntries().isEmpty() || !e.getFilterDimensionEntries().stream().anyMatch(fd -> DimTypesEnum.ENTITY.getNumber().equals(fd.getDimension().getNumber()));
            Set<Long> orgs = template2OrgMapOfDispense.get(e.getId());
            resultMap.forEach((k, v) -> {
                // Per organization: a template outside its entity view range is dropped for that
                // organization.
                boolean isInnerRange = TemplateRangeService.isViewInnerRange("bcm_entitymembertree", e, k);
                if (isInnerRange) {
                    boolean isExitRecord = v.getExitRecordTemplates().contains(e.getId());
                    // Only a template with an existing report for the organization, or one
                    // dispensed to it, is checked further; otherwise nothing changes for that
                    // pair.
                    if (isExitRecord || CollectionUtils.isNotEmpty(orgs) && orgs.contains(k)) {
                        boolean isContinue = true;
                        // For DC or EC, the template must cover either the selected currency
                        // member or the organization's own currency from curMap.
                        isContinue = isVarMember ? TemplateRangeService.isInnerRange("bcm_currencymembertree", e, treeNode.getId(), true) || (curMap.get(k) != null && TemplateRangeService.isInnerRange("bcm_currencymembertree", e, curMap.get(k), true)) : true;
                        if (isContinue) {
                            if (!flag) {
                                TemplateRangeService.RangeStatus status = new TemplateRangeService.RangeStatus();
                                TemplateRangeService.handleFilterDimRange(status, "bcm_entitymembertree", e, k, null);
                                TemplateRangeService.handleFilterPropRange(status, "bcm_entitymembertree", e, k, null);
                                isContinue = status.isInner();
                            }
                        }
                        // Passing templates without a report are added as unweave; failing
                        // templates that do have a report are filtered out.
                        if (isContinue) {
                            if (!isExitRecord) {
                                v.getUnweaveTemplates().add(e.getId());
                            }
                        } else if (isExitRecord) {
                            v.filterTemplate(e.getId());
                        }
                    }
                } else {
                    v.filterTemplate(e.getId());
                }

            });
        });
    }

    private static void fillReportStatusToResult(Set<Long> orgIdSet, Set<Long> currencyIds, RightVersionTemplateParams params, Map<Long, ReportEditStatus> result, Map<Long, Long> curMap, Set<Long> templateIds, Set<String> numbers) {
        // Existing reports for these organizations, currencies, year, period and scenario are
        // filed into each organization's status lists by report status.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_reportentity", "id,entity.id,entity.number,template.id,currency.id,reportstatus", getQfilter(orgIdSet, currencyIds, params, numbers).toArray());
        if (!dynamicObjects.isEmpty()) {
            dynamicObjects.forEach(e -> {
                long orgId = e.getLong("entity.id");
                // With one currency id every row counts; with several (the DC or EC case) a row
                // counts only when its currency is the one mapped to its organization.
                if (currencyIds.size() == 1 || curMap.get(orgId) != null && e.getLong("currency.id") == curMap.get(orgId)) {
                    ReportEditStatus reportEditStatus = result.get(orgId);
                    if (reportEditStatus != null) {
                        ReportStatusEnum statusEnum = ReportStatusEnum.getStatusEnumBy(e.getString("reportstatus"));
                        List<Long> ids = null;
                        // Statuses other than these five leave ids null, yet the template id is
                        // still added to templateIds.
                        if (ReportStatusEnum.WEAVING == statusEnum) {
                            ids = reportEditStatus.getWeavingTemplates();
                        } else if (ReportStatusEnum.COMPLETE == statusEnum) {
                            ids = reportEditStatus.getCompleteTemplates();
                        } else if (ReportStatusEnum.COMMIT == statusEnum) {
                            ids = reportEditStatus.getCommitTemplates();
                        } else if (ReportStatusEnum.BACK == statusEnum) {
                            ids = reportEditStatus.getBackTemplates();
                        } else if (ReportStatusEnum.BACKAPPLY == statusEnum) {
                            ids = reportEditStatus.getBackapplyTemplates();
                        }
                        long templateId = e.getLong("template.id");
                        // Duplicates are skipped, so a template is listed once per status per
                        // organization.
                        if (ids != null && !ids.contains(templateId)) {
                            ids.add(templateId);
                        }
                        templateIds.add(templateId);
                    }
                }
            });
        }
    }

    private static QFilter getQfilter(Set<Long> orgIdSet, Set<Long> currencyIds, RightVersionTemplateParams params, Set<String> numbers) {
        // Template numbers, when given, match any version of those templates.
        QFilter qFilter = new QFilter("model", "=", params.getModelId());
        qFilter.and("fyear", "=", params.getYearId());
        qFilter.and("period", "=", params.getPeriodId());
        qFilter.and("scene", "=", params.getScenarioId());
        qFilter.and("entity", "in", orgIdSet);
        qFilter.and("currency", "in", currencyIds);
        qFilter.and(getReportTypeFilter());
        if (CollectionUtils.isNotEmpty(numbers)) {
            qFilter.and("template.number", "in", numbers);
        }
        return qFilter;
    }

    /**
     * 普通报表类型过滤（报表类型为普通或为空）
     *
     * @return
     */
    public static QFilter getReportTypeFilter() {
        // Reports with an empty report type count as normal reports.
        return new QFilter("reporttype", "=", ReportType.NORMAL.index).or(new QFilter("reporttype", "=", ""));
    }

    private static Set<Long> fillOrgAndCurrencyData(RightVersionTemplateParams params, Map<Long, Long> curMap, Set<Long> currencyIds, Map<Long, ReportEditStatus> result) {
        long modelId = params.getModelId();
        // Fills currencyIds, curMap and one status per organization, and returns the organization
        // ids actually used.
        long currencyId = params.getCurrencyId();
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode curTreeNode = BcmThreadCache.findNodeById(modelNum, DimTypesEnum.CURRENCY.getNumber(), currencyId);
        // For DC or EC each organization uses its own currency member, so currencyIds and curMap
        // are filled per organization; otherwise only the selected currency is used and curMap
        // stays empty.
        boolean isDC = Lists.newArrayList("DC", "EC").contains(curTreeNode.getNumber());
        Set<Long> orgIdSet = new HashSet<>(16);
        if (!isDC) {
            currencyIds.add(currencyId);
        }
        MemberReader.getSomeNodeByDimNum(DimTypesEnum.ENTITY.getNumber(), modelNum, params.getOrgIds().stream().collect(Collectors.toList())).forEach(e -> {
            long id = e.getId();
            String currency = e.getCurrency();
            // A shared node is replaced by the organization it was copied from, and for DC or EC
            // its currency comes from that source node.
            if (e.isShare() && e.getCopyfromId() != null) {
                id = e.getCopyfromId();
                if (isDC) {
                    IDNumberTreeNode node = BcmThreadCache.findNodeById(modelNum, DimTypesEnum.ENTITY.getNumber(), id);
                    if (node != IDNumberTreeNode.NotFoundTreeNode) {
                        currency = node.getCurrency();
                    }
                }
            }
            long curId = curTreeNode.getId();
            if (isDC) {
                // The organization's currency number is resolved to a member; if it is not found,
                // the selected DC or EC member id is kept.
                IDNumberTreeNode treeNode = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.CURRENCY.getNumber(), currency);
                if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
                    curId = treeNode.getId();
                }
                curMap.put(id, curId);
                currencyIds.add(curId);
            }
            orgIdSet.add(id);
            // Each organization starts with an empty status carrying its own currency id.
            result.put(id, new ReportEditStatus(modelId, id, params.getScenarioId(), params.getYearId(), params.getPeriodId(), curId));

        });
        return orgIdSet;
    }

    /**
     * 主界面通过组织获取已提交模板的接口 返回有权限的，有提交状态的模板
     *
     * @param params 参数
     * @return key：组织ID，value：有权限的，有提交状态的模板ID
     */
    public static Map<Long, List<Long>> getRightVersionTemplateForOrgs(RightVersionTemplateParams params) {
        Map<Long, List<Long>> result = new HashMap<>(16);
        // Flattens each organization's status into the list of all its templates.
        getCommitReportCount(params).forEach((k, v) -> {
            result.put(k, v.getAllTemplates());
        });
        return result;
    }

    /**
     * 应用内获取模板模型，内存SystemCache-》本地查询-》持久化存储-》数据库加载
     *
     * @param templateId
     * @return
     */
    public static TemplateModel getTemplateModel(Object templateId) {
        String templateIdStr = templateId.toString();
        // The memory layer is consulted first; the loader runs only on a miss and checks the
        // application cache under the bare id before falling back to the database, storing the
        // serialized model on a database load.
        TemplateModel template = (TemplateModel) GlobalCacheServiceHelper.getImmutableTemplateModelOn(templateIdStr, () -> {
            String templateSerial = AppCacheServiceHelper.get(templateIdStr, String.class);
            DynamicObject templateDy = null;
            TemplateModel templateRef = null;
            if (StringUtils.isEmpty(templateSerial)) {
                // Loads the complete entity through TemplateDataProvider.
                templateDy = new TemplateDataProvider().query(templateId);
                templateRef = TemplateModel.genImmutableModel(templateDy);
                AppCacheServiceHelper.put(templateIdStr, ObjectSerialUtil.toByteSerialized(templateRef));
            } else {
                templateRef = (TemplateModel) ObjectSerialUtil.deSerializedBytes(templateSerial);
            }
            return templateRef;
        });
        return template;
    }

    /**
     * 移动调整分录
     *
     * @param modelId     模型ID
     * @param adjustIds   调整单id
     * @param newnodeId   目标目录节点id
     */
    public static OperationResult moveAdjustTemplate(long modelId, Set<Object> adjustIds, String newnodeId) {
        // Only users for whom this model is not in the limited model list have the target catalog
        // checked.
        if(!MemberPermHelper.getLimitedModelListByUser().contains(modelId)) {
            //非模型管理员才 判断目标节点是否有权限
            Long newNodeId = LongUtil.toLong(newnodeId);
            ArrayListMultimap<String, Long> permClassMap= PermClassEntityHelper.getPermissionMap("bcm_templatecatalog",String.valueOf(modelId),
                RequestContext.get().getUserId());
            // If the target catalog id is listed under key 1 or key 2 of the user's permission
            // map, the move is refused with a read-only-or-no-permission message.
            if(permClassMap.get("1").contains(newNodeId) || permClassMap.get("2").contains(newNodeId)) {
                throw new KDBizException(ResManager.loadKDString("目标分录分类只读或无权，无法进行操作；", "TemplateUtil_2", "fi-bcm-business", new Object[0]));
            }
        }

        // The bill count is the number of adjustments requested; the validators record which ones
        // pass.
        OperationResult op = new OperationResult();
        op.setBillCount(adjustIds.size());

        // Permission and scenario-version validators run on all adjustments and write their
        // results into op.
        AdjustmentServiceHelper.checkAdjustByValidator(modelId,new ArrayList<>(adjustIds),e-> {
            e.setValidateResult(op);
            e.addValidator(new AdjustCheckPermValidator());
            e.addValidator(new AdjustSceneVersionValidator());
        });
        if (!op.getSuccessPkIds().isEmpty()) {
            // Only adjustments that passed validation are moved, in one update: their ids are
            // joined as distinct values into the IN list, and the target id is bound as the
            // parameter.
            DB.execute(BCMConstant.DBROUTE, String.format("update t_bcm_rptadjust set fcatalogid = ? where fid in (%s)"
                , String.join(",", op.getSuccessPkIds().stream().map(Object::toString).distinct().toArray(String[]::new))),
                new Object[]{LongUtil.toLong(newnodeId)});
            // Clears the adjustment entity's data cache so that later loads see the new catalog.
            SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
        }
        return op;
    }

    /**
     * Loads a complete template entity by primary key.
     */
    static class TemplateDataProvider implements IDataProvider {

        @Override
        public DynamicObject query(Object pk) {
            return queryModel("bcm_templateentity", pk);
        }
    }

    /**
     * Reads only the spreadjson and data fields of one report row, with the key converted to a
     * long.
     */
    static class ReportDataProvider implements IDataProvider {

        @Override
        public DynamicObject query(Object pk) {
            return toPlainQuery("bcm_reportentity", "spreadjson,data",
                    new QFilter[] { new QFilter("id", "=", ConvertUtil.convertObjToLong(pk)) });
        }
    }

    /**
     * A data source for one row by key: implementations supply query, and two default helpers
     * cover a field-limited single-row query and a full single-entity load.
     */
    interface IDataProvider {

        /**
         * 关键的数据查询方法
         *
         * @param pk 关键字
         * @return {@link DynamicObject}
         */
        DynamicObject query(Object pk);

        /**
         * 普通查询
         *
         * @param entityName 实体名称
         * @param selectFields 选择字段
         * @param filters 过滤器
         * @return {@link DynamicObject}
         */
        default DynamicObject toPlainQuery(String entityName, String selectFields, QFilter[] filters) {
            return QueryServiceHelper.queryOne(entityName, selectFields, filters);
        }

        /**
         * 通过加载单个模型来查询数据
         *
         * @param entityName 实体名称
         * @param pk 主键
         * @return {@link DynamicObject}
         */
        default DynamicObject queryModel(String entityName, Object pk) {
            return BusinessDataServiceHelper.loadSingle(pk, entityName);
        }
    }
}
