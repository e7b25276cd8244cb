/*
 * Computes the data behind a disclosure data set by turning it into a formula, evaluating it
 * through a CalculateService, and shaping the result according to the data set's type.
 * getDataByDataSet reads the type and dispatches. Multi-valued sets go to calCulateDZ, which
 * evaluates the related sets in one batch and then runs a second pass of derived calculations.
 * Multi-row sets are evaluated by calMutilDz, narrowed to a component's selected cells when the
 * source is a component, and then pivoted by rowTransferHandler; other sets go to calSingleDz.
 * Every path adds its expressions before batchCalculate and evaluates them only afterwards.
 * getDefaultMember separately collects per-dimension default members for a report.
 */
package kd.fi.bcm.business.disclosure;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.calculate.DataSetCalculateHelper;
import kd.fi.bcm.business.disclosure.enums.DataSrcTypeEnum;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.disclosure.template.DefaultDimensionEntry;
import kd.fi.bcm.business.disclosure.template.DiscTemplateModel;
import kd.fi.bcm.business.disclosure.template.Member;
import kd.fi.bcm.business.disclosure.util.DataSetTurnFormulaUtil;
import kd.fi.bcm.business.faranalysis.enums.DataSetTypeEnum;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;

import org.apache.commons.collections.CollectionUtils;

public class DataSetService {

    private final static Log log = LogFactory.getLog(DataSetService.class);
    public static final String KEY_MODEL_ID = "modelId";

    /**
     * Convenience overload that forwards a null chapterId.
     */
    public Object getDataByDataSet(Long dataSetIds, Map<String, Object> params, boolean isWithName, Map<String, String> dimDefaultMembers,
                                   boolean isShowNumber) {
        return getDataByDataSet(dataSetIds, params, isWithName, dimDefaultMembers, isShowNumber, null);
    }

    /**
     * isShowNumber matters only for multiple-row data sets. Errors come back from evaluation as
     * values and are rethrown inside the branch helpers.
     */
    public Object getDataByDataSet(Long dataSetId, Map<String, Object> params, boolean isWithName, Map<String, String> dimDefaultMembers,
                                   boolean isShowNumber, Long chapterId) {
        if (log.isInfoEnabled()) {
            String msg = String.format("into getDataByDataSet dataSetIds=%s params=%s isWithName=%s dimDefaultMembers=%s", dataSetId, params,
                    isWithName, dimDefaultMembers);
            log.info(msg);
        }
        // Every id of the context is the string "0". The one service built here is handed to the
        // chosen branch, so all expressions that branch adds share one batch.
        ICalContext ctx = new CalContext("0", "0", "0", "0", "0", "0");
        CalculateService service = new CalculateService(ctx);
        DynamicObject dyn = DMDataReader.getDataSet(dataSetId);
        String type = dyn.getString("type");
        if (type.equalsIgnoreCase(DataSetTypeEnum.MULTIPLE_VALUED.getType())) {
            return calCulateDZ(dataSetId, service, params, dimDefaultMembers, isWithName, chapterId);
        } else if (type.equalsIgnoreCase(DataSetTypeEnum.MULTIPLE_ROW.getType())) {
            // Filtering must come before the pivot: filterBySrcType reads rows keyed by dimension
            // number, while rowTransferHandler removes the pivot dimension and FMONEY keys from
            // each row.
            Object result = calMutilDz(dataSetId, service, params, dimDefaultMembers, isWithName, chapterId);
            result = filterBySrcType(result, dataSetId);
            return rowTransferHandler(dataSetId, result, isShowNumber);
        } else {
            return calSingleDz(dataSetId, service, params, dimDefaultMembers, isWithName, chapterId);
        }

    }

