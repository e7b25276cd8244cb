/*
 * Turns a consolidation scheme's dimension mappings into query filters for data integration.
 * getParamMap resolves the scenario, year, period, currency and entity ids to member numbers and
 * finds the simple dimension mappings whose target dimension is among them. For each such mapping
 * it loads the member mappings, and a row whose target member equals the input member is turned by
 * addParamMap into a CellFilterInfo carrying an SQL fragment, bind values and a parameter key.
 * Keys are numbered per source dimension through the shared paramKeyIndex counter, and
 * fillSchemeParams then adds the scheme's own default parameters under a separate key.
 * getOtherDimFilter works from the source side instead and, through addBcmImportParamMap, yields
 * SQL-only cells for source dimensions whose input value is null.
 */
package kd.fi.bcm.business.integration.di.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.FieldInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.integration.di.model.CellFilterInfo;
import kd.fi.bcm.business.integration.di.model.DimMappingFilter;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 数据集成工具类
 */
public class DIImportDataUtil {


    /**
     * Prefix of every generated parameter key; the source dimension number and its running index
     * follow, so the third key of dimension "account" is param_account2.
     */
    private static final String PRE_PARAM = "param_";
    /**
     * Result-map key under which fillSchemeParams stores the scheme's default parameters, kept
     * apart from the target-dimension keys.
     */
    private static final String SCHEME_PARAM = "schemeparam";

    /**
     * Wildcard member number: a member row mapping it on both sides acts as a catch-all, and a
     * source range starting with it is skipped by addParamMap.
     */
    private static final String ALL = "*";

    /**
     * 获取条件参数
     *
     * @param scheme                     映射方案id
     * @param modelId                    模型id
     * @param scenarioId                 场景id
     * @param yearId                     年id
     * @param periodId                   期间id
     * @param currencyId                 币别id
     * @param orgId                      组织id
     * @return 条件参数
     */
    public static Map<String, List<DimMappingFilter>> getParamMap(DynamicObject scheme, Long modelId, Long scenarioId, Long yearId, Long periodId, Long currencyId, Long orgId) {
        long schemeId = scheme.getLong("id");
        // Keyed by dimension number, valued by member number; the currency is absent when its id
        // resolves to no member, so a currency mapping is then never processed.
        Map<String, String> inputParam = getNumberMap(modelId, scenarioId, yearId, periodId, currencyId, orgId);
        Map<String, List<DimMappingFilter>> result = new HashMap<>(16);
        // Only target dimensions present in inputParam and having at least one simple mapping come
        // back; an input year or period dimension without a mapping throws here, before any member
        // mapping is loaded.
        Map<String, List<Tuple<Long, Long, String>>> dimMap = getDimMap(inputParam, schemeId);
        // 累计的源维度的条件数量, 用作参数的key
        Map<String, Integer> paramKeyIndex = new HashMap<>(16);
        // Source dimensions that matched a member row; fillSchemeParams skips scheme parameters
        // with these numbers so the same dimension is not bound twice.
        Set<String> existSrcDim = new HashSet<>(16);
        for (Map.Entry<String, List<Tuple<Long, Long, String>>> entry : dimMap.entrySet()) {
            String targetDim = entry.getKey();
            // 这里目标维度的没有映射的也过滤掉了, 没有目标维度参数但是有映射
            if (entry.getValue() == null || !inputParam.containsKey(targetDim)) {
                continue;
            }
            // One DimMappingFilter per dimension mapping; it collects the cells built from that
            // mapping's member rows.
            List<DimMappingFilter> filters = new ArrayList<>(10);
            for (Tuple<Long, Long, String> tuple : entry.getValue()) {
                QFilter qf = new QFilter("schemeid", "=", schemeId);
                qf.and("dimmapid", "=", tuple.p1);
                // Loads the member-level rows of this dimension mapping; each row has target
                // entries and source entries that may span several source dimensions.
                DynamicObject[] memberMap = BusinessDataServiceHelper.load("bcm_isgroupmap", "id,isgrouptargmapentry.tarmembnumber,isgroupsrcmapentry,isgroupsrcmapentry.scope,isgroupsrcmapentry.srcmembnumber,isgroupsrcmapentry.srcdimension", new QFilter[]{qf});
                boolean haveAll = false;
                boolean haveFind = false;
                DimMappingFilter dimMappingFilter = new DimMappingFilter();
                for (DynamicObject dynamicObject : memberMap) {
                    // 成员映射定位
                    String targetNumber = dynamicObject.getDynamicObjectCollection("isgrouptargmapentry").get(0).getString("tarmembnumber");
                    // Keeps only the source entries of this mapping's source dimension; the
                    // removal edits the loaded row's collection in place.
                    DynamicObjectCollection srcMapEntry = getSrcMapEntry(dynamicObject, tuple.p2);
                    // The input member is compared with the first target entry only; every
                    // matching row adds its own cell to the same filter.
                    if (inputParam.get(targetDim).equals(targetNumber)) {
                        addParamMap(dimMappingFilter, paramKeyIndex, tuple.p3, targetDim, srcMapEntry);
                        haveFind = true;
                        // Recorded even when addParamMap skips a wildcard source, so the scheme
                        // default for that source dimension is then also suppressed.
                        existSrcDim.add(tuple.p3);
                    }
                    // A row mapping '*' to '*' is only used after all rows are checked and only if
                    // none matched exactly; srcMapEntry.get(0) needs at least one source entry for
                    // this dimension.
                    if (ALL.equals(targetNumber) && ALL.equals(srcMapEntry.get(0).getString("srcmembnumber"))) {
                        haveAll = true;
                    }
                }
                if (!haveFind && haveAll) {
                    // Fallback passes the input member itself through as an equality on the source
                    // dimension, e.g. period P03 with only a '*' row gives param_<srcDim>n = P03.
                    addParamMap(dimMappingFilter, paramKeyIndex, tuple.p3, targetDim, inputParam.get(targetDim));
                    existSrcDim.add(tuple.p3);
                }
                // The filter stays empty when no row produced a cell, for instance when the only
                // match had a wildcard source.
                if (!dimMappingFilter.isEmpty()) {
                    filters.add(dimMappingFilter);
                }
            }
            if (!filters.isEmpty()) {
                result.put(targetDim, filters);
            }
        }
        // 填充方案中显示的参数
        fillSchemeParams(existSrcDim, result, paramKeyIndex, scheme);
        // Targets without a usable filter are absent, while the schemeparam entry is put by
        // fillSchemeParams even when its list is empty.
        return result;
    }

