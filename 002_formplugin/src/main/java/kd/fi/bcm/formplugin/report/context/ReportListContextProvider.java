/*
 * Builds the parameter context for the full report list page and counts how many template and
 * entity report slots apply to a chosen model, scenario, year, period and currency. The
 * constructor can load a filter scheme from the page's "screenlist" value, and
 * getReportListContext turns the page's dimension fields into a ReportListContext.
 * getReportListCurrentSize queries existing reports, resolves template versions, applies user
 * authorization and org distribution, and then checks each template against the page dimensions,
 * its entity filter dimension and, for EC or DC, each entity's own currency. It hands
 * report-to-currency and report-to-org maps to doByCurrency through ThreadCache, so those entries
 * must be put on the same thread before doByCurrency runs.
 */
package kd.fi.bcm.formplugin.report.context;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.report.ReportListPlugin;

/**
 * 完整版报表列表页面参数 上下文
 */
public class ReportListContextProvider {

    /**
     * Public key constants; inside this class getReportListContext reads the same field names as
     * literals.
     */
    public static final String reportlistcontext = "reportlistcontext";
    public static final String model = "model";
    public static final String cslscheme = "cslscheme";
    public static final String entity = "entity";
    public static final String scenario = "scenario";
    public static final String year = "year";
    public static final String period = "period";
    public static final String currency = "currency";

    /**
     * Transient, so Java serialization skips the plugin reference.
     */
    public transient ReportListPlugin plugin;
    private final static String cache_treeorg = "cache_treeentity";
    /**
     * Filled lazily from filterSchemeModel by getSelectTemplateIdByFilter; once it is non-empty it
     * is returned unchanged, so later changes to the scheme are not picked up.
     */
    public Set<Long> selectTempIds = new HashSet<Long>(16);
    public Set<Long> selectOrgIds = new HashSet<Long>(16);
    /**
     * Stays null unless the constructor was asked for a scheme and the page has a "screenlist"
     * value; isNeedSchemeFilter and isNeedTip depend on this.
     */
    public FilterSchemeModel filterSchemeModel;
    /**
     * Holds the most recent result of getReportListContext and is overwritten on each successful
     * call.
     */
    public ReportListContext context ;
    /**
     * 编报页面是否需要报表数量过滤校核方案过滤
     */
    public ReportListContextProvider(ReportListPlugin plugin, boolean isNeedFilterScheme) {
        this.plugin = plugin;
        if (isNeedFilterScheme) {
            Long planId = 0l;
            // With no scheme selected the constructor returns early, leaving filterSchemeModel
            // null, which means no scheme filtering.
            if (plugin.getValue("screenlist") == null) {
                return;
            }
            planId = ((DynamicObject) plugin.getValue("screenlist")).getLong("id");
            filterSchemeModel = new FilterSchemeModel(planId);
        }
    }


    /**
     * 获取 reportlistcontext 上下文，所需字段为空时返回 null
     */
    public ReportListContext getReportListContext(ReportListPlugin plugin) {
        DynamicObject modelDy = (DynamicObject) plugin.getValue("model");
        DynamicObject scenceDy = (DynamicObject) plugin.getValue("scenario");
        DynamicObject yearDy = (DynamicObject) plugin.getValue("year");
        DynamicObject periodDy = (DynamicObject) plugin.getValue("period");
        DynamicObject cyDy = (DynamicObject) plugin.getValue("currency");
        DynamicObject cslSchemeDy = (DynamicObject) plugin.getValue("cslscheme");
        // All six fields are required; if any is missing, null is returned and the context field
        // keeps its previous value.
        if (modelDy == null || scenceDy == null || yearDy == null || periodDy == null || cyDy == null || cslSchemeDy == null) {
            return null;
        }
        DynamicObject[] templates = plugin.getSelectTemplates(true);
        // The context is built from the ids of the page's member objects and the templates the
        // plugin reports as selected.
        context = new ReportListContext(modelDy.getLong("id"), cslSchemeDy.getLong("id"), scenceDy.getLong("id"), yearDy.getLong("id"), periodDy.getLong("id"), cyDy.getLong("id"), templates);
        context.setScenarioDy(scenceDy);
        context.setYearDy(yearDy);
        context.setPeriodDy(periodDy);
        context.setCyDy(cyDy);
        return context;
    }