    /**
     * Filters only data sets whose datasrctype is the component type; other data sets and a null
     * result pass through unchanged. It walks the component's selected range on the first sheet.
     * Each cell carrying a DimMember list under KEY_DIM_FLAG yields a key of member numbers each
     * followed by "#", for example "E1#A1#". A row is kept only if its values for the same
     * dimensions, each cut at the first ";", form one of those keys: {Entity:"E1;North",
     * Account:"A1;Cash"} gives "E1#A1#" and is kept.
     */
    private Object filterBySrcType(Object result, Long dataSetId) {
        if (Objects.isNull(result)) {
            return result;
        }
        DynamicObject dataset = DMDataReader.getSingleDS(dataSetId);
        if (!DataSrcTypeEnum.COMPONENT.getType().equals(dataset.getString("datasrctype"))) {
            return result;
        }
        DynamicObject component = BusinessDataServiceHelper.loadSingleFromCache("bcm_component_info", "selectedarea,rptdata",
                new QFilter[]{new QFilter("id", "=", dataset.getLong("component.id"))});
        SpreadManager spread = JsonSerializerUtil.toSpreadManager(component.getString("rptdata"));
        String area = component.getString("selectedarea");
        // selectedarea holds two cell references joined by ":". Their points bound the iteration,
        // with the y values passed before the x values.
        String[] split = area.split(":");
        Point pointX = ExcelUtils.pos2Point(split[0]);
        Point pointY = ExcelUtils.pos2Point(split[1]);
        // Insertion order is kept because row keys are assembled in this dimension order. A cell's
        // key therefore matches only if that cell listed its members in the same order.
        LinkedHashSet<String> dimKeys = Sets.newLinkedHashSetWithExpectedSize(16);
        List<String> dimValues = Lists.newArrayListWithCapacity(16);
        spread.getBook().getSheet(0).iteratorRangeCells(pointX.y, pointY.y, pointX.x, pointY.x, c -> {
            Object userObject = c.getUserObject("KEY_DIM_FLAG");
            if (userObject instanceof List) {
                List<DimMember> dimMemberList = (List) userObject;
                StringBuilder sb = new StringBuilder();
                for (DimMember dimMember : dimMemberList) {
                    dimKeys.add(dimMember.getDimension().getNumber());
                    sb.append(dimMember.getNumber()).append("#");
                }
                dimValues.add(sb.toString());
            }
        });
        List<LinkedHashMap<String, Object>> resultList = (List<LinkedHashMap<String, Object>>) result;
        return resultList.stream().filter(t -> {
            StringBuilder sb = new StringBuilder();
            for (String dimKey : dimKeys) {
                // A dimension missing from the row contributes an empty part, so that position in
                // the key is just "#".
                String s = (String) t.getOrDefault(dimKey, "");
                sb.append(s.split(";")[0]).append("#");
            }
            return dimValues.contains(sb.toString());
        }).collect(Collectors.toList());
    }