    /**
     * 获取输入参数中未填值的源维度的过滤条件
     */
    public static Map<String, List<DimMappingFilter>> getOtherDimFilter(Long schemeId, Map<String, String> inputParam, long srcModelId) {

        Map<String, List<DimMappingFilter>> result = new HashMap<>(16);
        // Keys are input parameter names taken as source dimension numbers, each with the simple
        // mappings whose source dimension resolves to it.
        Map<String, List<Tuple<Long, Long, String>>> srcdimMap = getSrcDimMap(inputParam, schemeId, srcModelId);
        for (Map.Entry<String, List<Tuple<Long, Long, String>>> entry : srcdimMap.entrySet()) {
            String srcDim = entry.getKey();
            // 这里源维度没有映射的也过滤掉了
            if (entry.getValue() == null || !inputParam.containsKey(srcDim)) {
                continue;
            }
            List<DimMappingFilter> filters = new ArrayList<>(10);
            for (Tuple<Long, Long, String> tuple : entry.getValue()) {
                QFilter qf = new QFilter("schemeid", "=", schemeId);
                qf.and("dimmapid", "=", tuple.p1);
                DynamicObject[] memberMap = BusinessDataServiceHelper.load("bcm_isgroupmap", "id,isgrouptargmapentry.tarmembnumber,isgroupsrcmapentry,isgroupsrcmapentry.scope,isgroupsrcmapentry.srcmembnumber,isgroupsrcmapentry.srcdimension", new QFilter[]{qf});
                DimMappingFilter dimMappingFilter = new DimMappingFilter();
                for (DynamicObject dynamicObject : memberMap) {
                    // 成员映射定位
                    DynamicObjectCollection srcMapEntry = getSrcMapEntry(dynamicObject, tuple.p2);
                    // Only a source dimension given with a null value gets cells; every member row
                    // of the mapping then adds one SQL-only cell with an empty target dimension.
                    if (inputParam.get(srcDim) == null) {
                        addBcmImportParamMap(dimMappingFilter, tuple.p3, "", srcMapEntry);
                    }
                }
                if (!dimMappingFilter.isEmpty()) {
                    filters.add(dimMappingFilter);
                }
            }
            if (!filters.isEmpty()) {
                result.put(srcDim, filters);
            }
        }
        return result;
    }

