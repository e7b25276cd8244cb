/*
 * Implements script built-in functions over extend data models: reading row sets, column sums and
 * column values within a scope, writing through setColValue, insertRow, copy, xCopy, xRuns and
 * delRows, and investment-relation variants. Reads mostly share one path: addXdmScopeFilter turns
 * an XDMScopeInfo into a QFilter plus dimNumMap and dimQcpMap, getQueryParams completes those maps
 * from the outline's context scope items and expands the audit trail into leaf members, and
 * ExtendService runs the query. Writes build SaveCommand objects whose rows are matched against
 * stored data by the model's unique fields, so a match becomes an update instead of an insert.
 * xSyn turns getColSumSet results into target expressions and sync logs.
 */
package kd.fi.bcm.business.bizrule.extendscript.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import com.google.common.collect.Sets;
import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptObject;
import kd.bos.script.jsengine.KRuntimeException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.ScriptBuiltinInvokeHelper;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendRow;
import kd.fi.bcm.business.extdata.ExtDataLockServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EDSortInfo;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.extdim.InvExtDataSaveService;
import kd.fi.bcm.business.invest.extdim.InvExtDataServiceHelper;
import kd.fi.bcm.business.invest.extdim.model.InvEDResultSet;
import kd.fi.bcm.business.invest.extdim.model.InvEDSaveComInfo;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ChineseUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MethodParamsValidator;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.XDMDimensionFilterItem;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.Outline;
import kd.fi.bcm.computing.member.ScriptAllMemberExtDimensionNode;
import kd.fi.bcm.computing.member.ScriptMemberExtDimensionNode;
import kd.fi.bcm.computing.model.NormalFilterItem;
import kd.fi.bcm.computing.model.SpecialFilterItem;
import kd.fi.bcm.computing.model.WhenFilterItem;
import kd.fi.bcm.computing.util.ExpCommonValidateUtil;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;
import kd.fi.bcm.computing.util.ScriptBuiltinHelper;
import kd.fi.bcm.fel.FelEngine;
import kd.fi.bcm.fel.common.ArrayUtils;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.view.builder.extend.SortInfo;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * All fields are static, so every method works from its arguments and the thread's context;
 * caching is done through ThreadCache, not through fields of this class.
 */
public class ScriptBuiltinExtHelper {