    /**
     * Pivots rows so that each member of the configured dimension (dimnum) becomes a column
     * holding that row's FMONEY. Rows that agree on all other columns merge into one. For example,
     * with dimnum Acct, the rows {Ent:E1, Acct:"A1;Cash", FMONEY:10} and {Ent:E1, Acct:"A2;Bank",
     * FMONEY:5} become {Ent:E1, "A1;Cash":10, "A2;Bank":5}. With isShowNumber the columns are
     * named Acct='A1' and Acct='A2' instead. With no data set record, an empty dimnum or no rows,
     * the input is returned as is.
     */
    private Object rowTransferHandler(Long datasetId, Object result, boolean isShowNumber) {
        DynamicObject dy = DMDataReader.getSingleDS(datasetId, false);
        if (Objects.isNull(dy)) {
            return result;
        }
        String dimNum = dy.getString("dimnum");
        if (StringUtils.isEmpty(dimNum)) {
            return result;
        }
        String memberNum = dy.getString("membernum");
        // membernum is a JSON list of member numbers that limits which members become columns. An
        // empty list lets every member through.
        List<String> memberList = (List<String>) SerializationUtils.fromJsonString(memberNum, List.class);
        List<LinkedHashMap<String, Object>> resultList = (List<LinkedHashMap<String, Object>>) result;

        if (CollectionUtils.isEmpty(resultList)) {
            return result;
        }
        // The grouping columns come from the first row's keys only. Keys that appear only in later
        // rows never take part in the group key.
        Set<String> allColumns = Sets.newHashSet();
        allColumns.addAll(resultList.get(0).keySet());
        allColumns.remove(dimNum);
        allColumns.remove("FMONEY");

        Map<String, LinkedHashMap<String, Object>> returnMap = Maps.newLinkedHashMap();

        // Candidate pivot columns are the distinct raw member values in encounter order. With
        // isShowNumber they are rebuilt into the dimnum='number' form, so they match the column
        // names written below.
        List<String> addColumns = resultList.stream().filter(s -> Objects.nonNull(s.get(dimNum))).map(s -> (String) s.get(dimNum)).distinct().collect(Collectors.toList());
        if (isShowNumber) {
            addColumns = resultList.stream().filter(s -> Objects.nonNull(s.get(dimNum))).map(s -> {
                String memberNumber = (String) s.get(dimNum);
                if (memberNumber.split(";").length > 0) {
                    memberNumber = memberNumber.split(";")[0];
                }
                return dimNum + "='" + memberNumber + "'";
            }).distinct().collect(Collectors.toList());
        }

        // Drops candidate columns whose member is not in a non-empty memberList.
        addColumns = filterAddColumns(addColumns, memberList);

        // Rows with no member, no FMONEY, or a member outside a non-empty memberList are skipped
        // and do not appear in the output at all.
        for (LinkedHashMap<String, Object> data : resultList) {
            String column = (String) data.get(dimNum);
            Object value = data.get("FMONEY");
            if (StringUtils.isEmpty(column) || Objects.isNull(value)) {
                continue;
            }
            String[] split = column.split(";");
            if (CollectionUtils.isNotEmpty(memberList) && !memberList.contains(split[0])) {
                continue;
            }
            StringBuilder keyBuilder = new StringBuilder();
            // The input row maps are changed in place. The first row of each group is itself
            // reused as the output row.
            data.remove(dimNum);
            data.remove("FMONEY");
            // The group key joins the remaining grouping values in the row's key order, with no
            // separator between them.
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                if (allColumns.contains(entry.getKey())) {
                    keyBuilder.append(entry.getValue());
                }
            }
            LinkedHashMap<String, Object> map = returnMap.get(keyBuilder.toString());
            if (isShowNumber) {
                String memberNumber = column;
                if (column.split(";").length > 0) {
                    memberNumber = column.split(";")[0];
                }
                column = dimNum + "='" + memberNumber + "'";
            }
            // The first row of a group pre-fills every pivot column with null, so each output row
            // carries all columns in the same order. Later rows of the group only set their own
            // column; a repeated member in a group overwrites the earlier value.
            if (map == null) {
                for (String addColumn : addColumns) {
                    data.put(addColumn, null);
                }
                data.put(column, value);
                returnMap.put(keyBuilder.toString(), data);
            } else {
                map.put(column, value);
            }
        }
        // Output rows follow the order in which each group first appeared.
        return new ArrayList<>(returnMap.values());
    }

    /**
     * Returns the list unchanged when either list is empty, so an empty memberList keeps every
     * column.
     */
    private List<String> filterAddColumns(List<String> addColumns, List<String> memberList) {
        if (CollectionUtils.isEmpty(addColumns) || CollectionUtils.isEmpty(memberList)) {
            return addColumns;
        }
        return addColumns.stream().filter(t -> needTransfer(t, memberList)).collect(Collectors.toList());
    }

    /**
     * Handles both column forms. From "Acct='A1'" it takes the text after "=" without its first
     * and last characters, giving A1. From "A1;Cash" it takes the part before ";", also A1.
     */
    private boolean needTransfer(String t, List<String> memberList) {
        if (t.contains("=")) {
            String[] split = t.split("=");
            return memberList.contains(split[1].substring(1, split[1].length() - 1));
        } else {
            String[] split = t.split(";");
            return memberList.contains(split[0]);
        }
    }

    /**
     * Builds the formula for this single data set, places it at cell "A1", runs the batch and
     * evaluates it. A KDException returned as the value is thrown; any other value is returned
     * unchanged.
     */
    private Object calSingleDz(Long dataSetId, CalculateService service, Map<String, Object> params, Map<String, String> dimDefaultMembers,
                               boolean isWithName, Long chapterId) {
        DataSetTurnFormulaUtil util = new DataSetTurnFormulaUtil();
        Map<Long, String> formulaMap = util.getFormulaMapByDataSet(Collections.singletonList(dataSetId), params, dimDefaultMembers, isWithName,
                chapterId);
        ExpressStatus addCalculateExpress4Book = service.addCalculateExpress4Book(formulaMap.get(dataSetId), "A1");
        service.batchCalculate();
        Object v = service.evalExpress(addCalculateExpress4Book);
        if (v instanceof KDException) {
            throw (KDException) v;
        }
        return v;
    }

    /**
     * Chooses among three result shapes from isWithName and the formula's prefix. Without names
     * and with a VS_DS_EX or V_DS_EX formula, member names are stripped. With names and a formula
     * not starting with VS_DS, names are added. Every other combination returns the raw evaluated
     * value.
     */
    private Object calMutilDz(Long datasetId, CalculateService service, Map<String, Object> params, Map<String, String> dimDefaultMembers,
                              boolean isWithName, Long chapterId) {
        DataSetTurnFormulaUtil util = new DataSetTurnFormulaUtil();
        Map<Long, String> formulaMap = util.getFormulaMapByDataSet(Collections.singletonList(datasetId), params, dimDefaultMembers, isWithName,
                chapterId);
        ExpressStatus addCalculateExpress4Book = service.addCalculateExpress4Book(formulaMap.get(datasetId), "A1");
        service.batchCalculate();
        // 需要去掉显示名称 标识拓展维只用VS_DS_EX__DATASETID___函数
        if (isWithName == false &&(formulaMap.get(datasetId).startsWith("VS_DS_EX") || formulaMap.get(datasetId).startsWith("V_DS_EX"))) {
            Object evalExpress = service.evalExpress(addCalculateExpress4Book);
            if (evalExpress instanceof KDException) {
                throw (KDException) evalExpress;
            }
            return DatasetServiceHelper.menberWithoutName((List<LinkedHashMap<String, Object>>) evalExpress);
        } else if (isWithName && !formulaMap.get(datasetId).startsWith("VS_DS" )) {   // 显示名称
            DynamicObject multiLineDyn = DMDataReader.getSingleDS(datasetId);
            Object evalExpress = service.evalExpress(addCalculateExpress4Book);
            if (evalExpress instanceof KDException) {
                throw (KDException) evalExpress;
            }
            if (evalExpress instanceof Exception) {
                throw new KDBizException(ResManager.loadKDString("拓展维计算异常，请检查数据集设置。", "DataSetCalcluateHelper_2", "fi-bcm-business"));
            }
            return DatasetServiceHelper.menberWithName((List<LinkedHashMap<String, Object>>) (evalExpress), multiLineDyn.getLong("datasrcid"),true, multiLineDyn.getLong("extendsmodelid"));
        } else {  // 单维数据集
            Object v = service.evalExpress(addCalculateExpress4Book);
            if (v instanceof KDException) {
                throw (KDException) v;
            }
            return v;
        }
    }

    /**
     * Two-pass calculation for multi-valued data sets. First, the related data sets from
     * getRelatedSingleDataSetIdFromId are all added to the caller's service, calculated in one
     * batch and stored in valueMap under their numbers. Any Exception value aborts with that
     * number as its prefix. Second, the helper gets the pending calculations and these values and
     * computes derived results, which are merged into valueMap and overwrite equal keys.
     */
    public Map<String, Object> calCulateDZ(Long datasetId, CalculateService service, Map<String, Object> params, Map<String, String> dimDefaultMembers,
                                           boolean isWithName, Long chapterId) {
        DataSetCalculateHelper helper = new DataSetCalculateHelper();
        // 二次计算
        // 从表达式中还原数据集
        Map<String, Object> valueMap = new HashMap<>(16);
        Map<String, Object> returnMap = new HashMap<>(16);
        DataSetTurnFormulaUtil dataSetTurnFormulaUtil = new DataSetTurnFormulaUtil();
        Map<String, String> cals = dataSetTurnFormulaUtil.getCalDataSetFromId(datasetId);
        Map<String, String> returnedNumbers = dataSetTurnFormulaUtil.getDataSetNumbers(datasetId);
        Map<Long, String> mulForSingleId = dataSetTurnFormulaUtil.getRelatedSingleDataSetIdFromId(datasetId, service, helper);
        // [数据集ID, 表达式状态]
        Map<String, ExpressStatus> es = new HashMap<>(16);
        List<Long> mulList = new ArrayList<>(mulForSingleId.keySet());
        Map<Long, String> formulaMap = dataSetTurnFormulaUtil.getFormulaMapByDataSet(mulList, params, dimDefaultMembers, isWithName, chapterId);
        for (Long dataSetId : mulForSingleId.keySet()) {
            ExpressStatus addCalculateExpress4Book = service.addCalculateExpress4Book(formulaMap.get(dataSetId), "A1");
            es.put(dataSetId.toString(), addCalculateExpress4Book);
        }
        service.batchCalculate();
        for (Long dataSetId : mulList) {
            Object v = service.evalExpress(es.get(dataSetId.toString()));
            if (v instanceof Exception) {
                throw new KDBizException(mulForSingleId.get(dataSetId) + " : " + ((Exception) v).getMessage());
            }
            valueMap.put(mulForSingleId.get(dataSetId), v);
        }
        // The helper receives the same params, this service object, the defaults and the chapter.
        // It then gets the pending calculations and the first-pass values, and only after that
        // does calMultiDataSet run.
        helper.initDataSet(params, this, dimDefaultMembers, chapterId);
        helper.addWaitCals(cals);
        helper.addValue(valueMap);

        Map<String, Object> caled = helper.calMultiDataSet();
        valueMap.putAll(caled);

        // Output keys come from returnedNumbers. Each value is looked up first under the mapped
        // number, then under the key itself. For an entry X→DS01, X gets valueMap's DS01 if
        // present, otherwise valueMap's X, which may be null.
        for (Map.Entry<String, String> s : returnedNumbers.entrySet()) {
            if (valueMap.containsKey(s.getValue())) {
                returnMap.put(s.getKey(), valueMap.get(s.getValue()));
            } else {
                returnMap.put(s.getKey(), valueMap.get(s.getKey()));
            }
        }
        return returnMap;
    }

    /**
     * Loads the report and its disclosure model. EB models are rejected with an exception;
     * otherwise the defaults are read from the consolidation model referenced by the disclosure
     * model. The result maps each dimension number to a map with dimShortNumber, number, name and
     * id.
     */
    public Map<String, Map> getDefaultMember(Long reportId) {
        Map<String, Map> dimDefaultMembers = new HashMap<>(2);
        QFilter reportQF = new QFilter("id", "in", reportId);
        DynamicObject report = QueryServiceHelper.queryOne("fidm_report",
                "id,model.id,template_id,bcmentity_id,year_id,period_id,scenario_id,epmentity_id,version_id,budgetperiod_id",
                new QFilter[]{reportQF});

        Long dmModelId = report.getLong("model.id");
        DynamicObject dmModel = DMDataReader.getModel(dmModelId);

        String modelType = dmModel.getString("modeltype");
        if (DisModelTypeEnum.EB.getType().equalsIgnoreCase(modelType)) {
            throw new KDBizException("EB MODEL NOT IMPLEMENTS");
        } else {
            dimDefaultMembers = getCMDefaultMember(report, dmModel.getLong("model.id"));
        }
        return dimDefaultMembers;
    }

    /**
     * Default members are gathered from three sources in priority order: the report's own entity,
     * year, period and scenario ids when they are non-zero, then the report's dimension rows, then
     * the template's default dimension entries. A dimension that is already present is never
     * overwritten, so if both the report and its template set Year, the report's member wins.
     */
    private Map<String, Map> getCMDefaultMember(DynamicObject report, Long bcmModelID) {
        Map<String, Map> dimDefaultMembers = new HashMap<>(4);
        if (report.getLong("bcmentity_id") != 0L) {
            IDNumberTreeNode memberNumber = MemberReader.findMemberById(bcmModelID, "bcm_entitymembertree", report.getLong("bcmentity_id"));
            dimDefaultMembers.put(SysDimensionEnum.Entity.getNumber(), getMemberData(SysDimensionEnum.Entity.getShortnumber(), memberNumber));
        }
        if (report.getLong("year_id") != 0L) {
            IDNumberTreeNode memberNumber = MemberReader.findMemberById(bcmModelID, "bcm_fymembertree", report.getLong("year_id"));
            dimDefaultMembers.put(SysDimensionEnum.Year.getNumber(), getMemberData(SysDimensionEnum.Year.getShortnumber(), memberNumber));
        }
        if (report.getLong("period_id") != 0L) {
            IDNumberTreeNode memberNumber = MemberReader.findMemberById(bcmModelID, "bcm_periodmembertree", report.getLong("period_id"));
            dimDefaultMembers.put(SysDimensionEnum.Period.getNumber(), getMemberData(SysDimensionEnum.Period.getShortnumber(), memberNumber));
        }
        if (report.getLong("scenario_id") != 0L) {
            IDNumberTreeNode memberNumber = MemberReader.findMemberById(bcmModelID, "bcm_scenemembertree", report.getLong("scenario_id"));
            dimDefaultMembers.put(SysDimensionEnum.Scenario.getNumber(), getMemberData(SysDimensionEnum.Scenario.getShortnumber(), memberNumber));
        }

        QFilter reportFilter = new QFilter("report", "in", report.getLong("id"));
        DynamicObjectCollection reportDims = QueryServiceHelper.query("fidm_report_dim", "dimid_id,dimmemberid", new QFilter[]{reportFilter});
        for (DynamicObject dim : reportDims) {
            DynamicObject dy = getDimensionNumById(dim.getLong("dimid_id"));
            // Dimension rows whose dimension cannot be loaded are skipped.
            if (dy != null) {
                if (!dimDefaultMembers.containsKey(dy.getString("number"))) {
                    // The member tree to search is the dimension's membermodel, or an empty string
                    // if the dimension record is missing.
                    IDNumberTreeNode memberNumber = MemberReader.findMemberById(bcmModelID, getDimensionModelById(dim.getLong("dimid_id")),
                            dim.getLong("dimmemberid"));
                    dimDefaultMembers.put(dy.getString("number"), getMemberData(dy.getString("shortnumber"), memberNumber));
                }
            }
        }

        // Template defaults are used only when the report references a template with a positive
        // id.
        if (report.getLong("template_id") > 0L) {
            DiscTemplateModel discTemplateModel = DiscTemplateModel.genTemplateModelById(report.getLong("template_id"));
            for (DefaultDimensionEntry d : discTemplateModel.getDefaultDimensionEntries()) {
                DynamicObject dy = getDimensionNumById(d.getDimension().getId());
                if (dy != null) {
                    if (!dimDefaultMembers.containsKey(dy.getString("number"))) {
                        dimDefaultMembers.put(dy.getString("number"), getMemberData(dy.getString("shortnumber"), d.getMember()));
                    }
                }
            }
        }

        return dimDefaultMembers;
    }

    /**
     * Both overloads build the same four-key map in the same key order: one from a member-tree
     * node, the other from a template member.
     */
    private Map getMemberData(String dimShortNumber, IDNumberTreeNode memberNumber) {
        Map member = new LinkedHashMap(3);
        member.put("dimShortNumber", dimShortNumber);
        member.put("number", memberNumber.getNumber());
        member.put("name", memberNumber.getName());
        member.put("id", memberNumber.getId());
        return member;
    }

    private Map getMemberData(String dimShortNumber, Member member) {
        Map memberMap = new LinkedHashMap<>(3);
        memberMap.put("dimShortNumber", dimShortNumber);
        memberMap.put("number", member.getNumber());
        memberMap.put("name", member.getName());
        memberMap.put("id", member.getId());
        return memberMap;
    }

    /**
     * Reads only number and shortnumber through the cached loader and returns null when nothing is
     * found; callers skip null.
     */
    private DynamicObject getDimensionNumById(long dimId) {
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(dimId, "bcm_dimension", "number,shortnumber");
        return dy;
    }

    /**
     * Returns an empty string when the dimension is not found. This value is used as the member
     * tree name in the lookup.
     */
    private String getDimensionModelById(long dimId) {
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(dimId, "bcm_dimension", "membermodel");
        return dy != null ? dy.getString("membermodel") : "";
    }
}