    /**
     * 获取简单映射中在输入参数里出现的源维度及其映射
     */
    @SuppressWarnings("unchecked")
    private static Map<String, List<Tuple<Long, Long, String>>> getSrcDimMap(Map<String, String> inputParam, long schemeId, long srcModelId) {
        // Maps the lowercase form of each model dimension number back to its stored form, so a
        // mapping's source dimension number can be matched to the input keys.
        Map<String, String> lowercaseMap = getLowerCaseMap(srcModelId);
        //筛选的是简单映射
        QFilter qf = new QFilter("scheme", "=", schemeId);
        qf.and("mappedtype", "=", DimMappTypeEnum.SIMPLE.getCode());
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isdimmap", "id,isdimmaptargentry.tagdimension,isdimmapsrcentry.srcdimension", new QFilter[]{qf});
        Map<String, List<Tuple<Long, Long, String>>> dimMap = new HashMap<>();
        // Seeding every input key with null lets containsKey test for input dimensions; keys still
        // null at the end are dropped.
        inputParam.keySet().forEach(k -> dimMap.put(k, null));
        for (DynamicObject dynamicObject : load) {
            // 源维度
            DynamicObjectCollection srcentrys = dynamicObject.getDynamicObjectCollection("isdimmapsrcentry");
            String srcDim = DIIntegrationUtil.getBaseEntListNumberById(srcentrys.get(0).getLong("srcdimension_id"));
            // The lookup uses the returned number as is, so it must already be lowercase to hit;
            // an unmatched number falls back to an empty key.
            srcDim = lowercaseMap.getOrDefault(srcDim, "");

            if (dimMap.containsKey(srcDim)) {
                srcentrys = dynamicObject.getDynamicObjectCollection("isdimmapsrcentry");
                long srcdimensionId = srcentrys.get(0).getLong("srcdimension_id");
                // The source dimension number is read from bcm_isbaseentlist and stored as the
                // tuple's third value: (dimension mapping id, source dimension id, source
                // dimension number).
                DynamicObject baseEnt = BusinessDataServiceHelper.loadSingle(srcdimensionId, "bcm_isbaseentlist", "id,number");
                dimMap.computeIfAbsent(srcDim, l -> new ArrayList<>(10));
                List<Tuple<Long, Long, String>> list = dimMap.get(srcDim);
                list.add(Tuple.create(dynamicObject.getLong("id"), srcdimensionId, baseEnt.getString("number")));
            }
        }
        Map<String, List<Tuple<Long, Long, String>>> resDimMap = new HashMap<>();
        // Unlike getDimMap, input dimensions without a mapping are dropped silently, with no year
        // or period check.
        dimMap.forEach((k, v) -> {
            if (v != null) {
                resDimMap.put(k, v);
            }
        });
        return resDimMap;
    }
    /**
     * Dimension numbers come from MemberReader for the model; if two numbers differ only by case,
     * the later one in iteration order keeps the lowercase key.
     */
    public static Map<String, String> getLowerCaseMap(long modelId) {
        Map<String, String> dimMap = MemberReader.getDimNumberMapNameById(modelId);
        Map<String, String> lowercaseMap = new HashMap<>(dimMap.size());
        dimMap.forEach((key, value) -> lowercaseMap.put(key.toLowerCase(), key));
        return lowercaseMap;
    }

