package kd.fi.bcm.business.bizrule.extendscript.util;

import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendRow;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EDSortInfo;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MethodParamsValidator;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.util.ScriptBuiltinHelper;
import kd.fi.bcm.spread.domain.view.builder.extend.SortInfo;

public class ScriptBuiltinExtHelper {

    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ScriptBuiltinExtHelper.class);

    private static final String IN = "in";

    private static final String NOTIN = "not in";

    private static final String NOTLIKE = "not like";

    private static final String LIKE = "like";

    private static final int scale = 15;

    private static final String OPERATORSTR = "[+\\-*/=]";

    private static final Pattern WHEN_EQUAL_PATTERN = Pattern.compile("s\\.[^.=]*=");

    private static final Pattern WHEN_IN_PATTERN = Pattern.compile("s\\.[^.=]*\\.in\\(.*\\)");

    private static final Pattern WHEN_SPECIAL_PATTERN = Pattern.compile("[ts]\\.[^.=]*=\\s*[ts]\\.[^.=]*");

    private static final Set<String> compareConditions = Sets.newHashSet(new String[]{"<=", "<", ">", ">="});

    private static final int ALLOW_IN_MAX_AMOUNT = 500000;

    private static final Set<String> MODEL_DEFAULT_DIMS = new HashSet<>(Arrays.asList(new String[]{SysDimensionEnum.Entity.getNumber(),
            SysDimensionEnum.Scenario.getNumber(), SysDimensionEnum.Year.getNumber(),
            SysDimensionEnum.Period.getNumber(), SysDimensionEnum.Currency.getNumber(),
            SysDimensionEnum.Process.getNumber(), SysDimensionEnum.AuditTrail.getNumber()}));

    /**
     * The parameter type from MethodParamsValidator selects one of eight argument layouts,
     * described in the case comments. When only a sort field is given, the sort defaults to "D".
     * An explicit sort type must be "A" or "D".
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
        // An unknown model number in any layout ends here with the same error.
        if (extendsModel == null){
            throw new BizRuleException(ResManager.loadKDString("getXDMSet函数参数中指定的拓展数据模型编码无效。","ScriptBuiltinExtHelper_2",
                    "fi-bcm-business", new Object[0]));
        }
        // Equity-group models are rejected before any query is built.
        if (ExtendDimGroupType.getEnumByIndex(extendsModel.getExtendsGroupType()) == ExtendDimGroupType.EQUITY ){
            throw new BizRuleException(String.format(ResManager.loadKDString("%s方法仅适用于非权益底稿数据模型","ScriptBuiltinExtHelper_52",
                            "fi-bcm-business", new Object[0]),"getXDMSet"));
        }
        // Dimension-string layouts turn each parsed pair into an exact "in" match on one member.
        // Scope-info layouts build a filter instead and fill both maps.
        if (type == 0 || type == 6){
            Map<String, String> dimMap = BizRuleUtil.parseDimStr(outline.getModelNum(),dimStr);
            for (Map.Entry<String, String> entry : dimMap.entrySet()) {
                dimNumMap.put(entry.getKey(), new String[]{entry.getValue()});
                dimQcpMap.put(entry.getKey(), IN);
            }
        } else {
            qf = addXdmScopeFilter(extendsModel,xdmScopeInfo,outline,dimNumMap,dimQcpMap);
        }

        QueryCommand queryCommand = getQueryCommand(outline, extendsModel, qf, orderBy, orderType, dimNumMap, dimQcpMap);
        EDResultSet edResultSet = ExtDataServiceHelper.queryData(queryCommand);
        return new ExtendResultSet(queryCommand, extendsModel, edResultSet);


    }

    /**
     * This fails when the model lacks any dimension named in dimNumMap. The name comes back from
     * checkDim.
     */
    private static QueryCommand getQueryCommand(IOutline outline, ExtendsModel extendsModel, QFilter qf,String orderBy, String orderType, Map<String, String[]> dimNumMap, Map<String, String> dimQcpMap) {
        String dim = ExtendService.checkDim(extendsModel, dimNumMap.keySet());
        if (StringUtils.isNotEmpty(dim)) {
            throw new BizRuleException(String.format(ResManager.loadKDString("%1$s 拓展数据模型不包含%2$s维度字段。", "ScriptBuiltinExtHelper_4",
                            "fi-bcm-business", new Object[0]),
                    extendsModel.getNumber(), dim));
        }

        // "ATTotal" is passed to getQueryParams as the default audit trail value.
        String defaultAudit = "ATTotal";
        getQueryParams(outline, dimNumMap, dimQcpMap, defaultAudit);

        QueryCommand queryCommand = ExtendService.getQueryCommand(extendsModel, dimNumMap, dimQcpMap,outline,qf);

        if (StringUtils.isNotEmpty(orderBy)) {
            List<ExtFieldEntry> extFieldEntry = extendsModel.getExtFieldEntry();
            // Only extended fields whose mapped column contains "numext" may be used for sorting.
            // Any other field, or an unknown field name, is rejected.
            Optional<ExtFieldEntry> first = extFieldEntry.stream()
                    .filter(fieldEntry -> fieldEntry.getExtField().getNumber().equals(orderBy.trim()) && fieldEntry.getExtField().getMapped().contains("numext"))
                    .findFirst();
            if (!first.isPresent()){
                throw new BizRuleException(ResManager.loadKDString("getXDMSet只能指定数据类型是默认、货币、数值或比例作为排序字段。", "ScriptBuiltinExtHelper_41",
                        "fi-bcm-business", new Object[0]));
            }

            EDSortInfo esi = new EDSortInfo();
            // Only "A" sorts ascending. Every other value sorts descending.
            SortInfo sortInfo = new SortInfo(orderBy, orderType.equals("A") ? SortInfo.SortType.ASC : SortInfo.SortType.DESC);
            esi.setSortInfos(Collections.singletonList(sortInfo));
            queryCommand.setSortInfo(esi);
            queryCommand.setSortInfo(esi);
        }
        return queryCommand;
    }


    /**
     * This maps each extended model number to the dimensions it shares with dimNumbers. Entity is
     * always excluded, and the column order of the result set is kept. When several result sets
     * share a model number, only the first one's metadata is used.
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
        // Scope items serve two purposes. They can stand in for target dimensions missing from a
        // row's combination, and they are passed to the log builder.
        Map<String, Pair<Long, String>> scopeItems = outline.getComputingContext().getScopeItems();
        Object ruleId = args.get("ruleid");
        List<DynamicObject> logs = new LinkedList<>();
        // Result sets and dimNumMapList are read by the same index, so both lists must have the
        // same length and order. The count restarts at 0 for each result set.
        IntStream.range(0, extendResultSetList.size()).forEach(ind -> {
            int count = 0;
            ExtendResultSet extendResultSet = extendResultSetList.get(ind);
            Map<String, String> dimNumMap = dimNumMapList.get(ind);
            String extendModelNum = extendResultSet.getExtendsModel().getNumber();
            //缓存需要的维度数据
            Map<Long, DynamicObject> entityMap = new HashMap<>(16);
            // All primary keys of the result set are collected so that their dimension fields can
            // be loaded in one query, instead of one query per row.
            List<Long> ids = new ArrayList<>(10);
            for (EDRow row : extendResultSet.getEdResultSet().getRows()) {
                ids.addAll(((ExtendRow)row).getPkIds());
            }
            //维度
            String extendEntity = ExtendDimGroupType.COMMON.getIndex().equals(extendResultSet.getExtendsModel().getExtendsGroupType()) ? "bcm_extenddata" : "bcm_extenddata_bus";
            String dimFields = "process,scenario,year,period,entity,currency,audittrail";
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
                    // Values already in the target map win over the row. A row value is used only
                    // when the dimension is still absent and the value is not empty.
                    for (String dim : extendModelDimMap.get(extendModelNum)) {
                        if (!templateMap.containsKey(dim)) {
                            int colIndex = row.getMetaData().getColIndex(dim);
                            String colValue = (String) values.get(colIndex);
                            if (StringUtils.isNotEmpty(colValue)) {
                                templateMap.put(dim,colValue);
                            }
                        }
                    }

                    // This check runs only for the first row written for each result set, and only
                    // when the combination size differs from dimNumbers.size() minus 6. With 12
                    // target dimensions, for example, it is skipped only when the combination
                    // holds exactly 6 entries. Every target dimension must then be found either
                    // among the scope items or in the combination.
                    if (dimNumbers.size() - 6 != templateMap.size() && count == 0){
                        Set<String> targetNames = templateMap.keySet();
                        dimNumbers.forEach(dimNumber -> {
                            // 目标维度既不在范围成员中也不在组合中时抛出异常
                            if (!scopeItems.containsKey(dimNumber) && !targetNames.contains(dimNumber)){
                                throw new BizRuleException(ResManager.loadKDString("目标维度组合缺失维度。","ScriptBuiltinExtHelper_11", "fi-bcm-business", new Object[0]));
                            }
                        });
                    }



                    // The expression has the form "dim@member,dim@member=value". An example is
                    // "Account@A1,Product@P1=100". Dimensions appear in the map's iteration order,
                    // with no comma after the last one.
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
                    // The sum field is required for every row that is written. Without it the
                    // whole call fails.
                    if (StringUtils.isEmpty(extendResultSet.getColSumSetNumber())){
                        throw new BizRuleException(ResManager.loadKDString("缺少合计字段。","ScriptBuiltinExtHelper_12",
                                "fi-bcm-business", new Object[0]));
                    }
                    int colIndex = row.getMetaData().getColIndex(extendResultSet.getColSumSetNumber());
                    // When the sum column is not in the row metadata, the index is -1 and the
                    // expression is added without an "=value" part.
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
        // This builds one bcm_extendsynlog record per result row. It holds one entry per primary
        // key, storing the member id of each of the seven dimensions.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_extendsynlog");
        ExtendsModel extendsModel = extendResultSet.getExtendsModel();
        long modelId = extendsModel.getModelId();
        String modelNum = MemberReader.findModelNumberById(modelId);
        Long bizRuleId = LongUtil.toLong(ruleId);
        long extendModelId = extendsModel.getId();
        // The full dimension string combines the target members with the scope items, and the same
        // value is stored and queued for deletion.
        String targetDimsStr = getTotalDimStr(targetDimMap, modelId, scopeItems);
        // 得到拓展字段id
        Optional<ExtFieldEntry> optional = extendsModel.getExtFieldEntry().stream().filter(ext -> ext.getExtField().getNumber().equals(extendResultSet.getColSumSetNumber())).findFirst();
        // When the sum field is not one of the model's extended fields, nothing is logged. The
        // dimension string is then also not added to deleteDimStrList.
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
                    // For a process in PARENT_JOURNAL_BPS, or one whose parent is EJE, the org
                    // number is cut at the first underscore before lookup. For example, "E01_X" is
                    // looked up as "E01". The org is set only while handling the process
                    // dimension, so process must stay in the dimension list.
                    if (ScriptBuiltinHelper.PARENT_JOURNAL_BPS.contains(mem.getNumber()) || (mem.getParent() != IDNumberTreeNode.NotFoundTreeNode && "EJE".equals(mem.getParent().getNumber()))) {
                        object.set("org", MemberReader.findMemberByNumber(modelNum, SysDimensionEnum.Entity.getNumber(), entity.getString("org").split("_")[0]).getId());
                    } else {
                        object.set("org", MemberReader.findMemberByNumber(modelNum, SysDimensionEnum.Entity.getNumber(), entity.getString("org")).getId());
                    }
                } else {
                    // Non-process dimensions are looked up under the dimension number that
                    // corresponds to the lowercase field name.
                    mem = MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.getNumberByLowercaseNumber(dim), entity.getString(dim));
                }
                object.set(dim, mem.getId());
            }
            // Money is read at the same position as the primary key, so moneys must hold at least
            // as many entries as pkIds. The seq field records that position, starting at 0.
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
        // Every logged combination is also recorded for deletion, in the same order as the logs.
        deleteDimStrList.add(targetDimsStr);
        logs.add(dynamicObject);
    }


}
