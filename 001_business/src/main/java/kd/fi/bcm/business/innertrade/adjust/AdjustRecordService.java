/*
 * Generates elimination entries for one merge organization, scenario, year and period from
 * intercompany trade rows, and deletes those entries again when the work is sent back. In
 * generateAdjustInfo each template's active adjustment settings are turned into AdjustTmplSetting
 * objects. Matching intercompany rows become AdjustReportData, one per row and setting.
 * saveAdjustInfo then groups them per setting into headers through an AdjustBuilder, balances each
 * group with its Bn() row, and saves headers, entry rows and mapping rows in one transaction. All
 * methods read scope, dimensions and organization lookups from the shared AdjustICContext. The
 * context is initialized only after the period and lock checks pass.
 */
package kd.fi.bcm.business.innertrade.adjust;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.allinone.util.AllInOneUtils;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.adjust.AdjustBuilder;
import kd.fi.bcm.common.adjust.AdjustHeadDyn;
import kd.fi.bcm.common.adjust.IAdjustEntry;
import kd.fi.bcm.common.adjust.IAdjustHead;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.NumberUtil;

/**
 * description: 内部交易数据生成 抵消分录<br/>
 * desc 处理 逻辑主要是查询内部交易数据，然后根据模板设置的业务类型分录 生成抵消分录
 */
public class AdjustRecordService {
    /**
     * Watch logger shared by all instances. startWatch opens timing at the start of each public
     * operation, and infoEnd closes it on success.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AdjustRecordService.class);
    /**
     * Marker written in a template entry's debit or credit field. It flags the entry as the
     * balancing row, which takes the group's difference instead of an amount read from a data
     * field.
     */
    private static final String BN_FUN = "Bn()";
    /**
     * Context set once in the constructor and read by every method for model, scenario, year,
     * period, merge organization, currency, dimensions and organization lookups.
     */
    private AdjustICContext ac;

    public AdjustRecordService(AdjustICContext adjustICContext) {
        ac = adjustICContext;
    }

    /**
     * 生成分录记录
     *
     * @return
     */
    public Map<String, String> generateAdjustInfo() {
        // Timing starts here so that the infoEnd call after all templates covers the whole run.
        log.startWatch();
        // Failures never propagate to the caller. Every exception is caught below and reported as
        // code "-1" with a message, and success is code "0" with the count of generated entries.
        Map<String, String> result = new HashMap<>(16);
        // Looked up before the try block so the organization number is also available to the error
        // log in the catch.
        IDNumberTreeNode orgMember = MemberReader.findMemberById(ac.getModelId(), "bcm_entitymembertree", ac.getMergeOrgId());
        // Accumulates the number of saved headers over all templates; it feeds the success
        // message.
        int count = 0;
        try {
            // Throws when the period is closed or the default-currency process is already
            // submitted, which aborts before any entries are deleted.
            checkOrgPeriodOpen(orgMember.getNumber());
            // A locked quote for this merge organization also aborts the run before anything is
            // touched.
            boolean isQuoteLocked = MergeControlHelper.isQuoteLocked(ac.getModelId(), ac.getScenarioId(), ac.getYearId(), ac.getPeriodId(), ac.getMergeOrgId());
            if (isQuoteLocked) {
                throw new KDBizException(String.format(ResManager.loadKDString("如下合并组织在新情景下未开启组织版本化，不能生成抵销分录：%s", "AdjustRecordService_6", "fi-bcm-business", new Object[0]), orgMember.getNumber()));
            }

            // The context is initialized only after both checks pass, and before the template ids,
            // process ids and dimensions are read below.
            ac.init();
            // Selects active settings (status "1") of this model that belong to the context's
            // templates.
            QFilter qFilter = new QFilter("model", "=", ac.getModelId());
            qFilter.and(new QFilter("templateid", "in", ac.getTmpIds()));
            qFilter.and(new QFilter("status", "=", "1"));
            // With no process ids in the context the filter is not narrowed, so settings for every
            // process are loaded.
            if (!CollectionUtils.isEmpty(ac.getProcessIds())) {
                qFilter.and(new QFilter("process", "in", ac.getProcessIds()));
            }
            // Loads every field of the setting entity plus the entry sequence. buildAdjust later
            // sorts a header's rows by that sequence.
            Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_adjsetting").getAllFields().keySet();
            // Copied into a HashSet so that adding the sequence field does not write into the
            // metadata's own key set.
            fields = new HashSet<>(fields);
            fields.add("entryentity.seq");
            // One load for all templates, grouped by template id so the loop below can look up
            // each template's settings.
            Map<Long, List<DynamicObject>> adjsettingMap = Arrays.stream(BusinessDataServiceHelper.load("bcm_adjsetting", String.join(",", fields), new QFilter[]{qFilter}))
                    .collect(Collectors.groupingBy(d -> d.getLong("templateid")));

            // Templates are processed in the context's order, and each one is deleted, rebuilt and
            // saved before the next starts.
            for (Long tmplId : ac.getTmpIds()) {

                try {
                    List<DynamicObject> adjSettings = adjsettingMap.get(tmplId);
                    // A template with no active settings is skipped entirely, so entries generated
                    // for it earlier are left in place.
                    if(adjSettings==null||adjSettings.size()<=0) {
                        continue;
                    }
                    // These info lines mark the end of each stage so the watch logger can report
                    // the time spent on it.
                    log.info(String.format("组织：%s，初始化AdjustICContext耗时", orgMember.getNumber()));
                    // Earlier entries generated from these settings for the same period are
                    // removed first, so a rerun replaces them instead of adding duplicates.
                    deleteAdjustInfo(adjSettings
                            .stream()
                            .map(e -> e.getLong("id")).collect(Collectors.toSet()));
                    log.info(String.format("组织：%s，删除历史分录耗时", orgMember.getNumber()));

                    // Converts the settings into plain objects and copies in the context's
                    // scenario, year, period, merge organization and currency.
                    List<AdjustTmplSetting> tempSettingList = changeDynamicObjectToEntity(adjSettings);
                    log.info(String.format("组织：%s，初始化模版耗时", orgMember.getNumber()));

                    // Builds one report data object per intercompany row and matching setting; the
                    // list is empty when the query returns no usable rows.
                    List<AdjustReportData> adjustReportData = generateAdjustDataBytmpl(tempSettingList, tmplId);
                    log.info(String.format("组织：%s，准备分录数据耗时", orgMember.getNumber()));

                    // Returns the number of headers saved for this template, which is 0 when there
                    // was nothing to save.
                    int adjCount = saveAdjustInfo(adjustReportData);
                    log.info(String.format("组织：%s，保存完分录数据耗时", orgMember.getNumber()));
                    count += adjCount;
                } catch (Exception e) {
                    // Any failure within one template is rethrown with the template's number and
                    // name in front of the message. This stops the loop, and templates already
                    // processed keep their saved entries.
                    DynamicObject templateInfo = IntrTemplateHelper.getTemplateInfo(ac.getModelId(), tmplId);
                    String message = e.getMessage();
                    if (templateInfo != null) {
                        message = String.format("%s %s %s", templateInfo.getString("number"), templateInfo.getString("name"), message);
                    }
                    throw new KDBizException(message);
                }
            }
            result.put("code", "0");
            // The count is the number of headers created, not the number of entry rows.
            result.put("message", String.format(ResManager.loadKDString("成功生成%s条分录。", "AdjustRecordHelper_01", "fi-bcm-business", new Object[0]), count));
            log.infoEnd(String.format(ResManager.loadKDString("成功生成%s条分录。", "AdjustRecordHelper_01", "fi-bcm-business", new Object[0]), count));
        } catch (Exception e) {
            // The full stack trace goes to the log, while the caller only receives the exception
            // message.
            log.error(String.format("组织 %s，生成分录发生错误,\n%s", orgMember.getNumber(), ThrowableHelper.toString(e)));
            result.put("code", "-1");
            result.put("message", String.format(ResManager.loadKDString("生成分录失败：%s", "AdjustRecordHelper_03", "fi-bcm-business", new Object[0]), e.getMessage()));
        }
        return result;
    }