    /**
     * Builds a CellFilterInfo holding only the scope type, an SQL predicate fragment and its bind
     * values, without member text, symbol or parameter key. The scope of the first source entry
     * picks the operator: 1 =, 2 between, 3 like, 4 in, 5 <>, 6 not between, 7 not like, 8 not in;
     * any other scope leaves the SQL unset but still adds the cell. Scopes 2 and 6 read the second
     * entry as the upper bound, so they need at least two entries.
     */
    @SuppressWarnings("unchecked")
    private static void addBcmImportParamMap(DimMappingFilter dimMappingFilter, String srcDim, String targetDim,
                                             DynamicObjectCollection srcMapEntry) {
        CellFilterInfo info = new CellFilterInfo();
        info.setSrcDim(srcDim);
        info.setTargetDim(targetDim);
        int scope = srcMapEntry.get(0).getInt("scope");
        String firstMember = srcMapEntry.get(0).getString("srcmembnumber");
        info.setType(scope);
        switch (scope) {
            case 1://等于
                info.setSql(" = ?");
                info.addSqlParam(firstMember);
                break;
            case 2://between and
                info.setSql(" between ? and ?");
                info.addSqlParam(firstMember);
                info.addSqlParam(srcMapEntry.get(1).getString("srcmembnumber"));
                break;
            case 3://维度动态模糊查询
                info.setSql(" like ?");
                info.addSqlParam(firstMember);
                break;
            case 4:{
                StringBuilder sb = new StringBuilder();
                StringBuilder sqlSb = new StringBuilder(" in(");
                for (DynamicObject object : srcMapEntry) {
                    sb.append("'").append(object.getString("srcmembnumber")).append("'").append(",");
                    sqlSb.append("?,");
                    info.addSqlParam(object.getString("srcmembnumber"));
                }
                // Replaces the trailing comma with the closing bracket: three members give "
                // in(?,?,?," and then " in(?,?,?)".
                sqlSb.setCharAt(sqlSb.length() - 1, ')');
                info.setSql(sqlSb.toString());
                break;
            }
            case 5:
                info.setSql(" <> ?");
                info.addSqlParam(firstMember);
                break;
            case 6://between and
                // The range is written without brackets, like the between in scope 2.
                info.setSql(" not between ? and ?");
                info.addSqlParam(firstMember);
                info.addSqlParam(srcMapEntry.get(1).getString("srcmembnumber"));
                break;
            case 7://维度动态模糊查询
                info.setSql(" not like ?");
                info.addSqlParam(firstMember);
                break;
            case 8:{
                StringBuilder sb = new StringBuilder();
                StringBuilder sqlSb = new StringBuilder(" not in(");
                for (DynamicObject object : srcMapEntry) {
                    sb.append("'").append(object.getString("srcmembnumber")).append("'").append(",");
                    sqlSb.append("?,");
                    info.addSqlParam(object.getString("srcmembnumber"));
                }
                // Same comma replacement as scope 4, so two members give " not in(?,?)".
                sqlSb.setCharAt(sqlSb.length() - 1, ')');
                info.setSql(sqlSb.toString());
                break;
            }
            default://普通成员
                break;
        }
        dimMappingFilter.addCellInfo(info);
    }

    /**
     * Returns the row's own source entry collection after removing in place every entry whose
     * srcdimension differs from srcDimId, so later reads of that row see only the kept entries.
     */
    private static DynamicObjectCollection getSrcMapEntry(DynamicObject groupMapping, long srcDimId) {
        DynamicObjectCollection srcCol = groupMapping.getDynamicObjectCollection("isgroupsrcmapentry");
        srcCol.removeIf(src -> src.getLong("srcdimension") != srcDimId);
        return srcCol;
    }