    /**
     * Leaves plugin and filterSchemeModel null, so isNeedTip returns false and the filter getters
     * return empty sets.
     */
    public ReportListContextProvider() {
    }

    private static final String ORG_CURR ="org_curr";

    /**
     * Returns the number of template and base-entity pairs that pass every range check, not the
     * number of reports found; for example, two templates each distributed to three selected
     * entities that all pass give 6.
     */
    public int getReportListCurrentSize(final long modelid, final long sceneid, final long yearid, final long periodid, final long cyid, List<Long> orgids, List<Long> tmpids,
                                        boolean isFromReportWeave, boolean isOrgTab) {
        Set<Long> selectTemplateIdSet = new HashSet<>(16);
        // A null tmpids gives an empty template set, so the template number filter matches no
        // reports.
        if (tmpids != null) {
            selectTemplateIdSet.addAll(tmpids);
        }
        // The selected orgs are expanded to base members, and only those ids take part in
        // filtering and counting; orgids must not be null because Guava's newHashSet rejects a
        // null iterable.
        Set<Long> selectOrgIdSet = QueryMemberDetailsHelper.change2BaseMember(Sets.newHashSet(orgids));
        IDNumberTreeNode cyNode = MemberReader.findMemberById(modelid, "bcm_currencymembertree", cyid);
        // EC and DC mean each entity's own currency, so the query gets no currency condition and
        // doByCurrency checks currency per entity instead.
        boolean isEcCurrency = (CurrencyEnum.EC.number.equals(cyNode.getNumber()) || CurrencyEnum.DC.number.equals(cyNode.getNumber()));
        Map<String, Long> templateNumber2Id = TemplateUtil.getTemplateNumbersByIds(selectTemplateIdSet);
        QFilter templateFilter = new QFilter("template.number", "in", templateNumber2Id.keySet());
        QFilter currencyfilter;
        if (!isEcCurrency) {
            currencyfilter = new QFilter("currency", "=", cyid);
        } else {
            // A filter that always holds, so the filter array keeps the same shape in both
            // branches.
            currencyfilter = new QFilter("1", "=", 1);
        }
        QFilter modelFilter = new QFilter("model", "=", modelid);
        QFilter orgPermFilter = new QFilter("entity", "in", selectOrgIdSet);
        QFilter sceneFilter = new QFilter("scene", "=", sceneid);
        QFilter fyFilter = new QFilter("fyear", "=", yearid);
        QFilter periodFilter = new QFilter("period", "=", periodid);
        // Reports with an empty report type count as normal reports as well.
        QFilter reportType = new QFilter("reporttype", "=", ReportType.NORMAL.index).or(new QFilter("reporttype", "=", ""));
        DynamicObjectCollection reportColls = QueryServiceHelper.query(ReportListPlugin.class.getName(), "bcm_reportentity",
                "id,template,template.number,template.group,entity,reportstatus,creator"
                        + ",createtime,modifier,modifytime,currency,description"
                , new QFilter[]{modelFilter.and(sceneFilter).and(fyFilter).and(periodFilter), orgPermFilter, currencyfilter, templateFilter, reportType}, null);
        // Template ids that already have reports among the queried rows, resolved through the
        // template numbers.
        Set<Long> existReportIds = TemplateUtil.getExistReportIds(reportColls, templateNumber2Id);

        //查出所有已与模板生成过报表的模版以及选择的模版（通过编码拿到其他版本模版）
        Set<Long> allReportAndTemps = new HashSet<>(selectTemplateIdSet.size() + existReportIds.size());
        allReportAndTemps.addAll(existReportIds);
        allReportAndTemps.addAll(selectTemplateIdSet);
        // Existing report templates and selected templates are resolved together, so each one maps
        // to the template version valid for this year and period.
        Map<Long, Long> allSource2Right = TemplateUtil.getRightTplIdByVersioned(modelid, yearid, periodid, allReportAndTemps);

        //获取选中模版正确的版本集合
        Map<Long, Long> source2Right = new HashMap<>(16);
        // Only the mappings of selected templates are kept; existing report templates go into the
        // set below unmapped.
        for (Map.Entry<Long, Long> entry : allSource2Right.entrySet()) {
            if (selectTemplateIdSet.contains(entry.getKey())) {
                source2Right.put(entry.getKey(), entry.getValue());
            }
        }

        // The set is reused: selected {10} with version 10 mapping to 12, plus existing report
        // template {7}, becomes {7, 12}.
        selectTemplateIdSet.clear();
        selectTemplateIdSet.addAll(existReportIds);
        selectTemplateIdSet.addAll(source2Right.values());

        Collection<DynamicObject> templates = BusinessDataServiceHelper.loadFromCache("bcm_templateentity", "id, number, versionnumber, group", new QFBuilder("id", "in", selectTemplateIdSet).toArray()).values();
        // The loaded collection is filtered in place, and the ids are then taken from what
        // remains.
        TemplateUtil.filterVersionTemplateTree(templates);
        selectTemplateIdSet.clear();
        selectTemplateIdSet.addAll(templates.stream().map(t -> t.getLong("id")).collect(Collectors.toSet()));
        // The set is narrowed in place to templates the current user may access.
        TemplateUtil.addFilterForUserAuth(selectTemplateIdSet, modelid, Long.valueOf(RequestContext.get().getUserId()));

        // A copy of the set is passed, so the distribution lookup cannot change the set used
        // later.
        Map<Long, Set<Long>> distributeMap = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelid, new HashSet(selectTemplateIdSet), selectOrgIdSet);
        // Distribution targets are cut down to the selected base orgs before counting.
        distributeMap = delNoOrgMember(distributeMap, selectOrgIdSet);