    /**
     * 打回删除分录
     *
     * @return
     */
    public Map<String, String> deleteAdjustForBack() {
        // Send-back path: runs the same period and lock checks as generation, then deletes the
        // generated entries of every template without building new ones.
        log.startWatch();
        Map<String, String> result = new HashMap<>(16);
        IDNumberTreeNode orgMember = MemberReader.findMemberById(ac.getModelId(), "bcm_entitymembertree", ac.getMergeOrgId());
        try {
            // The same period-open and submission checks as generation apply, so a send-back is
            // refused for a closed or submitted period.
            checkOrgPeriodOpen(orgMember.getNumber());
            boolean isQuoteLocked = MergeControlHelper.isQuoteLocked(ac.getModelId(), ac.getScenarioId(), ac.getYearId(), ac.getPeriodId(), ac.getMergeOrgId());
            if (isQuoteLocked) {
                throw new KDBizException(String.format(ResManager.loadKDString("如下合并组织在新情景下未开启组织版本化，打回失败：%s", "AdjustRecordService_7", "fi-bcm-business", new Object[0]), orgMember.getNumber()));
            }

            // Unlike generateAdjustInfo, settings are queried per template and only their ids are
            // used. The context is not initialized here, so only values it already holds are read.
            for (Long tmplId : ac.getTmpIds()) {
                QFilter qFilter = new QFilter("model", "=", ac.getModelId());
                qFilter.and(new QFilter("templateid", "=", tmplId));
                qFilter.and(new QFilter("status", "=", "1"));
                DynamicObjectCollection adjsettings = QueryServiceHelper.query("bcm_adjsetting", "id,number", new QFilter[]{qFilter});
                // Templates without active settings have nothing linked to delete and are skipped.
                if (adjsettings == null || adjsettings.size() <= 0) continue;

                // Deletes the audited or committed headers linked to these settings for the
                // context's period and merge organization.
                deleteAdjustInfo(adjsettings.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));
            }
            log.infoEnd(String.format("组织：%s，删除分录数据耗时", orgMember.getNumber()));
            // Success is reported even when no template had any entries to delete.
            result.put("code", "0");
            result.put("message", ResManager.loadKDString("删除分录成功。", "AdjustRecordHelper_05", "fi-bcm-business", new Object[0]));
        } catch (Exception e) {
            log.error(String.format("组织：%s，删除分录发生错误:\n%s", orgMember.getNumber(), ThrowableHelper.toString(e)));
            result.put("code", "-1");
            result.put("message", String.format(ResManager.loadKDString("删除分录失败：%s", "AdjustRecordHelper_04", "fi-bcm-business", new Object[0]), e.getMessage()));
        }
        return result;
    }


    /**
     * 删除分录信息
     */
    private void deleteAdjustInfo(Set<Long> adjSettingIds) {
        // Collects the header ids to delete. It stays empty when no mapping row or no matching
        // header exists, and then nothing is deleted.
        List<Long> adjustids = new ArrayList<>(10);
        //查询内部交易数据分录的 分录数据
        DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_linkadjust_mapping", "elim.id", new QFilter[]{
                new QFilter("model", "=", ac.getModelId()),
                new QFilter("biztype", "=", LinkAdjustMappingEnum.INTER_TRADE_ADJSETTING.getBizType()),
                new QFilter("elim.year", "=", ac.getYearId()),
                new QFilter("elim.scenario", "=", ac.getScenarioId()),
                new QFilter("elim.period", "=", ac.getPeriodId()),
                new QFilter("linkid", "in", adjSettingIds),
        });
        // Mapping rows of the setting type link each setting id to the headers generated from it
        // in the same year, scenario and period.
        if(mappings != null && mappings.size() > 0) {
            // Only headers of the current merge organization whose status is audited or committed
            // are deleted; headers in any other status stay.
            DynamicObjectCollection docAdjust = QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter[]{
                    new QFilter("model", "=", ac.getModelId()),
                    new QFilter("entity", "=", ac.getMergeOrgId()),
                    new QFilter("id", "in", mappings.stream().map(e -> e.getLong("elim.id")).collect(Collectors.toSet())),
                    new QFilter("status", "in", new String[]{RptAdjustStatusEnum.AUDIT.status(), RptAdjustStatusEnum.COMMIT.status()}),
            });
            // Mapped header ids that fail the status or organization filter simply do not appear
            // in this result.
            docAdjust.forEach(e -> adjustids.add(e.getLong("id")));
            if (adjustids.size() > 0) {
                // The first argument is a caller tag passed to the batch delete; model, scenario,
                // year and period scope the deletion.
                OperationResult operationResult = AdjustClearServiceHelper.batchDeleteAutoAdjust("innertrade:AdjustRecordServicedeleteAdjustInfo",
                        ac.getModelId(), ac.getScenarioId(), ac.getYearId(),
                        ac.getPeriodId(), new ArrayList<>(adjustids));
                // A failed delete is logged and rethrown with all error details, which aborts the
                // caller's current template or send-back.
                if (!operationResult.isSuccess()) {
                    log.error(String.format("deleteAdjustInfo error, Message: %1$s   AllErrorInfo :%2$s ", operationResult.getMessage(), operationResult.getAllErrorInfo().toString()));
                    throw new KDBizException(String.format("AdjustClearServiceHelper.batchDeleteAutoAdjust :Message:%1$s   AllErrorInfo :%2$s ", operationResult.getMessage(), operationResult.getAllErrorInfo().toString()));
                }
            }
        }
    }

    /**
     * Converts each setting record into an AdjustTmplSetting with its entries. The fields not
     * stored on the setting come from the context.
     */
    private List<AdjustTmplSetting> changeDynamicObjectToEntity(List<DynamicObject> adjsettings) {
        List<AdjustTmplSetting> result = new ArrayList<>(16);
        for (DynamicObject dy : adjsettings) {
            AdjustTmplSetting adjustTmplSetting = new AdjustTmplSetting();
            adjustTmplSetting.setId(dy.getLong("id"));
            adjustTmplSetting.setModelId(dy.getLong("model.id"));
            adjustTmplSetting.setTemplateId(dy.getLong("templateid"));
            adjustTmplSetting.setScenarioId(ac.getScenarioId());
            adjustTmplSetting.setStatus(dy.getString("status"));
            adjustTmplSetting.setNumber(dy.getString("number"));
            adjustTmplSetting.setName(dy.getString("name"));
            adjustTmplSetting.setBusinessType(dy.getString("businesstype"));
            adjustTmplSetting.setJournalType(dy.getString("journaltype"));
            adjustTmplSetting.setProcessId(dy.getLong("process.id"));
            adjustTmplSetting.setDescription(dy.getString("description"));
            adjustTmplSetting.setYearId(ac.getYearId());
            adjustTmplSetting.setPeriodId(ac.getPeriodId());
            adjustTmplSetting.setMergeOrgId(ac.getMergeOrgId());
            adjustTmplSetting.setCurrencyId(ac.getCurrencyId());
            //联动方式
            adjustTmplSetting.setLinkageType(dy.getInt("islinkage"));

            // Entries are held in a HashSet, so their load order is lost; buildAdjust restores it
            // by sorting on seq.
            Set<AdjustTmplSetting.Entry> entrySet = new HashSet<>(16);

            DynamicObjectCollection entryentity = dy.getDynamicObjectCollection("entryentity");
            if (entryentity != null && entryentity.size() > 0) {
                for (DynamicObject entry : entryentity) {
                    AdjustTmplSetting.Entry tmplEntry = new AdjustTmplSetting.Entry();
                    tmplEntry.setId(entry.getLong("id"));
                    tmplEntry.setAccount(entry.getLong("account.id"));
                    tmplEntry.setAccountNum(entry.getString("account.number"));
                    tmplEntry.setAudittrail(entry.getLong("audittrail.id"));
                    tmplEntry.setAudittrailNum(entry.getString("audittrail.number"));
                    tmplEntry.setDim1(entry.getLong("dim1.id"));
                    tmplEntry.setDim1Num(entry.getString("dim1.number"));
                    tmplEntry.setDim2(entry.getLong("dim2.id"));
                    tmplEntry.setDim2Num(entry.getString("dim2.number"));
                    tmplEntry.setDim3(entry.getLong("dim3.id"));
                    tmplEntry.setDim3Num(entry.getString("dim3.number"));
                    tmplEntry.setDim4(entry.getLong("dim4.id"));
                    tmplEntry.setDim4Num(entry.getString("dim4.number"));
                    tmplEntry.setDim5(entry.getLong("dim5.id"));
                    tmplEntry.setDim5Num(entry.getString("dim5.number"));
                    tmplEntry.setDim6(entry.getLong("dim6.id"));
                    tmplEntry.setDim6Num(entry.getString("dim6.number"));
                    tmplEntry.setDatasort(entry.getLong("datasort.id"));
                    tmplEntry.setDatasortNum(entry.getString("datasort.number"));
                    tmplEntry.setMultigaap(entry.getLong("multigaap.id"));
                    tmplEntry.setMultigaapNum(entry.getString("multigaap.number"));
                    tmplEntry.setChangetype(entry.getLong("changetype.id"));
                    tmplEntry.setChangetypeNum(entry.getString("changetype.number"));
                    tmplEntry.setEntity(entry.getString("entity"));
                    tmplEntry.setMycompany(entry.getString("mycompany"));
                    tmplEntry.setOpcompany(entry.getString("opcompany"));
                    //判断Bn()函数：设置了Bn()的分录行记录审计追踪、数据类型、多准则，否则记录取数字段
                    String filed = StringUtils.isNotEmpty(entry.getString("debit")) ? entry.getString("debit") : entry.getString("credit");
                    // Both raw directions are kept. Later code uses whichever side is filled to
                    // choose the amount direction and the balancing side.
                    tmplEntry.setDebit(entry.getString("debit"));
                    tmplEntry.setCredit(entry.getString("credit"));
                    // Example: debit "Bn()" and credit empty make a balancing entry. Debit empty
                    // and credit holding a field id make a normal entry that reads that field.
                    tmplEntry.setBn(BN_FUN.equals(filed));
                    // Starts with an empty field set, which stays empty for balancing entries, so
                    // no amount is read for them.
                    tmplEntry.setFieldIds(Sets.newHashSet());
                    tmplEntry.setSeq(entry.getInt("seq"));

                    // A balancing entry also sets the header-level audit trail, data sort and
                    // multi-GAAP ids. With several such entries, the last one in the collection
                    // wins.
                    if (BN_FUN.equals(filed)) {
                        adjustTmplSetting.setAudittrailId(tmplEntry.getAudittrail());
                        adjustTmplSetting.setDatasortId(tmplEntry.getDatasort());
                        adjustTmplSetting.setMultigaapId(tmplEntry.getMultigaap());
                    } else {
                        // The single field id (or number) whose value becomes this entry's amount
                        // in generateAdjustDataBytmpl.
                        Set<String> fieldSet = new HashSet<>(16);
                        fieldSet.add(filed);
                        tmplEntry.setFieldIds(fieldSet);
                    }
                    entrySet.add(tmplEntry);
                }

            }
            adjustTmplSetting.setEntryCol(entrySet);
            result.add(adjustTmplSetting);
        }

        return result;

    }

    /**
     * 生成分录明细数据
     * @param tempSettingList
     * @param tmpId
     * @return
     */
    private List<AdjustReportData> generateAdjustDataBytmpl(List<AdjustTmplSetting> tempSettingList, Long tmpId) {
        // Year and period members are read only for their names, which go into each header's name.
        IDNumberTreeNode yearNode = MemberReader.findMemberById(ac.getModel().p1, "bcm_fymembertree", ac.getYear().p1);
        IDNumberTreeNode periodNode = MemberReader.findMemberById(ac.getModel().p1, "bcm_periodmembertree", ac.getPeriod().p1);
        // Maps a custom dimension's mapped field (for example "dim1") to its dimension number,
        // which is the key used in the intercompany row data. Two custom dimensions with the same
        // mapped field would make toMap throw.
        Map<String, String> cusDimMap = ac.getAllDims().values().stream().filter(e -> !e.getBoolean("issysdimension")).collect(Collectors.toMap(k -> k.getString("fieldmapped"), v -> v.getString("number")));
        // Queries the intercompany data of this template for the context's entity, scenario, year,
        // period and currency.
        IntrMergeParam param = new IntrMergeParam(ac.getModel(), tmpId, ac.getEntity(), ac.getScenario(), ac.getYear(), ac.getPeriod(), ac.getCurrency());
        IntrTable intrTable = QueryIntrDataHelper.queryIntrDataByParam(param);
        //存放分录明细数据（表头 + 表体）
        List<AdjustReportData> result = new ArrayList<>(16);

        // A missing table or a table without rows yields an empty list, and the caller then saves
        // nothing.
        if (intrTable != null && intrTable.getRows() != null && intrTable.getRows().size() > 0) {
            // Maps each head field's id, or its number when the id is null, to the field number
            // under which row values are stored. On duplicate keys the later field wins.
            Map<String, String> fieldIdNumMap = intrTable.getHead().stream().collect(Collectors.toMap(e -> e.getId() == null ? e.getNumber() : e.getId().toString(), IntrField::getNumber, (e1, e2) -> e2));
            for (IntrRow row : intrTable.getRows()) {
                // Rows without a business type in INTR_001 cannot match any setting and are
                // skipped.
                if (row.getData().get("INTR_001") == null ||
                        StringUtils.isEmpty((String) row.getData().get("INTR_001"))) {
                    continue;
                }
                // The row's organization field is the seller, and its intercompany field is the
                // buyer.
                String salerOrgNum = row.getData().get(IntrConstant.FIELD_ORG_NUMBER).toString(); //销方组织
                String buyerOrgNum = row.getData().get(IntrConstant.FIELD_IC_NUMBER).toString();//购方组织
                String businessType = row.getData().get("INTR_001").toString();
                // Every setting whose business type equals the row's produces its own report data.
                // A row matching two settings therefore gives two report data objects.
                Set<AdjustTmplSetting> settings = tempSettingList.stream().filter(e -> e.getBusinessType().equals(businessType)).collect(Collectors.toSet());
                for (AdjustTmplSetting adjustTmplSetting : settings) {
                    AdjustReportData reportData = new AdjustReportData(adjustTmplSetting);
                    // findOrgIdByNum throws when either organization has no usable id, which
                    // aborts the whole template.
                    reportData.setSalerOrgId(findOrgIdByNum(salerOrgNum));//购销方都是有效组织
                    reportData.setSalerOrgNumber(salerOrgNum);
                    reportData.setBuyerOrgId(findOrgIdByNum(buyerOrgNum));
                    reportData.setBuyerOrgNumber(buyerOrgNum);
                    // Header name pattern: setting name, business type in brackets, then year name
                    // and period name, joined by underscores.
                    reportData.setAdjname(String.format("%s(%s)_%s_%s",
                            adjustTmplSetting.getName(),
                            businessType,
                            yearNode.getName(),
                            periodNode.getName()));
                    // The row id is kept so saveAdjustInfo can write a mapping from this row to
                    // the created header.
                    reportData.setReportRowId(row.getId());
                    // Dimension values missing from the row become empty strings. They only matter
                    // when a template entry uses "$Cur" for that dimension.
                    reportData.setAccount(row.getData().get("Account") == null ? "" : row.getData().get("Account").toString());
                    reportData.setAudittrail(row.getData().get("AuditTrail") == null ? "" : row.getData().get("AuditTrail").toString());
                    // A custom dimension is read only when the model maps dim1..dim6 to it;
                    // otherwise the value is empty.
                    reportData.setDim1(cusDimMap.containsKey("dim1") && row.getData().get(cusDimMap.get("dim1")) != null ? row.getData().get(cusDimMap.get("dim1")).toString() : "");
                    reportData.setDim2(cusDimMap.containsKey("dim2") && row.getData().get(cusDimMap.get("dim2")) != null ? row.getData().get(cusDimMap.get("dim2")).toString() : "");
                    reportData.setDim3(cusDimMap.containsKey("dim3") && row.getData().get(cusDimMap.get("dim3")) != null ? row.getData().get(cusDimMap.get("dim3")).toString() : "");
                    reportData.setDim4(cusDimMap.containsKey("dim4") && row.getData().get(cusDimMap.get("dim4")) != null ? row.getData().get(cusDimMap.get("dim4")).toString() : "");
                    reportData.setDim5(cusDimMap.containsKey("dim5") && row.getData().get(cusDimMap.get("dim5")) != null ? row.getData().get(cusDimMap.get("dim5")).toString() : "");
                    reportData.setDim6(cusDimMap.containsKey("dim6") && row.getData().get(cusDimMap.get("dim6")) != null ? row.getData().get(cusDimMap.get("dim6")).toString() : "");
                    reportData.setDatasort(row.getData().get("DataSort") == null ? "" : row.getData().get("DataSort").toString());
                    reportData.setMultigaap(row.getData().get("MultiGAAP") == null ? "" : row.getData().get("MultiGAAP").toString());
                    reportData.setChangetype(row.getData().get("ChangeType") == null ? "" : row.getData().get("ChangeType").toString());

                    //初始化分录行
                    List<AdjustReportData.Entry> entries = new ArrayList<>(16);
                    // Every template entry yields one entry row here, including balancing entries
                    // and entries whose amount will be zero.
                    Set<AdjustTmplSetting.Entry> tmplEntrySet = adjustTmplSetting.getEntryCol(); //模版分录行
                    tmplEntrySet.forEach(tmplEntry -> {
                        AdjustReportData.Entry entryData = new AdjustReportData.Entry(tmplEntry);
                        // Only non-Bn entries with a field read an amount. Balancing entries keep
                        // the default amounts of a new Entry until buildAdjust fills them.
                        if (!tmplEntry.isBn() && tmplEntry.getFieldIds() != null
                                && tmplEntry.getFieldIds().stream().findFirst().isPresent()) {
                            // 这里fieldID也有可能是number 单据取值问题
                            String fieldId = tmplEntry.getFieldIds().stream().findFirst().get();
                            // A field missing from the head map or the row gives zero. A
                            // non-numeric value is also replaced by zero below; for example "abc"
                            // becomes 0.
                            Object amount = row.getData().getOrDefault(fieldIdNumMap.get(fieldId), BigDecimal.ZERO);
                            if (!NumberUtil.isNumeric(amount.toString())) {
                                amount = BigDecimal.ZERO;
                            }
                            //抵销分录设置的借贷方向 与 单据设置的借贷方向一致
                            if (StringUtils.isNotEmpty(tmplEntry.getDebit())) {
                                // The amount goes to the side the template filled: debit when the
                                // debit field is set, otherwise credit.
                                entryData.setDebitAmount(new BigDecimal(amount.toString()));
                            } else {
                                entryData.setCreditAmount(new BigDecimal(amount.toString()));
                            }
                        }
                        entries.add(entryData);
                    });
                    // A setting without template entries gives no entries, so its report data is
                    // dropped by the check below.
                    if (entries.size() > 0) reportData.setEntries(entries);

                    if (reportData.getEntries() != null && reportData.getEntries().size() > 0) result.add(reportData);
                }
            }
        }
        return result;
    }

    /**
     * 公司编码查找 公司ID
     *
     * @param orgNum
     * @return
     */
    private Long findOrgIdByNum(String orgNum) {
        // The context's map holds each usable organization number with its id. An id of -1, like a
        // missing entry, means the organization cannot receive entries.
        Pair<Long, String> pair = ac.getSortedOrgByChangeType().get(orgNum);
        if (pair != null && pair.p1 != -1) {
            return pair.p1;
        }
        throw new KDBizException(String.format(ResManager.loadKDString("未找到可生成分录的组织：%s", "AdjustRecordHelper_06", "fi-bcm-business", new Object[0]), orgNum));
    }


    /**
     * 保存分录表头和分录明细数据到数据库中
     *
     * @param reportDataList 分录表头和分录明细数据的集合
     */
    private int saveAdjustInfo(List<AdjustReportData> reportDataList) {
        // An empty or null list saves nothing and reports 0 headers.
        if (reportDataList == null || reportDataList.size() == 0) return 0;
        //用来存放分录跟内部交易数据的映射数据
        List<DynamicObject> AdjustLingMapping = new ArrayList<>(16);

        // Report data are grouped by setting id, and each group becomes exactly one header with
        // one group of rows per report data.
        Map<Long, List<AdjustReportData>> adjusts = new HashMap<>(16); //tmplId = adjustTmplSetting.id

        reportDataList.forEach(e -> adjusts.computeIfAbsent(e.getTmplSetting().getId(), k -> new ArrayList<>(16))
                .add(e));

        // Headers are built in memory for the context's scope; codes are fetched in one batch when
        // the builder materializes them.
        AdjustBuilder<IAdjustHead> adjustBuilder = new AdjustBuilder<IAdjustHead>(ac.getModelId(),
                ac.getScenarioId(),
                ac.getYearId(),
                ac.getPeriodId(),
                AdjustHeadDyn::new//使用构造函数实现IAdjustHead
        ).setCodeRuleFunc(adjustSize -> {
            // Header codes come from the code rule of the intercompany report entity. The number
            // of returned codes must equal the number of headers requested, otherwise the save
            // fails.
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_intrreportentity");
            dy.set("createtime", TimeServiceHelper.now());
            String[] number = CodeRuleServiceHelper.getBatchNumber("bcm_intrreportentity", dy, null, adjustSize);
            if (number == null || number.length != adjustSize) {
                throw new KDBizException(ResManager.loadKDString("获取编码失败，请维护编码规则配置。", "CheckRecordHelper_1", "fi-bcm-business", new Object[0]));
            }
            return number;
        });
        // HashMap iteration, so the order in which setting groups become headers is not fixed.
        adjusts.forEach((tmpSettingId, reportDatas) -> {
            if (!reportDatas.isEmpty()) {
                // buildAdjust may remove report data whose entries failed validation, so the
                // mapping loop below covers only the rows that stayed.
                buildAdjust(adjustBuilder, reportDatas);
                // A header left without rows, for example because all amounts were zero or all
                // groups failed checks, gets no mapping rows.
                if (!CollectionUtils.isEmpty(adjustBuilder.getCurrent().getEntrys())) {
                    DynamicObject head = adjustBuilder.getCurrent().getData();
                    // One mapping links the setting to the header; deleteAdjustInfo uses it to
                    // find entries to replace.
                    genLinkAdjustMapping(ac.getModelId(), reportDatas.get(0).getTmplSetting().getId(), LinkAdjustMappingEnum.INTER_TRADE_ADJSETTING.getBizType(), head, AdjustLingMapping);
                    for (AdjustReportData reportData : reportDatas) {
                        // One mapping per intercompany row links the row to the header it
                        // contributed to.
                        genLinkAdjustMapping(ac.getModelId(), reportData.getReportRowId(), LinkAdjustMappingEnum.INTER_TRADE_EXTDATA.getBizType(), head, AdjustLingMapping);
                    }
                }
            }
        });
        // p1 holds the header objects and p2 the entry rows per header, all still unsaved.
        Pair<Collection<DynamicObject>, Map<Long, Collection<DynamicObject>>> adjustPair = adjustBuilder.buildDynamic();
        if (!adjustPair.p1.isEmpty()) {

            // Ids of all new headers. The list must stay mutable because linked headers are
            // appended before the sync call.
            List<Long> elimDynaPks = adjustPair.p1.stream().map(e -> e.getLong("id")).collect(Collectors.toList());//表头数据ID
            // Headers whose settings asked for automatic linkage, which get linked entries built
            // after saving.
            List<Long> autoLinkElimDynaPks = adjustPair.p1.stream().filter(e -> AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus()
                    .equals(e.getString("linkcreatetype"))).map(e -> e.getLong("id")).collect(Collectors.toList());

            // Headers, entry rows, mappings, linkage and the final sync run in one required
            // transaction, so a failure in any of them rolls all of them back.
            try (TXHandle tx = TX.required()) {
                try {
                    //保存分录头信息
                    DynamicObject elim = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
                    // Headers are saved first, before the entry rows and mappings that reference
                    // them.
                    SaveServiceHelper.save(elim.getDynamicObjectType(), adjustPair.p1.toArray(new Object[0]));
                    DynamicObject elimdata = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
                    //保存分录体信息
                    DynamicObject[] elimDatas = adjustPair.p2.values().stream().flatMap(e -> e.stream()).toArray(DynamicObject[]::new);
                    // Entry sequence numbers are renumbered by group before saving, so rows of one
                    // group stay together.
                    AdjustConvertUtil.batchResetSeq(Arrays.asList(elimDatas), true, AdjustDataSortRuleEnum.GROUPSEQ_SORT);

                    SaveServiceHelper.save(elimdata.getDynamicObjectType(), elimDatas);
                    DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("bcm_linkadjust_mapping");
                    SaveServiceHelper.save(mapping.getDynamicObjectType(), AdjustLingMapping.toArray(new Object[0]));
                    if (autoLinkElimDynaPks.size() > 0) {
                        // 如果联动方式为自动建立联动关系
                        LinkageMappingService.newObject(autoLinkElimDynaPks, EntrySourceEnum.CHECKLINKAGECREATE).buildAutoElimLinkage();
                        // The linked headers are added to the id list so the sync below also
                        // covers them.
                        List<Object> linkIds = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust", new QFilter("linkagelinksource", "in", autoLinkElimDynaPks).toArray(), null, -1);
                        if (!CollectionUtils.isEmpty(linkIds)) {
                            for (Object linkId : linkIds) {
                                elimDynaPks.add(Long.valueOf(linkId.toString()));
                            }
                        }
                    }
                    // Runs last within the transaction over every new and linked header id, so its
                    // failure also rolls back the saves.
                    AdjustCheckServiceHelper.doSysToMdd(ac.getModelId(), ac.getScenarioId(), ac.getYearId(), ac.getPeriodId(), elimDynaPks, true);
                } catch (Throwable t) {
                    // Marks rollback before rethrowing, because the exception is wrapped instead
                    // of leaving the transaction block unhandled.
                    tx.markRollback();
                    log.error("--AdjustRecordService.saveAdjustInfo--:\n" + ThrowableHelper.toString(t));
                    throw new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)));
                }
            }
        }
        // Returns only the count of headers built here; linked headers created by the linkage step
        // are not counted.
        return adjustPair.p1.size();
    }


    /**
     * 批量预取分录单号
     *
     * @param reportDataList
     * @return Map<MergeOrgNum&TmplId, CheckNumber>
     */
    public Map<String, String> batchQueryElimNumber(List<AdjustReportData> reportDataList) {
        // Keys are the merge organization number plus "&" plus the setting id, so report data of
        // the same setting share one key. Example: three report data over two settings give two
        // keys and two codes.
        Map<String, String> result = new HashMap<>(16);
        reportDataList.forEach(r -> result.put(ac.getMergeOrgNumber() + "&" + r.getTmplSetting().getId(), null));
        // Size after duplicate keys collapse, which is the number of codes requested.
        int nullSize = result.size();
        if (nullSize > 0) {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_intrreportentity");
            dy.set("createtime", TimeServiceHelper.now());
            String[] number = CodeRuleServiceHelper.getBatchNumber("bcm_intrreportentity", dy, null, nullSize);
            // The code rule must return exactly one code per key, otherwise the method throws.
            if (number == null || number.length != nullSize) {
                throw new KDBizException(ResManager.loadKDString("获取编码失败，请维护编码规则配置。", "CheckRecordHelper_1", "fi-bcm-business", new Object[0]));
            }
            // Codes are assigned in the key set's iteration order, so which key gets which code is
            // not fixed.
            ArrayList<String> keys = Lists.newArrayList(result.keySet());
            for (int i = 0; i < nullSize; i++) {
                result.put(keys.get(i), number[i]);
            }
        }
        return result;
    }

    //公共维度（注意不能把其他维度放入）
    private Set<String> commonDims = Sets.newHashSet(PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, PresetConstant.SCENE_DIM, PresetConstant.PROCESS_DIM, PresetConstant.CURRENCY_DIM, PresetConstant.DATASORT_DIM);
    /**
     * Created on the first buildAdjust call and reused for later calls on this instance.
     */
    private AdjustBalanceCheckService adjustBalanceCheckService;

    /**
     * 构建AdjustInfo
     *
     * @param reportData
     * @param adjustHead
     */
    private void buildAdjustHeader(AdjustReportData reportData, IAdjustHead adjustHead) {
        // The header is built from the first report data of a setting group; all of them share the
        // same setting, so any member gives the same values.
        AdjustTmplSetting tmplSetting = reportData.getTmplSetting();
        // Generated headers are stored directly as audited and balanced, without a draft step.
        adjustHead.setStatus(RptAdjustStatusEnum.AUDIT);//已审核
        adjustHead.setName(reportData.getAdjname());
        // Audit trail, data sort and multi-GAAP at header level come from the setting's balancing
        // entry and stay 0 when it has none.
        adjustHead.set("audittrail", tmplSetting.getAudittrailId());
        adjustHead.setBalancetype(BalanceTypeEnum.BALANCE);//借贷平衡
        // Linkage type 1 means automatic linkage, 0 manual, and any other value a common entry
        // without linkage.
        if (tmplSetting.getLinkageType() == 1)
            adjustHead.setLinkcreatetype(AdjustLinkCreateEnum.AUTOCREATEADJUST);
        else if (tmplSetting.getLinkageType() == 0)
            adjustHead.setLinkcreatetype(AdjustLinkCreateEnum.MANUALCREATEADJUST);
        else
            adjustHead.setLinkcreatetype(AdjustLinkCreateEnum.COMMONADJUST);

        adjustHead.setDescription(ResManager.loadKDString("抵销底稿生成", "AdjustRecordHelper_09", "fi-bcm-business", new Object[0]));
        adjustHead.setEntity(tmplSetting.getMergeOrgId());//记录组织(合并组织)
        // The business type is derived from the number of the setting's process member.
        IDNumberTreeNode processMember = MemberReader.findProcessMemberById(MemberReader.findModelNumberById(tmplSetting.getModelId()), tmplSetting.getProcessId());
        adjustHead.setBussnesstype(BusinessTypeEnum.searchByProcessNumber(processMember.getNumber()));//业务类型（流程成员=》业务类型）
        adjustHead.set("journaltype", tmplSetting.getJournalType());//日记账类别
        adjustHead.set("checkstatus", "1");
        adjustHead.isMultiplecurrency(false);
        adjustHead.setSourceType(ElimRptAdjSourceTypeEnum.AUTO);
        adjustHead.set("entrysource", "0");
        adjustHead.set("linkagelinksource", 0);
        // Page dimensions are added in a fixed order with increasing seq: year, period, scenario,
        // process, currency and optionally data sort.
        int seq = 0;
        adjustHead.addCommonPageMemberDim(ac.getAllDims().get(PresetConstant.FY_DIM).getLong("id"), tmplSetting.getYearId(), seq++);//公共维度 会计年度ID =》YEAR
        adjustHead.addCommonPageMemberDim(ac.getAllDims().get(PresetConstant.PERIOD_DIM).getLong("id"), tmplSetting.getPeriodId(), seq++); //公共维度 期间ID=》月份 PERIOD
        adjustHead.addCommonPageMemberDim(ac.getAllDims().get(PresetConstant.SCENE_DIM).getLong("id"), ac.getScenarioId(), seq++); //公共维度 场景ID =》情景 SCENARIO
        adjustHead.addCommonPageMemberDim(ac.getAllDims().get(PresetConstant.PROCESS_DIM).getLong("id"), tmplSetting.getProcessId(), seq++);//公共维度 流程ID processID =》流程
        adjustHead.addCommonPageMemberDim(ac.getAllDims().get(PresetConstant.CURRENCY_DIM).getLong("id"), tmplSetting.getCurrencyId(), seq++);//公共维度 货币 CURRENCY
        // Data sort becomes a page dimension only when the context supports data sort and the
        // balancing entry set a non-zero data sort.
        if (ac.isSpptdatasort() && tmplSetting.getDatasortId() != 0L) {
            adjustHead.addCommonPageMemberDim(ac.getAllDims().get(PresetConstant.DATASORT_DIM).getLong("id"), tmplSetting.getDatasortId(), seq++);//公共维度 数据类型
        }
        int seqspread = 0;
        // Every dimension not listed in commonDims becomes a spread dimension. When data sort is
        // skipped above it is therefore neither a page nor a spread dimension.
        for (String dim : ac.getAllDims().keySet()) {
            if (!commonDims.contains(dim)) {
                adjustHead.addSpreadMemberDim(ac.getAllDims().get(dim).getLong("id"), seqspread++);
            }
        }
    }


    /**
     * 生成分录信息 映射对象 bcm_linkadjust_mapping
     *
     * @param modelId             模型ID
     * @param linkId              映射的记录ID
     * @param bizType             映射类型
     * @param AdjustLingMapping
     */
    private void genLinkAdjustMapping(Long modelId, Long linkId, String bizType, DynamicObject elimInfo, List<DynamicObject> AdjustLingMapping) {
        // Each call adds one unsaved mapping row to the given list, which saveAdjustInfo saves
        // inside its transaction. The row references the header object, not its id.
        DynamicObject rowDataMapping = BusinessDataServiceHelper.newDynamicObject("bcm_linkadjust_mapping");
        rowDataMapping.set("model", modelId);
        rowDataMapping.set("linkid", linkId);
        rowDataMapping.set("elim", elimInfo);
        rowDataMapping.set("biztype", bizType);
        AdjustLingMapping.add(rowDataMapping);
    }


    /**
     * 构建分录,自动平衡
     * 1、先将金额不为0的分录行加入分录，同时记录每组第一条Bn()的分录行
     * 2、 获取分录的Dynamic对象，进行自动平衡
     * 3、 对不平衡的分组用Bn()分录行补录差额，并重置金额方向
     *
     * @param adjustBuilder 构造对象
     * @param reportDatas   同一分录类型的明细
     */
    private void buildAdjust(AdjustBuilder<IAdjustHead> adjustBuilder, List<AdjustReportData> reportDatas) {
        // Report data whose rows fail member checks are collected here and removed from the
        // caller's list at the end.
        List<AdjustReportData> needDeleteAdjustReportData = new ArrayList<>(16);//校验不通过的adjustReportData 会被移除
        // Keys match the sign strings used below: system dimensions by lower-case number, custom
        // ones by lower-case mapped field. For example, the account dimension gives "account" and
        // the custom dimension mapped to dim1 gives "dim1". The value is the dimension number.
        Map<String, String> dimNumbers = ac.getAllDims()
                .values()
                .stream()
                .collect(Collectors.toMap(k ->
                        k.getBoolean("issysdimension") ? k.getString("number").toLowerCase() : k.getString("fieldmapped").toLowerCase(),
                        v -> v.getString("number")));//维度标识（小写）-> 维度编码
        // Starts a new header for this setting group; getCurrent below refers to it.
        adjustBuilder.newAdjustHead(adjustHead -> buildAdjustHeader(reportDatas.get(0), adjustHead));
        // Only the first balancing entry per group is kept, so a template with several Bn()
        // entries balances through the one with the lowest seq.
        Map<String, Pair<AdjustReportData, AdjustReportData.Entry>> bnMap = new HashMap<>(16);//存储每个分组的第1条bn

        // Groups are numbered G1, G2 and so on within this header, one group per report data.
        AtomicInteger group = new AtomicInteger(1);
        for (AdjustReportData reportData : reportDatas) {
            // Restores template order, since the entries came from a HashSet.
            reportData.getEntries().sort(Comparator.comparing(e -> e.getTmplSettingEntry().getSeq()));
            String groupNum = "G" + group.getAndIncrement();
            // After a failed check the flag is set from inside the callback, and the remaining
            // entries of the group are skipped.
            AtomicBoolean addEntrySuccess = new AtomicBoolean(true);
            for (AdjustReportData.Entry entryData : reportData.getEntries()) {
                if (addEntrySuccess.get()) {
                    // The balancing entry is recorded before the amount test, so it is known even
                    // though its zero amount keeps it out of the rows.
                    if (entryData.getTmplSettingEntry().isBn()) {//记录每个分组的第一条Bn()分录
                        bnMap.putIfAbsent(groupNum, Pair.onePair(reportData, entryData));
                    }
                    // Rows with both amounts zero are not written; this is the normal case for
                    // balancing entries at this point.
                    if (entryData.getDebitAmount().compareTo(BigDecimal.ZERO) != 0 ||
                            entryData.getCreditAmount().compareTo(BigDecimal.ZERO) != 0) {//只要用 一个金额不为0即可
                        // If a row fails member checks, every row already added for this group is
                        // removed and the whole report data is dropped.
                        adjustBuilder.addEntry(groupNum, (head, entry) -> {
                            if (!buildAdjustEntry(head, entry, reportData, entryData, dimNumbers)) {//维度成员校验不通过，移除整组
                                head.getEntrys().removeIf(e -> e.getGroupNum().equals(entry.getGroupNum()));
                                needDeleteAdjustReportData.add(reportData);
                                addEntrySuccess.set(false);
                            }
                        });
                    }
                }
            }
        }
        if (adjustBalanceCheckService == null) adjustBalanceCheckService = new AdjustBalanceCheckService(ac.getModelId());
        //平衡数据
        Pair<DynamicObject, Collection<DynamicObject>> adjust = adjustBuilder.getCurrent().genDynamic();
        // The callback runs for each unbalanced group and writes the difference into that group's
        // balancing entry.
        adjustBalanceCheckService.computeIfNoBalance(BalanceTypeEnum.BALANCE,
                adjust.p1, adjust.p2, e -> {
                    Pair<AdjustReportData, AdjustReportData.Entry> pair = bnMap.get(e.getGroupKey());
                    // An unbalanced group without a balancing entry throws, which aborts the whole
                    // template.
                    if (pair == null) {//不存在bn
                        throw new KDBizException(ResManager.loadKDString("分录设置未配置平衡数。", "AdjustReportData_01", "fi-bcm-business", new Object[0]));
                    }
                    AdjustReportData.Entry entry = pair.p2;
                    AdjustReportData reportData = pair.p1;
                    Long bnAccountId = entry.getTmplSettingEntry().getAccount();
                    // A "$Cur" account on the balancing entry is resolved from the account number
                    // of the intercompany row.
                    if ("$Cur".equals(entry.getTmplSettingEntry().getAccountNum())) {
                        bnAccountId = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(reportData.getTmplSetting().getModelId()),
                                "Account",
                                reportData.getAccount()).getId();

                    }
                    if (bnAccountId == null || bnAccountId == -1) {
                        throw new KDBizException(String.format(ResManager.loadKDString("分录设置[%s]维度的当前成员未找到符合条件的具体成员。", "AdjustReportData_02", "fi-bcm-business", new Object[0]), DimTypesEnum.ACCOUNT.getNumber()));
                    }
                    //Bn()科目的余额方向是否为借增贷减
                    boolean isDcBn = DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex().equals(
                            MemberReader.findMemberById(reportData.getTmplSetting().getModelId(),
                                    "bcm_accountmembertree",
                                    bnAccountId).getProperty("drcrdirect"));
                    // Example with a difference of 100: a credit-side entry gets credit 100 and a
                    // debit-side entry gets debit -100. When both sides are filled, a debit-plus
                    // account uses credit and any other account uses debit.
                    BigDecimal diffSum = e.getDiffSum();
                    if (isDcBn) {
                        if (StringUtils.isNotEmpty(entry.getTmplSettingEntry().getCredit()))
                            entry.setCreditAmount(diffSum);
                        else
                            entry.setDebitAmount(diffSum.negate());
                    } else {
                        if (StringUtils.isNotEmpty(entry.getTmplSettingEntry().getDebit()))
                            entry.setDebitAmount(diffSum.negate());
                        else
                            entry.setCreditAmount(diffSum);
                    }
                    //获取原有的groupNum
                    List<DynamicObject> rows = e.getRows();
                    DynamicObject dy = rows.get(rows.size() - 1);
                    String groupnum = dy.getString("groupnum");
                    // A valid balancing row then has its amount direction reset by the balance
                    // service. If it fails member checks, the whole group is removed and its
                    // report data dropped.
                    adjustBuilder.addEntry(groupnum, (head, adjustData) -> {
                        if (buildAdjustEntry(head, adjustData, reportData, entry, dimNumbers)) {
                            adjustBalanceCheckService.resetAdjustDataMoneyRedirect(adjustData.genDynamic());
                        } else {
                            head.getEntrys().removeIf(en -> en.getGroupNum().equals(groupnum));
                            needDeleteAdjustReportData.add(reportData);
                        }
                    });

                });
        // Removal mutates the caller's list, so later mapping code sees only the surviving report
        // data.
        reportDatas.removeAll(needDeleteAdjustReportData);
    }

    //build分录行数据
    private boolean buildAdjustEntry(IAdjustHead head, IAdjustEntry entry, AdjustReportData reportData,
                                     AdjustReportData.Entry entryData, Map<String, String> dimNumbers) {
        // Fills one entry row from the report data and its template entry, and returns whether the
        // row passes checkAdjust. Lookups that find no member throw instead of returning false.
        AdjustTmplSetting.Entry tmplSettingEntry = entryData.getTmplSettingEntry();
        entry.setAudittrailId(getMemberIdBySign(reportData.getAudittrail(), tmplSettingEntry, "audittrail", dimNumbers));//审计
        // Entity is the buyer when the template's entity flag is "1" and the seller otherwise.
        entry.setEntity(getOrgIdByDimType(PresetConstant.ENTITY_DIM, reportData, entryData));
        entry.setMerge(reportData.getTmplSetting().getMergeOrgId());//合并主体

        // Both organization dimensions resolve the buyer or seller number against their own
        // dimension, and throw when no member is found.
        entry.setMyCompanyId(getOrgIdByDimType(PresetConstant.MYCOMPANY_DIM, reportData, entryData));//我方维度：可能存在或不存在
        entry.setInternalCompanyId(getOrgIdByDimType(PresetConstant.INTERNALCOMPANY_DIM, reportData, entryData));//往来维度：可能存在或不存在
        entry.setAccountId(getMemberIdBySign(reportData.getAccount(), tmplSettingEntry, "account", dimNumbers));//需要获取模板设置
        entry.setChangeTypeId(getMemberIdBySign(reportData.getChangetype(), tmplSettingEntry, "changetype", dimNumbers));//变动
        entry.setCurrencyId(reportData.getTmplSetting().getCurrencyId());
        entry.setMultigaapId(getMemberIdBySign(reportData.getMultigaap(), tmplSettingEntry, "multigaap", dimNumbers));//多准则
        entry.setDataSort(getMemberIdBySign(reportData.getDatasort(), tmplSettingEntry, "datasort", dimNumbers));//数据类型

        entry.setDim1(getMemberIdBySign(reportData.getDim1(), tmplSettingEntry, "dim1", dimNumbers));//自定义1
        entry.setDim2(getMemberIdBySign(reportData.getDim2(), tmplSettingEntry, "dim2", dimNumbers));//自定义2
        entry.setDim3(getMemberIdBySign(reportData.getDim3(), tmplSettingEntry, "dim3", dimNumbers));//自定义3
        entry.setDim4(getMemberIdBySign(reportData.getDim4(), tmplSettingEntry, "dim4", dimNumbers));//自定义4
        entry.setDim5(getMemberIdBySign(reportData.getDim5(), tmplSettingEntry, "dim5", dimNumbers));//自定义5
        entry.setDim6(getMemberIdBySign(reportData.getDim6(), tmplSettingEntry, "dim6", dimNumbers));//自定义6
        entry.setDescription(reportData.getTmplSetting().getName());
        entry.setEntrySource(EntrySourceEnum.CHECKAUTOCREATE);
        // Keeps the template entry id and its seq on the row, tying each row to the setting entry
        // that produced it.
        entry.set("checkrecordentry", tmplSettingEntry.getId());
        entry.set("dseq", tmplSettingEntry.getSeq());
        entry.setDebit(entryData.getDebitAmount());
        entry.setCredit(entryData.getCreditAmount());
        // Validated after all fields are set, because the check reads member ids from the
        // generated row.
        return checkAdjust(entry.genDynamic(), dimNumbers, reportData, tmplSettingEntry);
    }

    /**
     * Dimensions checked on each row; checkAdjust skips any of them the model does not have.
     */
    private final List<String> CHECK_DIM = Lists.newArrayList("account", "changetype", "datasort", "multigaap", "dim1", "dim2", "dim3", "dim4", "dim5", "dim6");

    //校验分录是否可存储 和 明细/共享
    private boolean checkAdjust(DynamicObject dyn, Map<String, String> dimNumbers,
                                AdjustReportData reportData, AdjustTmplSetting.Entry tmplSettingEntry) {
        // Checks every member on the row and returns false on the first invalid one, after logging
        // why.
        String modelNum = MemberReader.findModelNumberById(ac.getModelId());
        for (String dimNum : CHECK_DIM) {//校验科目，变动，数据类型，多准则，自定义1-6
            if (dimNumbers.containsKey(dimNum)) {
                // The row field is named like the dimension key, so the member id can be read
                // directly with it.
                long memberId = dyn.getLong(dimNum);//一定含有此维度 内存处理
                IDNumberTreeNode node = MemberReader.findMemberById(ac.getModelId(), MemberReader.getEntityNumberByDim(modelNum, dimNumbers.get(dimNum)), memberId);
                if ("account".equals(dimNum)) {
                    // An account is accepted only if it is found, is a leaf, is flagged as an
                    // offset detail, and has a real storage type.
                    boolean isaccountoffset = node.getProperty("accountpart.isaccountoffset") != null && Boolean.parseBoolean(node.getProperty("accountpart.isaccountoffset").toString());//是否抵销明细
                    if (IDNumberTreeNode.NotFoundTreeNode == node || !node.isLeaf() || !isaccountoffset || !StorageTypeEnum.getRealStorageEnumIndexs().contains(node.getStorageType().getOIndex())) {
                        log.error(String.format("分录明细被移除，科目不符合存储或者不共享的抵消明细节点，当前值：%s_%s_%s_%s_%s，分录设置编码：%s，业务类型：%s，分录明细设置：%s",
                                node.getNumber(),
                                node.getName(),
                                node.isLeaf(),
                                isaccountoffset,
                                node.getStorageType(),
                                reportData.getTmplSetting().getNumber(),
                                reportData.getTmplSetting().getBusinessType(),
                                tmplSettingEntry));
                        return false;
                    }
                } else if (IDNumberTreeNode.NotFoundTreeNode == node || !node.isLeaf() || !StorageTypeEnum.getRealStorageEnumIndexs().contains(node.getStorageType().getOIndex())) {
                    log.error(String.format("分录明细被移除，%s不符合存储或者不共享的明细节点，当前值：%s_%s_%s_%s，分录设置编码：%s，业务类型：%s，分录明细设置：%s", dimNumbers.get(dimNum), node.getNumber(), node.getName(), node.isLeaf(), node.getStorageType(), reportData.getTmplSetting().getNumber(), reportData.getTmplSetting().getBusinessType(), tmplSettingEntry));
                    return false;
                }
            }
        }
        return true;
    }

    //根据标示获取 memberId 并兼容处理$Cur
    private Long getMemberIdBySign(String memberNum, AdjustTmplSetting.Entry tmplSettingEntry, String sign, Map<String, String> dimNumbers) {
        // For a dimension the model has, a template member number of "$Cur" means the row's own
        // member number is looked up. Otherwise the template's stored member id is used.
        Long id = 0L;
        if ("account".equals(sign)) {
            id = dimNumbers.containsKey(sign) && "$Cur".equals(tmplSettingEntry.getAccountNum()) ?
                    MemberReader.findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()), dimNumbers.get(sign), memberNum).getId() :
                    tmplSettingEntry.getAccount();
        } else if ("audittrail".equals(sign)) {
            id = dimNumbers.containsKey(sign) && "$Cur".equals(tmplSettingEntry.getAudittrailNum()) ?
                    MemberReader.findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()), dimNumbers.get(sign), memberNum).getId() :
                    tmplSettingEntry.getAudittrail();
        } else if ("dim1".equals(sign)) {
            id = dimNumbers.containsKey(sign) && "$Cur".equals(tmplSettingEntry.getDim1Num()) ?
                    MemberReader.findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()), dimNumbers.get(sign), memberNum).getId() :
                    tmplSettingEntry.getDim1();
        } else if ("dim2".equals(sign)) {
            id = dimNumbers.containsKey(sign) && "$Cur".equals(tmplSettingEntry.getDim2Num()) ?
                    MemberReader.findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()), dimNumbers.get(sign), memberNum).getId() :
                    tmplSettingEntry.getDim2();
        } else if ("dim3".equals(sign)) {
            id = dimNumbers.containsKey(sign) && "$Cur".equals(tmplSettingEntry.getDim3Num()) ?
                    MemberReader.findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()), dimNumbers.get(sign), memberNum).getId() :
                    tmplSettingEntry.getDim3();
        } else if ("dim4".equals(sign)) {
            id = dimNumbers.containsKey(sign) && "$Cur".equals(tmplSettingEntry.getDim4Num()) ?
                    MemberReader.findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()), dimNumbers.get(sign), memberNum).getId() :
                    tmplSettingEntry.getDim4();
        } else if ("dim5".equals(sign)) {
            id = dimNumbers.containsKey(sign) && "$Cur".equals(tmplSettingEntry.getDim5Num()) ?
                    MemberReader.findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()), dimNumbers.get(sign), memberNum).getId() :
                    tmplSettingEntry.getDim5();
        } else if ("dim6".equals(sign)) {
            id = dimNumbers.containsKey(sign) && "$Cur".equals(tmplSettingEntry.getDim6Num()) ?
                    MemberReader.findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()), dimNumbers.get(sign), memberNum).getId() :
                    tmplSettingEntry.getDim6();
        } else if ("datasort".equals(sign)) {
            id = dimNumbers.containsKey(sign) && "$Cur".equals(tmplSettingEntry.getDatasortNum()) ?
                    MemberReader.findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()), dimNumbers.get(sign), memberNum).getId() :
                    tmplSettingEntry.getDatasort();
        } else if ("multigaap".equals(sign)) {
            id = dimNumbers.containsKey(sign) && "$Cur".equals(tmplSettingEntry.getMultigaapNum()) ?
                    MemberReader.findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()), dimNumbers.get(sign), memberNum).getId() :
                    tmplSettingEntry.getMultigaap();
        } else if ("changetype".equals(sign)) {
            id = dimNumbers.containsKey(sign) && "$Cur".equals(tmplSettingEntry.getChangetypeNum()) ?
                    MemberReader.findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()), dimNumbers.get(sign), memberNum).getId() :
                    tmplSettingEntry.getChangetype();
        }
        // Ids 0, -1 and 30 are rejected only for dimensions the model has; otherwise a null id
        // becomes 0. Example: dim5 absent from the model returns the template id or 0, while dim5
        // present with template id 0 throws.
        if ((id != null && id != 0 && id != -1 && id != 30) || !dimNumbers.containsKey(sign)) {
            return id == null ? 0L : id;
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("分录设置[%s]维度的当前成员未找到符合条件的具体成员。", "AdjustRecordService_5", "fi-bcm-business", new Object[0]), dimNumbers.get(sign)));
        }

    }

    //根据维度类型 entity（实体维度）myCompany(我方组织) opCompany(往来组织) 获取对应组织成员ID
    private Long getOrgIdByDimType(String dimType, AdjustReportData reportData, AdjustReportData.Entry entryData) {
        // Entity flag "1" selects the buyer id and every other value the seller id.
        if (PresetConstant.ENTITY_DIM.equals(dimType)) {
            String entityType = entryData.getTmplSettingEntry().getEntity();//entity
            return "1".equals(entityType) ? reportData.getBuyerOrgId() : reportData.getSalerOrgId();
        } else if (PresetConstant.MYCOMPANY_DIM.equals(dimType)) {//我方
            // Without the my-company dimension the row gets 0 and no lookup happens.
            if (ac.isExistsMyCompanyDim()) {//是否有我方维度
                String myCompanyType = entryData.getTmplSettingEntry().getMycompany();//myCompanyType
                String myCompanyNum = "1".equals(myCompanyType) ? reportData.getBuyerOrgNumber() : reportData.getSalerOrgNumber();
                IDNumberTreeNode mycompany = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()),
                        DimTypesEnum.MYCOMPANY.getNumber(),
                        myCompanyNum
                );
                if (mycompany.getId() == -1L) {
                    throw new KDBizException(String.format(ResManager.loadKDString("我方组织维度未找到成员：%s", "AdjustRecordHelper_07", "fi-bcm-business", new Object[0]), myCompanyNum));
                }
                return mycompany.getId();
            } else {
                return 0L;
            }
        } else if (PresetConstant.INTERNALCOMPANY_DIM.equals(dimType)) {//往来
            String icCompanyType = entryData.getTmplSettingEntry().getOpcompany();//InternalCompany的指向值
            // Flag "1" selects the buyer number and "2" the seller number. Any other value uses
            // the member number "ICNone".
            String myCompanyNum = "1".equals(icCompanyType) ? reportData.getBuyerOrgNumber() : "2".equals(icCompanyType) ? reportData.getSalerOrgNumber() : "ICNone";
            IDNumberTreeNode icMember = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()),
                    DimTypesEnum.INTERCOMPANY.getNumber(),
                    myCompanyNum
            );
            // A member id of -1 means the number was not found in the intercompany dimension, and
            // the row cannot be built.
            if (icMember.getId() == -1L) {
                throw new KDBizException(String.format(ResManager.loadKDString("往来组织维度未找到成员：%s", "AdjustRecordHelper_08", "fi-bcm-business", new Object[0]), myCompanyNum));
            }
            return icMember.getId();
        } else {
            return 0L;
        }

    }

    /**
     * Builds one page-dimension row of the given type holding the dimension id, member id and seq.
     */
    private DynamicObject getCommonDimDynamicObject(DynamicObjectType objType, Long dimid, Long membid, int seq) {

        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("comdimension", dimid);
        dynaObj.set("commembid", membid);
        dynaObj.set("seq", seq);
        return dynaObj;
    }

    /**
     * Same as getCommonDimDynamicObject, but for a spread-dimension row.
     */
    private DynamicObject getSpreadDimDynamicObject(DynamicObjectType objType, Long dimid, Long membid, int seq) {

        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("spreaddimension", dimid);
        dynaObj.set("spreadmembid", membid);
        dynaObj.set("seq", seq);
        return dynaObj;
    }

    /**
     * @param orgNum
     * @desc 判断合并组织的期间是否开启、流程是否已提交
     */
    private void checkOrgPeriodOpen(String orgNum) {
        // Period checks run only when the model parameter CM012 is on, while the submission check
        // below always runs.
        boolean periodManage = ConfigServiceHelper.getBoolParam(ac.getModelId(), "CM012");
        if (periodManage) {
            // p1 reports whether the data period is open, and p2 whether the adjustment period is
            // open, for this organization and scope.
            Pair<Boolean, Boolean> periodStatusPair = PeriodSettingHelper.batchSelectPeriodStatusOpenbyUntreated(ac.getModelId(), orgNum, ac.getScenarioId(), ac.getYearId(), ac.getPeriodId());
            if (!periodStatusPair.p1) {
                throw new KDBizException(String.format(ResManager.loadKDString("合并组织 %s 没有开启数据期间，操作失败。", "AdjustRecordService_2", "fi-bcm-business", new Object[0]), orgNum));
            }
            if (!periodStatusPair.p2) {
                throw new KDBizException(String.format(ResManager.loadKDString("合并组织 %s 没有开启调整分录期间，操作失败。", "AdjustRecordService_3", "fi-bcm-business", new Object[0]), orgNum));
            }
        }
        // 判断组织是否已经提交流程
        if (AllInOneUtils.isSubmitted(ac.getModelId(), orgNum, ac.getScenarioId(), ac.getYearId(), ac.getPeriodId())) {
            // Generation and send-back are both refused once the default-currency process of this
            // organization is submitted.
            throw new KDBizException(String.format(ResManager.loadKDString("合并组织 %s 对应的智能合并默认币流程已提交，操作失败。", "AdjustRecordService_4", "fi-bcm-business", new Object[0]), orgNum));
        }
    }

}