    /**
     * Groups the scheme's simple dimension mappings by target dimension number, keeping only
     * targets present in inputParam; each tuple is (dimension mapping id, source dimension id,
     * source dimension number). A year or period input with no mapping raises KDBizException with
     * the localized message, and other unmapped inputs are dropped.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, List<Tuple<Long, Long, String>>> getDimMap(Map<String, String> inputParam, long schemeId) {
        QFilter qf = new QFilter("scheme", "=", schemeId);
        qf.and("mappedtype", "=", DimMappTypeEnum.SIMPLE.getCode());
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isdimmap", "id,isdimmaptargentry.tagdimension,isdimmapsrcentry.srcdimension", new QFilter[]{qf});

        //  维度: 分录id, 源维度分录id, 值
        Map<String, List<Tuple<Long, Long, String>>> dimMap = new HashMap<>();
        inputParam.keySet().forEach(k -> dimMap.put(k, null));
        for (DynamicObject dynamicObject : load) {
            // 目标维度
            DynamicObjectCollection targentrys = dynamicObject.getDynamicObjectCollection("isdimmaptargentry");
            // Only the first target entry is read, so each mapping is grouped under a single
            // target dimension.
            String targetDim = MemberReader.getDimensionNumById(targentrys.get(0).getLong("tagdimension_id"));
            if (dimMap.containsKey(targetDim)) {
                DynamicObjectCollection srcentrys = dynamicObject.getDynamicObjectCollection("isdimmapsrcentry");
                long srcdimensionId = srcentrys.get(0).getLong("srcdimension_id");
                // One extra load per matching mapping, to get the source dimension number.
                DynamicObject baseEnt = BusinessDataServiceHelper.loadSingle(srcdimensionId, "bcm_isbaseentlist", "id,number");
                dimMap.computeIfAbsent(targetDim, l -> new ArrayList<>(10));
                List<Tuple<Long, Long, String>> list = dimMap.get(targetDim);
                list.add(Tuple.create(dynamicObject.getLong("id"), srcdimensionId, baseEnt.getString("number")));
            }
        }
        Map<String, List<Tuple<Long, Long, String>>> resDimMap = new HashMap<>();
        dimMap.forEach((k, v) -> {
            if (v == null) {
                if (DimTypesEnum.YEAR.getNumber().equals(k) || DimTypesEnum.PERIOD.getNumber().equals(k)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("目标维度%s缺少成员映射", "DIExecuteDetailPlugin_0", "fi-bcm-formplugin", new Object[0]), k));
                }
            } else {
                resDimMap.put(k, v);
            }
        });
        return resDimMap;
    }

    /**
     * 获取编号和成员的map
     *
     * @param modelId    模型id
     * @param scenarioId 场景id
     * @param yearId     年id
     * @param periodId   期间id
     * @param currencyId 币别id
     * @param orgId      组织id
     * @return 编号和成员的map
     */
    private static Map<String, String> getNumberMap(Long modelId, Long scenarioId, Long yearId, Long periodId, Long currencyId, Long orgId) {
        // Member lookups use the model number; scenario, year, period and entity results are
        // stored without a not-found check, while currency is checked against NotFoundTreeNode.
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Map<String, String> numberMap = new HashMap<>();
        IDNumberTreeNode scenarioMember = MemberReader.findScenaMemberById(modelNumber, scenarioId);
        numberMap.put(scenarioMember.getDimNumber(), scenarioMember.getNumber());
        IDNumberTreeNode fyMember = MemberReader.findFyMemberById(modelNumber, yearId);
        numberMap.put(fyMember.getDimNumber(), fyMember.getNumber());
        IDNumberTreeNode periodMember = MemberReader.findPeriodMemberById(modelNumber, periodId);
        numberMap.put(periodMember.getDimNumber(), periodMember.getNumber());
        IDNumberTreeNode currencyMember = MemberReader.findCurrencyMemberById(modelNumber, currencyId);
        if (!IDNumberTreeNode.NotFoundTreeNode.equals(currencyMember)) {
            // 可能币别不存在
            numberMap.put(currencyMember.getDimNumber(), currencyMember.getNumber());
        }
        IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(modelNumber, orgId);
        numberMap.put(entityMember.getDimNumber(), entityMember.getNumber());
        return numberMap;
    }

    /**
     * 填充方案中显示的参数
     * @param existSrcDim        已经存在的源维度
     * @param paramMap           结果集map
     * @param paramKeyIndex      参数key的下标
     * @param scheme             方案
     */
    private static void fillSchemeParams(Set<String> existSrcDim, Map<String, List<DimMappingFilter>> paramMap, Map<String, Integer> paramKeyIndex, DynamicObject scheme) {
        // Numeric columns of the scheme's extension table are collected so their defaults bind as
        // numbers; if the table does not exist the set stays empty and every default binds as
        // text.
        String tableName = scheme.getString("extendstable");
        Set<String> unVarCharFields = new HashSet<>(16);
        //收集扩展表中的数值类型字段, 其默认值按数值传参
        if (DB.exitsTable(BCMConstant.DBROUTE, tableName)) {
            List<FieldInfo> fields = DB.getFieldInfo(BCMConstant.DBROUTE, tableName);
            for (FieldInfo field : fields) {
                // Matching is on the exact type string from DB.getFieldInfo; any other spelling
                // counts as non-numeric.
                switch (field.getDataType()) {
                    case "decimal(19,0)":
                    case "decimal(10,0)":
                    case "decimal":
                    case "numeric":
                        unVarCharFields.add(field.getFieldName());
                        break;
                    default:
                        break;
                }
            }
        }

        DynamicObjectCollection entryentity = scheme.getDynamicObjectCollection("entryentity");
        List<DimMappingFilter> filters = new ArrayList<>(10);
        // Each qualifying scheme row becomes its own filter holding one equality cell, with the
        // row's paramname as target dimension.
        for (DynamicObject obj : entryentity) {
            DimMappingFilter filter = new DimMappingFilter();
            String srcParamNumber = obj.getString("srcparamnumber");
            String defaultValue = obj.getString("defaultvalue");
            String paramName = obj.getString("paramname");
            // A row is skipped when its source number already matched a mapping, or when the
            // number or default value is empty.
            if (!existSrcDim.contains(srcParamNumber) && !StringUtils.isEmpty(srcParamNumber) && !StringUtils.isEmpty(defaultValue)) {
                Object value = defaultValue;
                if (unVarCharFields.contains(srcParamNumber)) {
                    // A default of 100 for a numeric column becomes BigDecimal 100; a non-numeric
                    // default here makes the constructor throw NumberFormatException.
                    value  = new BigDecimal(defaultValue);
                }
                // Shares paramKeyIndex with the mapping cells, so a scheme parameter continues
                // that source dimension's key numbering.
                addParamMap(filter, paramKeyIndex, srcParamNumber, paramName, value);
                filters.add(filter);
            }
        }
        paramMap.put(SCHEME_PARAM, filters);
    }