        Map<Long, DynamicObject> org_curr = DimensionUtil.getCurrencyDynasByModelId(modelid, selectOrgIdSet, yearid, periodid);
        // A model counts as new when its year tree has a CurrentYear member;
        // handleTemplateViewPageDim then also accepts the relative year and period members.
        boolean isNewModel = QueryDimensionServiceHelper.checkInfoInModel("number", "number", "CurrentYear", "bcm_fymembertree", String.valueOf(modelid));
        List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(selectTemplateIdSet, isFromReportWeave);
        Table<Long, String, DynamicObject> tempId2entityId2rptDys = HashBasedTable.create();
        Table<Long, String, DynamicObject> groupId2entityId2rptDys = HashBasedTable.create();
        // Report id to currency and report id to entity, filled from the queried reports and read
        // by doByCurrency.
        Map<Long, Long> rptId2CYIds = new HashMap<Long, Long>(16);
        Map<Long, Long> rptId2OrgIds = new HashMap<Long, Long>(16);
        Set<Long> toDel_rpts = new HashSet<Long>(16);
        for (DynamicObject r : reportColls) {
            tempId2entityId2rptDys.put(r.getLong("template"), r.getLong("entity") + "@" + r.getString("currency"), r);
            groupId2entityId2rptDys.put(r.getLong("template"), r.getLong("entity") + "@" + r.getString("currency"), r);
            rptId2CYIds.put(r.getLong("id"), r.getLong("currency"));
            rptId2OrgIds.put(r.getLong("id"), r.getLong("entity"));
        }
        // doByCurrency finds these three objects by key in ThreadCache, so they must be put before
        // the counting loop starts.
        ThreadCache.put("rptId2CYIds", rptId2CYIds);
        ThreadCache.put("rptId2OrgIds", rptId2OrgIds);
        ThreadCache.put("toDel_rpts", toDel_rpts);


