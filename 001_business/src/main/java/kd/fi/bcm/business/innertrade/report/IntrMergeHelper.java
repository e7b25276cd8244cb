/*
 * Produces inner-trade worksheet tables for one organization and period and turns failures into
 * result objects. generateData builds a merge context and lets IntrMergeService generate the
 * table, while caculateData hands already stored rows to the same service and recomputes their
 * formulas. generate4SmartMerge picks the templates that apply to one non-leaf organization, runs
 * one of these two paths for each template inside its own transaction block, saves a new report
 * version and sets it to the reported status. The static watch logger is shared by all three
 * methods.
 */
package kd.fi.bcm.business.innertrade.report;

import com.google.common.collect.Sets;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrMergeContext;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrMergeResult;
import kd.fi.bcm.business.innertrade.model.IntrReportData;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.IntrRecordAddition;
import kd.fi.bcm.business.papertemplate.filterchain.filter.OrgAssignFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.SceneFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.StatusFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.VersionFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.YearPeriodFilter;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.innertrade.IntrReportStatusEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 内部交易服务类
 */
public class IntrMergeHelper {

    /**
     * One logger for every call; startWatch starts the timing that the later info and infoEnd
     * messages label.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, IntrMergeHelper.class);

    /**
     * @Description 生成底稿数据
     */
    public static IntrMergeResult generateData(IntrMergeParam param) {
        // Every Throwable, errors included, is caught and returned as a failed result, so callers
        // check isSuccess instead of catching.
        try{
            log.startWatch();
            IntrMergeContext ctx = new IntrMergeContext(param);
            log.info(String.format("组织：%s，初始化context耗时", param.getEntity()));

            IntrMergeResult result = new IntrMergeService(ctx).generate();
            log.info(String.format("组织：%s，生成底稿数据merge方法耗时", param.getEntity()));

            log.infoEnd(String.format("组织：%s，生成底稿数据总耗时", param.getEntity()));
            return result;
        }catch (Throwable t){
            String displayMessage = ThrowableHelper.toString(t);
            log.error(String.format("组织：%s，生成底稿数据发生错误。", param.getEntity()), t);

            // A business exception shows only its message; any other throwable keeps the full text
            // built by ThrowableHelper.
            if (t instanceof KDBizException) {
                displayMessage = t.getMessage();
            }
            return IntrMergeResult.fail(displayMessage);
        }
    }

    /**
     * @Description 智能合并内交底稿单条生成数据（生成新版本数据）
     *
     */
    public static void generate4SmartMerge(Long userId, SimpleItem modelItem, SimpleItem sceneItem, SimpleItem yearItem,
                                           SimpleItem periodItem, SimpleItem entityItem) {
        Long modelId = modelItem.getId();
        String modelNumber = modelItem.getNumber();
        Long entityId = entityItem.getId();
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNumber, entityId);

        // Leaf organizations return at once with nothing generated.
        if (orgNode.isLeaf()) {
            return;
        }

        // A shared node is swapped for the node it copies, and the entity id for its copy-from id,
        // while entityPair keeps the number that was passed in.
        if (orgNode.isShare()) {
            entityId = orgNode.getCopyfromId();
            orgNode = orgNode.getBaseTreeNode();
        }

        String modelShowNumber = MemberReader.findModelSNumberById(modelId);
        Pair<Long, String> modelPair = Pair.onePair(modelId, modelShowNumber);
        Pair<Long, String> scenePair = SimpleItem.toPair(sceneItem);
        Pair<Long, String> yearPair = SimpleItem.toPair(yearItem);
        Pair<Long, String> periodPair = SimpleItem.toPair(periodItem);
        Pair entityPair = Pair.onePair(entityId, entityItem.getNumber());
        // The currency id is looked up from the organization node's currency number within the
        // model.
        Long currencyId = MemberReader.findCurrencyMemberByNum(modelNumber, orgNode.getCurrency()).getId();
        Pair<Long, String> currencyPair = Pair.onePair(currencyId, orgNode.getCurrency());

        // doFilter runs the chained filters over the model's inner-trade templates, and the ids it
        // returns restrict the template query below.
        PaperTmplChainFilter chainFilter = new PaperTmplChainFilter(modelPair.p1, PaperTemplateTypeEnum.INNERTRADE, true);
        chainFilter.addFilter(new OrgAssignFilter(Sets.newHashSet((Long) entityPair.p1)))
                .addFilter(new VersionFilter(yearPair.p1, periodPair.p1))
                .addFilter(new SceneFilter(scenePair.p1))
                .addFilter(new YearPeriodFilter(yearPair.p1, periodPair.p1))
                .addFilter(new IntrRecordAddition(null, Sets.newHashSet((Long)entityPair.p1), scenePair.p1, yearPair.p1, periodPair.p1))
                .addFilter(new StatusFilter(true));

        QFilter filter = new QFilter("model", "=", modelPair.p1);
        filter.and(new QFilter("id", "in", chainFilter.doFilter(null)));

        DynamicObjectCollection templateEntitys = QueryServiceHelper.query("bcm_papertemplate", "id,number,name,usage", new QFilter[] { filter });
        // With no matching template nothing is saved or logged.
        if (templateEntitys== null || templateEntitys.isEmpty() ) {
            return ;
        }
        Tuple<Long, String, String> orgTupl = Tuple.create(orgNode.getId(), orgNode.getNumber(), orgNode.getLongNumber());