    /**
     * 添加参数
     * @param dimMappingFilter 向map中存放的过滤条件
     * @param paramKeyIndex    key对应的下标
     * @param srcDim           源维度
     * @param targetDim        目标维度
     * @param value            值
     */
    private static void addParamMap(DimMappingFilter dimMappingFilter, Map<String, Integer> paramKeyIndex, String srcDim, String targetDim, Object value) {
        // Builds one equality cell for a literal value and consumes one index of the source
        // dimension: with no prior key for "org" the cell gets param_org0 and the counter becomes
        // 1. The bind value keeps its Java type, so a BigDecimal stays numeric, while the member
        // text and the originalValue under "in" use toString().
        paramKeyIndex.putIfAbsent(srcDim, 0);
        int index = paramKeyIndex.get(srcDim);
        CellFilterInfo info = new CellFilterInfo();
        info.setSrcDim(srcDim);
        info.setTargetDim(targetDim);
        info.setType(1);
        info.setMember(value.toString());
        info.setSymbol("=");
        info.setParamKey(PRE_PARAM + srcDim + index);
        info.setSql(" = ?");
        info.addSqlParam(value);
        Map<String, String> originalValue = new HashMap<>(16);
        originalValue.put("in", value.toString());
        info.setOriginalValue(originalValue);
        index++;
        paramKeyIndex.put(srcDim, index);
        dimMappingFilter.addCellInfo(info);
    }