        // Built once; every template is checked against the same page members.
        List<Pair<String, IDNumberTreeNode>> dimensionPairList = getDimensionPairList(modelid, sceneid, yearid, periodid, cyid, isEcCurrency);
        ThreadCache.get(ORG_CURR,()-> DimensionUtil.getCurrencyDynasByModelId(modelid, selectTemplateIdSet, yearid, periodid));
        int sum =0;
        for (TemplateModel templateModel : templateModelList) {
            long templateId = templateModel.getId();

             templateModel.getGroup();
            // A true result means some page member falls outside the template's range, so the
            // template adds nothing.
            boolean flag = handleTemplateViewPageDim(dimensionPairList, templateModel, isNewModel, null);
            if (flag) {
                continue;
            }
            Set<Long> entityIdSet = distributeMap.get(templateId);

            // Templates that are not distributed to any selected org are skipped.
            if (entityIdSet == null || entityIdSet.isEmpty()) {
                continue;
            }
            // Per-template cache keyed by currency number, so entities that share a currency run
            // the range check only once.
            Map<String,Boolean> iscurrencyinner = new HashMap<String,Boolean>(16);
            for(Long entityId : entityIdSet){
                if(!selectOrgIdSet.contains(entityId)){
                    continue;
                }
                // Templates whose entity filter dimension excludes this org are skipped.
                boolean istrue = handleTemplateFilterDim(entityId, templateModel);
                if(!istrue){
                    continue;
                }
                // Only for EC or DC is the entity's own currency checked against the template;
                // other currencies were already checked as a page dimension.
                if(isEcCurrency){
                    istrue = doByCurrency(reportColls,entityId,templateModel ,iscurrencyinner,org_curr,cyid );
                }
                if(istrue){
                    sum ++ ;
                }
            }
        }
        return sum ;
    }
    /**
     * Returns false for an entity with no currency in org_curr. It also marks every report of that
     * entity whose currency differs from the entity's currency by adding it to toDel_rpts; for
     * example, an entity in currency 5 with reports in 5 and 8 adds only the report in 8.
     */
    private Boolean doByCurrency (DynamicObjectCollection reportColls,Long entityId, TemplateModel templatemodel ,Map<String,Boolean> iscurrencyinner, Map<Long, DynamicObject> org_curr ,Long defCpId){
        if(!org_curr.containsKey(entityId)){
            return false;
        }
        long definiteCurrencyId = org_curr.get(entityId).getLong("id");

        Map<Long, Long> rptId2CYIds = (Map<Long, Long>) ThreadCache.get("rptId2CYIds");
        Map<Long, Long> rptId2OrgIds = (Map<Long, Long>) ThreadCache.get("rptId2OrgIds");
        Set<Long> toDel_rpts = (Set<Long>) ThreadCache.get("toDel_rpts");

        // Scans every queried report on each call, so the cost grows with reports times entities.
        for(Map.Entry<Long,Long> entry : rptId2OrgIds.entrySet()){
                if(entry.getValue().equals(entityId)){
                    long reportCurrencyId = rptId2CYIds.get(entry.getKey());
                    if(definiteCurrencyId != reportCurrencyId){
                        toDel_rpts.add(entry.getKey());
                    }
            }
        }
        String currencyNum = org_curr.get(entityId).getString("number");
        Boolean isCurrencyInTemplateInnerRange = iscurrencyinner.get(currencyNum);
        if(isCurrencyInTemplateInnerRange == null){
            // The currency passes when either range service check finds it inside the template's
            // currency range, with defCpId as the page currency.
            isCurrencyInTemplateInnerRange = TemplateRangeService.isInnerRangeNotAnalyCY("bcm_currencymembertree",templatemodel,definiteCurrencyId,defCpId);
            isCurrencyInTemplateInnerRange = isCurrencyInTemplateInnerRange || TemplateRangeService.isInnerRange("bcm_currencymembertree",templatemodel,definiteCurrencyId,defCpId);
            iscurrencyinner.put(currencyNum,isCurrencyInTemplateInnerRange);
        }
        return isCurrencyInTemplateInnerRange;
    }

    private static List<Pair<String, IDNumberTreeNode>> getDimensionPairList(final long modelid, final long sceneid, final long yearid, final long periodid, final long cyid, boolean isEcCurrency) {
        // Scenario, year and period are always checked, in this order, and the first one out of
        // range decides the result.
        List<Pair<String, IDNumberTreeNode>> dimensionPairList = Lists.newArrayList(
                // 情景
                Pair.onePair("bcm_scenemembertree", MemberReader.findMemberById(modelid, "bcm_scenemembertree", sceneid)),
                // 年
                Pair.onePair("bcm_fymembertree", MemberReader.findMemberById(modelid, "bcm_fymembertree", yearid)),
                // 期间
                Pair.onePair("bcm_periodmembertree", MemberReader.findMemberById(modelid, "bcm_periodmembertree", periodid))
        );
        // Currency is checked as a page dimension only when it is not EC or DC.
        if (!isEcCurrency) {
            // 币种
            dimensionPairList.add(Pair.onePair("bcm_currencymembertree", MemberReader.findMemberById(modelid, "bcm_currencymembertree", cyid)));
        }
        return dimensionPairList;
    }


    /***
     * 去除不再选取组织范围内的组织成员
     */
    private Map<Long, Set<Long>> delNoOrgMember(Map<Long, Set<Long>> distributeMap, Set<Long> orgRangeBaseMember) {
        Map<Long, Set<Long>> distributeMapTemp = new HashMap<>();
        distributeMap.forEach((p, v) -> {
            if (v != null && !v.isEmpty()) {
                v.retainAll(orgRangeBaseMember);
                distributeMapTemp.put(p, v);
            }
        });
        return distributeMapTemp;
    }

    /**
     * 模板中定义了实体维度
     */
    private boolean handleTemplateFilterDim(long orgId, TemplateModel templateModel) {
        if (templateModel.getFilterDimensionEntries().isEmpty() || !templateModel.getFilterDimensionEntries().stream().anyMatch(fd -> DimTypesEnum.ENTITY.getNumber().equals(fd.getDimension().getNumber()))) {
            return true;
        }
        TemplateRangeService.RangeStatus status = new TemplateRangeService.RangeStatus();
        // 包含成员
        TemplateRangeService.handleFilterDimRange(status, "bcm_entitymembertree", templateModel, orgId, null);
        // 包含辅助维属性
        TemplateRangeService.handleFilterPropRange(status, "bcm_entitymembertree", templateModel, orgId, null);
        return status.isInner();
    }

    /**
     * Returns true as soon as one page member is outside the template's range, which tells the
     * caller to skip the template; returns false when every member passes.
     */
    private boolean handleTemplateViewPageDim(List<Pair<String, IDNumberTreeNode>> dimensionPairList, TemplateModel templateModel, boolean isNewModel, DynamicObject sel_org) {
        for (int i = 0; i < dimensionPairList.size(); i++) {
            Pair<String, IDNumberTreeNode> pair = dimensionPairList.get(i);
            // The scenario is not checked for templates that are not saved by dimension.
            if (!templateModel.isSaveByDim() && DimEntityNumEnum.SCENARIO.getEntityNum().equals(pair.p1)) {
                continue;
            }
            boolean isInnerRange = TemplateRangeService.isInnerRange(pair.p1, templateModel, pair.p2.getId());
            if (pair.p1.equals("bcm_currencymembertree") && !"DC".equals(pair.p2.getNumber()) && !"EC".equals(pair.p2.getNumber())) {
                isInnerRange = TemplateRangeService.isInnerRange(pair.p1, templateModel, pair.p2.getId());
            } else if (pair.p1.equals("bcm_currencymembertree") && ("DC".equals(pair.p2.getNumber()) || "EC".equals(pair.p2.getNumber())) && ThreadCache.get("org_curr") != null) {
                Map<Long, DynamicObject> org_curr = (Map<Long, DynamicObject>) ThreadCache.get("org_curr");
                if (sel_org != null) {
                    DynamicObject cyDy = org_curr.get(sel_org.getLong("id"));
                    if (cyDy != null) {
                        isInnerRange = isInnerRange || TemplateRangeService.isInnerRangeNotAnalyCY(pair.p1, templateModel, pair.p2.getId(), cyDy.getLong("id"));
                    }
                }
            }
            // In a new model, a year outside the range still passes when the template covers the
            // relative CurrentYear or LastYear member.
            if (isNewModel && pair.p1.equals("bcm_fymembertree")) {
                if (!isInnerRange) {
                    //当前年的前一年也应该被算入
                    boolean isCurrentOrLastYear = TemplateRangeService.isInnerRange(
                            pair.p1,
                            templateModel,
                            getIdByNumber(pair.p1, "CurrentYear", templateModel.getModelId()))
                            || TemplateRangeService.isInnerRange(
                            pair.p1,
                            templateModel,
                            getIdByNumber(pair.p1, "LastYear", templateModel.getModelId()));
                    isInnerRange = isCurrentOrLastYear;
                }
            } else if (isNewModel && pair.p1.equals("bcm_periodmembertree")) {
                if (!isInnerRange) {
                    //新模型下增加上一期间、当前期后的判断
                    boolean isCurrentOrLastPeriod = TemplateRangeService.isInnerRange(
                            pair.p1,
                            templateModel,
                            getIdByNumber(pair.p1, "CurrentPeriod", templateModel.getModelId()))
                            || TemplateRangeService.isInnerRange(
                            pair.p1,
                            templateModel,
                            getIdByNumber(pair.p1, "LastPeriod", templateModel.getModelId()));
                    isInnerRange = isCurrentOrLastPeriod;
                }
            }
            if (!isInnerRange) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up a member id by number within the model and caches it per thread under
     * "id:entity|number", so repeated template checks query only once; the member must exist, or
     * reading its id fails.
     */
    private Object getIdByNumber(String entity, String number, Long modelId) {
        return ThreadCache.get("id:" + entity + "|" + number, () -> {
            DynamicObject at = BusinessDataServiceHelper.loadSingleFromCache(entity, "id", new QFilter[] { new QFilter("number", "=", number), new QFilter("model", "=", modelId) });
            return at.getLong("id");
        });
    }

    /**
     * Returns the scheme's check flag, or false when no scheme is loaded.
     */
    public boolean isNeedTip() {
        if (filterSchemeModel != null) {
            return filterSchemeModel.needTips;
        }
        return false;
    }

    public Set<Long> getSelectTemplateIdByFilter() {
        // An empty result is not cached, so a scheme with no templates is read again on each call.
        if (!selectTempIds.isEmpty()) {
            return selectTempIds;
        }
        if (filterSchemeModel != null) {
            selectTempIds.addAll(filterSchemeModel.tempIds);
        }
        return selectTempIds;
    }

    public boolean isNeedSchemeFilter() {
        return filterSchemeModel != null;
    }

    public Set<Long> getSelectOrgIdByFilter() {
        // Same lazy caching as the template getter, using the scheme's org ids.
        if (!selectOrgIds.isEmpty()) {
            return selectOrgIds;
        }
        if (filterSchemeModel != null) {

            selectOrgIds.addAll(filterSchemeModel.orgIds);
        }
        return selectOrgIds;
    }

    /**
     * 过滤方案的 封装
     */
    public static class FilterSchemeModel {
        public List<Long> tempIds = new ArrayList<Long>(16);
        public List<Long> orgIds = new ArrayList<Long>(16);
        public List<Long> tempCatalogIds = new ArrayList<Long>(16);
        public DynamicObject plan;
        public long planId = 0l;
        public boolean needTips = false;

        public FilterSchemeModel(long planId) {
            this.planId = planId;
            Map<String,List> planInfo = DataCollectUtil.datacollectscreenById(planId);
            // The first element of the "check" list must be a Boolean, because it is cast to one.
            needTips =(Boolean) planInfo.get("check").get(0);
            orgIds.addAll(planInfo.get("orgIds"));
            tempCatalogIds.addAll(planInfo.get("catalogIds"));
            List<String> templateNums = planInfo.get("templateNumbers");
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id, number", new QFilter[]{new QFilter("number", "in", templateNums)});
            // tempIds is replaced with the ids of the templates matching the scheme's numbers.
            tempIds = doc.stream().map(t -> t.getLong("id")).collect(Collectors.toList());
            // Catalogs either supply the templates or narrow them: with no numbered templates,
            // every template in the catalogs is used; with numbers giving {1, 2} and catalogs
            // holding {2, 3}, only {2} remains.
            if(!tempCatalogIds.isEmpty()) {
                DynamicObjectCollection temps = QueryServiceHelper.query("bcm_templateentity", "id, number", new QFilter[]{new QFilter("templatecatalog", "in", tempCatalogIds)});
                if(tempIds.isEmpty()){
                    tempIds.addAll(temps.stream().map(t -> t.getLong("id")).collect(Collectors.toList()));
                }else{
                    tempIds.retainAll(temps.stream().map(t -> t.getLong("id")).collect(Collectors.toList()));
                }
            }

        }
    }

}