    /**
     * Written to by xRuns, which logs each field value it cannot read and the total number of
     * updated records.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ScriptBuiltinExtHelper.class);

    private static final String IN = "in";

    private static final String NOTIN = "not in";

    private static final String NOTLIKE = "not like";

    private static final String LIKE = "like";

    private static final int scale = 15;

    private static final String OPERATORSTR = "[+\\-*/=]";

    /**
     * Detects a single-column equality against a literal, such as s.f1 = 'abc': an s. prefix, a
     * column name with no dot or equals sign, then '='. when() tests it only after
     * WHEN_SPECIAL_PATTERN, because a column-to-column form like s.f1 = t.f2 also matches this
     * pattern.
     */
    private static final Pattern WHEN_EQUAL_PATTERN = Pattern.compile("s\\.[^.=]*=");

    /**
     * Detects the list form s.col.in(...), for example s.f_column.in('wert', '235'); when() also
     * uses it to let commas through, since this is the only accepted form that may contain one.
     */
    private static final Pattern WHEN_IN_PATTERN = Pattern.compile("s\\.[^.=]*\\.in\\(.*\\)");

    /**
     * Detects a column-to-column comparison where each side carries an s. or t. prefix, such as
     * t.f2 = s.f1; when() turns such a match into a SpecialFilterItem.
     */
    private static final Pattern WHEN_SPECIAL_PATTERN = Pattern.compile("[ts]\\.[^.=]*=\\s*[ts]\\.[^.=]*");

    /**
     * Range operators; addXdmScopeFilter collects filters using them per field and joins them with
     * AND, so two bounds on one field form a range instead of being ORed like the other
     * conditions.
     */
    private static final Set<String> compareConditions = Sets.newHashSet(new String[]{"<=", "<", ">", ">="});

    private static final int ALLOW_IN_MAX_AMOUNT = 500000;

    /**
     * The seven system dimensions; getQFilterByWhenFilterItem lets a when-condition name one of
     * these even when the extend model has no field entry for it, and such a condition then adds
     * nothing to the QFilter.
     */
    private static final Set<String> MODEL_DEFAULT_DIMS = new HashSet<>(Arrays.asList(new String[]{SysDimensionEnum.Entity.getNumber(),
            SysDimensionEnum.Scenario.getNumber(), SysDimensionEnum.Year.getNumber(),
            SysDimensionEnum.Period.getNumber(), SysDimensionEnum.Currency.getNumber(),
            SysDimensionEnum.Process.getNumber(), SysDimensionEnum.AuditTrail.getNumber()}));

    /**
     * Accepts eight argument shapes, chosen by the type index that MethodParamsValidator returns:
     * a model number with a dimension string or alone, a model number with a scope and optional
     * sort field and direction, or a scope carrying its own model number with optional sort
     * arguments. It rejects unknown and equity-group models, builds the dimension conditions and
     * filter, and returns the rows wrapped with their QueryCommand and model so the result can
     * later be saved or summed.
     */
    public static ScriptObject getXDMSet(Object[] args, int argsNum, IOutline outline){
        int type = MethodParamsValidator.checkAndReturnParamType("getXDMSet", args);
        ExtendsModel extendsModel = null;
        Map<String, String[]> dimNumMap = new HashMap<>(16);
        Map<String, String> dimQcpMap = new HashMap<>(16);
        XDMScopeInfo xdmScopeInfo = null;
        QFilter qf = null;
        String orderBy = "";
        String orderType = "";
        String dimStr = "";
        // Cases 2 and 4 give a sort field without a direction and default to descending "D"; cases
        // 3 and 5 must pass exactly "A" or "D", case-sensitive.
        switch (type){
            case 0:
                //extendsModelNumber,dimStr
                extendsModel = ExtendService.existExtendModel((String) args[0],outline.getModelNum());
                dimStr = (String) args[1];
                break;
            case 1:
                //extendsModelNumber,xdmScopeInfo
                extendsModel = ExtendService.existExtendModel((String) args[0],outline.getModelNum());
                xdmScopeInfo = (XDMScopeInfo) args[1];
                break;
            case 2:
                //extendsmodelNumber,xdmScopeInfo,sortField
                extendsModel = ExtendService.existExtendModel((String) args[0],outline.getModelNum());
                xdmScopeInfo = (XDMScopeInfo) args[1];
                orderBy = (String) args[2];
                orderType = "D";
                break;
            case 3:
                //extendsmodelNumber,xdmScopeInfo,sortField,sortType
                extendsModel = ExtendService.existExtendModel((String) args[0],outline.getModelNum());
                xdmScopeInfo = (XDMScopeInfo) args[1];
                orderBy = (String) args[2];
                orderType = (String) args[3];
                if (!"A".equals(orderType) && !"D".equals(orderType)){
                    throw new BizRuleException(ResManager.loadKDString("getXDMSet函数参数定义错误。","ScriptBuiltinExtHelper_3",
                            "fi-bcm-business", new Object[0]));
                }
                break;
            case 4:
                //xdmScopeInfo,sortField
                xdmScopeInfo = (XDMScopeInfo) args[0];
                extendsModel = ExtendService.existExtendModel(xdmScopeInfo.getExtendsmodelNumber(),outline.getModelNum());
                orderBy = (String) args[1];
                orderType = "D";
                break;
            case 5:
                //xdmScopeInfo,sortField,sortType
                xdmScopeInfo = (XDMScopeInfo) args[0];
                extendsModel = ExtendService.existExtendModel(xdmScopeInfo.getExtendsmodelNumber(),outline.getModelNum());
                orderBy = (String) args[1];
                orderType = (String) args[2];
                if (!"A".equals(orderType) && !"D".equals(orderType)){
                    throw new BizRuleException(ResManager.loadKDString("getXDMSet函数参数定义错误。","ScriptBuiltinExtHelper_3",
                            "fi-bcm-business", new Object[0]));
                }
                break;
            case 6:
                //extendsModelNumber
                extendsModel = ExtendService.existExtendModel((String) args[0], outline.getModelNum());
                break;
            case 7:
                //xdmScopeInfo
                xdmScopeInfo = (XDMScopeInfo) args[0];
                extendsModel = ExtendService.existExtendModel(xdmScopeInfo.getExtendsmodelNumber(),outline.getModelNum());
                break;
        }
        // A type outside 0 to 7 leaves extendsModel null as well, so it also ends here with the
        // invalid-model message.
        if (extendsModel == null){
            throw new BizRuleException(ResManager.loadKDString("getXDMSet函数参数中指定的拓展数据模型编码无效。","ScriptBuiltinExtHelper_2",
                    "fi-bcm-business", new Object[0]));
        }
        // Equity-group models are refused here; the investment functions further down serve them
        // through queryInvestData instead.
        if (ExtendDimGroupType.getEnumByIndex(extendsModel.getExtendsGroupType()) == ExtendDimGroupType.EQUITY ){
            throw new BizRuleException(String.format(ResManager.loadKDString("%s方法仅适用于非权益底稿数据模型","ScriptBuiltinExtHelper_52",
                            "fi-bcm-business", new Object[0]),"getXDMSet"));
        }
        // For the dimension-string shapes each parsed dimension becomes a one-member "in"
        // condition and no QFilter is built, so qf stays null; the scope shapes go through
        // addXdmScopeFilter, which may also add entries to both maps.
        if (type == 0 || type == 6){
            Map<String, String> dimMap = BizRuleUtil.parseDimStr(outline.getModelNum(),dimStr);
            for (Map.Entry<String, String> entry : dimMap.entrySet()) {
                dimNumMap.put(entry.getKey(), new String[]{entry.getValue()});
                dimQcpMap.put(entry.getKey(), IN);
            }
        } else {
            qf = addXdmScopeFilter(extendsModel,xdmScopeInfo,outline,dimNumMap,dimQcpMap);
        }

        // getQueryCommand adds the context dimensions and the ATTotal audit-trail leaves before
        // the query, so rows outside the current context are not returned.
        QueryCommand queryCommand = getQueryCommand(outline, extendsModel, qf, orderBy, orderType, dimNumMap, dimQcpMap);
        EDResultSet edResultSet = ExtDataServiceHelper.queryData(queryCommand);
        return new ExtendResultSet(queryCommand, extendsModel, edResultSet);


    }

    /**
     * Validates the requested dimensions against the model, completes the condition maps through
     * getQueryParams with ATTotal as the default audit trail, and builds the command from
     * ExtendService; xCopy reuses it with empty sort arguments for its source query.
     */
    private static QueryCommand getQueryCommand(IOutline outline, ExtendsModel extendsModel, QFilter qf,String orderBy, String orderType, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap) {
        // checkDim returns the name of a requested dimension the model lacks, or an empty value
        // when all are present.
        String dim = ExtendService.checkDim(extendsModel, dimNumMap.keySet());
        if (StringUtils.isNotEmpty(dim)) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%1$s 拓展数据模型不包含%2$s维度字段。", "ScriptBuiltinExtHelper_4",
                            "fi-bcm-business", new Object[0]),
                    extendsModel.getNumber(), dim));
        }

        String defaultAudit = "ATTotal";
        getQueryParams(outline, dimNumMap, dimQcpMap, defaultAudit);

        QueryCommand queryCommand = ExtendService.getQueryCommand(extendsModel, dimNumMap, dimQcpMap,outline,qf);

        if (StringUtils.isNotEmpty(orderBy)) {
            List<ExtFieldEntry> extFieldEntry = extendsModel.getExtFieldEntry();
            // The sort field has to be an extend field whose mapped column contains "numext", so
            // dimension, text and date fields are rejected; the number is trimmed before
            // comparing, so " f1 " matches f1.
            Optional<ExtFieldEntry> first = extFieldEntry.stream()
                    .filter(fieldEntry -> fieldEntry.getExtField().getNumber().equals(orderBy.trim()) && fieldEntry.getExtField().getMapped().contains("numext"))
                    .findFirst();
            if (!first.isPresent()){
                throw new BizRuleException(ResManager.loadKDString("getXDMSet只能指定数据类型是默认、货币、数值或比例作为排序字段。", "ScriptBuiltinExtHelper_41",
                        "fi-bcm-business", new Object[0]));
            }

            EDSortInfo esi = new EDSortInfo();
            // Any direction other than "A" sorts descending.
            SortInfo sortInfo = new SortInfo(orderBy, orderType.equals("A") ? SortInfo.SortType.ASC : SortInfo.SortType.DESC);
            esi.setSortInfos(Collections.singletonList(sortInfo));
            queryCommand.setSortInfo(esi);
            queryCommand.setSortInfo(esi);
        }
        return queryCommand;
    }


    /**
     * Maps each extend model number to the names of its result columns that are model dimensions
     * other than Entity, read from the first result set seen for that model. addExpressions uses
     * the list to copy a row's own dimension values into its target combination when the target
     * string leaves that dimension out.
     */
    private static Map<String, List<String>> getExtendModelDimNums(List<ExtendResultSet> extendResultSetList, Collection<String> dimNumbers) {
        Map<String, List<String>> extendModelDimNumMap = new HashMap<>(16);
        for (ExtendResultSet extendResultSet : extendResultSetList) {
            String extendModel = extendResultSet.getExtendsModel().getNumber();
            if (!extendModelDimNumMap.containsKey(extendModel)) {
                List<String> extendModelDimNums = new ArrayList<>(10);
                List<EDColumn> colMetaData = extendResultSet.getEdResultSet().getMetaData().getColMetaDatas();
                for (EDColumn edColumn : colMetaData) {
                    if (dimNumbers.contains(edColumn.getMdName()) && !DimTypesEnum.ENTITY.getNumber().equals(edColumn.getMdName())) {
                        extendModelDimNums.add(edColumn.getMdName());
                    }
                }
                extendModelDimNumMap.put(extendModel, extendModelDimNums);
            }

        }
        return extendModelDimNumMap;
    }


    private static void createConditionMap(String dimStr, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap, String modelNum) {
    }

    /**
     * @param extendResultSetList  二次分配结果集
     * @param dimNumbers           目标维度集合(有顺序)
     * @param extendModelDimMap    二次分配维度集合
     * @param dimNumMapList        目标维度值集合
     * @param expressions          结果表达式
     * @param outline              outline
     * @param args                 原始参数
     * @param deleteDimStrList     维度组合集合
     * @return 二次分配数据日志类
     */
    private static List<DynamicObject> addExpressions(List<ExtendResultSet> extendResultSetList, Collection<String> dimNumbers, Map<String, List<String>> extendModelDimMap, List<Map<String, String>> dimNumMapList, List<String> expressions, IOutline outline, Map<String, Object> args, List<String> deleteDimStrList) {
        // Walks the result sets in step with the parsed target maps, index i of one pairing with
        // index i of the other. For each summed row it merges the target map with the row's own
        // dimension values, writes an expression of the form Dim@member,...=sum into expressions,
        // and records a sync log through addSynLog. Returns the logs; deleteDimStrList collects
        // the dimension string of each log.
        Map<String, Pair<Long, String>> scopeItems = outline.getComputingContext().getScopeItems();
        // Passed on to addSynLog, which converts it with LongUtil.toLong for the log's bizrule
        // field.
        Object ruleId = args.get("ruleid");
        List<DynamicObject> logs = new LinkedList<>();
        IntStream.range(0, extendResultSetList.size()).forEach(ind -> {
            int count = 0;
            ExtendResultSet extendResultSet = extendResultSetList.get(ind);
            Map<String, String> dimNumMap = dimNumMapList.get(ind);
            String extendModelNum = extendResultSet.getExtendsModel().getNumber();
            //缓存需要的维度数据
            Map<Long, DynamicObject> entityMap = new HashMap<>(16);
            // A getColSumSet row carries the ids of every raw record it summed, so all of them are
            // gathered for one lookup below.
            List<Long> ids = new ArrayList<>(10);
            for (EDRow row : extendResultSet.getEdResultSet().getRows()) {
                ids.addAll(((ExtendRow)row).getPkIds());
            }
            //维度
            String extendEntity = ExtendDimGroupType.COMMON.getIndex().equals(extendResultSet.getExtendsModel().getExtendsGroupType()) ? "bcm_extenddata" : "bcm_extenddata_bus";
            String dimFields = "process,scenario,year,period,entity,currency,audittrail";
            // Only org and the seven fixed dimensions are read; addSynLog turns them into member
            // ids for each log entry.
            DynamicObjectCollection dyns = QueryServiceHelper.query(extendEntity, "id,org," + dimFields, new QFilter("id", "in", ids).toArray());
            for (DynamicObject dyn : dyns) {
                entityMap.put(dyn.getLong("id"),dyn);
            }
            for (EDRow row : extendResultSet.getEdResultSet().getRows()) {
                List<Long> pkIds = ((ExtendRow) row).getPkIds();
                // 过滤掉查询不到的主键
                List<Long> filterPkIds = pkIds.stream().filter(entityMap::containsKey).collect(Collectors.toList());
                if (filterPkIds.size() == pkIds.size()){
                    Map<String, String> templateMap = new HashMap<>(dimNumMap);
                    StringBuilder sb = new StringBuilder();
                    List<Object> values = row.getValues();
                    // Dimensions fixed by the target string win; a row value fills a dimension
                    // only when the target left it out and the value is non-empty.
                    for (String dim : extendModelDimMap.get(extendModelNum)) {
                        if (!templateMap.containsKey(dim)) {
                            int colIndex = row.getMetaData().getColIndex(dim);
                            String colValue = (String) values.get(colIndex);
                            if (StringUtils.isNotEmpty(colValue)) {
                                templateMap.put(dim,colValue);
                            }
                        }
                    }

                    // The completeness check runs only on the first accepted row of each result
                    // set (count is 0). Example: with 11 dimension numbers and a template of 4
                    // entries, 11 - 6 = 5 differs from 4, so every dimension must then appear in
                    // the context scope items or the template, else the combination is rejected as
                    // missing a dimension.
                    if (dimNumbers.size() - 6 != templateMap.size() && count == 0){
                        Set<String> targetNames = templateMap.keySet();
                        dimNumbers.forEach(dimNumber -> {
                            // 目标维度既不在范围成员中也不在组合中时抛出异常
                            if (!scopeItems.containsKey(dimNumber) && !targetNames.contains(dimNumber)){
                                throw new BizRuleException(ResManager.loadKDString("目标维度组合缺失维度。","ScriptBuiltinExtHelper_11", "fi-bcm-business", new Object[0]));
                            }
                        });
                    }



                    // Joins the template as key@value pairs separated by commas, in HashMap
                    // iteration order, e.g. Account@A1,ChangeType@CT1 for two entries.
                    int i = 0;
                    for (Map.Entry<String, String> entry : templateMap.entrySet()) {
                        sb.append(entry.getKey())
                                .append("@")
                                .append(entry.getValue());
                        if (i < templateMap.size()-1) {
                            sb.append(",");
                        }
                        i++;
                    }
                    // The sum column name is set only by getColSumSetResult, so a result set from
                    // getXDMSet or another source is rejected here.
                    if (StringUtils.isEmpty(extendResultSet.getColSumSetNumber())){
                        throw new BizRuleException(ResManager.loadKDString("缺少合计字段。","ScriptBuiltinExtHelper_12",
                                "fi-bcm-business", new Object[0]));
                    }
                    // When the sum column is absent from the metadata the expression keeps only
                    // its left-hand part, with no "=value".
                    int colIndex = row.getMetaData().getColIndex(extendResultSet.getColSumSetNumber());
                    if (colIndex > -1){
                        sb.append("=").append(values.get(colIndex));
                    }
                    expressions.add(sb.toString());
                    // 每一行添加一条日志
                    count ++;
                    addSynLog(templateMap,extendResultSet, (ExtendRow)row,ruleId,scopeItems,deleteDimStrList,logs,entityMap);
                }
            }
        });
        return logs;
    }

    /**
     *
     * @param targetDimMap  目标维度
     * @param extendResultSet  拓展数据实体
     * @param row 一行目标维度数据
     * @param ruleId  规则ID
     * @param scopeItems  源维度成员
     * @param deleteDimStrList 需要删除的维度组合
     * @param logs  日志集合
     * @param entityMap 拓展数据id与拓展数据对应集合
     */
    private static void addSynLog(Map<String, String> targetDimMap, ExtendResultSet extendResultSet, ExtendRow row,Object ruleId,Map<String, Pair<Long, String>> scopeItems,List<String> deleteDimStrList,List<DynamicObject> logs,Map<Long,DynamicObject> entityMap) {
        // Builds one bcm_extendsynlog record for a summed row: a header with model, rule, extend
        // model, field, creator, time and the full dimension string, and one entry per raw record
        // id holding that record's member ids, org id, amount and sequence. If the summed field is
        // not an extend field it returns before adding anything, so neither a log nor a delete key
        // is recorded for that row.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_extendsynlog");
        ExtendsModel extendsModel = extendResultSet.getExtendsModel();
        long modelId = extendsModel.getModelId();
        String modelNum = MemberReader.findModelNumberById(modelId);
        Long bizRuleId = LongUtil.toLong(ruleId);
        long extendModelId = extendsModel.getId();
        // Context scope values take precedence over the target values in this string; see
        // getTotalDimStr.
        String targetDimsStr = getTotalDimStr(targetDimMap, modelId, scopeItems);
        // 得到拓展字段id
        Optional<ExtFieldEntry> optional = extendsModel.getExtFieldEntry().stream().filter(ext -> ext.getExtField().getNumber().equals(extendResultSet.getColSumSetNumber())).findFirst();
        if (!optional.isPresent()) {
            return;
        }
        long extendFieldId = optional.get().getExtField().getId();
        //根据主键创建对应的entryEntity
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        //维度
        String dimFields = "process,scenario,year,period,entity,currency,audittrail";
        String[] dims = dimFields.split(",");
        List<Long> pkIds = row.getPkIds();
        List<String> moneys = row.getMoneys();
        int index = 0;
        for (Long pkId : pkIds) {
            DynamicObject object = new DynamicObject(entryEntity.getDynamicObjectType());
            // 遍历每一条数据的维度字段及各维度具体成员ID。
            DynamicObject entity = entityMap.get(pkId);
            for (String dim : dims) {
                IDNumberTreeNode mem;
                //过程成员属于日志类或其父级为EJE时，主体编码取下划线前的部分
                if ("process".equals(dim)){
                    mem = MemberReader.findMemberByNumber(modelNum, SysDimensionEnum.Process.getNumber(), entity.getString(dim));
                    if (ScriptBuiltinHelper.PARENT_JOURNAL_BPS.contains(mem.getNumber()) || (mem.getParent() != IDNumberTreeNode.NotFoundTreeNode && "EJE".equals(mem.getParent().getNumber()))) {
                        object.set("org", MemberReader.findMemberByNumber(modelNum, SysDimensionEnum.Entity.getNumber(), entity.getString("org").split("_")[0]).getId());
                    } else {
                        object.set("org", MemberReader.findMemberByNumber(modelNum, SysDimensionEnum.Entity.getNumber(), entity.getString("org")).getId());
                    }
                } else {
                    // Other dimension fields are lowercase names here, converted back to dimension
                    // numbers through DimEntityNumEnum before the member lookup.
                    mem = MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.getNumberByLowercaseNumber(dim), entity.getString(dim));
                }
                object.set(dim, mem.getId());
            }
            // moneys was filled in the same order as pkIds by getColSumSetResult, so index pairs
            // each record with its own amount; seq restarts at 0 for every log.
            object.set("money", moneys.get(index));
            object.set("seq", index);
            entryEntity.add(object);
            index++;
        }
        dynamicObject.set("model", modelId);
        dynamicObject.set("bizrule", bizRuleId);
        dynamicObject.set("extendsmodel", extendModelId);
        dynamicObject.set("dimstr",targetDimsStr);
        dynamicObject.set("creater", RequestContext.get().getCurrUserId());
        dynamicObject.set("createdate",new Date());
        dynamicObject.set("extendmember",extendFieldId);
        // xSyn deletes stored logs with this dimension string for the model before saving, so each
        // run leaves the logs of that run for these combinations.
        deleteDimStrList.add(targetDimsStr);
        logs.add(dynamicObject);
    }

    /**
     * Produces a Dim.member list over all dimensions of the model, in the key order MemberReader
     * returns, separated by commas. A dimension present in the context scope takes the scope
     * item's p2 value, with process EIRpt written as IRpt and ERAdj as RAdj; any other dimension
     * takes the target map's value, and one missing from both appears as the text null.
     */
    private static String getTotalDimStr(Map<String, String> targetDimMap, Long modelId, Map<String, Pair<Long, String>> scopeItems) {
        StringBuilder sb = new StringBuilder();
        Set<String> dims = MemberReader.getDimNumberMapNameById(modelId).keySet();
        int i = 0;
        for (String dim : dims) {
            String memberNum;
            if (scopeItems.get(dim) != null) {
                memberNum = scopeItems.get(dim).p2;
                if (DimTypesEnum.PROCESS.getNumber().equals(dim) && "EIRpt".equals(memberNum)) {
                    memberNum = "IRpt";
                } else if (DimTypesEnum.PROCESS.getNumber().equals(dim) && "ERAdj".equals(memberNum)) {
                    memberNum = "RAdj";
                }
            } else {
                memberNum = targetDimMap.get(dim);
            }
            sb.append(dim).append(".").append(memberNum);
            if (i != dims.size() - 1) {
                sb.append(",");
            }
            i++;
        }
        return sb.toString();
    }


    // Params come in pairs: a target dimension string followed by an ExtendResultSet.
    public static String[] xSyn(IOutline outline, Map<String, Object> args, Object[] params) {
        // Splits the alternating arguments into dimension strings and result sets, parses each
        // string into a member map, builds expressions and logs through addExpressions, then
        // replaces the model's stored sync logs for the same dimension strings. Returns one
        // expression per summed row that passed addExpressions.
        if (params.length == 0 || params.length % 2 != 0) {
            throw new BizRuleException(ResManager.loadKDString("参数必须是成对，有一个目标维度组合，后面就必须跟着一个拓展数据getColSumSet返回的对象。", "ScriptBuiltinExtHelper_42", "fi-bcm-business", new Object[0]));
        }
        List<String> dimStrList = new LinkedList<>();
        List<ExtendResultSet> resultSetList = new LinkedList<>();
        for (Object param : params) {
            // The running count of accepted parameters tells the expected type: an even count
            // expects a String and an odd count an ExtendResultSet, so "A@1", set1, "B@2", set2
            // passes and two strings in a row fail.
            if (((dimStrList.size() + resultSetList.size()) % 2 == 0 && !(param instanceof String))
                    || ((dimStrList.size() + resultSetList.size()) % 2 != 0 && !(param instanceof ExtendResultSet))) {
                throw new BizRuleException(ResManager.loadKDString("参数必须是成对，有一个目标维度组合，后面就必须跟着一个拓展数据getColSumSet返回的对象。", "ScriptBuiltinExtHelper_42", "fi-bcm-business", new Object[0]));
            }
            if ((dimStrList.size() + resultSetList.size()) % 2 == 0) {
                dimStrList.add((String) param);
            } else {
                resultSetList.add((ExtendResultSet) param);
            }
        }
        Collection<String> dimNumbers = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum()).values();
        Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
        Map<String, List<String>> extendModelDimNumMap = getExtendModelDimNums(resultSetList, dimNumbers);
        // A string containing v( loses its first three and last two characters, e.g.
        // v('Account@A1') becomes Account@A1; other strings are used as given.
        dimStrList = dimStrList.stream().map(dimStr -> dimStr.contains("v(") ? dimStr.substring(3, dimStr.length() - 2) : dimStr).collect(Collectors.toList());
        List<Map<String, String>> dimNumMap = new ArrayList<>(10);
        for (String dimStr : dimStrList) {
            dimNumMap.add(BizRuleUtil.parseDimStr(outline.getModelNum(), dimStr));
        }
        List<String> expressions = new ArrayList<>();
        List<String> deleteDimStrList = new LinkedList<>();
        List<DynamicObject> logs = addExpressions(resultSetList, dimNumbers, extendModelDimNumMap, dimNumMap, expressions, outline, args, deleteDimStrList);
        // Old logs are deleted only when there are new ones to save, matching both the model id
        // and the dimension strings collected by addSynLog.
        if (!logs.isEmpty()) {
            QFBuilder qf = new QFBuilder("model", "=", modelId);
            qf.and("dimstr", "in", deleteDimStrList);
            DeleteServiceHelper.delete("bcm_extendsynlog", qf.toArray());
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
        return expressions.toArray(new String[0]);

    }

    /**
     * Loads the field link rows of one extend model, ordered by sequence and then by field number,
     * as a mutable list.
     */
    public static List<DynamicObject> getExtNodeListById(DynamicObject extmodel) {
        DynamicObject[] extmodelfield = BusinessDataServiceHelper.load("bcm_extmodelfield", "id,extmodelid,extfield,synsetting,sequence", new QFilter("extmodelid", "=", extmodel.getLong("id")).toArray(), "sequence,extfield.number");
        return Arrays.stream(extmodelfield).collect(Collectors.toList());
    }


    /**
     * Returns a filter that matches no rows as soon as one filter's values cannot be used for its
     * field. Filters on context dimensions and the audit trail are not
     * turned into a QFilter; they go into dimNumMap and dimQcpMap instead.
     */
    private static QFilter addXdmScopeFilter(ExtendsModel extendsModel, XDMScopeInfo xdmScopeInfo, IOutline outline, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap) {
        // Filters on one field are grouped before reaching qf: equality-like conditions are ORed
        // per field in filterMap and range conditions ANDed per field in compareFilterMap.
        // Example: f1 in (5), f1 >= 10 and f1 <= 20 become (f1 in (5)) OR (f1 >= 10 AND f1 <= 20).
        Map<String, QFilter> filterMap = new HashMap<>(16);
        // The always-true seed lets every condition be appended with and().
        QFilter qf = new QFilter("1", "=", 1);
        Map<String, String> memberToFieldMap = new HashMap<>(16);
        Map<String, QFilter> compareFilterMap = new HashMap<>(16);
        if (!xdmScopeInfo.getXdmFilters().isEmpty()) {
            // The dimension-to-column map is loaded only when there are filters to translate.
            memberToFieldMap = getMemberToFieldMap(outline.getModelNum());
        }
        Set<String> contextDims = outline.getComputingContext().getScopeItems().keySet();
        for (XDMDimensionFilterItem item : xdmScopeInfo.getXdmFilters()) {
            List<Object> values = item.getValues();
            String number = item.getName();
            Optional<ExtFieldEntry> optional = extendsModel.getExtFieldEntry().stream().filter(ext -> ext.getExtField().getNumber().equals(number)).findFirst();
            // changeValues converts the values to the extend field's type and returns null when
            // the condition cannot apply to that field type; a null here ends the method with a
            // filter that matches no rows.
            values = changeValues(values, optional, item.getCondition());
            // Emptiness is tested against placeholder values: text and dimension fields use " ",
            // numeric fields 0, enum fields " " or 0 by the enum item's data type (other enum
            // types keep a null test), and date fields keep a null test. "is null" becomes "=" and
            // "is not null" becomes "!=" the placeholder. A name that is neither a field nor a
            // dimension of the model adds no condition.
            if ("is null".equals(item.getCondition()) || "is not null".equals(item.getCondition())) {
                Object value = null;
                FieldEntry fieldEntry = extendsModel.getFieldEntryByNumber(item.getName());
                if (fieldEntry != null) {
                    String mapKey;
                    if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
                        mapKey = fieldEntry.getExtField().getMapped();
                        String dataType = fieldEntry.getExtField().getDataType();
                        if (dataType.equals(DataTypeEnum.TXT.getOIndex())) {
                            value = " ";
                        } else if (dataType.equals(DataTypeEnum.ENUMTP.getOIndex())) {
                            long enumItemId = fieldEntry.getExtField().getEnumItemId();
                            DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(enumItemId, "bcm_enumitem");
                            String enumDataType = object.getString("datatype");
                            if (enumDataType.equals(DataTypeEnum.CURRENCY.getOIndex()) || enumDataType.equals(DataTypeEnum.PROPORTION.getOIndex())) {
                                value = 0;
                            } else if (enumDataType.equals(DataTypeEnum.UNCURRENCY.getOIndex()) || enumDataType.equals(DataTypeEnum.TXT.getOIndex())) {
                                value = " ";
                            }
                        } else if (!dataType.equals(DataTypeEnum.DATETP.getOIndex())) {
                            value = 0;
                        }
                    } else {
                        mapKey = fieldEntry.getDimension().getNumber().toLowerCase();
                        value = " ";
                    }
                    if (value == null) {
                        qf.and(mapKey, item.getCondition(), null);
                    } else {
                        qf.and(mapKey, item.getCondition().equals("is null") ? "=" : "!=", value);
                    }
                }
            } else if (values != null) {
                // Context dimensions and the audit trail are not filtered through QFilter; their
                // values and operator go into the maps, and getQueryParams keeps these entries
                // instead of the context defaults.
                if (contextDims.contains(number) || DimTypesEnum.AUDITTRIAL.getNumber().equals(number)) {
                    dimNumMap.put(item.getName(), values.toArray(new String[0]));
                    dimQcpMap.put(number, item.getCondition());
                } else {
                    QFilter tempQf = getQfilterByXdmFilterAndValues(extendsModel, item, values, memberToFieldMap);
                    // A range condition is kept only for a name that is an extend field; for any
                    // other name it adds no condition.
                    if (compareConditions.contains(item.getCondition())) {
                        if (optional.isPresent()) {
                            if (compareFilterMap.containsKey(number)) {
                                compareFilterMap.put(number, compareFilterMap.get(number).and(tempQf));
                            } else {
                                compareFilterMap.put(number, tempQf);
                            }
                        }
                    } else {
                        if (filterMap.containsKey(number)) {
                            filterMap.put(number, filterMap.get(number).or(tempQf));
                        } else {
                            filterMap.put(number, tempQf);
                        }
                    }
                }
            } else {
                // Returning at once drops every other filter as well, so one unusable filter makes
                // the whole scope empty.
                return new QFilter("1", "=", 0);
            }
        }
        // A field with both kinds ORs its equality group with its range group; range groups of
        // fields that had no equality filter are ANDed in afterwards.
        for (Map.Entry<String, QFilter> entry : filterMap.entrySet()) {
            if (compareFilterMap.containsKey(entry.getKey())) {
                qf.and(entry.getValue().or(compareFilterMap.get(entry.getKey())));
                compareFilterMap.remove(entry.getKey());
            } else {
                qf.and(entry.getValue());
            }
        }
        for (Map.Entry<String, QFilter> entry : compareFilterMap.entrySet()) {
            qf.and(entry.getValue());
        }
        return qf;
    }

    /**
     * Collects "in" filters with at least 500000 values into name-to-set entries; getColSum
     * removes those filters from the scope and applies them in memory through getSumResult instead
     * of in the query.
     */
    private static Map<String, Set<Object>> getBigMembersInData(XDMScopeInfo xdmScopeInfo) {
        Map<String, Set<Object>> res = new HashMap<>();
        for (XDMDimensionFilterItem item : xdmScopeInfo.getXdmFilters()) {
            List<Object> values = item.getValues();
            String name = item.getName();
            if ("in".equals(item.getCondition()) && values != null && values.size() >= 500000) {
                res.put(name, new HashSet<>(values));
            }
        }
        return res;
    }


    /**
     * Maps each dimension number of the model to its mapped column, falling back to the lowercase
     * number, e.g. Account with no mapping gives account.
     */
    private static Map<String, String> getMemberToFieldMap(String modelNum) {
        Map<String, String> resultMap = new HashMap<>(16);
        BusinessDataServiceHelper.loadFromCache("bcm_dimension",
                "number,fieldmapped", new QFilter[]{new QFilter("model.number", "=", modelNum)})
                .values().forEach(e -> {
                    resultMap.put(e.getString("number"), StringUtils.isNotEmpty(e.getString("fieldmapped")) ? e.getString("fieldmapped") : e.getString("number").toLowerCase());
                });
        return resultMap;
    }

    /**
     * Resolves the column for a filter, either an extend field's mapped column or a dimension's
     * column from memberToFieldMap, and builds its QFilter. "in" and "not in" pass the whole list
     * to one QFilter; other conditions get one QFilter per value, ORed together, e.g. like with a%
     * and b% gives col like a% OR col like b%.
     */
    private static QFilter getQfilterByXdmFilterAndValues(ExtendsModel extendsModel, XDMDimensionFilterItem item, List<Object> values, Map<String, String> memberToFieldMap) {
        FieldEntry fieldEntry = extendsModel.getFieldEntryByNumber(item.getName());
        if (fieldEntry == null) {
            throw new BizRuleException(ResManager.loadKDString("模型中不存在该维度或字段。", "ScriptBuiltinExtHelper_35", "fi-bcm-business", new Object[0]));
        }
        String field;
        if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
            field = fieldEntry.getExtField().getMapped();
        } else if (memberToFieldMap.containsKey(item.getName())) {
            field = memberToFieldMap.get(item.getName());
        } else {
            throw new BizRuleException(ResManager.loadKDString("模型中不存在该维度或字段。", "ScriptBuiltinExtHelper_35", "fi-bcm-business", new Object[0]));
        }
        if ("in".equals(item.getCondition()) || "not in".equals(item.getCondition())) {
            return new QFilter(field, item.getCondition(), values);
        } else {
            QFilter likeQf = null;
            for (Object obj : values) {
                if (likeQf == null) {
                    likeQf = new QFilter(field, item.getCondition(), obj);
                } else {
                    likeQf.or(new QFilter(field, item.getCondition(), obj));
                }
            }
            return likeQf;
        }
    }

    /**
     * Converts filter values to the type of the named extend field; names that are not extend
     * fields keep their values unchanged. A null return tells the caller the condition does not
     * fit: like or not like on a non-text column, "<=" or ">" on a non-numeric column, or a mapped
     * column that is neither date, text nor numeric.
     */
    private static List<Object> changeValues(List<Object> values, Optional<ExtFieldEntry> extend, String condition) {
        if (extend.isPresent()) {
            String fieldmapped = extend.get().getExtField().getMapped();
            if (("not like".equals(condition) || "like".equals(condition)) && !fieldmapped.contains("textext")) {
                return null;
            }
            if (("<=".equals(condition) || ">".equals(condition)) && !fieldmapped.contains("numext")) {
                return null;
            }
            // Date values that are not Date objects are parsed with DateTimeUtils.parseStrDate,
            // then with yyyy/MM/dd; a value neither accepts becomes a null element rather than
            // failing the list.
            if (fieldmapped.contains("dateext")) {
                return values.stream().map(obj -> {
                    try {
                        if (obj instanceof Date) {
                            return obj;
                        } else {
                            return DateTimeUtils.parseStrDate(obj.toString());
                        }
                    } catch (ParseException e) {
                        try {
                            SimpleDateFormat sp = new SimpleDateFormat("yyyy/MM/dd");
                            return sp.parse(obj.toString());
                        } catch (Exception ex) {
                            return null;
                        }
                    }
                }).collect(Collectors.toList());
            } else if (fieldmapped.contains("textext")) {
                return values.stream().map(obj -> obj.toString()).collect(Collectors.toList());
            } else if (fieldmapped.contains("numext")) {
                try {
                    // Numbers are scaled to 15 decimals with half-up rounding, e.g. 1.5 becomes
                    // 1.500000000000000; one value that is not a number makes the whole list null.
                    return values.stream().map(obj -> new BigDecimal(obj.toString()).setScale(15, BigDecimal.ROUND_HALF_UP)).collect(Collectors.toList());
                } catch (Exception e) {
                    return null;
                }

            } else {
                return null;
            }
        } else {
            return values;
        }


    }

    /**
     * Looks up the display number of a model by its number, throwing KDBizException when no model
     * matches.
     */
    public static String getShowNumberByModelNum(String modelNum) {
        DynamicObject doj = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "shownumber", new QFilter("number", "=", modelNum).toArray());
        if (doj == null) {
            throw new KDBizException(ResManager.loadKDString("体系不存在。", "ScriptBuiltinExtHelper_14", "fi-bcm-business", new Object[0]));
        }
        return doj.getString("shownumber");
    }

    /**
     * Returns an empty string when every expression is valid, otherwise the message for the first
     * one that fails. Each expression needs an "=", and its left side must be one field number,
     * with no operator, whose mapped column contains "numext". Example: f2 = f1*2 passes if f2 is
     * numeric, while f1+f2 = 3 fails because splitting f1+f2 on operators yields two parts.
     */
    private static String checkExpression(String[] expressions, Map<String, String> numToFieldMap) {
        String message = "";
        for (String expression : expressions) {
            if (!expression.contains("=")) {
                message = ResManager.loadKDString("xRuns函数中计算表达式定义错误。", "ScriptBuiltinExtHelper_13", "fi-bcm-computing", new Object[0]);
                break;
            }
            String targetNum = expression.substring(0, expression.indexOf("=")).trim();
            if (!StringUtils.isEmpty(targetNum) && targetNum.split("[+\\-*/=]").length < 2) {
                String field = numToFieldMap.get(targetNum);
                if (StringUtils.isEmpty(field)) {
                    message = String.format(ResManager.loadKDString("xRuns函数%s字段不存在，请检查。", "ScriptBuiltinExtHelper_15", "fi-bcm-computing", new Object[0]), targetNum);
                    break;
                }
                if (!field.contains("numext")) {
                    message = String.format(ResManager.loadKDString("xRuns函数%s字段数据类型无法执行相关计算", "ScriptBuiltinExtHelper_16", "fi-bcm-computing", new Object[0]), targetNum);
                    break;
                }
            } else {
                message = ResManager.loadKDString("xRuns函数中计算表达式定义错误。", "ScriptBuiltin_44", "fi-bcm-computing", new Object[0]);
                break;
            }
        }
        return message;
    }


    /**
     * Puts each column's value into the FelEngine context under its column name, taking the value
     * from values at the column's own index.
     */
    private static void getNumToValueMap(FelEngine felEngine, List<EDColumn> edColumns, List<Object> values) {
        for (EDColumn edColumn : edColumns) {
            felEngine.getContext().set(edColumn.getMdName(), values.get(edColumn.getColIndex()));
        }
    }

    /**
     * Builds the scope filter and runs the query with defaultAudit as the audit-trail fallback;
     * setColValue and beforeInsertRow pass EntityInput, delRows passes ATTotal and xCopy its
     * target audit trail.
     */
    private static ExtendResultSet getExtendModel(String dataModelNum, IOutline outline, XDMScopeInfo xdmScopeInfo, String defaultAudit) {
        Map<String, String[]> dimNumMap = new HashMap<>(16);
        Map<String, String> dimQcpMap = new HashMap<>(16);
        ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
        // qf matches no rows when the scope could not be applied.
        QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
        return getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, defaultAudit);
    }

    /**
     * Both this and getExtendDataSet complete the caller's maps in place through getQueryParams
     * before querying; this one returns rows as an ExtendResultSet, the other a DataSet that xRuns
     * can evaluate expressions on.
     */
    private static ExtendResultSet getExtendDataModel(ExtendsModel extendsModel, IOutline outline, QFilter xRunsQfilter, Map<String, String[]> dimNumMap,
                                                      Map<String, String> dimQcpMap, String defaultAudit) {
        getQueryParams(outline, dimNumMap, dimQcpMap, defaultAudit);
        return ExtendService.queryData(extendsModel, dimNumMap, dimQcpMap, outline, xRunsQfilter);
    }

    private static DataSet getExtendDataSet(ExtendsModel extendsModel, IOutline outline, QFilter xRunsQfilter, Map<String, String[]> dimNumMap,
                                            Map<String, String> dimQcpMap, String defaultAudit) {
        getQueryParams(outline, dimNumMap, dimQcpMap, defaultAudit);
        return ExtendService.queryDataSet(extendsModel, dimNumMap, dimQcpMap, outline, xRunsQfilter);
    }


	/**
	 * 用当前计算范围补全维度查询条件，审计线索展开为明细成员
	 */
	private static void getQueryParams(IOutline outline, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap,
									   String defaultAudit) {
		// Context values fill only dimensions the scope did not set, so an explicit scope member
		// wins over the context. Audit-trail values, given or default, are replaced by their leaf
		// members, merged in a set so duplicates collapse and order is not kept; an explicit
		// audit-trail condition keeps its operator while the default gets "in".
		outline.getComputingContext().getScopeItems().forEach((k, v) -> {
			if (!dimNumMap.containsKey(k)) {
				dimNumMap.put(k, new String[]{v.p2});
			}
			if (!dimQcpMap.containsKey(k)) {
				dimQcpMap.put(k, "in");
			}
		});
		if (dimNumMap.containsKey(DimTypesEnum.AUDITTRIAL.getNumber())) {
			String[] numValues = dimNumMap.get(DimTypesEnum.AUDITTRIAL.getNumber());
			Set<String> allAudits = new HashSet<>();
			for (String audit : numValues) {
				allAudits.addAll(ExtendService.getAllLeafAuditTrail(outline.getModelNum(), audit));
			}
			dimNumMap.put(DimTypesEnum.AUDITTRIAL.getNumber(), allAudits.toArray(new String[0]));
		} else {
			dimNumMap.putIfAbsent(DimTypesEnum.AUDITTRIAL.getNumber(), ExtendService.getAllLeafAuditTrail(outline.getModelNum(), defaultAudit).toArray(new String[0]));
			dimQcpMap.putIfAbsent(DimTypesEnum.AUDITTRIAL.getNumber(), "in");
		}
	}

	/**
	 * Concatenates the row's values for dimSets in list order with no separator, e.g. A1 and
	 * EntityInput give A1EntityInput; getColSumSetResult groups rows on this key.
	 */
	private static String getGroupKeyByDims(EDRow row, List<String> dimSets) {
		StringBuilder sb = new StringBuilder();
		for (String dim : dimSets) {
			List<Object> values = row.getValues();
			sb.append(values.get(row.getMetaData().getColIndex(dim)));
		}
		return sb.toString();
	}


	/**
	 * 根据表达式更新扩展数据
	 */
	public static void xRuns(IOutline outline, ScriptAllMemberExtDimensionNode node, XDMScopeInfo xdmScopeInfo, String[] expressions) {
		// A scope naming a model must name the node's own model; a scope with no model number is
		// accepted for the node's model.
		if (StringUtils.isNotEmpty(xdmScopeInfo.getExtendsmodelNumber()) && !node.getDatamodelNum().equals(xdmScopeInfo.getExtendsmodelNumber())) {
			throw new BizRuleException(ResManager.loadKDString("xRuns函数拓展数据模型与模型字段范围不匹配。", "ScriptBuiltinExtHelper_36", "fi-bcm-computing", new Object[0]));
		}
		ExtendsModel extendsModel = new ExtendsModel(node.getDatamodelId());
		Map<String, String> numToFieldMap = new HashMap<>(16);
		Map<String, String> fieldToNumMap = new HashMap<>(16);
		//字段编号 >> sql
		for (ExtFieldEntry extFieldEntry : extendsModel.getExtFieldEntry()) {
			String col = extFieldEntry.getExtField().getNumber();
			String mapped = extFieldEntry.getExtField().getMapped();
			numToFieldMap.put(col, mapped);
			fieldToNumMap.put(mapped, col);
		}
		// Field numbers are sorted in reverse order, so a number that extends another, such as f10
		// beside f1, is replaced first; replacing f1 first would turn f10 into the mapped column
		// of f1 followed by 0.
		List<String> fields = numToFieldMap.keySet().stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
		if (!"1".equals(extendsModel.getEnable())) {
			throw new BizRuleException(ResManager.loadKDString("无法修改禁用状态的拓展数据模型数据。", "ScriptBuiltinExtHelper_22", "fi-bcm-business", new Object[0]));
		}
		// The lock check comes before the message is acted on, so on locked data the call returns
		// quietly whatever the expressions contain.
		String message = checkExpression(expressions, numToFieldMap);
		//检查是否锁定
		boolean isLock = checkDataLocked(outline, extendsModel.getId());
		if (isLock) {
			return;
		}
		if (StringUtils.isEmpty(message)) {
			Map<String, String[]> dimNumMap = new HashMap<>(16);
			Map<String, String> dimQcpMap = new HashMap<>(16);
			QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
			//分析SQL格式的表达式
			try (DataSet extendDataSet = getExtendDataSet(extendsModel, outline, qf, dimNumMap, dimQcpMap, "ATTotal")) {
				Map<String, String> expMap = new LinkedHashMap<>(10);
				// Rewrites the caller's array in place, field numbers becoming mapped columns;
				// removing before putting moves a repeated left side to the end with its last
				// right side, e.g. a=1, b=2, a=3 yields b=2 then a=3.
				for (int i = 0; i < expressions.length; i++) {
					for (String key : fields) {
						expressions[i] = expressions[i].replace(key, numToFieldMap.get(key));
					}
					int index = expressions[i].indexOf("=");
					//去重替换相同key
					expMap.remove(expressions[i].substring(0, index).trim());
					expMap.put(expressions[i].substring(0, index).trim(), expressions[i].substring(index + 1).trim());
				}
				if (extendDataSet.isEmpty()) {
					return;
				}
				String[] keys = new String[expMap.size()];
				String[] exps = new String[expMap.size()];
				int index = 0;
				for (Map.Entry<String, String> entry : expMap.entrySet()) {
					keys[index] = entry.getKey();
					exps[index] = entry.getValue();
					index++;
				}
				// updateFields evaluates each expression and writes the result into the matching
				// column, giving one result row per source row.
				DataSet resultDataSet = extendDataSet.updateFields(keys, exps);
				Map<Long, Map<String, BigDecimal>> valueMap = new HashMap<>(16);
				//结果集迭代
				resultDataSet.forEachRemaining(row -> {
					Map<String, BigDecimal> map = new HashMap<>(16);
					for (String key : keys) {
						// A value that cannot be read as BigDecimal is logged and stored as zero
						// instead of failing the whole run.
						try {
							BigDecimal value = row.getBigDecimal(key);
							map.put(key, value);
						} catch (Exception e) {
							logger.error("xRuns:" + Arrays.toString(expressions) + "  ERROR :" + e.getMessage());
							map.put(key, BigDecimal.ZERO);
						}
					}
					if (!map.isEmpty()) {
						// Rows are keyed by their id column, so the update below targets exactly
						// the evaluated records.
						valueMap.put(row.getLong("id"), map);
					}
				});
				if (valueMap.size() == 0) {
					return;
				}
				// 校验枚举字段是否在枚举值范围内
				for (Map<String, BigDecimal> values : valueMap.values()) {
					for (Map.Entry<String, BigDecimal> entry : values.entrySet()) {
						String key = fieldToNumMap.get(entry.getKey());
						BigDecimal value = entry.getValue();
						FieldEntry fieldEntry = extendsModel.getFieldEntryByNumber(key);
						if (fieldEntry != null && FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
							ExtField extField = fieldEntry.getExtField();
							if (DataTypeEnum.ENUMTP.getOIndex().equals(extField.getDataType())) {
								DynamicObject object = (DynamicObject) ThreadCache.get("enumitemid-" + extField.getEnumItemId(), () ->
										QueryServiceHelper.queryOne("bcm_enumitem", "id,datatype", new QFilter("id", "=", extField.getEnumItemId()).toArray()));
								QFilter idQf = new QFilter("enumitemid", "=", extField.getEnumItemId());
								idQf.and(new QFilter("model", "=", extendsModel.getModelId()));
								DynamicObjectCollection dyos = (DynamicObjectCollection) ThreadCache.get("enumvalue|" + MemberReader.findModelNumberById(extendsModel.getModelId()) + "|" + extField.getEnumItemId(), () ->
										QueryServiceHelper.query("bcm_enumvalue", "id,datatype,enumvalue", idQf.toArray())
								);
								List<String> enumValues = dyos.stream()
										.map(dynObj -> dynObj.getString("enumvalue"))
										.collect(Collectors.toList());
								Optional<String> first = enumValues.stream()
										.filter(val -> new BigDecimal(val).compareTo(new BigDecimal(value.toString())) == 0)
										.findFirst();
								if (!first.isPresent()) {
									throw new BizRuleException(String.format(ResManager.loadKDString("xRuns计算后枚举字段%s的值不在枚举值范围中。",
											"ScriptBuiltinExtHelper_39", "fi-bcm-business", new Object[0]), key));
								}
							}
						}
					}
				}
				String groupType = extendsModel.getExtendsGroupType();
				String extendEntity = ExtendDimGroupType.COMMON.getIndex().equals(groupType) ? "bcm_extenddata" : "bcm_extenddata_bus";
				// Builds UPDATE t_<table> SET f<col> = ?, ... where fid = ?, with one ? per key in
				// keys order followed by the record id, e.g. keys k1 and k2 give parameters [v1,
				// v2, id].
				String prefix = "UPDATE t_" + extendEntity + " SET ";
				StringBuilder sql = new StringBuilder(prefix);
				StringJoiner stringJoiner = new StringJoiner(",");
				for (String key : keys) {
					stringJoiner.add("f" + key + " = ?");
				}
				sql.append(stringJoiner);
				sql.append("where fid = ?");
				List<Object[]> paramsList = new LinkedList<>();
				valueMap.forEach((id, values) -> {
					Object[] params = new Object[keys.length + 1];
					for (int i = 0; i < keys.length; i++) {
						String key = keys[i];
						params[i] = values.get(key);
					}
					params[keys.length] = id;
					paramsList.add(params);
				});
				// The counts returned for the batch are summed only for the log line.
				int[] countArray = DB.executeBatch(DBRoute.of("bcm"), sql.toString(), paramsList);
				int sum = Arrays.stream(countArray).sum();
				logger.info("xRuns(" + Arrays.toString(expressions) + ") update " + sum + " data");
			}
			return;
		}
		throw new BizRuleException(message);
	}

	/**
	 * 判断当前dims 获取的维度对应的数据是否被锁定
	 */
	private static boolean checkDataLocked(IOutline outline, long extModelId) {
		// Reads the lock key from the context scope items for process, entity, scenario, year,
		// period and currency, so all six must be present. For a relation process the entity's
		// parent is checked instead, and the audit trail is not part of the key.
		Long modelId = MemberReader.findModelIdByNum(outline.getModelNum());
		String processNum = outline.getComputingContext().getScopeItems().get(DimTypesEnum.PROCESS.getNumber()).p2;
		Long entityId = outline.getComputingContext().getScopeItems().get(DimTypesEnum.ENTITY.getNumber()).p1;
		if (OrgRelaProcessMembPool.isRelaProcess(processNum)) {
			entityId = MemberReader.findEntityMemberById(modelId, entityId).getParent().getId();
		}
		// 锁定判断不带上版本
		Long scenarioId = outline.getComputingContext().getScopeItems().get(DimTypesEnum.SCENARIO.getNumber()).p1;
		Long yearId = outline.getComputingContext().getScopeItems().get(DimTypesEnum.YEAR.getNumber()).p1;
		Long periodId = outline.getComputingContext().getScopeItems().get(DimTypesEnum.PERIOD.getNumber()).p1;
		Long currencyId = outline.getComputingContext().getScopeItems().get(DimTypesEnum.CURRENCY.getNumber()).p1;
		return ExtDataLockServiceHelper.isLocked(modelId, extModelId, entityId, scenarioId, yearId, periodId, currencyId);
	}

	/**
	 * 按维度分组汇总字段值
	 */
	public static ExtendResultSet getColSumSet(IOutline outline, String number, String dataModelNum, XDMScopeInfo xdmScopeInfo) {
		// Text and date fields cannot be summed and are rejected before the query; an unknown
		// model gets the same not-a-field message as an unknown field.
		ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
		if (extendsModel != null) {
			FieldEntry fieldEntryByNumber = extendsModel.getFieldEntryByNumber(number);
			if (fieldEntryByNumber == null) {
				throw new BizRuleException(String.format(ResManager.loadKDString("%1$s字段不属于%2$s拓展数据模型", "ScriptBuiltinExtHelper_18", "fi-bcm-business", new Object[0]), number, dataModelNum));
			}
			if (fieldEntryByNumber.getExtField().getMapped().contains("textext") || fieldEntryByNumber.getExtField().getMapped().contains("dateext")) {
				throw new BizRuleException(String.format(ResManager.loadKDString("字段%s非数据类型，无法获取数据", "ScriptBuiltinExtHelper_17", "fi-bcm-business", new Object[0]), number));
			}
			return getColSumSetResult(outline, number, xdmScopeInfo, extendsModel, null);
		}
		throw new BizRuleException(String.format(ResManager.loadKDString("%1$s字段不属于%2$s拓展数据模型", "ScriptBuiltinExtHelper_18", "fi-bcm-business", new Object[0]), number, dataModelNum));
	}

	/**
	 * Queries the scope, optionally narrowed by specialFilter, then groups rows by their dimension
	 * values plus AuditTrail and Entity and folds each group into one ExtendRow. The new row holds
	 * the group's sum in the summed column and the raw record ids and their amounts for xSyn's
	 * logs, and the set records the summed field name. The rows of the returned result set are
	 * replaced in place.
	 */
	public static ExtendResultSet getColSumSetResult(IOutline outline, String number, XDMScopeInfo xdmScopeInfo, ExtendsModel extendsModel, QFilter specialFilter) {
		Map<String, String[]> dimNumMap = new HashMap<>(16);
		Map<String, String> dimQcpMap = new HashMap<>(16);
		QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
		if (specialFilter != null && qf != null) {
			qf.and(specialFilter);
		}
		ExtendResultSet extendResultSet = getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, "ATTotal");
		List<String> dimSets = getDimSetsByXdmId(extendsModel);
		// 根据公共层和业务层维度设置分类
		Map<String, List<EDRow>> aftergroupMap = Arrays.stream(extendResultSet.getEdResultSet().getRows()).collect(Collectors.groupingBy(row -> getGroupKeyByDims(row, dimSets)));
		EDResultSetMetaData extendResultSetMeta = extendResultSet.getEdResultSet().getMetaData();
		ExtendRow[] rows = new ExtendRow[aftergroupMap.size()];
		int count = 0;
		for (Map.Entry<String, List<EDRow>> entry : aftergroupMap.entrySet()) {
			BigDecimal sum = BigDecimal.ZERO;
			List<Long> pkIds = new ArrayList<>(10);
			List<String> moneys = new ArrayList<>(10);
			for (EDRow extendRow : entry.getValue()) {
				List<Object> values = extendRow.getValues();
				// The summed column is read as BigDecimal. Example: three rows in one group
				// holding 10, 20.50 and 0 give a sum of 30.50 and amounts 10, 20.5 and 0 after
				// stripping trailing zeros.
				BigDecimal value = (BigDecimal) values.get(extendRow.getMetaData().getColIndex(number));
				sum = sum.add(value);
				pkIds.add(extendRow.getPkId());
				moneys.add(value.stripTrailingZeros().toPlainString());
			}
			ExtendRow newExtendRow = new ExtendRow(extendResultSetMeta);
			newExtendRow.setPkIds(pkIds);
			newExtendRow.setMoneys(moneys);
			fillNewExtendRow(newExtendRow, sum, entry.getValue(), number, dimSets);
			rows[count] = newExtendRow;
			count++;
		}
		extendResultSet.getEdResultSet().setRows(rows);
		extendResultSet.setColSumSetNumber(number);
		return extendResultSet;
	}

	/**
	 * 获取公共层和业务层维度列表以及审计线索、组织
	 */
	private static List<String> getDimSetsByXdmId(ExtendsModel extendsModel) {
		// Order matters: model dimension fields first, then AuditTrail and Entity, which is the
		// order getGroupKeyByDims concatenates.
		List<String> list = new ArrayList<>(10);
		List<DimFieldEntry> dimFieldEntry = extendsModel.getDimFieldEntry();
		for (DimFieldEntry fieldEntry : dimFieldEntry) {
			list.add(fieldEntry.getDimension().getNumber());
		}
		list.add(DimTypesEnum.AUDITTRIAL.getNumber());
		list.add(DimTypesEnum.ENTITY.getNumber());
		return list;
	}

	/**
	 * 填充合并后的extendRow
	 */
	private static void fillNewExtendRow(ExtendRow newExtendRow, BigDecimal sum, List<EDRow> extendRowList, String number,
										 List<String> dimSets) {
		// Adds one value per named column in metadata order: the sum for the summed field, the
		// first row's value for grouping dimensions, and for other columns a zero, null or empty
		// string by the first row's value type; columns without a name get no value. Nothing is
		// added for an empty group.
		if (!extendRowList.isEmpty()) {
			//字段的值都一样，取第一个
			EDRow edRow = extendRowList.get(0);
			List<EDColumn> colMetaDatas = edRow.getMetaData().getColMetaDatas();
			for (EDColumn colMetaData : colMetaDatas) {
				int colIndex = colMetaData.getColIndex();
				String col = colMetaData.getMdName();
				Object value = edRow.getValue(colIndex);
				if (StringUtils.isNotEmpty(col)) {
					if (number.equals(col)) {
						newExtendRow.addValue(sum);
						continue;
					}
					if (dimSets.contains(col)) {
						newExtendRow.addValue(value);
						continue;
					}
					if (value instanceof BigDecimal) {
						newExtendRow.addValue(BigDecimal.ZERO);
					} else if (value instanceof Date) {
						newExtendRow.addValue(null);
					} else {
						newExtendRow.addValue("");
					}
				}
			}
		}
	}


    public static void setColValue(IOutline outline, Map<String, ScriptMemberExtDimensionNode> memberId, String datamodelNum, Object value,
                                   String colMemberNumber, XDMScopeInfo xdmScopeInfo) {
        // Writes one value into one extend field on every row of the scope. It resolves the field
        // node, queries the scope with EntityInput as the default audit trail, checks the model is
        // enabled, converts and checks the value against the field's data type, rejects null for a
        // required field, and saves through the result set's update map.
        ScriptMemberExtDimensionNode node = memberId.get(colMemberNumber);
        if (node == null) {
            throw new BizRuleException(String.format(ResManager.loadKDString("拓展模型不存在编码为%s的字段成员", "ScriptBuiltinExtHelper_19", "fi-bcm-business"), colMemberNumber));
        }
        ExtendResultSet extendResultSet = getExtendModel(datamodelNum, outline, xdmScopeInfo, "EntityInput");
        checkEnable(extendResultSet);
        // 检查值类型
        List<ExtFieldEntry> extFieldEntry = extendResultSet.getExtendsModel().getExtFieldEntry();
        for (ExtFieldEntry fieldEntry : extFieldEntry) {
            ExtField extField = fieldEntry.getExtField();
            if (extField.getId() != node.getId())
                continue;
            // 非空检查
            if (value == null)
                break;
            String dataType = extField.getDataType();
            if (DataTypeEnum.ENUMTP.getOIndex().equals(dataType)) {
                if (extField.getEnumItemId() != 0) {
                    Object finalValue = value;
                    DynamicObject object = (DynamicObject) ThreadCache.get("enumitemid-" + extField.getEnumItemId(),
                            () -> QueryServiceHelper.queryOne("bcm_enumitem",
                            "id,datatype", new QFilter("id", "=", extField.getEnumItemId()).toArray()));

                    QFilter qf = new QFilter("enumitemid", "=", extField.getEnumItemId());
                    qf.and(new QFilter("model", "=", extendResultSet.getExtendsModel().getModelId()));
                    DynamicObjectCollection dyos = (DynamicObjectCollection) ThreadCache.get("enumvalue|" + outline.getModelNum()
                                    + "|" + extField.getEnumItemId(),
                            () -> QueryServiceHelper.query("bcm_enumvalue", "id,datatype,enumvalue", qf.toArray()));
                    List<String> enumValues = dyos.stream().map(str -> str.getString("enumvalue")).collect(Collectors.toList());

                    // 枚举值和数字类型数字数值对比
                    if (object.getString("datatype").equals("1") || object.getString("datatype").equals("5") || object.getString("datatype").equals("2")) {
                        Optional<String> first = enumValues
                                .stream().filter(val -> new BigDecimal(val).compareTo(new BigDecimal(finalValue.toString())) == 0).findFirst();
                        if (!first.isPresent()) {
                            throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));

                        }
                        value = new BigDecimal(value.toString());
                    } else if (object.getString("datatype").equals("4")) {
                        try {
                            if (value instanceof Date) {
                                Optional<String> optional = enumValues
                                        .stream().filter(
                                                val -> {
                                                    try {
                                                        return DateUtils.isSameDay((Date) finalValue, DateTimeUtils.parseDate(val));
                                                    } catch (ParseException e) {
                                                        throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                                                    }
                                                }
                                        )
                                        .findFirst();
                                if (!optional.isPresent()) {
                                    throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                                }
                            } else if (value instanceof String) {
                                Date tempDate = getDateByDateStr((String) value,
                                        ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                                Optional<String> optional = enumValues
                                        .stream().filter(
                                                val -> {
                                                    try {
                                                        return DateUtils.isSameDay(tempDate, DateTimeUtils.parseDate(val));
                                                    } catch (ParseException e) {
                                                        throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                                                    }
                                                }
                                        )
                                        .findFirst();
                                if (!optional.isPresent()) {
                                    throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                                }
                                value = tempDate;
                            } else {
                                throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                            }
                        } catch (ParseException e) {
                            throw new KRuntimeException(String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ScriptBuiltinExtHelper_21", "fi-bcm-business"), value, colMemberNumber));
                        }
                    } else {
                        if (!enumValues.contains(value.toString())) {
                            // 空字符串不抛异常
                            if (value.toString().trim().length() > 0)
                                throw new KRuntimeException(String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ScriptBuiltinExtHelper_21", "fi-bcm-business"), value, colMemberNumber));
                        }
                    }
                }
            } else if (DataTypeEnum.TXT.getOIndex().equals(dataType)) {
                // Text fields take only a String; date fields take a Date or a String parsed by
                // getDateByDateStr; every other non-enum type needs a Number, stored as
                // BigDecimal.
                if (!(value instanceof String))
                    throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
            } else if (DataTypeEnum.DATETP.getOIndex().equals(dataType)) {
                if (value instanceof String) {
                    try {
                        value = getDateByDateStr((String) value,
                                ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                    } catch (ParseException e) {
                        throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                    }
                } else if (!(value instanceof Date)) {
                    throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                }
            } else if (!(value instanceof Number)) {
                throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
            } else {
                value = new BigDecimal(value.toString());
            }
        }
        checkMustInputAndSame(extendResultSet, value, node.getId(), colMemberNumber);
        // 相关的列进行更新
        Map<Long, Map<String, Object>> updateValues = new HashMap<>(16);
        EDRow[] rows = extendResultSet.getEdResultSet().getRows();
        // Every row of the scope receives the same value; keying by record id merges repeats of
        // one id into one entry.
        for (EDRow row : rows) {
            row.getMetaData().getColIndex(colMemberNumber);
            if (!updateValues.containsKey(row.getPkId())) {
                Map<String, Object> fieldToValueMap = new HashMap<>(1);
                fieldToValueMap.put(colMemberNumber, value);
                updateValues.put(row.getPkId(), fieldToValueMap);
            } else {
                updateValues.get(row.getPkId()).put(colMemberNumber, value);
            }
        }
        extendResultSet.setUpdateValues(updateValues);
        extendResultSet.save();
    }


    public static void setInvestColValue(IOutline outline, Map<String, ScriptMemberExtDimensionNode> memberId, String dataModelNum, Object value,
                                         String colMemberNumber, String investOrg, String investedOrg, String ownType, boolean isCustomed) {
        // Sets one field of an investment relation: if a stored row exists for the member it is
        // updated by id with the row's own data type, otherwise a new column is built from the
        // model's field definition. Data type 6 is resolved by the mapped column: dateext gives 4,
        // numext gives 2, anything else 3. A member that is neither stored nor a field of the
        // model saves nothing.
        ScriptMemberExtDimensionNode node = memberId.get(colMemberNumber);
        if (node == null) {
            throw new BizRuleException(String.format(ResManager.loadKDString("拓展模型不存在编码为%s的字段成员", "ScriptBuiltinExtHelper_19", "fi-bcm-business"), colMemberNumber));
        }
        ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
        checkEnable(extendsModel);
        InvEDResultSet invEDResultSet = ExtendService.queryInvestData(extendsModel, outline, investOrg, investedOrg, ownType, isCustomed, Collections.emptyMap());
        //查询数据,有拓展数据就更新,无拓展数据就插入数据
        DynamicObject accDy = null;
        // The cursor is scanned once; only the first row whose extend member equals the field
        // number is used.
        while (invEDResultSet.next()) {
            if (colMemberNumber.equals(invEDResultSet.getExtendMember())) {
                accDy = invEDResultSet.getRow();
                break;
            }
        }
        InvEDSaveComInfo edSaveComInfo = ExtendService.getInvestSaveCommand(extendsModel, outline, investOrg, investedOrg, ownType, isCustomed);
        if (accDy != null) {
            String accDataType = accDy.getString("datatype");
            String valueField = InvExtDataSaveService.getValueField(accDataType);
            value = getNewColValue(value, valueField);
            EDColumn edColumn = new EDColumn(colMemberNumber, accDataType, value);
            edColumn.setId(accDy.getLong("id"));
            edSaveComInfo.setCols(new EDColumn[]{edColumn});
            InvExtDataServiceHelper.saveData(Collections.singletonList(edSaveComInfo));
        } else {
            FieldEntry entry = extendsModel.getFieldEntryByNumber(colMemberNumber);
            if (entry != null) {
                String type = entry.getExtField().getDataType();
                if (type.equals("6")) {
                    if (entry.getExtField().getMapped().contains("dateext")) {
                        type = "4";
                    } else if (entry.getExtField().getMapped().contains("numext")) {
                        type = "2";
                    } else {
                        type = "3";
                    }
                }
                String valueField = InvExtDataSaveService.getValueField(type);
                value = getNewColValue(value, valueField);
                EDColumn edColumn = new EDColumn(colMemberNumber, type, value);
                edSaveComInfo.setCols(new EDColumn[]{edColumn});
                InvExtDataServiceHelper.saveData(Collections.singletonList(edSaveComInfo));
            }
        }
    }

    /**
     * Checks the value against the storage column kind: numext needs a Number and yields a
     * BigDecimal, dateext takes a Date or a String parsed by getDateByDateStr, and anything else
     * needs a String.
     */
    private static Object getNewColValue(Object value, String valueField) {
        if (valueField.equals("numext")) {
            if (!(value instanceof Number)) {
                throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
            }
            value = new BigDecimal(value.toString());
        } else if (valueField.equals("dateext")) {
            if (value instanceof String) {
                try {
                    value = getDateByDateStr((String) value,
                            ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                } catch (ParseException e) {
                    throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
                }
            } else if (!(value instanceof Date)) {
                throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
            }
        } else {
            if (!(value instanceof String)) {
                throw new BizRuleException(ResManager.loadKDString("字段成员colCode的数据类型与设置的值类型不匹配。", "ScriptBuiltinExtHelper_20", "fi-bcm-business"));
            }
        }
        return value;
    }

    /**
     * Only a null value is checked, and only when the field with this id is marked required; any
     * non-null value passes.
     */
    private static void checkMustInputAndSame(ExtendResultSet extendResultSet, Object newValue, long colId, String colNum) {
        if (newValue == null) {
            ExtendsModel extendsModel = extendResultSet.getExtendsModel();
            List<ExtFieldEntry> fieldEntry = extendsModel.getExtFieldEntry();
            for (ExtFieldEntry extField : fieldEntry) {
                if (extField.getExtField().getId() == colId && extField.getIsNecessary()) {
                    throw new BizRuleException(String.format(ResManager.loadKDString("%s为必录字段不能为空。", "ScriptBuiltinExtHelper_51", "fi-bcm-business"), colNum));
                }
            }
        }
    }

    /**
     * The model counts as enabled only when its enable flag is exactly "1".
     */
    private static void checkEnable(ExtendResultSet extendResultSet) {
        ExtendsModel extendsModel = extendResultSet.getExtendsModel();
        if (!"1".equals(extendsModel.getEnable())) {
            throw new BizRuleException(ResManager.loadKDString("无法修改禁用状态的拓展数据模型数据。", "ScriptBuiltinExtHelper_22", "fi-bcm-business"));
        }
    }

    private static void checkEnable(ExtendsModel extendsModel) {
        if (!"1".equals(extendsModel.getEnable())) {
            throw new BizRuleException(ResManager.loadKDString("无法修改禁用状态的拓展数据模型数据。", "ScriptBuiltinExtHelper_22", "fi-bcm-business"));
        }
    }

    /**
     * Checks and converts one insertRow value against an extend field's data type, returning the
     * value to store. Numeric enum types accept a value equal to an enum value or equal to
     * BigDecimal.ZERO by equals, so "0" passes while "0.0" needs an enum value of zero; both need
     * a non-empty enum list. Date strings become Date; plain numeric fields accept Integer, Double
     * or BigDecimal and return them unchanged, so a Long is rejected.
     */
    private static Object checkInsertRowDataType(String extModelNum, long modelId, ExtField extField, Object value) {
        Object newObj = value;

        String dataType = extField.getDataType();


        if (DataTypeEnum.ENUMTP.getOIndex().equals(dataType)) {
            if(extField.getEnumItemId() != 0){
                DynamicObject object = (DynamicObject) ThreadCache.get("enumitemid-" + extField.getEnumItemId(), () -> QueryServiceHelper.queryOne("bcm_enumitem",
                        "id,datatype", new QFilter("id", "=", extField.getEnumItemId()).toArray()));
                QFilter qf = new QFilter("enumitemid", "=", extField.getEnumItemId());
                qf.and(new QFilter("model", "=", modelId));
                DynamicObjectCollection dyos = (DynamicObjectCollection) ThreadCache.get("enumvalue|" + MemberReader.findModelNumberById(modelId) + "|" + extField.getEnumItemId(), () -> QueryServiceHelper.query("bcm_enumvalue",
                        "id,datatype,enumvalue",
                        qf.toArray()));
                List<String> enumValues = dyos.stream()
                        .map(dyo -> dyo.getString("enumvalue"))
                        .collect(Collectors.toList());
                if (object.getString("datatype").equals("1") || object.getString("datatype").equals("5") || object.getString("datatype").equals("2")){
                    Optional<String> first = enumValues.stream().filter(val -> new BigDecimal(val).compareTo(new BigDecimal(value.toString())) == 0
                             || new BigDecimal(value.toString()).equals(BigDecimal.ZERO)).findFirst();
                    if (!first.isPresent()) {
                        throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value));
                    }
                    newObj = new BigDecimal(value.toString());
                } else if (object.getString("datatype").equals("4")) {
                    try {
                        if (value instanceof Date) {
                            Optional<String> optional = enumValues.stream().filter(val -> {
                                try {
                                    return DateUtils.isSameDay((Date) value, DateTimeUtils.parseDate(val));
                                } catch (ParseException e) {
                                    throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value));
                                }
                            }).findFirst();
                            if (!optional.isPresent()) {
                                throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value));
                            }
                        } else if (value instanceof String) {
                            Date tempDate = getDateByDateStr((String)value, getFieldTypeNotMatchExpStr(extModelNum, value));
                            Optional<String> optional = enumValues.stream().filter(val -> {
                                try {
                                    return DateUtils.isSameDay(tempDate, DateTimeUtils.parseDate(val));
                                } catch (ParseException e) {
                                    throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value));
                                }
                            }).findFirst();
                            if (!optional.isPresent()) {
                                throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value));
                            }
                            newObj = tempDate;
                        } else {
                            throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value));
                        }
                    } catch (ParseException e) {
                        throw new KRuntimeException(
                                String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ScriptBuiltinExtHelper_21",
                                        "fi-bcm-business", new Object[0]), value, extField.getNumber()));
                    }
                } else {
                    if (!enumValues.contains(value.toString()) && value.toString().trim().length() > 0){
                        throw new KRuntimeException(
                                String.format(ResManager.loadKDString("%1$s不在%2$s的枚举值列表中。", "ScriptBuiltinExtHelper_21",
                                        "fi-bcm-business", new Object[0]), value, extField.getNumber()));
                    }

                }
            }




        } else if (DataTypeEnum.TXT.getOIndex().equals(dataType)) {
            if (!(value instanceof String)) {
                throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value));
            }
        } else if (DataTypeEnum.DATETP.getOIndex().equals(dataType)) {
            if (value instanceof String) {
                try {
                    newObj = getDateByDateStr((String)value, getFieldTypeNotMatchExpStr(extModelNum, value));
                } catch (ParseException e) {
                    throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value));
                }
            } else if (!(value instanceof Date)) {
                throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value));
            }
        } else if (!(value instanceof Integer) && !(value instanceof Double) && !(value instanceof BigDecimal)) {
            //如果是数字类型的情况，则忽略
            throw new BizRuleException(getFieldTypeNotMatchExpStr(extModelNum, value));
        }
        return newObj;
    }

    /**
     * Builds the message naming the model and the offending value.
     */
    private static String getFieldTypeNotMatchExpStr(String extModelNum, Object fielValue) {
        return String.format(ResManager.loadKDString("%1$s模型的save方法，保存数据[%2$s]，与字段数据类型不匹配。", "ScriptBuiltinExtHelper_23",
                "fi-bcm-business", new Object[0]), extModelNum, fielValue);
    }


    /**
     * Parses a date string in one of three forms. A string with Chinese characters is split on
     * them and must give exactly three numbers, year, month and day, the month lowered by one for
     * Calendar and hours, minutes and seconds set to zero; a string with "/" is read as
     * yyyy/MM/dd; otherwise a string with "T" is first converted by DateTimeUtils.parseUTC and
     * then parsed by DateTimeUtils.parseDate. description is the message thrown when the Chinese
     * form does not give three parts.
     */
    public static Date getDateByDateStr(String value, String description) throws ParseException {
        Date tempDate;
        if (ChineseUtil.hasChinese(value)) {
            String[] split = value.split("[\u4e00-\u9fa5]");
            if (split.length != 3){
                throw new BizRuleException(description);
            }
            int year = Integer.parseInt(split[0]);
            int month = Integer.parseInt(split[1]) - 1;
            int day = Integer.parseInt(split[2]);
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day, 0, 0, 0);
            tempDate = calendar.getTime();
        } else if (value.contains("/")) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
            tempDate = simpleDateFormat.parse(value);
        } else {
            if (value.contains("T")) {
                value = DateTimeUtils.parseUTC(value);
            }
            tempDate = DateTimeUtils.parseDate(value);
        }
        return tempDate;
    }

    /**
     * Lays out one new row in the result set's column order, taking each column's value from
     * valueMap by name; numbers become BigDecimal and absent columns stay null.
     */
    private static List<Object> getNewValues(Map<String, Object> valueMap, ExtendResultSet extendResultSet) {
        EDResultSetMetaData metaData = extendResultSet.getEdResultSet().getMetaData();
        List<Object> values = new LinkedList<>();
        List<EDColumn> colMetaDatas = metaData.getColMetaDatas();
        for (EDColumn colMetaData : colMetaDatas) {
            Object value = valueMap.get(colMetaData.getMdName());
            if (value instanceof Number) {
                values.add(new BigDecimal(value.toString()));
            } else {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * Adds one row to saveCommand as an insert or, when a stored row has the same unique-field
     * key, as an update of that row. The key joins the unique columns' values with "|", writing
     * null for a null or empty value and numbers without trailing zeros, e.g. 1.50 and EntityInput
     * give 1.5|EntityInput|. The first dimselects.length values are the dimensions and the rest
     * the extend values. Returns true for an update.
     */
    private static boolean buildSaveCommand(Map<String, Boolean> uniqueMap, ExtendResultSet extendResultSet, List<Object> values, SaveCommand saveCommand) {
        EDResultSetMetaData metaData = extendResultSet.getEdResultSet().getMetaData();
        QueryCommand queryCommand = extendResultSet.getQueryCommand();
        String[] extSelects = queryCommand.getExtselects();
        String[] dimselects = queryCommand.getDimselects();
        saveCommand.setCols(extSelects);
        saveCommand.setDims(dimselects);
        saveCommand.setFixDim(queryCommand.getFixDims());
        saveCommand.setParentOrg(queryCommand.getParentOrg());

        List<EDColumn> colMetaDatas = metaData.getColMetaDatas();
        //以唯一字段的值拼接行键，用于匹配已有数据行
        StringBuilder tarRow = new StringBuilder();
        for (EDColumn colMetaData : colMetaDatas) {
            Boolean isUnique = uniqueMap.get(colMetaData.getMdName());
            int colIndex = colMetaData.getColIndex();
            Object tarValue = values.get(colIndex);
            if (isUnique) {
                if (tarValue == null) {
                    tarRow.append("null").append("|");
                    continue;
                }
                // New values reach here as BigDecimal because getNewValues converts every Number.
                if (tarValue instanceof Number) {
                    tarRow.append(((BigDecimal) tarValue).stripTrailingZeros().toPlainString()).append("|");
                } else {
                    tarRow.append(StringUtils.isEmpty(tarValue.toString()) ? "null" : tarValue.toString()).append("|");
                }
            }
        }
        boolean isUpdate = false;
        // With no unique field the key stays empty and the row is inserted without any comparison;
        // dimension values become strings, null staying null.
        if (StringUtils.isEmpty(tarRow.toString())) {
            List<String> dimValues = values.subList(0, dimselects.length).stream().map(dim -> dim == null ? null : dim.toString()).collect(Collectors.toList());
            List<Object> extValues = values.subList(dimselects.length, values.size());
            saveCommand.addValue(extValues.toArray(), dimValues.toArray(new String[]{}));
        } else {
            EDRow[] rows = extendResultSet.getEdResultSet().getRows();
            // StringBuilder keys compare by identity, so the match below uses contentEquals
            // instead of a map lookup.
            Map<StringBuilder, EDRow> srcRows = new HashMap<>(16);
            for (EDRow row : rows) {
                StringBuilder temp = new StringBuilder();
                List<Object> rowValues = row.getValues();
                for (EDColumn colMetaData : colMetaDatas) {
                    Boolean isUnique = uniqueMap.get(colMetaData.getMdName());
                    int colIndex = colMetaData.getColIndex();
                    Object tarValue = rowValues.get(colIndex);
                    if (isUnique) {
                        if (tarValue == null) {
                            temp.append("null").append("|");
                            continue;
                        }
                        if (tarValue instanceof Number) {
                            temp.append(((BigDecimal) tarValue).stripTrailingZeros().toPlainString()).append("|");
                        } else {
                            temp.append(StringUtils.isEmpty(tarValue.toString()) ? "null" : tarValue.toString()).append("|");
                        }
                    }
                }
                srcRows.put(temp, row);
            }
            Optional<StringBuilder> first = srcRows.keySet().stream().filter(rowKey -> rowKey.toString().contentEquals(tarRow)).findFirst();
            isUpdate = first.isPresent();
            if (isUpdate) {
                EDRow edRow = srcRows.get(first.get());
                List<Object> finalValues = new LinkedList<>();
                List<Object> oldValues = edRow.getValues();
                List<EDColumn> cols = edRow.getMetaData().getColMetaDatas();
                // On update a null new value keeps the stored one, so a row fills only the columns
                // it was given.
                for (EDColumn col : cols) {
                    int colIndex = col.getColIndex();
                    Object oldValue = oldValues.get(colIndex);
                    Object newValue = values.get(colIndex);
                    if (newValue == null) {
                        finalValues.add(oldValue);
                    } else {
                        finalValues.add(newValue);
                    }
                }
                List<String> dimValues = finalValues.subList(0, dimselects.length).stream().map(dim -> dim == null ? null : dim.toString()).collect(Collectors.toList());
                List<Object> extValues = finalValues.subList(dimselects.length, finalValues.size());
                saveCommand.putUpdateValues(edRow.getPkId(), extValues.toArray(), dimValues.toArray(new String[]{}));
            } else {
                List<String> dimValues = values.subList(0, dimselects.length).stream().map(dim -> dim == null ? null : dim.toString()).collect(Collectors.toList());
                List<Object> extValues = values.subList(dimselects.length, values.size());
                saveCommand.addValue(extValues.toArray(), dimValues.toArray(new String[]{}));
            }
        }
        return isUpdate;
    }

    /**
     * Builds save commands for one row or, when values is an Object[][], for many rows, and merges
     * them into oldSaveCommand so successive calls accumulate one command. Passing the accumulated
     * command lets getSaveCommand drop earlier pending inserts whose unique values the new row
     * repeats. Nothing is written here; the command is saved later through save.
     */
    public static SaveCommand insertRow(IOutline outline, String datamodelNum, SaveCommand oldSaveCommand, String colNumbers, Object[] values) {
        ExtendResultSet extendResultSet = beforeInsertRow(outline, datamodelNum, colNumbers);

        //获得到insertRow所有新数据
        if (values instanceof Object[][]) {
            //处理第一行
            SaveCommand saveCommand = getSaveCommand(outline, colNumbers, (Object[]) values[0], extendResultSet, false, oldSaveCommand);
            if (oldSaveCommand == null) {
                oldSaveCommand = saveCommand;
            }
            //处理剩余行
            for (int i = 1; i < values.length; i++) {
                SaveCommand saveCommand1 = getSaveCommand(outline, colNumbers, (Object[]) values[i], extendResultSet, false, oldSaveCommand);
                oldSaveCommand.getUpdateValues().putAll(saveCommand1.getUpdateValues());
                oldSaveCommand.getValue().addAll(saveCommand1.getValue());
            }
        } else if (values != null) {
            SaveCommand saveCommand = getSaveCommand(outline, colNumbers, values, extendResultSet, false, oldSaveCommand);
            if (oldSaveCommand == null) {
                return saveCommand;
            } else {
                oldSaveCommand.getUpdateValues().putAll(saveCommand.getUpdateValues());
                oldSaveCommand.getValue().addAll(saveCommand.getValue());
            }
        }
        return oldSaveCommand;
    }

    /**
     * Copies rows from a source dimension combination into the target audit trail: tarATCode must
     * contain "@", and the part after the first "@" must be an audit-trail member. Source rows are
     * read through getXDMSet; when none exist the target audit trail's rows are deleted, otherwise
     * those rows are collected for deletion and the copies are written together through overwrite.
     */
    public static void copy(IOutline outline, String dataModelNum, String tarATCode, String ctxDimStr, SaveCommand oldSaveCommand) {
        if (!tarATCode.contains("@")) {
            throw new BizRuleException(ResManager.loadKDString("拓展数据模型的copy函数必须指定有效的目标审计线索成员", "ScriptBuiltinExtHelper_47", "fi-bcm-business", new Object[0]));
        }
        String[] split = tarATCode.split("@", 2);
        IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(outline.getModelNum(), "AuditTrail", split[1]);
        if (memberByNumber == IDNumberTreeNode.NotFoundTreeNode) {
            throw new BizRuleException(ResManager.loadKDString("拓展数据模型的copy函数必须指定有效的目标审计线索成员", "ScriptBuiltinExtHelper_47", "fi-bcm-business", new Object[0]));
        }
        String tarATMembrNumber = split[1];
        MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
        Map<String, String> srcDimMap = BizRuleUtil.parseDimStr(outline.getModelNum(), ctxDimStr);
        Map<String, String> ctxDimMap = new HashMap<>(16);
        outline.getComputingContext().getScopeItems().forEach((k, v) -> ctxDimMap.put(k, v.p2));
        ctxDimMap.put("AuditTrail", tarATMembrNumber);
        // A source string without an audit trail reads from the target audit trail itself, so
        // another dimension must then differ from the context.
        srcDimMap.putIfAbsent("AuditTrail", tarATMembrNumber);
        // The copy is refused when every source dimension equals the context value, since source
        // and target would be the same data.
        if (isSameDimensions(srcDimMap, ctxDimMap)) {
            throw new BizRuleException(ResManager.loadKDString("拓展数据模型的copy函数必须指定来源数据的上下文维度组合或审计线索，且必须至少有一个上下文维度成员与当前上下文维度成员不一致", "ScriptBuiltinExtHelper_48", "fi-bcm-business", new Object[0]));
        }
        Collection<XDMDimensionFilterItem> xdmFilters = new ArrayList<>(10);
        srcDimMap.forEach((k, v) -> {
            ArrayList<Object> values1 = new ArrayList<>(1);
            values1.add(v);
            XDMDimensionFilterItem filter = new XDMDimensionFilterItem(k, "in", values1);
            xdmFilters.add(filter);
        });
        XDMScopeInfo xdmScopeInfo = new XDMScopeInfo(xdmFilters);
        xdmScopeInfo.setExtendsmodelNumber(dataModelNum);

        Collection<XDMDimensionFilterItem> xdmDelFilters = new ArrayList<>(1);
        ArrayList<Object> values = new ArrayList<>(1);
        values.add(tarATMembrNumber);
        xdmDelFilters.add(new XDMDimensionFilterItem("AuditTrail", "in", values));
        XDMScopeInfo delXdmScopeInfo = new XDMScopeInfo(xdmDelFilters);
        delXdmScopeInfo.setExtendsmodelNumber(dataModelNum);

        ExtendResultSet xdmSet = (ExtendResultSet) getXDMSet(new Object[]{xdmScopeInfo}, 1, outline);

        //如果获取不到来源数据，则删除目标审计线索成员下的数据
        if (xdmSet.getEdResultSet().getRows().length < 1) {
            delRows(outline, dataModelNum, delXdmScopeInfo, true);
            return;
        }
        // Context dimensions are left out of the column list and of the row values, so
        // getSaveCommand's rule against naming context fields is not triggered and those
        // dimensions come from the context.
        String colNumbers = buildColNumbersStr(xdmSet, outline.getComputingContext().getScopeItems().keySet());
        Object[][] params = buildInsertRowParam(xdmSet, outline.getComputingContext().getScopeItems().keySet(), tarATMembrNumber);
        // realTime false only collects the ids and command; overwrite applies the delete together
        // with the inserts.
        Pair<List<Long>, SaveCommand> delParms = delRows(outline, dataModelNum, delXdmScopeInfo, false);
        SaveCommand saveCommand = insertRow(outline, dataModelNum, oldSaveCommand, colNumbers, params);
        overwrite(outline, delParms, saveCommand);
    }

    /**
     * Inserts count + 1 identical rows: the row built from values plus count further references to
     * the same array, e.g. count 2 saves three rows. getSaveCommand rejects the call when the
     * model has any unique field, and the command is saved at once.
     */
    public static void batchInsertRows(IOutline outline, String datamodelNum, long datamodelId,
                                       long extGroupId,
                                       String colNumbers, Object[] values, int count) {
        ExtendResultSet extendResultSet = beforeInsertRow(outline, datamodelNum, colNumbers);

        SaveCommand saveCommand = getSaveCommand(outline, colNumbers, values, extendResultSet, true);

        List<Object[]> value = saveCommand.getValue();
        if (!value.isEmpty()) {
            Object[] one = value.get(0);
            for (int i = 0; i < count; i++) {
                value.add(one);
            }
        }
        ExtDataServiceHelper.saveData(saveCommand);
    }

    private static SaveCommand getSaveCommand(IOutline outline, String colNumbers, Object[] values,
                                              ExtendResultSet extendResultSet, boolean isBatch) {
        return getSaveCommand(outline, colNumbers, values, extendResultSet, isBatch, null);
    }

    /**
     * Turns one insertRow row into a SaveCommand. Column names may be dimension short numbers;
     * dimension values must be String member numbers, and a label or dynamic member returns an
     * empty command, dropping the row. Context dimensions are refused, every name must be a field
     * or AuditTrail, required fields must be non-null, and extend values are converted by
     * checkInsertRowDataType. AuditTrail defaults to EntityInput and Entity to the context entity.
     */
    private static SaveCommand getSaveCommand(IOutline outline, String colNumbers, Object[] values,
                                              ExtendResultSet extendResultSet, boolean isBatch, SaveCommand saveCommand) {
        Map<String, Object> valueMap = new HashMap<>(8);
        ExtendsModel extendsModel = extendResultSet.getExtendsModel();
        String[] split = colNumbers.split(",");

        if (split.length != values.length) {
            throw new BizRuleException(
                    String.format(ResManager.loadKDString("%s模型的insertRow方法中定义的数据个数与字段个数不一致。", "ScriptBuiltinExtHelper_25", "fi-bcm-business"),
                            extendResultSet.getExtendsModel().getNumber()));
        }

        Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());

        for (int i = 0; i < split.length; i++) {
            String dimNumber = split[i];
            Object dimValue = values[i];
            if (shortNums.containsKey(dimNumber)) {
                dimNumber = shortNums.get(dimNumber);
            }
            // After the short-number mapping a name counts as a dimension only if it is one of the
            // model's dimension numbers; anything else is treated as a field name.
            if (shortNums.containsValue(dimNumber)) {
                valueMap.put(dimNumber, dimValue);
                if (dimValue == null) {
                    continue;
                }
                if (!(dimValue instanceof String)) {
                    throw new BizRuleException(ResManager.loadKDString("维度成员格式错误。", "ScriptBuiltinExtHelper_26", "fi-bcm-business"));
                }
                IDNumberTreeNode member = MemberReader.findMemberByNumber(outline.getModelNum(), dimNumber, dimValue.toString());
                if (member == IDNumberTreeNode.NotFoundTreeNode) {
                    throw new BizRuleException(ResManager.loadKDString("维度成员不存在。", "ScriptBuiltinExtHelper_27", "fi-bcm-business"));
                }
                if (member.getStorageType() == StorageTypeEnum.LABEL
                        || member.getStorageType() == StorageTypeEnum.DYNAMIC) {
                     return new SaveCommand(extendsModel.getModelShowNumber(),
                            extendsModel.getExtendsGroupNumber(),
                            extendsModel.getNumber());
                }
            } else {
                valueMap.put(dimNumber, dimValue);
            }
        }

        Set<String> contextDims = outline.getComputingContext().getScopeItems().keySet();

        for (String dimKey : valueMap.keySet()) {
            if (contextDims.contains(dimKey)) {
                throw new BizRuleException(ResManager.loadKDString("insertRow(colCodes,valueArr)不能指定上下文维度字段。", "ScriptBuiltinExtHelper_28", "fi-bcm-business"));
            }
        }

        Map<String, Boolean> uniqueMap = new HashMap<>(16);
        List<FieldEntry> fieldEntry = extendsModel.getFieldEntry();
        valueMap.forEach((field, value) -> {
            Optional<FieldEntry> optional = fieldEntry.stream().filter(entry -> entry.getNumber().equals(field))
                    .findFirst();
            if (!optional.isPresent() && !field.equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
                throw new BizRuleException(String.format(
                        ResManager.loadKDString("拓展模型不存在编码为%s的维度或字段。", "ScriptBuiltinExtHelper_37", "fi-bcm-computing"),
                        field));
            }

        });

        for (FieldEntry entry : fieldEntry) {
            // A required field counts as missing when its value is null, whether it was left out
            // or given as null.
            if (entry.getIsNecessary() && valueMap.get(entry.getNumber()) == null) {
                throw new BizRuleException(
                        String.format(ResManager.loadKDString("%s模型的insertRow方法中指定的字段缺失必录字段。", "ScriptBuiltinExtHelper_29", "fi-bcm-business"),
                                extendResultSet.getExtendsModel().getNumber()));
            }
            if (valueMap.containsKey(entry.getNumber())) {
                Object value = valueMap.get(entry.getNumber());
                if (entry.getFieldType() == FieldTypeEnum.EXT_FIELD.getType() && value != null) {
                    Object newValue = checkInsertRowDataType(extendsModel.getNumber(), extendsModel.getModelId(),
                            entry.getExtField(), value);
                    valueMap.put(entry.getNumber(), newValue);
                }
            }
            uniqueMap.put(entry.getNumber(), entry.getUniqueCheck());
        }
        // think is true when at least one field is unique; AuditTrail and Entity then join the
        // key, so the same unique values under another audit trail or entity form a different row.
        boolean think = uniqueMap.containsValue(true);
        uniqueMap.put(DimTypesEnum.AUDITTRIAL.getNumber(), think);
        uniqueMap.put(DimTypesEnum.ENTITY.getNumber(), think);

        valueMap.putIfAbsent(DimTypesEnum.AUDITTRIAL.getNumber(), "EntityInput");
        String entity = (String) ((Pair) outline.getComputingContext().getScopeItems().get(DimTypesEnum.ENTITY.getNumber())).p2;
        valueMap.putIfAbsent(DimTypesEnum.ENTITY.getNumber(), entity);
        if (isBatch) {
            for (Boolean isUnique : uniqueMap.values()) {
                if (isUnique) {
                    throw new BizRuleException(ResManager.loadKDString("batchInsertRows(count ,colCodes,valueArr)不能有唯一性字段。", "ScriptBuiltinExtHelper_30", "fi-bcm-computing"));
                }
            }
        }
        SaveCommand saveCommand1 = new SaveCommand(extendsModel.getModelShowNumber(), extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());
        List<Object> newRowValues = getNewValues(valueMap, extendResultSet);
        boolean isUpdate = buildSaveCommand(uniqueMap, extendResultSet, newRowValues, saveCommand1);

        // When accumulating into an earlier command, a new insert removes any pending insert there
        // with the same unique values, so the later row wins.
        if (saveCommand != null && !isUpdate) {
            doubleCheckUnique(saveCommand, uniqueMap, saveCommand1);
        }
        return saveCommand1;
    }

    /**
     * Finds the positions of unique columns in a pending row array, columns first and dimensions
     * offset by the column count, e.g. cols c1,c2 and dims AuditTrail with c2 and AuditTrail
     * unique give positions 1 and 2. Pending inserts in saveCommand whose values at those
     * positions equal a row in saveCommand1 are removed; with no unique columns nothing changes.
     */
    private static void doubleCheckUnique(SaveCommand saveCommand, Map<String, Boolean> uniqueMap, SaveCommand saveCommand1) {
        String[] commandCols = saveCommand.getCols();
        String[] commandDims = saveCommand.getDims();
        List<Integer> uniqueIndex = new ArrayList<>();
        for (int i = 0; i < commandCols.length; i++) {
            String commandCol = commandCols[i];
            if (Boolean.TRUE.equals(uniqueMap.get(commandCol))) {
                uniqueIndex.add(i);
            }
        }
        for (int i = 0; i < commandDims.length; i++) {
            String commandDim = commandDims[i];
            if (Boolean.TRUE.equals(uniqueMap.get(commandDim))) {
                uniqueIndex.add(i + commandCols.length);
            }
        }
        if (CollectionUtils.isEmpty(uniqueIndex)) {
            return;
        }
        Set<String> uniqueRowValue = new HashSet<>();
        saveCommand1.getValue().forEach(row -> {
            if (row.length >= commandCols.length + commandDims.length) {
                StringJoiner stringJoiner1 = new StringJoiner("|");
                uniqueIndex.forEach(index -> stringJoiner1.add(String.valueOf(row[index])));
                uniqueRowValue.add(stringJoiner1.toString());
            }
        });
        Iterator<Object[]> iterator = saveCommand.getValue().iterator();
        while (iterator.hasNext()) {
            Object[] cols = iterator.next();
            if (cols.length >= commandCols.length + commandDims.length) {
                StringJoiner stringJoiner = new StringJoiner("|");
                uniqueIndex.forEach(index -> stringJoiner.add(String.valueOf(cols[index])));
                if (uniqueRowValue.contains(stringJoiner.toString())) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Returns the comma-joined names of the result's columns that are not context dimensions, or
     * an empty string when there are no rows.
     */
    private static String buildColNumbersStr(ExtendResultSet xdmSet, Set<String> dimKeys) {
        EDRow[] rows = xdmSet.getEdResultSet().getRows();
        if (rows == null || rows.length < 1) {
            return "";
        }
        return rows[0].getMetaData()
                .getColMetaDatas()
                .stream()
                .map(EDColumn::getMdName)
                .filter(mdName -> !dimKeys.contains(mdName))
                .collect(Collectors.joining(","));
    }

    /**
     * Builds one insert row per source row, skipping context-dimension columns as
     * buildColNumbersStr does so positions match its column list, and replacing the value of the
     * column named AuditTrail with tarAT.
     */
    private static Object[][] buildInsertRowParam(ExtendResultSet xdmSet, Set<String> dimKeys, String tarAT) {
        EDRow[] rows = xdmSet.getEdResultSet().getRows();
        ArrayList<Object[]> params = new ArrayList<>(rows.length);

        Set<Integer> indexSet = new HashSet<>(10);
        int ATIndex = -1;
        int index = 0;
        for (EDColumn c : rows[0].getMetaData().getColMetaDatas()) {
            if (dimKeys.contains(c.getMdName())) {
                indexSet.add(index);
            }
            if (c.getMdName().equals("AuditTrail")) {
                ATIndex = index;
            }
            index++;
        }

        for (EDRow row : rows) {
            List<Object> values = row.getValues();
            ArrayList<Object> filterValues = new ArrayList<>(values.size());
            for (int i = 0; i < values.size(); i++) {
                if (indexSet.contains(i)) {
                    continue;
                }
                // 审计线索列替换为目标值
                if (i == ATIndex) {
                    filterValues.add(tarAT);
                    continue;
                }
                filterValues.add(values.get(i));
            }
            params.add(filterValues.toArray());
        }
        return params.toArray(new Object[0][]);
    }

    /**
     * True when every source entry has the same value in the context; context keys absent from the
     * source are ignored, so an empty source map also gives true.
     */
    private static boolean isSameDimensions(Map<String, String> srcDimMap, Map<String, String> ctxDimMap) {
        for (Map.Entry<String, String> entry : srcDimMap.entrySet()) {
            if (ctxDimMap.containsKey(entry.getKey()) && ctxDimMap.get(entry.getKey()).equals(entry.getValue())) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Adds or merges columns for one investment relation into the pending command list without
     * saving. Column numbers must be extend fields; type 6 is resolved by mapped column as in
     * setInvestColValue, non-null values are checked through getNewColValue, and a null values
     * array means all nulls. A pending command for the same model, organisations, relation type
     * and catalog is reused, and stored rows supply ids so their columns update.
     */
    public static void insertInvestRow(IOutline outline, String dataModelNum,
                                       List<InvEDSaveComInfo> saveCommands,
                                       String investOrg, String investedOrg, String ownType,
                                       String columns,Object[] values,boolean isCustomed) {
        investMethodParamValidate("insertRow", outline, investOrg, investedOrg, ownType);
        ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
        checkEnable(extendsModel);
        List<ExtFieldEntry> extFieldEntry = extendsModel.getExtFieldEntry();
        if (columns == null) {
            throw new BizRuleException(ResManager.loadKDString("拓展字段必须指定", "ScriptBuiltinExtHelper_45", "fi-bcm-business"));
        }
        String[] colNums = columns.split(",");
        values = values == null ? new Object[colNums.length] : values;
        if (colNums.length != values.length) {
            throw new BizRuleException(
                    String.format(ResManager.loadKDString("%s模型的insertRow方法中定义的数据个数与字段个数不一致。", "ScriptBuiltinExtHelper_25", "fi-bcm-business"),
                            extendsModel.getNumber()));
        }
        Map<String, String> colTypeMap = new HashMap<>(16);

        for (ExtFieldEntry fieldEntry : extFieldEntry) {
            ExtField extField = fieldEntry.getExtField();
            colTypeMap.put(extField.getNumber(), extField.getDataType());
            if(extField.getDataType().equals("6")){//扩展类型字段按映射属性确定字段类型
                if(extField.getMapped().contains("dateext")){
                    colTypeMap.put(extField.getNumber(),"4");
                }else if(extField.getMapped().contains("numext")){
                    colTypeMap.put(extField.getNumber(),"2");
                }else{
                    colTypeMap.put(extField.getNumber(),"3");
                }
            }
        }
        int index = 0;
        for (String colNum : colNums) {
            String type = colTypeMap.get(colNum);
            if (type == null) {
                throw new BizRuleException(
                        String.format(ResManager.loadKDString("拓展模型不存在编码为%s的维度或字段。", "ScriptBuiltinExtHelper_37", "fi-bcm-computing"),
                                colNum));
            }
            values[index] = values[index]==null?null:getNewColValue(values[index], InvExtDataSaveService.getValueField(type));
            index++;
        }
        Object[] finalValues = values;
        //判断是否能拿到Command，先判断是不是有，有的话再判断models和形态对不对
        InvEDSaveComInfo saveCommand = null;
        if(saveCommands.size()!=0) {
            for (InvEDSaveComInfo command : saveCommands) {
                // Matching compares the command's invest org with investedOrg and its sharehold
                // with investOrg; isCustomed selects the change_type catalog and otherwise
                // relation.
                if (command.getDatamodel().equals(extendsModel.getNumber()) &&
                        command.getInvestOrg().equals(investedOrg) &&
                        command.getSharehold().equals(investOrg) &&
                        command.getRelationType().equals(ownType) &&
                        ((isCustomed && command.getCategorized().equals(InvRelationTypeConstant.CatalogEnum.change_type.getCode())) || (!isCustomed && command.getCategorized().equals(InvRelationTypeConstant.CatalogEnum.relation.getCode()))) ) {
                    saveCommand = command;
                    break;
                }
            }
            if(saveCommand == null) {
                saveCommand = ExtendService.getInvestSaveCommand(extendsModel, outline,
                        investOrg, investedOrg, ownType,isCustomed);
            }
        }else {
            saveCommand = ExtendService.getInvestSaveCommand(extendsModel, outline,
                        investOrg, investedOrg, ownType,isCustomed);
        }
        // Stored rows are cached per thread under model, both orgs, owner type and the custom
        // flag; beforeFirst resets the cursor because the cached set may already have been read.
        InvEDResultSet invEDResultSet = (InvEDResultSet) ThreadCache.get("queryInvestData|"+extendsModel.getNumber() +"|"+investOrg+"|"+investedOrg+"|"+ownType+"|"+isCustomed, () -> ExtendService.queryInvestData(extendsModel, outline,investOrg, investedOrg, ownType, isCustomed, Collections.emptyMap()));
        Map<String, Long> oldDataMap =  new HashMap<>(16);
        invEDResultSet.beforeFirst();
        while (invEDResultSet.next()) {
            oldDataMap.put(invEDResultSet.getExtendMember(), invEDResultSet.getRow().getLong("id"));
        }
        //按字段编码合并，后赋的值覆盖先前的值（保证多次赋值均生效）
        Map<String, EDColumn> olds = new HashMap<>(16);
        if (!ArrayUtils.isEmpty(saveCommand.getCols())){
            for (EDColumn col : saveCommand.getCols()) {
                olds.put(col.getMdName(),col);
            }
        }
        // olds is keyed by field number, so a later call's value replaces an earlier one for the
        // same field; an id from a stored row turns that column into an update.
        IntStream.range(0, colNums.length).forEach(in -> {
            EDColumn edColumn = new EDColumn(colNums[in], colTypeMap.get(colNums[in]), finalValues[in]);
            if(oldDataMap.containsKey(colNums[in])){
                edColumn.setId(oldDataMap.get(colNums[in]));
            }
            olds.put(edColumn.getMdName(), edColumn);
        });
        saveCommand.setCols(olds.values().toArray(new EDColumn[0]));
        if(!saveCommands.contains(saveCommand)){
            saveCommands.add(saveCommand);
        }
    }

    private static void overwrite(IOutline outline, Pair<List<Long>, SaveCommand> delParms, SaveCommand saveCommand) {
        ExtDataServiceHelper.overwrite(outline, delParms, saveCommand);
    }

    public static void save(IOutline outline, SaveCommand saveCommand) {
        ExtDataServiceHelper.saveData(saveCommand);
    }

    public static void save(IOutline outline, List<InvEDSaveComInfo> saveCommand) {
        InvExtDataServiceHelper.saveData(saveCommand);
    }

    /**
     * Rejects empty or Chinese-containing column lists, then reads the context rows with an empty
     * scope and EntityInput as the default audit trail; getSaveCommand uses the result for its
     * column layout and to match stored rows by unique fields.
     */
    private static ExtendResultSet beforeInsertRow(IOutline outline, String dataModelNum, String colNumbers) {
        if (StringUtils.isEmpty(colNumbers)) {
            throw new BizRuleException(ResManager.loadKDString("字段编码不能为空。", "ScriptBuiltinExtHelper_31", "fi-bcm-business", new Object[0]));
        }
        if(ExpCommonValidateUtil.isContainChinese(colNumbers)){
            throw new BizRuleException(ResManager.loadKDString("表达式中包含中文字符。", "ScriptBuiltinExtHelper_24", "fi-bcm-business", new Object[0]));
        }
        ExtendResultSet edResultSet = getExtendModel(dataModelNum, outline, new XDMScopeInfo(), "EntityInput");
        checkEnable(edResultSet);
        return edResultSet;
    }

    public static void delRows(IOutline outline, String datamodelNum, XDMScopeInfo xdmScopeInfo) {
        delRows(outline, datamodelNum, xdmScopeInfo, true);
    }

    /**
     * Deletes or collects rows of the scope belonging to the context entity. The scope may not
     * restrict context dimensions. Rows are chosen when their Entity value equals the context
     * entity with the part up to its first underscore dropped, e.g. P_E01 matches rows of E01.
     * With realTime the delete runs now; otherwise ids and command are returned for overwrite, the
     * command null when nothing matched.
     */
    private static Pair<List<Long>, SaveCommand> delRows(IOutline outline, String datamodelNum, XDMScopeInfo xdmScopeInfo, boolean realTime) {
        if (xdmScopeInfo == null) {
            throw new BizRuleException(ResManager.loadKDString("模型范围不能为空。", "ScriptBuiltinExtHelper_32", "fi-bcm-business", new Object[0]));
        }
        Set<String> outLineDims = outline.getComputingContext().getScopeItems().keySet();
        for (XDMDimensionFilterItem xdmFilter : xdmScopeInfo.getXdmFilters()) {
            if (outLineDims.contains(xdmFilter.getName())) {
                throw new BizRuleException(ResManager.loadKDString("不能delRows函数中指定上下文维度的成员范围。", "ScriptBuiltinExtHelper_33", "fi-bcm-business", new Object[0]));
            }
        }
        ExtendResultSet extendResultSet = getExtendModel(datamodelNum, outline, xdmScopeInfo, "ATTotal");
        checkEnable(extendResultSet);
        String entity = outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM).p2;
        final String ctxEntity = entity.contains("_") ? entity.split("_", 2)[1] : entity;
        List<Long> deleteIds = Arrays.stream(extendResultSet.getEdResultSet().getRows()).filter(row -> ctxEntity.equals(row.getOriginalValue(PresetConstant.ENTITY_DIM))).map(EDRow::getPkId).collect(Collectors.toList());
        QueryCommand queryCommand = extendResultSet.getQueryCommand();
        SaveCommand saveCommand = null;
        if (CollectionUtils.isNotEmpty(deleteIds)) {
            saveCommand = new SaveCommand(queryCommand.getShowNumber(), queryCommand.getExtGroup(), queryCommand.getDatamodel());
            saveCommand.setFixDim(queryCommand.getFixDims());
            saveCommand.setParentOrg(queryCommand.getParentOrg());
            saveCommand.setDims(queryCommand.getDimselects());
            saveCommand.setCols(queryCommand.getExtselects());
        }
        if (realTime && saveCommand != null) {
            ExtendService.deleteDataBySaveInfo(deleteIds, saveCommand);
        }
        return Pair.onePair(deleteIds, saveCommand);
    }

    /**
     * Validates the organisations, then deletes every stored row of the investment relation found
     * by queryInvestData; nothing is deleted when it returns no rows.
     */
    public static void delInvestRows(IOutline outline, String dataModelNum, String investOrg, String investedOrg, String ownType, boolean isCustomed) {
        investMethodParamValidate("insertRow", outline, investOrg, investedOrg, ownType);
        // 获取扩展数据模型
        ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
        checkEnable(extendsModel);
        // 查询投资关系,获得ID
        InvEDResultSet edResultSet = ExtendService.queryInvestData(extendsModel, outline, investOrg, investedOrg, ownType, isCustomed, Collections.emptyMap());
        List<Long> idList = new ArrayList<>(10);
        while (edResultSet.next()) {
            idList.add(edResultSet.getId());
        }
        // 根据id删除数据
        if (!idList.isEmpty()) {
            InvExtDataServiceHelper.deleteDataBySaveInfo(idList);
        }
    }

    /**
     * Sums a numeric field over a scope, reusing a result set cached in ThreadCache under the
     * model, data model, entity parent and entity, scenario, year, period, currency and process.
     * Large "in" filters, those with 500000 values or more, are removed from the caller's scope
     * before the lookup and applied in memory by getSumResult, so both the cache comparison and
     * the query use the smaller scope.
     */
    public static BigDecimal getColSum(IOutline outline, String number, String dataModelNum, XDMScopeInfo xdmScopeInfo) {
        ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
        ExtField extField = extendsModel.getFieldEntryByNumber(number).getExtField();
        if (!extField.getMapped().contains("numext")) {
            throw new BizRuleException(
                    String.format(
                            ResManager.loadKDString("字段%s非数据类型，无法获取合计数", "ScriptBuiltinExtHelper_34", "fi-bcm-business", new Object[0]),
                            number));
        }
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(outline.getModelNum(), outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Entity.getNumber()).p1);
        String key = new StringJoiner("|").add(outline.getModelNum()).add(dataModelNum).add(entityNode.getParent().getNumber()).add(entityNode.getNumber())
                .add(outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Scenario.getNumber()).p2)
                .add(outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Year.getNumber()).p2)
                .add(outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Period.getNumber()).p2)
                .add(outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Currency.getNumber()).p2)
                .add(outline.getComputingContext().getScopeItems().get(SysDimensionEnum.Process.getNumber()).p2).toString();
        // The map lives for the thread, so a later call with the same context and an equal scope
        // reuses the rows without a query.
        Map<XDMScopeInfo, ExtendResultSet> resultSetMap = ThreadCache.get(key, HashMap::new);
        Map<String, Set<Object>> dimValuesMap = getBigMembersInData(xdmScopeInfo);
        if (!dimValuesMap.isEmpty()) {
            // This changes the caller's XDMScopeInfo, not a copy.
            xdmScopeInfo.getXdmFilters().removeIf(filter -> dimValuesMap.containsKey(filter.getName()));
        }
        ExtendResultSet extendResultSet = getSameScopeResult(resultSetMap, xdmScopeInfo);
        if (extendResultSet == null) {
            Map<String, String[]> dimNumMap = new HashMap<>(16);
            Map<String, String> dimQcpMap = new HashMap<>(16);
            QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
            extendResultSet = getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, "ATTotal");
            resultSetMap.put(xdmScopeInfo, extendResultSet);
        }
        return getSumResult(outline, number, dimValuesMap, extendResultSet);
    }

    /**
     * Adds the field's value from every row that passes the in-memory member sets. Example: sets
     * {Account: A1, A2} and rows A1 10, A3 5, A2 2 give 12; a set whose column is not in the
     * result restricts nothing.
     */
    private static BigDecimal getSumResult(IOutline outline, String number, Map<String, Set<Object>> dimValuesMap, ExtendResultSet extendResultSet) {
        BigDecimal result = BigDecimal.ZERO;
        EDResultSetMetaData metaData = extendResultSet.getEdResultSet().getMetaData();
        for (EDRow row : extendResultSet.getEdResultSet().getRows()) {
            List<Object> values = row.getValues();
            boolean isCollect = true;
            for (Map.Entry<String, Set<Object>> entry : dimValuesMap.entrySet()) {
                String dim = entry.getKey();
                Set<Object> value = entry.getValue();
                int columnIndex = metaData.getColIndex(dim);
                // a row is skipped only when its column exists and holds a value outside the range
                if (columnIndex >= 0 && !value.contains(values.get(columnIndex))) {
                    isCollect = false;
                    break;
                }
            }
            if (isCollect) {
                result = result.add((BigDecimal) values.get(metaData.getColIndex(number)));
            }
        }
        return result;
    }

    public static BigDecimal getColSum(String cube, String dataModel, String fieldNumber, Map<String, Pair<Long, String>> params, Map<String, String> dimScope, List<String> extScope) {
        ExtendsModel extendsModel = ExtendService.existExtendModel(dataModel, cube);
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(
                cube, params.get(SysDimensionEnum.Entity.getNumber()).p1);
        String key = new StringJoiner("|").add(cube).add(dataModel).add(entityNode.getParent().getNumber())
                .add(entityNode.getNumber()).add(params.get(SysDimensionEnum.Scenario.getNumber()).p2)
                .add(params.get(SysDimensionEnum.Year.getNumber()).p2).add(params.get(SysDimensionEnum.Period.getNumber()).p2)
                .add(params.get(SysDimensionEnum.Currency.getNumber()).p2).add(params.get(SysDimensionEnum.Process.getNumber()).p2).toString();
        Map<List<String>, ExtendResultSet> resultSetMap = ThreadCache.get(key, HashMap::new);
        ExtendResultSet extendResultSet = getSameExtScopeResult(resultSetMap, extScope);
        Long modelId = MemberReader.findModelIdByNum(cube);
        Map<String, Set<Object>> dimValuesMap = getDimValuesMap(cube, modelId, dimScope);
        IOutline outline = transferToOutline(cube, params);
        if (extendResultSet == null) {
            Set<String> extendsNumbers = extendsModel.getExtFieldEntry().stream().map(ext -> ext.getExtField().getNumber()).collect(Collectors.toSet());
            List<XDMScopeInfo> inModelScopeList = new ArrayList<>();
            List<XDMScopeInfo> notInModelScopeList = new ArrayList<>();
            for (String value : extScope) {
                String[] split = value.split("@@");
                if (split.length == 3) {
                    getCondition(split[0], split[1], split[2], inModelScopeList, notInModelScopeList, extendsModel);
                } else {
                    getCondition(split[0], split[1], null, inModelScopeList, notInModelScopeList, extendsModel);
                }
            }
            if (params.get(SysDimensionEnum.AuditTrail.getNumber()) != null) {
                getCondition(SysDimensionEnum.AuditTrail.getNumber(), "1", params.get(SysDimensionEnum.AuditTrail.getNumber()).p2, inModelScopeList, notInModelScopeList, extendsModel);
            }
            XDMScopeInfo xdmScopeInfo = new XDMScopeInfo();
            XDMScopeInfo finalXdmScopeInfo = xdmScopeInfo;
            inModelScopeList.forEach(in -> finalXdmScopeInfo.XDMScope(extendsModel.getNumber(), extendsNumbers, in));
            for (XDMScopeInfo no : notInModelScopeList) {
                xdmScopeInfo = xdmScopeInfo.except(no);
            }
            Map<String, String[]> dimNumMap = new HashMap<>(16);
            Map<String, String> dimQcpMap = new HashMap<>(16);
            QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
            extendResultSet = getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, "ATTotal");
            resultSetMap.put(extScope, extendResultSet);
        }
        return getSumResult(outline, fieldNumber, dimValuesMap, extendResultSet);
    }

    /**
     * Each dimScope value is JSON: a list of maps with number and scope. Each member is expanded
     * by MembRangeItem with scope read as an int range type, and the member numbers it matches are
     * collected; a dimension with no matches is left out, so it does not restrict the sum.
     */
    private static Map<String, Set<Object>> getDimValuesMap(String cube, Long modelId, Map<String, String> dimScope) {
        Map<String, Set<Object>> res = new HashMap<>();
        for (Map.Entry<String, String> entry : dimScope.entrySet()) {
            Set<Object> numbers = new HashSet<>();
            List<Map<String, String>> list = SerializationUtils.fromJsonString(entry.getValue(), List.class);
            for (Map<String, String> map : list) {
                String id = map.get("id");
                String number = map.get("number");
                String value = map.get("scope");
                String entityNumberByDim = MemberReader.getEntityNumberByDim(cube, entry.getKey());
                IDNumberTreeNode memberNode = MemberReader.findMemberByNumber(cube, entry.getKey(), number);
                new MembRangeItem(
                        entityNumberByDim,
                        memberNode.getId(),
                        number,
                        Integer.parseInt(value),
                        false,
                        modelId).matchItems(item -> numbers.add(item.getNumber()));
            }
            if (!numbers.isEmpty()) {
                res.put(entry.getKey(), numbers);
            }
        }
        return res;
    }

    /**
     * Builds an Outline on the cube's OLAP connection with a ComputingContext from params, so the
     * scope filter and getQueryParams can read context scope items as they do for a running rule.
     */
    private static IOutline transferToOutline(String cube, Map<String, Pair<Long, String>> params) {
        OlapConnection olapConnection = RuleExecuteServiceHelper.getOlapConnection(cube);
        Outline outline = new Outline(olapConnection);
        BizRuleExecParam bizRuleExecParam = new BizRuleExecParam(cube);
        params.forEach((k, v) -> bizRuleExecParam.addCommonParamPair(k, v));
        outline.setComputingContext(new ComputingContext(olapConnection, outline, bizRuleExecParam.getCommonParam()));
        return outline;
    }

    /**
     * Builds one filter from a condition code: 1 in, 3 like, 5 >, 7 <, 9 is null and 10 is not
     * null go to the including list; 2 in, 4 like, 6 < and 8 >= go to the excluding list. An
     * unknown code sets no condition and adds the filter to neither list. Values of extend fields
     * are typed by getValueByType; other values stay as one string.
     */
    private static void getCondition(String item, String code, String value, List<XDMScopeInfo> scopeInModelInfoList, List<XDMScopeInfo> scopeNotInModelInfoList, ExtendsModel extendsModel) {
        XDMDimensionFilterItem xdmDimensionFilterItem = new XDMDimensionFilterItem();
        xdmDimensionFilterItem.setName(item);
        switch (code) {
            case "1":
                xdmDimensionFilterItem.setCondition("in");
                scopeInModelInfoList.add(new XDMScopeInfo(Collections.singletonList(xdmDimensionFilterItem)));
                break;
            case "2":
                xdmDimensionFilterItem.setCondition("in");
                scopeNotInModelInfoList.add(new XDMScopeInfo(Collections.singletonList(xdmDimensionFilterItem)));
                break;
            // 包含1@@201
            case "3":
                xdmDimensionFilterItem.setCondition("like");
                scopeInModelInfoList.add(new XDMScopeInfo(Collections.singletonList(xdmDimensionFilterItem)));
                break;
            case "4":
                xdmDimensionFilterItem.setCondition("like");
                scopeNotInModelInfoList.add(new XDMScopeInfo(Collections.singletonList(xdmDimensionFilterItem)));
                break;
            case "5":
                xdmDimensionFilterItem.setCondition(">");
                scopeInModelInfoList.add(new XDMScopeInfo(Collections.singletonList(xdmDimensionFilterItem)));
                break;
            case "6":
                xdmDimensionFilterItem.setCondition("<");
                scopeNotInModelInfoList.add(new XDMScopeInfo(Collections.singletonList(xdmDimensionFilterItem)));
                break;
            case "7":
                xdmDimensionFilterItem.setCondition("<");
                scopeInModelInfoList.add(new XDMScopeInfo(Collections.singletonList(xdmDimensionFilterItem)));
                break;
            case "8":
                xdmDimensionFilterItem.setCondition(">=");
                scopeNotInModelInfoList.add(new XDMScopeInfo(Collections.singletonList(xdmDimensionFilterItem)));
                break;
            case "9":
                xdmDimensionFilterItem.setCondition("is null");
                scopeInModelInfoList.add(new XDMScopeInfo(Collections.singletonList(xdmDimensionFilterItem)));
                break;
            case "10":
                xdmDimensionFilterItem.setCondition("is not null");
                scopeInModelInfoList.add(new XDMScopeInfo(Collections.singletonList(xdmDimensionFilterItem)));
                break;
        }
        if (extendsModel.getFieldEntryByNumber(item) != null && extendsModel.getFieldEntryByNumber(item).getFieldType() ==
                FieldTypeEnum.EXT_FIELD.getType()) {
            ExtField extFieldEntry = extendsModel.getFieldEntryByNumber(item).getExtField();
            Object value1 = getValueByType(extendsModel, item, value, code);
            if (value1 instanceof List) {
                xdmDimensionFilterItem.setValues((List) value1);
            } else {
                xdmDimensionFilterItem.setValues(Collections.singletonList(value1));
            }
        } else {
            xdmDimensionFilterItem.setValues(Collections.singletonList(value));
        }
    }

	/**
	 * Returns null for an empty value, and a list when it contains commas. Date columns are parsed
	 * with DateTimeUtils.parseDate: a single failure keeps the raw string and a failing list
	 * element becomes null; numeric columns become BigDecimal, e.g. 1,2.5 gives [1, 2.5]; other
	 * columns keep the strings.
	 */
	private static Object getValueByType(ExtendsModel extendsModel, String field, String value, String code) {
		if (StringUtils.isEmpty(value)) {
			return null;
		}
		boolean multiValue = value.contains(",");
		Object res = null;
		if (extendsModel.getFieldEntryByNumber(field).getExtField().getMapped().contains("dateext")) {
			// 时间列
			try {
				if (multiValue) {
					String[] splits = value.split(",");
					res = Arrays.stream(splits).map(s -> {
                        try {
                            return DateTimeUtils.parseDate(s);
                        } catch (ParseException e) {
                            return null;
                        }
                    }).collect(Collectors.toList());
				} else {
					res = DateTimeUtils.parseDate(value);
				}
			} catch (ParseException e) {
				res = value;
			}
		} else if (extendsModel.getFieldEntryByNumber(field).getExtField().getMapped().contains("numext")) {
			// 数字列
			if (multiValue) {
				String[] splits = value.split(",");
				res = Arrays.stream(splits).map(BigDecimal::new).collect(Collectors.toList());
			} else {
				res = new BigDecimal(value);
			}
		} else {
			// 其他文本列
			if (multiValue) {
				String[] splits = value.split(",");
				res = Arrays.asList(splits);
			} else {
				res = value;
			}
		}
		return res;
	}

	/**
	 * Linear search for a cached result whose scope holds the same filters, in any order.
	 */
	private static ExtendResultSet getSameScopeResult(Map<XDMScopeInfo, ExtendResultSet> resultSetMap, XDMScopeInfo xdmScopeInfo) {

		for (Map.Entry<XDMScopeInfo, ExtendResultSet> entry: resultSetMap.entrySet()) {
			XDMScopeInfo src = entry.getKey();
			if (isSameXDMScope(src, xdmScopeInfo)) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * Linear search for a cached result whose extScope holds the same entries.
	 */
	private static ExtendResultSet getSameExtScopeResult(Map<List<String>, ExtendResultSet> resultSetMap, List<String> extScope) {

		for (Map.Entry<List<String>, ExtendResultSet> entry: resultSetMap.entrySet()) {
			List<String> src = entry.getKey();
			if (isSameExtScope(src, extScope)) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * Equal sizes and every src entry present in extScope; order is ignored.
	 */
	private static boolean isSameExtScope(List<String> src, List<String> extScope) {

		if (src.size() != extScope.size()) {
			return false;
		} else {
			for (String conditionStr : src) {
				Optional<String> first = extScope.stream().filter(scope -> scope.equals(conditionStr)).findFirst();
				if (!first.isPresent()) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Same filter count, and each src filter matched by name, condition and value set; the order
	 * of filters is ignored.
	 */
	private static boolean isSameXDMScope(XDMScopeInfo src, XDMScopeInfo xdmScopeInfo) {
		if (src.getXdmFilters().size() != xdmScopeInfo.getXdmFilters().size()) {
			return false;
		} else {
			for (XDMDimensionFilterItem filter : src.getXdmFilters()) {
				Optional<XDMDimensionFilterItem> first = xdmScopeInfo.getXdmFilters().stream().filter(item -> item.getName().equals(filter.getName()) && item.getCondition().equals(filter.getCondition()) && isSaveValue(filter.getValues(), item.getValues())).findFirst();
				if (!first.isPresent()) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Compares as sets, so order and repeats are ignored and null counts as empty, e.g. [a, a, b]
	 * and [b, a] are equal.
	 */
	private static boolean isSaveValue(List<Object> src, List<Object> tar) {
		boolean res = false;
		Set<Object> srcSet = src == null ? new HashSet<>() : new HashSet<>(src);
		Set<Object> tarSet = tar == null ? new HashSet<>() : new HashSet<>(tar);
		if (srcSet.size() == tarSet.size() && srcSet.containsAll(tarSet)) {
			return true;
		}
		return res;
	}


	/**
	 * 按穿透范围批量获取拓展模型某一列的值
	 *
	 * @param outline         回调服务中由系统传入，取值如：InputOutline
	 * @param id              回调服务中由系统传入
	 * @param number          拓展成员编码
	 * @param datamodelNum    拓展模型编码
	 * @param xdmScopeInfo    穿透范围
	 * @return 每行该列的值，日期按 yyyy/MM/dd 格式化
	 */
	public static Object[] getColValue(IOutline outline, long id, String number, String datamodelNum, XDMScopeInfo xdmScopeInfo) {

		// Returns one value per row in query order, the field's value with Date values turned into
		// yyyy/MM/dd text.
		Map<String, String[]> dimNumMap = new HashMap<>(16);
		Map<String, String> dimQcpMap = new HashMap<>(16);
		// 检查数据模型编码对应的数据模型是否存在
		ExtendsModel extendsModel = ExtendService.existExtendModel(datamodelNum, outline.getModelNum());
		QFilter qf = addXdmScopeFilter(extendsModel, xdmScopeInfo, outline, dimNumMap, dimQcpMap);
		ExtendResultSet extendResultSet = getExtendDataModel(extendsModel, outline, qf, dimNumMap, dimQcpMap, "ATTotal");
		Object[] results = new Object[extendResultSet.getEdResultSet().getRows().length];
		int count = 0;
		EDResultSetMetaData metaData = extendResultSet.getEdResultSet().getMetaData();
		for (EDRow row : extendResultSet.getEdResultSet().getRows()) {
			List<Object> values = row.getValues();
			results[count] = values.get(metaData.getColIndex(number));
			if (values.get(metaData.getColIndex(number)) instanceof Date) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
				results[count] = dateFormat.format(((Date) results[count]));
			}
			count++;
		}
		return results;
	}

	/**
	 * 权益参数底稿获取某一列的值
	 * @param outline        回调服务中由系统传入，取值如：InputOutline
	 * @param id             回调服务中由系统传入
	 * @param dataModelNum   拓展模型编码
	 * @param investOrg      投资单位编码
	 * @param investedOrg    被投资方编码
	 * @param ownType        股权类型
	 * @param dimMap         其他维度信息
	 * @return 匹配成员的值，数值类型为空时返回 0
	 */
	public static Object getInvestColValue(IOutline outline, long id, String number, String dataModelNum, String investOrg, String investedOrg, String ownType, boolean isCustomed, Map<String, String> dimMap) {
		// 校验投资单位、被投资单位及所属组织
		ScriptBuiltinExtHelper.investMethodParamValidate("getColValue", outline, investOrg, investedOrg, ownType);

		// Without isCustomed the owner type must be a key of OWNER_TYPE_MAP; with it, the type
		// must be a change type of the model, checked below.
		if (ownType == null || (!isCustomed && !ScriptBuiltinInvokeHelper.OWNER_TYPE_MAP.containsKey(ownType))) {
			throw new BizRuleException(ResManager.loadKDString("getColValue函数必须指定股权数据类型参数，且只能是“D”（获取直接持股）、“A”（等效持股加法）、“M”（等效持股乘法）、“SLU”（本级联合持股）、“DLU”（跨级联合持股）、“UD1~UD20”（自定义股权类1~20）、及动态股比类型编码！", "ScriptBuiltinExtHelper_50", "fi-bcm-business", new Object[0]));
		}

		if (isCustomed) {
			String modelNum = outline.getModelNum();
			// 校验股比变更类型是否存在
			Map<String, ChangeTypeModel> invChangetypeModel = InvestServiceHelper.getInvChangetypeModel(MemberReader.findModelIdByNum(modelNum));
			if (!invChangetypeModel.containsKey(ownType)) {
				throw new BizRuleException(ResManager.loadKDString("getColValue函数必须指定股权数据类型参数，且只能是“D”（获取直接持股）、“A”（等效持股加法）、“M”（等效持股乘法）、“SLU”（本级联合持股）、“DLU”（跨级联合持股）、“UD1~UD20”（自定义股权类1~20）、及动态股比类型编码！", "ScriptBuiltinExtHelper_50", "fi-bcm-business", new Object[0]));
			}
		}

		// 检查数据模型编码对应的数据模型是否存在
		ExtendsModel extendsModel = ExtendService.existExtendModel(dataModelNum, outline.getModelNum());
		InvEDResultSet invEDResultSet = ExtendService.queryInvestData(extendsModel, outline, investOrg, investedOrg, ownType, isCustomed, dimMap);
		Object res = null;
		invEDResultSet.beforeFirst();
		// Only the first row whose extend member equals number is read; a null value becomes zero
		// unless the row's data type is text, date or enum, and no match returns null.
		while (invEDResultSet.next()) {

			if (!invEDResultSet.getExtendMember().equals(number)) {
				continue;
			}
			res = invEDResultSet.getValue();
			DataTypeEnum typeEnum = DataTypeEnum.valueOfBy(invEDResultSet.getRow().getString("datatype"));
			if (res == null && typeEnum != DataTypeEnum.TXT && typeEnum != DataTypeEnum.DATETP && typeEnum != DataTypeEnum.ENUMTP) {

				res = BigDecimal.ZERO;
			}
			break;
		}
		return res;
	}

	public static List<String> getExtModelAllFieldNums(long extModelId) {

		// Cached per thread by model id, so later calls in the thread get the same list instance
		// of the model's field numbers in field order.
		return (List<String>) ThreadCache.get("getExtModelAllFieldNums" + extModelId, () -> {
			ExtendsModel extModel = new ExtendsModel(Long.valueOf(extModelId));
			return extModel.getFieldEntry().stream().map(f -> {
				return f.get("number").toString();
			}).collect(Collectors.toList());
		});
	}

	public static String getExtModelAllFieldNumStr(long extModelId) {

		// Joins the cached field numbers with commas.
		return String.join(",", getExtModelAllFieldNums(extModelId));
	}

	private static void investMethodParamValidate(String methodName, IOutline outline, String investOrg, String investedOrg, String ownType) {
		// Both organisations must be existing leaf entities, and the context entity must exist and
		// not be a leaf.
		String cube = outline.getModelNum();
		IDNumberTreeNode invest = MemberReader.findEntityMemberByNum(cube, investOrg);
		if (invest == IDNumberTreeNode.NotFoundTreeNode || !invest.isLeaf()) {
			throw new BizRuleException(String.format(ResManager.loadKDString("权益底稿模型的%s方法中指定了无效的投资单位编码或被投资单位编码", "ScriptBuiltinExtHelper_43", "fi-bcm-business", new Object[0]), methodName));
		}

		IDNumberTreeNode invested = MemberReader.findEntityMemberByNum(cube, investedOrg);
		if (invested == IDNumberTreeNode.NotFoundTreeNode || !invested.isLeaf()) {
			throw new BizRuleException(String.format(ResManager.loadKDString("权益底稿模型的%s方法中指定了无效的投资单位编码或被投资单位编码", "ScriptBuiltinExtHelper_43", "fi-bcm-business", new Object[0]), methodName));
		}

		Long org = (Long) ((Pair) outline.getComputingContext().getScopeItems().get(PresetConstant.ENTITY_DIM)).p1;
		IDNumberTreeNode mergeOrg = MemberReader.findEntityMemberById(cube, org);
		if (mergeOrg == IDNumberTreeNode.NotFoundTreeNode || mergeOrg.isLeaf()) {
			throw new BizRuleException(String.format(ResManager.loadKDString("权益底稿模型的所属组织必须为合并组织", "ScriptBuiltinExtHelper_46", "fi-bcm-business", new Object[0]), methodName));
		}
	}

	/**
	 * when for xCopy
	 */
	public static WhenFilterItem when(IOutline outline, Object[] args) {
		// Parses each non-empty argument as one condition for xCopy. Column-to-column forms become
		// SpecialFilterItems with the source column first whichever side it was written on, e.g.
		// t.f2 = s.f1 gives source f1 and target f2; s.f1 = 'abc' becomes an "=" NormalFilterItem
		// valued abc; s.f1.in('a','b') becomes an "in" item with a and b. Short dimension numbers
		// are replaced by full numbers, and anything else is rejected.
		WhenFilterItem whenFilterItem = new WhenFilterItem();
		Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
		for (Object arg : args) {
			if (arg == null || arg.toString().isEmpty()) {
				continue;
			}
			String str = arg.toString();
			// Each argument holds exactly one condition, so a comma is rejected before pattern
			// matching unless the condition has the in form.
			if(str.contains(",") && !WHEN_IN_PATTERN.matcher(str).find()) {
				throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing", new Object[0]), ResManager.loadKDString("指定了无效的条件参数，请检查格式或字段编码", "ScriptBuiltinExtHelper_53", "fi-bcm-computing", new Object[0])));
			}
			// Tested before WHEN_EQUAL_PATTERN because a column-to-column string also matches that
			// pattern.
			if (WHEN_SPECIAL_PATTERN.matcher(str).find()) {
				//特殊 比较
				String[] splits = str.split("=");
				String left = splits[0];
				String right = splits[1];
				String[] lefts = left.split("\\.");
				String[] rights = right.split("\\.");
				SpecialFilterItem specialFilterItem = null;
				if ("s".equals(lefts[0])) {
					specialFilterItem = new SpecialFilterItem(shortNums.getOrDefault(lefts[1].trim(), lefts[1]).trim(), shortNums.getOrDefault(rights[1].trim(), rights[1].trim()));
				} else {
					specialFilterItem = new SpecialFilterItem(shortNums.getOrDefault(rights[1].trim(), rights[1]).trim(), shortNums.getOrDefault(lefts[1].trim(), lefts[1].trim()));
				}
				whenFilterItem.addSpecial(specialFilterItem);

			} else if (WHEN_EQUAL_PATTERN.matcher(str).find()) {
				// = 匹配
				String[] splits = str.split("=");
				String col = splits[0].split("\\.")[1].trim();
				NormalFilterItem normalFilterItem = new NormalFilterItem(shortNums.getOrDefault(col, col), "=");
				String value = splits[1].trim();
				// Every single quote in the value is removed, not only the surrounding pair.
				if (value.contains("'")) {
					value = value.replaceAll("'", "");
				}
				normalFilterItem.setValue(value);
				whenFilterItem.addNormal(normalFilterItem);
			} else if (WHEN_IN_PATTERN.matcher(str).find()) {
				// in 匹配
//				s.f_column.in('wert', '235')
				String[] splits = str.split("\\.");
				NormalFilterItem normalFilterItem = new NormalFilterItem(shortNums.getOrDefault(splits[1].trim(), splits[1].trim()), "in");
				String valueStr = splits[2].substring(splits[2].indexOf("(") + 1 , splits[2].indexOf(")"));
				String[] values = valueStr.split(",");
				for (String val : values) {
					String value = val.trim();
					if (value.contains("'")) {
						value = value.replaceAll("'", "");
					}
					normalFilterItem.addValue(value);
				}
				whenFilterItem.addNormal(normalFilterItem);
			} else {
				throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing", new Object[0]), ResManager.loadKDString("指定了无效的条件参数，请检查格式或字段编码", "ScriptBuiltinExtHelper_53", "fi-bcm-computing", new Object[0])));
			}
		}
		return whenFilterItem;
	}

    /**
 * Helper class holding the built-in extend-script functions.
 * The xCopy function copies extend data between extend models, filtered by
 * audit trail and when-conditions.
 */

	public static void xCopy(IOutline outline, Object[] args) {
		// Arguments: target audit trail, target model, target fields, source model and source
		// fields, then optional WhenFilterItems; an empty source model or field list falls back to
		// the target's. Both models must be enabled and non-equity, fields must exist with equal
		// counts and matching date, number or text kinds, and the target fields must include all
		// unique fields. Column-to-column conditions update matching target rows; otherwise the
		// source rows are inserted into the target.
		if (args.length < 5) {
			throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramLessLimit"), new Object[] { "xCopy", 5 });
		}

		String atCode = args[0] == null ? "" : args[0].toString();
		// "X@Y" is reduced to Y.
		if (atCode.contains("@")) {
			atCode = atCode.split("@", 2)[1];
		}

		IDNumberTreeNode node = MemberReader.findMemberByNumber(outline.getModelNum(), DimTypesEnum.AUDITTRIAL.getNumber(), atCode);
		// Only a stored audit-trail member is accepted; a missing member or any other storage type
		// falls through to the invalid-audit-trail error at the end.
		if (node != IDNumberTreeNode.NotFoundTreeNode && node.getStorageType() == StorageTypeEnum.STORAGE) {
			String tarCode = args[1] == null ? "" : args[1].toString();
			ExtendsModel tarExtendModel = ExtendService.existExtendModel(tarCode, outline.getModelNum());
			if (tarExtendModel == null || !"1".equals(tarExtendModel.getEnable())) {

				throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"),
						ResManager.loadKDString("指定了无效的目标拓展数据模型", "ScriptBuiltinExtHelper_49", "fi-bcm-computing")));
			}

			//非权益底稿数据模型
			if (ExtendDimGroupType.getEnumByIndex(tarExtendModel.getExtendsGroupType()) == ExtendDimGroupType.EQUITY) {
				throw new BizRuleException(String.format(ResManager.loadKDString("%s方法仅适用于非权益底稿数据模型", "ScriptMemberExtDimensionNode_26", "fi-bcm-computing"), "xCopy"));
			}

			// 预处理目标字段

			String tarColStr = args[2] == null ? "" : args[2].toString();
			List<String> tarCols = Arrays.asList(tarColStr.split(","));

			// 检查是否包含指定数据拓展模型的字段
			tarCols.stream().filter(col -> tarExtendModel.getFieldEntryByNumber(col) == null).findFirst().ifPresent(col -> {
				throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"),
						ResManager.loadKDString("指定了无效的目标拓展字段，或未包含目标拓展数据模型的所有唯一性字段", "ScriptBuiltinExtHelper_50", "fi-bcm-computing")));
			});

			// 检查是否包含数据拓展模型的所有唯一性字段。
			List<String> tarUniqueCols = tarExtendModel.getFieldEntry().stream().filter(FieldEntry::getUniqueCheck).map(DynaEntityObject::getNumber).collect(Collectors.toList());
			tarUniqueCols.removeAll(tarCols);
			if (tarUniqueCols.size() > 0) {
				throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"),
						ResManager.loadKDString("指定了无效的目标拓展字段，或未包含目标拓展数据模型的所有唯一性字段", "ScriptBuiltinExtHelper_50", "fi-bcm-computing")));
			}

			// 预处理来源，未指定来源模型时使用目标模型
			String srcCode = args[3] == null ? "" : args[3].toString();
			if (srcCode.trim().length() == 0) {
				srcCode = tarCode;
			}
			ExtendsModel srcExtendModel = ExtendService.existExtendModel(srcCode, outline.getModelNum());
			if (srcExtendModel == null || !"1".equals(srcExtendModel.getEnable())) {
				throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"),
						ResManager.loadKDString("指定了无效的来源拓展数据模型", "ScriptBuiltinExtHelper_51", "fi-bcm-computing")));
			}

			//非权益底稿数据模型
			if (ExtendDimGroupType.getEnumByIndex(srcExtendModel.getExtendsGroupType()) == ExtendDimGroupType.EQUITY) {
				throw new BizRuleException(String.format(ResManager.loadKDString("%s方法仅适用于非权益底稿数据模型", "ScriptMemberExtDimensionNode_26", "fi-bcm-computing"), "xCopy"));
			}

			// 从源模型取数作为到目标模型的源拓展数据字段
			String srcColStr = args[4] == null ? "" : args[4].toString();
			if (srcColStr.trim().length() == 0) {
				srcColStr = tarColStr;
			}
			List<String> srcCols = Arrays.asList(srcColStr.split(","));
			// 检查是否包含指定数据拓展模型的字段
			srcCols.stream().filter(col -> srcExtendModel.getFieldEntryByNumber(col) == null).findFirst().ifPresent(col -> {
				throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"),
						ResManager.loadKDString("指定了无效的来源拓展字段", "ScriptBuiltinExtHelper_52", "fi-bcm-computing")));
			});

			// 检查源和目标数量一致。
			if (srcCols.size() != tarCols.size()) {
				throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"),
						ResManager.loadKDString("源和目标拓展字段数量不一致", "ScriptBuiltinExtHelper_56", "fi-bcm-computing")));
			}
			// 检查源和目标 字段类型一致。
			IntStream.range(0, srcCols.size()).forEach(i -> {
				FieldEntry srcFieldEntry = srcExtendModel.getFieldEntryByNumber(srcCols.get(i));
				FieldEntry tarFieldEntry = tarExtendModel.getFieldEntryByNumber(tarCols.get(i));
				if (FieldTypeEnum.EXT_FIELD.getType() == srcFieldEntry.getFieldType() && FieldTypeEnum.EXT_FIELD.getType() == tarFieldEntry.getFieldType()) {
					String srcMapped = srcFieldEntry.getExtField().getMapped();
					String tarMapped = tarFieldEntry.getExtField().getMapped();
					if (srcMapped.contains("dateext") && !tarMapped.contains("dateext") || srcMapped.contains("numext") && !tarMapped.contains("numext") || srcMapped.contains("textext") && !tarMapped.contains("textext")) {
						throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"),
								ResManager.loadKDString("源和目标拓展字段类型不一致", "ScriptBuiltinExtHelper_57", "fi-bcm-computing")));
					}
				}
			});

			// 过滤条件，未指定条件时默认按审计线索过滤
			List<WhenFilterItem> filterItems = new ArrayList<>(10);

			// With exactly five arguments the source is filtered by the target audit trail alone;
			// with conditions, each one lacking an audit-trail condition gets one for atCode.
			if (args.length == 5) {
				WhenFilterItem whenFilterItem = new WhenFilterItem();
				NormalFilterItem filterItem = new NormalFilterItem(SysDimensionEnum.AuditTrail.getNumber(), "=");
				filterItem.setValue(atCode);
				whenFilterItem.addNormal(filterItem);
				filterItems.add(whenFilterItem);
			}
			// 条件支持只支持whenFilterItem对象
			for (int i = 5; i < args.length; i++) {
				if (!(args[i] instanceof WhenFilterItem)) {
					throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"),
							ResManager.loadKDString("指定了无效的条件参数，请检查格式或字段编码", "ScriptBuiltinExtHelper_53", "fi-bcm-computing")));
				}

				WhenFilterItem whenFilterItem = (WhenFilterItem) args[i];

				Optional<NormalFilterItem> first = whenFilterItem.getNormals().stream().filter(normal -> SysDimensionEnum.AuditTrail.getNumber().equals(normal.getCol()) || SysDimensionEnum.AuditTrail.getShortnumber().equals(normal.getCol())).findFirst();
				if (!first.isPresent()) {
					whenFilterItem.addATNormal(atCode);
				}
				filterItems.add(whenFilterItem);
			}

			// 检查过滤字段
			Map<String, Set<String>> ctxDimMap = checkDimFilter(outline, filterItems, srcExtendModel, tarExtendModel);

			Map<String, String[]> dimNumMap = new HashMap<>(16);
			Map<String, String> dimQcpMap = new HashMap<>(16);
			for (Map.Entry<String, Set<String>> entry : ctxDimMap.entrySet()) {
				dimNumMap.put(entry.getKey(), entry.getValue().toArray(new String[0]));
				dimQcpMap.put(entry.getKey(), "in");
			}

			// 查询获取源模型数据
			QFilter qf = null;
			boolean existSpecial = false;
			// Conditions inside one WhenFilterItem are ANDed by getQFilterByWhenFilterItem and
			// different items are ORed here; qf stays null when no item yields a filter.
			for (WhenFilterItem filterItem : filterItems) {
				if (filterItem.getNormals().size() > 0) {
					QFilter otherFilter = getQFilterByWhenFilterItem(filterItem, srcExtendModel);
					if (otherFilter != null) {
						if (qf == null) {
							qf = otherFilter;
						} else {
							qf.or(otherFilter);
						}
					}
				}

				if (!existSpecial) {
					existSpecial = filterItem.getSpecials().size() > 0;
				}

			}

			QueryCommand srcQueryCommand = getQueryCommand(outline, srcExtendModel, qf, "", "", dimNumMap, dimQcpMap);
			EDResultSet srcResultSet = ExtDataServiceHelper.queryData(srcQueryCommand);


			// 查询目标模型数据，不指定条件，基于源模型保存
			ExtendResultSet tarResultSet = getExtendModel(tarCode, outline, new XDMScopeInfo(), atCode);

			List<List<Object>> ins = new ArrayList<>();

			// 包含特殊条件：条件内为and关系，条件间为or关系
			if (existSpecial) {
				//转换为pair列表数组，
				List<List<Pair<String, String>>> pairList = new ArrayList<>();
				for (WhenFilterItem filterItem : filterItems) {
					if (filterItem.getSpecials().size() > 0) {
						List<Pair<String, String>> itemlist = new ArrayList<>(10);
						for (SpecialFilterItem special : filterItem.getSpecials()) {
							String srcCol = special.getSrcCol();
							String tarCol = special.getTarCol();
							itemlist.add(Pair.onePair(srcCol, tarCol));
						}
						pairList.add(itemlist);
					}
				}

				Map<Long, Map<String, Object>> updateRows = new HashMap<>();
				// 遍历源数据实体中符合过滤条件的数据实体
				Set<Long> srcIds = new HashSet<>();
				//遍历目标实体中的数据
				int tarSize = 0;
				// Compares each source row with each target row for every condition group, so the
				// work grows with source rows times target rows; a pair matches when any group has
				// all its column pairs equal.
				for (EDRow src : srcResultSet.getRows()) {
					for (EDRow tar : tarResultSet) {
						List<Boolean> exists = new ArrayList<>(10);
						//AND OR 关系
						for (List<Pair<String, String>> pairs : pairList) {
							//And关系必须都满足，一个不满足则跳过其余比较
							boolean exist = true;
							for (Pair<String, String> pair : pairs) {
								if (exist) {
									String srcCol = pair.p1;
									String tarCol = pair.p2;
									Object srcValue = src.getOriginalValue(srcCol);
									Object tarValue = tar.getOriginalValue(tarCol);

									// A null target matches only a null source; numbers compare by
									// compareTo, so 1.0 equals 1.00; dates by compareTo; strings
									// after trimming; other source values match only when both are
									// null.
									if (tarValue == null) {
										exist = srcValue == null;
									} else if (srcValue instanceof BigDecimal) {
										exist = ((BigDecimal) srcValue).compareTo((BigDecimal) tarValue) == 0;
									} else if (srcValue instanceof Date) {
										exist = ((Date) srcValue).compareTo((Date) tarValue) == 0;

									} else if (srcValue instanceof String) {
										exist = srcValue.toString().trim().equals(tarValue.toString().trim());
									} else {
										exist = (srcValue == null && tarValue == null);
									}
								}
							}
							exists.add(exist);
						}

						if (exists.contains(Boolean.TRUE)) {
							srcIds.add(src.getPkId());
							// The first matching source row fixes a target row's new values; later
							// matches for the same target are ignored.
							if (!updateRows.containsKey(tar.getPkId())) {
								Map<String, Object> valueMap = new HashMap<>(8);
								IntStream.range(0, tarCols.size()).forEach(index -> valueMap.put(tarCols.get(index), src.getOriginalValue(srcCols.get(index))));
								updateRows.put(tar.getPkId(), valueMap);
							}
						}
					}
				}

				// The number of distinct matched source rows must equal the number of target rows,
				// otherwise nothing is saved.
				if (srcIds.size() != tarResultSet.getEdResultSet().getRows().length) {
					throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"),
							ResManager.loadKDString("筛选条件下源和目标数量不一致无法复制", "ScriptBuiltinExtHelper_58", "fi-bcm-computing")));
				}
				tarResultSet.setUpdateValues(updateRows);
				tarResultSet.save();
			} else {
				srcResultSet.iteratorRows(row -> {
					tarResultSet.getEdResultSet().getMetaData().getColMetaDatas();
					List<Object> values = new ArrayList<>(tarCols.size());
					// Only source columns present in the row are taken; a missing one shortens the
					// list, and getSaveCommand then rejects the row for a count mismatch.
					for (String col : srcCols) {
						int colIndex = row.getMetaData().getColIndex(col);
						if (colIndex >= 0) {
							values.add(row.getOriginalValue(col));
						}
					}
					ins.add(values);
				});

				SaveCommand old = null;
				int ind = 0;
				// The first row's command becomes the accumulator and later rows are merged into
				// it; since it is passed as old, pending inserts repeating a later row's unique
				// values are dropped first.
				for (List<Object> in : ins) {
					SaveCommand saveCommand = getSaveCommand(outline, tarColStr, in.toArray(), tarResultSet, false, old);
					if (ind == 0) {
						old = saveCommand;
					} else {
						SaveCommand saveCommand1 = getSaveCommand(outline, tarColStr, in.toArray(), tarResultSet, false, old);
						if (old != null) {
							old.getUpdateValues().putAll(saveCommand1.getUpdateValues());
							old.getValue().addAll(saveCommand1.getValue());
						}
					}
					ind++;
				}
				if (ins.size() > 0) {
					save(outline, old);
				}
			}

		} else {
			throw new BizRuleException(String.format(ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s", "ScriptBuiltinExtHelper_47", "fi-bcm-computing"),
					ResManager.loadKDString("指定了无效的目标审计线索", "ScriptBuiltinExtHelper_48", "fi-bcm-computing")));
		}
	}

	private static Map<String, Set<String>> checkDimFilter(IOutline outline,
			List<WhenFilterItem> filterItems, ExtendsModel srcExtendModel,
			ExtendsModel tarExtendModel) {
		// Returns, for every context dimension and the audit trail, the member set the source
		// query must use. "=" conditions give one value and "in" conditions their values, a later
		// condition on the same dimension replacing an earlier one; context dimensions not named
		// keep the context value. Column-to-column conditions may not use these dimensions and
		// must otherwise name fields of both models; only scope-item dimensions are limited to one
		// value.
		Map<String, Set<String>> result = new HashMap<>();
		//支持上下文及审计线索维度作为条件设置
		Set<String> ctxDims = new HashSet<>(outline.getComputingContext().getScopeItems().keySet());
		ctxDims.add(DimTypesEnum.AUDITTRIAL.getNumber());
		for (WhenFilterItem filterItem : filterItems) {
			List<NormalFilterItem> normals = filterItem.getNormals();
			for (NormalFilterItem normal : normals) {
				if (ctxDims.contains(normal.getCol())) {
					result.putIfAbsent(normal.getCol(), new HashSet<>());
					result.put(normal.getCol(),
							"=".equals(normal.getCondition()) ? Collections.singleton(normal.getValue()) : new HashSet<>(normal.getValues()));
				}
			}
			for (SpecialFilterItem special : filterItem.getSpecials()) {
				if (ctxDims.contains(special.getSrcCol()) || ctxDims.contains(special.getTarCol())) {
					throw new BizRuleException(String.format(
							ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s",
									"ScriptBuiltinExtHelper_47", "fi-bcm-computing",
									new Object[0]),
							ResManager.loadKDString("暂不支持上下文及审计线索维度作为源和目标同时筛选的条件",
									"ScriptBuiltinExtHelper_55", "fi-bcm-computing",
									new Object[0])));
				}

				// A non-context source column must be a field of the source model and its target
				// column a field of the target model.
				if (!ctxDims.contains(special.getSrcCol()) && (srcExtendModel.getFieldEntryByNumber(special.getSrcCol()) == null
						|| null == tarExtendModel.getFieldEntryByNumber(special.getTarCol()))) {
					throw new BizRuleException(String.format(
							ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s",
									"ScriptBuiltinExtHelper_47", "fi-bcm-computing",
									new Object[0]),
							ResManager.loadKDString("指定了无效的条件参数，请检查格式或字段编码", "ScriptBuiltinExtHelper_53", "fi-bcm-computing",
									new Object[0])));
				}
			}
		}

		for (Map.Entry<String, Pair<Long, String>> scopeItem : outline.getComputingContext().getScopeItems().entrySet()) {
			if (!result.containsKey(scopeItem.getKey())) {
				result.put(scopeItem.getKey(), Collections.singleton(scopeItem.getValue().p2));
			} else {
				if (result.get(scopeItem.getKey()).size() > 1) {
					throw new BizRuleException(String.format(
							ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s",
									"ScriptBuiltinExtHelper_47", "fi-bcm-computing",
									new Object[0]),
							ResManager.loadKDString("暂不支持指定多个上下文维度值", "ScriptBuiltinExtHelper_54", "fi-bcm-computing",
									new Object[0])));
				}
			}
		}
		return result;
	}

	private static QFilter getQFilterByWhenFilterItem(
			WhenFilterItem whenFilterItem, ExtendsModel extendsModel) {
		// ANDs the item's conditions into one QFilter on the source model's columns: an extend
		// field's mapped column or the lowercase dimension number, with values converted by
		// transferValue. A column that is not in the model is skipped when it is one of
		// MODEL_DEFAULT_DIMS and rejected otherwise; returns null when nothing was added.
		QFilter finalFilter = null;
		for (NormalFilterItem normal : whenFilterItem.getNormals()) {
			FieldEntry fieldEntry = extendsModel.getFieldEntryByNumber(normal.getCol());
			if (fieldEntry != null) {
				String col;
				if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
					col = fieldEntry.getExtField().getMapped();
				} else {
					col = fieldEntry.getDimension().getNumber().toLowerCase();
				}
				Object value;
				if ("=".equals(normal.getCondition())) {
					value = transferValue(fieldEntry, normal.getValue());
				} else {
					value = transferValues(normal.getValues(), fieldEntry);
				}
				if (finalFilter == null) {
					finalFilter = new QFilter(col, normal.getCondition(), value);
				} else {
					finalFilter.and(col, normal.getCondition(), value);
				}
			}else {
				if(!MODEL_DEFAULT_DIMS.contains(normal.getCol())){
					throw new BizRuleException(String.format(
							ResManager.loadKDString("函数xCopy(目标审计线索编码,目标拓展数据模型编码,目标拓展数据模型的字段,来源拓展数据模型编码,来源拓展数据模型的字段,[从源模型取数条件表达式])， %s",
									"ScriptBuiltinExtHelper_47", "fi-bcm-computing",
									new Object[0]),
							ResManager.loadKDString("指定了无效的条件参数，请检查格式或字段编码", "ScriptBuiltinExtHelper_53", "fi-bcm-computing",
									new Object[0])));
				}
			}
		}
		return finalFilter;
	}

	private static List<Object> transferValues(List<String> values, FieldEntry fieldEntry) {
		// Converts each value with transferValue, keeping order.
		return values.stream().map(val -> transferValue(fieldEntry, val))
				.collect(Collectors.toList());
	}

	private static Object transferValue(FieldEntry fieldEntry, String val) {
		// Dates parse with DateTimeUtils.parseStrDate, then yyyy/MM/dd; numbers scale to 15 places
		// with half-up rounding; a value that fails either becomes null; text and dimension values
		// pass unchanged.
		if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
			String mapped = fieldEntry.getExtField().getMapped();
			if (mapped.contains("dateext")) {
				try {
					return DateTimeUtils.parseStrDate(val);
				} catch (ParseException e) {
					try {
						SimpleDateFormat sp = new SimpleDateFormat("yyyy/MM/dd");
						return sp.parse(val);
					} catch (ParseException ex) {
						return null;
					}
				}
			} else if (mapped.contains("numext")) {
				try {
					return new BigDecimal(val).setScale(15, RoundingMode.HALF_UP);
				} catch (Exception e) {
					return null;
				}
			}else {
				return val;
			}
		} else {
			return val;
		}
	}
}