    /**
     * 生成参数
     *
     * @param dimMappingFilter 向map中放的过滤条件
     * @param paramKeyIndex    key对应的下标
     * @param srcDim           源维度
     * @param targetDim        目标维度
     * @param srcMapEntry      源成员集合
     */
    @SuppressWarnings("unchecked")
    private static void addParamMap(DimMappingFilter dimMappingFilter, Map<String, Integer> paramKeyIndex, String srcDim, String targetDim,
            DynamicObjectCollection srcMapEntry) {
        // Turns a source member range into a cell: the first entry's scope selects the operator,
        // and the member text, symbol, parameter keys, SQL fragment and bind values are set to
        // match. The index advances by the number of keys issued: one for most scopes, two for the
        // between forms, none for an unknown scope.
        CellFilterInfo info = new CellFilterInfo();
        info.setSrcDim(srcDim);
        info.setTargetDim(targetDim);
        int scope = srcMapEntry.get(0).getInt("scope");
        String firstMember = srcMapEntry.get(0).getString("srcmembnumber");
        // 未指明的先忽略
        if (ALL.equals(firstMember)) {
            // Returning here leaves paramKeyIndex untouched and adds no cell.
            return;
        }
        info.setType(scope);
        paramKeyIndex.putIfAbsent(srcDim, 0);
        int index = paramKeyIndex.get(srcDim);
        switch (scope) {
            case 1://等于
                info.setMember(firstMember);
                info.setSymbol("=");
                info.setParamKey(PRE_PARAM + srcDim + index);
                info.setSql(" = ?");
                info.addSqlParam(firstMember);
                index++;
                break;
            case 2://between and
                info.setMemberPair(Pair.onePair(firstMember, srcMapEntry.get(1).getString("srcmembnumber")));
                info.setSymbolPair(Pair.onePair(">=", "<="));
                // Between issues two keys: at index 0 they are param_<srcDim>0 and
                // param_<srcDim>1, and the next cell starts at 2.
                info.setParamKeyPair(Pair.onePair(PRE_PARAM + srcDim + index, PRE_PARAM + srcDim + (index + 1)));
                info.setSql(" between ? and ?");
                info.addSqlParam(firstMember);
                info.addSqlParam(srcMapEntry.get(1).getString("srcmembnumber"));
                index += 2;
                break;
            case 3://维度动态模糊查询
                info.setMember(firstMember.replace("%", ""));
                // A leading % means ends-with, otherwise starts-with: "%001" gives member 001 with
                // ENDS_WITH, "6001%" gives 6001 with STARTS_WITH, while the like bind value keeps
                // its % signs.
                info.setSymbol((firstMember.indexOf("%") == 0) ? "ENDS_WITH" : "STARTS_WITH");
                info.setParamKey(PRE_PARAM + srcDim + index);
                info.setSql(" like ?");
                info.addSqlParam(firstMember);
                index++;
                break;
            case 4:{
                StringBuilder sb = new StringBuilder();
                StringBuilder sqlSb = new StringBuilder(" in(");
                for (DynamicObject object : srcMapEntry) {
                    sb.append("'").append(object.getString("srcmembnumber")).append("'").append(",");
                    sqlSb.append("?,");
                    info.addSqlParam(object.getString("srcmembnumber"));
                }
                // Member text is the quoted list without its last comma, e.g. 'a','b'; the whole
                // list shares one parameter key while each member gets its own bind value.
                info.setMember(sb.substring(0, sb.length() - 1));
                info.setSymbol("in");
                info.setParamKey(PRE_PARAM + srcDim + index);
                sqlSb.setCharAt(sqlSb.length() - 1, ')');
                info.setSql(sqlSb.toString());
                index++;
                break;
            }
            case 5:
                info.setMember(firstMember);
                info.setSymbol("<>");
                info.setParamKey(PRE_PARAM + srcDim + index);
                info.setSql(" <> ?");
                info.addSqlParam(firstMember);
                index++;
                break;
            case 6:
                info.setMemberPair(Pair.onePair(firstMember, srcMapEntry.get(1).getString("srcmembnumber")));
                // Not between is expressed to the symbol consumer as the pair < lower and > upper.
                info.setSymbolPair(Pair.onePair("<", ">"));
                info.setParamKeyPair(Pair.onePair(PRE_PARAM + srcDim + index, PRE_PARAM + srcDim + (index + 1)));
                info.setSql(" not between ? and ?");
                info.addSqlParam(firstMember);
                info.addSqlParam(srcMapEntry.get(1).getString("srcmembnumber"));
                index += 2;
                break;
            case 7://维度动态模糊查询
                info.setMember(firstMember.replace("%", ""));
                // Same leading-% rule as scope 3, with the negated symbols.
                info.setSymbol((firstMember.indexOf("%") == 0) ? "NOT_ENDS_WITH" : "NOT_STARTS_WITH");
                info.setParamKey(PRE_PARAM + srcDim + index);
                info.setSql(" not like ?");
                info.addSqlParam(firstMember);
                index++;
                break;
            case 8:{
                StringBuilder sb = new StringBuilder();
                StringBuilder sqlSb = new StringBuilder(" not in(");
                for (DynamicObject object : srcMapEntry) {
                    sb.append("'").append(object.getString("srcmembnumber")).append("'").append(",");
                    sqlSb.append("?,");
                    info.addSqlParam(object.getString("srcmembnumber"));
                }
                info.setMember(sb.substring(0, sb.length() - 1));
                info.setSymbol("not in");
                info.setParamKey(PRE_PARAM + srcDim + index);
                sqlSb.setCharAt(sqlSb.length() - 1, ')');
                info.setSql(sqlSb.toString());
                index++;
                break;
            }
            // An unknown scope sets no key, SQL or member text, yet the cell is still added below
            // with its type and original value.
            default://普通成员
                break;
        }
        info.setOriginalValue(DIIntegrationUtil.getSrcNumber(srcMapEntry));
        // Stores the advanced counter so the next cell for this source dimension, from any mapping
        // or scheme parameter, gets a fresh key.
        paramKeyIndex.put(srcDim, index);
        dimMappingFilter.addCellInfo(info);
    }
}