        log.info(String.format("组织“%s”运行智能合并，需要运算的模板数量：%s", orgTupl.p2, templateEntitys.size()));
        // Each template gets its own transaction handle; a failure marks rollback and is rethrown,
        // which leaves the loop, so later templates are not processed.
        for (DynamicObject templateEntity : templateEntitys) {

            //开启事务
            try(TXHandle tx = TX.required()) {
                try {

                    DynamicObject report = IntrReportHelper.getReportInfo(modelPair.p1, templateEntity.getLong("id"), (Long)entityPair.p1, scenePair.p1, yearPair.p1, periodPair.p1, currencyPair.p1);
                    // A report already in the reported status is set to rejected before
                    // regeneration; the last step of this block sets reported again.
                    if(report!=null && IntrReportStatusEnum.REPORTED.value.equals(report.getString("reportstatus"))){

                        log.info(String.format("组织“%s”运行智能合并，由于模板“%s”的底稿状态已提交，自动执行打回底稿提交记录和生成的分录。", orgTupl.p2, templateEntity.getString("number")));
                        IntrReportHelper.updateStatus(userId, report.getLong("id"), IntrReportStatusEnum.REJECTED.value);
                    }

                    IntrMergeParam param = new IntrMergeParam(modelPair,
                            templateEntity.getLong("id"),
                            orgTupl,
                            scenePair,
                            yearPair,
                            periodPair,
                            currencyPair);
                    param.setModelNumber(modelNumber);
                    param.setSmartMerge(Boolean.TRUE);

                    IntrMergeResult result = null;
                    // Usage "1" recomputes formulas over rows queried for this parameter set; any
                    // other usage goes through generateData.
                    if("1".equals(templateEntity.getString("usage"))){
                        result = IntrMergeHelper.caculateData(param, QueryIntrDataHelper.queryIntrDataByParam(param).getRows());
                    }
                    else{
                        result = IntrMergeHelper.generateData(param);
                    }
                    // A failed result is turned into an exception so that the catch below marks
                    // the rollback.
                    if (!result.isSuccess())
                    {
                        log.error(String.format("组织“%s”运行智能合并，模板“%s“运行出错，错误信息：%s", orgTupl.p2, templateEntity.getString("number"), result.getMessage()));
                        throw new KDBizException(result.getMessage());
                    }

                    // These single spaces are saved for other usages and for usage-1 templates
                    // that had no earlier report.
                    String spreadJson = " ";
                    String data = " ";

                    //合并底稿，需要生成的新版本的报告携带数据，让数据从出入表行合并到新版本中
                    if("1".equals(templateEntity.getString("usage")) && report!=null ){

                        DynamicObject rpt = BusinessDataServiceHelper.loadSingleFromCache(report.getLong("id"),
                                "bcm_intrreportentity","id,spreadjson,data");

                        spreadJson = rpt.getString("spreadjson");
                        data = rpt.getString("data");

                        // The #MERGE# prefix is added at most once, so text that already starts
                        // with it is left unchanged.
                        if( !spreadJson.startsWith("#MERGE#")){
                            spreadJson = "#MERGE#"+spreadJson;
                        }
                    }

                    IntrReportData rptData = new IntrReportData(userId,
                            Long.valueOf(templateEntity.getLong("id")),
                            modelPair,
                            orgTupl,
                            scenePair,
                            yearPair,
                            periodPair,
                            currencyPair,
                            spreadJson,
                            data,
                            result.getTable());

                    Long rptId = IntrReportHelper.saveReport(rptData);

                    // Without an earlier report the newly saved one is loaded by the returned id;
                    // otherwise the status update goes to the report found before saving.
                    if(report==null)
                        report =  BusinessDataServiceHelper.loadSingleFromCache(rptId, "bcm_intrreportentity","id,reportstatus,currency.id");
                    IntrReportHelper.updateStatus(userId, report.getLong("id"), IntrReportStatusEnum.REPORTED.value);

                } catch (Exception e) {
                    // Rollback is marked before the exception leaves the try-with-resources block
                    // that closes the handle.
                    tx.markRollback();
                    log.error(String.format("组织“%s”运行智能合并，模板“%s“运行出错。", orgTupl.p2, templateEntity.getString("number")), e);
                    throw e;
                }
            }
        }

    }


    /**
     * @Description 基于底稿行入库数据重新计算公式
     */
    public static IntrMergeResult caculateData(IntrMergeParam param, List<IntrRow> allRowData) {
        try{
            // 耗时日志记录
            log.startWatch();

            IntrMergeContext ctx = new IntrMergeContext(param);
            // A null or empty row list returns a successful result wrapping that same list without
            // running the service, and the infoEnd message is then not written.
            if (CollectionUtils.isEmpty(allRowData))
                return IntrMergeResult.success(new IntrTable(ctx.getMergeFieldList(), allRowData));

            log.info(String.format("组织：%s，初始化context耗时", param.getEntity()));

            IntrMergeService service = new IntrMergeService(ctx);
            // The service is built from the context alone, so the stored rows must be set as its
            // merge table before caculate4CslReport runs.
            service.setMergeTable(new IntrTable(ctx.getMergeFieldList(), allRowData));
            IntrMergeResult result = service.caculate4CslReport();
            log.info(String.format("组织：%s，底稿录入的公式计算耗时", param.getEntity()));
            log.infoEnd(String.format("组织：%s，底稿录入的公式计算总耗时", param.getEntity()));
            return result;
        }catch (Throwable t){
            String displayMessage = ThrowableHelper.toString(t);
            log.error(String.format("组织：%s，底稿录入的公式计算发生错误。", param.getEntity()), t);

            // Same message choice as in generateData: a business exception keeps only its message.
            if (t instanceof KDBizException) {
                displayMessage = t.getMessage();
            }
            return IntrMergeResult.fail(displayMessage);
        }
    }
}
