/*
 * Handles the disclosure-report requests of the spreadsheet API: listing, reading, generating,
 * renaming, deleting, viewing and moving reports through their flow. Each action reads its inputs
 * from the inherited param map and scopes its queries by the inherited modelId. Most actions gate
 * their work on a function permission. They then build QFilter lists over fidm_report, usually
 * restricted to the model and to non-preview rows, and either query or write inside
 * PlatUtil.executeWithTXNew. The model type read from getModel() picks the columns: CM and RPT
 * models use bcmentity, year, period and scenario, while EB models use epmentity, budgetperiod,
 * version and datatype. Generation chains saveCheck, name resolution, object building, saving with
 * permission classes and dimension rows, chapter copying and attachment generation, and results
 * return as ExcelApiOutput objects with a success flag, a localized message and data.
 */
package kd.fi.bcm.formplugin.excel.action.fidm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.disclosure.enums.DmDimMemberEntityEnum;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.disclosure.MyReportStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.disclosure.report.DmReportGenerateHelper;
import kd.fi.bcm.formplugin.disclosure.report.ReportChapterHelper;
import kd.fi.bcm.formplugin.disclosure.report.ReportFlowStatusHelper;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.fidm.Report;
import kd.fi.bcm.formplugin.excel.dto.fidm.ReportSimple;
import kd.fi.bcm.formplugin.excel.dto.fidm.TemplateDimension;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * 披露报告相关API操作
 */
public class FidmReportAction extends FidmAction {

    /**
     * Keys of the inherited param request map that the actions read; the id-valued keys used as
     * list filters only take effect when they convert to a positive long.
     */
    private static final String PARAM_CATALOGID = "CatalogId";
    private static final String PARAM_TEMPLATEID = "TemplateId";
    private static final String PARAM_REPORTID = "ReportId";
    private static final String PARAM_ENTITYID = "EntityId";
    private static final String PARAM_YEARID = "YearId";
    private static final String PARAM_PERIODID = "PeriodId";
    private static final String PARAM_VERSIONID = "VersionId";
    private static final String PARAM_DATATYPEID = "DataTypeId";
    private static final String PARAM_SCENARIOID = "ScenarioId";
    private static final String PARAM_NAME = "Name";
    private static final String PARAM_FLOWSTATUS = "FlowStatus";
    private static final String PARAM_PERMCLASSID = "PermClassId";
    private static final String PARAM_OPERATETYPE = "OperateType";
    private static final String PARAM_REMARK = "Remark";

    /**
     * Field names of the fidm_report entity used in filters, reads and writes; template.id reaches
     * into the referenced template.
     */
    private static final String FIELD_REPORT = "report";
    private static final String FIELD_MODELTYPE = "modeltype";
    private static final String FIELD_MODEL = "model";
    private static final String FIELD_ISPREVIEW = "ispreview";
    private static final String FIELD_STATUS = "status";
    private static final String FIELD_TEMPLATE_ID = "template.id";
    private static final String FIELD_DOCURL = "docurl";

    // 公司组织
    private static final String FIELD_ENTITYID = "entityid";
    /**
     * Archive state kept apart from status: its codes replace the reported status when status is
     * 3, and saveReport compares it to MyReportStatusEnum.ARCHIVED.
     */
    private static final String FIELD_ISARCHIVED = "isarchived";
    private static final String FIELD_BCMENTITY = "bcmentity";
    private static final String FIELD_PERIOD = "period";
    private static final String FIELD_YEAR = "year";
    private static final String FIELD_SCENARIO = "scenario";
    // 预算组织
    private static final String FIELD_EPMENTITY = "epmentity";
    private static final String FIELD_BUDGETPERIOD = "budgetperiod";
    private static final String FIELD_VERSION = "version";
    private static final String FIELD_DATATYPE = "datatype";

    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_NAME = "name";
    /**
     * isedit is written as 0 when the report may be edited and 1 when it may not; every reader
     * negates getBoolean, so canEdit is true for 0.
     */
    private static final String FIELD_ISEDIT = "isedit";
    /**
     * desq holds the disclosure sequence that the dsq naming segment increments; it is also the
     * key for that number in the per-organisation name maps.
     */
    private static final String FIELD_DESQ = "desq";
    /**
     * param stores readable dimension.member pairs and paramnumber the same pairs by number, both
     * assembled in createReportDynamicObject from getReportParams plus the organisation.
     */
    private static final String FIELD_PARAM = "param";
    private static final String FIELD_PARAMNUMBER = "paramnumber";
    private static final String FIELD_MODIFYTIME = "modifytime";
    // 披露报告纬度
    private static final String FIELD_DIMMEMBERID = "dimmemberid";
    /**
     * Columns of fidm_report_dim rows, which carry the dimensions that are not stored as columns
     * on the report itself.
     */
    private static final String FIELD_DIMTYPE = "dimtype";


    /**
     * Hands the request map to FidmAction; the actions below read their inputs from the inherited
     * param field and scope their queries by the inherited modelId.
     */
    public FidmReportAction(Map<String, Object> param) {
        super(param);
    }

    /**
     * 返回披露报告列表
     */
    public List<ReportSimple> getReports() {
        // 功能权限校验
        if (!FidmPermissionHelper.checkFunctionPermission(this.modelId, "fidm_myreportlist",
                "47150e89000000ac")) {
            // Listing needs the report-list query function permission, and unlike the write
            // actions this one throws KDBizException instead of returning an ExcelApiOutput with a
            // message.
            throw new KDBizException(ResManager.loadKDString("您没有报告列表的查询权限。", "FidmReportAction_5",
                    "fi-bcm-formplugin", new Object[]{}));
        }

        // A templateId of zero or less means no template filter; name and flowStatus are optional
        // and skipped when empty.
        long templateId = LongUtil.toLong(param.get(PARAM_TEMPLATEID));
        String name = StringUtils.getStringValue(param.get(PARAM_NAME));
        String flowStatus = StringUtils.getStringValue(param.get(PARAM_FLOWSTATUS));

        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_MODEL, "=", this.modelId));
        // 默认过滤掉预览报表
        qFilters.add(new QFilter(FIELD_ISPREVIEW, "=", "0"));

        // The model type selects the column set: CM and RPT share the consolidation columns, EB
        // uses the budget columns, and any other type adds no organisation or dimension filter.
        String modelType = this.getModel().getString(FIELD_MODELTYPE);
        if (DisModelTypeEnum.CM.getType().equals(modelType) || DisModelTypeEnum.RPT.getType().equals(modelType)) {
            checkCmFilters(qFilters);
        } else if (DisModelTypeEnum.EB.getType().equals(modelType)) {
            checkEbFilters(qFilters);
        }

        // name matches as a substring through a like pattern, so Sales matches every report whose
        // name contains Sales.
        if (StringUtils.isNotEmpty(name)) {
            qFilters.add(new QFilter(FIELD_NAME, "like", "%" + name + "%"));
        }
        if (StringUtils.isNotEmpty(flowStatus)) {
            // flowStatus is a comma list of codes: 4 and 5 live in isarchived, 1 to 3 in status,
            // and the whole list goes to each column that has a matching code. For 1,2 only status
            // in (1,2) is added, and for 4 only isarchived in (4).
            String[] status = flowStatus.split(",");
            if (Arrays.stream(status).anyMatch(s -> "4".equals(s)
                    || "5".equals(s))) {
                qFilters.add(new QFilter(FIELD_ISARCHIVED, "in", status));
            }
            if (Arrays.stream(status).anyMatch(s -> "1".equals(s)
                    || "2".equals(s) || "3".equals(s))) {
                qFilters.add(new QFilter(FIELD_STATUS, "in", status));
            }
        }
        if (templateId > 0) {
            qFilters.add(new QFilter(FIELD_TEMPLATE_ID, "=", templateId));
        }
        // 增加权限过滤
        QFilter permFilter = FidmPermissionHelper.getReadAndWritePermFilter(modelId, "fidm_report");
        // The data-permission filter is added last, so the list only holds reports the current
        // user may read or write.
        qFilters.add(permFilter);

        return getReportsByFilter(qFilters, modelType);
    }

    /**
     * 检查合并报表-公司组织类型筛选条件
     *
     * @param qFilters
     */
    private void checkCmFilters(List<QFilter> qFilters) {
        // Each dimension filter is added only for a positive id, so callers may narrow by any
        // combination of organisation, year, period and scenario.
        long entityId = LongUtil.toLong(param.get(PARAM_ENTITYID));
        long yearId = LongUtil.toLong(param.get(PARAM_YEARID));
        long periodId = LongUtil.toLong(param.get(PARAM_PERIODID));
        // 场景为可选纬度
        long scenarioId = LongUtil.toLong(param.get(PARAM_SCENARIOID));

        if (entityId > 0) {
            qFilters.add(new QFilter(FIELD_BCMENTITY, "=", entityId));
        }
        if (periodId > 0) {
            qFilters.add(new QFilter(FIELD_PERIOD, "=", periodId));
        }
        if (yearId > 0) {
            qFilters.add(new QFilter(FIELD_YEAR, "=", yearId));
        }
        if (scenarioId > 0) {
            qFilters.add(new QFilter(FIELD_SCENARIO, "=", scenarioId));
        }
    }

    /**
     * 检查填报个别报表-预算组织类型筛选条件
     *
     * @param qFilters
     */
    private void checkEbFilters(List<QFilter> qFilters) {
        // Same pattern for budget models: organisation, budget period, version and data type each
        // filter only when a positive id was sent.
        long entityId = LongUtil.toLong(param.get(PARAM_ENTITYID));
        long periodId = LongUtil.toLong(param.get(PARAM_PERIODID));
        long versionId = LongUtil.toLong(param.get(PARAM_VERSIONID));
        // 数据类型为可选纬度
        long dataTypeId = LongUtil.toLong(param.get(PARAM_DATATYPEID));
        if (entityId > 0) {
            qFilters.add(new QFilter(FIELD_EPMENTITY, "=", entityId));
        }
        if (periodId > 0) {
            qFilters.add(new QFilter(FIELD_BUDGETPERIOD, "=", periodId));
        }
        if (versionId > 0) {
            qFilters.add(new QFilter(FIELD_VERSION, "=", versionId));
        }
        if (dataTypeId > 0) {
            qFilters.add(new QFilter(FIELD_DATATYPE, "=", dataTypeId));
        }
    }

    /**
     * Projects fidm_report rows into ReportSimple, reading only the columns named in the select
     * list, and is shared by getReports and by createReport for its result.
     */
    private List<ReportSimple> getReportsByFilter(List<QFilter> qFilters, String modelType) {
        DynamicObjectCollection reportDatas = QueryServiceHelper.query("fidm_report",
                "id,name,status,template.id,isedit,isarchived,desq,bcmentity,epmentity",
                qFilters.toArray(new QFilter[]{}));
        List<ReportSimple> reports = new ArrayList<>(reportDatas.size());
        for (DynamicObject row : reportDatas) {
            ReportSimple report = new ReportSimple();
            report.setId(row.getLong("id"));
            report.setName(row.getString(FIELD_NAME));
            report.setTemplateId(row.getLong(FIELD_TEMPLATE_ID));
            // isedit marks a locked report, so canEdit is its negation.
            report.setCanEdit(!row.getBoolean(FIELD_ISEDIT));
            report.setStatus(row.getInt(FIELD_STATUS));
            // 归档状态需要重置
            if ("3".equals(row.getString(FIELD_STATUS))) {
                // Archive codes replace status only for status 3: a row with status 3 and
                // isarchived 5 comes back with status 5, while status 1 or 2 keeps its own code
                // whatever isarchived holds.
                if ("4".equals(row.getString(FIELD_ISARCHIVED))) {
                    report.setStatus(Integer.parseInt("4"));
                }
                if ("5".equals(row.getString(FIELD_ISARCHIVED))) {
                    report.setStatus(Integer.parseInt("5"));
                }
            }
            // For model types other than CM, RPT and EB the entity id is left unset.
            if (DisModelTypeEnum.CM.getType().equals(modelType) || DisModelTypeEnum.RPT.getType().equals(modelType)) {
                report.setEntityId(row.getLong(FIELD_BCMENTITY));
            } else if (DisModelTypeEnum.EB.getType().equals(modelType)) {
                report.setEntityId(row.getLong(FIELD_EPMENTITY));
            }
            reports.add(report);
        }
        return reports;
    }

    /**
     * 返回报告实体
     */
    public Report getReport() {
        // 功能权限校验
        if (!FidmPermissionHelper.checkFunctionPermission(this.modelId, "fidm_myreportlist",
                "47150e89000000ac")) {
            throw new KDBizException(ResManager.loadKDString("您没有报告列表的查询权限。", "FidmReportAction_5",
                    "fi-bcm-formplugin", new Object[]{}));
        }
        // Without a ReportId key the method returns null rather than an error; an id that matches
        // no row also yields null below.
        if (!param.containsKey(PARAM_REPORTID)) {
            return null;
        }
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_MODEL, "=", this.modelId));
        // 默认过滤掉预览报表
        qFilters.add(new QFilter(FIELD_ISPREVIEW, "=", "0"));
        // The id filter is combined with the model, non-preview and data-permission filters, so a
        // report the user cannot read looks the same as a missing one.
        qFilters.add(new QFilter("id", "=", param.get(PARAM_REPORTID)));
        // 增加权限过滤
        qFilters.add(FidmPermissionHelper.getReadAndWritePermFilter(modelId, "fidm_report"));

        // The full entity is loaded because getClientReportModel reads referenced names, audit
        // fields and the attachment flag that the list query does not select.
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache("fidm_report",
                qFilters.toArray(new QFilter[]{}));
        if (dy == null) {
            return null;
        }
        return getClientReportModel(dy);
    }

    /**
     * Maps a loaded fidm_report entity to the client Report DTO, then makes two more lookups: the
     * permission class through getReportPermClass and the extra dimensions from fidm_report_dim.
     */
    private Report getClientReportModel(DynamicObject dy) {
        String modelType = this.getModel().getString(FIELD_MODELTYPE);
        Report report = new Report();

        report.setId(dy.getLong("id"));
        report.setName(dy.getString(FIELD_NAME));
        report.setCanEdit(!dy.getBoolean(FIELD_ISEDIT));
        // Referenced fields are read through dotted paths on the loaded object, such as
        // templatecatalog.name and creator.name.
        report.setTemplateCatalogId(dy.getLong("templatecatalog.id"));
        report.setTemplateCatalogName(dy.getString("templatecatalog.name"));
        report.setTemplateId(dy.getLong(FIELD_TEMPLATE_ID));
        report.setTemplateName(dy.getString("template.name"));
        report.setDocUrl(dy.getString(FIELD_DOCURL));
        report.setStatus(dy.getInt(FIELD_STATUS));
        report.setDseq(dy.getInt(FIELD_DESQ));

        // 归档状态需要重置
        if ("3".equals(dy.getString(FIELD_STATUS))) {
            // Same status override as the list view; isArchived is also set to true for code 4 and
            // to false for code 5, and stays unset otherwise.
            if ("4".equals(dy.getString(FIELD_ISARCHIVED))) {
                report.setIsArchived(true);
                report.setStatus(Integer.parseInt("4"));
            }
            if ("5".equals(dy.getString(FIELD_ISARCHIVED))) {
                report.setIsArchived(false);
                report.setStatus(Integer.parseInt("5"));
            }
        }
        report.setAttachmentflag(dy.getBoolean("attachmentflag"));
        // The full download URL is built only when a document path is stored, so a report without
        // one has no fullUrl.
        if (StringUtils.isNotEmpty(dy.getString(FIELD_DOCURL))) {
            report.setFullUrl(UrlService.getAttachmentFullUrl(dy.getString(FIELD_DOCURL)));
        }

        // CM and RPT reports expose year and scenario; EB reports expose version and data type,
        // with the period taken from budgetperiod.
        if (DisModelTypeEnum.CM.getType().equals(modelType) || DisModelTypeEnum.RPT.getType().equals(modelType)) {
            report.setEntityId(dy.getLong("bcmentity_id"));
            report.setYearId(dy.getLong("year_id"));
            report.setPeriodId(dy.getLong("period_id"));
            report.setScenarioId(dy.getLong("scenario_id"));
        } else if (DisModelTypeEnum.EB.getType().equals(modelType)) {
            report.setEntityId(dy.getLong("epmentity_id"));
            report.setPeriodId(dy.getLong("budgetperiod_id"));
            report.setVersionId(dy.getLong("version_id"));
            report.setDataType(dy.getLong("datatype_id"));
        }

        report.setParam(dy.getString(FIELD_PARAM));
        report.setParamNumber(dy.getString(FIELD_PARAMNUMBER));
        // The permission class lives in bcm_permclass_entity rather than on the report, so it is
        // looked up separately; 0 means none was found.
        report.setPermClassId(this.getReportPermClass(dy.getLong("id")));
        report.setCreateTime(dy.getDate("createtime"));
        report.setCreator(dy.getString("creator.name"));
        report.setModifyTime(dy.getDate(FIELD_MODIFYTIME));
        report.setModifier(dy.getString("modifier.name"));
        report.setSubmitTime(dy.getDate("submittime"));
        report.setSubmitter(dy.getString("submitter.name"));
        report.setCallbackTime(dy.getDate("callbacktime"));
        report.setCallbacker(dy.getString("callbacker.name"));
        report.setReviewTime(dy.getDate("reviewtime"));
        report.setReviewer(dy.getString("reviewer.name"));
        report.setCancelReviewerTime(dy.getDate("cancelreviewertime"));
        report.setCancelReviewer(dy.getString("cancelreviewer.name"));
        report.setArchiveTime(dy.getDate("archivetime"));
        report.setArchiver(dy.getString("archiver.name"));
        report.setCancelArchiveTime(dy.getDate("cancelarchivetime"));
        report.setCancelArchiver(dy.getString("cancelarchiver.name"));

        // 设置披露报告纬度
        DynamicObjectCollection reportDims = QueryServiceHelper.query("fidm_report_dim",
                "id,dimid.id,dimmemberid,dimtype", new QFilter[]{new QFilter(FIELD_REPORT, "=", report.getId())});
        // These rows are the ones saveReportDimensions wrote, that is, the dimensions beyond those
        // stored as report columns.
        List<TemplateDimension> dimensions = new ArrayList<>(reportDims.size());
        for (DynamicObject dim : reportDims) {
            TemplateDimension rd = new TemplateDimension();
            rd.setId(dim.getLong("id"));
            rd.setDimensionId(dim.getLong("dimid.id"));
            rd.setMemberId(dim.getLong("dimmemberid"));
            rd.setDimensionType(dim.getString("dimtype"));
            dimensions.add(rd);
        }
        report.setParamDimensions(dimensions);

        return report;
    }

    /**
     * 生成拟披露报告
     */
    public ExcelApiOutput createReport() {
        // 功能权限校验
        boolean templateGenerate = FidmPermissionHelper.checkFunctionPermission(this.modelId,
                "fidm_templatelist", "2N37YASZMO0K");
        // Generation is allowed when any one of three function permissions holds: generate from
        // the template list, generate from the report list, or batch generate from the report
        // list.
        boolean generate = FidmPermissionHelper.checkFunctionPermission(this.modelId,
                "fidm_myreportlist", "2N37YASZMO0K");
        boolean batchGenerate = FidmPermissionHelper.checkFunctionPermission(this.modelId,
                "fidm_myreportlist", "2N39FB04/VF3");
        if (!templateGenerate && !generate && !batchGenerate) {
            return new ExcelApiOutput(false, ResManager.loadKDString("您没有生成报告的权限。", "FidmReportAction_17",
                    "fi-bcm-formplugin", new Object[]{}));
        }

        // CanEdit and UseReportNameRule are read with toString, so the request must carry both
        // keys. EntityIds lists the organisations, one report per id, and DimensionMembers maps
        // dimension numbers to member ids.
        long catalogId = LongUtil.toLong(param.get(PARAM_CATALOGID));
        long templateId = LongUtil.toLong(param.get(PARAM_TEMPLATEID));
        long permClassId = LongUtil.toLong(param.get(PARAM_PERMCLASSID));
        String name = StringUtils.getStringValue(param.get(PARAM_NAME));
        boolean canEdit = Boolean.parseBoolean(param.get("CanEdit").toString());
        boolean useReportNameRule = Boolean.parseBoolean(param.get("UseReportNameRule").toString());
        List<Long> entityIds = this.getList("EntityIds");
        Map<String, Long> dimensionMembers = this.getMap("DimensionMembers");
        String modelType = this.getModel().getString(FIELD_MODELTYPE);

        // output starts as a failure and turns successful only at the end of the transaction
        // below.
        ExcelApiOutput output = new ExcelApiOutput(false);
        // 检查参数
        FidmTemplateAction tempAction = new FidmTemplateAction(this.param);
        // The template action shares this request map; the template it returns is null when
        // missing or not accessible, which saveCheck reports.
        DynamicObject template = tempAction.getTemplate(templateId, 6);
        // saveCheck returns an empty string when all inputs pass, so any text stops the request
        // here.
        String message = saveCheck(template, permClassId, entityIds, dimensionMembers);
        if (StringUtils.isNotEmpty(message)) {
            output.setMessage(message);
            return output;
        }

        // reportNames is keyed by organisation id and holds the name and desq for each report.
        List<DynamicObject> reports = new ArrayList<>(entityIds.size());
        Map<Long, Map<String, Object>> reportNames = new HashMap<>(6);
        // Converts member ids into loaded member objects keyed by report column name; the name
        // filters, the naming rule and the object builder all read this map.
        Map<String, DynamicObject> dimMembers = getDimMemberObject(dimensionMembers, modelType);

        // One organisation without the naming rule uses the caller's name as given. It must be
        // non-empty, at most 100 characters and unused for the same template, organisation and
        // dimensions, and its desq is 0. Otherwise the template rule builds the names and adds
        // numeric suffixes on clashes.
        if (entityIds.size() == 1 && !useReportNameRule) {
            // 只传了一个组织且不使用名称规则
            List<QFilter> qFilters = this.getReportNameFilters(template, entityIds.get(0), dimMembers, modelType);
            ExcelApiOutput checkResult = checkReportName(name, qFilters);
            if (!checkResult.isSuccess()) {
                output.setMessage(checkResult.getMessage());
                return output;
            }
            Map<String, Object> names = new HashMap<>(2);
            names.put(FIELD_NAME, name);
            names.put(FIELD_DESQ, 0);
            reportNames.put(entityIds.get(0), names);
        } else {
            // 按名称规则批量生成报告名称
            try {
                // Rule failures such as an unknown organisation, missing rule rows or an over-long
                // name arrive as KDBizException and become the output message.
                reportNames = getReportNamesByRule(template, entityIds, dimMembers, modelType);
            } catch (KDBizException ex) {
                output.setMessage(ex.getMessage());
                return output;
            }
        }

        // The dimension part of param and paramnumber is the same for every organisation, so it is
        // built once and the organisation part is appended per report.
        Map<String, String> params = this.getReportParams(dimensionMembers, modelType);

        // Each organisation gets a new fidm_report that shares the catalog, the template and the
        // edit flag.
        for (Long entityId : entityIds) {
            DynamicObject report = BusinessDataServiceHelper.newDynamicObject("fidm_report");
            createReportDynamicObject(report, modelType, entityId, reportNames.get(entityId), dimMembers, params);

            report.set("templatecatalog", catalogId);
            report.set("template", templateId);
            // canEdit true stores 0, matching the readers that negate isedit.
            report.set(FIELD_ISEDIT, canEdit ? "0" : "1");

            reports.add(report);
        }

        // All writes for the batch run inside one new transaction: reports, permission classes,
        // dimension rows, chapter copies and generated attachments.
        PlatUtil.executeWithTXNew(tx -> {
            // The batch save takes its type from the first object; saveCheck already rejected an
            // empty entityIds, so reports has at least one element. The saved objects come back
            // carrying their ids.
            Object[] results = SaveServiceHelper.save(reports.get(0).getDynamicObjectType(), reports.toArray());

            // Ids are collected in save order and reused for permission classes, dimension rows,
            // chapter copying and attachment generation.
            List<Long> reportIds = Arrays.stream(results).map(x -> ((DynamicObject) x).getLong("id")).collect(Collectors.toList());
            for (long reportId : reportIds) {
                // 报告保存对应的权限类
                FidmPermissionHelper.savePermClassEntity(this.modelId, reportId, "fidm_report", permClassId, OperationStatus.ADDNEW);
                // 保存报告维度
                saveReportDimensions(reportId, dimensionMembers, modelType);
            }
            // 复制模板章节到报告底下
            ReportChapterHelper.batchCopyReportChapter(templateId, reportIds);
            // 按章节合并生成报告附件
            DmReportGenerateHelper.generateBatchReportByChapter(reportIds, this.modelId);

            // The new reports are read back with the same projection as the list call, so the
            // client gets ids, names, statuses and entity ids in list form; no data-permission
            // filter is applied here.
            List<QFilter> qFilters = new ArrayList<>(2);
            qFilters.add(new QFilter(FIELD_MODEL, "=", this.modelId));
            qFilters.add(new QFilter(FIELD_ISPREVIEW, "=", "0"));
            qFilters.add(new QFilter("id", "in", reportIds));
            List<ReportSimple> reportSimples = getReportsByFilter(qFilters, modelType);
            output.setData(reportSimples);

            // Success is set last, only after every step inside the transaction has returned.
            output.setSuccess(true);
        });
        return output;

    }

    /**
     * 保存报告名称及权限类
     */
    public ExcelApiOutput saveReport() {
        // 功能权限校验
        if (!FidmPermissionHelper.checkFunctionPermission(this.modelId, "fidm_myreportlist",
                "2R3S=C4SM5IS")) {
            // Renaming is gated on the report-list view-report permission. Before anything is
            // written, the code checks in order that the report exists, the name is valid, the
            // status allows editing, the permission class exists and the user has write-in
            // permission.
            return new ExcelApiOutput(false, ResManager.loadKDString("您没有报告列表的查看报告权限。",
                    "FidmReportAction_6", "fi-bcm-formplugin", new Object[]{}));
        }

        // Name is read with toString, so the request must supply it; emptiness and length are
        // checked later in checkReportName.
        long reportId = LongUtil.toLong(param.get(PARAM_REPORTID));
        String name = param.get(PARAM_NAME).toString();
        long permClassId = LongUtil.toLong(param.get(PARAM_PERMCLASSID));

        ExcelApiOutput output = new ExcelApiOutput(false);
        // The report id goes back as data on both failure and success.
        output.setData(reportId);

        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_MODEL, "=", this.modelId));
        qFilters.add(new QFilter("id", "=", reportId));
        qFilters.add(new QFilter(FIELD_ISPREVIEW, "=", "0"));

        // The loaded report supplies the organisation and dimension ids that the name-uniqueness
        // scope compares against.
        DynamicObject report = BusinessDataServiceHelper.loadSingleFromCache("fidm_report",
                qFilters.toArray(new QFilter[]{}));
        if (report == null) {
            output.setMessage(ResManager.loadKDString("报告已不存在。", "FidmReportAction_1",
                    "fi-bcm-formplugin", new Object[]{}));
            return output;
        }

        // Uniqueness is checked in the report's own scope and excludes the report itself, so
        // saving the current name again passes.
        String modelType = this.getModel().getString(FIELD_MODELTYPE);
        // 校验名称
        ExcelApiOutput checkResult = checkReportName(report, name, modelType);
        if (!checkResult.isSuccess()) {
            output.setMessage(checkResult.getMessage());
            return output;
        }
        // 当状态已提交、已审核、已归档时，不能保存
        if (MyReportStatusEnum.COMMITED.value.equals(report.getString(FIELD_STATUS))) {
            output.setMessage(ResManager.loadKDString("已提交的报告不可编辑。", "FidmReportAction_14",
                    "fi-bcm-formplugin", new Object[]{}));
            return output;
        }
        if (MyReportStatusEnum.AUDITED.value.equals(report.getString(FIELD_STATUS))) {
            output.setMessage(ResManager.loadKDString("已审核的报告不可编辑。", "FidmReportAction_15",
                    "fi-bcm-formplugin", new Object[]{}));
            return output;
        }
        // Committed and audited states are read from status, but archiving is compared on
        // isarchived, matching how the two codes are stored.
        if (MyReportStatusEnum.ARCHIVED.value.equals(report.getString(FIELD_ISARCHIVED))) {
            output.setMessage(ResManager.loadKDString("已归档的报告不可编辑。", "FidmReportAction_16",
                    "fi-bcm-formplugin", new Object[]{}));
            return output;
        }

        // The target permission class must exist in the model before the report is reassigned to
        // it.
        if (!FidmPermissionHelper.existsPermClass(this.modelId, permClassId)) {
            output.setMessage(ResManager.loadKDString("权限类不存在。", "FidmCatalogAction_9",
                    "fi-bcm-formplugin", new Object[]{}));
            return output;
        }

        // Data permission on this single report must equal the write-in index; read-only access is
        // refused with the shared no-write message.
        String reportPerm = PermClassEntityHelper.getSingleFIDMPermission("fidm_report", reportId,
                this.modelId, RequestContext.get().getCurrUserId(), "fidmmodel");
        if (!reportPerm.equals(DataTypeEnum.WRITEIN.getIndex())) {
            output.setMessage(this.getNoWritePermMsg());
            return output;
        }

        // Name, modifier and modify time are saved together with the permission-class change in
        // one transaction, and success is set only after both calls return.
        PlatUtil.executeWithTXNew(tx -> {
            report.set(FIELD_NAME, name);
            report.set("modifier", RequestContext.get().getCurrUserId());
            report.set(FIELD_MODIFYTIME, TimeServiceHelper.now());
            // 保存报告信息
            SaveServiceHelper.save(report.getDynamicObjectType(), new Object[]{report});
            // 保存权限类
            FidmPermissionHelper.savePermClassEntity(this.modelId, reportId, "fidm_report", permClassId, OperationStatus.EDIT);
            output.setSuccess(true);
        });
        return output;
    }

    /**
     * 删除报告
     */
    public ExcelApiOutput deleteReport() {
        // 功能权限校验
        if (!FidmPermissionHelper.checkFunctionPermission(this.modelId, "fidm_myreportlist",
                "4715e1f1000000ac")) {
            return new ExcelApiOutput(false, ResManager.loadKDString("您没有报告列表的删除权限。", "FidmReportAction_7",
                    "fi-bcm-formplugin", new Object[]{}));
        }
        // Deletion checks in order that the report exists in the model and is not a preview, that
        // the user has write-in data permission on it, and that its status is 1; only then is
        // anything removed.
        long reportId = LongUtil.toLong(param.get(PARAM_REPORTID));

        ExcelApiOutput output = new ExcelApiOutput(false);
        output.setData(reportId);

        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_MODEL, "=", this.modelId));
        qFilters.add(new QFilter(FIELD_ISPREVIEW, "=", "0"));
        qFilters.add(new QFilter("id", "=", reportId));

        // Only status is needed, so a single-row query of that field is enough.
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report", "status",
                qFilters.toArray(new QFilter[]{}));
        if (report == null) {
            output.setMessage(ResManager.loadKDString("报告已不存在。", "FidmReportAction_1",
                    "fi-bcm-formplugin", new Object[]{}));
            return output;
        }

        // 判断权限
        String reportPerm = PermClassEntityHelper.getSingleFIDMPermission("fidm_report", reportId,
                this.modelId, RequestContext.get().getCurrUserId(), "fidmmodel");
        if (!reportPerm.equals(DataTypeEnum.WRITEIN.getIndex())) {
            output.setMessage(this.getNoWritePermMsg());
            return output;
        }

        // Any status other than 1 blocks deletion.
        if (!"1".equals(report.getString(FIELD_STATUS))) {
            output.setMessage(ResManager.loadKDString("只能删除状态为未提交的报告。", "FidmReportAction_3",
                    "fi-bcm-formplugin", new Object[]{}));
            return output;
        }
        // Dependent data goes first: chapters, then dimension rows, then the report row. The
        // permission-class link is then cleared by saving class 0 in edit mode.
        PlatUtil.executeWithTXNew(tx -> {
            // 删除报告底下的章节
            ReportChapterHelper.delChapterModule(reportId);
            // 删除报告纬度
            DeleteServiceHelper.delete("fidm_report_dim", new QFilter[]{new QFilter(FIELD_REPORT, "=", reportId)});
            // 删除报告
            DeleteServiceHelper.delete("fidm_report", new QFilter[]{new QFilter("id", "=", reportId)});
            // remove 报告权限类
            FidmPermissionHelper.savePermClassEntity(this.modelId, reportId, "fidm_report", 0L, OperationStatus.EDIT);
            output.setSuccess(true);
        });
        return output;
    }

    /**
     * 提交/打回/审核/反审核/归档/反归档 等流程
     */
    public ExcelApiOutput setReportFlowStatus() {
        // OperateType and Remark are read with toString, so both keys must be present; both are
        // trimmed. The letters A to F select submit, return, audit, unaudit, archive and
        // unarchive.
        long reportId = LongUtil.toLong(param.get(PARAM_REPORTID));
        String operateType = param.get(PARAM_OPERATETYPE).toString().trim();
        String remark = param.get(PARAM_REMARK).toString().trim();
        ExcelApiOutput output = new ExcelApiOutput(false);
        output.setData(reportId);

        // checkFuncPerm checks only the function permission tied to the letter; an unknown letter
        // yields no message and moves on to the data-permission check.
        String message = checkFuncPerm(operateType);
        if (StringUtils.isNotEmpty(message)) {
            output.setMessage(message);
            return output;
        }

        String reportPerm = PermClassEntityHelper.getSingleFIDMPermission("fidm_report", reportId,
                this.modelId, RequestContext.get().getCurrUserId(), "fidmmodel");
        if (!reportPerm.equals(DataTypeEnum.WRITEIN.getIndex())) {
            output.setMessage(this.getNoWritePermMsg());
            return output;
        }

        try {
            // ReportFlowStatusHelper performs and validates the state change; its KDBizException
            // text becomes the failure message instead of propagating.
            ReportFlowStatusHelper.updateFlowStatus(reportId, operateType, remark);
            output.setSuccess(true);
        } catch (KDBizException e) {
            output.setMessage(e.getMessage());
        }

        return output;
    }

    /**
     * 查看报告
     */
    public ExcelApiOutput viewReport() {
        // 功能权限校验
        if (!FidmPermissionHelper.checkFunctionPermission(this.modelId, "fidm_myreportlist",
                "2R3S=C4SM5IS")) {
            return new ExcelApiOutput(false, ResManager.loadKDString("您没有报告列表的查看报告权限。", "FidmReportAction_6",
                    "fi-bcm-formplugin", new Object[]{}));
        }
        // Existence is checked with the model, id and read/write data-permission filters; preview
        // reports are not excluded here.
        long reportId = LongUtil.toLong(param.get(PARAM_REPORTID));
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter(FIELD_MODEL, "=", this.modelId));
        qFilters.add(new QFilter("id", "=", reportId));
        // 增加权限过滤
        qFilters.add(FidmPermissionHelper.getReadAndWritePermFilter(modelId, "fidm_report"));
        if (!QueryServiceHelper.exists("fidm_report", qFilters.toArray(new QFilter[]{}))) {
            return new ExcelApiOutput(false, ResManager.loadKDString("报告已不存在。", "FidmReportAction_1",
                    "fi-bcm-formplugin", new Object[]{}));
        }
        // The document is regenerated from its chapters on each view. An empty result is reported
        // as a generation error; otherwise the stored path is expanded into a full attachment URL
        // and returned as output data.
        String url = DmReportGenerateHelper.generateReportByChapter(reportId, new ArrayList<>(2));
        if (StringUtils.isEmpty(url) || url == null) {
            return new ExcelApiOutput(false, ResManager.loadKDString("按章节合并生成报告异常。", "FidmReportAction_25",
                    "fi-bcm-formplugin", new Object[]{}));
        }
        url = UrlService.getAttachmentFullUrl(url);
        return new ExcelApiOutput(url);
    }

    /**
     * 获取报告的权限类
     */
    private long getReportPermClass(long reportId) {
        // Looks up the permission-class link row for this report in this model and returns its
        // permclass, or 0 when the report has none.
        QFBuilder permFilter = new QFBuilder();
        permFilter.add(new QFilter("fidmmodel", "=", this.modelId));
        permFilter.add(new QFilter("entityid", "=", reportId));
        permFilter.add(new QFilter("entityname", "=", "fidm_report"));

        DynamicObject permClassEntity = QueryServiceHelper.queryOne("bcm_permclass_entity", "permclass",
                permFilter.toArray());
        if (permClassEntity != null) {
            return permClassEntity.getLong("permclass");
        }
        return 0;
    }


    /**
     * 校验功能权限
     *
     * @param operateType 校验的类型
     */
    private String checkFuncPerm(String operateType) {
        // Each letter maps to one report-list permission item and its own localized message; when
        // the permission is granted the case breaks and falls through to the empty return.
        switch (operateType) {
            case "A":
                // 提交权限
                if (!FidmPermissionHelper.checkFunctionPermission(this.modelId, "fidm_myreportlist",
                        "804f6478000000ac")) {
                    return ResManager.loadKDString("您没有报告列表的提交权限。", "FidmReportAction_8",
                            "fi-bcm-formplugin", new Object[]{});
                }
                break;
            case "B":
                // 打回权限
                if (!FidmPermissionHelper.checkFunctionPermission(this.modelId, "fidm_myreportlist",
                        "4730fc9f000000ae")) {
                    return ResManager.loadKDString("您没有报告列表的打回权限。", "FidmReportAction_9",
                            "fi-bcm-formplugin", new Object[]{});
                }
                break;
            case "C":
                // 审核权限
                if (!FidmPermissionHelper.checkFunctionPermission(this.modelId, "fidm_myreportlist",
                        "47162f66000000ac")) {
                    return ResManager.loadKDString("您没有报告列表的审核权限。", "FidmReportAction_10",
                            "fi-bcm-formplugin", new Object[]{});
                }
                break;
            case "D":
                // 反审核权限
                if (!FidmPermissionHelper.checkFunctionPermission(this.modelId, "fidm_myreportlist",
                        "47165e8e000000ac")) {
                    return ResManager.loadKDString("您没有报告列表的反审核权限。", "FidmReportAction_11",
                            "fi-bcm-formplugin", new Object[]{});
                }
                break;
            case "E":
                // 归档权限
                if (!FidmPermissionHelper.checkFunctionPermission(this.modelId, "fidm_myreportlist",
                        "/=N=NAA4+3V2")) {
                    return ResManager.loadKDString("您没有报告列表的归档权限。", "FidmReportAction_12",
                            "fi-bcm-formplugin", new Object[]{});
                }
                break;
            case "F":
                // 反归档权限
                if (!FidmPermissionHelper.checkFunctionPermission(this.modelId, "fidm_myreportlist",
                        "/=N=Y++CAOOZ")) {
                    return ResManager.loadKDString("您没有报告列表的反归档权限。", "FidmReportAction_13",
                            "fi-bcm-formplugin", new Object[]{});
                }
                break;
            default:
                break;
        }
        // An empty string tells setReportFlowStatus that the check passed.
        return StringUtils.getEmpty();
    }

    /**
     * 参数检查
     */
    private String saveCheck(DynamicObject template, long permClassId, List<Long> entityIds, Map<String, Long> dimensionMembers) {
        // Checks run in a fixed order and the first failure's message is returned: template
        // present, template enabled, permission class present, at least one organisation, and a
        // non-empty dimension map with no zero member id.
        if (template == null) {
            return ResManager.loadKDString("模板已不存在或无权限。", "FidmTemplateAction_0", "fi-bcm-formplugin",
                    new Object[]{});
        }
        if (!template.getBoolean(FIELD_STATUS)) {
            return ResManager.loadKDString("模板已被禁用，不能生成报告。", "FidmReportAction_18", "fi-bcm-formplugin",
                    new Object[]{});
        }
        if (!FidmPermissionHelper.existsPermClass(this.modelId, permClassId)) {
            return ResManager.loadKDString("权限类不存在。", "FidmCatalogAction_9", "fi-bcm-formplugin", new Object[]{});
        }
        if (entityIds == null || entityIds.isEmpty()) {
            return ResManager.loadKDString("组织不能为空。", "FidmReportAction_23", "fi-bcm-formplugin",
                    new Object[]{});
        }
        // A member id of 0 anywhere fails the check, so {A=5, B=0} is rejected even though A is
        // set.
        if (dimensionMembers == null || dimensionMembers.isEmpty() || dimensionMembers.containsValue(0L)) {
            return ResManager.loadKDString("维度成员参数不能为空。", "FidmReportAction_19", "fi-bcm-formplugin",
                    new Object[]{});
        }
        return StringUtils.getEmpty();
    }


    /**
     * 获取披露报告纬度的对象
     */
    private Map<String, DynamicObject> getDimMemberObject(Map<String, Long> dimensionMembers, String modelType) {
        // Loads only the fixed dimensions: year, period and scenario for CM and RPT, and budget
        // period, version and data type for EB. Each member is loaded by id from its member tree
        // and stored under the report column name; other keys are left to saveReportDimensions.
        Map<String, DynamicObject> dimMembers = new HashMap<>(6);
        dimensionMembers.forEach((k, v) -> {
            if (DisModelTypeEnum.CM.getType().equals(modelType) || DisModelTypeEnum.RPT.getType().equals(modelType)) {
                if (PresetConstant.FY_DIM.equals(k)) {
                    dimMembers.put(FIELD_YEAR,
                            BusinessDataServiceHelper.loadSingle(v, "bcm_fymembertree"));
                } else if (PresetConstant.PERIOD_DIM.equals(k)) {
                    dimMembers.put(FIELD_PERIOD,
                            BusinessDataServiceHelper.loadSingle(v, "bcm_periodmembertree"));
                } else if (PresetConstant.SCENE_DIM.equals(k)) {
                    dimMembers.put(FIELD_SCENARIO,
                            BusinessDataServiceHelper.loadSingle(v, "bcm_scenemembertree"));
                }
            } else if (DisModelTypeEnum.EB.getType().equals(modelType)) {
                if (DmDimMemberEntityEnum.EPM_BPERIOD.getNumber().equals(k)) {
                    dimMembers.put(FIELD_BUDGETPERIOD,
                            BusinessDataServiceHelper.loadSingle(v, "epm_bperiodmembertree"));
                } else if (DmDimMemberEntityEnum.EPM_VERSION.getNumber().equals(k)) {
                    dimMembers.put(FIELD_VERSION,
                            BusinessDataServiceHelper.loadSingle(v, "epm_versionmembertree"));
                } else if (DmDimMemberEntityEnum.EPM_DATATYPE.getNumber().equals(k)) {
                    dimMembers.put(FIELD_DATATYPE,
                            BusinessDataServiceHelper.loadSingle(v, "epm_datatypemembertree"));
                }
            }
        });
        return dimMembers;
    }

    /**
     * 创建报告实体
     */
    private void createReportDynamicObject(DynamicObject report, String modelType, long entityId, Map<String, Object> reportNames, Map<String, DynamicObject> dimMembers, Map<String, String> params) {
        // Fills the common fields of a new report: the model, unsubmitted and unarchived states,
        // non-preview, the current user as creator and modifier with one shared timestamp, and the
        // name and desq from the per-organisation name map.
        long userId = RequestContext.get().getCurrUserId();
        Date now = TimeServiceHelper.now();
        report.set(FIELD_MODEL, this.modelId);
        report.set(FIELD_STATUS, MyReportStatusEnum.UNCOMMIT.value);
        report.set(FIELD_ISARCHIVED, MyReportStatusEnum.UNARCHIVE.value);
        report.set(FIELD_ISPREVIEW, "0");
        report.set("creator", userId);
        report.set("createtime", now);
        report.set("modifier", userId);
        report.set(FIELD_MODIFYTIME, now);
        report.set(FIELD_NAME, reportNames.get(FIELD_NAME));
        // desq is whatever the name map holds: the single-name path puts 0, and the rule path puts
        // a value only when a dsq segment was evaluated.
        report.set(FIELD_DESQ, reportNames.get(FIELD_DESQ));
        String param = StringUtils.getEmpty();
        String paramNumber = StringUtils.getEmpty();
        // For CM and RPT the year and period members are read from dimMembers; scenario is
        // optional and left unset when absent.
        if (DisModelTypeEnum.CM.getType().equals(modelType) || DisModelTypeEnum.RPT.getType().equals(modelType)) {
            report.set(FIELD_BCMENTITY, entityId);
            report.set(FIELD_YEAR, dimMembers.get(FIELD_YEAR).getLong("id"));
            report.set(FIELD_PERIOD, dimMembers.get(FIELD_PERIOD).getLong("id"));
            if (dimMembers.containsKey(FIELD_SCENARIO)) {
                report.set(FIELD_SCENARIO, dimMembers.get(FIELD_SCENARIO).getLong("id"));
            }
            // 保存报告参数
            long entityDimId = MemberReader.getDimensionIdByNum(this.modelId, PresetConstant.ENTITY_DIM);
            String entityDimName = MemberReader.getDimensionNameById(entityDimId);
            IDNumberTreeNode member = MemberReader.findMemberById(this.modelId, "bcm_entitymembertree", entityId);
            // The organisation pair is appended after the shared pairs: if params holds DimA.M1;
            // and the entity dimension is named Org with member Co1, param becomes
            // DimA.M1;Org.Co1. paramnumber follows the same shape using the dimension number and
            // member number.
            param = params.get(FIELD_PARAM) + entityDimName + "." + member.getName();
            paramNumber = params.get(FIELD_PARAMNUMBER) + PresetConstant.ENTITY_DIM + "." + member.getNumber();
        } else if (DisModelTypeEnum.EB.getType().equals(modelType)) {
            // For EB the budget period and version are read from dimMembers, and data type is
            // optional.
            report.set(FIELD_EPMENTITY, entityId);
            report.set(FIELD_BUDGETPERIOD, dimMembers.get(FIELD_BUDGETPERIOD).getLong("id"));
            report.set(FIELD_VERSION, dimMembers.get(FIELD_VERSION).getLong("id"));
            if (dimMembers.containsKey(FIELD_DATATYPE)) {
                report.set(FIELD_DATATYPE, dimMembers.get(FIELD_DATATYPE).getLong("id"));
            }
            // 保存报告参数
            long entityDimId = MemberReader.getDimensionIdByNum(this.modelId, PresetConstant.ENTITY_DIM);
            String entityDimName = MemberReader.getDimensionNameById(entityDimId);
            IDNumberTreeNode member = MemberReader.findMemberById(this.modelId, "bcm_entitymembertree", entityId);
            param = params.get(FIELD_PARAM) + entityDimName + "." + member.getName();
            paramNumber = params.get(FIELD_PARAMNUMBER) + PresetConstant.ENTITY_DIM + "." + member.getNumber();
        }

        // param is wrapped in a LocaleString before being set, while paramnumber is set as a plain
        // string.
        report.set(FIELD_PARAM, new LocaleString(param));
        report.set(FIELD_PARAMNUMBER, paramNumber);
    }

    /**
     * 校验单个报告名称
     *
     * @param report
     * @param newName   报告名称
     * @param modelType 模型类型
     * @return
     */
    private ExcelApiOutput checkReportName(DynamicObject report, String newName, String modelType) {
        // Builds the uniqueness scope for renaming: same model, same template, non-preview, a
        // different id, and the same organisation and dimension columns as the report being
        // renamed. It then delegates to the two-argument check.
        List<QFilter> qFilters = new ArrayList<>(10);
        qFilters.add(new QFilter(FIELD_MODEL, "=", this.modelId));
        qFilters.add(new QFilter(FIELD_TEMPLATE_ID, "=", report.getLong(FIELD_TEMPLATE_ID)));
        qFilters.add(new QFilter(FIELD_ISPREVIEW, "=", "0"));
        // Excluding the report's own id lets it keep its current name.
        qFilters.add(new QFilter("id", "!=", report.getLong("id")));
        qFilters.add(new QFilter(FIELD_NAME, "=", newName));

        if (DisModelTypeEnum.CM.getType().equals(modelType) || DisModelTypeEnum.RPT.getType().equals(modelType)) {
            qFilters.add(new QFilter(FIELD_BCMENTITY, "=", report.getLong("bcmentity_id")));
            qFilters.add(new QFilter(FIELD_YEAR, "=", report.getLong("year_id")));
            qFilters.add(new QFilter(FIELD_PERIOD, "=", report.getLong("period_id")));
            qFilters.add(new QFilter(FIELD_SCENARIO, "=", report.getLong("scenario_id")));
        } else if (DisModelTypeEnum.EB.getType().equals(modelType)) {
            qFilters.add(new QFilter(FIELD_EPMENTITY, "=", report.getLong("epmentity_id")));
            qFilters.add(new QFilter(FIELD_BUDGETPERIOD, "=", report.getLong("budgetperiod_id")));
            qFilters.add(new QFilter(FIELD_VERSION, "=", report.getLong("version_id")));
            qFilters.add(new QFilter(FIELD_DATATYPE, "=", report.getLong("datatype_id")));
        }
        return checkReportName(newName, qFilters);
    }

    /**
     * 校验单个报告名称
     *
     * @param name
     * @param qFilters
     * @return
     */
    private ExcelApiOutput checkReportName(String name, List<QFilter> qFilters) {
        // Empty names and names over 100 characters fail before any query; otherwise the name
        // filter is appended in place to the caller's list and the list is used in an exists
        // query.
        if (StringUtils.isEmpty(name)) {
            return new ExcelApiOutput(false, ResManager.loadKDString("报告名称不能为空。", "FidmReportAction_4",
                    "fi-bcm-formplugin", new Object[]{}));
        }
        if (name.length() > 100) {
            return new ExcelApiOutput(false, ResManager.loadKDString("报告名称长度超过限制，最大长度为100。",
                    "FidmReportAction_20", "fi-bcm-formplugin", new Object[]{}));
        }
        qFilters.add(new QFilter(FIELD_NAME, "=", name));
        boolean exists = QueryServiceHelper.exists("fidm_report", qFilters.toArray(new QFilter[]{}));
        // Any matching row in scope means the name is taken.
        if (exists) {
            return new ExcelApiOutput(false, ResManager.loadKDString("报告名称已存在。",
                    "FidmReportAction_22", "fi-bcm-formplugin", new Object[]{}));
        }
        return new ExcelApiOutput(true);
    }

    /**
     * 校验单个报告名称
     *
     * @param template
     * @param entity
     * @param dimMembers 披露报告纬度存储成员映射
     * @param modelType  模型类型
     * @param name       需要验证的名称
     * @return
     */
    private String checkReportName(DynamicObject template, DynamicObject entity, Map<String, DynamicObject> dimMembers, String modelType, String name) {
        // Resolves clashes by adding a suffix: it loads all names in the same template,
        // organisation and dimension scope and returns the first free candidate among name,
        // name(1), name(2) and so on. With A and A(1) existing, both are skipped and A(2) is
        // returned.
        List<String> existNames = this.getDbReportNames(template, entity, dimMembers, modelType);
        // With no reports in scope the name is returned unchanged and no loop runs.
        if (existNames.isEmpty()) {
            return name;
        }
        for (int i = 0; i < Integer.MAX_VALUE; i++) {
            String newName;
            if (i == 0) {
                newName = name;
            } else {
                newName = name + "(" + i + ")";
            }
            if (!existNames.contains(newName)) {
                name = newName;
                break;
            }
        }
        return name;
    }


    /**
     * 获取多个报告名称
     *
     * @param template   模板
     * @param entityIds  多个组织id的集合
     * @param dimMembers 披露报告纬度存储成员映射
     * @param modelType  模型类型
     */
    private Map<Long, Map<String, Object>> getReportNamesByRule(DynamicObject template, List<Long> entityIds, Map<String, DynamicObject> dimMembers, String modelType) {
        // Organisations come from bcm_entitymembertree, or from epm_entitymembertree for EB
        // models, loaded once for all ids and filtered by model.
        Map<Long, Map<String, Object>> reportNames = new HashMap<>(6);
        String entityName = "bcm_entitymembertree";
        if (DisModelTypeEnum.EB.getType().equals(modelType)) {
            entityName = "epm_entitymembertree";
        }

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", this.modelId));
        qfBuilder.add(new QFilter("id", "in", entityIds));

        Map<Object, DynamicObject> entityDys = BusinessDataServiceHelper.loadFromCache(entityName, qfBuilder.toArray());

        for (Long entityId : entityIds) {
            // An id not found in the model maps to null, which getReportNameByRule rejects with an
            // exception that ends the whole batch.
            DynamicObject entity = entityDys.get(entityId);
            Map<String, Object> reportName = this.getReportNameByRule(template, entity, dimMembers, modelType);
            reportNames.put(entityId, reportName);
        }
        return reportNames;
    }


    /**
     * 通过规则获取披露报告的名称
     *
     * @param template   模板
     * @param entity     组织
     * @param dimMembers 披露报告纬度存储成员映射
     * @param modelType  模型类型
     */
    private Map<String, Object> getReportNameByRule(DynamicObject template, DynamicObject entity, Map<String, DynamicObject> dimMembers, String modelType) {
        // Builds one name by walking the template's reportnamedefined rows in order. The first
        // three characters of fieldname pick the segment: dim gives an organisation or member code
        // or name, val fixed text, tnm the template number, tna the template name, dsq the next
        // sequence and dat the current date. Each segment is followed by its own separator.
        Map<String, Object> result = new HashMap<>(2);

        // 获取dynamicObject是否存在
        if (entity == null) {
            // A missing organisation stops generation for every organisation in the request,
            // because the exception reaches createReport.
            throw new KDBizException(ResManager.loadKDString("组织不存在。", "FidmReportAction_21",
                    "fi-bcm-formplugin", new Object[]{}));
        }

        StringBuilder reportName = new StringBuilder();
        String fieldType;
        String fieldName;
        String valueType;
        DynamicObjectCollection reportNameRules = template.getDynamicObjectCollection("reportnamedefined");
        // A template without naming rows cannot produce names, so the rule path refuses it.
        if (reportNameRules.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("报告名称生成规则不存在。",
                    "FidmReportAction_24", "fi-bcm-formplugin", new Object[]{}));
        }
        for (DynamicObject rule : reportNameRules) {
            fieldName = rule.getString("fieldname");
            valueType = rule.getString("valuetype");
            // Unknown prefixes fall to the default case and add nothing, not even a separator.
            fieldType = fieldName.substring(0, 3);
            switch (fieldType) {
                case "dim":
                    // 获取组织或维度成员的编码或者名称
                    getReportNameByRuleDim(fieldName, valueType, entity, dimMembers, reportName);
                    // 添加分隔符
                    addSeparator(reportName, rule);
                    break;
                case "val":
                    // 获取自定义
                    reportName.append(rule.getString("value"));
                    // 添加分隔符
                    addSeparator(reportName, rule);
                    break;
                case "tnm":
                    // 获取模板编码
                    reportName.append(template.getString(FIELD_NUMBER));
                    // 添加分隔符
                    addSeparator(reportName, rule);
                    break;
                case "tna":
                    // 获取模板名称
                    reportName.append(template.getString(FIELD_NAME));
                    // 添加分隔符
                    addSeparator(reportName, rule);
                    break;
                case "dsq":
                    //  获取披露次序
                    int dseq = getMaxDseq(template, entity, dimMembers, modelType);
                    reportName.append(dseq);
                    // 添加分隔符
                    addSeparator(reportName, rule);
                    result.put(FIELD_DESQ, dseq);
                    break;
                // valuetype 3, 4 and 5 append the day, the month and day, or the full year, month
                // and day of the current date; other values append only the separator.
                case "dat":
                    // 获取日期
                    if ("3".equals(valueType)) {
                        reportName.append(DateTimeUtils.format(new Date(), "dd"));
                    } else if ("4".equals(valueType)) {
                        reportName.append(DateTimeUtils.format(new Date(), "MMdd"));
                    } else if ("5".equals(valueType)) {
                        reportName.append(DateTimeUtils.format(new Date(), "yyyyMMdd"));
                    }
                    // 添加分隔符
                    addSeparator(reportName, rule);
                    break;
                default:
                    break;
            }
        }

        // 校验名称是否重复
        String name = this.checkReportName(template, entity, dimMembers, modelType, reportName.toString());
        // The suffix is added before this length check, so the 100-character limit applies to the
        // final name including any suffix.
        if (name.length() > 100) {
            throw new KDBizException(ResManager.loadKDString("报告名称长度超过限制，最大长度为100。",
                    "FidmReportAction_20", "fi-bcm-formplugin", new Object[]{}));
        }
        result.put(FIELD_NAME, name);
        return result;
    }

    /**
     * 获取组织或维度成员的编码或者名称
     *
     * @param fieldName  字段类型
     * @param valueType  字段值类型
     * @param entity     组织dy
     * @param dimMembers 披露报告纬度存储成员映射
     * @param reportName 报告名称StringBuilder
     */
    private void getReportNameByRuleDim(String fieldName, String valueType, DynamicObject entity, Map<String, DynamicObject> dimMembers, StringBuilder reportName) {
        // The dimension key is the text between the first slash and the next underscore. A field
        // name of dim/entity_x gives entity and reads from the organisation object; any other key
        // is looked up in dimMembers, whose keys are the report column names set by
        // getDimMemberObject.
        String dimNumber = fieldName.split("/")[1].split("_")[0];
        if ("entity".equals(dimNumber)) {
            switch (valueType) {
                // valuetype 1 appends the number and 2 the name; other values append nothing.
                case "1":
                    reportName.append(entity.getString(FIELD_NUMBER));
                    break;
                case "2":
                    reportName.append(entity.getString(FIELD_NAME));
                    break;
                default:
                    break;
            }

        } else {
            switch (valueType) {
                case "1":
                    // Only the fixed dimensions loaded by getDimMemberObject can be referenced
                    // this way.
                    reportName.append(dimMembers.get(dimNumber).getString(FIELD_NUMBER));
                    break;
                case "2":
                    reportName.append(dimMembers.get(dimNumber).getString(FIELD_NAME));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 获取下一个披露次序
     *
     * @param template   模板
     * @param entity     组织dy
     * @param dimMembers 披露报告纬度存储成员映射
     * @param modelType  模型类型
     */
    private int getMaxDseq(DynamicObject template, DynamicObject entity, Map<String, DynamicObject> dimMembers, String modelType) {
        // Takes the highest desq in the same template, organisation and dimension scope, by
        // sorting descending with a limit of 1, and adds one. With stored sequences 1, 2 and 3 the
        // next is 4; with no reports it is 1.
        List<QFilter> qFilters = getReportNameFilters(template, entity.getLong("id"), dimMembers, modelType);
        DynamicObjectCollection dys = QueryServiceHelper.query("fidm_report", FIELD_DESQ,
                qFilters.toArray(new QFilter[]{}), FIELD_DESQ + " desc", 1);
        if (dys != null && !dys.isEmpty()) {
            return dys.get(0).getInt(FIELD_DESQ) + 1;
        }
        return 1;
    }

    /**
     * 根据filters从数据库获取报告名称
     *
     * @param template   模板
     * @param entity     组织dy
     * @param dimMembers 披露报告纬度存储成员映射
     * @param modelType  模型类型
     */
    private List<String> getDbReportNames(DynamicObject template, DynamicObject entity, Map<String, DynamicObject> dimMembers, String modelType) {
        // Fetches every report name in that scope for the suffix search in checkReportName.
        List<QFilter> qFilters = getReportNameFilters(template, entity.getLong("id"), dimMembers, modelType);
        DynamicObjectCollection dys = QueryServiceHelper.query("fidm_report", FIELD_NAME,
                qFilters.toArray(new QFilter[]{}));
        return dys.stream().map(x -> x.getString(FIELD_NAME)).collect(Collectors.toList());
    }

    /**
     * 根据模板获取报告名称Filters
     */
    private List<QFilter> getReportNameFilters(DynamicObject template, long entityId, Map<String, DynamicObject> dimMembers, String modelType) {
        // Naming scope: model, template id, non-preview, the given organisation and the fixed
        // dimension members; the optional scenario or data type narrow the scope only when they
        // were supplied.
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter(FIELD_MODEL, "=", this.modelId));
        qFilters.add(new QFilter(FIELD_TEMPLATE_ID, "=", template.getLong("id")));
        qFilters.add(new QFilter(FIELD_ISPREVIEW, "=", "0"));
        if (DisModelTypeEnum.CM.getType().equals(modelType) || DisModelTypeEnum.RPT.getType().equals(modelType)) {
            qFilters.add(new QFilter(FIELD_BCMENTITY, "=", entityId));
            qFilters.add(new QFilter(FIELD_YEAR, "=", dimMembers.get(FIELD_YEAR).getLong("id")));
            qFilters.add(new QFilter(FIELD_PERIOD, "=", dimMembers.get(FIELD_PERIOD).getLong("id")));
            if (dimMembers.containsKey(FIELD_SCENARIO)) {
                qFilters.add(new QFilter(FIELD_SCENARIO, "=", dimMembers.get(FIELD_SCENARIO).getLong("id")));
            }
        } else if (DisModelTypeEnum.EB.getType().equals(modelType)) {
            qFilters.add(new QFilter(FIELD_EPMENTITY, "=", entityId));
            qFilters.add(new QFilter(FIELD_BUDGETPERIOD, "=", dimMembers.get(FIELD_BUDGETPERIOD).getLong("id")));
            qFilters.add(new QFilter(FIELD_VERSION, "=", dimMembers.get(FIELD_VERSION).getLong("id")));
            if (dimMembers.containsKey(FIELD_DATATYPE)) {
                qFilters.add(new QFilter(FIELD_DATATYPE, "=", dimMembers.get(FIELD_DATATYPE).getLong("id")));
            }
        }
        return qFilters;
    }

    /**
     * 根据模板段落分隔符枚举值为:分隔符补充名称字符串
     *
     * @param reportName 报告名称StringBuilder
     * @param rule       规则
     */
    private void addSeparator(StringBuilder reportName, DynamicObject rule) {
        // breakcombo codes map to separators: 1 gives a hyphen, 2 a dot, 3 a space, and 4 or any
        // other value nothing. The separator follows every segment, so a trailing separator
        // remains when the last rule has one.
        switch (rule.getString("breakcombo")) {
            case "1":
                reportName.append("-");
                break;
            case "2":
                reportName.append(".");
                break;
            case "3":
                reportName.append(" ");
                break;
            case "4":
            default:
                break;
        }
    }

    /**
     * 报告参数存储
     */
    private Map<String, String> getReportParams(Map<String, Long> dimensionMembers, String modelType) {
        // For CM and RPT, each dimension entry becomes name.member; in param and number.member; in
        // paramnumber, with the member read from the member tree that MemberReader resolves for
        // that dimension number.
        StringBuilder param = new StringBuilder();
        StringBuilder paramNumber = new StringBuilder();
        // The model number is needed to resolve which member-tree entity belongs to each dimension
        // number.
        String modelNumber = MemberReader.findModelNumberById(modelId);

        if (DisModelTypeEnum.CM.getType().equals(modelType) || DisModelTypeEnum.RPT.getType().equals(modelType)) {
            dimensionMembers.forEach((k, v) -> {
                long dimId = MemberReader.getDimensionIdByNum(modelId, k);
                String dimName = MemberReader.getDimensionNameById(dimId);

                String entityNumber = MemberReader.getEntityNumberByDim(modelNumber, k);
                IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityNumber, v);

                param.append(dimName);
                param.append(".");
                param.append(member.getName());
                param.append(";");
                paramNumber.append(k);
                paramNumber.append(".");
                paramNumber.append(member.getNumber());
                paramNumber.append(";");
            });
        } else if (DisModelTypeEnum.EB.getType().equals(modelType)) {
            dimensionMembers.forEach((k, v) -> {});
        }
        // When non-empty, both strings end with a semicolon, which lets createReportDynamicObject
        // append the organisation pair directly.
        Map<String, String> result = new HashMap<>(2);
        result.put(FIELD_PARAM, param.toString());
        result.put(FIELD_PARAMNUMBER, paramNumber.toString());
        return result;
    }

    /**
     * 保存报告维度表
     *
     * @param reportId         报告ID
     * @param dimensionMembers 维度
     * @param modelType        模型类型
     */
    private void saveReportDimensions(long reportId, Map<String, Long> dimensionMembers, String modelType) {
        // Stores only the dimensions that are not report columns; the fixed ones are skipped
        // because createReportDynamicObject already wrote them on the report. Each remaining entry
        // becomes a fidm_report_dim row holding the dimension id looked up by number, the member
        // id, and dimtype bcm_dimension or epm_dimension.
        List<DynamicObject> reportDims = new ArrayList<>(dimensionMembers.size());

        if (DisModelTypeEnum.CM.getType().equals(modelType) || DisModelTypeEnum.RPT.getType().equals(modelType)) {
            dimensionMembers.forEach((k, v) -> {
                if (PresetConstant.FY_DIM.equals(k) || PresetConstant.PERIOD_DIM.equals(k) || PresetConstant.SCENE_DIM.equals(k)) {
                    // return inside forEach skips only this entry.
                    return;
                }

                DynamicObject reportDim = BusinessDataServiceHelper.newDynamicObject("fidm_report_dim");
                long dimId = MemberReader.getDimensionIdByNum(modelId, k);

                reportDim.set(FIELD_REPORT, reportId);
                reportDim.set("dimid", dimId);
                reportDim.set(FIELD_DIMMEMBERID, v);
                reportDim.set(FIELD_DIMTYPE, "bcm_dimension");
                reportDims.add(reportDim);
            });
        } else if (DisModelTypeEnum.EB.getType().equals(modelType)) {
            dimensionMembers.forEach((k, v) -> {
                if (DmDimMemberEntityEnum.EPM_BPERIOD.getNumber().equals(k)
                        || DmDimMemberEntityEnum.EPM_VERSION.getNumber().equals(k)
                        || DmDimMemberEntityEnum.EPM_DATATYPE.getNumber().equals(k)) {
                    return;
                }
                DynamicObject reportDim = BusinessDataServiceHelper.newDynamicObject("fidm_report_dim");
                long dimId = MemberReader.getDimensionIdByNum(modelId, k);

                reportDim.set(FIELD_REPORT, reportId);
                reportDim.set("dimid", dimId);
                reportDim.set(FIELD_DIMMEMBERID, v);
                reportDim.set(FIELD_DIMTYPE, "epm_dimension");
                reportDims.add(reportDim);
            });
        }

        // Nothing is saved when only fixed dimensions were sent; the batch save takes its type
        // from the first row, so the list must not be empty.
        if (!reportDims.isEmpty()) {
            SaveServiceHelper.save(reportDims.get(0).getDynamicObjectType(), reportDims.toArray());
        }
    }

    /**
     * Shared failure text for when a report's data permission is not write-in, used by save,
     * delete and flow-status changes.
     */
    private String getNoWritePermMsg() {
        return ResManager.loadKDString("您没有该报告的读写权限。", "FidmReportAction_2",
                "fi-bcm-formplugin", new Object[]{});
    }
}
